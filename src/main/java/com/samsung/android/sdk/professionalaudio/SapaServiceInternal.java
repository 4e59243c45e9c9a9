/*
 * Bridges Java callers to a native audio service. A lazily created singleton sends JSON control
 * commands and client lifecycle calls through static native methods, and it receives native
 * callbacks through postEventFromNative and postDataEventFromNative. Those callbacks are re-posted
 * to an EventHandler on a Looper thread, which dispatches them by message code to per-client
 * listeners. The listeners live in maps keyed by processor object id, and each map is guarded by
 * its own lock object. Most commands go through execute, where a command object builds the JSON
 * and wraps the native reply in a result whose result() reports success.
 */
package com.samsung.android.sdk.professionalaudio;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sapa library internal interface for Sapa engine controlling.
 *
 * <p>
 * Updated application needs to send Sapa engine control message to native
 * service. This interface provides Sapa engine control.
 */

@SuppressLint({ "UseSparseArrays", "UseValueOf" })
final class SapaServiceInternal {

  private static final String TAG = "SapaServiceFramework";

  static final String VERSION = "ProfessionalAudio_v2.1.1";
  static final int API_LEVEL = 1;
  static final int MAJOR_VERSION_NUMBER = 2;
  static final int MINOR_VERSION_NUMBER = 1;
  static final int PATCH_VERSION_NUMBER = 1;
  // Evaluates to 2 * 1000 + 1 * 100 + 1 = 2101.
  static final int SDK_VERSION_NUMBER = MAJOR_VERSION_NUMBER * 1000 + MINOR_VERSION_NUMBER * 100 + PATCH_VERSION_NUMBER;

  // Written only inside the synchronized getInstance, so at most one instance is created per class
  // loader.
  private static volatile SapaServiceInternal mInstance;

  private int mNativeContext ;

  private EventHandler mEventHandler;

  // Each listener map pairs with the lock declared after it, and the handler thread reads these
  // maps under the same locks.
  private Map<Integer, SapaProcessor.MessageListener> mClientMessageListener = new HashMap<Integer, SapaProcessor.MessageListener>();
  private Object mClientMessageListenerLock = new Object();

  // Holds the processors that registered successfully. Presence of an id here is the success
  // marker that register's cleanup blocks test.
  private Map<Integer, SapaProcessor> mClient = new HashMap<Integer, SapaProcessor>();
  private Object mClientLock = new Object();
	
  private Map<Integer, SapaProcessor.StatusListener> mClientStatusListener = new HashMap<Integer, SapaProcessor.StatusListener>();
  private Object mClientStatusListenerLock = new Object();
    
  private Map<Integer, SapaProcessor.AudioDeviceControlListener> mClientAudioDeviceControlListener = new HashMap<Integer, SapaProcessor.AudioDeviceControlListener>();
  private Object mClientAudioDeviceControlListenerLock = new Object();
  
  static final int RETURN_OK = 0;
  static final int RETURN_ERROR = 1;
  static final int RETURN_SUPPORT = 2;
  static final int RETURN_NOT_SUPPORT = 3;
	
  // Uses the calling thread's Looper if it has one, otherwise the main Looper, so listener
  // callbacks run on that thread. If mEventHandler stays null, posted native events are silently
  // dropped.
  private SapaServiceInternal() {
    Looper looper;
    if ((looper = Looper.myLooper()) != null) {
      mEventHandler = new EventHandler(this, looper);
    } else if ((looper = Looper.getMainLooper()) != null) {
      mEventHandler = new EventHandler(this, looper);
    } else {
      mEventHandler = null;
    }
  }
	
	// Synchronized on the instance, so command round trips through execute never overlap. Methods
	// that call native_sendControlCommand directly do not take this lock.
	private synchronized ApaCommandResult execute(ApaCommand command) {

		String result = native_sendControlCommand(command.toJsonString());
		
		return command.newResult(result);

	}
	
	private native static String native_sendControlCommand(String str);
	private native static int native_newClient(String str);
	private native static int native_attachService(String str);
	private native static int native_deleteClient(String str);
	private native static int native_detachService(String str, boolean b);
	private native static int native_isServiceAttached();
	private native static int native_isAPILevelAllowed(int api_level);
	static native int native_getTargetAPILevel();
	private final native int native_setup(Object sapa_this, String clientName, int clientId);
	private final native void native_release(int clientId);

