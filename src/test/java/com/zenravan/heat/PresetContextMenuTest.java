/*
 * Tests each action of a preset row's context menu against a running preset server and the local
 * preset directory. Each test seeds presets, logs in, starts the browser, picks a group and waits
 * for the expected list, then drives menu items through PresetTestBase's contextMenu, answering
 * dialogs with confirm or submitName. Results are checked on the server through ask, or on disk
 * through presetDir. Tests needing the unrestricted features first register OWNED with
 * SamsungIapHelper; the demo test leaves it out.
 */
package com.zenravan.heat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.zenravan.heat.activities.PresetBrowser;
import com.zenravan.heat.full.R;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The actions of a preset row's context menu, each checked on the server or in the preset directory
public class PresetContextMenuTest extends PresetTestBase {
    /**
     * Item id registered as owned before starting the browser; the restricted-feature test skips
     * it.
     */
    private static final String OWNED = "hlDA4b12BVk49R6x";

    /**
     * Presses the positive button of the latest dialog, then idles so the click's handlers run
     * before the test waits on the result.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Fills and submits the name dialog that Rename opens; the instanceof check fails early if
     * some other dialog came up instead.
     */
    private static void submitName(String name) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof SavePresetDialog);
        ((TextView) d.findViewById(R.id.lbPresetName)).setText(name);
        d.findViewById(R.id.btSubmit).performClick();
    }

    @Test
    public void ownerRenamesReplacesAndDeletesAServerPreset() throws Exception {
        // The seeded id is kept to query the server's record directly after each action.
        int id = seed("kim", "Bass", "deep", 0.25);
        SamsungIapHelper.addOwnedItemForTest(OWNED);
        // Logs in as the preset's owner so its rows appear under Your Presets and offer owner
        // actions.
        login("kim");
        PresetBrowser b = start(PresetBrowser.class);
        clickGroup(b, R.string.YourPresets);
        waitFor(() -> shownNames(b).equals(Collections.singletonList("Bass")));

        contextMenu(b, "Bass", R.id.mnRename);
        submitName("Sub bass");
        waitFor(() -> shownNames(b).equals(Collections.singletonList("Sub bass")));
        // The rename must reach the server's record, not only the list.
        assertEquals("Sub bass", new JSONObject(ask("preset_get.php", "id", id + "")).getString("name"));

        contextMenu(b, "Sub bass", R.id.mnReplaceWithCurrentPatch);
        confirm();
        waitFor(() -> b.getString(R.string.presetsavesuccessfull).equals(ShadowToast.getTextOfLatestToast()));
        // Replace uploads the whole current patch: one entry per parameter, and Osc0Vol equals the
        // current value instead of the seeded 0.25.
        JSONObject params = new JSONObject(ask("preset_get.php", "id", id + "")).getJSONObject("params");
        assertEquals(Param.get(Param.indexOf("Param_Osc0Vol")).getValue(), params.getDouble("Param_Osc0Vol"), 1e-6);
        assertEquals(Param.count(), params.length());

        contextMenu(b, "Sub bass", R.id.mnDelete);
        confirm();
        waitFor(() -> shown(b).isEmpty());
        // A deleted id is answered with an error reply instead of JSON.
        assertTrue(ask("preset_get.php", "id", id + "").startsWith("ERROR:"));
    }

    @Test
    public void othersPresetVoteFavouritesUserAndShare() throws Exception {
        // Seeded in this order, the default list shows newest first, so Pad sits at index 2 in the
        // checks below.
        int pad = seed("ann", "Pad", "", 0.75);
        seed("ann", "Keys", "", 0.5);
        seed("kim", "Bass", "", 0.25);
        login("kim");
        PresetBrowser b = start(PresetBrowser.class);
        waitFor(() -> shownNames(b).equals(Arrays.asList("Bass", "Keys", "Pad")));

        contextMenu(b, "Pad", R.id.mnVote);
        Dialog vote = ShadowDialog.getLatestDialog();
        assertTrue(vote instanceof VoteDialog);
        RatingBar stars = vote.findViewById(R.id.ratingBar);
        // One right key press raises the rating by one step; the dialog is expected to close by
        // itself and the row to show rating 1.
        stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitFor(() -> !vote.isShowing());
        // ownVote marks a row voted on by the logged-in user once the server's answer is shown.
        waitFor(() -> shown(b).get(2).ownVote);
        assertEquals(1f, shown(b).get(2).rating, 0);

        contextMenu(b, "Pad", R.id.mnAddToFavs);
        waitFor(() -> shown(b).get(2).favorite);
        // The server's favourites list must follow each toggle, not only the row's flag.
        assertEquals(Collections.singletonList("Pad"), names(ask("presets_get.php", "type", "favs")));
        contextMenu(b, "Pad", R.id.mnRemoveFromFavs);
        waitFor(() -> !shown(b).get(2).favorite);
        assertEquals(Collections.emptyList(), names(ask("presets_get.php", "type", "favs")));

        contextMenu(b, "Pad", R.id.mnShare);
        // Share starts a chooser whose wrapped intent carries the preset's link, built from its
        // server id, as text.
        Intent chooser = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://api.presets.example/preset_get.php?id=" + pad, send.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(b, "Keys", R.id.mnShowPresetsFromThisUser);
        // Only the other uploader's presets remain, newest first; the logged-in user's Bass is
        // gone.
        waitFor(() -> shownNames(b).equals(Arrays.asList("Pad", "Keys")));
    }

    @Test
    public void copiesBetweenWebAndLocalStorageThenRenamesAndDeletesTheFile() throws Exception {
        // The preset belongs to another user than the one who logs in, so copying to the web
        // creates the logged-in user's own copy.
        seed("ann", "Pad", "soft", 0.75);
        SamsungIapHelper.addOwnedItemForTest(OWNED);
        login("kim");
        PresetBrowser b = start(PresetBrowser.class);
        waitFor(() -> shownNames(b).equals(Collections.singletonList("Pad")));

        contextMenu(b, "Pad", R.id.mnCopyToLocalStorage);
        // Copying to local storage writes exactly one file.
        waitFor(() -> presetDir().list().length == 1);
        clickGroup(b, R.string.LocalPresets);
        waitFor(() -> shownNames(b).equals(Collections.singletonList("Pad")));
        assertTrue(shown(b).get(0).hasFile);

        contextMenu(b, "Pad", R.id.mnCopyToWeb);
        waitFor(() -> b.getString(R.string.presetsavesuccessfull).equals(ShadowToast.getTextOfLatestToast()));
        // The uploaded copy is listed among the logged-in user's own presets.
        assertEquals(Collections.singletonList("Pad"), names(ask("presets_get.php", "type", "own")));

        contextMenu(b, "Pad", R.id.mnRename);
        submitName("My pad");
        waitFor(() -> shownNames(b).equals(Collections.singletonList("My pad")));
        assertEquals(1, presetDir().list().length);
        // Renaming replaces the file: its name starts with the form-encoded new name ("My pad"
        // becomes "My+pad") and an underscore; the rest is not checked.
        assertTrue(presetDir().list()[0].startsWith("My+pad_"));

        contextMenu(b, "My pad", R.id.mnDelete);
        confirm();
        waitFor(() -> shown(b).isEmpty());
        // Deleting a local row removes its file.
        assertEquals(0, presetDir().list().length);
        assertEquals(Collections.singletonList("Pad"), names(ask("presets_get.php", "type", "own"))); // the web copy stays
    }

    // the demo refuses a replace (restricted dialog, no endless progress); a local file is not offered the server's replace
    @Test
    public void replaceIsRestrictedInTheDemoAndNotOfferedForLocalFiles() throws Exception {
        // No owned item is registered here, so the app runs with restricted features.
        int id = seed("kim", "Bass", "", 0.25);
        writeLocalPreset("Kept");
        login("kim");
        PresetBrowser b = start(PresetBrowser.class);
        clickGroup(b, R.string.YourPresets);
        waitFor(() -> shownNames(b).equals(Collections.singletonList("Bass")));
        contextMenu(b, "Bass", R.id.mnReplaceWithCurrentPatch);
        confirm();
        // The confirmed replace is refused with the restricted-feature message.
        assertEquals(b.getString(R.string.restrictedFeature), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No progress dialog may remain open after the refusal.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        // The server record keeps its seeded 0.25 exactly.
        assertEquals(0.25, new JSONObject(ask("preset_get.php", "id", id + "")).getJSONObject("params").getDouble("Param_Osc0Vol"), 0);

        clickGroup(b, R.string.LocalPresets);
        waitFor(() -> shownNames(b).equals(Collections.singletonList("Kept")));
        // Rows from local files must not offer the server's replace action.
        assertFalse(contextMenuItems(b, "Kept").contains(R.id.mnReplaceWithCurrentPatch));
    }
}
