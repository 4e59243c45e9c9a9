/*
 * Runs the synth engine from a native library through JNI and holds the static state it shares
 * with SapaHeatEngine: the SynthActivity handlers, the current connection and the available hosts.
 * The constructor loads the library, builds the Param table through initParameters and reads the
 * device's preferred sample rate and buffer size. It then creates the native instance with those
 * values and applies the saved block size, tempo and startup preset. The static notify methods
 * push engine events into Param, ParamControl and the handlers; SapaHeatEngine.onMessageReceived
 * calls them. They are synchronized on the class, like addHandler and removeHandler.
 */
package com.zenravan.heatengine;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Trace;
import android.util.Log;

import com.zenravan.base.detectCPU;
import com.zenravan.heat.AppController;
import com.zenravan.heat.Param;
import com.zenravan.heat.ParamControl;
import com.zenravan.heat.PresetManager;
import com.zenravan.heat.Settings;
import com.zenravan.heat.activities.SynthActivity;

import java.util.ArrayList;

public class heatEngine implements IheatEngine {
    /**
     * Activities told about engine readiness, connection changes and host changes; accessed
     * through the synchronized static methods.
     */
    private static final ArrayList<SynthActivity> m_handlers = new ArrayList<>();
    /**
     * One shared object updated in place; a port of 0 means not connected, as isConnected checks.
     */
    private static final ConnectionInfo m_currentConnection = new ConnectionInfo();
    /**
     * Reused across updates: notifyHostsChanged rewrites entries in place and trims the tail, so
     * handlers always receive this same list object.
     */
    private static final ArrayList<ConnectionInfo> m_availHosts = new ArrayList<>();
    private int m_paramsVersion = 0;
    /**
     * Both stay 0 below API 17 or when the platform property is missing, and are passed to
     * createInstance as they are.
     */
    private int m_perfectSamplerate = 0;
    private int m_perfectBlockSize = 0;
    private Boolean m_destroyed = false;

    public heatEngine() {
        // Must come first, since initParameters reaches native methods such as getParamCount
        // through this instance.
        loadSharedObject();
        m_paramsVersion = initParameters(this);
        if (isFullVersion() != 44) {
            function44();
        }
        // Fills in the rate and block size that createInstance receives on the next lines.
        getLowLatencyAudioParams();
        Log.d("synthEngine", "creating instance");
        long startTime = System.currentTimeMillis();
        createInstance(m_perfectSamplerate, m_perfectBlockSize);
        Log.d("synthEngine", "instance created, duration " + (System.currentTimeMillis() - startTime) + "ms");
        // Apply current settings
        Settings settings = AppController.getInstance().getSettings();
        int blockSizeNew = settings.get(Settings.SettingKey.BlockSizeNew);
        int blockSize = settings.get(Settings.SettingKey.BlockSize);
        // A nonzero BlockSizeNew wins. Otherwise, with no platform block size and a legacy
        // BlockSize of e.g. 512, 512 is moved to BlockSizeNew, BlockSize is reset to 0 and
        // setBlockSize(512) runs. Otherwise a platform size is only recorded in BlockSizeNew,
        // since createInstance already got it.
        if (blockSizeNew != 0) {
            setBlockSize(blockSizeNew);
        } else if (m_perfectBlockSize == 0 && blockSize != 0) {
            // Move the old block size setting over to the new key.
            settings.set(Settings.SettingKey.BlockSizeNew, blockSize);
            settings.set(Settings.SettingKey.BlockSize, 0);
            setBlockSize(blockSize);
        } else if (m_perfectBlockSize > 0) {
            settings.set(Settings.SettingKey.BlockSizeNew, m_perfectBlockSize);
        }
        // The setting holds tenths of a BPM, so a stored 1200 becomes 120.0.
        setBPM(settings.get(Settings.SettingKey.BPM) * 0.1f);
        PresetManager.loadStartupPreset(this);
    }

    public static synchronized void addHandler(SynthActivity handler) {
        m_handlers.add(handler);
    }

    // changeParameter: Java -> C
    private native int changeParameter(int param, float value);

    private native int changeParameters(int[] params, float[] values, int count);

    private native int createInstance(int rate, int bufferSize);

    private native int destroyInstance();

    private native int function33();

    private native int function44();

    public static ArrayList<ConnectionInfo> getAvailHosts() {
        return m_availHosts;
    }