	// The native check returns 0 when the level is allowed, and any other value counts as
	// incompatible.
	static boolean isAPILevelAllowed() {		
		if (native_isAPILevelAllowed(API_LEVEL) != 0) {
			Log.e(TAG, "Your SapaService API is NOT compatible with TARGET. Pelease check the SDK version");
			return false;
		}
		return true;
	}

	static int getApiLevel() {
		return API_LEVEL;
	}

	static String getVersion() {
		return VERSION;
	}

	// Logs the version string on every call, not only on first creation.
	static synchronized SapaServiceInternal getInstance() {
		if (mInstance == null) {
			mInstance = new SapaServiceInternal();
		}
		Log.i(TAG, VERSION);
		return mInstance;
	}

	// Probes levels from 10 down to 1 and returns the highest one the native side accepts. For
	// example, if 3 is the highest allowed, levels 10 to 4 fail and 3 is returned. If none is
	// accepted the loop ends and 1 is still returned.
	static int getFrameworkVersionCode() {
		for (int i = 10; i > 0; i--) {
			if (native_isAPILevelAllowed(i) == 0) {
				return i;
			}
		}
		return 1;
	}

	// Expects the WeakReference that register passes to native_setup. A null reference, a
	// non-WeakReference, or a reference whose instance was already collected causes the event to
	// be logged and dropped.
	private static void postEventFromNative(Object sapa_ref, int what, int arg1, int arg2, Object obj) {

	  if (sapa_ref == null){
	    Log.v(TAG, "SapaService postEventFromNative object reference is null");
	    return;
	  }
		
	  SapaServiceInternal service = null;

	  if (sapa_ref instanceof WeakReference<?>) {
      if (((WeakReference<?>)sapa_ref).get() instanceof SapaServiceInternal){
        service = (SapaServiceInternal)((WeakReference<?>)sapa_ref).get();
      }
    }

    if (service == null){
      Log.v(TAG, "SapaService postEventFromNative object is null");
      return;
    }
      
    if (service.mEventHandler != null) {
      // Hands the event to the Looper thread, so listeners never run on the native caller's
      // thread.
      Message message = service.mEventHandler.obtainMessage(what, arg1, arg2, obj);
      service.mEventHandler.sendMessage(message);
    }
    
	}
	
	// Same dispatch as postEventFromNative, except the payload buffer is copied before posting.
	private static void postDataEventFromNative(Object sapa_ref, int what, int arg1, int arg2, ByteBuffer buf) {

	  if (sapa_ref == null){
	    Log.v(TAG, "SapaService postEventFromNative object reference is null");
	    return;
    }
	  
	  SapaServiceInternal service = null;

    if (sapa_ref instanceof WeakReference<?>) {
      if (((WeakReference<?>)sapa_ref).get() instanceof SapaServiceInternal){
        service = (SapaServiceInternal)((WeakReference<?>)sapa_ref).get();
      }
    }

    if (service == null) {
      Log.v(TAG, "SapaService postEventFromNative object is null");
      return;
    }

    if (service.mEventHandler != null) {

      // Copies the remaining bytes of the native buffer into a new direct buffer of the same
      // capacity, so the handler gets its own copy. flip then sets the limit to the bytes copied
      // and the position to 0. For example, a 64-byte buffer at position 0 yields a copy with
      // position 0 and limit 64.
      ByteBuffer buf_cb = ByteBuffer.allocateDirect(buf.capacity());
      buf_cb.put(buf);
      ((Buffer) buf_cb).flip();

      Message message = service.mEventHandler.obtainMessage(what, arg1, arg2, buf_cb);
      service.mEventHandler.sendMessage(message);
    }
	}
	
  // Non-static inner class that reads the outer instance's listener maps directly.
  @SuppressLint("HandlerLeak")
  private class EventHandler extends Handler {

