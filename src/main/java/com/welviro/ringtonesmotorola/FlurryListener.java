package com.welviro.ringtonesmotorola;

/** The analytics session listener the application hands to the analytics set-up. */
public class FlurryListener {
}
