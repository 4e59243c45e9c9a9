/*
 * Turns hardware key presses and an on-screen piano into MIDI note events for the synth pages. Key
 * codes map through a static table to note numbers, shift by whole octaves with the D-pad, and go
 * out through SynthKey as note-on or note-off. A static map of held keys makes each release end
 * the note its press started. The on-screen keyboard is inflated into its container when first
 * shown, and rebuilt when the one- or two-octave setting changes. Visibility, the key table, held
 * keys and the octave shift are static, so they carry over between activities built on this class.
 */
package com.zenravan.heat.activities;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.zenravan.heat.AppController;
import com.zenravan.heat.Settings.SettingKey;
import com.zenravan.heat.controls.SynthKey;
import com.zenravan.heat.full.R;
import com.samsung.android.sdk.professionalaudio.app.SapaAppService;
import com.samsung.android.sdk.professionalaudio.widgets.FloatingController;

import java.util.ArrayList;

public abstract class KeyboardActivity extends SynthActivity
{
	/**
	 * Remembers whether the keyboard was last shown, so onResume in the next activity of this kind
	 * restores the same state.
	 */
	private static Boolean keyboardVisible = false;
	/**
	 * Filled once in onCreate and shared by all instances; a lookup of an unmapped code returns 0,
	 * which handleKey reads as "not a note key".
	 */
	private static SparseIntArray keyCodeToNote = null;
	/**
	 * Maps each held key code to the shifted note that was sent for it; an entry exists only
	 * between a press and its release.
	 */
	private static final SparseIntArray pressedKeys = new SparseIntArray();
	/**
	 * Hardware-keyboard shift in octaves, kept within -3..3 by onKeyDown; the on-screen keys use
	 * SynthKey.octave instead.
	 */
	private static int octaveShift = 0;

	private ViewGroup keyboardContainer;
	private View keyboardRoot;
	private ToggleButton holdButton;
	private ViewGroup floatingContainer;
	private FloatingController floatingController;
	private final ArrayList<SynthKey> keys = new ArrayList<SynthKey>();
	/**
	 * Layout setting used for the current inflated keyboard; -1 until the first build, so the
	 * first showKeyboard always sees a difference and clears the container before building.
	 */
	private int keyboardLayout = -1;


	/**
	 * With SwapYZKeys set to nonzero, Y and Z trade places before the lookup, e.g. pressing Y then
	 * gives 60 (Z's note) instead of 81; the result is 0 for keys not in the table.
	 */
	private int mapKeyCode(final int keyCode)
	{
        int remapped = keyCode;

        if (AppController.getInstance().getSettings().get(SettingKey.SwapYZKeys) != 0) {
            if (keyCode == KeyEvent.KEYCODE_Y)
                remapped = KeyEvent.KEYCODE_Z;
            else
            if (keyCode == KeyEvent.KEYCODE_Z)
                remapped = KeyEvent.KEYCODE_Y;
        }

		return keyCodeToNote.get(remapped);
	}


	/**
	 * Status 144 (0x90) is note-on and 128 (0x80) is note-off, both on MIDI channel 1, with a
	 * fixed velocity of 100; the result is always true, so handleKey reports the key as consumed.
	 */
	private Boolean sendNoteEvent(final int key, final Boolean onOff)
	{
		SynthKey.sendMidiEvent((onOff ? 144: 128), key, 100, true);
		return true;
	}