    /**
     * Both properties arrive as decimal strings, such as "48000" and "192", and are parsed with
     * Integer.parseInt.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getLowLatencyAudioParams() {
        Log.d("synthEngine", "Detecting low latency audio parameters");
        Log.d("synthEngine", "API Level is " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= 17) {
            AudioManager am = (AudioManager) AppController.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
            String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String framesPerBufferStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if (sampleRateStr != null) {
                m_perfectSamplerate = Integer.parseInt(sampleRateStr);
            }
            if (framesPerBufferStr != null) {
                m_perfectBlockSize = Integer.parseInt(framesPerBufferStr);
            }

            Log.d("synthEngine", "Perfect samplerate is " + m_perfectSamplerate + ", perfect blocksize is " + m_perfectBlockSize);
        }
    }

    /**
     * Entry i of every array and ';'-separated list describes parameter i. Each must hold at least
     * getParamCount entries, or the loop throws ArrayIndexOutOfBoundsException. Returns the
     * engine's parameters version, which both engine classes cache.
     */
    public static int initParameters(IheatEngine engine) {
        int numParams = engine.getParamCount();
        float[] minValues = engine.getParamsMin();
        float[] defValues = engine.getParamsDefault();
        float[] maxValues = engine.getParamsMax();
        float[] stepValues = engine.getParamsStep();
        String[] labels = engine.getParamLabels().split(";");
        String[] groupNames = engine.getParamGroupNames().split(";");
        String[] enumStrings = engine.getParamEnumStrings().split(";");
        int version = engine.getParamsVersion();
        Param[] params = new Param[numParams];
        for (int i = 0; i < numParams; ++i) {
            params[i] = new Param(groupNames[i], labels[i], enumStrings[i], minValues[i], maxValues[i], defValues[i], stepValues[i]);
        }
        Param.setParams(params);
        return version;
    }

    public static Boolean isConnected() {
        return m_currentConnection.port != 0;
    }

    private native int isDemoVersion();

    private native int isFullVersion();

    /**
     * Uses the NEON build when detectCPU reports it. It tries "wave" first and falls back to
     * "synthEngine" with the same suffix; an UnsatisfiedLinkError from the fallback propagates.
     */
    private void loadSharedObject() {
        Boolean hasNeon = (detectCPU.isNeon() != 0);
        String suffix = hasNeon ? "NEON" : "";
        try {
            System.loadLibrary("wave" + suffix);
        } catch (UnsatisfiedLinkError error) {
            Log.d("heatEngine", "Failed to load shared object with Sapa support, probably not supported: " + error.toString());
            System.loadLibrary("synthEngine" + suffix);
        }
    }

    /**
     * Overwrites the single shared ConnectionInfo and passes that same object to every handler; a
     * port of 0 makes isConnected false.
     */
    public static synchronized void notifyConnectionChanged(String host, int port, String name) {
        Log.d("notifyConnectionChanged", "Host: '" + host + ":" + port + "', name: '" + name + "'");
        m_currentConnection.host = host;
        m_currentConnection.port = port;
        m_currentConnection.name = name;

        if (!m_handlers.isEmpty())
            for (SynthActivity handler : m_handlers)
                handler.onConnectionChanged(m_currentConnection);
    }

    /**
     * Controls are refreshed and handlers told the engine is ready before the engine's current
     * values are pulled and pushed through notifyParameterChanged.
     */
    public static synchronized void notifyEngineAvailable(IheatEngine engine) {
        ParamControl.refreshAll();
        for (SynthActivity handler : m_handlers)
            handler.onEngineReady();
        updateAllParameters(engine);
    }

    /**
     * Input is ';'-separated "host,port,name" entries; an empty string clears the list.
     */
    public static synchronized void notifyHostsChanged(String hosts) {
        Log.d("notifyHostsChanged", hosts);
        // Replace host list with what is reported by the engine
        if (hosts.isEmpty()) {
            m_availHosts.clear();
        } else {
            // Each entry needs three comma-separated fields and a numeric port. For "a,1,x;b,2,y"
            // with three hosts stored, entries 0 and 1 are rewritten and the loop below removes
            // entry 2.
            String[] hostArray = hosts.split(";");
            for (int i = 0; i < hostArray.length; ++i) {
                String[] hostInfo = hostArray[i].split(",");
                if (m_availHosts.size() <= i)
                    m_availHosts.add(new ConnectionInfo());
                m_availHosts.get(i).host = hostInfo[0];
                m_availHosts.get(i).port = Integer.parseInt(hostInfo[1]);
                m_availHosts.get(i).name = hostInfo[2];
            }
            while (m_availHosts.size() > hostArray.length)
                m_availHosts.remove(m_availHosts.size() - 1);
        }

        for (SynthActivity handler : m_handlers)
            handler.onHostsChanged(m_availHosts);
    }

