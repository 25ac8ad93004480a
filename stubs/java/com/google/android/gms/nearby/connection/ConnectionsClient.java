// Stand-in for Nearby Connections' client (not served here): advertising and discovery succeed, but no peer is ever found.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/** With no radio no callback is ever called, and every endpoint id is unknown. */
public final class ConnectionsClient {

    public ConnectionsClient() {
    }

    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                      AdvertisingOptions options) {
        return Tasks.forResult(null);
    }

    public void stopAdvertising() {
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        return Tasks.forResult(null);
    }

    public void stopDiscovery() {
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        return unknown(endpointId);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        return unknown(endpointId);
    }

    public Task<Void> rejectConnection(String endpointId) {
        return unknown(endpointId);
    }

    /** Sending to no endpoint succeeds; any endpoint named is unknown. */
    public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
        return endpointIds.isEmpty() ? Tasks.forResult(null) : unknown(endpointIds.get(0));
    }

    public void disconnectFromEndpoint(String endpointId) {
    }

    public void stopAllEndpoints() {
    }

    private static Task<Void> unknown(String endpointId) {
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.ERROR, "unknown endpoint " + endpointId + ": no radio here")));
    }
}
