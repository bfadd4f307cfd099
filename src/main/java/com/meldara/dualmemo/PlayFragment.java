/*
 * Plays back one stored recording, chosen by the "id" fragment argument, with a countdown of the
 * remaining time and a live waveform. onCreateView loads the item from the database and prepares
 * the title, time text and path. onResume builds a MediaPlayer and then a Visualizer on the
 * player's audio session, and onPause releases both. Between those calls, the play/pause and stop
 * menu items move a small Status state machine, and a Handler loop ticks the countdown once a
 * second. A file that is missing or cannot be played pops this fragment off the back stack.
 */
package com.meldara.dualmemo;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class PlayFragment extends Fragment {
  /**
   * Decides what play/pause and stop do, and what onPause has to undo.
   */
  private enum Status {PLAYING, PAUSED, STOPPED}

  private Item item;
  private Uri uri;
  /**
   * Countdown shown by textRunnable. resetText sets it to the full runtime, and startPlaying sets
   * it to the rounded time left.
   */
  private int millisecondsRemaining;
  /**
   * Formatted full length, computed once in onCreateView and shown whenever the countdown is
   * reset.
   */
  private String recordingDurationString;
  private Status status = Status.STOPPED;
  private TextView timeText;
  private Handler textHandler;
  private WaveView waveView;
  private Visualizer visualizer;
  private MediaPlayer mediaPlayer;
  private FileOperations fileOperations;
  private MenuItem playPauseMenuItem;

  /**
   * Shows the current value before subtracting, so the first tick displays the starting time at
   * once. From 3000 it shows 00:03, 00:02, 00:01 and then 00:00. After that it is clamped at 0 and
   * keeps reposting until stopText removes it.
   */
  private final Runnable textRunnable = new Runnable() {
    public void run() {
      timeText.setText(getMinutesSecondsFromMilliseconds(millisecondsRemaining));
      millisecondsRemaining -= 1000;
      if (millisecondsRemaining < 0) {
        millisecondsRemaining = 0;
      }
      textHandler.postDelayed(this, 1000);
    }
  };

  /**
   * A new Handler is made on each start, bound to the looper of the calling thread. post runs the
   * first tick immediately rather than after a second.
   */
  private void startText() {
    textHandler = new Handler();
    textHandler.post(textRunnable);
  }

  /**
   * Needs startText to have run first, since textHandler is only created there.
   */
  private void stopText() {
    textHandler.removeCallbacks(textRunnable);
  }

  public static PlayFragment newInstance() {
    return new PlayFragment();
  }

  public PlayFragment() {
    // Required empty public constructor
  }

  @Override
  public void onResume() {
    super.onResume();
    // The visualizer is attached to the player's audio session, so it is built only when
    // createMediaPlayer actually left a player. Otherwise the fragment is already being closed.
    if (fileOperations.checkFile(uri.toString())) {
      createMediaPlayer();
      if (mediaPlayer != null) {
        createVisualizer();
      }
    } else {
      removeThisFragment();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // When PLAYING, the ticks are stopped, the player is paused and rewound, and the full time is
    // restored. When PAUSED, no ticks are pending, so only the text and waveform are reset.
    // Because both objects are released below and rebuilt in onResume, returning to this screen
    // always starts from the beginning.
    if (status == Status.PLAYING) {
      stopText();
      stopPlaying();
      resetText();
      // Hands the wave view null instead of captured bytes.
      waveView.updateVisualizer(null);
    } else if (status == Status.PAUSED) {
      resetText();
      waveView.updateVisualizer(null);
    }
    // The visualizer goes first, before the player whose audio session it listens to. Both fields
    // are nulled so onResume builds fresh ones.
    if (visualizer != null) {
      visualizer.release();
      visualizer = null;
    }
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    //Setting the title bar
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(null);
    }

    RelativeLayout relativeLayout =
        (RelativeLayout) inflater.inflate(R.layout.play_fragment, container, false);
    waveView = (WaveView) relativeLayout.findViewById(R.id.wave_view);
    //Draw background grid properly
    waveView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        PlayGridLines playGridLines = new PlayGridLines(waveView.getWidth(), waveView.getHeight(),
            getResources().getDisplayMetrics().density);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          waveView.setBackgroundDrawable(playGridLines);
          waveView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
          waveView.setBackground(playGridLines);
          waveView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      }
    });
    // The caller must supply an "id" argument, because getArguments is used without a null check.
    int id = getArguments().getInt("id");
    DatabaseOperations databaseOperations = new DatabaseOperations(getActivity());
    item = databaseOperations.getItem(id);
    ((TextView) relativeLayout.findViewById(R.id.title)).setText(item.getName());
    timeText = (TextView) relativeLayout.findViewById(R.id.time_text);
    // The total is shown in whole seconds: 65432 ms becomes 65000, which displays as "01:05".
    recordingDurationString = getMinutesSecondsFromMilliseconds(roundTime(item.getRunTime()));
    resetText();
    // The stored path is parsed as a Uri, but checkFileExists later uses its string form as a
    // plain file path.
    uri = Uri.parse(item.getPath());
    fileOperations = new FileOperations();
    setHasOptionsMenu(true);
    return relativeLayout;
  }

  /**
   * Integer division drops the partial second, so 1999 becomes 1000 and 999 becomes 0. It never
   * rounds up.
   */
  private int roundTime(int milliseconds) {
    return milliseconds / 1000 * 1000;
  }

  /**
   * Runs from the completion listener, which has already set the status to STOPPED.
   */
  private void resetAfterCompletion() {
    stopText();
    resetText();
    playPauseMenuItem.setIcon(R.drawable.ic_action_playback_play);
  }

  private void createVisualizer() {
    // The capture size is set while capture is disabled, since Visualizer only accepts a size
    // change in that state. Index 1 of the range is the largest supported size. Both waveform and
    // FFT capture are requested at the maximum rate, but only the waveform callback does anything.
    visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
    visualizer.setEnabled(false);
    visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
    visualizer.setDataCaptureListener(onDataCaptureListener,
        Visualizer.getMaxCaptureRate(), true, true);
    visualizer.setEnabled(true);
  }

  private void createMediaPlayer() {
    if (checkFileExists()) {
      // MediaPlayer.create returns an already prepared player, or null on failure.
      mediaPlayer = MediaPlayer.create(getActivity(), uri);
      // A file that cannot be decoded or prepared closes the fragment as a missing one does.
      if (mediaPlayer == null) {
        removeThisFragment();
        return;
      }
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          // Seeking back and STOPPED make the next play start from the beginning. The countdown
          // and icon are reset too.
          mp.seekTo(0);
          status = Status.STOPPED;
          resetAfterCompletion();
        }
      });
    } else {
      removeThisFragment();
    }
  }

  private final Visualizer.OnDataCaptureListener onDataCaptureListener =
      new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                          int samplingRate) {
          // Every capture forwards the raw waveform bytes to the wave view. The FFT callback is
          // left empty.
          waveView.updateVisualizer(bytes);
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                     int samplingRate) {
        }
      };

  /**
   * Treats the Uri's string form as a filesystem path, so the stored path is expected to be a
   * plain path.
   */
  private boolean checkFileExists() {
    File file = new File(uri.toString());
    return file.exists();
  }

  private void startPlaying() {
    if (checkFileExists()) {
      // The remaining time is measured from the current position, so resuming after a pause
      // continues the countdown. For example, duration 65432 at position 20500 gives 44932,
      // rounded to 44000, shown as "00:44". mediaPlayer must already exist from onResume.
      millisecondsRemaining = roundTime(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition());

      mediaPlayer.start();
      status = Status.PLAYING;
      playPauseMenuItem.setIcon(R.drawable.ic_action_playback_pause);
      playPauseMenuItem.setTitle("Pause");
      startText();
    } else {
      removeThisFragment();
    }
  }

  public void requestFragmentRemoval() {
    removeThisFragment();
  }

  /**
   * The back stack is popped only when the activity has an action bar.
   */
  private void removeThisFragment() {
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setTitle("Dual Memo");
      getActivity().getSupportFragmentManager().popBackStack();
    }
  }

  /**
   * Pausing and seeking to 0 acts as a stop while keeping the player prepared. MediaPlayer.stop
   * would require preparing again before the next start.
   */
  private void stopPlaying() {
    mediaPlayer.pause();
    mediaPlayer.seekTo(0);
    status = Status.STOPPED;
    playPauseMenuItem.setIcon(R.drawable.ic_action_playback_play);
    playPauseMenuItem.setTitle("Play");
  }

  /**
   * The position is kept, so the next startPlaying computes the remaining time from it.
   */
  private void pausePlaying() {
    mediaPlayer.pause();
    status = Status.PAUSED;
    playPauseMenuItem.setIcon(R.drawable.ic_action_playback_play);
    playPauseMenuItem.setTitle("Play");
  }

  /**
   * The counter gets the unrounded runtime while the text shows the rounded string, so the first
   * tick can show a value a fraction of a second different from the rounded one.
   */
  private void resetText() {
    millisecondsRemaining = item.getRunTime();
    timeText.setText(recordingDurationString);
  }

  /**
   * Formats as minutes and leftover seconds: 125000 ms is 2 minutes and 125 − 120 = 5 seconds,
   * giving "02:05". Past 99 minutes the minutes field prints more than two digits.
   */
  private String getMinutesSecondsFromMilliseconds(int milliseconds) {
    return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
        TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // PAUSED and STOPPED both go to startPlaying, which resumes from wherever the player is
    // positioned. Stop does nothing when already STOPPED.
    if (id == R.id.action_play_pause) {
      if (status == Status.PLAYING) {
        pausePlaying();
        stopText();
      } else if (status == Status.PAUSED) {
        startPlaying();
      } else if (status == Status.STOPPED) {
        startPlaying();
      }
    } else if (id == R.id.action_stop) {
      if (status == Status.PLAYING || status == Status.PAUSED) {
        stopPlaying();
        stopText();
        resetText();
      }
    } else if (id == android.R.id.home) {
      requestFragmentRemoval();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The menu is cleared before inflating, so only the play menu's items show. playPauseMenuItem
    // is cached here because every play, pause and stop path changes its icon.
    menu.clear();
    inflater.inflate(R.menu.menu_play, menu);
    playPauseMenuItem = menu.findItem(R.id.action_play_pause);
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    // Chooses the slide-in or slide-out animation for the fragment transaction.
    if (enter) {
      return AnimationUtils.loadAnimation(getActivity(), R.anim.in);
    } else {
      return AnimationUtils.loadAnimation(getActivity(), R.anim.out);
    }
  }
}
