/*
 * Android service that hosts one audio processor per Sapa host instance. onStartCommand handles
 * activating and deactivating intents. Activations that arrive before the Sapa connection is up
 * are queued and flushed in onServiceConnected. Each activation creates a SapaHeatEngine, restores
 * the patch stored in the instance's configuration and registers the instance as active. One
 * instance at a time is current: its processor is reported to the EngineListener, and saveCurrent
 * writes it back into that instance's configuration.
 */
package com.zenravan.heatengine;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zenravan.heat.AppController;
import com.zenravan.heat.Param;
import com.zenravan.heat.PresetManager;
import com.samsung.android.sdk.professionalaudio.SapaProcessor;
import com.samsung.android.sdk.professionalaudio.app.SapaAppInfo;
import com.samsung.android.sdk.professionalaudio.app.SapaAppService;
import com.samsung.android.sdk.professionalaudio.app.SapaConnectionNotSetException;
import com.samsung.android.sdk.professionalaudio.app.SapaServiceConnectListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Background service that manages the Sapa connection and one processor per Sapa instance.
 */
public class HeatBgService extends Service implements SapaServiceConnectListener
{
	public interface EngineListener
	{
		void onProcessorChanged(IheatEngine processor);
	}

	/**
	 * Ties a processor's kill notification to the instance it serves, so handleKilled can look
	 * that instance up by id and deactivate it.
	 */
	private class InstanceKillListener implements SapaProcessor.StatusListener
	{
		final String instanceId;

		public InstanceKillListener(String instanceId)
		{
			this.instanceId = instanceId;
		}

		@Override
		public void onKilled()
		{
			handleKilled(instanceId);
		}
	}

	/**
	 * Set in onCreate and cleared in shutdown, so getInstance returns null while no service is
	 * alive.
	 */
	private static HeatBgService instance = null;
	public static HeatBgService getInstance()
	{
		return instance;
	}

	private IBinder binder;

	private EngineListener listener;

	private SapaAppService appService;

	/**
	 * Null until connect runs, then false until onServiceConnected sets it; disconnectAll resets
	 * it to false.
	 */
	private Boolean connected;
	/**
	 * Activation requests received before the connection came up, drained in onServiceConnected.
	 */
	private List<SapaAppInfo> pendingInfos = new ArrayList<SapaAppInfo>();
	private SapaAppInfo currentInfo;
	/**
	 * Keyed by instance id like processors; an instance enters both maps only once its processor
	 * is ready.
	 */
	private HashMap<String, SapaAppInfo> activeInfos = new HashMap<String, SapaAppInfo>();
	private HashMap<String, SapaHeatEngine> processors = new HashMap<String, SapaHeatEngine>();
	/**
	 * Processor of currentInfo, or null; setCurrentInfo compares it by reference to decide whether
	 * the listener is told.
	 */
	private SapaHeatEngine currentProcessor;

	private Boolean saveConfiguration(SapaAppInfo info, IheatEngine engine)
	{
		if ((info == null) || (engine == null))
		{
			Log.d("HeatBgService", "Sapa App Info or Engine is not valid, unable to save preset");
			return false;
		}

		if (!AppController.getInstance().isLicensed())
			return false;

		float[] params = engine.getParameters();

		if (params == null || params.length < 1)
		{
			Log.e("HeatBgService", "Unable to retrieve parameters from engine");
			return false;
		}

		// denormalize parameter
		for(int i = 0; i < params.length; ++i)
		{
			// Each engine value is mapped through the Param at the same index before it goes into
			// the preset.
			params[i] = Param.get(i).denormalize(params[i]);
		}
		
		JSONObject obj = PresetManager.buildPresetObject(params, engine.getParamsVersion(), "Sapa", "Sapa", PresetManager.getCurrentPresetId());
		
		if (obj == null)
		{
			Log.d("HeatBgService", "Unable to retrieve patch, unable to save");
			return false;
		}

		Bundle configuration = new Bundle();
		// Stored under the key that loadConfiguration reads when the instance is activated again.
		configuration.putString("SapaPatch", obj.toString());
		Log.d("HeatBgService", "Storing configuration");

		info.setConfiguration(configuration);

		try
		{
			Log.d("HeatBgService", "Notifying about Sapa App Info change");
			// Without a Sapa connection this throws, and the save reports failure.
			appService.changeAppInfo(info);

		} catch (SapaConnectionNotSetException e)
		{

			Log.e("HeatBgService", "Unable to change Sapa App Info: " + e.toString());
			return false;
		}

		return true;
	}

