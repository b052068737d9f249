/*
 * Starts MainActivity and checks that its list shows Gallery followed by eleven numbered sound
 * screens. Tapping the first row must start Gallery89297. The gallery is then built from that
 * captured intent, and its Up button must start MainActivity and finish the gallery.
 */
package com.fenviren.teloletbuspariwisata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class LauncherTest {

    @Test
    public void listsTheScreensOpensTheGalleryAndUpReturns() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        assertEquals(12, list.getChildCount());
        assertEquals("Gallery", ((TextView) list.getChildAt(0)).getText().toString());
        // Rows 1 to 11 are titled "Telolet Sounds" followed by their own position.
        for (int i = 1; i < 12; i++) {
            assertEquals("Telolet Sounds " + i, ((TextView) list.getChildAt(i)).getText().toString());
        }

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Gallery89297.class.getName(), opened.getComponent().getClassName());

        Gallery89297 gallery = Robolectric.buildActivity(Gallery89297.class, opened).setup().get();
        assertTrue((gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Clicking android.R.id.home stands for the action bar's Up button, which is enabled by
        // DISPLAY_HOME_AS_UP.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }
}
