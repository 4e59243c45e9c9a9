/*
 * Page that controls the engine's tempo and its recorder. A seek bar from 0 to 2400 maps to 10 to
 * 250 BPM in tenths; each user change is sent to the engine and to Settings, which store the bar
 * position plus 100. The record button starts or stops recording depending on whether the engine
 * reports a nonnegative recorded byte count. While the page is resumed, a handler reads that count
 * again once a second to update the button and the elapsed time, and onPause stops this loop.
 */
package com.zenravan.heat.activities;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenravan.heat.AppController;
import com.zenravan.heat.Settings.SettingKey;
import com.zenravan.heat.full.R;
import com.zenravan.heatengine.SapaHeatEngine;

import java.io.File;

public class PageGlobal extends PageActivity {

  private TextView bpmText;
  private EditText filenameField;
  private SeekBar bpmSeekBar;
  private Button recordButton;
  private TextView recordingToLabel;

  private final String logTag = "PageGlobal";
  /**
   * Bar steps per whole BPM; used to split the bar value and get its tenths digit.
   */
  private final int bpmBase = 10;

  private final int pollInterval = 250;
  /**
   * True between onResume and onPause; scheduleRefresh stops reposting itself once this is false.
   */
  private Boolean resumed = false;
  /**
   * Created with the activity, so its runnables run on that thread and may update views.
   */
  private final Handler handler = new Handler();

