package com.meldara.dualmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startListsStoredNoteAndMemo() throws Exception {
        DatabaseOperations db = new DatabaseOperations(RuntimeEnvironment.getApplication());
        db.insertTextItem(0, "Groceries", null, "Milk, eggs and bread\nbutter", new Date());
        File dir = new File(Environment.getExternalStorageDirectory(), "DualMemo");
        dir.mkdirs();
        File memo = new File(dir, "Talk7.3gp");
        new FileOutputStream(memo).close();
        ShadowMediaMetadataRetriever.addMetadata(memo.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        db.insertVoiceItem("Talk", new Date(), 7, memo.getPath());

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        MainFragment main = (MainFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        LinearLayout holder = (LinearLayout) main.getView().findViewById(R.id.item_holder);
        assertEquals(2, holder.getChildCount());
        // Rows come in item_id order: the memo's 7 before the note's clock-based id.
        assertRow(holder, 0, "Talk", "2 min  5 sec");
        assertRow(holder, 1, "Groceries", "Milk, eggs and ...");
    }

    private static void assertRow(LinearLayout holder, int index, String name, String preview) {
        android.view.View row = holder.getChildAt(index);
        assertEquals(name, ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        assertEquals(preview, ((TextView) row.findViewById(R.id.item_preview)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.date)).getText().length() > 0);
        assertTrue(((TextView) row.findViewById(R.id.time)).getText().length() > 0);
    }
}
