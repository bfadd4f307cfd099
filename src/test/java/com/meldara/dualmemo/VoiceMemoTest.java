/*
 * Covers voice memos end to end: recording and saving, cancelling, the format setting, a refused
 * microphone, a recorder that cannot open its file, and playback. The two shadow classes,
 * registered through @Config, replace Visualizer and MediaRecorder behaviour in every test of the
 * class. Time advances only when wait() idles the paused main looper for a set span, so clock
 * texts can be checked at exact seconds. The record screen's MediaRecorder is reached through its
 * private fields by reflection.
 */
package com.meldara.dualmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VoiceMemoTest.DeviceVisualizer.class, VoiceMemoTest.DeviceMicrophone.class})
public class VoiceMemoTest extends UserSteps {

    /** The device's part: a device gives the visualizer a range of capture sizes. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The range is returned as {minimum, maximum}.
            return new int[] {128, 1024};
        }
    }

    /**
     * The device's part: a microphone that hears a steady sound, and a recorder that opens its
     * output file when prepared and starts only once prepared.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected int getMaxAmplitude() {
            // A constant nonzero level gives the graph points to draw, and record() checks that
            // the list of points is not empty.
            return 2000;
        }

        @Implementation
        protected void prepare() {
            try {
                // Opening the output file here makes prepare fail with the IOException when the
                // file cannot be created, as recordingThatCannotOpenItsFileDoesNotStart relies on.
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                // raise rethrows the IOException unchanged even though this override declares no
                // checked exception.
                VoiceMemoTest.<RuntimeException>raise(e);
            }
            // This only runs when the file opened, so after a failure the state is not prepared.
            super.prepare();
        }

        @Implementation
        protected void start() {
            // Starting without a successful prepare throws, so a recorder whose prepare failed
            // cannot begin.
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException("start before prepare");
            }
            super.start();
        }
    }

    /** Throws the checked exception that MediaRecorder.prepare declares. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable e) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown as is, without
        // wrapping.
        throw (T) e;
    }

    @Before
    public void allowMicrophone() {
        // Both permissions are granted up front so the record screen opens without asking.
        // refusedMicrophoneClosesTheApp then withdraws one.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void wait(int seconds) {
        // The extra 100 ms carries past each whole-second tick; e.g. wait(4) idles 4100 ms, by
        // which time a clock that ticks each second reads "00:04".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 100));
    }

    private String timeText() {
        return text(top().getView(), R.id.time_text);
    }

    /** The media recorder that the record screen's Recorder last built. */
    private MediaRecorder mediaRecorder() {
        // This reads the record screen's private "recorder" field, then that object's
        // "mediaRecorder" field, so it breaks if either is renamed.
        Object recorder = ReflectionHelpers.getField(top(), "recorder");
        return ReflectionHelpers.getField(recorder, "mediaRecorder");
    }

