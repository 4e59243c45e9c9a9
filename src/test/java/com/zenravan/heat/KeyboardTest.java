package com.zenravan.heat;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenravan.heat.Settings.SettingKey;
import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.full.R;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class KeyboardTest extends HeatTestBase {
    /**
     * A TreeSet holds each note once, and set equality ignores the order in which notes were
     * pressed.
     */
    private static TreeSet<Integer> notes(Integer... n) {
        return new TreeSet<>(Arrays.asList(n));
    }

    private static void touch(View key, int action) {
        // Down and event times and meta state are 0. The point (5, 5) is in the key's own
        // coordinates.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    private static void tap(View key) {
        touch(key, MotionEvent.ACTION_DOWN);
        touch(key, MotionEvent.ACTION_UP);
    }

    private static void key(PageOSC page, int action, int code) {
        page.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void onScreenKeyboardPlaysHoldsAndShiftsOctaves() {
        PageOSC page = start(PageOSC.class);
        View container = page.findViewById(R.id.keyboardContainer);
        assertEquals(View.GONE, container.getVisibility());
        shadowOf(page).clickMenuItem(R.id.mnKeyboard);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The keyboard opens with one octave unless Use2OctKeyboard is set, so key12 does not
        // exist yet.
        assertNull("1-octave layout", page.findViewById(R.id.key12));

        View key4 = page.findViewById(R.id.key4);
        touch(key4, MotionEvent.ACTION_DOWN);
        // Key 4 sounds 64 and key 7 sounds 67, so key n sounds 60 + n in this layout.
        assertEquals(notes(64), engine().heldNotes());
        touch(key4, MotionEvent.ACTION_UP);
        assertEquals(notes(), engine().heldNotes());

        View hold = page.findViewById(R.id.btHoldKeys);
        // Turns hold on. Released keys keep sounding until they are touched again or hold is
        // turned off.
        hold.performClick();
        tap(key4);
        tap(page.findViewById(R.id.key7));
        assertEquals("held after release", notes(64, 67), engine().heldNotes());
        tap(key4);
        assertEquals("a second touch frees it", notes(67), engine().heldNotes());
        hold.performClick();
        assertEquals("leaving hold frees the rest", notes(), engine().heldNotes());

        // The first child of keyboardRoot is the button row. These checks use child 2 as octave up
        // and child 1 as octave down.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) page.findViewById(R.id.keyboardRoot)).getChildAt(0);
        buttons.getChildAt(2).performClick();
        touch(key4, MotionEvent.ACTION_DOWN);
        // One octave up: 64 + 12 = 76.
        assertEquals(notes(76), engine().heldNotes());
        touch(key4, MotionEvent.ACTION_UP);
        buttons.getChildAt(1).performClick();
        // Two octaves down from +1 gives -1: 64 - 12 = 52.
        buttons.getChildAt(1).performClick();
        touch(key4, MotionEvent.ACTION_DOWN);
        assertEquals(notes(52), engine().heldNotes());
        touch(key4, MotionEvent.ACTION_UP);

        shadowOf(page).clickMenuItem(R.id.mnKeyboard);
        assertEquals(View.GONE, container.getVisibility());
        // The layout is chosen when the keyboard opens, so the setting is changed while it is
        // hidden.
        AppController.getInstance().getSettings().set(SettingKey.Use2OctKeyboard, 1);
        shadowOf(page).clickMenuItem(R.id.mnKeyboard);
        View key23 = page.findViewById(R.id.key23);
        assertNotNull("2-octave layout", key23);
        touch(key23, MotionEvent.ACTION_DOWN);
        // Key 23 sounds 71 = 48 + 23, so the 2-octave layout starts an octave lower.
        assertEquals(notes(71), engine().heldNotes());
        touch(key23, MotionEvent.ACTION_UP);
        shadowOf(page).clickMenuItem(R.id.mnKeyboard);
    }

    @Test
    public void computerKeysPlayNotesWithSwapAndOctaveShift() {
        PageOSC page = start(PageOSC.class);
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z);
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S);
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Y);
        // Z sounds 60, S sounds 61 and Y sounds 81, all held at once.
        assertEquals(notes(60, 61, 81), engine().heldNotes());
        key(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z);
        key(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S);
        key(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Y);
        assertEquals(notes(), engine().heldNotes());

        // With the swap on, Y and Z trade notes: Y sounds 60 and Z sounds 81.
        AppController.getInstance().getSettings().set(SettingKey.SwapYZKeys, 1);
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Y);
        assertEquals(notes(60), engine().heldNotes());
        key(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Y);
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z);
        assertEquals(notes(81), engine().heldNotes());
        key(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z);

        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X);
        // X sounds 62, so one octave up gives 74.
        assertEquals(notes(74), engine().heldNotes());
        key(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X);
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X);
        // Two shifts down from +1 give -1: 62 - 12 = 50.
        assertEquals(notes(50), engine().heldNotes());
        key(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X);
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // An octave shift by itself starts no note.
        assertEquals(notes(), engine().heldNotes());

        // a key released after an octave shift stops the note it started
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X);
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(page, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X);
        // Brings the shift back to 0 for what follows.
        key(page, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(notes(), engine().heldNotes());
    }
}
