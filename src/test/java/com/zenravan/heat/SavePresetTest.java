/*
 * Drives saving a preset through the UI under Robolectric and checks where each preset ends up: on
 * the test server, read back with ask, or as files in presetDir. The login prompt's positive
 * button leads to LoginDialog, and after a login the next Save opens SavePresetDialog with no
 * prompt. The negative button opens the save dialog at once, for a local save. The third test
 * calls PresetManager directly and uses local to find a stored preset by its name and a fragment
 * of its parameter string.
 */
package com.zenravan.heat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.RadioButton;
import android.widget.TextView;

import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.zenravan.base.AppHashes;
import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.activities.PresetBrowser;
import com.zenravan.heat.full.R;
import com.zenravan.heatengine.heatEngine;

import java.io.File;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Menu Save -> (login prompt) -> SavePresetDialog, stored locally or online
public class SavePresetTest extends PresetTestBase {
    /**
     * Item ID that each test marks as owned with SamsungIapHelper before it starts an activity.
     */
    private static final String OWNED = "hlDA4b12BVk49R6x";

    /**
     * Triggers the Save menu item as a user would and returns the dialog Robolectric saw shown
     * last: the login prompt, or SavePresetDialog once no prompt is needed.
     */
    private static Dialog save(PageOSC page) {
        shadowOf(page).clickMenuItem(R.id.mnSave);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void savesOnlineAfterLoginPromptAndTerms() throws Exception {
        SamsungIapHelper.addOwnedItemForTest(OWNED);
        PageOSC page = start(PageOSC.class);
        AlertDialog prompt = (AlertDialog) save(page);
        assertEquals(page.getString(R.string.storeonline_loginneeded), shadowOf(prompt).getMessage());
        // The positive answer leads to login; idle runs the queued main-looper work so that
        // LoginDialog is the latest dialog when it is fetched.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog);
        ((TextView) login.findViewById(R.id.edLoginUser)).setText("kim");
        ((TextView) login.findViewById(R.id.edLoginPassword)).setText("pw");
        login.findViewById(R.id.btOK).performClick();
        // Waits for the login dialog to close before pressing Save again; this time the test
        // expects SavePresetDialog with no prompt.
        waitFor(() -> !login.isShowing());

        Dialog dialog = save(page);
        assertTrue(dialog instanceof SavePresetDialog);
        ((TextView) dialog.findViewById(R.id.lbPresetName)).setText("My lead");
        ((RadioButton) dialog.findViewById(R.id.btStorageTypeOnline)).setChecked(true);
        // The first submit of an online save only brings up TermsDialog; accepting closes it, and
        // the second submit sends the preset.
        dialog.findViewById(R.id.btSubmit).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms instanceof TermsDialog);
        terms.findViewById(R.id.btOK).performClick();
        assertFalse(terms.isShowing());
        dialog.findViewById(R.id.btSubmit).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(page.getString(R.string.presetsavesuccessfull), ShadowToast.getTextOfLatestToast());

        // Reads back the logged-in user's own presets from the server: exactly one, with the
        // entered name and a presetID that fetches the full preset.
        JSONArray own = new JSONArray(ask("presets_get.php", "type", "own"));
        assertEquals(1, own.length());
        assertEquals("My lead", own.getJSONObject(0).getString("name"));
        JSONObject saved = new JSONObject(ask("preset_get.php", "id", own.getJSONObject(0).getString("presetID")));
        // The stored params must hold the current value of Param_Flt1Res, to within 1e-6, so the
        // sound was sent as it stands.
        assertEquals(Param.get(Param.indexOf("Param_Flt1Res")).getValue(), saved.getJSONObject("params").getDouble("Param_Flt1Res"), 1e-6);
    }

    @Test
    public void savesLocallyAndRefusesAnEmptyName() throws Exception {
        SamsungIapHelper.addOwnedItemForTest(OWNED);
        PageOSC page = start(PageOSC.class);
        ((AlertDialog) save(page)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SavePresetDialog);

        // With an empty name, a toast asks for a name, the dialog stays open and no file is
        // written.
        dialog.findViewById(R.id.btSubmit).performClick();
        assertEquals(page.getString(R.string.pleaseEnterPresetName), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, presetDir().list().length);

        ((TextView) dialog.findViewById(R.id.lbPresetName)).setText("Warm pad");
        dialog.findViewById(R.id.btSubmit).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, presetDir().list().length);
        // Changes the sound so that the second save under the same name differs from the first.
        heatEngine.notifyParameterChanged(Param.indexOf("Param_Osc0Vol"), 0.5f);
        Dialog again = save(page);                        // the same name with another sound replaces the file
        ((TextView) again.findViewById(R.id.lbPresetName)).setText("Warm pad");
        again.findViewById(R.id.btSubmit).performClick();
        idle();
        assertEquals(1, presetDir().list().length);

