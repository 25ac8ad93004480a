/*
 * Runs a Nearby Connections peer group in which every device both advertises and discovers under
 * one service id, connects to each device it finds after the user confirms a matching token, and
 * keeps a local table of items and people shown as nearby. Discovery drives connect, which leads
 * to the lifecycle callback, the confirmation dialog, accept, and then connectedToEndpoint, which
 * loads the peer's details into the table. Recommendations are broadcast as small JSON payloads to
 * every established connection and mirrored into the table on both the sending and receiving side.
 * The three endpoint maps and the status flags are shared by all these callbacks, and one
 * ConnectionsClient is created lazily by whichever of advertising or discovery starts first.
 */
package obmevio.omega

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.common.api.Status
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import obmevio.omega.infra.ioThread
import obmevio.omega.model.Mem
import obmevio.omega.pages.nearby.Item
import obmevio.omega.pages.nearby.NearbyDb
import obmevio.omega.permissions.runWithPermissions
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import java.util.Locale
import java.util.UUID

/**
 * Rows are written and removed through the dao on the I/O thread, so none of the insert or delete
 * helpers block the caller.
 */
class NearbyRoomImpl(val app: Application) : NearbyRoom {
    private val dao = NearbyDb[app].itemsDao()

    /**
     * Removes the row keyed by the bare id; disconnectedFromEndpoint uses it with an endpoint name
     * and onEndpointLost with a discovery endpoint id.
     */
    internal fun delete(id: String) {
        ioThread {
            dao.delete(Item(id))
        }

    }

    /**
     * Removes a recommendation row, whose key joins the item id and the recommender id with a dot,
     * e.g. "abc" by "p1" gives "abc.p1", the same form load writes into the "ID" field.
     */
    private fun delete(id: String, by: String) {
        ioThread {
            dao.delete(Item("$id.$by"))
        }
    }

    /**
     * Skips the local person so the device never lists itself; person rows get a timestamp
     * 1,000,000 ms older than now, so at time 5,000,000 a person is stored with 4,000,000 and an
     * item with 5,000,000.
     */
    private fun insert(mem: Mem, isPerson: Boolean) {
        if (Person.IAM.id() == mem.id()) return
        ioThread {
            dao.insert(
                Item(
                    mem.id(),
                    mem.json().toString(),
                    System.currentTimeMillis() - if (isPerson) 1_000_000L else 0L
                )
            )
        }
    }

    /**
     * Loads an id with no recommender; the empty callback means nothing else happens once the row
     * is stored.
     */
    private fun insert(id: String, isSelected: Boolean = false) {
        load(id, null, isSelected) {}
    }

    /**
     * Loads the recommender first, so its person row is stored before the recommended item, and
     * only then loads the item with that person attached; if the first load fails, the item is
     * never loaded.
     */
    private fun insert(id: String, by: String) {
        load(by) {

            load(id, it) {

            }
        }
    }

    /**
     * Fetches details for one id and stores the result; onDone runs only from the success
     * callback, so callers that chain loads stop silently on failure.
     */
    private fun load(id: String, by: Mem? = null, isSelected: Boolean = false, onDone: (Mem) -> Unit) {
        Function.async("details")
            .p("ref", id)
            .p(
                "keys",
                "6ZihyIJQQ02C_lbKklrVSw",
                "SeBoOFVlTXWzqIWlwlJWpQ",
                "J_idf4PaR7WBF8v-z2zaxA",
                "h8J4I1DeTc2RBZEc1J4jWg",
                "mw93ObbCQ82AjKRN-q_GMw"
            )
            .http(this, {
                // The fetched details are extended with a load timestamp and, when a recommender
                // is given, with that person's JSON and the joined "ID" key.
                val mem = Mem.of(it)
                val json = mem.json()
                json.put("timestamp", System.currentTimeMillis())
                if (by != null) {
                    json.put("person", by.json())
                    json.put("ID", "$id.${by.id()}")
                }
                // Set only for a connected peer's own entry, which connectedToEndpoint requests
                // with isSelected true.
                if (isSelected) json.put("arg_selected", true)
                // A load without a recommender is stored as a person row, which gives it the older
                // timestamp in insert.
                this.insert(mem, by == null)
                onDone(mem)
            }, {
            }, {
                // Failures are only logged, under a tag different from the one used elsewhere in
                // this class.
                Log.e("AbstractActivity", it.message, it)
            })
    }

