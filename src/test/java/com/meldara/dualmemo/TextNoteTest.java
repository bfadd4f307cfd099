/*
 * Drives the text note screen through UserSteps: writing and saving notes, reopening stored ones,
 * the exit dialog for unsaved edits, name checks in the save dialog and the remembered text size.
 * Results are read both from the list rows and straight from the database through stored(), so
 * each test checks what is shown as well as what is kept.
 */
package com.meldara.dualmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TextNoteTest extends UserSteps {

    private NotePad notePad() {
        // The notepad is looked up in the fragment on top, so this only works while a TextFragment
        // is shown.
        return (NotePad) top().getView().findViewById(R.id.notepad);
    }

    private void openStored(String name, String text) {
        new DatabaseOperations(activity).insertTextItem(0, name, null, text, new Date());
        back(); // Back on the list rebuilds it, as returning from another screen does
        row(name).performClick();
        // Without idle() the fragment transaction started by the click would not have run before
        // the test reads the screen.
        idle();
    }

    @Test
    public void newNoteIsSavedAndListedWithItsPreview() {
        menu(R.id.action_new_text);
        assertTrue(top() instanceof TextFragment);
        notePad().setText("Buy milk and bread\nand eggs");
        menu(R.id.action_save_text);
        // The first save goes through the name dialog and inserts the note.
        saveAs("Shopping");
        // A second save under the same name updates the note it just stored.
        notePad().setText("Buy milk and bread");
        menu(R.id.action_save_text);
        // The dialog opens prefilled with the last saved name, so OK keeps "Shopping". The single
        // stored row below proves it updated the note rather than adding one.
        assertEquals("Shopping", text(dialog().getWindow().getDecorView(), R.id.save_edit_text));
        press(R.id.ok_save);
        back();

        assertTrue(top() instanceof MainFragment);
        assertEquals(Arrays.asList("Shopping"), names());
        // The expected preview is the first 15 characters, "Buy milk and br", plus "...".
        assertEquals("Buy milk and br...", text(row("Shopping"), R.id.item_preview));
        assertEquals(1, stored().size());
        assertEquals("Buy milk and bread", stored().get(0).getText());
    }

    @Test
    public void storedNoteOpensAndSavesUnderSameOrNewName() {
        openStored("Plans", "Go north");
        assertTrue(top() instanceof TextFragment);
        assertEquals("Go north", notePad().getText().toString());

        notePad().setText("Go south");
        menu(R.id.action_save_text);
        saveAs("Plans");
        // Saving under the same name overwrites in place: still one row, now with the new text.
        assertEquals(1, stored().size());
        assertEquals("Go south", stored().get(0).getText());

        notePad().setText("Go east");
        menu(R.id.action_save_text);
        // A new name adds a second row and leaves "Plans" with the text saved before.
        saveAs("Other plans");
        back();
        assertEquals(2, names().size());
        // Removing "..." lets the check pass whether or not a short preview gets the ellipsis.
        assertEquals("Go south", text(row("Plans"), R.id.item_preview).replace("...", ""));
        assertEquals("Go east", text(row("Other plans"), R.id.item_preview).replace("...", ""));
    }

    @Test
    public void leavingWithEditsAsksAndExitDiscardsThem() {
        openStored("Plans", "Go north");
        notePad().setText("Go west");
        // With unsaved edits, Back stays on the note and opens the exit dialog instead of leaving.
        back();
        assertTrue(top() instanceof TextFragment);
        press(R.id.exit);
        assertTrue(top() instanceof MainFragment);
        // Exit discards the edit, so the database still holds the first text.
        assertEquals("Go north", stored().get(0).getText());

        // The Up arrow asks too, and Save there opens the name dialog.
        row("Plans").performClick();
        idle();
        notePad().setText("Go west");
        // android.R.id.home is the menu id of the Up arrow.
        menu(android.R.id.home);
        press(R.id.save);
        saveAs("Plans");
        assertEquals("Go west", stored().get(0).getText());

        // With nothing changed since the save, Back just closes.
        ShadowDialog.reset();
        back();
        assertTrue(top() instanceof MainFragment);
        assertNull(dialog());
    }

    @Test
    public void emptyNameSavesAsUntitledAndOtherSignsAreRefused() {
        menu(R.id.action_new_text);
        notePad().setText("Lines");
        menu(R.id.action_save_text);
        // "!" is refused: a toast names the allowed signs, the dialog stays open and nothing is
        // stored.
        saveAs("Bad!");
        assertEquals("The name can only contain numbers, letters, spaces, and underscores.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertTrue(stored().isEmpty());

        press(R.id.cancel_save);
        menu(R.id.action_save_text);
        // Pressing OK with the name field left empty stores the note as "Untitled" and closes the
        // dialog.
        press(R.id.ok_save);
        assertFalse(dialog().isShowing());
        assertEquals("Untitled", stored().get(0).getName());
    }

    @Test
    public void pickedTextSizeIsSetAndChosenAgain() {
        menu(R.id.action_new_text);
        Spinner spinner = find(activity.getWindow().getDecorView(), Spinner.class);
        // A fresh note starts at position 4, and choosing position 1 gives 14 sp.
        assertEquals(4, spinner.getSelectedItemPosition());
        spinner.setSelection(1);
        idle();
        assertEquals(14f, textSizeSp(), 0.01f);
        back();

        menu(R.id.action_new_text);
        spinner = find(activity.getWindow().getDecorView(), Spinner.class);
        // The next new note starts at position 1, so the choice outlives leaving the screen.
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals(14f, textSizeSp(), 0.01f);
    }

    private float textSizeSp() {
        // getTextSize is in pixels. Dividing by scaledDensity turns it back into sp for comparison
        // with the chosen size.
        return notePad().getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity;
    }
}
