/*
 * Settings screen that loads stored options into radio buttons and checkboxes when created, and
 * writes each user change back to Settings. onCreate must run first, because it finds every view
 * and fills the two mode arrays that later handlers index by stored mode number. Processing mode
 * and block size are saved only when the engine accepts them; if the engine refuses, the buttons
 * are reset to the stored choice. Checkbox clicks all go through onClick, which flips the stored
 * 0/1 flag and mirrors it into the box. The latency section is shown only when the engine reports
 * that it can change latency.
 */
package com.zenravan.heat.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenravan.heat.AppController;
import com.zenravan.heat.Settings;
import com.zenravan.heat.Settings.SettingKey;
import com.zenravan.heat.full.R;

public class OptionsActivity extends SynthActivity implements View.OnClickListener {

  private RadioButton              latency64Button;
  private RadioButton              latency128Button;
  private RadioButton              latency256Button;
  private RadioButton              latency512Button;
  private RadioButton              latency1024Button;
  private RadioButton              latency2048Button;
  private CheckBox                 automaticLoginBox;
  private CheckBox                 vstAutomaticReconnectBox;
  private CheckBox                 swapYZKeysBox;
  private CheckBox                 killVoicesBox;
  private CheckBox                 use2OctKeyboardBox;
  private RadioButton              latencyNativeButton;

  /**
   * Slot i holds the button whose handler passes processing mode i; the slots are filled in
   * onCreate, and a stored mode outside 0..2 would fail when used as an index.
   */
  private final RadioButton[]      processingModeButtons = new RadioButton[3];
  /**
   * Slots match the numbers the knob mode handlers store: 0 circular, 1 linear, 2 both.
   */
  private final RadioButton[]      knobModeButtons       = new RadioButton[3];

  private Settings getSettings() {
    return AppController.getInstance().getSettings();
  }

  /**
   * Asks the engine first, and a zero result means it refused. The radio group has already moved
   * to the clicked button, so on refusal the stored mode's button is checked again and Settings is
   * left unchanged; only an accepted mode is saved.
   */
  private void setProcessingMode(int mode) {
    if (getEngine().setProcessingMode(mode) == 0) {
      // the engine refused the mode, restore the stored selection
      processingModeButtons[getSettings().get(SettingKey.ProcessingMode)].setChecked(true);
    }
    else {
      getSettings().set(SettingKey.ProcessingMode, mode);
    }
  }

  private void setKnobMode(int knobMode) {
    AppController.getInstance().getSettings().set(SettingKey.KnobMode, knobMode);
  }

  /**
   * Checks only the fixed button whose size equals blockSize and unchecks the rest, so any other
   * size leaves none of them checked. The native button is checked on its own when blockSize
   * equals the engine's perfect size, and is hidden when that size is not positive. Example:
   * blockSize 256 with a perfect size of 192 checks the 256 button and leaves the native button
   * visible but unchecked.
   */
  private void selectLatency(int blockSize) {
    latency64Button.setChecked(blockSize == 64);
    latency128Button.setChecked(blockSize == 128);
    latency256Button.setChecked(blockSize == 256);
    latency512Button.setChecked(blockSize == 512);
    latency1024Button.setChecked(blockSize == 1024);
    latency2048Button.setChecked(blockSize == 2048);
    int perfectBlockSize = AppController.getInstance().getEngine().perfectBlocksize();
    latencyNativeButton.setChecked(blockSize == perfectBlockSize);
    latencyNativeButton.setVisibility(perfectBlockSize > 0? View.VISIBLE : View.GONE);
  }

  /**
   * A nonzero engine result means the size was accepted, and it is saved under BlockSizeNew.
   * Otherwise the buttons are reset to the stored size, using 512 when the stored value is 0,
   * which is the same default onCreate uses.
   */
  private void applyBlockSize(int blockSize) {
    int res = AppController.getInstance().getEngine().setBlockSize(blockSize);
    
    if (res != 0) {
      getSettings().set(SettingKey.BlockSizeNew, blockSize);
    } else {
      // the engine refused the block size, restore the stored selection
      int stored = getSettings().get(SettingKey.BlockSizeNew);
      selectLatency(stored != 0 ? stored : 512);
    }
  }


