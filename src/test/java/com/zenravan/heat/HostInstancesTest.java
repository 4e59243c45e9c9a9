package com.zenravan.heat;

import android.app.Dialog;
import android.widget.ListView;

import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.full.R;
import com.zenravan.heatengine.heatEngine;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HostInstancesTest extends HeatTestBase {
    private static final String NAME = "Heat on [Desk]";
    private ServerSocket desk;

    @Before
    public void startDesk() throws Exception {
        desk = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        desk.setSoTimeout(5000);
        System.setProperty("heat.hosts", "127.0.0.1," + desk.getLocalPort() + "," + NAME);
    }

    @After
    public void stopDesk() throws Exception {
        System.clearProperty("heat.hosts");
        desk.close();
    }

    private String connectedToast() {
        return "Connected to " + NAME + " (127.0.0.1:" + desk.getLocalPort() + ")";
    }

    @Test
    public void hostListConnectsDisconnectsAndTheLastInstanceReconnectsAtTheNextStart() throws Exception {
        ActivityController<PageOSC> first = Robolectric.buildActivity(PageOSC.class).setup();
        idle();
        assertEquals("reported at start", NAME, heatEngine.getAvailHosts().get(0).name);
        // no instance chosen before: the list opens by itself; the user backs out of it
        assertTrue(ShadowDialog.getLatestDialog() instanceof HostListDialog);
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(first.get()).clickMenuItem(R.id.mnSelectVSTInstance);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof HostListDialog);
        ListView list = dialog.findViewById(R.id.hostlist);
        assertEquals(1, list.getCount());
        assertEquals("Heat on ", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(connectedToast(), ShadowToast.getTextOfLatestToast());
        assertTrue(heatEngine.isConnected());
        try (Socket s = desk.accept()) {
            assertNotNull(s);
        }

        first.get().onBackPressed();
        first.pause().stop().destroy();
        ShadowToast.reset();
        PageOSC page = start(PageOSC.class);
        assertEquals("reconnected", connectedToast(), ShadowToast.getTextOfLatestToast());
        desk.accept().close();

        shadowOf(page).clickMenuItem(R.id.mnSelectVSTInstance);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btDisconnect).performClick();
        idle();
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertFalse(heatEngine.isConnected());
    }

    @Test
    public void withoutAutomaticReconnectTheStartOffersTheListInstead() {
        RuntimeEnvironment.getApplication().getSharedPreferences("synth", 0).edit()
                .putString("LastVSTInstance", NAME).putInt("VSTAutomaticReconnect", 0).commit();
        start(PageOSC.class);
        assertFalse(heatEngine.isConnected());
        assertTrue(ShadowDialog.getLatestDialog() instanceof HostListDialog);
    }
}
