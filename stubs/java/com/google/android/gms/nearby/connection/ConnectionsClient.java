// Stand-in for Nearby Connections' client (not served here): the device's radio within one process. Each client is a
// device; one that discovers finds the clients advertising the same service id, a connection asked for reaches both
// sides' lifecycle callbacks and is made once both accept, and a payload sent reaches the other side's PayloadCallback.
// Callbacks arrive on the main looper.
package com.google.android.gms.nearby.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Links instances of this class kept in one static list instead of reaching other devices over the
 * radio, so only clients created in the same app process find each other, and a client created
 * with a different application context drops the earlier clients from that list.
 */
public final class ConnectionsClient {

    private static final int ALREADY_ADVERTISING = 8001, ALREADY_DISCOVERING = 8002, ALREADY_CONNECTED = 8003,
            REJECTED = 8004, NOT_CONNECTED = 8005, OUT_OF_ORDER = 8009, ENDPOINT_UNKNOWN = 8011;
    /** The clients within reach of one another: those of the app's process (a new one ends the earlier). */
    private static final List<ConnectionsClient> AIR = new ArrayList<>();
    private static final Random RANDOM = new Random();

    private final Object process;
    private final String id = String.format("%04X", RANDOM.nextInt(0x10000));
    private String name, advertisedService, discoveredService;
    private ConnectionLifecycleCallback advertisingCallback;
    private EndpointDiscoveryCallback discoveryCallback;
    /** This side's connections, pending or made, by the other side's endpoint id. */
    private final Map<String, Link> links = new HashMap<>();

    /** One connection between two clients: each side's name, callbacks and answer. */
    private static final class Link {
        final ConnectionsClient[] side = new ConnectionsClient[2];
        final String[] name = new String[2];
        final ConnectionLifecycleCallback[] lifecycle = new ConnectionLifecycleCallback[2];
        final PayloadCallback[] payloads = new PayloadCallback[2];
        final Boolean[] accepted = new Boolean[2];
        final String token = String.format("%04d", RANDOM.nextInt(10000));
        boolean made;

        int of(ConnectionsClient c) {
            return side[0] == c ? 0 : 1;
        }
    }

    public ConnectionsClient(Context context) {
        process = context.getApplicationContext();
        synchronized (AIR) {
            AIR.removeIf(c -> c.process != process);
            AIR.add(this);
        }
    }

    /**
     * The options are ignored here, so no strategy limits which clients may connect; the real
     * client shapes its connections by the strategy it is given.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                      AdvertisingOptions options) {
        synchronized (AIR) {
            if (advertisedService != null) return failure(ALREADY_ADVERTISING, "already advertising");
            this.name = name;
            advertisedService = serviceId;
            advertisingCallback = callback;
            for (ConnectionsClient c : AIR) if (c != this && serviceId.equals(c.discoveredService)) c.found(this);
        }
        return Tasks.forResult(null);
    }

    public void stopAdvertising() {
        synchronized (AIR) {
            if (advertisedService == null) return;
            for (ConnectionsClient c : AIR) {
                EndpointDiscoveryCallback lost = c != this && advertisedService.equals(c.discoveredService) ? c.discoveryCallback : null;
                if (lost != null) post(() -> lost.onEndpointLost(id));
            }
            advertisedService = null;
        }
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        synchronized (AIR) {
            if (discoveredService != null) return failure(ALREADY_DISCOVERING, "already discovering");
            discoveredService = serviceId;
            discoveryCallback = callback;
            for (ConnectionsClient c : AIR) if (c != this && serviceId.equals(c.advertisedService)) found(c);
        }
        return Tasks.forResult(null);
    }

    private void found(ConnectionsClient advertiser) {
        EndpointDiscoveryCallback callback = discoveryCallback;
        DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.advertisedService, advertiser.name);
        post(() -> callback.onEndpointFound(advertiser.id, info));
    }

    public void stopDiscovery() {
        synchronized (AIR) {
            discoveredService = null;
        }
    }

    /** Asks an advertising endpoint to connect; both sides' callbacks then hear of it with the same token. */
    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        synchronized (AIR) {
            ConnectionsClient other = find(endpointId);
            if (other == null || other.advertisedService == null) return failure(ENDPOINT_UNKNOWN, "unknown endpoint " + endpointId);
            if (links.containsKey(endpointId)) return failure(ALREADY_CONNECTED, "already connecting to " + endpointId);
            Link link = new Link();
            link.side[0] = this;
            link.side[1] = other;
            link.name[0] = name;
            link.name[1] = other.name;
            link.lifecycle[0] = callback;
            link.lifecycle[1] = other.advertisingCallback;
            links.put(endpointId, link);
            other.links.put(id, link);
            post(() -> callback.onConnectionInitiated(endpointId, new ConnectionInfo(link.name[1], link.token, false)));
            post(() -> link.lifecycle[1].onConnectionInitiated(id, new ConnectionInfo(name, link.token, true)));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        return answer(endpointId, callback);
    }

