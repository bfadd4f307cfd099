/*
 * Shared base for the Robolectric tests: each test gets a freshly set up MainActivity and acts on
 * it as a user would. Each step that clicks, presses or goes back runs idle() afterwards, so
 * posted work, fragment transactions and dialogs finish before the next assertion. The static
 * helpers need no activity, which lets MainActivityTest use them. storeMemo and stored() reach the
 * database through DatabaseOperations directly.
 */
package com.meldara.dualmemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What a user does on MainActivity: menu items, taps, dialog buttons, Back, and what the list shows.
 */
abstract class UserSteps {

    /**
     * startApp sets this before each test, and every instance helper reads it.
     */
    MainActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    static void idle() {
        // Runs everything queued on the paused main looper, so each action takes effect before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    void back() {
        activity.onBackPressed();
        idle();
    }

    Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static Dialog dialog() {
        // This is the latest dialog shown, which may already be dismissed, so callers check
        // isShowing when that matters. It is null after ShadowDialog.reset until another dialog
        // shows.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on top. */
    static void press(int id) {
        Dialog dialog = dialog();
        // This throws NullPointerException when the dialog has no view with that id.
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Types a name into the save dialog on top and presses OK. */
    static void saveAs(String name) {
        ((TextView) dialog().findViewById(R.id.save_edit_text)).setText(name);
        press(R.id.ok_save);
    }

    LinearLayout list() {
        // The list is found by its fragment tag rather than the container, so it does not depend
        // on which fragment is on top, as long as the list's view exists.
        return (LinearLayout) activity.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT")
                .getView().findViewById(R.id.item_holder);
    }

    View row(String name) {
        LinearLayout list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Names are compared exactly, and the first match wins if names repeat.
            if (text(list.getChildAt(i), R.id.item_name).equals(name)) {
                return list.getChildAt(i);
            }
        }
        // The error lists the names present so a failure shows what the list held.
        throw new AssertionError("no row " + name + " in " + names());
    }

    List<String> names() {
        LinearLayout list = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.item_name));
        }
        return names;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Stores a memo as a recording would leave it: its file in DualMemo/ and its length known. */
    static File storeMemo(String name, int id, int milliseconds) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DualMemo");
        dir.mkdirs();
        // The file name is the memo name followed by its id, e.g. "Talk" and 7 give "Talk7.3gp".
        File memo = new File(dir, name + id + ".3gp");
        // An empty file is enough, since only its existence and the registered duration are used.
        new FileOutputStream(memo).close();
        // Robolectric's metadata retriever returns this duration for the path, so the list can
        // show the memo's length.
        ShadowMediaMetadataRetriever.addMetadata(memo.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(milliseconds));
        new DatabaseOperations(RuntimeEnvironment.getApplication())
                .insertVoiceItem(name, new Date(), id, memo.getPath());
        return memo;
    }

    List<Item> stored() {
        return new DatabaseOperations(activity).getItems();
    }

    /** The first view of the given class under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first: the root is checked before its children, and children in
        // index order.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
