// Stand-in for Nearby Connections' connection info (not served here): who asks to connect, and the code to compare.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {

    private final String endpointName;
    private final String authenticationToken;
    private final boolean incomingConnection;

    public ConnectionInfo(String endpointName, String authenticationToken, boolean incomingConnection) {
        this.endpointName = endpointName;
        this.authenticationToken = authenticationToken;
        this.incomingConnection = incomingConnection;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public boolean isIncomingConnection() {
        return incomingConnection;
    }
}
