/*
 * Contract for a nearby peer room that follows the host's stop, resume and pause calls, switches
 * discovery and advertising with matching state flags, and shares a Mem under an id, returning a
 * Boolean result.
 */
package obmevio.omega

import android.content.Context

import java.util.LinkedHashMap

import obmevio.omega.model.Mem

interface NearbyRoom {

    fun onStop(context: Context)

    fun onResume(context: Context)

    fun onPause(context: Context)

    val isConnecting:Boolean
    val isOpen:Boolean
    fun startDiscovering(context: Context)

    fun stopDiscovering()

    fun startAdvertising(context: Context)

    fun stopAdvertising()

    val isDiscovering:Boolean

    val isAdvertising:Boolean

    val recommended:LinkedHashMap<String, Boolean>

    fun share(id: String, isStrongly: Boolean, mem: Mem): Boolean
}
