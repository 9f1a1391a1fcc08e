package com.welviro.ringtonesmotorola;

import android.content.Context;

/** The app's name, which the share text names when nothing is playing. */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /** The string resource id of the app's name (the screens keep it for their share text). */
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    /** The display text of the name resource {@link #getAppNameResId} gave. */
    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
