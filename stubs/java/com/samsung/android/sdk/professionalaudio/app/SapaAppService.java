// Stand-in for the Samsung Professional Audio SDK's SapaAppService: the app's connection to the SAPA host, which keeps
// the app's active instances (SapaAppInfos by instance id).
package com.samsung.android.sdk.professionalaudio.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SapaAppService {
    private final List<SapaServiceConnectListener> listeners = new ArrayList<SapaServiceConnectListener>();
    private final Map<String, SapaAppInfo> activeApps = new LinkedHashMap<String, SapaAppInfo>();
    private boolean connected;

    public SapaAppService(Context context) {
    }

    public void addConnectionListener(SapaServiceConnectListener listener) {
        listeners.add(listener);
    }

    /** Connects; the listeners' onServiceConnected runs on the main looper. */
    public void connect() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SapaServiceConnectListener listener : new ArrayList<SapaServiceConnectListener>(listeners))
                listener.onServiceConnected();
        });
    }

    public void disconnect() {
        connected = false;
        activeApps.clear();
    }

    public void addActiveApp(SapaAppInfo info) throws SapaConnectionNotSetException {
        checkConnected();
        activeApps.put(info.getApp().getInstanceId(), info);
    }

    public void removeFromActiveApps(SapaApp app) throws SapaConnectionNotSetException {
        checkConnected();
        activeApps.remove(app.getInstanceId());
    }

    /** Replaces the kept info of an active instance. */
    public void changeAppInfo(SapaAppInfo info) throws SapaConnectionNotSetException {
        checkConnected();
        activeApps.replace(info.getApp().getInstanceId(), info);
    }

    public List<SapaAppInfo> getAllActiveApp() {
        return new ArrayList<SapaAppInfo>(activeApps.values());
    }

    private void checkConnected() throws SapaConnectionNotSetException {
        if (!connected)
            throw new SapaConnectionNotSetException("SapaAppService is not connected");
    }
}