    /**
     * Random for each instance of this class.
     */
    val id: UUID = UUID.randomUUID()

    /**
     * Set only while a resumed context implements OnMessage; the dialog in onConnectionInitiated
     * also relies on it being that Context.
     */
    private var listener: OnMessage? = null

    /**
     * Open means at least one connection has been fully accepted, not merely requested or pending.
     */
    override val isOpen: Boolean get() = mEstablishedConnections.isNotEmpty()

    /**
     * Toggles a recommendation: calling with the same strength already recorded withdraws it, and
     * any other call records it. For example share("x", true) sends "$recommended" and returns
     * true, a second share("x", true) sends "$recommendedRecall" and returns false, while
     * share("x", false) after the first call overwrites the value and sends "$recommended" again.
     */
    override fun share(id: String, isStrongly: Boolean, mem: Mem): Boolean {
        // When not authenticated nothing is sent or changed, and the return value just reports the
        // current state.
        if (Person.isAuthenticated()) {
            if (recommended[id] == isStrongly) {
                recommended.remove(id)
                val recommendation = Json.objectNode()
                recommendation.put("id", id)
                recommendation.put("by", Person.id())
                val payload = Json.objectNode()
                payload.put("\$recommendedRecall", recommendation)
                // Sent as UTF-8 JSON bytes to all established connections; peers decode it in
                // onReceive.
                val p: Payload = Payload.fromBytes(payload.toString().toByteArray())
                this.send(p)
                this.delete(id, Person.IAM.id())
            } else {
                recommended[id] = isStrongly
                val recommendation = Json.objectNode()
                recommendation.put("id", id)
                recommendation.put("by", Person.id())
                recommendation.put("strongly", isStrongly)

                val payload = Json.objectNode()
                payload.put("\$recommended", recommendation)
                val p: Payload = Payload.fromBytes(payload.toString().toByteArray())
                this.send(p)
                // Mirrors the recommendation locally with the local person as recommender,
                // matching the rows peers create on receipt.
                this.insert(id, Person.IAM.id())
            }
        }
        // True when the id is recommended after this call, in either strength.
        return recommended.containsKey(id)
    }

    /**
     * Only a context implementing OnMessage becomes the listener, so other contexts leave the
     * previous listener in place.
     */
    override fun onResume(context: Context) {
        if (context is OnMessage) {
            this.listener = context
        }
    }

    /**
     * Stops both advertising and discovery on every pause, but established connections remain
     * open.
     */
    override fun onPause(context: Context) {
        this.stopAdvertising()
        this.stopDiscovering()
        this.listener = null
    }

    override fun onStop(context: Context) {
    }

    /**
     * True if currently discovering.
     */
    private var mIsDiscovering = false

    /**
     * True if currently advertising.
     */
    private var mIsAdvertising = false

    /**
     * True if currently connecting.
     */
    private var mIsConnecting = false

    /**
     * Callbacks for connections to other devices.
     */
    private val mConnectionLifecycleCallback: ConnectionLifecycleCallback = object : ConnectionLifecycleCallback() {
        // Every connection, incoming or requested by this side, passes through here and is held as
        // pending until the result arrives.
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
            Log.d(
                TAG,
                String.format(
                    "onConnectionInitiated(endpointId=%s, endpointName=%s)", endpointId, connectionInfo.endpointName
                )
            )
            val endpoint = Endpoint(endpointId, connectionInfo.endpointName)
            mPendingConnections[endpointId] = endpoint
            this@NearbyRoomImpl.onConnectionInitiated(endpoint, connectionInfo)
        }

