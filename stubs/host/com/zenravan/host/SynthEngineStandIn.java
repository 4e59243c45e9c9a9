// Stand-in for Heat's native synth engine (libwave.so / libsynthEngine.so behind com.zenravan.heatengine.heatEngine),
// which can't be had. No renderer: it keeps the parameter table (the keys of PresetManager's built-in presets) and the
// values, loads patches, formats values, tracks held notes and pitch wheels, BPM, block size and the other settings,
// records a WAV of a plain sine per held note, and stands in for the VST host instances: their list is the system
// property heat.hosts ("host,port,name;..."), a connection is a plain TCP socket. Plain Java: ShadowHeatEngine and the SAPA framework
// stand-in each host their own instances and turn the Listener's reports into what the app receives.
package com.zenravan.host;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SynthEngineStandIn {
    /** What the engine reports to the app (values normalized). */
    public interface Listener {
        void parametersChanged(int[] ids, float[] values, int count);
        void hostsChanged(String hosts);
        void connectionChanged(String host, int port, String name);
    }

    public static final int RATE = 44100;

    // Keys without "Param_": "Pre*N:a,b" = Pre0a, Pre0b, Pre1a, ...; "Pre#N" = Pre0 ... Pre(N-1); "Pre:a,b" = Prea, Preb.
    private static final String KEYS = "MasterVol Env*4:A,D,S,R Osc*3:Semi,Fine,Vol,Type,Blend,PW,FltBal,Phase"
            + " RingMod12 RingMod23 Osc2Mod1 Noise:Vol,Pan Flt*2:Cut,Res,EnvAmt,Keytrack,Pan,Type,Drive FltRouting"
            + " Unisono:Detune,PanSpread,Voices Dly:Speed,Mix,FeedbackL,FeedbackR,LengthL,LengthR,DelayL,DelayR"
            + " MMSrc#8 MMDst#8 MMStr#8 Arp:Speed,Enabled,Mode ArpNote#16 ArpVel#16 ArpLen#16"
            + " Lfo*3:Type,Speed,SpeedMul,Synced,PW,Phase,Strength Chorus:Mix,Depth,Speed,Spread"
            + " Phaser:Mix,Speed,Feedback,MinFreq,MaxFreq,Spread Rot:X,Y,Z Accel:X,Y,Z";
    private static final String NOTES = "=1/1|1/2|1/2T|1/4.|1/4|1/4T|1/8.|1/8|1/8T|1/16.|1/16|1/16T|1/32|1/32T|1/64";
    // First rule whose pattern matches the key: "pattern,min,max,default,step,unit", or "pattern,=name|name|..." for an
    // enumeration (0 ... n-1, step 1).
    private static final String[] RULES = {
            "Env.A,0,10,0.005,0,s", "Env.[DR],0,10,1,0,s", "Osc.Semi,-24,24,0,1,st", "Osc.Fine,-1,1,0,0,st",
            "Osc.Type,=Saw|Pulse|Triangle|Sine|Noise", "Flt.Type,=Lowpass 24|Lowpass 12|Highpass|Bandpass|Notch",
            "FltRouting,=Serial|Parallel", "UnisonoVoices,=1|2|3|4|5|6|7|8", "DlySpeed|ArpSpeed|Lfo.SpeedMul," + NOTES,
            "MMSrc.,=None|Lfo0|Lfo1|Lfo2|Env0|Env1|Env2|Env3|Velocity|Key|Mod wheel|Pitch bend|RotX|RotY|RotZ|AccelX|AccelY|AccelZ",
            "MMDst.,=None|Pitch|Osc0 Pitch|Osc1 Pitch|Osc2 Pitch|Osc0 Fine|Osc1 Fine|Osc2 Fine|Osc0 Vol|Osc1 Vol|Osc2 Vol"
                    + "|Osc0 PW|Osc1 PW|Osc2 PW|Osc0 Blend|Osc1 Blend|Osc2 Blend|Osc0 FltBal|Osc1 FltBal|Osc2 FltBal"
                    + "|Noise Vol|Noise Pan|RingMod12|RingMod23|Osc2Mod1|Flt0 Cut|Flt1 Cut|Flt0 Res|Flt1 Res|Flt0 Drive"
                    + "|Flt1 Drive|Flt0 Pan|Flt1 Pan|Lfo0 Speed|Lfo1 Speed|Lfo2 Speed|Lfo0 Strength|Lfo1 Strength"
                    + "|Lfo2 Strength|Master Vol",
            "ArpEnabled,=Off|On", "ArpMode,=Up|Down|Up/Down|Random|Played", "ArpNote.*,-1,12,0,1,st",
            "Lfo.Type,=Sine|Triangle|Saw up|Saw down|Square|Random", "Lfo.Synced,=Free|Synced",
            "Lfo.Speed,0,20,0.1,0,Hz", "Osc.Phase|Lfo.Phase,0,360,360,0,\u00b0", "DlyDelay.,0,2,1,0,x",
            "Osc.Blend|Osc.FltBal|NoisePan|Flt.EnvAmt|Flt.Pan|MMStr.|Rot.|Accel.,-1,1,0,0,",
            "ChorusDepth,0,20,8,0,ms", "ChorusSpeed|PhaserSpeed,0,10,0.5,0,Hz", "PhaserMinFreq,20,20000,800,0,Hz",
            "PhaserMaxFreq,20,20000,2000,0,Hz", ".*,0,1,0.5,0,%"};

    private static final Pattern GROUP_LABEL = Pattern.compile("Param_(MM|[A-Z][a-z]*\\d*)(.+)");

    private final Listener listener;
    private final String[] keys;
    private final float[] min, max, def, step, values;
    private final String[] units;
    private final String[][] names;
    private final Map<Integer, Integer> held = new HashMap<>();
    private final int[] pitchBend = new int[16];
    private float bpm = 120, volume;
    private int blockSize = 256, processingMode, demoMode, killVoices, inBackground;
    private RandomAccessFile wav;
    private long recStart, framesWritten;
    private Socket socket;

    public SynthEngineStandIn(Listener listener) {
        this.listener = listener;
        List<String> k = new ArrayList<>();
        for (String t : KEYS.split(" ")) {
            String[] p = t.split("[*#:]");
            int n = t.contains("*") || t.contains("#") ? Integer.parseInt(p[1]) : 1;
            String[] suffixes = t.contains(":") ? p[p.length - 1].split(",") : new String[] {""};
            for (int i = 0; i < n; i++)
                for (String s : suffixes)
                    k.add(p[0] + (n > 1 || t.contains("#") ? i : "") + s);
        }
        int count = k.size();
        keys = new String[count];
        min = new float[count]; max = new float[count]; def = new float[count]; step = new float[count];
        values = new float[count];
        units = new String[count];
        names = new String[count][];
        for (int i = 0; i < count; i++) {
            keys[i] = "Param_" + k.get(i);
            for (String rule : RULES) {
                String[] r = rule.split(",", 2);
                if (!k.get(i).matches(r[0]))
                    continue;
                if (r[1].startsWith("=")) {
                    names[i] = r[1].substring(1).split("\\|");
                    max[i] = names[i].length - 1;
                    step[i] = 1;
                    units[i] = "";
                } else {
                    String[] v = r[1].split(",", -1);
                    min[i] = Float.parseFloat(v[0]); max[i] = Float.parseFloat(v[1]);
                    def[i] = Float.parseFloat(v[2]); step[i] = Float.parseFloat(v[3]);
                    units[i] = v[4];
                }
                break;
            }
            values[i] = normalize(i, def[i]);
        }
    }

    private float normalize(int i, float v) {
        return (Math.max(min[i], Math.min(max[i], v)) - min[i]) / (max[i] - min[i]);
    }

    private String join(int part) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            Matcher m = GROUP_LABEL.matcher(key);
            m.matches();
            sb.append(sb.length() > 0 ? ";" : "").append(m.group(part));
        }
        return sb.toString();
    }

    // Parameter table
    public int getParamCount() { return keys.length; }
    public int getParamsVersion() { return 2; }
    public String getParamEnumStrings() { return join(0); }
    public String getParamGroupNames() { return join(1); }
    public String getParamLabels() { return join(2); }
    public String getParamUnitLabels() { return String.join(";", units); }
    public float[] getParamsMin() { return min.clone(); }
    public float[] getParamsMax() { return max.clone(); }
    public float[] getParamsDefault() { return def.clone(); }
    public float[] getParamsStep() { return step.clone(); }

    // Values
    public synchronized float[] getParameters() { return values.clone(); }

    public synchronized int changeParameter(int index, float normalized) {
        if (index < 0 || index >= values.length)
            return 0;
        values[index] = normalized;
        return 1;
    }

    /** value is a plain (denormalized) value, as ParamControl and SynthSpinner pass it. */
    public String formatParamValue(int index, float value) {
        if (index < 0 || index >= keys.length)
            return "";
        int n = Math.round(value);
        if (names[index] != null)
            return names[index][Math.max(0, Math.min(names[index].length - 1, n))];
        if (n < 0 && keys[index].startsWith("Param_ArpNote"))
            return "Rest";
        String unit = units[index].isEmpty() ? "" : " " + units[index];
        if (step[index] >= 1)
            return n + unit;
        if (unit.equals(" %"))
            return Math.round(value * 100) + "%";
        float a = Math.abs(value);
        return String.format(Locale.ROOT, a >= 100 ? "%.0f" : a >= 0.1f || a == 0 ? "%.2f" : "%.3f", value) + unit;
    }

    /** patch = "Param_Key,value;..." with plain values; unknown keys are skipped, missing ones get their default. */
    public int loadPatch(int version, String patch) {
        if (patch == null)
            return 0;
        float[] plain = def.clone();
        boolean known = false;
        for (String entry : patch.split(";")) {
            String[] kv = entry.split(",");
            if (kv.length != 2)
                return 0;
            float v;
            try {
                v = Float.parseFloat(kv[1]);
            } catch (NumberFormatException e) {
                return 0;
            }
            if (Float.isNaN(v) || Float.isInfinite(v))
                return 0;
            for (int i = 0; i < keys.length; i++)
                if (keys[i].equals(kv[0])) {
                    plain[i] = v;
                    known = true;
                }
        }
        if (!known)
            return 0;
        int[] ids = new int[keys.length];
        float[] report = new float[keys.length];
        synchronized (this) {
            for (int i = 0; i < keys.length; i++) {
                ids[i] = i;
                report[i] = values[i] = normalize(i, plain[i]);
            }
        }
        listener.parametersChanged(ids, report, ids.length);
        return 1;
    }

    // Settings
    public int createInstance(int rate, int bufferSize) {
        setBlockSize(bufferSize);
        listener.hostsChanged(System.getProperty("heat.hosts", ""));
        return 1;
    }

    public int destroyInstance() {
        stopRecording();
        Socket old;
        synchronized (this) { old = socket; socket = null; }
        close(old);
        if (old != null)
            listener.connectionChanged("", 0, "");
        return 1;
    }

    /** The licence check stays in force: never the full version (the app's heatEngine expects 44 for that). */
    public int isFullVersion() { return 0; }
    public synchronized int function44() { demoMode = 1; return 0; }
    public int canChangeLatency() { return 1; }
    public synchronized float getBPM() { return bpm; }
    public synchronized int setBPM(float bpm) { if (bpm <= 0) return 0; this.bpm = bpm; return 1; }

    public synchronized int setBlockSize(int size) {
        if (size < 64 || size > 2048 || Integer.bitCount(size) != 1)
            return 0;
        blockSize = size;
        return 1;
    }

    public synchronized int setProcessingMode(int mode) {
        if (mode < 0 || mode > 2)
            return 0;
        processingMode = mode;
        return 1;
    }

    public synchronized int setVolume(float db) { volume = db; return 1; }
    public synchronized int setDemoMode(int demo) { demoMode = demo; return 1; }
    public synchronized int killVoicesOnHighCPULoad(int status) { killVoices = status; return 1; }
    public synchronized int notifyAppInBackground(int background) { inBackground = background; return 1; }

    public synchronized int getBlockSize() { return blockSize; }
    public synchronized int getProcessingMode() { return processingMode; }
    public synchronized float getVolume() { return volume; }
    public synchronized int getDemoMode() { return demoMode; }
    public synchronized int getKillVoices() { return killVoices; }
    public synchronized int getAppInBackground() { return inBackground; }
    public synchronized TreeSet<Integer> heldNotes() { return new TreeSet<>(held.keySet()); }
    public synchronized int pitchBend(int channel) { return pitchBend[channel]; }

    // Notes
    public synchronized int sendMidi(int status, int data1, int data2) {
        render();
        int type = status & 0xF0;
        if (type == 0x90 && data2 > 0)
            held.put(data1, data2);
        else if (type == 0x80 || type == 0x90)
            held.remove(data1);
        else if (type == 0xB0 && (data1 == 120 || data1 == 123))
            held.clear();
        else if (type == 0xE0)
            pitchBend[status & 0x0F] = data1 | data2 << 7;
        return 1;
    }

    // Recording: 16-bit stereo 44.1 kHz, samples rendered up to the wall-clock time at each call and note change.
    public synchronized int startRecording(String path) {
        if (wav != null || path == null || path.isEmpty())
            return 0;
        try {
            wav = new RandomAccessFile(path, "rw");
            wav.setLength(0);
            wav.write(header(0));
        } catch (IOException e) {
            close(wav);
            wav = null;
            return 0;
        }
        recStart = System.nanoTime();
        framesWritten = 0;
        return 1;
    }

    public synchronized int getRecordedBytes() {
        render();
        return wav == null ? -1 : (int) (framesWritten * 4);
    }

    public synchronized int stopRecording() {
        render();
        if (wav == null)
            return 0;
        try {
            wav.seek(0);
            wav.write(header((int) (framesWritten * 4)));
        } catch (IOException e) {
            return 0;
        } finally {
            close(wav);
            wav = null;
        }
        return 1;
    }

    private static byte[] header(int dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 2).putInt(RATE).putInt(RATE * 4).putShort((short) 4).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return b.array();
    }

    private void render() {
        if (wav == null)
            return;
        long due = (System.nanoTime() - recStart) * RATE / 1_000_000_000L;
        int frames = (int) (due - framesWritten);
        if (frames <= 0)
            return;
        double[] freq = new double[held.size()], amp = new double[held.size()];
        int n = 0;
        for (Map.Entry<Integer, Integer> e : held.entrySet()) {
            freq[n] = 2 * Math.PI * 440 * Math.pow(2, (e.getKey() - 69) / 12.0) / RATE;
            amp[n++] = 0.25 * e.getValue() / 127.0;
        }
        ByteBuffer b = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (long t = framesWritten; t < due; t++) {
            double s = 0;
            for (int i = 0; i < n; i++)
                s += amp[i] * Math.sin(freq[i] * t);
            short v = (short) Math.max(-32768, Math.min(32767, Math.round(s * 32767)));
            b.putShort(v).putShort(v);
        }
        try {
            wav.write(b.array());
            framesWritten = due;
        } catch (IOException e) {
            close(wav);
            wav = null;
        }
    }

    // VST host instances
    /** ("", 0, "") disconnects and rescans; otherwise connects to host:port (a TCP connection). */
    public int connectToHostInstance(String host, int port, String name) {
        Socket old;
        synchronized (this) { old = socket; socket = null; }
        close(old);
        if (host.isEmpty() && port == 0) {
            if (old != null)
                listener.connectionChanged("", 0, "");
            listener.hostsChanged(System.getProperty("heat.hosts", ""));
            return 1;
        }
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 3000);
        } catch (IOException | RuntimeException e) {
            close(s);
            listener.connectionChanged(host, 0, name);
            return 0;
        }
        synchronized (this) { socket = s; }
        listener.connectionChanged(host, port, name);
        Thread watcher = new Thread(() -> {
            try {
                while (s.getInputStream().read() >= 0) { }
            } catch (IOException ignored) {
            }
            boolean lost;
            synchronized (this) {
                lost = socket == s;
                if (lost)
                    socket = null;
            }
            close(s);
            if (lost)
                listener.connectionChanged(host, 0, name);
        }, "vst-host-connection");
        watcher.setDaemon(true);
        watcher.start();
        return 1;
    }

    private static void close(AutoCloseable c) {
        try {
            if (c != null)
                c.close();
        } catch (Exception ignored) {
        }
    }
}
