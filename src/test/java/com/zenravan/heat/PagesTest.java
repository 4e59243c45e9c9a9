/*
 * Robolectric tests of the synth's editor pages: the page-switch buttons, motion sensors feeding
 * engine parameters, and the options menu's Reset with its confirmation. Pages are started through
 * HeatTestBase's start, engine() reads the current engine's normalized parameter array, and
 * Param.indexOf maps a parameter key to its index in that array. The button test walks the whole
 * page chain, starting each page from the intent its predecessor's button fired, so BUTTONS and
 * PAGES must stay in the same order.
 */
package com.zenravan.heat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenravan.heat.activities.PageArp;
import com.zenravan.heat.activities.PageEnv;
import com.zenravan.heat.activities.PageFX;
import com.zenravan.heat.activities.PageFilter;
import com.zenravan.heat.activities.PageGlobal;
import com.zenravan.heat.activities.PageLFO;
import com.zenravan.heat.activities.PageMod;
import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.controls.Controls;
import com.zenravan.heat.full.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PagesTest extends HeatTestBase {
    /**
     * Button labels as shown on screen; BUTTONS[i] must open PAGES[i], and both tests of the walk
     * rely on that index pairing.
     */
    private static final String[] BUTTONS = {"OSC", "VCF", "ENV", "LFO", "MOD", "ARP", "FX", "GLB"};
    private static final Class<?>[] PAGES = {PageOSC.class, PageFilter.class, PageEnv.class, PageLFO.class, PageMod.class,
            PageArp.class, PageFX.class, PageGlobal.class};

    /** On every page each of the 8 page buttons opens its page; each page is opened from the one before. */
    @Test
    public void pageButtonsOpenTheirPages() throws Exception {
        // Only the first page is started directly; every later one is started from the intent the
        // previous page produced.
        Activity page = start(PageOSC.class);
        for (int p = 0; p < PAGES.length; p++) {
            assertEquals(PAGES[p], page.getClass());
            Intent next = null;
            for (int b = 0; b < BUTTONS.length; b++) {
                // Buttons are found by their text, searched through the whole content tree, not by
                // view id.
                Button button = button(page.findViewById(android.R.id.content), BUTTONS[b]);
                assertNotNull(BUTTONS[b] + " on " + PAGES[p].getSimpleName(), button);
                assertTrue(button.performClick());
                // getNextStartedActivity consumes the recorded intent, so each click is checked
                // against exactly the intent it produced.
                Intent opened = shadowOf(page).getNextStartedActivity();
                assertEquals(PAGES[b].getName(), opened.getComponent().getClassName());
                // Keeps the intent of the following page's button, e.g. on PageFilter (p = 1) the
                // ENV button (b = 2), to start that page with it.
                if (b == p + 1)
                    next = opened;
            }
            // On the last page (p = 7) there is no b = 8, so next stays null and the walk ends
            // there.
            if (next != null)
                page = start(PAGES[p + 1].asSubclass(Activity.class), next);
        }
    }

    /** Accelerometer and gyroscope events reach Param_AccelX..Z and Param_RotX..Z in the engine. */
    @Test
    public void motionDrivesTheRotationAndAccelerationParameters() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Both sensors must be known to the sensor manager before the page starts, so the page can
        // register for them.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(gyroscope);
        start(PageOSC.class);
        // The three acceleration and three rotation parameters are read at consecutive indices
        // starting from these.
        int rotX = Param.indexOf("Param_RotX"), accelX = Param.indexOf("Param_AccelX");

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0.3f, -0.2f, 0.6f}).build());
        float[] v = engine().getParameters();
        // Delta 0: the accelerometer's values must arrive in the engine unchanged.
        assertArrayEquals(new float[] {0.3f, -0.2f, 0.6f}, new float[] {v[accelX], v[accelX + 1], v[accelX + 2]}, 0);

        // Rotation before any gyroscope event, used to show that only x changes.
        float[] rotation = {v[rotX], v[rotX + 1], v[rotX + 2]};
        // Timestamps 1.1 s and 1.2 s in nanoseconds give one 0.1 s interval; 2 rad/s over it is
        // 0.2 rad, and a quaternion's x is the sine of half the angle.
        for (long t = 1; t <= 2; t++)   // 2 rad/s around X for 0.1 s: the rotation quaternion's x grows by sin(0.1)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[] {2, 0, 0}).setTimestamp(1_000_000_000L + t * 100_000_000L).build());
        v = engine().getParameters();
        assertEquals(Math.sin(0.1), v[rotX], 1e-5);
        // A rotation purely around X must leave y and z exactly as they were.
        assertArrayEquals(new float[] {rotation[1], rotation[2]}, new float[] {v[rotX + 1], v[rotX + 2]}, 0);
    }

    /** Menu Reset asks; No keeps the sound, Yes loads the Init preset. */
    @Test
    public void resetAsksThenLoadsTheInitPreset() {
        PageOSC page = start(PageOSC.class);
        // The pulse width is read back as its display text, so the check covers the control as
        // well as the engine.
        View pw = Controls.find(page, "Param_Osc0PW");
        int fltBal = Param.indexOf("Param_Osc0FltBal");
        // Snapshot of every engine value before the first, declined reset.
        float[] startup = engine().getParameters();
        Menu menu = shadowOf(page).getOptionsMenu();

        assertTrue(menu.performIdentifierAction(R.id.mnReset, 0));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.resetquestion), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main looper so the dialog's click handling and any posted updates finish before
        // the assertions.
        idle();
        // Declining must leave every engine value unchanged.
        assertArrayEquals(startup, engine().getParameters(), 0);
        assertEquals("32%", Controls.shown(pw));

        assertTrue(menu.performIdentifierAction(R.id.mnReset, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("50%", Controls.shown(pw));                       // Init: Osc0PW 0.5 (startup 0.318)
        assertEquals(0, engine().getParameters()[fltBal], 1e-6f);        // Init: Osc0FltBal -1 (startup -0.804)
        // Param keeps the plain value, so the same setting reads -1 here while the engine's
        // normalized array holds 0.
        assertEquals(-1, Param.get(fltBal).getValue(), 1e-6f);
    }

    /**
     * Depth-first search returning the first Button whose text equals the label, or null when none
     * does, which the caller reports per page and label.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText()))
            return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button found = button(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }
}