    public EventHandler(SapaServiceInternal sapa, Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      int clientId;

      // In every handled case arg2 carries the client id used as the map key.
      switch (msg.what) {
      case 1122: // data received
        clientId = msg.arg2;
        // The listener runs while the lock is held, so a concurrent setClientMessageListener waits
        // until the callback returns.
        synchronized (mClientMessageListenerLock) {
          SapaProcessor.MessageListener cb = mClientMessageListener.get(clientId);

          if (cb != null) {
            ByteBuffer temp = (ByteBuffer) msg.obj;
            cb.onDataReceived(msg.arg1, temp);
          }
        }
        break;
      case 0: // message received
        clientId = msg.arg2;
        synchronized (mClientMessageListenerLock) {
          SapaProcessor.MessageListener cb = mClientMessageListener.get(clientId);
          if (cb != null) {
            // Calls toString on obj, so this case requires a non-null payload.
            cb.onMessageReceived(msg.arg1, msg.obj.toString());
          }
        }
        break;
        case 1123: // audio device changed
          clientId = msg.arg2;
          synchronized (mClientAudioDeviceControlListenerLock) {
            SapaProcessor.AudioDeviceControlListener cb = mClientAudioDeviceControlListener.get(clientId);

            if (cb != null) {
              int result = msg.arg1;

              // An arg1 of zero reports the USB device as disabled, and any other value reports it
              // as enabled.
              if (result == 0) {
                cb.onControlChanged(SapaService.AUDIO_DEVICE_USB, SapaService.STATUS_DISABLED);
              } else {
                cb.onControlChanged(SapaService.AUDIO_DEVICE_USB, SapaService.STATUS_ENABLED);
              }
            }
          }
          break;
      case 100: // client disconnected
        clientId = msg.arg2;
        synchronized (mClientStatusListenerLock) {
          SapaProcessor.StatusListener cb = mClientStatusListener.get(clientId);
          if (cb != null) {
            cb.onKilled();
          }
        }
        break;
        // Unknown codes are only logged, and no listener is called.
        default:
          Log.e(TAG, "Unknown message type " + msg.what);
          break;
      }
    }
  }
	
	static native int native_isFeatureSupport(int i);
	
	static native String native_getJackClientName(String label, String id, int i);
	
	static native int native_sendCommand(int objectId, String str);

  static native ByteBuffer native_request(int type, String clientName,
      long latency, long sampleRate);

  static native int native_sendStream(int objectId, String clientName, ByteBuffer io_values, int bufferLengt);

	// put replaces any earlier listener for the id. Storing null makes the handler skip that
	// client.
	void setClientAudioDeviceControlListener(Integer clientID, SapaProcessor.AudioDeviceControlListener deviceControlListener) {
		synchronized (mClientAudioDeviceControlListenerLock) {
			mClientAudioDeviceControlListener.put(clientID, deviceControlListener);
		}
	}

  boolean setAudioUSBDeviceAttached(boolean deviceAttached) {

    // Returns the command result's success flag.
    return execute(new ApaUpdateUsbDeviceInfoCommand().setAttached(deviceAttached)).result();

  }

  boolean isAudioUSBDeviceAttached() {
    return execute(new ApaIsAudioUsbDeviceAttachedCommand()).result();
  }

	final void setClientMessageListener(Integer clientId, SapaProcessor.MessageListener messageListener) {
		synchronized (mClientMessageListenerLock) {
			mClientMessageListener.put(clientId, messageListener);
		}
	}
	
  void setClientStatusListener(Integer clientId, SapaProcessor.StatusListener statusListener) {
    synchronized (mClientStatusListenerLock) {
      mClientStatusListener.put(clientId, statusListener);
    }
  }

  // Sends the command directly, bypassing execute. A value matching none of the three constants
  // sends nothing, and the native reply is ignored.
  void setGlobalLatencySettingValueChanged(int value) {
    if (value == SapaService.Settings.DEFAULT_LATENCY_HIGH) {
      native_sendControlCommand("[{\"command\":\"global_latency_setting_value_changed_high\"}]");
    } else if (value == SapaService.Settings.DEFAULT_LATENCY_MID){
      native_sendControlCommand("[{\"command\":\"global_latency_setting_value_changed_mid\"}]");
    } else if (value == SapaService.Settings.DEFAULT_LATENCY_LOW) {
      native_sendControlCommand("[{\"command\":\"global_latency_setting_value_changed_low\"}]");
    }
    return;
  }

