/*
 * Application class that installs multidex as soon as the base context is attached, then runs
 * startup in a fixed order on creation. It creates the event bus and keeps the resources and
 * application context in static fields, so other code can reach them without a Context. It then
 * creates the startup singleton, configures Flurry analytics, initialises ads and finally creates
 * the late startup singleton.
 */
package com.welviro.ringtonesmotorola;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {

    /**
     * Assigned only in onCreate, so getAppContext returns null before the application has been
     * created.
     */
    private static Context appContext;
    private static Resources resources;

    private Bus bus;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(final Context ctx) {
        super.attachBaseContext(ctx);
        // Installed here rather than in onCreate so classes in secondary dex files can load before
        // any startup code touches them.
        MultiDex.install(this);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        bus = new Bus();
        resources = getResources();
        AndromoApplication.appContext = getApplicationContext();

        // Obtain the shared instances. The first read of Holder.INSTANCE initialises the holder
        // class, so the singleton exists before the analytics and ad setup below.
        StartupSingleton startupSingleton = StartupSingleton.Holder.INSTANCE;

        // Flurry analytics setup.
        FlurryAgent.setVersionName("5.0.11");

        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE)
                .withListener(new FlurryListener())
                .build(this, "YOUR_FLURRY_API_KEY");

        AdManager.init(this);
        // Reading Holder.INSTANCE initialises the late singleton only after analytics and ads are
        // set up.
        LateStartupSingleton lateStartupSingleton = LateStartupSingleton.Holder.INSTANCE;
    }
}