  /**
   * Knob mode numbers match the knobModeButtons slots: both is 2, circular 0, linear 1.
   */
  public void onBtKnobModeBoth(View view) {
    setKnobMode(2);
  }


  public void onBtKnobModeCircular(View view) {
    setKnobMode(0);
  }


  public void onBtKnobModeLinear(View view) {
    setKnobMode(1);
  }


  /**
   * Each fixed latency handler passes its block size to applyBlockSize, which either saves it or
   * rolls the buttons back.
   */
  public void onBtLatency1024(View view) {
    applyBlockSize(1024);
  }


  public void onBtLatency128(View view) {
    applyBlockSize(128);
  }


  public void onBtLatency2048(View view) {
    applyBlockSize(2048);
  }


  public void onBtLatency256(View view) {
    applyBlockSize(256);
  }


  public void onBtLatency512(View view) {
    applyBlockSize(512);
  }


  public void onBtLatency64(View view) {
    applyBlockSize(64);
  }


  /**
   * Uses the perfect size the engine reports at click time; this button is only visible when that
   * size is positive.
   */
  public void onBtLatencyNative(View view) {
    int nativeSize = AppController.getInstance().getEngine().perfectBlocksize();
    applyBlockSize(nativeSize);
  }


  /**
   * Processing mode numbers match the processingModeButtons slots: local 0, DSP 1, GUI controller
   * 2.
   */
  public void onBtProcessingModeAsDSP(View view) {
    setProcessingMode(1);
  }


  public void onBtProcessingModeAsGUIController(View view) {
    setProcessingMode(2);
  }


  public void onBtProcessingModeLocal(View view) {
    setProcessingMode(0);
  }