  // Values other than the two constants send nothing.
  void setGlobalUSBSettingValueChanged(int value) {
    if (value == SapaService.Settings.USB_USE_ANDROID) {
      native_sendControlCommand("[{\"command\":\"global_usb_setting_value_changed_android\"}]");
    } else if (value == SapaService.Settings.USB_USE_SAPA) {
      native_sendControlCommand("[{\"command\":\"global_usb_setting_value_changed_sapa\"}]");
    }
    return;
  }

  public boolean isStarted() {
    // The native side returns 0 when the service is attached.
    return (native_isServiceAttached() == 0);
  }

  // Returns true whatever the native reply is.
  public boolean setPowerSavingEnabled(boolean isEnabled) {
    if (isEnabled == true) {
      native_sendControlCommand("[{\"command\":\"pause_audio_path\"}]");
    } else {
      native_sendControlCommand("[{\"command\":\"resume_audio_path\"}]");
    }
    return true;
  }

  boolean setUseUSBEnabled(boolean isEnabled) {
    if (isEnabled == true) {
      native_sendControlCommand("[{\"command\":\"use_usb_device\"}]");
    } else {
      native_sendControlCommand("[{\"command\":\"dont_use_usb_device\"}]");
    }
    return true;
  }
	
	void printRegisteredClientList() {
		Log.d(TAG, "******** SapaProcessor list ********");

		// The lock is held while logging, so register and unregister wait until the listing
		// finishes.
		synchronized (mClientLock) {
		Iterator<Integer> i = mClient.keySet().iterator();

		while (i.hasNext()) {
			Integer key = i.next();
			Log.d(TAG, mClient.get(key).getName());
		}
		}
		Log.d(TAG, "************************************");
	}
	
  // Null or empty port names are rejected before any native call. A failed command is turned into
  // an AndroidRuntimeException.
  public void connect(SapaPortConnection connection) {
    if (connection==null || connection.getSourcePortName()==null || connection.getDestinationPortName()==null
        || connection.getSourcePortName().equals("") || connection.getDestinationPortName().equals("")) {
      throw new AndroidRuntimeException("Error during disconnect a port connection - invalid parameter");
    }

    if (!execute(new ApaConnectCommand().put(connection.getSourcePortName(), connection.getDestinationPortName())).result()) {
      throw new AndroidRuntimeException("Error during connect between " + connection.getSourcePortName() + " and "
          + connection.getDestinationPortName());
    }
  }

  public void disconnect(SapaPortConnection connection) {
    if (connection==null || connection.getSourcePortName()==null || connection.getDestinationPortName()==null
        || connection.getSourcePortName().equals("") || connection.getDestinationPortName().equals("")) {
      throw new AndroidRuntimeException("Error during disconnect a port connection - invalid parameter");
    }

    if (!execute(new ApaDisconnectCommand().put(connection.getSourcePortName(), connection.getDestinationPortName())).result()) {
      throw new AndroidRuntimeException("Error during disconnect between " + connection.getSourcePortName() + " and "
          + connection.getDestinationPortName());
    }
  }

  public void disconnectAllConnection() {
    execute(new ApaDisconnectAllCommand());
  }
  
  // Fetches the port list before the connection list so it can resolve each endpoint name to a
  // SapaPort.
  public List<SapaPortConnection> getAllConnection() {

    List<SapaPortConnection> connections = new ArrayList<SapaPortConnection>();

    final List<SapaPort> sapaPorts = getAllPort();

    ApaGetAllConnectionsCommandResult result = (ApaGetAllConnectionsCommandResult) execute(new ApaGetAllConnectionsCommand());

    if (result.result()) {

      final List<ApaGetAllConnectionsCommandResult.OneConnection> oneConnections = result.getConnections();

      if (oneConnections != null) {
        for (ApaGetAllConnectionsCommandResult.OneConnection connection : oneConnections) {

          final String from = connection.getInput();
          final String to = connection.getOutput();

          SapaPort fromPort = null;
          SapaPort toPort = null;

          // Matches by full name. If no port matches, that endpoint stays null in the connection.
          // If several ports share a name, the last one in the list wins.
          for (SapaPort port : sapaPorts) {
            if (port.getFullName().contentEquals(from)) {
              fromPort = port;
            }
            if (port.getFullName().contentEquals(to)) {
              toPort = port;
            }
          }

          connections.add(new SapaPortConnection(fromPort, toPort));

        }
      }

    }
    return connections;
  }
  
