package com.zenravan.heat;

import android.view.View;
import android.widget.CompoundButton;

import com.zenravan.heat.Settings.SettingKey;
import com.zenravan.heat.activities.OptionsActivity;
import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.full.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OptionsTest extends HeatTestBase {
    private static int setting(SettingKey key) {
        return AppController.getInstance().getSettings().get(key);
    }

    private static boolean checked(OptionsActivity options, int id) {
        return ((CompoundButton) options.findViewById(id)).isChecked();
    }

    @Test
    public void eachOptionIsStoredAndAppliedToTheEngine() {
        // The controller is kept so this activity can be destroyed before PageOSC starts again.
        ActivityController<OptionsActivity> first = Robolectric.buildActivity(OptionsActivity.class).setup();
        idle();
        OptionsActivity options = first.get();
        // The DSP choice stores 1 and sets the engine to 1. Knob mode Both stores 2.
        options.findViewById(R.id.rbProcessingModeAsDSP).performClick();
        assertEquals(1, setting(SettingKey.ProcessingMode));
        assertEquals(1, engine().getProcessingMode());
        options.findViewById(R.id.rbKnobModeBoth).performClick();
        assertEquals(2, setting(SettingKey.KnobMode));

        // boxes and keys are parallel arrays: boxes[i] toggles keys[i]. Both must keep the same
        // length and order.
        int[] boxes = {R.id.btAutomaticLogin, R.id.btVSTAutomaticReconnect, R.id.btSwapYZKeys, R.id.btKillVoices,
                R.id.btUse2OctKeyboard};
        SettingKey[] keys = {SettingKey.AutoLogin, SettingKey.VSTAutomaticReconnect, SettingKey.SwapYZKeys,
                SettingKey.KillVoicesOnHighCPULoad, SettingKey.Use2OctKeyboard};
        for (int i = 0; i < boxes.length; i++) {
            int before = setting(keys[i]);
            // Each box first shows the stored value. A click then flips it between 0 and 1,
            // whatever the default was.
            assertEquals(keys[i].toString(), before != 0, checked(options, boxes[i]));
            options.findViewById(boxes[i]).performClick();
            assertEquals(keys[i].toString(), before == 0 ? 1 : 0, setting(keys[i]));
            assertEquals(keys[i].toString(), before == 0, checked(options, boxes[i]));
        }
        // After its toggle, the kill-voices setting has reached the engine.
        assertEquals(setting(SettingKey.KillVoicesOnHighCPULoad), engine().getKillVoices());

        options.findViewById(R.id.rbLatency128).performClick();
        assertEquals(128, engine().getBlockSize());
        // The block size is stored under BlockSizeNew.
        assertEquals(128, setting(SettingKey.BlockSizeNew));
        assertTrue(checked(options, R.id.rbLatency128));

        // back at the task root, then the next start applies what is stored
        options.onBackPressed();
        // Destroying the first activity leaves nothing from it running when PageOSC starts.
        first.pause().stop().destroy();
        start(PageOSC.class);
        assertEquals(1, engine().getProcessingMode());
        assertEquals(setting(SettingKey.KillVoicesOnHighCPULoad), engine().getKillVoices());
        assertEquals(128, engine().getBlockSize());
    }

    @Test
    public void anUnacceptedBlockSizeRestoresThePreviousChoice() {
        OptionsActivity options = start(OptionsActivity.class);
        // no native block size is known here (0): its choice is hidden, and the engine refuses it
        View nativeSize = options.findViewById(R.id.rbLatencyNative);
        assertEquals(View.GONE, nativeSize.getVisibility());
        assertTrue("the default", checked(options, R.id.rbLatency512));
        nativeSize.performClick();
        // A refused native size leaves the default 512 checked.
        assertTrue(checked(options, R.id.rbLatency512));
        assertFalse(checked(options, R.id.rbLatencyNative));

        options.findViewById(R.id.rbLatency1024).performClick();
        nativeSize.performClick();
        assertTrue(checked(options, R.id.rbLatency1024));
        assertFalse(checked(options, R.id.rbLatencyNative));
        // After the refused native size, both the engine and the stored setting still hold the
        // last accepted 1024.
        assertEquals(1024, engine().getBlockSize());
        assertEquals(1024, setting(SettingKey.BlockSizeNew));
    }
}