  @Override
  public void onClick(View v) {
    // Each branch flips the stored flag (0 becomes 1, any other value becomes 0), saves it, then
    // sets the box from the saved value so the box always matches Settings. Views are matched by
    // id, so a click from any other view changes nothing.
    if (v.getId() == automaticLoginBox.getId()) {
      int current = getSettings().get(SettingKey.AutoLogin);
      int newv = current == 0 ? 1 : 0;
      getSettings().set(SettingKey.AutoLogin, newv);
      automaticLoginBox.setChecked(newv != 0);

    } else if (v.getId() == vstAutomaticReconnectBox.getId()) {
      int current = getSettings().get(SettingKey.VSTAutomaticReconnect);
      int newv = current == 0 ? 1 : 0;
      getSettings().set(SettingKey.VSTAutomaticReconnect, newv);
      vstAutomaticReconnectBox.setChecked(newv != 0);

    } else if (v.getId() == swapYZKeysBox.getId()) {
      int current = getSettings().get(SettingKey.SwapYZKeys);
      int newv = current == 0 ? 1 : 0;
      getSettings().set(SettingKey.SwapYZKeys, newv);
      swapYZKeysBox.setChecked(newv != 0);

    }
    else if (v.getId() == killVoicesBox.getId()) {
      int current = getSettings().get(SettingKey.KillVoicesOnHighCPULoad);
      int newv = current == 0 ? 1 : 0;
      getSettings().set(SettingKey.KillVoicesOnHighCPULoad, newv);
      killVoicesBox.setChecked(newv != 0);

      // Unlike the other flags, this one is also sent to the engine at once instead of only being
      // saved.
      getEngine().killVoicesOnHighCPULoad(newv);

    } 
    else if (v.getId() == use2OctKeyboardBox.getId()) {
      int current = getSettings().get(SettingKey.Use2OctKeyboard);
      int newv = current == 0 ? 1 : 0;
      getSettings().set(SettingKey.Use2OctKeyboard, newv);
      use2OctKeyboardBox.setChecked(newv != 0);

    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.options);

    // The groups are used only to check the stored selection further down.
    RadioGroup processingModeGroup = (RadioGroup) findViewById(R.id.rbgProcessingMode);
    RadioGroup knobModeGroup = (RadioGroup) findViewById(R.id.rbgKnobMode);

    // These slots must be filled before the stored modes are used as array indexes below.
    processingModeButtons[0] = (RadioButton) findViewById(R.id.rbProcessingModeLocal);
    processingModeButtons[1] = (RadioButton) findViewById(R.id.rbProcessingModeAsDSP);
    processingModeButtons[2] = (RadioButton) findViewById(R.id.rbProcessingModeAsGUIController);

    knobModeButtons[0] = (RadioButton) findViewById(R.id.rbKnobModeCircular);
    knobModeButtons[1] = (RadioButton) findViewById(R.id.rbKnobModeLinear);
    knobModeButtons[2] = (RadioButton) findViewById(R.id.rbKnobModeBoth);

    automaticLoginBox = (CheckBox) findViewById(R.id.btAutomaticLogin);
    automaticLoginBox.setOnClickListener(this);
    
    swapYZKeysBox = (CheckBox) findViewById(R.id.btSwapYZKeys);
    swapYZKeysBox.setOnClickListener(this);
    
    killVoicesBox = (CheckBox) findViewById(R.id.btKillVoices);
    killVoicesBox.setOnClickListener(this);
    
    use2OctKeyboardBox = (CheckBox) findViewById(R.id.btUse2OctKeyboard);
    use2OctKeyboardBox.setOnClickListener(this);

    vstAutomaticReconnectBox = (CheckBox) findViewById(R.id.btVSTAutomaticReconnect);
    vstAutomaticReconnectBox.setOnClickListener(this);
    
    latency64Button = (RadioButton) findViewById(R.id.rbLatency64);
    latency128Button = (RadioButton) findViewById(R.id.rbLatency128);
    latency256Button = (RadioButton) findViewById(R.id.rbLatency256);
    latency512Button = (RadioButton) findViewById(R.id.rbLatency512);
    latency1024Button = (RadioButton) findViewById(R.id.rbLatency1024);
    latency2048Button = (RadioButton) findViewById(R.id.rbLatency2048);
    latencyNativeButton = (RadioButton) findViewById(R.id.rbLatencyNative);

    int processingMode = getSettings().get(SettingKey.ProcessingMode);
    Log.d("Options", "Processing mode is " + processingMode);
    // Checking through the group keeps a single selection; the stored mode must be 0, 1 or 2.
    processingModeGroup.check(processingModeButtons[processingMode].getId());
    int knobMode = getSettings().get(SettingKey.KnobMode);
    knobModeGroup.check(knobModeButtons[knobMode].getId());

    automaticLoginBox.setChecked(getSettings().get(SettingKey.AutoLogin) != 0);

    vstAutomaticReconnectBox.setChecked(getSettings().get(SettingKey.VSTAutomaticReconnect) != 0);
    
    swapYZKeysBox.setChecked(getSettings().get(SettingKey.SwapYZKeys) != 0);
    
    killVoicesBox.setChecked(getSettings().get(SettingKey.KillVoicesOnHighCPULoad) != 0);
    
    // Only a stored 1 checks this box, while the other boxes count any nonzero value as checked.
    use2OctKeyboardBox.setChecked(getSettings().get(SettingKey.Use2OctKeyboard) == 1);
    
    // A nonzero result means block size can be changed; otherwise the whole latency section is
    // hidden and selectLatency is never called.
    Boolean latencySupported = getAppState().getEngine().canChangeLatency() != 0;

    View latencyContainer = findViewById(R.id.latencyContainer);
    latencyContainer.setVisibility(latencySupported ? View.VISIBLE : View.GONE);

    if (latencySupported) {
      // latency
      int latency = getSettings().get(SettingKey.BlockSizeNew);
      // A stored 0 means no size has been saved yet, so 512 is used, matching the fallback in
      // applyBlockSize.
      if (latency == 0)
        latency = 512;
      
      // The native label is made of the two string parts with the engine's perfect block size
      // between them.
      String natVal = this.getString(R.string.nativelatencyPart1) +
      AppController.getInstance().getEngine().perfectBlocksize() +
      this.getString(R.string.nativelatencyPart2);
      latencyNativeButton.setText(natVal);
      
      selectLatency(latency);

    }
  }
}
