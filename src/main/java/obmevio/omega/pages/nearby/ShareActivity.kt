package obmevio.omega.pages.nearby

import android.app.AlertDialog
import android.view.View

import com.google.android.material.floatingactionbutton.FloatingActionButton

import obmevio.omega.App
import obmevio.omega.OnMessage
import obmevio.omega.R
import obmevio.omega.fragments.AbstractActivity
import obmevio.omega.infra.ioThread
import obmevio.omega.model.Mem
import obmevio.omega.pages.details.DetailsActivity
import obmevio.omega.sebebe.Person

/**
 * Base of the screens that share with nearby peers: a FAB turns discovery and advertising of
 * App.room() on and off, a second one lists the recommendations peers have sent. While resumed
 * this activity is the room's OnMessage listener, so the room's pairing dialog opens over it.
 */
abstract class ShareActivity : AbstractActivity(), OnMessage {
    private var bShare: FloatingActionButton? = null
    private var bReceived: FloatingActionButton? = null
    private var received: List<Mem> = emptyList()

    /** Wires the share FABs of the layout; call after setContentView. */
    fun shareUI() {
        bShare = findViewById(R.id.share_nearby)
        bShare?.setOnClickListener {
            val room = App.room()
            // One FAB drives both modes. If either one is running, both stop; otherwise both
            // start.
            if (room.isDiscovering || room.isAdvertising) {
                room.stopDiscovering()
                room.stopAdvertising()
            } else {
                room.startDiscovering(this)
                room.startAdvertising(this)
            }
            updateShareUI()
        }
        bReceived = findViewById(R.id.nearby_received)
        bReceived?.setOnClickListener { showReceived() }
        updateShareUI()
    }

    /**
     * Called from ioThread and from room callbacks, so the views are only touched on the UI
     * thread.
     */
    private fun updateShareUI() = runOnUiThread {
        val room = App.room()
        bShare?.setImageResource(if (room.isDiscovering || room.isAdvertising) R.drawable.ic_nearby_on else R.drawable.ic_nearby_off)
        bReceived?.visibility = if (received.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Reads the recommendations peers sent (rows carrying the recommending "person"). */
    private fun loadReceived() {
        val dao = NearbyDb[this].itemsDao()
        ioThread {
            // Runs off the main thread. Rows without a "person" and rows whose person is the
            // current user are dropped, which leaves only what others recommended.
            received = dao.all().map { Mem.json(it.json) }.filter { it.json().has("person") && it.json().path("person").path("ID").asText() != Person.id() }
            updateShareUI()
        }
    }

    private fun showReceived() {
        // Takes a snapshot so the tapped index refers to the list the dialog was built from, even
        // if loadReceived replaces received meanwhile.
        val items = received
        if (items.isEmpty()) return
        val labels = items.map { it.label() + " \u2014 " + Mem.of(it.json().path("person")).label() }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle(R.string.nearby_recommendations)
            // the row id is "id.by"; the item's own id is the part before the dot
            .setItems(labels) { _, which -> DetailsActivity.show(this, items[which].id().substringBefore('.')) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // The room is told after super.onResume, and in onPause and onStop before the super call,
        // so it sees this activity only while it is in the foreground.
        App.room().onResume(this)
        // Reloaded on every resume, so rows stored while away show up.
        loadReceived()
        updateShareUI()
    }

    override fun onPause() {
        App.room().onPause(this)
        super.onPause()
    }

    override fun onStop() {
        App.room().onStop(this)
        super.onStop()
    }

    override fun discoverStarted() { updateShareUI() }

    override fun discoverStopped() { updateShareUI() }

    override fun advertiseStarted() { updateShareUI() }

    override fun advertiseStopped() { updateShareUI() }
}