    /**
     * Does nothing while a keyboard is already built; clearKeyboard must run first to force a
     * rebuild. The order keys are added to the list sets each key's index in updateKeyOctaves.
     */
    private void buildKeyboard()
    {
        if (keyboardRoot == null) {
        	// reselecting keyboard layout requires a rebuild
        	keyboardLayout = getKeyboardLayout();

            // Inflate a new view hierarchy in FrameLayout container.
        	if (keyboardLayout == 1)
        		getLayoutInflater().inflate(R.layout.keyboard2oct, keyboardContainer);
        	else
        		getLayoutInflater().inflate(R.layout.keyboard, keyboardContainer);

            // Find the root of the newly created View hierachry
            keyboardRoot = findViewById(R.id.keyboardRoot);

            // The hold toggle reflects SynthKey's shared hold mode, which may have been changed
            // from another activity.
            holdButton = (ToggleButton) keyboardRoot.findViewById(R.id.btHoldKeys);
            holdButton.setChecked(SynthKey.getHoldMode());

            // add keys to list
            keys.add((SynthKey) keyboardRoot.findViewById(R.id.key0));
            keys.add((SynthKey) keyboardRoot.findViewById(R.id.key1));
            keys.add((SynthKey) keyboardRoot.findViewById(R.id.key2));
            keys.add((SynthKey) keyboardRoot.findViewById(R.id.key3));
            keys.add((SynthKey) keyboardRoot.findViewById(R.id.key4));
            keys.add((SynthKey) keyboardRoot.findViewById(R.id.key5));
            keys.add((SynthKey) keyboardRoot.findViewById(R.id.key6));
            keys.add((SynthKey) keyboardRoot.findViewById(R.id.key7));
            keys.add((SynthKey) keyboardRoot.findViewById(R.id.key8));
            keys.add((SynthKey) keyboardRoot.findViewById(R.id.key9));
            keys.add((SynthKey) keyboardRoot.findViewById(R.id.key10));
            keys.add((SynthKey) keyboardRoot.findViewById(R.id.key11));
            // Reads the same setting that chose the layout, so the list holds 12 keys for the
            // one-octave layout and 24 when the value is 1.
            if (AppController.getInstance().getSettings().get(SettingKey.Use2OctKeyboard) == 1) {
                keys.add((SynthKey) keyboardRoot.findViewById(R.id.key12));
                keys.add((SynthKey) keyboardRoot.findViewById(R.id.key13));
                keys.add((SynthKey) keyboardRoot.findViewById(R.id.key14));
                keys.add((SynthKey) keyboardRoot.findViewById(R.id.key15));
                keys.add((SynthKey) keyboardRoot.findViewById(R.id.key16));
                keys.add((SynthKey) keyboardRoot.findViewById(R.id.key17));
                keys.add((SynthKey) keyboardRoot.findViewById(R.id.key18));
                keys.add((SynthKey) keyboardRoot.findViewById(R.id.key19));
                keys.add((SynthKey) keyboardRoot.findViewById(R.id.key20));
                keys.add((SynthKey) keyboardRoot.findViewById(R.id.key21));
                keys.add((SynthKey) keyboardRoot.findViewById(R.id.key22));
                keys.add((SynthKey) keyboardRoot.findViewById(R.id.key23));
            }

            updateKeyOctaves();
        }
    }


	/**
	 * Returns true when the key was a note key and the event was used. Trace: Z pressed with
	 * octaveShift 1 stores and starts note 72; the shift then drops to 0; releasing Z still stops
	 * 72 from the map. A repeated press of a held key is swallowed, and a release with no recorded
	 * press returns false so the base class sees it.
	 */
	private boolean handleKey(int keyCode, KeyEvent event, boolean pressed)
	{
		int note = mapKeyCode(keyCode);
		if (note != 0) {
			note += octaveShift * 12;
			// pressed keys by key code: a release stops the note its key started, whatever the octave shift is now
			if (pressedKeys.get(keyCode) != 0) {
				// Ignore for already pressed keys
				if (pressed)
					return true;
				else {
					note = pressedKeys.get(keyCode);
					pressedKeys.delete(keyCode);
				}
			}
			else
			if (pressed)
				pressedKeys.append(keyCode, note);
			else
				return false;	

			return sendNoteEvent(note, pressed);
		}
		
		return false;
	}


