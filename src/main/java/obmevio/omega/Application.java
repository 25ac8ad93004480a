/*
 * Base application class that publishes itself, its context and a main-thread handler as statics,
 * and leaves the active room and API key to subclasses. postInit loads SharedConfig once; later
 * calls are ignored.
 */
package obmevio.omega;

import android.content.Context;
import android.os.Handler;

public abstract class Application extends android.app.Application
{
    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;

    private static Application that;

    public static Application that() { return that; }

    private static Boolean applicationInitialized = false;

    public static void postInit()
    {
        if (!applicationInitialized)
        {
            applicationInitialized = true;
            SharedConfig.load();
        }
    }

    public abstract NearbyRoom activeRoom();
    public abstract String apiKey();

    protected Application()
    {
        that = this;
    }

    @Override
    public void onCreate()
    {
        // A failure here is ignored. The null check after super.onCreate fills the field if it is
        // still unset.
        try { applicationContext = getApplicationContext(); } catch (Throwable ignore) { }

        super.onCreate();

        if (applicationContext == null) applicationContext = getApplicationContext();

        applicationHandler = new Handler(applicationContext.getMainLooper());
    }
}