	private void handleKilled(String instanceId)
	{
		SapaAppInfo info = activeInfos.get(instanceId);
		if (info != null)
		{
			// the instance was killed, free its resources
			deactivateInstance(info);
		}
	}

	private SapaHeatEngine createProcessor(String instanceId)
	{
		SapaHeatEngine proc = new SapaHeatEngine(this, new InstanceKillListener(instanceId), false);

		// An unready processor is destroyed here, so callers get either a ready processor or null
		// and have nothing to clean up.
		if (!proc.isReady())
		{
			Log.e("HeatBgService", "Failed to create Sapa processor for instance " + instanceId + ", probably not supported");
			proc.destroy();
			proc = null;
		}

		return proc;
	}

	private Boolean loadConfiguration(SapaAppInfo info, IheatEngine engine)
	{
		if (!AppController.getInstance().isLicensed())
			return false;

		Bundle configuration = info.getConfiguration();

		if (configuration == null)
		{
			Log.e("HeatBgService", "Sapa App Info has no configuration");
			return false;
		}
		else if (!configuration.containsKey("SapaPatch"))
		{
			Log.e("HeatBgService", "Sapa App Info config has no patch inside");
			return false;
		}

		final String patch = configuration.getString("SapaPatch");
		Log.d("HeatBgService", "Attempting to load preset " + patch);
		if (patch == null || patch.length() <= 0)
		{
			Log.e("HeatBgService", "Cannot load patch because patch is empty");
			return false;
		}

		Boolean success = PresetManager.loadPresetFromJson(patch, engine);
		if (!success)
			Log.d("HeatBgService", "Unable to load Preset, engine returned error");
		return success;
	}

	private void activateInstance(SapaAppInfo info)
	{
		SapaHeatEngine proc = null;
		try {
			String instanceId = info.getApp().getInstanceId();

			Log.d("HeatBgService", "Activating instance " + instanceId);

			proc = createProcessor(instanceId);
			if (proc != null) {
				// The result is not checked: an instance whose stored patch fails to load is still
				// activated.
				loadConfiguration(info, proc);
				// The info takes its port from the new processor before it is announced with
				// addActiveApp.
				info.setPortFromSapaProcessor(proc.sapaProcessor);
				appService.addActiveApp(info);
				activeInfos.put(info.getApp().getInstanceId(), info);
				// Checked before the put: the instance activated while no other processor exists
				// becomes current, and later activations do not replace it.
				Boolean useAsCurrentInfo = processors.isEmpty(); // first flushed instance is current one
				processors.put(instanceId, proc);
				if (useAsCurrentInfo)
					setCurrentInfo(info);
			}
		} catch (InvalidParameterException e)
		{
			e.printStackTrace();

			Log.e("HeatBgService", "Instance could not be added to active list, invalid parameter: " + e.toString());
		} catch (SapaConnectionNotSetException e)
		{
			e.printStackTrace();

			Log.e("HeatBgService", "Instance could not be added to active list because connection has not been established: " + e.toString());
		} finally {
			// A processor created but not stored in processors before an exception is owned by
			// nothing, so it is destroyed here; stored ones are left to destroyProcessor.
			if ((proc != null) && !processors.containsValue(proc))
				proc.destroy(); // not added: free its processor
		}
	}

	private void deactivateInstance(SapaAppInfo info)
	{
		String instanceId = info.getApp().getInstanceId();

		Log.d("HeatBgService", "Deactivating instance " + instanceId);

		// Clearing current first means the listener receives null before the engine it held is
		// destroyed below.
		if ((currentInfo != null) && currentInfo.getApp().getInstanceId().equals(instanceId))
			setCurrentInfo(null); // deactivating current instance
		activeInfos.remove(instanceId);
		// Also drops the info from the queue, for a deactivation that arrives before the
		// connection was established.
		pendingInfos.remove(info);

		try
		{
			// A connection failure is only logged; the processor is still destroyed below.
			appService.removeFromActiveApps(info.getApp());
		} catch (SapaConnectionNotSetException e)
		{
			e.printStackTrace();

			Log.e("HeatBgService", "Connection problem while deactivating " + instanceId + " " + e.toString());
		}

		destroyProcessor(instanceId);
	}

	private void setCurrentInfo(SapaAppInfo info)
	{
		currentInfo = info;
		SapaHeatEngine proc = null; // an instance without a processor has none to save or show
		if (currentInfo != null)
		{
			String instanceId = info.getApp().getInstanceId();
			proc = processors.get(instanceId);
		}
		// The listener hears only real changes, so switching from null to null or to the same
		// processor sends nothing.
		if (currentProcessor != proc) {
			currentProcessor = proc;
			if (listener != null)
				listener.onProcessorChanged(proc);
		}
	}

