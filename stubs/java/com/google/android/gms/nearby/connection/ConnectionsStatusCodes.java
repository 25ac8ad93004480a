// Stand-in for Nearby Connections' status codes (not served here): names codes through the served CommonStatusCodes.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class ConnectionsStatusCodes {

    private ConnectionsStatusCodes() {
    }

    /**
     * The connection codes get CommonStatusCodes' generic text here, not their own names as in
     * Nearby.
     */
    public static String getStatusCodeString(int statusCode) {
        return CommonStatusCodes.getStatusCodeString(statusCode);
    }
}
