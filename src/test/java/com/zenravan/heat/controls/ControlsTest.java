package com.zenravan.heat.controls;

import android.view.MotionEvent;
import android.view.View;

import com.zenravan.heat.HeatTestBase;
import com.zenravan.heat.Param;
import com.zenravan.heat.ParamControl;
import com.zenravan.heat.activities.PageArp;
import com.zenravan.heat.activities.PageEnv;
import com.zenravan.heat.activities.PageLFO;
import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.full.R;
import com.zenravan.heatengine.heatEngine;

import org.junit.Test;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;

public class ControlsTest extends HeatTestBase {
    /** Knob, slider, switch and selector set their parameter in the engine and show its text; engine reports move them. */
    @Test
    public void controlsEditTheEngineAndFollowItsReports() {
        PageOSC osc = start(PageOSC.class);
        View pw = Controls.find(osc, "Param_Osc0PW");
        drag(pw, 64);                                   // linear knob mode: 64 px of 4 x 80 px = +0.2
        // The knob starts at the startup preset's 0.31778800.
        assertInEngine(pw, 0.31778800f + 0.2f);
        SynthSpinner type = (SynthSpinner) Controls.find(osc, "Param_Osc0Type");
        type.setSelection(3);
        // The selector's listener runs on the main looper, after setSelection returns.
        idle();
        // Entry 3 of the range 0 ... 4 is 3/4 = 0.75.
        assertInEngine(type, 0.75f);

        // These are engine reports, not touches; the controls must redraw from them.
        heatEngine.notifyParameterChanged(Param.indexOf("Param_Osc0PW"), 0.9f);
        heatEngine.notifyParameterChanged(Param.indexOf("Param_Osc0Type"), 0.25f);
        assertEquals("90%", Controls.shown(pw));
        // 0.25 of 0 ... 4 is entry 1.
        assertEquals("Pulse", Controls.shown(type));

        View sustain = Controls.find(start(PageEnv.class), "Param_Env0S");   // startup 1
        // A touch at the bottom edge sets the minimum, taking sustain from 1 to 0.
        touch(sustain, ACTION_DOWN, 20, sustain.getHeight());
        touch(sustain, ACTION_UP, 20, sustain.getHeight());
        assertInEngine(sustain, 0);
        View synced = Controls.find(start(PageLFO.class), "Param_Lfo0Synced");   // startup "Free"
        // A touch at the right edge selects the second state.
        touch(synced, ACTION_DOWN, synced.getWidth() - 1, 40);
        touch(synced, ACTION_UP, synced.getWidth() - 1, 40);
        assertInEngine(synced, 1);
        assertEquals("Synced", Controls.shown(synced));
        touch(synced, ACTION_CANCEL, 0, 40);             // a cancelled touch leaves the switch as it was
        assertInEngine(synced, 1);
    }

    /** A tap on the note grid sets that step's note, a second tap makes it a rest; a drag on the velocity grid sets the touched step. */
    @Test
    public void arpGridsEditTheSteps() {
        PageArp page = start(PageArp.class);
        View notes = page.findViewById(R.id.arpNoteGrid1);
        int note2 = Param.indexOf("Param_ArpNote2");
        float column = notes.getWidth() / 17f, row = notes.getHeight() / 13f;
        tap(notes, 3.5f * column, 5.5f * row);         // column 1 is the keys: step 3; row 6 from the top = note 7
        // The engine holds the normalized value, while Param holds the note itself, 7.
        assertEquals(Param.get(note2).normalize(7), engine().getParameters()[note2], 1e-6f);
        assertEquals(7, Param.get(note2).getValue(), 1e-4f);
        // A second tap on the same cell makes the step a rest, which is stored as 0.
        tap(notes, 3.5f * column, 5.5f * row);
        assertEquals(0, engine().getParameters()[note2], 1e-6f);

        View velocities = page.findViewById(R.id.arpVolumeGrid1);
        int vel5 = Param.indexOf("Param_ArpVel5"), vel6 = Param.indexOf("Param_ArpVel6");
        column = velocities.getWidth() / 17f;
        float height = velocities.getHeight();
        // Column k is step k - 1 of the Param_ArpVel keys, so 6.5 columns hits Param_ArpVel5.
        touch(velocities, ACTION_DOWN, 6.5f * column, height / 2);
        touch(velocities, ACTION_MOVE, 7.5f * column, height / 4);   // up, and across into the next step
        touch(velocities, ACTION_UP, 7.5f * column, height / 4);
        // The drag keeps editing the step where it started. vel5 takes the last height, 1 - 1/4 =
        // 0.75, and vel6 stays at 1.
        assertEquals(0.75f, engine().getParameters()[vel5], 1e-4f);
        assertEquals(0.75f, Param.get(vel5).getNormalized(), 1e-4f);   // the bar the grid draws
        assertEquals(1, engine().getParameters()[vel6], 1e-6f);
    }