	// Returns null when no context is available, and otherwise builds a new PluginManager on each
	// call.
	List<SapaPluginInfo> getAllPlugin() {
		if (Sapa.getContext() == null) {
			return null;
		} else {
			PluginManager pluginManager = new PluginManager(Sapa.getContext());
			return pluginManager.getPluginList();
		}
	}
	
  public List<SapaPort> getAllPort() {

    List<SapaPort> ports = new ArrayList<SapaPort>();

    ApaGetPortsCommandResult result = (ApaGetPortsCommandResult) execute(new ApaGetPortsCommand());

    if (result.result()) {

      final List<ApaGetPortsCommandResult.OnePort> onePorts = result.getPorts();

      if (onePorts != null) {

        for (ApaGetPortsCommandResult.OnePort onePort : onePorts) {
          // A MIDI flag maps to 2 and other ports to 1. An input flag maps to 1 and other ports to
          // 2. For example, an input MIDI port becomes SapaPort(name, 2, 1).
          ports.add(new SapaPort(onePort.getPort(), onePort.isMidiPort()?2:1,
              onePort.isInputPort()?1:2));
        }
      }
    }

    return ports;
  }

  // Returns null when the service is not attached or the command fails. Otherwise the USB control
  // value comes from a separate settings round trip and overwrites the one in the parameters.
  public SapaService.Parameters getParameters() {

    if (!isStarted()) {
      return null;
    }

    ApaGetParametersCommandResult result = (ApaGetParametersCommandResult) execute(new ApaGetParametersCommand());

    SapaService.Parameters parameters = null;

    if (result.result()) {
      parameters = result.getParameters();
      if (parameters != null) {
        SapaService.Settings settings = getSettings();
        if (settings != null) {
          parameters.setUSBAudioControl(settings.getUSBControl());
        }
      }
    }

    return parameters;

  }

  // Returns null if the settings command reports failure.
  public SapaService.Settings getSettings() {

    ApaGetSettingsCommandResult result = (ApaGetSettingsCommandResult) execute(new ApaGetSettingsCommand());

    SapaService.Settings settings = null;
    
    if (result.result()) {
      settings = result.getSettings();
    }

    return settings;

  }

  // A null processor is ignored. Registration creates the native client, runs native setup,
  // initializes the processor and records it. The two finally blocks undo the native steps
  // whenever the processor did not get recorded.
  public void register(final SapaProcessor sapaProcessor, boolean isPowerSavingEnabled) throws InstantiationException {

    if (sapaProcessor == null) {
      return;
    }

    if (!isStarted()) {
      // A processor that reports isJamMonitor may register before the service is started.
      if (!sapaProcessor.isJamMonitor()) {
        throw new InstantiationException("SapaService is not started yet");
      }
    }

    synchronized (mClientLock) {

      // A duplicate id returns without any native call.
      if (mClient.containsKey(sapaProcessor.getObjectId())) {
        // client is already registered
        return;
      }

      final String clientName = sapaProcessor.getName();

      // A non-zero return means the client was not created, and no cleanup is needed yet.
      if (native_newClient(clientName) != 0) {
        throw new InstantiationException("error in createClient : fail to fork new process");
      }

      try {

        // Passes a weak reference so the native side does not keep this instance alive.
        // postEventFromNative later receives this same reference.
        if (native_setup(new WeakReference<SapaServiceInternal>(this), clientName, sapaProcessor.getObjectId()) != 0) {
          throw new InstantiationException("fail to connect with the processing module process");
        }

        try {

          // The reference count is raised before init and lowered again if init fails.
          sapaProcessor.incRef();

          if (!sapaProcessor.init()) {
            sapaProcessor.decRef();
            throw new InstantiationException("fail to initialize the processing module");
          }

          if (sapaProcessor.getStatusListener() != null) {
            setClientStatusListener(sapaProcessor.getObjectId(), sapaProcessor.getStatusListener());
          }

          mClient.put(sapaProcessor.getObjectId(), sapaProcessor);

          if(!isPowerSavingEnabled) {
            setPowerSavingPermissionEnabled(sapaProcessor, false);
          } else {
            setPowerSavingPermissionEnabled(sapaProcessor, true);
          }

        } finally {
          // Runs first on failure, releasing the native setup before the outer block deletes the
          // client.
          if (!mClient.containsKey(sapaProcessor.getObjectId())) {
            native_release(sapaProcessor.getObjectId());
          }
        }

      } finally {
        // Reached on every exit path, but it deletes the native client only when the processor was
        // not recorded.
        if (!mClient.containsKey(sapaProcessor.getObjectId())) {
          if (native_deleteClient(clientName) != 0) {
            Log.e(TAG, " fail to kill the processing module process");
          }
        }
      }

    }
  }
  
