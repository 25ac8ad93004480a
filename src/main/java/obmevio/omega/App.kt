/*
 * Sets up process-wide services when the app starts and supplies the navigation drawer that
 * activities share. onCreate works in a fixed order: analytics, locale, UI mode, the forced-login
 * callback and the shared HTTP connector come first. Fresco and Glide follow, and both load
 * through ConnectorHttp.client, so the connector must be set up before them. The drawer image
 * loader, the drawer builder and the nearby room come last. The companion exposes that room
 * statically, parses incoming links into a deeplink and referral pair, and maps drawer tags to
 * actions and icon resources, while FrescoCacheParams sizes Fresco's bitmap memory cache from the
 * device memory class.
 */
package obmevio.omega

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.StrictMode
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.graphics.drawable.Drawable
import android.net.Uri

import androidx.multidex.MultiDex
import androidx.work.Configuration

import com.locale.helper.LocaleConfig
import com.locale.helper.LocaleManager
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.util.Util
import com.bumptech.glide.request.RequestOptions
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.common.internal.Supplier
import com.facebook.common.util.ByteConstants
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.facebook.imagepipeline.cache.MemoryCacheParams
import com.firebase.ui.auth.AuthUI
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.SectionDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader
import com.mikepenz.materialdrawer.util.DrawerImageLoader

import java.io.InputStream
import java.util.Locale

import obmevio.common.Analytics
import obmevio.omega.functions.Consumer
import obmevio.omega.model.Mem
import obmevio.omega.sebebe.ConnectorHttp
import obmevio.omega.sebebe.Person
import obmevio.omega.utils.Helpers
import obmevio.omega.utils.Logs

class App : Application(), Configuration.Provider {
    // WorkManager starts on first use with this configuration
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun apiKey(): String {
        return resources.getString(R.string.google_api_key)
    }

