package com.welviro.ringtonesmotorola;

import android.app.Application;

/**
 * The Application base the app extends. The push service it was named for is not rebuilt, so it
 * is a plain Application.
 */
public class AirBopApplication extends Application {
}
