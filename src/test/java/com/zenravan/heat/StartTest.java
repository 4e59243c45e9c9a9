package com.zenravan.heat;

import android.app.Activity;
import android.content.Intent;

import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.controls.Controls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends HeatTestBase {
    /** The manifest's launcher page opens and its controls show the startup preset's values. */
    @Test
    public void launcherPageShowsTheStartupPreset() throws Exception {
        // Null if the manifest declares no launcher activity for this package; the next line then
        // throws and fails the test.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zenravan.heat.full");
        // Starts whichever class the manifest names, so this also checks that the launcher entry
        // points at PageOSC.
        Activity page = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        assertTrue(page instanceof PageOSC);
        // startup preset values that differ from the engine's defaults (knobs, centered ones among them, and a selector)
        String[] keys = {"Param_Osc0PW", "Param_Osc0FltBal", "Param_Osc1Fine", "Param_NoiseVol", "Param_UnisonoVoices"};
        float[] startup = {0.31778800487518f, -0.80434197187424f, 0.14304184913635f, 0.052688300609589f, 1};
        // keys and startup pair up by position. The expected text comes from the engine's own
        // formatter, so a change of text format alone does not break the test.
        for (int k = 0; k < keys.length; k++)
            assertEquals(keys[k], engine().formatParamValue(Param.indexOf(keys[k]), startup[k]), Controls.shown(Controls.find(page, keys[k])));
    }
}
