/*
 * Records an audio memo while showing the elapsed time and a live level graph, then asks for a
 * name and saves or discards the take. onCreateView prepares the graph background and the Recorder
 * and asks for runtime permissions. The record menu item toggles recording, which runs two Handler
 * loops: the time once a second and the level every 65 ms. Stopping from the menu, by time limit,
 * by leaving the screen, or via Up leads into a chain of exit, save and cancel dialogs. Each final
 * choice ends in removeThisFragment, which notifies the host activity through
 * OnRecordFragmentRemovedListener and pops the back stack.
 */
package com.meldara.dualmemo;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

public class RecordFragment extends Fragment {
  /**
   * Host activity callback, invoked just before this fragment pops itself.
   */
  public interface OnRecordFragmentRemovedListener {
    public void onRecordFragmentRemoved();
  }
  /**
   * Request code matched in onRequestPermissionsResult. It covers both permissions, whatever the
   * name says.
   */
  private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 29;
  /**
   * 5940000 ms is 99 minutes, the most the two-digit minutes field can show.
   */
  private static final int MAX_RECORDING_DURATION = 5940000; //Maximum recording time in milliseconds
  private int millisecondsElapsed;
  private TextView timeText;
  private Recorder recorder;
  private Handler textHandler;
  private Handler dbHandler;
  private RecordGraph graph;
  private MenuItem recordMenuItem;
  private OnRecordFragmentRemovedListener onRecordFragmentRemovedListener;