    /**
     * Assigned only at the end of onCreate, so calling activeRoom() before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activeRoom: NearbyRoomImpl

    override fun activeRoom(): NearbyRoom {
        return activeRoom
    }

    override fun onCreate() {
        super.onCreate()

        Log.i("DEVELOPER_MODE", "" + DEVELOPER_MODE)

        // DEVELOPER_MODE is a compile-time constant, so StrictMode is configured only in builds
        // where it is true.
        if (DEVELOPER_MODE) debugSetup()

        Analytics.init(this)

        val config = LocaleConfig(this, Locale.getDefault())
        LocaleManager.getInstance().init(this, config)

        UI.init(resources.getBoolean(R.bool.isTablet))

        // Person calls this when it demands a login. FLAG_ACTIVITY_NEW_TASK is required because
        // the activity is started from the application context, and CLEAR_TOP removes activities
        // above an existing StartupActivity.
        Person.howToLogin(Consumer {
            Logs.i(this@App, "force login")
            val i = Intent(this@App, StartupActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        })

        val sp = getSharedPreferences("obmevio", Context.MODE_PRIVATE)
        // Must come before the Fresco and Glide setup below, which both read ConnectorHttp.client.
        ConnectorHttp.setup(applicationContext, cacheDir, sp)


        // 52428800 bytes is 50 MiB of disk cache for Fresco's main image cache.
        val diskCacheConfig = DiskCacheConfig.newBuilder(this).setMaxCacheSize(52428800).build()

        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        Fresco.initialize(this,
                OkHttpImagePipelineConfigFactory.newBuilder(this, ConnectorHttp.client)
                        .setDownsampleEnabled(true)
                        .setBitmapMemoryCacheParamsSupplier(FrescoCacheParams(am))
                        .setMainDiskCacheConfig(diskCacheConfig).build())
        // Empties Fresco's disk cache on every process start, so images are downloaded again after
        // each restart.
        Fresco.getImagePipeline().clearDiskCaches()
        // Glide loads through the same client as Fresco
        Glide.get(this).registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(ConnectorHttp.client))


        // Drawer images load through Glide with the application context, so these requests are not
        // tied to an activity lifecycle.
        DrawerImageLoader.init(object : AbstractDrawerImageLoader() {
            override fun set(imageView: ImageView, uri: Uri, placeholder: Drawable) {
                Glide.with(imageView.context.getApplicationContext()).load(uri)
                        .apply(RequestOptions().placeholder(placeholder))
                        .into(imageView)
            }

            override fun cancel(imageView: ImageView) {
                // Glide's clear must run on the main thread, so a cancel from another thread
                // leaves the request in place.
                if (Util.isOnMainThread()) {
                    Glide.with(imageView.context.getApplicationContext()).clear(imageView)
                }
            }
        })
        // Each run clears and rebuilds the items and the sticky footer, so calling it again for
        // the same drawer does not duplicate entries.
        Navigation.setupDrawer = object : Navigation.SetupDrawer {
            override fun run(activity: Activity, drawer: Drawer) {
                drawer.removeAllItems()
                drawer.setOnDrawerItemClickListener(object : Drawer.OnDrawerItemClickListener {
                    override fun onItemClick(view: View?, position: Int, drawerItem: IDrawerItem<*, *>): Boolean {
                        // Only items built with a tag act on click, and those tags are the Mem ids
                        // below. Returning true tells the drawer that the click was consumed.
                        val tag = drawerItem.tag
                        if (tag != null) {
                            settings(activity, tag.toString())
                            drawer.closeDrawer()
                            return true
                        }
                        return false
                    }
                })
                // A null entry marks a divider. Identifiers are the list index plus one, so
                // settings gets 1 and logout gets 3, while the divider takes index 1 without an
                // identifier.
                val data = arrayListOf<Mem?>(Mem.of("settings"), null, Mem.of("logout"))
                var i = 0
                val len = data.size
                while (i < len) {
                    val mem = data[i]
                    if (mem == null) {
                        drawer.addItem(DividerDrawerItem())
                    } else {
                        val drawerItem = PrimaryDrawerItem().withTag(mem.id()).withIdentifier((i + 1).toLong()).withName(mem.pluralOrLabel())
                        val icon = icon(mem.id())
                        // icon() returns 0 for unknown ids, so those items show no icon.
                        if (icon > 0) drawerItem.withIcon(icon)
                        drawer.addItem(drawerItem)
                    }
                    i++
                }
                drawer.removeAllStickyFooterItems()


                // The name footer appears only when signed in and the field is present and
                // non-empty, because asText(null) yields null for a missing field.
                if (Person.isAuthenticated()) {
                    val name = Person.json().path("4EVoayhtRbWJ4Dv471UIsg").asText(null)
                    if (!TextUtils.isEmpty(name)) {
                        drawer.addStickyFooterItem(SectionDrawerItem().withName(name).withDivider(false))
                    }
                }
            }
        }

        activeRoom = NearbyRoomImpl(this)
    }

    /**
     * Thread violations are only logged, but the VM policy also kills the process on a leaked
     * SQLite or closable object.
     */
    private fun debugSetup() {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build())
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .penaltyDeath()
                .build())
    }

    protected override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex is installed here, before onCreate runs, so classes in secondary dex files can
        // load.
        MultiDex.install(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // clearCaches drops both the memory and the disk image caches.
        Fresco.getImagePipeline().clearCaches()
    }

    /**
     * Supplies Fresco's bitmap memory cache limits. Each get() call recomputes the size from the
     * current memory class.
     */
    class FrescoCacheParams(private val activityManager: ActivityManager) : Supplier<MemoryCacheParams> {

        /**
         * Tiers by the per-app memory class: under 32 MB gives 4 MB and under 64 MB gives 6 MB,
         * while larger classes get a sixth of it. For example, memoryClass 192 gives 192 MB, which
         * passes both tiers, so the cache is 32 MB, and memoryClass 48 gives 6 MB.
         */
        private val maxCacheSize: Int
            get() {
                val maxMemory = Math.min(activityManager.memoryClass * ByteConstants.MB, Integer.MAX_VALUE)
                if (maxMemory < 32 * ByteConstants.MB) {
                    return 4 * ByteConstants.MB
                } else if (maxMemory < 64 * ByteConstants.MB) {
                    return 6 * ByteConstants.MB
                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                    return 8 * ByteConstants.MB
                }
                return maxMemory / 6
            }

        override fun get(): MemoryCacheParams {
            // From Lollipop on, only the byte size is computed and the other four limits are each
            // 1. Older versions allow 256 entries and leave the eviction queue and entry size
            // unbounded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val size = maxCacheSize
                Log.d("####", "fresco cache size = ${size / ByteConstants.MB}")
                return MemoryCacheParams(size,
                        1, 1, 1,1)
            } else {
                return MemoryCacheParams(maxCacheSize,
                        256, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE)
            }
        }
    }


    companion object {
        const val TAG = "App"
        const val DEVELOPER_MODE = false

        @JvmStatic
        fun room(): NearbyRoom {
            return Application.that().activeRoom()
        }

        @JvmStatic
        fun parseLink(link: String?): Pair<String?, String?> {
            if (link == null) return Pair(null, null)

            var link = link
            if (link.startsWith("http://obmevio.me")) link = link.substring(17)
            else if (link.startsWith("https://obmevio.me")) link = link.substring(18)

            var deeplink: String? = null
            var referralLink: String? = null

            if (link.startsWith("/mneme/")) {
                // The predicate it <= ' ' strips spaces and ASCII control characters from both
                // ends.
                link = link.substring(7).trim({ it <= ' ' })
                for (l in link.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    if (l.startsWith("c/")) {
                        if (l.endsWith("movies")) {

                        } else if (l.endsWith("serials")) {

                        }
                    } else if (l.startsWith("d/")) {
                        deeplink = l.substring(2)
                    } else if (l.startsWith("referral/")) {
                        referralLink = l.substring(9)
                    }
                }
            }

            // An analytics event is logged only when a deeplink was found, so a referral alone
            // logs nothing.
            if (deeplink != null) {
                if (referralLink != null) {
                    Analytics.logEvent("mneme_link_referral", Navigation.memid)
                } else {
                    Analytics.logEvent("mneme_link", Navigation.memid)
                }
            }
            return Pair(deeplink, referralLink)
        }

        /**
         * Acts on a drawer tag: settings opens ProfileActivity, logout signs out through AuthUI
         * and then opens StartupActivity, and any other tag does nothing. A null activity, or one
         * that Helpers.isDead reports, is skipped.
         */
        internal fun settings(activity: Activity?, view: String) {
            if (activity == null) {
                Log.i(TAG, "activity is NULL")
                return
            }
            if (Helpers.isDead(activity)) {
                return
            }

            when (view) {
                "settings" -> activity.startActivity(Intent(activity, ProfileActivity::class.java))
                "logout" -> AuthUI.getInstance().signOut(activity).addOnCompleteListener { task ->
                    activity.startActivity(Intent(activity, StartupActivity::class.java)) }
            }
        }

        /**
         * Maps a drawer tag or Mem id to a drawable resource. 0 means no icon, which callers test
         * with icon > 0.
         */
        fun icon(id: String): Int {
            when (id) {
                "GXi65CDuSTas6DRYmqT6PA" -> return R.drawable.ic_library
                "0K3sRoMXQOyjKtn_0F1mTw" -> return R.drawable.ic_movie_filter_black_24dp
                "news" -> return R.drawable.ic_public_white_24dp
                "friends" -> return R.drawable.ic_people_outline_white_24dp
                "notifications" -> return R.drawable.ic_info_outline_black_24dp
                "fWXaAzeYSUKsO1BAy9Vzlg" -> return R.drawable.ic_turned_in_not_black_24dp
                "VU01AhpcRZm5U0dNjQ9I_A" -> return R.drawable.ic_touch_app_black_24dp
                "-sgpK4tPQbyypnup7C6Uog" -> return R.drawable.ic_today_black_24dp
                "fpfitu7tTTOusp6FAalLGg" -> return R.drawable.ic_folder_open_black_24dp
                "GY9bMlWNTZaZ9ylRR0ZUOw" -> return R.drawable.ic_folder_open_black_24dp
                "settings" -> return R.drawable.ic_settings_white_48dp
                "logout" -> return R.drawable.ic_exit_to_app_white_48dp
                else -> return 0
            }
        }
    }
}
