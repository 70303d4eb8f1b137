package com.brarovex.topbirdringtones;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Overrides a() with an empty body, so calling it here has no effect.
     */
    @Override
    public final void a() {
    }
}
