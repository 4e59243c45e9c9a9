// Stand-in for the Samsung Professional Audio SDK's SapaProcessor: a client of the SAPA framework whose processing
// (a plug-in module, by default the app's own libwave.so) runs inside the framework. It reaches the framework only
// through native methods (SapaServiceInternal's and its own), which the SAPA framework stand-in answers.
package com.samsung.android.sdk.professionalaudio;

import android.content.Context;
import android.util.AndroidRuntimeException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class SapaProcessor {

	public interface MessageListener {
		void onDataReceived(int tag, ByteBuffer data);

		void onMessageReceived(int tag, String message);
	}

	public interface StatusListener {
		void onKilled();
	}

	public interface AudioDeviceControlListener {
		void onControlChanged(int deviceType, int status);
	}

	private static int sLastObjectId;

	private final int mObjectId;
	private final SapaPluginInfo mPlugin;
	private final StatusListener mStatusListener;
	private int mRefCount;

	/** Loads the plug-in module (package name, module file name) into the client set up under objectId; 0 = ok. */
	private static native int native_init(int objectId, String packageName, String moduleFileName);

	/** Starts the processing of client objectId; 0 = ok. */
	private static native int native_activate(int objectId);

	/** Stops the processing of client objectId; 0 = ok. */
	private static native int native_deactivate(int objectId);

	/** The answer of client objectId to the query key (tag passed through), null when it gives none. */
	private static native ByteBuffer native_queryData(int objectId, String key, int tag);

	/** plugin null = the default plug-in, the app's own module. */
	public SapaProcessor(Context context, SapaPluginInfo plugin, StatusListener statusListener) {
		synchronized (SapaProcessor.class) {
			mObjectId = ++sLastObjectId;
		}
		mPlugin = plugin != null ? plugin : new SapaPluginInfo(PluginManager.DEFAULT_PLUGIN_NAME, 0, "UNKNOWN",
				context.getPackageName(), PluginManager.DEFAULT_PLUGIN_MODULE_FILENAME, null, "");
		mStatusListener = statusListener;
	}

	boolean init() {
		return native_init(mObjectId, mPlugin.getPackageName(), mPlugin.getModuleFileName()) == 0;
	}

	public boolean activate() {
		return native_activate(mObjectId) == 0;
	}

	public boolean deactivate() {
		return native_deactivate(mObjectId) == 0;
	}

	/** Sends a command to the processing module; throws when the framework refuses it. */
	public void sendCommand(String command) {
		if (SapaServiceInternal.native_sendCommand(mObjectId, command) != SapaServiceInternal.RETURN_OK)
			throw new AndroidRuntimeException("SapaProcessor " + getName() + " refused command " + command);
	}

	public ByteBuffer queryData(String key, int tag) {
		return native_queryData(mObjectId, key, tag);
	}

	/** The framework's ports of this client: those whose full name is "<client name>:<port>". */
	public List<SapaPort> getPorts() {
		List<SapaPort> ports = new ArrayList<SapaPort>();
		for (SapaPort port : SapaServiceInternal.getInstance().getAllPort()) {
			if (port.getFullName().startsWith(getName() + ":"))
				ports.add(port);
		}
		return ports;
	}

	public void setMessageListener(MessageListener listener) {
		SapaServiceInternal.getInstance().setClientMessageListener(mObjectId, listener);
	}

	int getObjectId() {
		return mObjectId;
	}

	/** The framework client name: "<plug-in package>_<object id>". */
	public String getName() {
		return mPlugin.getPackageName() + "_" + mObjectId;
	}

	boolean isJamMonitor() {
		return false;
	}

	synchronized void incRef() {
		mRefCount++;
	}

	synchronized void decRef() {
		mRefCount--;
	}

	StatusListener getStatusListener() {
		return mStatusListener;
	}
}
