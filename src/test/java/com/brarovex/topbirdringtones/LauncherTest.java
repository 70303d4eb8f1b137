/*
 * Checks that the application object is created and that the launcher activity, found through the
 * manifest the way Android finds it, lists four screens and opens the matching activity for each
 * tapped row. startLauncher is static and package-visible, so other tests in the package can start
 * the same activity.
 */
package com.brarovex.topbirdringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Starts the activity that the manifest's MAIN/LAUNCHER entry names, as Android does. */
    static MainActivity startLauncher() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Resolves the MAIN/LAUNCHER entry from the manifest; null here would mean the package
        // declares no launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        // Loads the named class; the cast to MainActivity below throws ClassCastException if the
        // launcher is some other activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its list is in place.
        return (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void applicationStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        // Set by AndromoApplication.onCreate.
        assertNotNull(AndromoApplication.getAppContext());
    }

    @Test
    public void launcherListsTheScreensAndOpensTheTappedOne() throws Exception {
        MainActivity activity = startLauncher();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Makes the list build its row views, so getChildAt returns them.
        shadowOf(list).populateItems();
        String[] expected = {
                activity.getString(R.string.Audio226288_activity_title),
                activity.getString(R.string.Audio226290_activity_title),
                activity.getString(R.string.Audio226291_activity_title),
                activity.getString(R.string.Audio226293_activity_title)};
        assertEquals(expected.length, list.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) list.getChildAt(i)).getText().toString());
        }

        String[] classes = {"Audio226288", "Audio226290", "Audio226291", "Audio226293"};
        for (int i = 0; i < classes.length; i++) {
            shadowOf(list).performItemClick(i);
            // Takes the started intent off the shadow's queue, so each loop pass sees only the
            // activity its own tap started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.brarovex.topbirdringtones." + classes[i], started.getComponent().getClassName());
        }
    }
}
