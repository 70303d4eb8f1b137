package android.support.v7.preference;

import android.support.v4.app.Fragment;

/**
 * Stand-in for the preference library's fragment in the shrunk form the app was built against,
 * whose hook is a(). The served preference-v7 has no a(), so only this member is given.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    public abstract void a();
}
