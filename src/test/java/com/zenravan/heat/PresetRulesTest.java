package com.zenravan.heat;

import android.os.Environment;
import android.widget.ListView;

import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.activities.PresetBrowser;
import com.zenravan.heat.full.R;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PresetRulesTest extends HeatTestBase {
    /** The engine's loadPatch as the preset browser reaches it: unknown keys are skipped; a bad number refuses the whole patch and the app says so. */
    @Test
    public void loadingPresetsFollowsTheEnginesRules() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "HeatSynthesizer/Presets");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        write(dir, "Unknown", "{\"Param_Osc0PW\":0.25,\"Param_NoSuchKey\":7}");
        write(dir, "BadNumber", "{\"Param_Osc0PW\":\"NaN\",\"Param_Osc0Vol\":0.1}");
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("heat.webapi", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        try {
            ListView list = start(PresetBrowser.class).findViewById(R.id.listPresets);
            waitFor(() -> list.getCount() >= 2);   // the server is down: the browser falls back to the local presets
            int pw = Param.indexOf("Param_Osc0PW");
            ShadowToast.reset();
            tap(list, "Unknown");
            assertEquals(0.25f, engine().getParameters()[pw], 1e-6f);
            assertNull(ShadowToast.getTextOfLatestToast());
            tap(list, "BadNumber");
            assertEquals("ERROR: Invalid data received", ShadowToast.getTextOfLatestToast());
            assertEquals(0.25f, engine().getParameters()[pw], 1e-6f);
        } finally {
            System.clearProperty("heat.webapi");
        }
    }

    /** Param.denormalize inverts the engine's normalization on every range, centered ones included: saving gives back the loaded values, reloading them changes nothing. */
    @Test
    public void savedValuesRoundTripThroughTheEngine() throws Exception {
        start(PageOSC.class);
        JSONObject saved = PresetManager.captureCurrentPreset("Round trip", "", 0);
        String[] keys = {"Param_Osc0FltBal", "Param_Osc0Blend", "Param_NoisePan", "Param_Osc1Fine", "Param_Osc2Semi", "Param_Env1A",
                "Param_Lfo0SpeedMul", "Param_PhaserMaxFreq", "Param_ArpNote15"};
        double[] startup = {-0.80434197187424, -1, 1, 0.14304184913635, 0, 2.5297100543976, 6.0000014305115, 2000.0001220703, 10};
        for (int k = 0; k < keys.length; k++) {
            Param p = Param.get(Param.indexOf(keys[k]));
            assertEquals(keys[k], startup[k], saved.getJSONObject("params").getDouble(keys[k]), 1e-6 * (p.getMax() - p.getMin()));
        }
        float[] loaded = engine().getParameters();
        assertTrue(PresetManager.loadPresetFromJson(saved.toString(), AppController.getInstance().getEngine()));
        assertArrayEquals(loaded, engine().getParameters(), 1e-6f);
    }

    private static void write(File dir, String name, String params) throws Exception {
        try (FileWriter w = new FileWriter(new File(dir, name + ".heatPreset"))) {
            w.write("{\"name\":\"" + name + "\",\"desc\":\"\",\"user\":\"\",\"paramsVersion\":2,\"params\":" + params + "}");
        }
    }

    private static void tap(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (((PresetInfo) list.getItemAtPosition(i)).name.equals(name))
                list.performItemClick(null, i, i);
        idle();
    }
}
