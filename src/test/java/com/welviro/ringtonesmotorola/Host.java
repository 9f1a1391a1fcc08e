package com.welviro.ringtonesmotorola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android host that Robolectric leaves out: it runs the services the app
 * starts (Robolectric only records startService) and hands the player service's binder to the
 * screens that bind it. Sounds last {@link #TRACK_MILLIS}; background tasks run on the caller.
 * Activities manage their dialogs as on a device ({@link ManagedDialogs}, named in
 * robolectric.properties).
 */
final class Host {
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = controller(AudioService.class).get();
        Intent bind = new Intent("com.welviro.ringtonesmotorola.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(bind));
    }

    /** Runs everything the app has started or posted, until nothing is left. */
    Host run() {
        Intent next;
        do {
            idle();
            next = shadowOf(app).getNextStartedService();
            if (next != null) {
                controller(componentClass(next)).withIntent(next).startCommand(0, ++startId);
            }
        } while (next != null);
        return this;
    }

    /** Lets the given time pass on the main looper (a playing sound ends after TRACK_MILLIS), then runs. */
    Host pass(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        return run();
    }

    private void idle() {
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> componentClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> controller(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (ServiceController<T>) controller;
    }

    /**
     * Managed dialogs as Android runs them, where Robolectric's own stand-in prepares a dialog only
     * once, leaves it showing when removed and keeps none across recreation. robolectric.properties
     * names it for every test, so all of them see activities alike.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(Framework.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
