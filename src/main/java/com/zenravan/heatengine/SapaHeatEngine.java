/*
 * Wraps a Sapa processor as an IheatEngine. Each engine call becomes either a text command sent to
 * the processor or a data query whose ByteBuffer reply is decoded as a float, int or string. The
 * constructor initializes Sapa, starts the Sapa service if it is not running, then registers and
 * activates the processor. Once activation succeeds, it loads parameter metadata through
 * heatEngine.initParameters, loads the startup preset and hands itself to AppController. Messages
 * from the processor are parsed in onMessageReceived and forwarded to heatEngine's static notify
 * methods, and a failed setup ends in destroy(), which leaves sapaProcessor null.
 */
package com.zenravan.heatengine;

import android.content.Context;
import android.util.Log;

import com.zenravan.heat.AppController;
import com.zenravan.heat.Param;
import com.zenravan.heat.PresetManager;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.professionalaudio.Sapa;
import com.samsung.android.sdk.professionalaudio.SapaPort;
import com.samsung.android.sdk.professionalaudio.SapaProcessor;
import com.samsung.android.sdk.professionalaudio.SapaService;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

public class SapaHeatEngine implements IheatEngine, SapaProcessor.MessageListener {
    private SapaService sapaService;
    /**
     * When true, a background notification deactivates the processor and setVolume sends a volume
     * command. When false, both calls do nothing and report success with 1.
     */
    private final Boolean lifecycleManaged;
    /**
     * Set only when the constructor started the service itself, so destroy stops the service in
     * that case and leaves an already running service untouched.
     */
    private Boolean serviceStartedByUs = false;
    /**
     * Parameter version reported at construction by initParameters, cached and returned by
     * getParameterVersion.
     */
    private int parameterVersion;

    /**
     * Null before a successful setup and after destroy; isReady and isDestroyed report on exactly
     * this.
     */
    SapaProcessor sapaProcessor;