  /**
   * Prefers a HeatSynthesizer folder under the shared Music directory; if it is missing and cannot
   * be created, uses the same folder under the app's own external Music directory. The path is
   * returned even if that second mkdirs also fails.
   */
  private String getRecordingDirectory() {
    File audioDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "HeatSynthesizer");
    if (!audioDir.exists() && !audioDir.mkdirs()) {
      Log.e(logTag, "Failed to create storage directory " + audioDir.getAbsolutePath());
      audioDir = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC), "HeatSynthesizer");
      if (!audioDir.mkdirs()) {
        Log.e(logTag, "Failed to create storage directory " + audioDir.getAbsolutePath());
      }
    }
    return audioDir.getAbsolutePath();
  }

  /**
   * The value is the bar position in tenths of a BPM above 10: 1105 gives 10 + 110.5 = 120.5 and a
   * fraction of 1105 - 1100 = 5, so it shows as 120.5 and is stored as 1205.
   */
  private void updateBpm(int value) {
    int fraction = value - value / bpmBase * bpmBase;
    float bpm = 10 + value * 0.1f;
    AppController.getInstance().getEngine().setBPM(bpm);
    AppController.getInstance().getSettings().set(SettingKey.BPM, value + 100);
    bpmText.setText((int) bpm + "." + fraction);
  }

  /**
   * A negative byte count means nothing is recording. Otherwise the button offers Stop and the
   * label shows whole seconds, e.g. 1764000 / 2 / 2 / 44100 = 10 secs. Returns true only when not
   * recording.
   */
  private Boolean refreshRecordingState() {
    final int bytes = AppController.getInstance().getEngine().getRecordedBytes();
    if (bytes >= 0) {
      int seconds = (bytes / 2 / 2) / 44100;
      recordButton.setText(R.string.stop);
      final String recordTime = " (" + seconds + " secs)";
      recordingToLabel.setText("" + getText(R.string.recordingto) + recordTime);
      return false;
    } else {
      recordButton.setText(R.string.start);
      recordingToLabel.setText(R.string.recordingto);
      return true;
    }
  }

  /**
   * Refreshes now and posts itself again after 1000 ms; the resumed check ends the chain after
   * onPause.
   */
  private void scheduleRefresh() {
    if (resumed == false) {
      return;
    }
    refreshRecordingState();
    // Update timer
    handler.postDelayed(new Runnable() {
      public void run() {
        scheduleRefresh();
      }
    }, 1000);

  }

  /**
   * setProgress clamps to 0..2400 and reports fromUser as false, so the listener skips it and
   * updateBpm is called here with the clamped value.
   */
  public void onBtBPMAdd(View view) {
    bpmSeekBar.setProgress(bpmSeekBar.getProgress() + 1);
    updateBpm(bpmSeekBar.getProgress());
  }

  public void onBtBPMSub(View view) {
    bpmSeekBar.setProgress(bpmSeekBar.getProgress() - 1);
    updateBpm(bpmSeekBar.getProgress());
  }

  /**
   * When demo-locked, the restricted dialog is shown instead. The button label is not changed
   * here; the once-a-second refresh picks up the new state.
   */
  public void onBtRecord(View view) {
    if (AppController.getInstance().isDemoLocked()) {
      AppController.getInstance().showRestrictedDialog();
    } else {
      if (AppController.getInstance().getEngine().getRecordedBytes() >= 0) {
        AppController.getInstance().getEngine().stopRecording();
      } else {
        // The field's trimmed text is the target path, so any edit the user makes to the default
        // path is used.
        String filename = filenameField.getText().toString().trim();
        Log.d(logTag, "Starting recording to file " + filename);
        AppController.getInstance().getEngine().startRecording(filename);
      }
    }
  }

  public void onBtRecordSelectFile(View view) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.pageglobal);

    bpmText = (TextView) findViewById(R.id.lbBPM);
    filenameField = (EditText) findViewById(R.id.lbFilename);
    View recorderContainer = findViewById(R.id.recordingContainer);
    if (recorderContainer != null) {
      // Recording is hidden when the Sapa engine is in use
      recorderContainer.setVisibility(getEngine() instanceof SapaHeatEngine ? View.GONE : View.VISIBLE);
    }
    // The default target is heat_recording.wav in the chosen directory; a separator is added only
    // when the path lacks one.
    String recordDirectory = getRecordingDirectory();
    final String recordingFileName = "heat_recording.wav";
    if (!recordDirectory.endsWith("/")) {
      recordDirectory += "/";
    }
    String recordFile = recordDirectory + recordingFileName;
    filenameField.setText(recordFile);
    recordButton = (Button) findViewById(R.id.btRecordStartStop);
    recordingToLabel = (TextView) findViewById(R.id.lbRecordingTo);

    bpmSeekBar = (SeekBar) findViewById(R.id.seekbarBPM);
    // 2400 steps of 0.1 BPM above 10 give a range of 10 to 250 BPM.
    bpmSeekBar.setMax(2400);

    SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Saves the final position on release; updateBpm has already saved each user step the same
        // way.
        AppController.getInstance().getSettings()
            .set(SettingKey.BPM, seekBar.getProgress() + 100);
        Log.d(logTag, "BPM Bar is left as " + seekBar.getProgress() + ", storing value in options");
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are handled here; code that calls setProgress then calls updateBpm
        // itself.
        if (fromUser) {
          updateBpm(progress);
        }
      }
    };
    bpmSeekBar.setOnSeekBarChangeListener(listener);

    // Settings hold the bar value plus 100, so this removes that offset; updateBpm is called
    // directly because setProgress does not count as a user change.
    int savedBPM = AppController.getInstance().getSettings().get(SettingKey.BPM) - 100;
    bpmSeekBar.setProgress(savedBPM);
    updateBpm(savedBPM);

    // Stops the soft keyboard from opening on its own because of the filename field.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    // Update the record button
    refreshRecordingState();
  }

  @Override
  protected void onPause() {
    // Ends the refresh loop: the flag blocks reposting and every pending callback is dropped.
    resumed = false;
    handler.removeCallbacksAndMessages(null); // onResume starts the refresh again
    super.onPause();
  }

  @Override
  protected void onResume() {
    // The flag must be set before scheduleRefresh, which returns at once while it is false.
    resumed = true;
    scheduleRefresh();
    super.onResume();
  }
}
