// Stand-in for the SAPA framework (libapa_jni + the SAPA audio server, a host that is not rebuilt): a Robolectric shadow
// answering SapaServiceInternal's natives (ShadowSapaProcessor passes SapaProcessor's on). It tracks the server
// (attach/detach), the clients and their ports, a connection list, settings, transport and power/USB state, answers the
// Apa*Command JSON commands as their Result classes parse them ([{"result":1}, ...]; unknown command: result 0), and
// runs one SynthEngineStandIn per processor: commands and queries in SapaHeatEngine's encodings; the engine's reports
// go back as "paramChanged;i;v" / "hostsChanged;..." / "connectionChanged;host;port;name" through postEventFromNative.
package com.zenravan.host;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.samsung.android.sdk.professionalaudio.SapaServiceInternal", isInAndroidSdk = false)
public class ShadowSapaServiceInternal {
    /** The framework's API level; it accepts SDK levels 1 ... LEVEL. */
    static final int LEVEL = 4;
    private static final String AUDIO = "32 bit float mono audio", MIDI = "8 bit raw midi";
    private static final String[] SYSTEM = {"output", "in:capture_1", "output", "in:capture_2", "input", "out:playback_1", "input", "out:playback_2"};

    private static class Client {
        final String name;
        int id;
        Object ref;
        SynthEngineStandIn engine;
        boolean active;

        Client(String name) { this.name = name; }
    }

    private static final Map<String, Client> clients = new LinkedHashMap<>();
    private static final List<String[]> connections = new ArrayList<>();
    private static JSONObject state;

    static { reset(); }