    /** The device's part of a recording: the recorder's output file, as a microphone fills it. */
    private File recorded() throws Exception {
        // The shadow keeps the output path the app set. Writing three bytes there gives the file
        // some content.
        File file = new File(shadowOf(mediaRecorder()).getOutputPath());
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {1, 2, 3});
        out.close();
        return file;
    }

    /** Records for the given seconds and stops: the name dialog is then open. */
    private File record(int seconds) throws Exception {
        menu(R.id.action_new_voice);
        assertTrue(top() instanceof RecordFragment);
        menu(R.id.action_start_recording);
        assertEquals("00:00", timeText());
        wait(seconds);
        // After n seconds the clock reads "00:" and the two-digit count, e.g. 4 gives "00:04".
        assertEquals(String.format("00:%02d", seconds), timeText());
        List<?> levels = ReflectionHelpers.getField(top().getView().findViewById(R.id.graph_view), "points");
        assertFalse(levels.isEmpty());
        File file = recorded();
        // The same menu item toggles: pressed again, it stops recording and opens the name dialog.
        menu(R.id.action_start_recording);
        return file;
    }

    @Test
    public void recordedMemoIsSavedAndListedWithItsLength() throws Exception {
        File temp = record(4);
        // The saved file is expected in the same folder, named "Meeting" plus the temporary file's
        // name. Its 4000 ms duration is registered before saving so the list can show it.
        File saved = new File(temp.getParent(), "Meeting" + temp.getName());
        ShadowMediaMetadataRetriever.addMetadata(saved.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        saveAs("Meeting");

        assertTrue(top() instanceof MainFragment);
        assertTrue(saved.getPath().endsWith(".3gp") && saved.exists());
        assertFalse(temp.exists());
        // 4000 ms gives "0 min  4 sec".
        assertEquals("0 min  4 sec", text(row("Meeting"), R.id.item_preview));
        assertEquals(saved.getPath(), stored().get(0).getPath());
    }

    @Test
    public void cancelledRecordingIsDiscarded() throws Exception {
        File temp = record(2);
        // Cancel in the name dialog leads to a second dialog, and its Cancel discards the file and
        // returns to the list.
        press(R.id.cancel_save);
        press(R.id.cancel);
        assertTrue(top() instanceof MainFragment);
        assertFalse(temp.exists());
        assertTrue(names().isEmpty());
        assertTrue(stored().isEmpty());

        // Back while recording stops it and asks through the exit dialog.
        menu(R.id.action_new_voice);
        menu(R.id.action_start_recording);
        // Back during a recording keeps the record screen and opens the exit dialog.
        back();
        assertTrue(top() instanceof RecordFragment);
        assertNotNull(dialog().findViewById(R.id.exit));
        wait(2);
        // Two seconds later the clock still reads 00:00, which shows the recording stopped.
        assertEquals("00:00", timeText());
    }

    @Test
    public void formatChosenInSettingsMakesTheNextRecording() throws Exception {
        menu(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("Dual Memo Settings", ((Toolbar) settings.findViewById(R.id.toolbar)).getTitle());
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragment_container_settings);
        ListView preferences = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Position 0 is taken to be the format preference, and its dialog must offer exactly two
        // choices.
        preferences.performItemClick(null, 0, 0);
        idle();
        AlertDialog formats = (AlertDialog) dialog();
        ListView choices = formats.getListView();
        assertEquals(2, choices.getCount());
        // Choosing the second format must close the dialog and make the next recording's file end
        // in ".mp4".
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        idle();
        assertFalse(formats.isShowing());

        File temp = record(1);
        assertTrue(temp.getName().endsWith(".mp4"));
    }

    @Test
    public void refusedMicrophoneClosesTheApp() throws Exception {
        // Storage allowed, microphone not: the screen asks again and a refusal closes the app.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        menu(R.id.action_new_voice);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        // The results grant the first requested permission and deny the second. The app must then
        // finish and show the toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals("You must allow permission record audio to your mobile device.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingThatCannotOpenItsFileDoesNotStart() throws Exception {
        // A plain file where the DualMemo folder should be: no output file can be opened in it.
        File folder = new File(Environment.getExternalStorageDirectory(), "DualMemo");
        folder.getParentFile().mkdirs();
        // An empty file is written at the folder's own path.
        new FileOutputStream(folder).close();
        menu(R.id.action_new_voice);
        // The item is kept before the press so its title can be compared afterwards.
        MenuItem recordItem = shownItem(R.id.action_start_recording);
        CharSequence title = recordItem.getTitle();
        menu(R.id.action_start_recording);

        // The recorder ends released and the button's title is unchanged, so recording never
        // began.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder()).getState());
        assertEquals(title, recordItem.getTitle());
        // With no recording running, Back returns straight to the list.
        back();
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void memoPlaysPausesStopsAndResetsAtItsEnd() throws Exception {
        File memo = storeMemo("Talk", 7, 3000);
        // Gives the player a 3000 ms length and no preparation delay for this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(memo.getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        back();
        row("Talk").performClick();
        idle();
        assertTrue(top() instanceof PlayFragment);
        assertEquals("Talk", text(top().getView(), R.id.title));
        // Before playback the clock shows the full length, and it counts down while playing.
        assertEquals("00:03", timeText());

        menu(R.id.action_play_pause);
        assertEquals("Pause", playPauseTitle());
        wait(1);
        assertEquals("00:02", timeText());
        menu(R.id.action_play_pause);
        assertEquals("Play", playPauseTitle());
        wait(2);
        // While paused the remaining time stays at 00:02 through two more seconds.
        assertEquals("00:02", timeText());
        menu(R.id.action_stop);
        // Stop puts the clock back to the full length.
        assertEquals("00:03", timeText());

        menu(R.id.action_play_pause);
        wait(5);
        // Five seconds runs past the 3 second memo, so it reaches its end and the clock resets to
        // 00:03.
        assertEquals("00:03", timeText());
        // Played again after its end, the countdown starts over.
        menu(R.id.action_play_pause);
        wait(1);
        assertEquals("00:02", timeText());
    }

    @Test
    public void memoThatCannotPlayClosesThePlayer() throws Exception {
        File broken = storeMemo("Noise", 8, 3000);
        // The player throws IOException for this path, and the player screen must close back to
        // the list.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException());
        back();
        row("Noise").performClick();
        idle();
        assertTrue(top() instanceof MainFragment);
    }

    /** The menu item behind the action bar button with the given id. */
    private MenuItem shownItem(int id) {
        // The toolbar shows the item as an ActionMenuItemView. getItemData gives its MenuItem,
        // whose title follows the current state.
        return ((ActionMenuItemView) activity.findViewById(id)).getItemData();
    }

    private String playPauseTitle() {
        return shownItem(R.id.action_play_pause).getTitle().toString();
    }
}
