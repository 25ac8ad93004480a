/*
 * Holds process-wide settings in a companion object: the installation id, the push token with its
 * status and pending-send flag, and a reload flag, kept in the private "obmevio" shared
 * preferences. load() reads them once per process under the sync lock and restores the signed-in
 * Person from stored JSON, applying its locale; save() writes them back.
 * sendRegistrationToServer() runs on the application handler, records a changed token, saves it
 * and registers it for the current person, keeping it pending while no person id exists.
 */
package obmevio.omega

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.locale.helper.LocaleManager

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import obmevio.omega.model.Mem
import obmevio.omega.sebebe.Function
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.Helpers

class SharedConfig {

  companion object {

    var installationId = ""
    private var configLoaded: Boolean = false
    /**
     * Lock guarding loading, saving and the push fields.
     */
    val sync = Object()

    @JvmStatic
    fun load() {
      val context = Application.applicationContext
      if(context != null) {
        load(context)
      }
    }

    @JvmStatic
    fun load(context: Context) {
      synchronized(sync) {
        // Later calls return at once, so values changed in memory are not overwritten by a second
        // read.
        if (configLoaded)
          return
        val pref = context.getSharedPreferences(OBMEVIO, Context.MODE_PRIVATE) ?: return
        installationId = pref.getString("installationId", "") ?: ""

        pushString = pref.getString("pushString", null)
        pushStringStatus = pref.getString("pushStringStatus", "") ?: ""
        pushStringToSend = pref.getBoolean("pushStringToSend", false)

        personLoad(pref, context)

        configLoaded = true
      }

      // Runs after the lock, creating a random UUID when none was stored and saving it straight
      // away.
      if (installationId.isEmpty()) {
        installationId = UUID.randomUUID().toString()
        save()
      }
    }

    @JvmStatic
    fun now(): String {
      // Local time in year-month-day hour:minute:second form, formatted with the US locale.
      return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    }

    @JvmStatic
    fun save() {
      synchronized(sync) {
        // Without an application context nothing is written.
        val sharedPref = Application.applicationContext?.getSharedPreferences(OBMEVIO, Context.MODE_PRIVATE) ?: return

        val edit = sharedPref.edit()
        edit.putString("installationId", installationId)

        // Push fields are written only once a token exists, so a null token never replaces stored
        // values.
        if (pushString != null) {
          edit.putString("pushString", pushString)
          edit.putString("pushStringStatus", pushStringStatus)
          edit.putBoolean("pushStringToSend", pushStringToSend)
        }

        // commit writes synchronously while the lock is still held.
        edit.commit()
      }
    }

    private fun personLoad(pref: SharedPreferences, context: Context) {
      // An already set person is kept and the stored account is not read.
      if(Person.IAM != null) return

      val accountString = pref.getString(ACCOUNT, null)
      Log.i(TAG, "restore person $accountString")
      if (accountString != null) {
        try {
          // If parsing throws IOException the person stays null and the locale is left unchanged.
          Person.IAM = Mem.json(accountString)
          updateLocale(context)
          Log.i(TAG, "restored person " + Person.IAM)
        }
        catch (e: IOException){

        }
      }
    }

    /**
     * Applies the locale from Helpers.locale() to the given context; a null context does nothing.
     */
    @JvmStatic
    fun updateLocale(context: Context?){
      if (context != null) {
        val locale = Helpers.locale()
        Log.i("PERSON", "set default locale: $locale")
        LocaleManager.getInstance().setLocale(context, locale)
      }
    }

    private val OBMEVIO = "obmevio"

    var pushString: String? = null
    var pushStringToSend = false
    @JvmStatic
    var reload = false

    var pushStringStatus = ""

    private val TAG = "Person"

    private val ACCOUNT = "account"

    @JvmStatic
    fun sendRegistrationToServer() {
      sendRegistrationToServer(pushString, pushStringStatus)
    }

    @JvmStatic
    fun sendRegistrationToServer(token: String?, status: String) {
      // A null token is ignored entirely.
      if(token == null) return

      // Application setup runs before its handler is used, and the work is posted there instead of
      // running on the caller's thread.
      Application.postInit()
      val handler = Application.applicationHandler
      handler.post {
        load()

        // Only a different token is recorded and marked pending; repeating the same token still
        // sends one that is already pending.
        if (pushString != token) {
          synchronized(sync) {
            pushString = token
            pushStringStatus = status
            pushStringToSend = true
          }
          save()
        }

        // The flag is cleared under the lock after the call, so concurrent posts send a pending
        // token once; with nobody signed in it stays, and the next person's onIAM sends it.
        synchronized(sync) {
          if (pushStringToSend && Person.id().isNotEmpty()) {
            sendRegistrationToServer(installationId, Person.id(), token, pushStringStatus)
            pushStringToSend = false
          }
        }
      }
    }

    internal fun sendRegistrationToServer(installationId: String, personId: String?, token: String?, status: String) {
      // Nothing is sent unless both person id and token are non-null; the token goes out prefixed
      // with the FCM send endpoint.
      if (personId != null && token != null) {
        Log.d("person", "FCM Token is sending to server [" + Person.isAuthenticated() + "]")
        Function.async("registerForPush").p("person", personId).p("installation", installationId).p("token", "https://fcm.googleapis.com/fcm/send/$token").p("status", status).httpNoCache()
      }
    }

  }

}