        // The browser's local group lists only that one name, and the server returns no presets at
        // all, so nothing was stored online.
        PresetBrowser b = start(PresetBrowser.class);
        clickGroup(b, R.string.LocalPresets);
        waitFor(() -> shownNames(b).equals(Collections.singletonList("Warm pad")));
        assertEquals("[]", ask("presets_get.php", "type", "all"));
    }

    /**
     * Minimal preset JSON in the shape saveLocalPreset takes: the name, an empty desc,
     * paramsVersion 2 and a single Param_Osc0Vol value.
     */
    private static JSONObject preset(String name, double osc0Vol) throws Exception {
        return new JSONObject().put("name", name).put("desc", "").put("paramsVersion", 2)
                .put("params", new JSONObject().put("Param_Osc0Vol", osc0Vol));
    }

    /**
     * Finds a local preset by its exact name and a substring of its paramsString; for example,
     * local("Pad", "Osc0Vol,0.25") tells apart two presets that are both named Pad. It reads the
     * list that fetchLocalPresets hands to its callback before returning. With several matches the
     * last one wins, and with none it returns null.
     */
    private static PresetInfo local(String name, String param) throws Exception {
        final String[] list = {null};
        PresetManager.fetchLocalPresets(r -> list[0] = r.response);
        JSONArray a = new JSONArray(list[0]);
        PresetInfo found = null;
        for (int i = 0; i < a.length(); i++) {
            PresetInfo p = new PresetInfo(a.getJSONObject(i));
            if (p.name.equals(name) && p.paramsString.contains(param))
                found = p;
        }
        return found;
    }

    // rule: local files keep namesakes with other sounds apart, take names with characters a file name can't hold,
    // pick up the old preference store, and a rename or delete touches only its own file
    @Test
    public void localPresetFilesKeepNamesakesApart() throws Exception {
        SamsungIapHelper.addOwnedItemForTest(OWNED);
        start(PageOSC.class);
        assertTrue(PresetManager.saveLocalPreset(preset("Pad", 0.25)));
        assertTrue(PresetManager.saveLocalPreset(preset("Pad", 0.75)));
        // Writes an entry into the older SharedPreferences store; its preset name holds a slash
        // and a question mark.
        SharedPreferences legacy = AppController.getInstance().getContext().getSharedPreferences("lyvesynth_presets", 0);
        legacy.edit().putString("Old", preset("Old/1?", 0.5).toString()).commit();

        String longName = "\u97f3/2";
        // After this first rename the legacy store is empty, and Old/1? is later found among the
        // local presets.
        assertTrue(PresetManager.updatePresetInfo(local("Pad", "Osc0Vol,0.25"), longName, "", null));
        assertTrue(legacy.getAll().isEmpty());
        assertTrue(PresetManager.deletePreset(null, local("Pad", "Osc0Vol,0.75")));
        // Two files remain: the renamed Pad and the preset taken from the old store. Deleting the
        // other Pad left both alone.
        assertEquals(2, presetDir().list().length);
        assertNotNull(local("Old/1?", "Osc0Vol,0.5"));
        PresetInfo renamed = local(longName, "");          // a rename whose file can't be written keeps the preset
        // Puts a directory at the path where the test expects a preset named Blocked with these
        // params to be written (name, underscore, SHA-256 of the params JSON, .heatPreset), so
        // that the write fails.
        assertTrue(new File(presetDir(), "Blocked_" + AppHashes.sha256(renamed.json.getJSONObject("params").toString()) + ".heatPreset").mkdir());
        // The blocked rename returns false, and the preset still loads under its old name with its
        // own Osc0Vol of 0.25.
        assertFalse(PresetManager.updatePresetInfo(renamed, "Blocked", "", null));
        assertTrue(PresetManager.loadPreset(local(longName, "")));
        assertEquals(0.25f, engineValue("Param_Osc0Vol"), 0);
    }
}
