/*
 * Piano key view that turns touches into MIDI note on and off for AppController's current engine.
 * Octave and hold state are static and shared by all keys: in hold mode note offs are swallowed
 * and sounding notes remembered, touching a held key stops it, and leaving hold mode releases them
 * all.
 */
package com.zenravan.heat.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenravan.heat.AppController;

import java.util.HashSet;
import java.util.Set;

/**
 * One key of the on-screen keyboard.
 */
public class SynthKey extends View {
    public static int octave = 0;

    private static Boolean holdMode = false;
    private static final Set<Integer> heldNotes = new HashSet<>();
    private static final boolean[] blackKeys = {false, true, false, true, false, false, true, false, true, false, true, false};
    private static final Paint paint = new Paint();

    private int index = 0;
    /**
     * Kept from ACTION_DOWN so the note off matches even if octave changes while the finger is
     * down.
     */
    private int playingNote = 0;

    public SynthKey(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * Send a MIDI event to the engine.
     * @param obeyHold true: while hold mode is on, note offs are dropped and the notes are held until released
     */
    public static void sendMidiEvent(int status, int note, int velocity, boolean obeyHold) {
        if (obeyHold && holdMode) {
            if ((status & 0xF0) == 0x80)
                return;
            if ((status & 0xF0) == 0x90)
                heldNotes.add(note);
        }
        AppController.getInstance().getEngine().sendMidi(status, note, velocity);
    }

    public static Boolean getHoldMode() {
        return holdMode;
    }

    public static void setHoldMode(Boolean hold) {
        holdMode = hold;
        // Released with obeyHold false so hold cannot drop these note offs; clearing after the
        // loop avoids modifying the set during iteration.
        if (!hold) {
            for (int note : heldNotes)
                sendMidiEvent(0x80, note, 0, false);
            heldNotes.clear();
        }
    }

    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    private int getNote() {
        // Index 0 at octave 0 is MIDI note 60; index 4 at octave -1 gives 60 - 12 + 4 = 52.
        return 60 + 12 * octave + index;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                playingNote = getNote();
                // Touching a held note ends it; the later ACTION_UP note off is then dropped by
                // hold mode.
                if (holdMode && heldNotes.remove(playingNote))
                    sendMidiEvent(0x80, playingNote, 0, false);
                else
                    sendMidiEvent(0x90, playingNote, 100, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                sendMidiEvent(0x80, playingNote, 0, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // getNote() % 12 gives the pitch class, e.g. note 61 gives 1, a black key.
        paint.setColor(blackKeys[getNote() % 12] ? Color.BLACK : Color.WHITE);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
    }
}
