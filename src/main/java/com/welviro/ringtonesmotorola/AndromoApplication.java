package com.welviro.ringtonesmotorola;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

/**
 * Application subclass that keeps static handles to the application context and resources. Both
 * are set once in onCreate.
 */
public class AndromoApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources resources;

    private Bus bus;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(final Context ctx) {
        super.attachBaseContext(ctx);
        // Installs the secondary dex files right after the base context is attached, so classes in
        // them can load before onCreate.
        MultiDex.install(this);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        bus = new Bus();
        resources = getResources();
        AndromoApplication.appContext = getApplicationContext();

        // Obtain the shared instances.
        StartupSingleton startupSingleton = StartupSingleton.Holder.INSTANCE;

        // The first read of Holder.INSTANCE initialises the holder class, so the singleton exists
        // before the analytics and ad setup below.
        StartupSingleton startupSingletonRef = StartupSingleton.Holder.INSTANCE;

        StartupSingleton startupSingletonCopy = StartupSingleton.Holder.INSTANCE;

        StartupSingleton startupSingletonAlias = StartupSingleton.Holder.INSTANCE;

        // Flurry analytics setup.
        com.flurry.android.a.a("5.0.11");

        com.flurry.android.a.a_2 config = new com.flurry.android.a.a_2();

        config.b = false;
        config.c = 2;

        // The static listener is set first because the call below reads it from that field.
        com.flurry.android.a.a_2.a = new FlurryListener();

        com.flurry.android.a.a(com.flurry.android.a.a_2.a,
        config.b,
        config.c,
        config.d,
        config.e,
        config.f,
        config.g,
        config.h,
        this,
        "YOUR_FLURRY_API_KEY");

        AdManager.init(this);
        // The late singleton is created only after the ad manager is initialised.
        LateStartupSingleton lateStartupSingleton = LateStartupSingleton.Holder.INSTANCE;

        LateStartupSingleton lateStartupSingletonRef = LateStartupSingleton.Holder.INSTANCE;
    }
}
