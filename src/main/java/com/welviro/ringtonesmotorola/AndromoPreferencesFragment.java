/*
 * Empty settings screen: the compat preference fragment loads no XML and adds no preferences, so
 * nothing is shown.
 */
package com.welviro.ringtonesmotorola;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {


    // No preferences to set up.
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