  /**
   * Shows the elapsed time, then adds a second, so the first tick shows 00:00. After the tick
   * showing 99:00 the value becomes 5941000, which exceeds the maximum, so the save dialog opens,
   * recording stops, and the loop is not reposted.
   */
  private final Runnable textRunnable = new Runnable() {
    public void run() {
      timeText.setText(getMinutesSecondsFromMilliseconds(millisecondsElapsed));
      millisecondsElapsed += 1000;
      if (millisecondsElapsed > MAX_RECORDING_DURATION) {
        showSaveDialog();
        stopRecording();
      } else {
        textHandler.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Polls the recorder's level about 15 times a second, truncating it to an int. Only positive
   * values reach the graph, but the graph is redrawn on every poll.
   */
  private final Runnable dbRunnable = new Runnable() {
    public void run() {
      int dB = (int) recorder.getDB();
      if (dB > 0) {
        graph.setStrength(dB);
      }
      graph.invalidate();
      dbHandler.postDelayed(this, 65);
    }
  };

  public static RecordFragment newInstance() {
    return new RecordFragment();
  }

  public RecordFragment() {
    // Required empty public constructor
  }

  @Override
  public void onPause() {
    // Leaving the screen while recording ends the take and asks for a name rather than dropping
    // it.
    super.onPause();
    if (recorder.isRecording()) {
      stopRecording();
      showSaveDialog();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // A host that does not implement the listener fails here at attach time with a descriptive
    // message, not later at removal.
    try {
      onRecordFragmentRemovedListener = (OnRecordFragmentRemovedListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement OnRecordFragmentRemovedListener");
    }
  }

  /**
   * The host is notified first, then the action bar is reset. The back stack is popped even when
   * there is no action bar.
   */
  private void removeThisFragment() {
    onRecordFragmentRemovedListener.onRecordFragmentRemoved();
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setTitle("Dual Memo");
    }
    getActivity().getSupportFragmentManager().popBackStack();
  }

  /**
   * Public way to close the fragment. A running recording is stopped first and the user chooses
   * exit or save. Otherwise the fragment closes at once.
   */
  public void requestFragmentRemoval() {
    if (recorder.isRecording()) {
      stopRecording();
      showExitDialog();
    } else {
      removeThisFragment();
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
        (RelativeLayout) inflater.inflate(R.layout.record_fragment, container, false);

    graph = (RecordGraph) relativeLayout.findViewById(R.id.graph_view);
    //Draw background grid once the graph has been laid out
    graph.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        RecordGridLines recordGridLines = new RecordGridLines(graph.getWidth(), graph.getHeight(),
            getResources().getDisplayMetrics().density);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          graph.setBackgroundDrawable(recordGridLines);
          graph.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
          graph.setBackground(recordGridLines);
          graph.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      }
    });
    timeText = (TextView) relativeLayout.findViewById(R.id.time_text);
    setHasOptionsMenu(true);
    // The Recorder is created before the permission result arrives, because the request below is
    // asynchronous.
    recorder = new Recorder(getActivity());
    requestPermission();
    return relativeLayout;
  }

  private void requestPermission() {
    // Runtime permissions apply only from API 23. Both are requested when either is missing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED || getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED)) {
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
          MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
    // Only the code sent by requestPermission is handled, and any other code is ignored.
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
        // grantResults[0] is the write-storage result and grantResults[1] the audio result, in the
        // order requested. A refusal of either closes the host activity.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED
            || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(getActivity().getBaseContext(), "You must allow permission record audio to your mobile device.", Toast.LENGTH_SHORT).show();
          getActivity().finish();
        }
      }
    }
  }

  /**
   * Needs startRecording to have succeeded, because both handlers are created only there.
   */
  private void stopRecording() {
    recorder.stopRecording();
    textHandler.removeCallbacks(textRunnable);
    dbHandler.removeCallbacks(dbRunnable);
  }

  /**
   * If the recorder does not actually start, no loops are posted and the menu item keeps its start
   * icon and title.
   */
  private void startRecording() {
    recorder.startRecording();
    if (!recorder.isRecording()) {
      return;
    }
    textHandler = new Handler();
    textHandler.post(textRunnable);
    dbHandler = new Handler();
    dbHandler.post(dbRunnable);
    recordMenuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_playback_stop_white));
    recordMenuItem.setTitle("Stop Recording");
  }

  private String getMinutesSecondsFromMilliseconds(int milliseconds) {
    // Minutes and leftover seconds. The longest allowed take, 5940000 ms, shows as "99:00".
    return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
        TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // recordMenuItem is cached here because startRecording changes its icon and title.
    menu.clear();
    inflater.inflate(R.menu.menu_record, menu);
    recordMenuItem = menu.findItem(R.id.action_start_recording);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // One menu item both starts recording and stops it. Stopping always leads to the save dialog.
    if (id == R.id.action_start_recording) {
      if (!recorder.isRecording()) {
        startRecording();
      } else {
        stopRecording();
        showSaveDialog();
      }
    } else if (id == android.R.id.home) {
      requestFragmentRemoval();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    if (enter) {
      return AnimationUtils.loadAnimation(getActivity(), R.anim.in);
    } else {
      return AnimationUtils.loadAnimation(getActivity(), R.anim.out);
    }

  }

  /**
   * Offered when leaving during a recording. Exit discards the temporary take and closes. Save
   * goes to the name dialog. The dialog cannot be cancelled, so one of the two must be picked.
   */
  private void showExitDialog() {
    final Dialog dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.exit_dialog);
    TextView exitTextView = (TextView) dialog.findViewById(R.id.exit);
    exitTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        recorder.deleteTemporaryRecording();
        removeThisFragment();
        dialog.cancel();
      }
    });
    TextView saveTextView = (TextView) dialog.findViewById(R.id.save);
    saveTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.cancel();
        showSaveDialog();
      }
    });
    dialog.setCancelable(false);
    dialog.show();
  }

  private void showSaveDialog() {
    final Dialog dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.save_as_dialog);
    final EditText itemNameEditText = (EditText) dialog.findViewById(R.id.save_edit_text);
    // The first tap clears the preset text, switches to black normal text and shows the cursor.
    // The listener then removes itself so later taps keep what the user typed.
    itemNameEditText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        itemNameEditText.setText("");
        itemNameEditText.setTextColor(Color.BLACK);
        itemNameEditText.setTypeface(itemNameEditText.getTypeface(), Typeface.NORMAL);
        itemNameEditText.setCursorVisible(true);
        itemNameEditText.setOnClickListener(null);
      }
    });
    TextView cancelTextView = (TextView) dialog.findViewById(R.id.cancel_save);
    cancelTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.cancel();
        showCancelDialog();
      }
    });
    TextView okTextView = (TextView) dialog.findViewById(R.id.ok_save);
    okTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The name is trimmed first, so "  " becomes empty and is saved as "Untitled". A name of
        // 1–100 letters, digits, spaces or underscores such as "My memo_2" is saved. "memo!" gets
        // the character message. 101 letters fails the second branch and gets the length message.
        // Only the first two branches close the dialog.
        String name = itemNameEditText.getText().toString().trim();
        if (name.length() == 0) {
          recorder.saveRecording("Untitled");
          dialog.cancel();
          removeThisFragment();
        } else if (name.length() > 0 && name.length() <= 100 && name.matches("^[a-zA-Z 0-9_]+$")) {
          recorder.saveRecording(name);
          dialog.cancel();
          removeThisFragment();
        } else if (name.length() > 100) {
          Toast toast = Toast.makeText(getActivity(), "The name must be 100 characters or less.", Toast.LENGTH_LONG);
          // The toast is placed at top centre, 20 px down from the top edge.
          toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
          toast.show();
        } else {
          Toast toast = Toast.makeText(getActivity(), "The name can only contain numbers, letters, spaces, and underscores.", Toast.LENGTH_LONG);
          toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
          toast.show();
        }
      }
    });
    dialog.setCancelable(false);
    dialog.show();
  }

  /**
   * Reached from the save dialog's cancel. Cancel discards the take and closes the fragment. Save
   * reopens the name dialog, so the user can move between the two dialogs until they save or
   * discard.
   */
  private void showCancelDialog() {
    final Dialog dialog = new Dialog(getActivity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.cancel_dialog);
    TextView cancelTextView = (TextView) dialog.findViewById(R.id.cancel);
    cancelTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        recorder.deleteTemporaryRecording();
        removeThisFragment();
        dialog.cancel();
      }
    });
    TextView saveTextView = (TextView) dialog.findViewById(R.id.save);
    saveTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.cancel();
        showSaveDialog();
      }
    });
    dialog.setCancelable(false);
    dialog.show();
  }
}
