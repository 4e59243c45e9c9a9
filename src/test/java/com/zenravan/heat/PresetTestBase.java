/*
 * Base class for the preset tests: before each test it starts a PresetServer on a free port with
 * two accounts and sets the heat.webapi property to its URL, and afterwards it stops the server
 * and clears the property. Requests go through the app's own WebInterface client; ask and login
 * block with waitFor until the callback delivers a reply. The other helpers read and drive the
 * browser's list views and the context menu dialog. Rows are located by name with indexOf, so the
 * first row with a given name is the one used.
 */
package com.zenravan.heat;

import android.app.AlertDialog;
import android.os.Environment;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenravan.heat.activities.PresetBrowser;
import com.zenravan.heat.full.R;
import com.zenravan.host.PresetServer;
import com.zenravan.webapi.WebInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the preset server on a free 127.0.0.1 port (users kim and ann, password "pw") and drives the preset browser. */
public abstract class PresetTestBase extends HeatTestBase {
    /**
     * One server per test, started in startServer and stopped in stopServer.
     */
    protected PresetServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the operating system choose a free port; each further argument is a
        // user:password pair.
        server = PresetServer.start(0, "kim:pw", "ann:pw");
        // Base URL with the chosen port, ending with a slash.
        System.setProperty("heat.webapi", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void stopServer() {
        ask("presets_get.php", "type", "all"); // the replies of earlier requests are delivered before this one
        // Stopped only after the request above has been answered.
        server.stop();
        // Cleared so a later test can't reach this stopped server's port.
        System.clearProperty("heat.webapi");
    }

    /** Sends a request through the app's client (with the logged-in user) and returns the server's reply. */
    protected static String ask(String script, String... keyValues) {
        // Arguments are taken two at a time as key and value, e.g. ("type", "latest") becomes one
        // pair.
        List<Pair<String, String>> p = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2)
            p.add(new Pair<>(keyValues[i], keyValues[i + 1]));
        // One-element array so the callback can store the reply; null means no reply yet, and
        // waitFor polls until it is set.
        final String[] reply = {null};
        WebInterface.getInstance().post(p, script, r -> reply[0] = r.response);
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    protected static void login(String user) {
        final String[] reply = {null};
        // Every account uses "pw"; the reply's content is not checked, only waited for.
        WebInterface.getInstance().login(user, "pw", r -> reply[0] = r.response);
        waitFor(() -> reply[0] != null);
    }

    /** Names of the presets in a server list reply. */
    protected static List<String> names(String jsonList) throws JSONException {
        JSONArray a = new JSONArray(jsonList);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            l.add(a.getJSONObject(i).getString("name"));
        return l;
    }

    /**
     * Each seeded preset holds name, description, paramsVersion 2 and two parameters, Osc0Vol as
     * given and Osc0Semi 7, which the load tests check; returns the id the server assigned.
     */
    protected int seed(String user, String name, String desc, double osc0Vol) throws JSONException {
        return server.add(user, new JSONObject().put("name", name).put("desc", desc).put("paramsVersion", 2)
                .put("params", new JSONObject().put("Param_Osc0Vol", osc0Vol).put("Param_Osc0Semi", 7)));
    }

    /** The engine's normalized value (= the plain one for 0...1 parameters). */
    protected static float engineValue(String key) {
        // Reads straight from the engine's parameter array, not from Param.
        return engine().getParameters()[Param.indexOf(key)];
    }

    /** PresetManager's directory of local presets. */
    protected static File presetDir() {
        // mkdirs makes sure the directory exists, so list() on it returns an array.
        File d = new File(Environment.getExternalStorageDirectory(), "HeatSynthesizer/Presets");
        d.mkdirs();
        return d;
    }

    /** A local preset file as PresetManager writes it (no user: the device's own). */
    protected static void writeLocalPreset(String name) throws IOException {
        try (FileWriter w = new FileWriter(new File(presetDir(), name + ".heatPreset"))) {
            // The file is named after the preset plus ".heatPreset" and sets only Osc0Vol, to 0.5.
            w.write("{\"name\":\"" + name + "\",\"desc\":\"\",\"user\":\"\",\"paramsVersion\":2,\"params\":{\"Param_Osc0Vol\":0.5}}");
        }
    }

    protected static ListView presetList(PresetBrowser b) {
        return b.findViewById(R.id.listPresets);
    }

    /**
     * Items are read through the ListView's adapter positions, so rows not on screen are included.
     */
    protected static List<PresetInfo> shown(PresetBrowser b) {
        List<PresetInfo> l = new ArrayList<>();
        for (int i = 0; i < presetList(b).getCount(); i++)
            l.add((PresetInfo) presetList(b).getItemAtPosition(i));
        return l;
    }

    protected static List<String> shownNames(PresetBrowser b) {
        List<String> l = new ArrayList<>();
        for (PresetInfo p : shown(b))
            l.add(p.name);
        return l;
    }

    protected static void clickGroup(PresetBrowser b, int titleId) {
        ListView groups = b.findViewById(R.id.listPresetGroups);
        for (int i = 0; i < groups.getCount(); i++)
            if (((PresetGroup) groups.getItemAtPosition(i)).title.equals(b.getString(titleId))) {
                // getChildAt(i) treats the list's visible rows as starting at position 0; the
                // position is also passed as the item id.
                groups.performItemClick(groups.getChildAt(i), i, i);
                return;
            }
        // Fails the test when no group carries that title.
        fail("no group " + b.getString(titleId));
    }

    protected static void clickPreset(PresetBrowser b, String name) {
        ListView list = presetList(b);
        int i = shownNames(b).indexOf(name);
        // getChildAt takes an index among visible rows, hence the position minus the first visible
        // position.
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
    }

    /** Long-presses the preset's row: the window shows its context menu; returns the ids of the items offered. */
    protected static List<Integer> contextMenuItems(PresetBrowser b, String name) {
        // Idles first so pending list updates are laid out before rows are looked up.
        idle();
        ListView list = presetList(b);
        int i = shownNames(b).indexOf(name);
        assertTrue(name + " not listed", i >= 0);
        assertTrue(list.showContextMenuForChild(list.getChildAt(i - list.getFirstVisiblePosition())));
        // The context menu appears as an AlertDialog whose list adapter holds the MenuItems.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int k = 0; k < items.getCount(); k++)
            ids.add(((MenuItem) items.getItem(k)).getItemId());
        return ids;
    }

    /** Picks itemId from the preset's context menu. */
    protected static void contextMenu(PresetBrowser b, String name, int itemId) {
        // An item's index in the offered list is the position to click in the dialog.
        int k = contextMenuItems(b, name).indexOf(itemId);
        assertTrue("menu item not offered", k >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(k);
        // Idles so the chosen action's handlers run before the caller checks results.
        idle();
    }
}