    public SapaHeatEngine(Context context, SapaProcessor.StatusListener statusListener, Boolean lifecycleManaged) {
        Log.d("HeatEngineSapaProcessor", "Creating Sapa, SapaService, SapaProcessor");
        this.lifecycleManaged = lifecycleManaged;
        try {
            Sapa sapa = new Sapa();
            sapa.initialize(context);
            Log.d("HeatEngineSapaProcessor", "Sapa Version Number " + sapa.getVersionCode()
                    + ", Sapa Version Name " + sapa.getVersionName());
            sapaService = new SapaService();
            if (!sapaService.isStarted()) {
                Log.d("HeatEngineSapaProcessor", "Sapa service is not started yet, starting...");
                sapaService.start(0);
                serviceStartedByUs = true;
            } else {
                Log.d("HeatEngineSapaProcessor", "Sapa service is already running, no need to start");
            }
            sapaProcessor = new SapaProcessor(context, null, statusListener);
            sapaService.register(sapaProcessor);
            sapaProcessor.setMessageListener(this);
            if (sapaProcessor != null) {
                Log.d("HeatEngineSapaProcessor", "Activating Sapa processor");
                if (sapaProcessor.activate()) {
                    Log.d("HeatEngineSapaProcessor", "Activated Sapa processor succesfully");
                    logPorts();

                    // Runs only after activation succeeded: initParameters calls getParamCount,
                    // getParamsMin and the other query methods, which all go through
                    // sapaProcessor.queryData.
                    parameterVersion = heatEngine.initParameters(this);
                    PresetManager.loadStartupPreset(this);
                    AppController.getOrCreate(context, this, null);
                    // Returning here skips the destroy() below, which every other path through the
                    // constructor reaches, including an activate() that returns false.
                    return;
                }
            } else {
                Log.d("HeatEngineSapaProcessor", "Unable to find our plugin, unable to instantiate our processor");
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
            Log.e("HeatEngineSapaProcessor", "Unable to instantiate plugin: " + e.toString());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e("HeatEngineSapaProcessor", "Illegal argument: " + e.toString());
        } catch (SsdkUnsupportedException e) {
            e.printStackTrace();
            Log.e("HeatEngineSapaProcessor", "Sapa not supported: " + e.toString());
        }
        // Reached after any caught SDK exception or failed activation; the exception is logged
        // rather than rethrown, so the caller gets an object whose isReady() is false.
        destroy();
    }

    /**
     * Reads a float from the start of the reply; rewind resets the position so the read starts at
     * byte 0 wherever the buffer was left. A null reply yields default_value, so getBPM gives 0
     * when the processor returns nothing.
     */
    private float queryFloat(String key, float default_value) {
        ByteBuffer data = sapaProcessor.queryData(key, 0);
        if (data != null) {
            data.rewind();
            return data.getFloat();
        } else
            return default_value;
    }

    /**
     * Same as queryFloat but decodes an int; callers pick the fallback, such as -1 for
     * getRecordedBytes and 0 for getParamCount.
     */
    private int queryInt(String key, int default_value) {
        ByteBuffer data = sapaProcessor.queryData(key, 0);
        if (data != null) {
            data.rewind();
            return data.getInt();
        } else
            return default_value;
    }

    /**
     * Copies the whole reply, from position 0 to its limit, into a String using the platform
     * default charset. Returns null when no buffer comes back.
     */
    private String queryString(String key) {
        ByteBuffer data = sapaProcessor.queryData(key, 0);

        if (data == null) {
            return null;
        }
        data.rewind();
        byte[] bas = new byte[data.remaining()];
        data.get(bas, 0, data.remaining());
        return new String(bas);
    }

    /**
     * Reports failure as false instead of throwing, both when the processor is gone and when
     * sendCommand raises a RuntimeException. The public command methods map this to 1 for success
     * and 0 for failure.
     */
    private Boolean sendCommand(String command) {
        if (sapaProcessor == null) {
            Log.e("HeatEngineSapaProcessor", "Unable to send command to Sapa Processor, processor not available");
            return false;
        }
        try {
            sapaProcessor.sendCommand(command);
        } catch (RuntimeException e) {
            Log.e("HeatEngineSapaProcessor", "Failed to send command: " + e.toString());
            return false;
        }
        return true;
    }

    private void logPorts() {
        List<SapaPort> ports = sapaProcessor.getPorts();
        if (ports == null) {
            Log.d("HeatEngineSapaProcessor", "Sapa port count unknown, list of Sapa ports is null");
            return;
        }
        Log.d("HeatEngineSapaProcessor", "Sapa port count " + ports.size());
        for (int i = 0; i < ports.size(); i++) {
            Log.d("HeatEngineSapaProcessor", "Sapa port " + i + ": " + ports.get(i).getFullName());
        }
    }

    /**
     * Parses a ';'-separated list, e.g. "0.5;1;0.25" becomes {0.5f, 1f, 0.25f}. A null input, as
     * from queryString without a reply, gives null.
     */
    private float[] parseFloatArray(String values) {
        if (values == null)
            return null;
        String[] strings = values.split(";");
        float[] result = new float[strings.length];
        for (int i = 0; i < strings.length; ++i) {
            result[i] = Float.parseFloat(strings[i]);
        }
        return result;
    }

    public Boolean isReady() {
        return sapaProcessor != null;
    }

    /**
     * Fixed answer that never reaches the processor, like perfectBlocksize, setBPM, setBlockSize
     * and setProfilingFlag, which all return 0.
     */
    @Override
    public int canChangeLatency() {
        return 0;
    }

    @Override
    public int connectToHostInstance(String host, int port, String name) {
        // Fields are joined with ';', e.g. host "studio", port 5000, name "A" give
        // "connectToHostInstance;studio;5000;A".
        return sendCommand("connectToHostInstance;" + host + ";" + port + ";" + name) ? 1 : 0;
    }

    /**
     * Tears down in reverse order of setup: deactivate, unregister, then stop the service only if
     * this instance started it. The null checks let it run on a half-built instance from the
     * constructor, and nulling both fields makes a second call only log.
     */
    @Override
    public void destroy() {
        Log.d("HeatEngineSapaProcessor", "Deactivating sapa processor");
        if (sapaProcessor != null) {
            sapaProcessor.deactivate();
        }
        if (sapaService != null) {
            Log.d("HeatEngineSapaProcessor", "Unregistering sapa processor");
            if (sapaProcessor != null) {
                sapaService.unregister(sapaProcessor);
            }
            if (serviceStartedByUs) {
                Log.d("HeatEngineSapaProcessor", "Stopping sapa service");
                sapaService.stop(false);
            }
        }
        sapaService = null;
        sapaProcessor = null;
    }

    @Override
    public String formatParamValue(int index, float value) {
        // Locale.US keeps the decimal separator a dot; index 3 and value 0.5 give the key
        // "formatParamValue;3;0.500000".
        return queryString(String.format(Locale.US, "formatParamValue;%d;%f", index, value));
    }

    @Override
    public int getAudioSystemType() {
        return 2;
    }

    @Override
    public float getBPM() {
        return queryFloat("getBPM", 0);
    }

    @Override
    public int getParamCount() {
        return queryInt("getParamCount", 0);
    }

    @Override
    public String getParamEnumStrings() {
        return queryString("getParamEnumStrings");
    }

    @Override
    public String getParamGroupNames() {
        return queryString("getParamGroupNames");
    }

    @Override
    public String getParamLabels() {
        return queryString("getParamLabels");
    }

    @Override
    public String getParamUnitLabels() {
        return queryString("getParamUnitLabels");
    }

    @Override
    public float getParameter() {
        return -1;
    }

    @Override
    public int getParameterVersion() {
        return parameterVersion;
    }

    @Override
    public float[] getParameters() {
        // Null when the processor sends no reply; heatEngine.updateAllParameters treats that as
        // nothing to update.
        return parseFloatArray(queryString("getParameters"));
    }

    @Override
    public float[] getParamsDefault() {
        return parseFloatArray(queryString("getParamsDefault"));
    }

    @Override
    public float[] getParamsMax() {
        return parseFloatArray(queryString("getParamsMax"));
    }

    @Override
    public float[] getParamsMin() {
        return parseFloatArray(queryString("getParamsMin"));
    }

    @Override
    public float[] getParamsStep() {
        return parseFloatArray(queryString("getParamsStep"));
    }

    @Override
    public int getParamsVersion() {
        return queryInt("getParamsVersion", 0);
    }

    @Override
    public int getRecordedBytes() {
        return queryInt("getRecordedBytes", -1);
    }

    @Override
    public String getStats() {
        return queryString("getStats");
    }

    @Override
    public Boolean isDestroyed() {
        return !isReady();
    }

    @Override
    public int killVoicesOnHighCPULoad(int status) {
        return sendCommand("killVoicesOnHighCPULoad;" + status) ? 1 : 0;
    }

    @Override
    public int loadPatch(int paramsVersion, String params) {
        return sendCommand("loadPatch;" + paramsVersion + ";" + params) ? 1 : 0;
    }

    @Override
    public int notifyAppInBackground(int background) {
        // A nonzero background deactivates the processor and zero reactivates it. The result is 1
        // whether or not lifecycleManaged allowed the switch.
        if (lifecycleManaged) {
            Log.d("HeatEngineSapaProcessor", "App in background: " + background + ", (de)activating jack client");
            if (background != 0) {
                sapaProcessor.deactivate();
            } else {
                sapaProcessor.activate();
            }
        }
        return 1;
    }

    @Override
    public int notifyLicenseError() {
        return sendCommand("licErr") ? 1 : 0;
    }

    @Override
    public void onDataReceived(int tag, ByteBuffer data) {
        Log.d("HeatEngineSapaProcessor", "onDataReceived " + tag + " " + data.toString());
    }

    @Override
    public void onMessageReceived(int tag, String message) {
        // Messages are ';'-separated with the message type first. For example,
        // "paramChanged;4;0.75" sets parameter 4 to 0.75.
        String[] arguments = message.split(";");
        switch (arguments[0]) {
            case "paramChanged":
                heatEngine.notifyParameterChanged(Integer.parseInt(arguments[1]), Float.parseFloat(arguments[2]));
                break;
            case "hostsChanged":
                // Everything after the first ';' is passed on unsplit, so
                // "hostsChanged;a,1,x;b,2,y" forwards "a,1,x;b,2,y". A bare "hostsChanged"
                // forwards "", which clears the host list.
                heatEngine.notifyHostsChanged(arguments.length > 1 ? message.substring(message.indexOf(';') + 1) : ""); // "host,port,name;..."
                break;
            case "connectionChanged":
                // Host and port are required; the name is optional and defaults to "".
                heatEngine.notifyConnectionChanged(arguments[1],
                        Integer.parseInt(arguments[2]),
                        arguments.length > 3 ? arguments[3] : "");
                break;
            default:
                Log.d("HeatEngineSapaProcessor", "Unknown message received: " + tag + " " + message);
        }
    }

    @Override
    public int perfectBlocksize() {
        return 0;
    }

    @Override
    public int sendMidi(int byte0, int byte1, int byte2) {
        // Each byte becomes two lowercase hex digits after "midi:", so 0x90, 60, 100 give
        // "midi:903c64".
        return sendCommand(String.format("midi:%02x%02x%02x", byte0, byte1, byte2)) ? 1 : 0;
    }

    @Override
    public int setBPM(float bpm) {
        return 0;
    }

    @Override
    public int setBlockSize(int blockSizeNew) {
        return 0;
    }

    @Override
    public int setDemoMode(int isDemo) {
        // Any nonzero isDemo is sent as "1".
        return sendCommand("setDemoMode;" + (isDemo != 0 ? "1" : "0")) ? 1 : 0;
    }

    @Override
    public int setParameter(int index, float value) {
        return setParameter(index, value, true);
    }

    @Override
    public int setParameter(int index, float value, Boolean updateParam) {
        // With updateParam true, the local Param takes the value before sending and keeps it even
        // when the send fails. The command looks like "setParameter;2;0.250000".
        if (updateParam)
            Param.get(index).setNormalized(value);
        return sendCommand(String.format(Locale.US, "setParameter;%d;%f", index, value)) ? 1 : 0;
    }

    @Override
    public int setProcessingMode(int mode) {
        return sendCommand("setProcessingMode;" + mode) ? 1 : 0;
    }

    @Override
    public int setProfilingFlag(int flag) {
        return 0;
    }

    @Override
    public int setVolume(float volume) {
        if (!lifecycleManaged)
            return 1;
        return sendCommand("volume;" + volume) ? 1 : 0;
    }

    @Override
    public int startRecording(String fileName) {
        return sendCommand("startRecording;" + fileName) ? 1 : 0;
    }

    @Override
    public int stopRecording() {
        return sendCommand("stopRecording") ? 1 : 0;
    }
}
