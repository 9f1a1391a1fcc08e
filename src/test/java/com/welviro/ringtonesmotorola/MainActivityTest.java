/*
 * Starts the app from the manifest's launcher intent and checks the main screen: its list of
 * screens and the Up navigation back to it. launch and open are static so that other tests can
 * start the app or reach a screen through the main list. open clicks that screen's entry, takes
 * the intent the main activity started and builds the screen from it. A Host created before
 * opening a screen runs the services it starts.
 */
package com.welviro.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Builds the activity the manifest names as the launcher, as the host starts the app. */
    static ActivityController<Activity> launch() throws Exception {
        // The launcher is resolved through the package manager, so the test follows the manifest
        // instead of naming a class.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() takes the built activity through creation to a visible, resumed state.
        return Robolectric.buildActivity(type, launcher).setup();
    }

    /** Starts the app and taps the screen's entry on the main screen; builds the screen it started. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        Activity main = launch().get();
        // The click position is the screen's index in main_screen_classes, so the list must keep
        // that array's order.
        int position = Arrays.asList(main.getResources().getStringArray(R.array.main_screen_classes))
                .indexOf(screen.getName());
        ((ListView) main.findViewById(R.id.screens)).performItemClick(null, position, position);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Opening fails here when the click started something other than the requested screen.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    @Test
    public void appStartsOnTheMainScreenListingTheScreens() throws Exception {
        Activity main = launch().get();
        // The application's static context is the same instance Robolectric provides.
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
        assertSame(MainActivity.class, main.getClass());
        ListView screens = main.findViewById(R.id.screens);
        // There are 14 entries, the first for Audio275498 and the last for Audio275513.
        assertEquals(14, screens.getAdapter().getCount());
        assertEquals(main.getString(R.string.Audio275498_activity_title), screens.getAdapter().getItem(0));
        assertEquals(main.getString(R.string.Audio275513_activity_title), screens.getAdapter().getItem(13));
    }

    @Test
    public void upFromAScreenReturnsToTheMainScreen() throws Exception {
        // Created before the screen so that the services the screen starts and binds are answered
        // once host.run is called.
        Host host = new Host();
        Activity screen = open(Audio275498.class).get();
        host.run();
        // The home item is handled, and it starts MainActivity with CLEAR_TOP and finishes the
        // screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
