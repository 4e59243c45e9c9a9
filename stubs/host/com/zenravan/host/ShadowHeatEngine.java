// Stand-in for the native side of com.zenravan.heatengine.heatEngine (libwave.so / libsynthEngine.so): a Robolectric
// shadow answering heatEngine's natives from one SynthEngineStandIn per heatEngine instance. Parameter reports reach
// heatEngine.notifyParametersChanged at once; host list and connection reports are posted to the main looper.
package com.zenravan.host;

import android.os.Handler;
import android.os.Looper;

import com.zenravan.heatengine.heatEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = heatEngine.class, isInAndroidSdk = false)
public class ShadowHeatEngine {
    private static SynthEngineStandIn last;

    private final SynthEngineStandIn engine = new SynthEngineStandIn(new SynthEngineStandIn.Listener() {
        @Override
        public void parametersChanged(int[] ids, float[] values, int count) {
            heatEngine.notifyParametersChanged(ids, values, count);
        }

        @Override
        public void hostsChanged(String hosts) {
            new Handler(Looper.getMainLooper()).post(() -> heatEngine.notifyHostsChanged(hosts));
        }

        @Override
        public void connectionChanged(String host, int port, String name) {
            new Handler(Looper.getMainLooper()).post(() -> heatEngine.notifyConnectionChanged(host, port, name));
        }
    });

    public ShadowHeatEngine() {
        last = engine;
    }

    /** The engine stand-in of the most recently created heatEngine. */
    public static SynthEngineStandIn last() {
        return last;
    }

    @Implementation public int createInstance(int rate, int bufferSize) { return engine.createInstance(rate, bufferSize); }
    @Implementation public int destroyInstance() { return engine.destroyInstance(); }
    @Implementation public int isFullVersion() { return engine.isFullVersion(); }
    @Implementation public int function44() { return engine.function44(); }
    @Implementation public int changeParameter(int param, float value) { return engine.changeParameter(param, value); }
    @Implementation public int canChangeLatency() { return engine.canChangeLatency(); }
    @Implementation public int connectToHostInstance(String host, int port, String name) { return engine.connectToHostInstance(host, port, name); }
    @Implementation public String formatParamValue(int param, float value) { return engine.formatParamValue(param, value); }
    @Implementation public int getParamCount() { return engine.getParamCount(); }
    @Implementation public String getParamEnumStrings() { return engine.getParamEnumStrings(); }
    @Implementation public String getParamGroupNames() { return engine.getParamGroupNames(); }
    @Implementation public String getParamLabels() { return engine.getParamLabels(); }
    @Implementation public float[] getParameters() { return engine.getParameters(); }
    @Implementation public float[] getParamsDefault() { return engine.getParamsDefault(); }
    @Implementation public float[] getParamsMax() { return engine.getParamsMax(); }
    @Implementation public float[] getParamsMin() { return engine.getParamsMin(); }
    @Implementation public float[] getParamsStep() { return engine.getParamsStep(); }
    @Implementation public int getParamsVersion() { return engine.getParamsVersion(); }
    @Implementation public int getRecordedBytes() { return engine.getRecordedBytes(); }
    @Implementation public int killVoicesOnHighCPULoad(int status) { return engine.killVoicesOnHighCPULoad(status); }
    @Implementation public int loadPatch(int paramsVersion, String params) { return engine.loadPatch(paramsVersion, params); }
    @Implementation public int notifyAppInBackground(int inBackground) { return engine.notifyAppInBackground(inBackground); }
    @Implementation public int sendMidi(int byte0, int byte1, int byte2) { return engine.sendMidi(byte0, byte1, byte2); }
    @Implementation public int setBPM(float bpm) { return engine.setBPM(bpm); }
    @Implementation public int setBlockSize(int blockSizeNew) { return engine.setBlockSize(blockSizeNew); }
    @Implementation public int setDemoMode(int isDemo) { return engine.setDemoMode(isDemo); }
    @Implementation public int setProcessingMode(int mode) { return engine.setProcessingMode(mode); }
    @Implementation public int setVolume(float volume) { return engine.setVolume(volume); }
    @Implementation public int startRecording(String fileName) { return engine.startRecording(fileName); }
    @Implementation public int stopRecording() { return engine.stopRecording(); }
}