    public Task<Void> rejectConnection(String endpointId) {
        return answer(endpointId, null);
    }

    /** This side's answer, once: the connection is made when both accept, and refused to both once either rejects. */
    private Task<Void> answer(String endpointId, PayloadCallback callback) {
        synchronized (AIR) {
            Link link = links.get(endpointId);
            if (link == null || link.made) return failure(link == null ? ENDPOINT_UNKNOWN : ALREADY_CONNECTED, "no pending connection to " + endpointId);
            int me = link.of(this);
            if (link.accepted[me] != null) return failure(OUT_OF_ORDER, "already answered " + endpointId);
            link.accepted[me] = callback != null;
            link.payloads[me] = callback;
            boolean refused = callback == null || Boolean.FALSE.equals(link.accepted[1 - me]);
            if (!refused && link.accepted[1 - me] == null) return Tasks.forResult(null);
            link.made = !refused;
            Status status = refused ? new Status(REJECTED, "connection rejected") : new Status(CommonStatusCodes.SUCCESS);
            for (int i = 0; i < 2; i++) {
                ConnectionsClient c = link.side[i], o = link.side[1 - i];
                if (refused) c.links.remove(o.id);
                ConnectionLifecycleCallback l = link.lifecycle[i];
                post(() -> l.onConnectionResult(o.id, new ConnectionResolution(status)));
            }
        }
        return Tasks.forResult(null);
    }

    /** Hands the payload to the PayloadCallback of each connected endpoint named. */
    public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
        synchronized (AIR) {
            for (String endpointId : endpointIds) {
                Link link = links.get(endpointId);
                if (link == null || !link.made) return failure(NOT_CONNECTED, "not connected to " + endpointId);
            }
            for (String endpointId : endpointIds) {
                PayloadCallback callback = links.get(endpointId).payloads[1 - links.get(endpointId).of(this)];
                post(() -> callback.onPayloadReceived(id, payload));
            }
        }
        return Tasks.forResult(null);
    }

    /** Ends a connection; only the other side hears of it. */
    public void disconnectFromEndpoint(String endpointId) {
        synchronized (AIR) {
            Link link = links.remove(endpointId);
            if (link == null) return;
            ConnectionsClient other = link.side[1 - link.of(this)];
            other.links.remove(id);
            ConnectionLifecycleCallback callback = link.lifecycle[1 - link.of(this)];
            if (link.made) post(() -> callback.onDisconnected(id));
        }
    }

    public void stopAllEndpoints() {
        stopAdvertising();
        stopDiscovery();
        synchronized (AIR) {
            for (String endpointId : new ArrayList<>(links.keySet())) disconnectFromEndpoint(endpointId);
        }
    }

    private static ConnectionsClient find(String endpointId) {
        for (ConnectionsClient c : AIR) if (c.id.equals(endpointId)) return c;
        return null;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static Task<Void> failure(int code, String message) {
        return Tasks.forException(new ApiException(new Status(code, message)));
    }
}
