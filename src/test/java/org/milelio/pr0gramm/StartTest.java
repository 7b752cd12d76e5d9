/*
 * Launches the main screen with a launcher intent and checks the first-run notice: it shows,
 * ticking its box and confirming stores the movementNoti preference, the feed then opens with ten
 * drawer entries, and a second launch adds no notice.
 */
package org.milelio.pr0gramm;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import org.junit.Test;
import org.milelio.pr0gramm.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void launcherStartShowsNoticeOnceThenTheFeed() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = start(MainActivity.class, launcher);
        android.app.AlertDialog notice = dialog();
        assertTrue(notice.isShowing());
        ((CheckBox) notice.findViewById(R.id.hideNextTime)).setChecked(true);
        click(notice.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("movementNoti", false));

        assertEquals("Beliebt", main.toolbar.getTitle().toString());
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.left_drawer);
        assertEquals(10, drawer.getAdapter().getItemCount());

        // After relaunching, dialog() must still give back the first notice object, so the stored
        // preference has to stop a second notice from appearing.
        start(MainActivity.class, launcher);
        assertSame("no new notice", notice, dialog());
    }
}
