/*
 * Stand-in for the AirBop push-notification SDK's Application base class, which is not rebuilt:
 * AndromoApplication extends it, and it is a plain Application with no push service.
 */
package com.welviro.ringtonesmotorola;

import android.app.Application;

public class AirBopApplication extends Application {
}
