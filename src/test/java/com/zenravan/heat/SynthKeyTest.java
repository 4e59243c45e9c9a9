/*
 * Plays PageOSC's on-screen keys and computer keys and checks the engine's held notes after each
 * step.
 */
package com.zenravan.heat;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.controls.SynthKey;
import com.zenravan.heat.full.R;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The on-screen keys' rules: note numbering within the octave limits, and hold mode for the computer keys. */
public class SynthKeyTest extends HeatTestBase {
    /**
     * Sends one touch at (0, 0) with the given action straight to the key view.
     */
    private static void touch(View key, int action) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * Compares as sets, so order does not matter; with no arguments it checks that no note is
     * held.
     */
    private static void assertHeld(Integer... notes) {
        assertEquals(new TreeSet<>(Arrays.asList(notes)), engine().heldNotes());
    }

    @Test
    public void keysAreNumberedWithinThreeOctavesAndHoldKeepsComputerKeys() {
        PageOSC page = start(PageOSC.class);
        shadowOf(page).clickMenuItem(R.id.mnKeyboard);
        View c = page.findViewById(R.id.key0), b = page.findViewById(R.id.key11);

        // Five octave-up presses, yet B gives 60 + 36 + 11 = 107, three octaves up, so the shift
        // stops at +3.
        for (int i = 0; i < 5; i++)
            page.onBtKeyboardOctavePlus(null);
        touch(b, MotionEvent.ACTION_DOWN);
        assertHeld(60 + 36 + 11);
        touch(b, MotionEvent.ACTION_UP);
        // Eight presses down from +3 end at -3, where C gives 60 - 36 = 24.
        for (int i = 0; i < 8; i++)
            page.onBtKeyboardOctaveMinus(null);
        touch(c, MotionEvent.ACTION_DOWN);
        assertHeld(60 - 36);
        touch(c, MotionEvent.ACTION_UP);
        assertHeld();

        // SynthKey.octave is static, so it is reset to 0 before the computer-key check, which
        // expects note 62 at that octave.
        SynthKey.octave = 0;
        // in hold mode a computer key's release is held too
        page.findViewById(R.id.btHoldKeys).performClick();
        page.onKeyDown(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        page.onKeyUp(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
        assertHeld(62);
        // Turning hold off releases the held note.
        page.findViewById(R.id.btHoldKeys).performClick();
        assertHeld();
    }
}