    /** Back to a stopped server with no clients, no connections and the default settings. */
    public static synchronized void reset() {
        for (Client c : clients.values())
            if (c.engine != null)
                c.engine.destroyInstance();
        clients.clear();
        connections.clear();
        try {
            state = new JSONObject().put("started", false).put("latency", "mid").put("defaultlatency", 0).put("usbcontrol", 0)
                    .put("usbattached", 0).put("useusb", false).put("powersaving", false).put("transport", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Server state: started, latency, settings, USB, power saving, transport (with the last frame/position/timeout). */
    public static JSONObject state() { return state; }

    /** Names of the clients (processors) the server runs. */
    public static synchronized List<String> clients() { return new ArrayList<>(clients.keySet()); }

    /** The engine inside the named client's plug-in module (null before init). */
    public static synchronized SynthEngineStandIn engine(String client) {
        Client c = clients.get(client);
        return c == null ? null : c.engine;
    }

    /** The named client dies: it is gone from the server and its StatusListener hears onKilled. */
    public static synchronized void kill(String client) {
        Client c = remove(client);
        if (c != null)
            post(c, 100, null);
    }

    private static Client remove(String name) {
        Client c = clients.remove(name);
        if (c != null) {
            connections.removeIf(k -> k[0].startsWith(name + ":") || k[1].startsWith(name + ":"));
            if (c.engine != null)
                c.engine.destroyInstance();
        }
        return c;
    }

    private static Client byId(int id) {
        for (Client c : clients.values())
            if (c.id == id && c.ref != null)
                return c;
        return null;
    }

    private static void post(Client c, int what, String message) {
        if (c.ref != null)
            ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(ShadowSapaServiceInternal.class.getClassLoader(),
                    "com.samsung.android.sdk.professionalaudio.SapaServiceInternal"), "postEventFromNative",
                    ClassParameter.from(Object.class, c.ref), ClassParameter.from(int.class, what),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, c.id), ClassParameter.from(Object.class, message));
    }

    // Server and clients

    @Implementation protected static int native_isAPILevelAllowed(int level) { return level >= 1 && level <= LEVEL ? 0 : 1; }
    @Implementation protected static int native_getTargetAPILevel() { return LEVEL; }
    @Implementation protected static int native_isFeatureSupport(int feature) { return 2; }
    @Implementation protected static int native_isServiceAttached() { return state.optBoolean("started") ? 0 : 1; }

    /** params: SapaService's start flags; the latency flag (1 low, 2 mid, 4 high) picks the buffer size. */
    @Implementation
    protected static synchronized int native_attachService(String params) throws JSONException {
        int flags = Integer.parseInt(params);
        state.put("started", true).put("latency", (flags & 1) != 0 ? "low" : (flags & 4) != 0 ? "high" : "mid");
        return 0;
    }

    @Implementation
    protected static synchronized int native_detachService(String packageName, boolean onlyJackd) throws JSONException {
        state.put("started", false);
        return 0;
    }

    @Implementation
    protected static synchronized int native_newClient(String name) {
        if (clients.containsKey(name))
            return 1;
        clients.put(name, new Client(name));
        return 0;
    }

    @Implementation
    protected synchronized int native_setup(Object sapaRef, String name, int id) {
        Client c = clients.get(name);
        if (c == null)
            return 1;
        c.id = id;
        c.ref = sapaRef;
        return 0;
    }

    @Implementation
    protected void native_release(int id) {
        synchronized (ShadowSapaServiceInternal.class) {
            Client c = byId(id);
            if (c != null)
                c.ref = null;
        }
    }

    @Implementation
    protected static synchronized int native_deleteClient(String name) { return remove(name) != null ? 0 : 1; }

    /** Loads the module into the client: only Heat's own libwave.so, i.e. an engine stand-in, can be had. */
    static synchronized int init(int id, String moduleFileName) {
        Client c = byId(id);
        if (c == null || c.engine != null || !"libwave.so".equals(moduleFileName))
            return 1;
        c.engine = new SynthEngineStandIn(new SynthEngineStandIn.Listener() {
            @Override
            public void parametersChanged(int[] ids, float[] values, int count) {
                for (int i = 0; i < count; i++)
                    post(c, 0, "paramChanged;" + ids[i] + ";" + values[i]);
            }

            @Override
            public void hostsChanged(String hosts) { post(c, 0, "hostsChanged;" + hosts); }

            @Override
            public void connectionChanged(String host, int port, String name) {
                post(c, 0, "connectionChanged;" + host + ";" + port + ";" + name);
            }
        });
        c.engine.createInstance(48000, bufferSize());
        return 0;
    }

    static synchronized int setActive(int id, boolean active) {
        Client c = byId(id);
        if (c == null || c.engine == null)
            return 1;
        c.active = active;
        return 0;
    }

    private static int bufferSize() {
        return state.optString("latency").equals("low") ? 240 : state.optString("latency").equals("high") ? 960 : 480;
    }

    // The processors' engines

    private static synchronized SynthEngineStandIn activeEngine(int id) {
        Client c = byId(id);
        return c != null && c.active ? c.engine : null;
    }

    private static float number(String s) { return Float.parseFloat(s); }  // a decimal point, as the engine reads numbers

    @Implementation
    protected static int native_sendCommand(int id, String command) {
        SynthEngineStandIn e = activeEngine(id);
        if (e == null)
            return 1;
        try {
            if (command.startsWith("midi:")) {
                int m = Integer.parseInt(command.substring(5), 16);
                return e.sendMidi(m >> 16, (m >> 8) & 255, m & 255) == 1 ? 0 : 1;
            }
            String[] a = command.split(";", command.startsWith("connectToHostInstance") ? 4 : command.startsWith("startRecording") ? 2 : 3);
            int r;
            switch (a[0]) {
                case "setParameter": r = e.changeParameter(Integer.parseInt(a[1]), number(a[2])); break;
                case "loadPatch": r = e.loadPatch(Integer.parseInt(a[1]), a[2]); break;
                case "volume": r = e.setVolume(number(a[1])); break;
                case "setDemoMode": r = e.setDemoMode(Integer.parseInt(a[1])); break;
                case "setProcessingMode": r = e.setProcessingMode(Integer.parseInt(a[1])); break;
                case "killVoicesOnHighCPULoad": r = e.killVoicesOnHighCPULoad(Integer.parseInt(a[1])); break;
                case "connectToHostInstance": r = e.connectToHostInstance(a[1], Integer.parseInt(a[2]), a[3]); break;
                case "startRecording": r = e.startRecording(a[1]); break;
                case "stopRecording": r = e.stopRecording(); break;
                case "licErr": e.function44(); r = 1; break;
                default: r = 0;
            }
            return r == 1 ? 0 : 1;
        } catch (RuntimeException ex) {
            return 1;
        }
    }

    static ByteBuffer queryData(int id, String key) {
        SynthEngineStandIn e = activeEngine(id);
        if (e == null)
            return null;
        String[] a = key.split(";");
        switch (a[0]) {
            case "getParamCount": return ByteBuffer.allocate(4).putInt(e.getParamCount());
            case "getParamsVersion": return ByteBuffer.allocate(4).putInt(e.getParamsVersion());
            case "getRecordedBytes": return ByteBuffer.allocate(4).putInt(e.getRecordedBytes());
            case "getBPM": return ByteBuffer.allocate(4).putFloat(e.getBPM());
            case "getParamEnumStrings": return text(e.getParamEnumStrings());
            case "getParamGroupNames": return text(e.getParamGroupNames());
            case "getParamLabels": return text(e.getParamLabels());
            case "getParamUnitLabels": return text(e.getParamUnitLabels());
            case "getParameters": return floats(e.getParameters());
            case "getParamsDefault": return floats(e.getParamsDefault());
            case "getParamsMin": return floats(e.getParamsMin());
            case "getParamsMax": return floats(e.getParamsMax());
            case "getParamsStep": return floats(e.getParamsStep());
            case "formatParamValue":
                try {
                    return text(e.formatParamValue(Integer.parseInt(a[1]), number(a[2])));
                } catch (RuntimeException ex) {
                    return null;
                }
            default: return null;
        }
    }

    private static ByteBuffer text(String s) { return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)); }

    private static ByteBuffer floats(float[] values) {
        StringBuilder sb = new StringBuilder();
        for (float v : values)
            sb.append(sb.length() > 0 ? ";" : "").append(v);
        return text(sb.toString());
    }

    // Control commands

    @Implementation
    protected static synchronized String native_sendControlCommand(String json) {
        try {
            JSONArray in = new JSONArray(json);
            String command = in.getJSONObject(0).getString("command");
            JSONArray out = new JSONArray().put(new JSONObject().put("result", 1));
            JSONArray all = allPorts();
            JSONObject arg = in.optJSONObject(1);
            switch (command) {
                case "ports":
                    for (int i = 0; i < all.length(); i++)
                        out.put(all.get(i));
                    return out.toString();
                case "connect":
                case "disconnect": {
                    String[] k = {arg.getString("input"), arg.getString("output")};
                    List<String> ports = new ArrayList<>();
                    for (int i = 0; i < all.length(); i++)
                        ports.add(all.getJSONObject(i).optString("input", all.getJSONObject(i).optString("output")));
                    if (!ports.contains(k[0]) || !ports.contains(k[1]))
                        return result(0);
                    connections.removeIf(c -> c[0].equals(k[0]) && c[1].equals(k[1]));
                    if (command.equals("connect"))
                        connections.add(k);
                    return out.toString();
                }
                case "disconnectall":
                    connections.clear();
                    return out.toString();
                case "connections":
                    for (String[] c : connections)
                        out.put(new JSONObject().put("input", c[0]).put("output", c[1]));
                    return out.toString();
                case "getparameters":
                    if (!state.getBoolean("started"))
                        return result(0);
                    return out.put(new JSONObject().put("samplerate", 48000)).put(new JSONObject().put("buffersize", bufferSize()))
                            .put(new JSONObject().put("latency", state.getString("latency")))
                            .put(new JSONObject().put("availablesapaprocessorcount", clients.size())).toString();
                case "getsettings":
                    return out.put(new JSONObject().put("defaultlatency", state.getInt("defaultlatency")))
                            .put(new JSONObject().put("usbcontrol", state.getInt("usbcontrol"))).toString();
                case "setsettings":
                case "sync_set_frame":
                case "sync_set_position":
                case "sync_set_timeout":
                    for (int i = 1; i < in.length(); i++)
                        for (Iterator<String> k = in.getJSONObject(i).keys(); k.hasNext(); ) {
                            String key = k.next();
                            state.put(key, in.getJSONObject(i).get(key));
                        }
                    return out.toString();
                case "global_latency_setting_value_changed_mid":
                case "global_latency_setting_value_changed_high":
                case "global_latency_setting_value_changed_low":
                    state.put("defaultlatency", command.endsWith("high") ? 1 : command.endsWith("low") ? 2 : 0);
                    return out.toString();
                case "global_usb_setting_value_changed_sapa":
                case "global_usb_setting_value_changed_android":
                    state.put("usbcontrol", command.endsWith("sapa") ? 1 : 2);
                    return out.toString();
                case "updateusbdeviceinfo":
                    state.put("usbattached", arg.getInt("attached"));
                    return out.toString();
                case "isaudiousbdeviceattached":
                    return result(state.getInt("usbattached"));
                case "use_usb_device":
                case "dont_use_usb_device":
                    state.put("useusb", command.startsWith("use"));
                    return out.toString();
                case "pause_audio_path":
                case "resume_audio_path":
                    state.put("powersaving", command.startsWith("pause"));
                    return out.toString();
                case "setpowersavingpermissionenabled":
                    return result(clients.containsKey(arg.getString("clientname")) ? 1 : 0);
                case "sync_start":
                case "sync_stop":
                    state.put("transport", command.equals("sync_start"));
                    return out.toString();
                default:
                    return result(0);
            }
        } catch (JSONException | RuntimeException e) {
            return result(0);
        }
    }

    private static String result(int result) { return "[{\"result\":" + result + "}]"; }

    /** Each initialized client's MIDI input and two audio outputs, then the system capture (out) and playback (in) ports. */
    private static JSONArray allPorts() throws JSONException {
        JSONArray ports = new JSONArray();
        for (Client c : clients.values())
            if (c.engine != null)
                ports.put(new JSONObject().put("input", c.name + ":midi_in").put("type", MIDI))
                        .put(new JSONObject().put("output", c.name + ":out_1").put("type", AUDIO))
                        .put(new JSONObject().put("output", c.name + ":out_2").put("type", AUDIO));
        for (int i = 0; i < SYSTEM.length; i += 2)
            ports.put(new JSONObject().put(SYSTEM[i], SYSTEM[i + 1]).put("type", AUDIO));
        return ports;
    }
}
