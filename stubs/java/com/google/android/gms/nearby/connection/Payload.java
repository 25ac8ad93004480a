// Stand-in for Nearby Connections' payload (not served here): a byte payload.
package com.google.android.gms.nearby.connection;

public final class Payload {

    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes);
    }

    public byte[] asBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return "Payload(" + bytes.length + " bytes)";
    }
}
