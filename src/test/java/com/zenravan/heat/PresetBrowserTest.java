package com.zenravan.heat;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.activities.PresetBrowser;
import com.zenravan.heat.full.R;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PresetBrowserTest extends PresetTestBase {
    // Latest lists the server's presets newest first; a tapped preset is fetched and reaches the engine
    @Test
    public void latestPresetTappedLoadsIntoTheEngine() throws Exception {
        // The second seed is the newer one, so Latest lists it first.
        seed("kim", "Old bass", "deep", 0.25);
        seed("ann", "New lead", "bright", 0.75);
        PresetBrowser b = start(PresetBrowser.class);
        clickGroup(b, R.string.LatestPresets);
        // Lists load asynchronously, so the test polls until the expected names appear.
        waitFor(() -> shownNames(b).equals(Arrays.asList("New lead", "Old bass")));
        assertEquals("ann", shown(b).get(0).user);

        clickPreset(b, "Old bass");
        waitFor(() -> engineValue("Param_Osc0Vol") == 0.25f);
        assertEquals(7f, Param.get(Param.indexOf("Param_Osc0Semi")).getValue(), 0);
    }

    // The Search group asks for a query, refuses an empty one, then lists the matches of name or description
    @Test
    public void searchListsMatchesAndRefusesAnEmptyQuery() throws Exception {
        seed("kim", "Old bass", "deep", 0.25);
        seed("ann", "New lead", "bright", 0.75);
        PresetBrowser b = start(PresetBrowser.class);
        // Waits for the start load, so its answer cannot arrive after the search result.
        waitFor(() -> shown(b).size() == 2);
        clickGroup(b, R.string.Search);
        Dialog search = ShadowDialog.getLatestDialog();
        assertTrue(search instanceof SearchDialog);

        // OK with an empty query shows a toast, and the dialog stays open.
        search.findViewById(R.id.btOK).performClick();
        assertEquals(b.getString(R.string.pleaseEnterASearchQuery), ShadowToast.getTextOfLatestToast());
        assertTrue(search.isShowing());

        ((TextView) search.findViewById(R.id.searchContent)).setText(" BRIGHT ");
        search.findViewById(R.id.btOK).performClick();
        assertFalse(search.isShowing());
        waitFor(() -> shownNames(b).equals(Collections.singletonList("New lead")));
    }

    // With the server down the silent start load answers "ERROR:" and the browser shows the Local group
    @Test
    public void serverDownFallsBackToLocalPresets() throws Exception {
        // A port is opened and closed again so that nothing listens on it when the browser
        // connects.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("heat.webapi", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        // Confirms the server is unreachable before the browser starts.
        assertTrue(ask("presets_get.php", "type", "latest").startsWith("ERROR:"));
        writeLocalPreset("Kept");
        PresetBrowser b = start(PresetBrowser.class);
        waitFor(() -> shownNames(b).equals(Collections.singletonList("Kept")));
        // hasFile marks the entry as a local file.
        assertTrue(shown(b).get(0).hasFile);
    }

    // A shared preset link opens the launcher page, which fetches that preset and loads it
    @Test
    public void sharedLinkLoadsThePreset() throws Exception {
        seed("kim", "Other", "", 0.25);
        int id = seed("ann", "Shared pad", "", 0.75);
        // An id that is not a number fetches nothing, and the page opens as at a plain start.
        start(PageOSC.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.presets.example/preset_get.php?id=abc")));   // no preset id: opens as at a start
        start(PageOSC.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.presets.example/preset_get.php?id=" + id)));
        waitFor(() -> engineValue("Param_Osc0Vol") == 0.75f);
        assertEquals(7f, Param.get(Param.indexOf("Param_Osc0Semi")).getValue(), 0);
    }
}