        // Clears the connecting flag for any result, but only endpoints still in the pending map
        // are moved to established or reported as failed.
        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            Log.d(
                TAG, String.format(
                    "onConnectionResponse(endpointId=%s, status=%s, result=%s)",
                    endpointId,
                    toString(result.status),
                    result
                )
            )

            // We're no longer connecting
            mIsConnecting = false

            // No longer expecting a response from this endpoint.
            val endpoint = mPendingConnections.remove(endpointId)

            if (endpoint != null) {
                if (result.status.isSuccess) {
                    connectedToEndpoint(endpoint)
                } else {
                    Log.d(TAG, String.format("Connection failed. Received status %s.", toString(result.status)))
                    onConnectionFailed(endpoint)
                }
            }
        }

        // Disconnects for endpoints never fully connected are only logged, so no table row is
        // touched for them.
        override fun onDisconnected(endpointId: String) {
            val endpoint = mEstablishedConnections[endpointId]

            if (endpoint == null) {
                Log.d(TAG, "Unexpected disconnection from endpoint $endpointId")
                return
            }

            disconnectedFromEndpoint(endpoint)
        }

        // Formats a status as "[code]message", preferring the status's own message and falling
        // back to the library's name for the code; Locale.US keeps the digits ASCII, e.g. code 13
        // with message "x" gives "[13]x".
        private fun toString(status: Status): String {
            return String.format(
                Locale.US, "[%d]%s", status.statusCode,
                if (status.statusMessage != null)
                    status.statusMessage
                else
                    ConnectionsStatusCodes.getStatusCodeString(status.statusCode)
            )
        }
    }

    /**
     * Callbacks for payloads (bytes of data) sent from another device to us.
     */
    private val mPayloadCallback: PayloadCallback = object : PayloadCallback() {
        // The log line uses an empty byte array for payloads that carry no bytes, such as file or
        // stream payloads.
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            Log.d(
                TAG, String.format(
                    "onPayloadReceived(endpointId=%s, data=%s, payload=%s)",
                    endpointId,
                    String(payload.asBytes() ?: "".toByteArray()),
                    payload
                )
            )

            // Payloads from endpoints not in the established map are dropped.
            val endpoint = mEstablishedConnections[endpointId]
            if (endpoint != null) {
                this@NearbyRoomImpl.onReceive(endpoint, payload)
            }
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            Log.d(TAG, String.format("onPayloadTransferUpdate(endpointId=%s, update=%s)", endpointId, update))
        }
    }

    /**
     * Without a listener, for example after onPause, no dialog is shown and the connection is
     * neither accepted nor rejected here. The cast works because onResume stores only contexts as
     * the listener.
     */
    internal fun onConnectionInitiated(endpoint: Endpoint, connectionInfo: ConnectionInfo) {
        Log.d(TAG, "onConnectionInitiated: " + connectionInfo.isIncomingConnection)
        (this.listener as Context?)?.let {
            // The authentication token is shown so the user can check it matches the one on the
            // other device before accepting.
            AlertDialog.Builder(it)
                .setTitle(it.getString(R.string.accept_connection))
                .setMessage(it.getString(R.string.accept_connection_question, connectionInfo.authenticationToken))
                .setPositiveButton(it.getString(R.string.code_matched)) { _, _ ->
                    // The user confirmed, so we can accept the connection.
                    this.acceptConnection(endpoint)
                }
                .setNegativeButton(
                    android.R.string.cancel
                ) { _, _ ->
                    // The user canceled, so we should reject the connection.
                    this.rejectConnection(endpoint)
                }
                .setOnCancelListener {
                    // Cancelling (back press or outside tap) also rejects, so the connection is
                    // never left pending; a button press does not cancel the dialog.
                    this.rejectConnection(endpoint)
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }
    }

    /**
     * Sets the device to advertising mode. It will broadcast to other devices in discovery mode.
     */
    override fun startAdvertising(context: Context) {
        // The flag is raised before permissions are granted and the request runs; it is lowered
        // again only by the failure listener or stopAdvertising.
        mIsAdvertising = true
        context.runWithPermissions(
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) {
            // Advertises the local person's id, which peers see as the endpoint name and compare
            // against the "by" field of incoming messages.
            val localEndpointName = this.name()
            val advertisingOptions: AdvertisingOptions =
                AdvertisingOptions.Builder()
                    .setStrategy(strategy)
                    .build()
            // The client is shared with discovery; whichever starts first creates it, and later
            // calls reuse it.
            if (mConnectionsClient == null) {
                mConnectionsClient =
                    this.client(context.applicationContext)
            }
            // Advertising and discovery must use the same service id and strategy for the devices
            // to find each other.
            mConnectionsClient?.startAdvertising(
                localEndpointName,
                serviceId,
                mConnectionLifecycleCallback,
                advertisingOptions
            )
                ?.addOnSuccessListener(object : OnSuccessListener<Void?> {
                    override fun onSuccess(unusedResult: Void?) {
                        Log.d(TAG, "Now advertising endpoint $localEndpointName")
                        listener?.advertiseStarted()
                    }
                })
                ?.addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        mIsAdvertising = false
                        Log.d(TAG, "startAdvertising() failed.", e)
                        listener?.advertiseStopped()
                    }
                })
        }
    }

    /**
     * Stops advertising.
     */
    override fun stopAdvertising() {
        // Also tells the listener advertising stopped, even if it was never started.
        mIsAdvertising = false
        mConnectionsClient?.stopAdvertising()
        listener?.advertiseStopped()
    }

    /**
     * Handles the two recommendation messages; a message whose "by" differs from the sender's
     * advertised name is ignored, so a peer can only add or withdraw its own recommendations. Any
     * parse or processing error is caught and logged.
     */
    private fun onReceive(endpoint: Endpoint, payload: Payload) {
        try {
            if (payload.asBytes() != null) {
                val json = Json.unserialize(String(payload.asBytes()!!))
                if (json != null) {
                    // When both keys are present only "$recommended" is handled, because of the
                    // return.
                    if (json.has("\$recommended")) {
                        val message = json.path("\$recommended")
                        val id = message.path("id").asText(null)

                        val by = message.path("by").asText(null)
                        if (by != endpoint.name) return
                        insert(id, by)
                        return
                    }
                    // A recall removes the row keyed "id.by" that the matching "$recommended"
                    // created.
                    if (json.has("\$recommendedRecall")) {
                        val message = json.path("\$recommendedRecall")
                        val id = message.path("id").asText(null)

                        val by = message.path("by").asText(null)
                        if (by != endpoint.name) return
                        delete(id, by)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * Registers the payload callback at accept time, so payloads are only received over
     * connections accepted here.
     */
    private fun acceptConnection(endpoint: Endpoint) {
        mConnectionsClient?.acceptConnection(endpoint.id, mPayloadCallback)
            ?.addOnFailureListener(
                object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        Log.d(TAG, "acceptConnection() failed.", e)
                    }
                })
    }

    /**
     * Reject a connection to another endpoint.
     */
    private fun rejectConnection(endpoint: Endpoint) {
        // Failure to reject is only logged; the endpoint stays in the pending map until
        // onConnectionResult removes it.
        mConnectionsClient?.rejectConnection(endpoint.id)
            ?.addOnFailureListener(
                object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        Log.d(TAG, "rejectConnection() failed.", e)
                    }
                })
    }

    /**
     * Starts looking for other devices using Nearby Connections. In this case, also try to
     * automatically connect to them as soon as they're found.
     */
    override fun startDiscovering(context: Context) {
        // Clearing the found endpoints means each new discovery session starts with an empty map.
        mIsDiscovering = true
        mDiscoveredEndpoints.clear()
        context.runWithPermissions(
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) {
            val discoveryOptions: DiscoveryOptions =
                DiscoveryOptions.Builder().setStrategy(strategy).build()

            if (mConnectionsClient == null) {
                // Unlike startAdvertising, the raw context is passed here, but client converts it
                // to the application context either way.
                mConnectionsClient = this.client(context)
            }
            mConnectionsClient?.startDiscovery(serviceId,
                object : EndpointDiscoveryCallback() {
                    override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
                        Log.d(
                            TAG, String.format(
                                "onEndpointFound(endpointId=%s, serviceId=%s, endpointName=%s)",
                                endpointId, info.serviceId, info.endpointName
                            )
                        )

                        // Endpoints advertising a different service id are ignored and never
                        // connected to.
                        if (Companion.serviceId == info.serviceId) {
                            val endpoint = Endpoint(endpointId, info.endpointName)
                            mDiscoveredEndpoints[endpointId] = endpoint
                            this@NearbyRoomImpl.onEndpointDiscovered(endpoint)
                        }
                    }

                    // The lost endpoint's row is deleted using the discovery endpoint id as the
                    // key.
                    override fun onEndpointLost(endpointId: String) {
                        Log.d(TAG, String.format("onEndpointLost(endpointId=%s)", endpointId))
                        delete(endpointId)
                    }
                }, discoveryOptions
            )
                ?.addOnSuccessListener(
                    object : OnSuccessListener<Void?> {
                        override fun onSuccess(unusedResult: Void?) {
                            Log.d(TAG, "startDiscovering() success.")
                            listener?.discoverStarted()
                        }
                    })
                ?.addOnFailureListener(
                    object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            mIsDiscovering = false
                            Log.d(TAG, "startDiscovering() failed.", e)
                            listener?.discoverStopped()
                        }
                    })
        }
    }

    /**
     * Uses the application context so the client does not hold on to an activity.
     */
    internal fun client(context: Context): ConnectionsClient {
        return Nearby.getConnectionsClient(context.applicationContext)
    }

    /**
     * Every discovered endpoint is connected to at once; the user's confirmation happens later in
     * onConnectionInitiated.
     */
    internal fun onEndpointDiscovered(endpoint: Endpoint) {
        connect(endpoint)
    }

    /**
     * Stops discovery.
     */
    override fun stopDiscovering() {
        mIsDiscovering = false
        mConnectionsClient?.stopDiscovery()
        listener?.discoverStopped()
    }

    /**
     * Maps item id to whether it was recommended strongly; insertion order is kept.
     */
    override val recommended = LinkedHashMap<String, Boolean>()


    /**
     * Returns true if currently discovering.
     */
    override val isDiscovering: Boolean
        get() {
            return mIsDiscovering
        }

    override val isAdvertising: Boolean
        get() = this.mIsAdvertising
    override val isConnecting: Boolean
        get() = this.mIsConnecting

    /**
     * Failed connections need no cleanup here because onConnectionResult and the request failure
     * listener already reset the connecting flag and drop the pending entry.
     */
    internal fun onConnectionFailed(endpoint: Endpoint) {

    }

    /**
     * Sends a connection request to the endpoint.
     */
    private fun connect(endpoint: Endpoint) {
        // Mark ourselves as connecting so we don't connect multiple times
        // Ask to connect
        Log.d(TAG, "Sending a connection request to endpoint $endpoint")
        // With no client yet, the request is skipped entirely and the connecting flag stays
        // unchanged.
        if (mConnectionsClient != null) {
            mIsConnecting = true
            // The local name sent with the request is the same person id used for advertising.
            val request =
                mConnectionsClient?.requestConnection(name(), endpoint.id, mConnectionLifecycleCallback)
            request?.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    Log.d(TAG, "requestConnection() failed.", e)
                    mIsConnecting = false
                    onConnectionFailed(endpoint)
                }
            })
        }
    }

    /**
     * The endpoint name is the local person's id, so a peer's rows and checks can key on it.
     */
    internal fun name(): String {
        return Person.IAM.id()
    }

    /**
     * Disconnects from the given endpoint.
     */
    fun disconnect(endpoint: Endpoint) {
        // The entry and its row are removed here, since onDisconnected is not called for a
        // disconnect this side asks for.
        mConnectionsClient?.disconnectFromEndpoint(endpoint.id)
        disconnectedFromEndpoint(endpoint)
    }

    /**
     * Disconnects from all currently connected endpoints.
     */
    fun disconnectFromAllEndpoints() {
        // Each connected endpoint is asked to disconnect, then the map is cleared so isOpen
        // becomes false at once.
        for (endpoint in mEstablishedConnections.values) {
            mConnectionsClient?.disconnectFromEndpoint(endpoint.id)
        }
        mEstablishedConnections.clear()
    }

    /**
     * Resets and clears all state in Nearby Connections.
     */
    fun stopAllEndpoints() {
        // Stops everything in the client and resets every flag and map, so the class returns to
        // its initial state apart from the client and listener.
        mConnectionsClient?.stopAllEndpoints()
        mIsAdvertising = false
        mIsDiscovering = false
        mIsConnecting = false
        mDiscoveredEndpoints.clear()
        mPendingConnections.clear()
        mEstablishedConnections.clear()
    }

    /**
     * Sends a [Payload] to all currently connected endpoints.
     *
     * @param payload The data you want to send.
     */
    fun send(payload: Payload) {
        // With no established connections the payload goes to an empty list of endpoints.
        send(payload, mEstablishedConnections.keys)
    }

    private fun send(payload: Payload, endpoints: Set<String>) {
        // The keys are copied into a list because sendPayload takes a list of endpoint ids.
        mConnectionsClient?.sendPayload(ArrayList(endpoints), payload)?.addOnFailureListener(
            object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    Log.d(TAG, "sendPayload() failed.", e)
                }
            })
    }

    /**
     * Called when a connection to a remote endpoint has succeeded.
     */
    internal fun connectedToEndpoint(endpoint: Endpoint) {
        Log.d(TAG, String.format("connectedToEndpoint(endpoint=%s)", endpoint))
        // Once recorded here, the endpoint's payloads are accepted by the payload callback and it
        // counts towards isOpen.
        mEstablishedConnections[endpoint.id] = endpoint
        // Loads the peer's details by its advertised name and marks the entry selected.
        insert(endpoint.name, true)
    }

    /**
     * Called when we have disconnected from a remote endpoint.
     */
    internal fun disconnectedFromEndpoint(endpoint: Endpoint) {
        Log.d(TAG, String.format("disconnectedFromEndpoint(endpoint=%s)", endpoint))
        // Removes both the connection and the peer's row, keyed by the endpoint name that
        // connectedToEndpoint loaded.
        mEstablishedConnections.remove(endpoint.id)
        delete(endpoint.name)
    }

    /**
     * Represents a device we can talk to.
     */
    class Endpoint(val id: String, val name: String) {

        /**
         * Used in log messages so both the endpoint id and name appear.
         */
        override fun toString(): String {
            return "Endpoint(id = $id, name = $name)"
        }
    }

    // Our handle to Nearby Connections
    private var mConnectionsClient: ConnectionsClient? = null

    /**
     * The devices we've discovered near us.
     */
    private val mDiscoveredEndpoints: HashMap<String, Endpoint> = HashMap()

    /**
     * The devices we have pending connections to.
     */
    private val mPendingConnections: HashMap<String, Endpoint> = HashMap()

    /**
     * The devices we are currently connected to.
     */
    private val mEstablishedConnections: HashMap<String, Endpoint> = HashMap()

    /**
     * Shared by all instances.
     */
    companion object {
        /**
         * This service id lets us find other nearby devices that are interested in the same thing.
         */
        const val serviceId = "obmevio.omega"

        // P2P_CLUSTER lets each device connect to several others at once, as needed when every
        // found device is connected to.
        val strategy: Strategy = Strategy.P2P_CLUSTER
        const val TAG = "ShareActivity"
    }
}