  // Builds a JSON array of single-key objects, such as
  // [{"command":"setpowersavingpermissionenabled"},{"clientname":name},{"isrunning":"true"},{"isenabled":"false"}].
  // Flags are sent as the strings "true" and "false". A JSONException leaves the result false.
  private boolean setPowerSavingPermissionEnabled(final SapaProcessor sapaProcessor, boolean isPowerSavingEnabled) {

    boolean bResult = false;

    try {
      JSONArray jsonCommand = new JSONArray().put(new JSONObject().put("command", "setpowersavingpermissionenabled"))
              .put(new JSONObject().put("clientname", sapaProcessor.getName()))
              .put(new JSONObject().put("isrunning","true"));

      if (isPowerSavingEnabled) {
        jsonCommand.put(new JSONObject().put("isenabled", "true"));

      } else {
        jsonCommand.put(new JSONObject().put("isenabled", "false"));

      }

      final String result = native_sendControlCommand(jsonCommand.toString());

      // Wraps the raw reply in the base result type to read its success flag.
      bResult = (new ApaCommandResult(result)).result();

    } catch (JSONException e) {
    }

    return bResult;

  }

  // This and the transport setters below ignore the command result.
  public void setSettings(SapaService.Settings settings) {

    execute(new ApaSetSettingsCommand(settings));

  }

  public void setTransportFrame(int frames) {

    execute(new ApaSetTransportFrameCommand(frames));

  }

  public void setTransportPosition(int b_bar, int b_beat, int b_tick) {

    execute(new ApaSetTransportPositionCommand().setBar(b_bar).setBeat(b_beat).setTick(b_tick));

  }

  public void setTransportTimeout(double msec) {
    execute(new ApaSetTransportTimeoutCommand(msec));
  }

  public void start(int throughputIdleLimit) {
    // The idle limit is sent as a decimal string. A non-zero return throws.
    if (native_attachService(Integer.toString(throughputIdleLimit)) != 0) {
      throw new AndroidRuntimeException("Fail to start jack daemon");
    }
  }

  public void startTransport() {
    execute(new ApaStartTransportCommand());
  }

  public void stop(boolean onlyjackd) {
    // Does nothing without a context. The package name and the onlyjackd flag are passed through
    // unchanged.
    if (Sapa.getContext() != null) {
      native_detachService(Sapa.getContext().getPackageName(), onlyjackd);
    }
  }

  public void stopTransport() {
    execute(new ApaStopTransportCommand());
  }

  // Ignores null and ids that are not registered.
  public void unregister(final SapaProcessor sapaProcessor) {

    if (sapaProcessor == null) {
      return;
    }

    synchronized (mClientLock) {
      if (mClient.containsKey(sapaProcessor.getObjectId())) {
        mClient.remove(sapaProcessor.getObjectId());
        // Balances the incRef taken in register.
        sapaProcessor.decRef();
        final String clientName = new String(sapaProcessor.getName());

        // Native release happens only when the framework reports a level below 4. This probes the
        // native side on each call.
        if (getFrameworkVersionCode() < 4) {
          native_release(sapaProcessor.getObjectId());
        }

        // The return value of the client deletion is not checked.
        native_deleteClient(clientName);
      }
    }

  }

}
