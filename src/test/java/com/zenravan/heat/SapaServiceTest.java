/*
 * One test walks the SapaService lifecycle against ShadowSapaServiceInternal, whose state() JSON
 * is both configured by the test (defaultlatency) and read back (transport). The order is start,
 * register and activate a processor, reject a module that can't be loaded, connect and disconnect
 * ports, run the transport, deactivate, unregister, stop. A processor's ports are used only
 * between registering and unregistering it.
 */
package com.zenravan.heat;

import android.os.Build;
import android.util.AndroidRuntimeException;

import com.samsung.android.sdk.professionalaudio.Sapa;
import com.samsung.android.sdk.professionalaudio.SapaPluginInfo;
import com.samsung.android.sdk.professionalaudio.SapaPort;
import com.samsung.android.sdk.professionalaudio.SapaPortConnection;
import com.samsung.android.sdk.professionalaudio.SapaProcessor;
import com.samsung.android.sdk.professionalaudio.SapaService;
import com.zenravan.host.ShadowSapaServiceInternal;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** The Samsung Professional Audio API (SapaService) answered by the SAPA framework stand-in. */
public class SapaServiceTest extends HeatTestBase {
    @Test
    public void portsConnectionsParametersSettingsTransportAndPowerSaving() throws Exception {
        // The device maker is set before Sapa.initialize runs.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        ShadowSapaServiceInternal.reset();
        new Sapa().initialize(RuntimeEnvironment.getApplication());
        SapaService service = new SapaService();
        JSONObject server = ShadowSapaServiceInternal.state();
        assertFalse(service.isStarted());
        // A service that hasn't started reports no parameters.
        assertNull(service.getParameters());

        // no latency flag: the framework's default latency setting (high) decides
        server.put("defaultlatency", 1);
        service.start(SapaService.START_PARAM_DEFAULT_LATENCY);
        assertTrue(service.isStarted());
        SapaProcessor processor = new SapaProcessor(RuntimeEnvironment.getApplication(), null, null);
        service.register(processor);
        assertTrue(processor.activate());
        // With defaultlatency 1 in the framework state, the reported latency is "high".
        assertEquals("high", service.getParameters().getLatency());
        // The constructor is called by reflection; this plugin names a library the framework can't
        // load, so registering it throws InstantiationException.
        SapaPluginInfo other = ReflectionHelpers.callConstructor(SapaPluginInfo.class, from(String.class, "Other"), from(int.class, 1),
                from(String.class, "1.0"), from(String.class, "com.other"), from(String.class, "libother.so"), from(String.class, ""), from(String.class, ""));
        try {
            service.register(new SapaProcessor(RuntimeEnvironment.getApplication(), other, null));
            fail("a module the framework can't load");
        } catch (InstantiationException expected) {
        }

        // The processor's port at index 1 is out_1, whose full name is the processor's name and
        // the port name joined by a colon.
        SapaPort out = processor.getPorts().get(1), playback = service.getSystemPort("playback_1");
        assertEquals(processor.getName() + ":out_1", out.getFullName());
        service.connect(out, playback);
        List<SapaPortConnection> connections = service.getAllConnection();
        assertEquals(1, connections.size());
        // The connection reports the playback port's full name as its destination.
        assertEquals(playback.getFullName(), connections.get(0).getDestinationPortName());
        try {
            // A connection from a port name the framework doesn't know throws
            // AndroidRuntimeException.
            service.connect(new SapaPortConnection("nowhere:out", playback.getFullName()));
            fail("a port the framework doesn't have");
        } catch (AndroidRuntimeException expected) {
        }
        service.disconnectAllConnection();
        assertTrue(service.getAllConnection().isEmpty());

        service.startTransport();
        // The transport state is mirrored in the framework's state object.
        assertTrue(server.getBoolean("transport"));
        service.stopTransport();
        assertFalse(server.getBoolean("transport"));
        assertTrue(service.setPowerSavingEnabled(true));

        assertTrue(processor.deactivate());
        service.unregister(processor);
        // Unregistering empties the processor's port list.
        assertTrue(processor.getPorts().isEmpty());
        service.stop(false);
        // After stop the service reports not started.
        assertFalse(service.isStarted());
    }
}
