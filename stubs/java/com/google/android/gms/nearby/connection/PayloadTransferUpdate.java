// Stand-in for Nearby Connections' transfer progress (not served here): the app only logs it.
package com.google.android.gms.nearby.connection;

/**
 * Empty here; the real update carries the payload id, status and byte counts.
 */
public final class PayloadTransferUpdate {
}
