/*
 * Stand-in for the ad network, which is not rebuilt: set-up, the content ad of a screen and the
 * refresh call take their arguments and show no ad, so each screen's ad slot stays empty.
 */
package com.welviro.ringtonesmotorola;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void init(Context context) {
    }

    public static void loadAd(Context context, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