    /** ParamControl.quantize: stepped ranges snap to whole steps, values clamp to the range, enumerations pick the nearest entry, step 0 stays continuous. */
    @Test
    public void controlsQuantizeToTheParameterSteps() {
        PageOSC page = start(PageOSC.class);
        View semi = Controls.find(page, "Param_Osc0Semi");                // -24 ... 24 st, step 1
        int semiIndex = Param.indexOf("Param_Osc0Semi");
        drag(semi, 5);                                                     // +5/320 of 48 st = 0.75 st
        // 0.75 st rounds to 1 st, and (1 + 24) / 48 = 25/48.
        assertEquals(25 / 48f, engine().getParameters()[semiIndex], 1e-6f);
        assertEquals("1 st", Controls.shown(semi));
        // Dragging far past the end clamps to 24 st, which is normalized 1.
        drag(semi, 1000);
        assertEquals(1, engine().getParameters()[semiIndex], 1e-6f);
        assertEquals("24 st", Controls.shown(semi));

        heatEngine.notifyParameterChanged(Param.indexOf("Param_Osc0Type"), 0.3f);   // 1.2 of 0 ... 4
        assertEquals("Pulse", Controls.shown(Controls.find(page, "Param_Osc0Type")));
        heatEngine.notifyParameterChanged(Param.indexOf("Param_Osc0Fine"), 0.5123f);
        // Fine has step 0, so the value passes through unrounded; the tolerance is 0.
        assertEquals(0.5123f, Controls.proxy(Controls.find(page, "Param_Osc0Fine")).getValue(), 0);

        // an engine with the parameters in another order: the controls follow their parameters' new indices
        Param[] reversed = new Param[Param.count()];
        for (int i = 0; i < reversed.length; i++)
            reversed[i] = Param.get(reversed.length - 1 - i);
        Param.setParams(reversed);
        // Without this call, a control keeps the index it looked up before the reorder.
        ParamControl.refreshAll();
        heatEngine.notifyParameterChanged(Param.indexOf("Param_Osc0Semi"), 0);
        // The report reaches the semitone knob under its new index.
        assertEquals(0, Controls.proxy(semi).getValue(), 0);
    }

    private static void assertInEngine(View control, float normalized) {
        int index = Controls.proxy(control).getParamIndex();
        assertEquals(normalized, engine().getParameters()[index], 1e-4f);
        assertEquals(normalized, Controls.proxy(control).getValue(), 1e-4f);
        if (!(control instanceof SynthSlider))   // a slider shows no text
            assertEquals(engine().formatParamValue(index, Param.get(index).denormalize(normalized)), Controls.shown(control));
    }

    /**
     * The drag starts at (40, 40) and moves only horizontally. At 4 x 80 = 320 px for the whole
     * range, 64 px is 0.2.
     */
    private static void drag(View knob, float dx) {
        touch(knob, ACTION_DOWN, 40, 40);
        touch(knob, ACTION_MOVE, 40 + dx, 40);
        touch(knob, ACTION_UP, 40 + dx, 40);
    }

    private static void tap(View v, float x, float y) {
        touch(v, ACTION_DOWN, x, y);
        touch(v, ACTION_UP, x, y);
        // Only tap runs the main looper; after touch or drag, posted updates are still pending.
        idle();
    }

    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event is not used after dispatch, so it goes back to the pool.
        e.recycle();
    }
}