	public void handleIntent(Intent intent)
	{
		// The intent's app info becomes current; if no processor exists for its instance id, the
		// current processor becomes null.
		if (intent != null)
			setCurrentInfo(SapaAppInfo.getAppInfo(intent));
	}

	private void destroyProcessor(String instanceId)
	{
		SapaHeatEngine proc = processors.get(instanceId);
		if (proc != null) {
			Log.d("HeatBgService", "Destroying processor for instance " + instanceId);
			proc.destroy();
			processors.remove(instanceId);
			// Keeps currentProcessor from referring to a destroyed engine; the listener is not
			// notified from here.
			if (currentProcessor == proc)
				currentProcessor = null;
		}
	}

	private void shutdown()
	{
		disconnectAll();
		instance = null;
	}

	/**
	 * Connect to the Sapa framework.
	 */
	private Boolean connect()
	{
		// Does nothing while a service object exists; onStartCommand ignores the result and checks
		// connected instead.
		if (appService != null) // already connected
			return false;

		// Stays false until onServiceConnected, so activations until then are queued.
		connected = false;
		appService = new SapaAppService(this);
		appService.addConnectionListener(this);
		appService.connect();

		return true;
	}

	public void setListener(EngineListener listener)
	{
		// A newly set listener is told the processor in use right away, unless it was already
		// registered or nothing is current; passing null just unregisters.
		if ((listener != null) && (listener != this.listener) && (currentProcessor != null))
			listener.onProcessorChanged(currentProcessor); // a new listener learns the processor in use
		this.listener = listener;
	}

	private void disconnectAll()
	{
		connected = false;

		if (appService != null)
		{
			Log.d("HeatBgService", "Deactivating all instances");
			// iterate over a copy, deactivating removes entries from activeInfos
			Iterator<SapaAppInfo> iter = new ArrayList<SapaAppInfo>(activeInfos.values()).iterator();
			while (iter.hasNext())
			{
				SapaAppInfo current = iter.next();
				deactivateInstance(current);
			}
			Log.d("HeatBgService", "Destroying connection bridge");
			appService.disconnect();
			// Cleared so a later connect builds a fresh service object.
			appService = null;
		}
	}

	public void saveCurrent()
	{

		// Logs and saves nothing when either the current info or processor is null; the result is
		// dropped.
		saveConfiguration(currentInfo, currentProcessor);

	}

	public SapaAppService getAppService()
	{
		return appService;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		Log.d("HeatBgService", "onCreate");
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		Log.d("HeatBgService", "onDestroy");
		// Deactivates every active instance and closes the connection before the superclass
		// teardown.
		shutdown();
		super.onDestroy();
	}

	@Override
	public void onServiceConnected()
	{
		// Queued activations run in arrival order, and the queue is cleared after iteration rather
		// than during it.
		connected = true;

		// flush pending actions
		Iterator<SapaAppInfo> iter = pendingInfos.iterator();
		while (iter.hasNext())
		{
			SapaAppInfo info = iter.next();
			activateInstance(info);
		}
		pendingInfos.clear();
	}

	@Override
	public void onServiceDisconnected()
	{

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("HeatBgService", "onStartCommand, intent = " + (intent != null ? intent.toString() : "null"));
		if (intent != null)
		{
			try
			{
				// Only activating and deactivating states are handled and others are logged;
				// runtime exceptions here are logged instead of ending the service.
				int state = SapaAppInfo.getState(intent);
				Log.d("HeatBgService", "onStartCommand, state = " + state);
				if (state == SapaAppInfo.STATE_ACTIVATING)
				{
					SapaAppInfo info = SapaAppInfo.getAppInfo(intent);
					// Starts the connection on the first activation; later calls do nothing
					// because appService already exists.
					connect();
					if (info != null)
					{
						if (connected)
							activateInstance(info); // connection is established -> instance can be activated
						else
							pendingInfos.add(info); // must wait until connection is established
					}
				} else
				{
					if (state == SapaAppInfo.STATE_DEACTIVATING)
					{
						SapaAppInfo info = SapaAppInfo.getAppInfo(intent);
						deactivateInstance(info);
					} else
					{
						Log.e("HeatBgService", "Unknown start command, state = " + state + ", intent = " + intent.toString());
					}
				}
			} catch (RuntimeException e)
			{
				e.printStackTrace();

				Log.e("HeatBgService", e.toString());
			}
		} else
		{
			Log.w("HeatBgService", "no intent received, nothing to do");
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