	/**
	 * Back first hides a visible keyboard; only when it is hidden does the base handling run,
	 * which may tear down the app state.
	 */
	@Override
	public void onBackPressed()
	{
		if ((keyboardContainer != null) && (isKeyboardVisible()))
			toggleKeyboard();
		else
			super.onBackPressed();
	}


	/**
	 * Resets everything buildKeyboard checks, so the next showKeyboard inflates the layout afresh
	 * instead of keeping stale key views.
	 */
	private void clearKeyboard()
	{
		keys.clear();
        keyboardRoot = null;
		keyboardContainer.removeAllViews();
		holdButton = null;
	}


	private void toggleKeyboard()
	{
		if (keyboardContainer.getVisibility() == View.VISIBLE)
			hideKeyboard();
		else
			showKeyboard();
	}


	public void onBtKeyboardHoldKeys(View v) 
	{
		ToggleButton b = (ToggleButton) v;
		SynthKey.setHoldMode(b.isChecked());
	}


	/**
	 * Lowers the shared on-screen octave, stopping at -3, then re-indexes the keys; the Plus
	 * handler below mirrors this with an upper limit of 3.
	 */
	public void onBtKeyboardOctaveMinus(View v)
	{
		if (SynthKey.octave > -3) {
			SynthKey.octave--;
			updateKeyOctaves();
		}
	}


	public void onBtKeyboardOctavePlus(View v)
	{
		if (SynthKey.octave < 3) {
			SynthKey.octave++;
			updateKeyOctaves();
		}
	}


	/**
	 * Runs once the subclass has set its content view, so the layout must contain
	 * keyboardContainer; the floating controller container may be missing, which
	 * updateFloatingController tolerates. The keyboard starts hidden and onResume decides from the
	 * static flag.
	 */
	@Override
	public void onContentChanged()
	{
		super.onContentChanged();

		keyboardContainer = (ViewGroup) findViewById(R.id.keyboardContainer);
		keyboardContainer.setVisibility(View.GONE);

		floatingContainer = (ViewGroup) findViewById(R.id.floatingControllerContainer);
		updateFloatingController();
	}