    /**
     * Updates the Param model first, then ParamControl. Param.get must have an entry for
     * parameterId; the assert checks that only when assertions are enabled.
     */
    public static synchronized void notifyParameterChanged(int parameterId, float value) {
        Param param = Param.get(parameterId);
        assert param != null;
        param.setNormalized(value);
        ParamControl.notifyParamChanged(parameterId, value);
    }

    /**
     * Uses only the first num entries of both arrays, pairing parameterId[i] with value[i].
     */
    public static synchronized void notifyParametersChanged(int[] parameterId, float[] value, int num) {
        for (int i = 0; i < num; ++i)
            notifyParameterChanged(parameterId[i], value[i]);
    }

    public static synchronized void removeHandler(SynthActivity handler) {
        m_handlers.remove(handler);
    }

    // Trace is only available from API 18 on.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void systraceBeginSection(String label) {
        if (Build.VERSION.SDK_INT >= 18)
            Trace.beginSection(label);
    }

    /**
     * Trace.endSection takes no label and ends the most recent section begun on the calling
     * thread, so each call must pair with a systraceBeginSection on that same thread.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void systraceEndSection(String label) {
        if (Build.VERSION.SDK_INT >= 18)
            Trace.endSection();
    }

    /**
     * Returns false and changes nothing when the engine gives null or an empty array. Otherwise
     * value i belongs to parameter i and is also forwarded to ParamControl through
     * notifyParameterChanged.
     */
    private static synchronized Boolean updateAllParameters(IheatEngine engine) {
        float[] values = engine.getParameters();
        if (values == null || values.length < 1)
            return false;
        for (int i = 0; i < values.length; ++i) {
            Param.get(i).setNormalized(values[i]);
            notifyParameterChanged(i, values[i]);
        }
        return true;
    }

    @Override
    public native int canChangeLatency();

    @Override
    public native int connectToHostInstance(String host, int port, String name);

    /**
     * isDestroyed reports the flag set here.
     */
    @Override
    public void destroy() {
        Log.d("synthEngine", "destroying instance");
        destroyInstance();
        m_destroyed = true;
        Log.d("synthEngine", "instance destroyed");
    }

    @Override
    public native String formatParamValue(int param, float value);

    @Override
    public native int getAudioSystemType();

    @Override
    public native float getBPM();

    @Override
    public native int getParamCount();

    @Override
    public native String getParamEnumStrings();

    @Override
    public native String getParamGroupNames();

    @Override
    public native String getParamLabels();

    @Override
    public native String getParamUnitLabels();

    @Override
    public native float getParameter();

    /**
     * Cached once from initParameters in the constructor, unlike getParamsVersion, which asks the
     * native side on each call.
     */
    @Override
    public int getParameterVersion() {
        return m_paramsVersion;
    }

    @Override
    public native float[] getParameters();

    @Override
    public native float[] getParamsDefault();

    @Override
    public native float[] getParamsMax();

    @Override
    public native float[] getParamsMin();

    @Override
    public native float[] getParamsStep();

    @Override
    public native int getParamsVersion();

    @Override
    public native int getRecordedBytes() ;

    @Override
    public native String getStats();

    @Override
    public Boolean isDestroyed() {
        return m_destroyed;
    }

    @Override
    public native int killVoicesOnHighCPULoad(int status);

    @Override
    public native int loadPatch(int paramsVersion, String params);

    @Override
    public native int notifyAppInBackground(int inBackground);

    @Override
    public native int notifyLicenseError();

    /**
     * The platform frames-per-buffer read at construction, or 0 if it was unavailable.
     */
    @Override
    public int perfectBlocksize() {
        return m_perfectBlockSize;
    }

    public int perfectSamplerate() {
        return m_perfectSamplerate;
    }

    @Override
    public native int sendMidi(int byte0, int byte1, int byte2);

    @Override
    public native int setBPM(float bpm);

    @Override
    public native int setBlockSize(int blockSizeNew);

    @Override
    public native int setDemoMode(int isDemo);

    @Override
    public int setParameter(int paramId, float value) {
        return setParameter(paramId, value, true);
    }

    @Override
    public int setParameter(int paramId, float value, Boolean updateParam) {
        // With updateParam true, the local Param takes the value before the native changeParameter
        // runs; the result is whatever changeParameter returns.
        if (updateParam)
            Param.get(paramId).setNormalized(value);
        return changeParameter(paramId, value);
    }

    @Override
    public native int setProcessingMode(int mode);

    @Override
    public native int setProfilingFlag(int flag);

    @Override
    public native int setVolume(float volume);

    @Override
    public native int startRecording(String fileName);

    @Override
    public native int stopRecording();
}
