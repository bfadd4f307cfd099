/*
 * Checks the list screen's actions through UserSteps: deleting a row through its context menu and
 * a confirm dialog, dropping memos whose audio file is gone, and the feedback and help menu items.
 * Each test seeds the database first, then calls back() so the list is rebuilt from stored rows
 * before it acts.
 */
package com.meldara.dualmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ListActionsTest extends UserSteps {

    /** Long press on the row, then Delete in its context menu. */
    private void askToDelete(String name) {
        // A long press opens the context menu as an AlertDialog. The header must carry the row's
        // name, which proves the menu belongs to the pressed row.
        row(name).showContextMenu();
        idle();
        AlertDialog menu = (AlertDialog) dialog();
        assertEquals(name, text(menu.getWindow().getDecorView(), R.id.context_header_text));
        ListView items = menu.getListView();
        // Position 0 is taken to be Delete. If it is not, the message check below fails.
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        idle();
        assertEquals("Delete " + name + "?", text(dialog().getWindow().getDecorView(), R.id.delete_message));
    }

    @Test
    public void deleteAsksThenRemovesTheNote() {
        new DatabaseOperations(activity).insertTextItem(0, "Plans", null, "Go north", new Date());
        back();

        // The first round presses Cancel to prove nothing is removed. The second deletes, after
        // which both the list and the database must be empty.
        askToDelete("Plans");
        press(R.id.cancel);
        assertEquals(Arrays.asList("Plans"), names());

        askToDelete("Plans");
        press(R.id.delete);
        assertTrue(names().isEmpty());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void deletingAMemoDeletesItsFile() throws Exception {
        File memo = storeMemo("Talk", 7, 3000);
        back();

        askToDelete("Talk");
        press(R.id.delete);
        // Deleting a memo must also remove its audio file, not just its row.
        assertFalse(memo.exists());
        assertTrue(stored().isEmpty());
        assertTrue(names().isEmpty());
    }

    @Test
    public void memoWithoutFileIsDroppedAndTheRestStillShow() throws Exception {
        // This memo's file is removed right after storing, so its row has no audio. Three rows are
        // inserted, but only 2 remain stored, which shows the list drops such a row from the
        // database as well as from the screen.
        storeMemo("Gone", 5, 3000).delete();
        storeMemo("Kept", 6, 3000);
        new DatabaseOperations(activity).insertTextItem(0, "Plans", null, "Go north", new Date());
        back();

        assertEquals(Arrays.asList("Kept", "Plans"), names());
        assertEquals(2, stored().size());
    }

    @Test
    public void feedbackOpensTheStorePage() {
        menu(R.id.action_feedback);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The menu item must start a view intent aimed at the app's own store page.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.meldara.dualmemo",
                intent.getDataString());
    }

    @Test
    public void helpOpensAndClosesTheDirections() {
        menu(R.id.action_help);
        Dialog directions = dialog();
        assertTrue(directions.isShowing());
        // Close must dismiss the same dialog object that Help opened.
        press(R.id.close_directions);
        assertFalse(directions.isShowing());
    }
}
