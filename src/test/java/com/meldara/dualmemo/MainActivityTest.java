/*
 * Starts MainActivity on seeded data and checks the rows it lists, then checks that a recreated
 * activity holds a single list fragment. It builds the activity itself and uses UserSteps only
 * through its static helpers.
 */
package com.meldara.dualmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startListsStoredNoteAndMemo() throws Exception {
        new DatabaseOperations(RuntimeEnvironment.getApplication())
                .insertTextItem(0, "Groceries", null, "Milk, eggs and bread\nbutter", new Date());
        // The expected preview is "2 min  5 sec": 125000 ms is 125 seconds, split into 2 whole
        // minutes and 5 seconds, with two spaces before the seconds.
        UserSteps.storeMemo("Talk", 7, 125000);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        MainFragment main = (MainFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // Each stored item becomes one child view of item_holder, so the count equals the number
        // of rows.
        LinearLayout holder = (LinearLayout) main.getView().findViewById(R.id.item_holder);
        assertEquals(2, holder.getChildCount());
        // Rows come in item_id order: the memo's 7 before the note's clock-based id.
        assertRow(holder.getChildAt(0), "Talk", "2 min  5 sec");
        // The expected preview is the note's first 15 characters, "Milk, eggs and ", followed by
        // "...". The newline lies past the cut.
        assertRow(holder.getChildAt(1), "Groceries", "Milk, eggs and ...");
    }

    @Test
    public void recreatedActivityKeepsOneList() {
        // recreate() destroys and rebuilds the activity the way a configuration change does. If
        // the rebuilt activity added a fresh list on top of the restored one, the count would be
        // 2.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        int lists = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            lists += fragment instanceof MainFragment ? 1 : 0;
        }
        assertEquals(1, lists);
        activity.onBackPressed();
    }

    private static void assertRow(View row, String name, String preview) {
        assertEquals(name, UserSteps.text(row, R.id.item_name));
        assertEquals(preview, UserSteps.text(row, R.id.item_preview));
        // Date and time depend on the clock, so only that they are not empty is checked.
        assertTrue(UserSteps.text(row, R.id.date).length() > 0);
        assertTrue(UserSteps.text(row, R.id.time).length() > 0);
    }
}
