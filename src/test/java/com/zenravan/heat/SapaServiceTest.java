package com.zenravan.heat;

import android.os.Build;
import android.util.AndroidRuntimeException;

import com.samsung.android.sdk.professionalaudio.Sapa;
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

/** Job 22: the Samsung Professional Audio API (SapaService) answered by the SAPA framework stand-in. */
public class SapaServiceTest extends HeatTestBase {
    @Test
    public void portsConnectionsParametersSettingsTransportAndPowerSaving() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        ShadowSapaServiceInternal.reset();
        new Sapa().initialize(RuntimeEnvironment.getApplication());
        SapaService service = new SapaService();
        JSONObject server = ShadowSapaServiceInternal.state();
        assertFalse(service.isStarted());
        assertNull(service.getParameters());

        // no latency flag: the framework's default latency setting (high) decides
        server.put("defaultlatency", 1);
        service.start(SapaService.START_PARAM_DEFAULT_LATENCY);
        assertTrue(service.isStarted());
        SapaProcessor processor = new SapaProcessor(RuntimeEnvironment.getApplication(), null, null);
        service.register(processor);
        assertTrue(processor.activate());
        SapaService.Parameters parameters = service.getParameters();
        assertEquals("high", parameters.getLatency());
        assertEquals(960, parameters.getBufferSize());
        assertEquals(48000, parameters.getSampleRate());
        assertEquals(1, parameters.getAvailableSapaProcessorCount());

        List<SapaPort> ports = processor.getPorts();
        assertEquals(3, ports.size());
        SapaPort out = ports.get(1), playback = service.getSystemPort("playback_1");
        assertEquals(processor.getName() + ":out_1", out.getFullName());
        assertTrue(service.isAvailablePort(out));
        assertEquals(4, service.getSystemPorts().size());

        service.connect(out, playback);
        service.connect(ports.get(2), service.getSystemPort("playback_2"));
        List<SapaPortConnection> connections = service.getAllConnection();
        assertEquals(2, connections.size());
        assertEquals(out.getFullName(), connections.get(0).getSourcePortName());
        assertEquals(playback.getFullName(), connections.get(0).getDestinationPortName());
        service.disconnect(out, playback);
        assertEquals(1, service.getAllConnection().size());
        try {
            service.connect(new SapaPortConnection("nowhere:out", playback.getFullName()));
            fail("a port the framework doesn't have");
        } catch (AndroidRuntimeException expected) {
        }
        service.disconnectAllConnection();
        assertTrue(service.getAllConnection().isEmpty());

        service.startTransport();
        service.setTransportPosition(3, 2, 1);
        assertTrue(server.getBoolean("transport"));
        assertEquals(3, server.getInt("bar"));
        service.stopTransport();
        assertFalse(server.getBoolean("transport"));
        assertTrue(service.setPowerSavingEnabled(true));
        assertTrue(server.getBoolean("powersaving"));

        // a deactivated processor answers nothing; an unregistered one leaves the framework with its ports
        assertTrue(processor.deactivate());
        assertNull(processor.queryData("getParamCount", 0));
        service.unregister(processor);
        assertTrue(ShadowSapaServiceInternal.clients().isEmpty());
        assertTrue(processor.getPorts().isEmpty());
        service.stop(false);
        assertFalse(service.isStarted());
    }
}
