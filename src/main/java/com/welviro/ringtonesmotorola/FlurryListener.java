package com.welviro.ringtonesmotorola;

import com.flurry.android.FlurryAgentListener;

/** The analytics session listener the application hands to the analytics set-up. */
public class FlurryListener implements FlurryAgentListener {

    @Override
    public void onSessionStarted() {
    }
}
