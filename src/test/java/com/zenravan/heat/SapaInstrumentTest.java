/*
 * Tests Heat run as a SAPA instrument through HeatBgService: activation registers a processor
 * client in ShadowSapaServiceInternal, a page opened with StartHeatSapa's uiIntent edits that
 * client's engine, stopping the page stores the patch in the active app's configuration, and a
 * second service command deactivates it. StartHeatSapa supplies appInfo, serviceIntent and
 * uiIntent for these steps. Setup sets the reported device maker and resets the shadow's state;
 * teardown restores the locale, destroys the service and idles.
 */
package com.zenravan.heat;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.samsung.android.sdk.professionalaudio.app.SapaAppInfo;
import com.samsung.android.sdk.professionalaudio.app.SapaAppService;
import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.controls.Controls;
import com.zenravan.heat.controls.SynthSpinner;
import com.zenravan.heat.full.R;
import com.zenravan.heatengine.HeatBgService;
import com.zenravan.heatengine.SapaHeatEngine;
import com.zenravan.heatengine.heatEngine;
import com.zenravan.host.ShadowSapaServiceInternal;
import com.zenravan.host.SynthEngineStandIn;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import static com.zenravan.heat.StartHeatSapa.STORED_PATCH;
import static com.zenravan.heat.StartHeatSapa.appInfo;
import static com.zenravan.heat.StartHeatSapa.serviceIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Heat as a SAPA instrument, started by the host through HeatBgService, on the SAPA framework stand-in. */
public class SapaInstrumentTest extends HeatTestBase {
    /**
     * Service controller, kept so teardown can destroy it; null when a test never activated.
     */
    private ServiceController<HeatBgService> host;
    /**
     * Default locale captured when the test object is built, so teardown can undo the German
     * locale set in a test.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void samsungDeviceWithSapa() {
        // Build.MANUFACTURER is a static final field, so it is set by reflection before anything
        // reads it.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        ShadowSapaServiceInternal.reset();
    }

    @After
    public void stopService() {
        Locale.setDefault(locale);
        if (host != null)
            host.destroy();
        idle();
    }

    private SapaAppService activate(String instanceId) {
        // Creates the service with an intent for this instance and the stored patch, delivers one
        // start command, and idles before returning the service's app service.
        host = Robolectric.buildService(HeatBgService.class, serviceIntent(appInfo(instanceId, STORED_PATCH), 1)).create().startCommand(0, 1);
        idle();
        return host.get().getAppService();
    }

    private static float sapaValue(String key) {
        // Takes the first registered client's engine; the callers have exactly one client.
        SynthEngineStandIn sapa = ShadowSapaServiceInternal.engine(ShadowSapaServiceInternal.clients().get(0));
        return sapa.getParameters()[Param.indexOf(key)];
    }

    @Test
    public void theHostActivatesTheInstrumentItsUiEditsItTheHostKeepsThePatchAndDeactivationFreesIt() throws Exception {
        SamsungIapHelper.addOwnedItemForTest("hlDA4b12BVk49R6x");
        // The item is owned before the launcher page is set up.
        ActivityController<PageOSC> app = Robolectric.buildActivity(PageOSC.class).setup();
        idle();
        app.pause().stop(); // the user goes over to the SAPA host

        SapaAppService apps = activate("heat-1");
        assertEquals("heat-1", apps.getAllActiveApp().get(0).getApp().getInstanceId());
        assertEquals(1, ShadowSapaServiceInternal.clients().size());
        assertEquals(0.75f, sapaValue("Param_Osc0Type"), 1e-6f); // the stored patch: Sine (3 of 0..4)

        // the host opens the UI for the instance: it drives the instance's engine
        ActivityController<PageOSC> ui = Robolectric.buildActivity(PageOSC.class, StartHeatSapa.uiIntent(appInfo("heat-1", STORED_PATCH))).setup();
        PageOSC page = ui.get();
        // Opening the page through uiIntent switches the app controller to the SAPA engine.
        assertTrue(AppController.getInstance().getEngine() instanceof SapaHeatEngine);
        Locale.setDefault(Locale.GERMANY);   // a decimal comma
        ((SynthSpinner) Controls.find(page, "Param_Osc0Type")).setSelection(1);
        idle();
        assertEquals(0.25f, sapaValue("Param_Osc0Type"), 1e-6f);
        ViewGroup floating = page.findViewById(R.id.floatingControllerContainer);
        assertEquals(View.VISIBLE, floating.getVisibility());

        ui.pause().stop(); // back to the host
        SapaAppInfo kept = apps.getAllActiveApp().get(0);
        // The stored patch holds the plain value 1, and it must parse as a number although the
        // default locale uses a decimal comma.
        assertEquals(1, new JSONObject(kept.getConfiguration().getString("SapaPatch")).getJSONObject("params").getDouble("Param_Osc0Type"), 1e-6);
        // Two appInfo objects for the same instance and patch must be equal with matching hash
        // codes, so a HashSet lookup finds one by the other.
        assertTrue(new HashSet<>(Collections.singleton(appInfo("heat-1", STORED_PATCH))).contains(appInfo("heat-1", STORED_PATCH)));

        // the UI opened for an instance that has no processor: heat-1's sound is not saved into it
        SapaAppInfo other = appInfo("heat-9", STORED_PATCH);
        ActivityController<PageOSC> ui9 = Robolectric.buildActivity(PageOSC.class, StartHeatSapa.uiIntent(other)).setup();
        ui9.pause().stop();
        // heat-9 has no processor, so its configuration keeps the stored patch unchanged.
        assertEquals(STORED_PATCH, other.getConfiguration().getString("SapaPatch"));
        ui.destroy();
        ui9.destroy();

        // A second command to the same service deactivates heat-1, leaving no active app and no
        // client.
        host.withIntent(serviceIntent(appInfo("heat-1", STORED_PATCH), 2)).startCommand(0, 2);
        idle();
        assertTrue(apps.getAllActiveApp().isEmpty());
        assertTrue(ShadowSapaServiceInternal.clients().isEmpty());

        // the launcher icon afterwards: the app goes on with a live local engine
        page = start(PageOSC.class);
        // After deactivation the launcher page gets a live engine again, showing the first type.
        assertFalse(AppController.getInstance().getEngine().isDestroyed());
        assertEquals(0, ((SynthSpinner) Controls.find(page, "Param_Osc0Type")).getSelectedItemPosition());
        app.destroy();
    }

    @Test
    public void unownedTheStoredPatchIsNotLoadedTheHostsArriveAndAKilledInstanceIsDropped() {
        // Two host entries separated by semicolons; cleared in finally so later tests never see
        // it, even if activation throws.
        System.setProperty("heat.hosts", "127.0.0.1,7001,Host A;127.0.0.1,7002,Host B");
        SapaAppService apps;
        try {
            apps = activate("heat-2");
        } finally {
            System.clearProperty("heat.hosts");
        }
        // The hosts are listed in the order given.
        assertEquals("Host B", heatEngine.getAvailHosts().get(1).name);
        assertTrue(AppController.getInstance().getEngine() instanceof SapaHeatEngine);
        assertEquals(0f, sapaValue("Param_Osc0Type"), 1e-6f); // the startup preset's Saw
        assertEquals(1, apps.getAllActiveApp().size());

        // Killing the client removes the instance from the active apps.
        ShadowSapaServiceInternal.kill(ShadowSapaServiceInternal.clients().get(0));
        idle();
        assertTrue(apps.getAllActiveApp().isEmpty());
    }
}