	/**
	 * The table is built once per process before the base onCreate. The Z row gives 60..71 and the
	 * Q row 72..83, with S, D, G, H, J and 2, 3, 5, 6, 7 as the sharps between them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (keyCodeToNote == null) {
			keyCodeToNote = new SparseIntArray();
			keyCodeToNote.append(KeyEvent.KEYCODE_Z, 60);
			keyCodeToNote.append(KeyEvent.KEYCODE_S, 61);
			keyCodeToNote.append(KeyEvent.KEYCODE_X, 62);
			keyCodeToNote.append(KeyEvent.KEYCODE_D, 63);
			keyCodeToNote.append(KeyEvent.KEYCODE_C, 64);
			keyCodeToNote.append(KeyEvent.KEYCODE_V, 65);
			keyCodeToNote.append(KeyEvent.KEYCODE_G, 66);
			keyCodeToNote.append(KeyEvent.KEYCODE_B, 67);
			keyCodeToNote.append(KeyEvent.KEYCODE_H, 68);
			keyCodeToNote.append(KeyEvent.KEYCODE_N, 69);
			keyCodeToNote.append(KeyEvent.KEYCODE_J, 70);
			keyCodeToNote.append(KeyEvent.KEYCODE_M, 71);
			keyCodeToNote.append(KeyEvent.KEYCODE_Q, 72);
			keyCodeToNote.append(KeyEvent.KEYCODE_2, 73);
			keyCodeToNote.append(KeyEvent.KEYCODE_W, 74);
			keyCodeToNote.append(KeyEvent.KEYCODE_3, 75);
			keyCodeToNote.append(KeyEvent.KEYCODE_E, 76);
			keyCodeToNote.append(KeyEvent.KEYCODE_R, 77);
			keyCodeToNote.append(KeyEvent.KEYCODE_5, 78);
			keyCodeToNote.append(KeyEvent.KEYCODE_T, 79);
			keyCodeToNote.append(KeyEvent.KEYCODE_6, 80);
			keyCodeToNote.append(KeyEvent.KEYCODE_Y, 81);
			keyCodeToNote.append(KeyEvent.KEYCODE_7, 82);
			keyCodeToNote.append(KeyEvent.KEYCODE_U, 83);
		}

		super.onCreate(savedInstanceState);
	}


	/**
	 * Note keys are tried first. D-pad left and right move octaveShift by one and consume the
	 * event; at -3 or 3 the press falls through to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (handleKey(keyCode, event, true))
			return true;

		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (octaveShift > -3) {
					octaveShift--;
					return true;
				}
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (octaveShift < 3) {
					octaveShift++;
					return true;
				}
				break;

			default:
				break;
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (handleKey(keyCode, event, false))
			return true;

		return super.onKeyUp(keyCode, event);
	}


	/**
	 * The keyboard menu item toggles visibility here; every other item goes to the base menu
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled;
		if (item.getItemId() == R.id.mnKeyboard) {
			toggleKeyboard();
			handled = true;
		} else
			handled = super.onOptionsItemSelected(item);

		return handled;
	}


	/**
	 * Reapplies the shared visibility, then refreshes keys, hold state and indices, since another
	 * activity may have changed SynthKey's shared state meanwhile.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (keyboardVisible)
			showKeyboard();
		else
			hideKeyboard();
		if ((keyboardRoot != null) && (keyboardVisible)) {
			// redraw all keys
			for (SynthKey k : keys)
				k.invalidate();

			holdButton.setChecked(SynthKey.getHoldMode());
			updateKeyOctaves();
		}

		updateFloatingController();
	}


	private int getKeyboardLayout()
	{
		return AppController.getInstance().getSettings().get(SettingKey.Use2OctKeyboard);
	}


	private Boolean isKeyboardVisible()
	{
		return keyboardContainer.getVisibility() == View.VISIBLE;
	}


	/**
	 * Order matters: clear on a layout change, then build, then show, so a setting changed in the
	 * options page takes effect on the next show.
	 */
	private void showKeyboard()
	{
		// rebuild keyboard if 1/2 oct layout changed
		if (getKeyboardLayout() != keyboardLayout)
			clearKeyboard();
		buildKeyboard();
		keyboardContainer.setVisibility(View.VISIBLE);
		keyboardVisible = true;
	}


	/**
	 * Gives each key its list position as index; runs after each build and each octave change.
	 */
	private void updateKeyOctaves()
	{
		for (int i = 0; i < keys.size(); i++)
			keys.get(i).setIndex(i);
	}


	private void hideKeyboard()
	{
		keyboardContainer.setVisibility(View.GONE);
		keyboardVisible = false;
	}

	
	/**
	 * Detaches the old service first, inflates the controller only once a SAPA service exists,
	 * then reattaches the current one (possibly null). INVISIBLE hides the container but keeps its
	 * space. Returns early when the layout has no container.
	 */
	private void updateFloatingController()
	{
	    SapaAppService sapaService = null;
	    
	    if (floatingContainer == null)
	    	return;

	    if (floatingController != null)
	    	floatingController.setSapaAppService(null);
	    
		sapaService = getAppState().getSapaService();
		
	    if ((floatingController == null) && (sapaService != null)) {
	        getLayoutInflater().inflate(R.layout.floatingcontroller, floatingContainer);
	        // Find the root of the newly inflated View hierachry
	        floatingController = (FloatingController) floatingContainer.findViewById(R.id.floatingController);
	    }
	    
	    if (floatingController != null)
	    	floatingController.setSapaAppService(sapaService);

	    floatingContainer.setVisibility((sapaService != null) ? View.VISIBLE : View.INVISIBLE);
	}

	
	/**
	 * The engine may make a SAPA service available only now, so the controller is refreshed after
	 * the base handling.
	 */
	@Override
	public void onEngineReady()
	{
		super.onEngineReady();
		updateFloatingController();
	}

}
