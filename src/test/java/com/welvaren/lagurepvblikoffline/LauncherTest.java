/*
 * Checks that a launch through the launcher opens the Audio546448 player, and that the player
 * shows its title with idle controls: play shown, pause hidden, both times at 0:00 and the
 * no_track text in place of a title.
 */
package com.welvaren.lagurepvblikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherIntentOpensThePlayerScreenIdle() {
        // SystemHost.launch returns the activity controller, and get yields the activity that the
        // launch started, so the type check below tests which screen opens.
        final Activity activity = new SystemHost().launch().get();
        assertTrue(activity instanceof Audio546448);
        assertEquals(activity.getString(R.string.Audio546448_activity_title), activity.getTitle().toString());
        assertTrue(SystemHost.shown(activity, R.id.play));
        assertFalse(SystemHost.shown(activity, R.id.pause));
        assertEquals("0:00", SystemHost.text(activity, R.id.time_current));
        assertEquals("0:00", SystemHost.text(activity, R.id.time_total));
        assertEquals(activity.getString(R.string.no_track), SystemHost.text(activity, R.id.track_title));
    }
}
