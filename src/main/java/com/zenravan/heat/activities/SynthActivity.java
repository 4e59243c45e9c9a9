/*
 * Base activity for the synth pages: it ties each page to the shared AppController and engine, and
 * handles the menu, preset saving and loading, and VST host selection. A static counter of resumed
 * pages tells the app and engine when it goes to the background or comes back. A preset id from an
 * opening link is held until the engine exists, then fetched, and the reply is loaded through
 * presetListener. Accelerometer and gyroscope readings become engine parameters once the rotation
 * parameter index is known. Static sensor state is shared by all pages.
 */
package com.zenravan.heat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenravan.heat.AboutDialog;
import com.zenravan.heat.AppController;
import com.zenravan.heat.HostListDialog;
import com.zenravan.heat.LoginDialog;
import com.zenravan.heat.Param;
import com.zenravan.heat.PresetInfo;
import com.zenravan.heat.PresetManager;
import com.zenravan.heat.SavePresetDialog;
import com.zenravan.heat.Settings;
import com.zenravan.heat.Settings.SettingKey;
import com.zenravan.heat.full.R;
import com.zenravan.heatengine.IheatEngine;
import com.zenravan.heatengine.heatEngine;
import com.zenravan.heatengine.ConnectionInfo;
import com.zenravan.webapi.WebInterface;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SynthActivity extends Activity implements SensorEventListener
{
    /**
     * Number of pages between onResume and onStop across the app; moving from 0 to 1 brings the
     * app to the foreground, and moving from 1 to 0 sends it to the background.
     */
    private static int resumeCount = 0;
	private static Boolean debugMode = false;
	private Menu menu;
	/**
	 * Keeps onResume and onStop balanced per instance, so a doubled callback neither counts twice
	 * nor registers the receiver twice.
	 */
	private Boolean resumed = false;
	private ProgressDialog progressDialog = null;
	private HostListDialog hostDialog = null;
	/**
	 * Preset id waiting to be fetched; -1 means none.
	 */
	private int pendingPresetId = -1;

	/**
	 * Last accelerometer values sent, shared by all pages so a page switch doesn't resend
	 * unchanged values.
	 */
	private static final float[] lastAccel = {0f, 0f, 0f};

	// Index of the first rotation parameter, resolved from "Param_RotX"
	private static int rotXParam = 0;

	private SensorManager sensorManager = null;
	private final java.util.ArrayList<Sensor> sensors = new java.util.ArrayList<Sensor>();

    /**
     * Re-applies the synth volume whenever the system reports a volume change; registered in
     * onResume and removed in onStop.
     */
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getAppState() != null)
                getAppState().updateSynthVolume();
        }
    };

	/**
	 * Receives the fetched preset text; the progress dialog is dismissed whatever the outcome.
	 */
	final WebInterface.Callback presetListener = new WebInterface.Callback()
	{
		@Override
		public void onResult(WebInterface.RequestParams r)
		{
			dismissProgress();
			String s = r.response;

			// A reply starting with "ERROR:" is dropped; anything else, even text under six
			// characters, goes to the JSON parser, which shows the invalid-data toast on failure.
			if ((s.length() < 6) || (!s.substring(0, 6).equals("ERROR:")))
				loadPresetJson(s);
		}
	};


	void dismissProgress()
	{
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	
	/**
	 * Reached from onStop when the last resumed page stops; tells the engine with 1 and notifies
	 * the app state.
	 */
	private void onAppBackground()
	{
		if (getEngine() != null)
			getEngine().notifyAppInBackground(1);
		if (getAppState() != null)
			getAppState().onAppBackground();
	}
	

	/**
	 * Reached from onResume when the first page resumes; unlike onAppBackground it assumes the app
	 * state exists, which onCreate ensures.
	 */
	private void onAppForeground()
	{
		if (getEngine() != null)
			getEngine().notifyAppInBackground(0);
        getAppState().onResume(this);
		getAppState().updateSynthVolume();
	}

	
	/**
	 * Needs the engine, so it is tried both in onResume and in onEngineReady. The id is reset
	 * before the reply arrives, so each id is fetched once.
	 */
	private void applyPendingPreset()
	{
		if ((pendingPresetId != -1) && (getEngine() != null)) {
			showProgressById(R.string.loading);
			PresetManager.fetchPresetById(presetListener, pendingPresetId);
			pendingPresetId = -1;		
		}
	}

	/**
	 * Accepts a link whose text contains "preset_get.php" after position 0 and whose id query
	 * value parses as a positive integer. For example ...preset_get.php?id=42 stores 42, while
	 * id=abc parses to 0 and is rejected. Note that the URI is read from getIntent().
	 */
	private Boolean parsePresetIntent(Intent intent)
	{
		if (intent == null)
			return false;
		else {
			Uri data = this.getIntent().getData();
			if (data == null)
				return false;
			else {			
				Log.d("HeatSynthActivity", "got intent uri '" + data + "'");
				if (data.toString().indexOf("preset_get.php") <= 0)
					return false;
				else {
					String id = data.getQueryParameter("id");
					if (id == null)
						return false;
					else {
						int preset_id;
						try {
							preset_id = Integer.parseInt(id);
						} catch (NumberFormatException e) {
							preset_id = 0; // not a preset id
						}
						if (preset_id <= 0)
							return false;
						else {
							pendingPresetId = preset_id;
							return true;
						}
					}
				}
			}
		}
	}
	

	/**
	 * Login and logout items show the opposite login state, and the VST instance item shows only
	 * while hosts are available; called from menu creation and preparation and on login changes.
	 */
	private void updateMenu()
	{
		if(menu != null) {
			for(int i=0;i<menu.size();i++) {
				MenuItem mi = menu.getItem(i);
				if(mi.getItemId() == R.id.mnLogin)
					mi.setVisible(!getAppState().isLoggedIn());
				if(mi.getItemId() == R.id.mnLogout)
					mi.setVisible(getAppState().isLoggedIn());
				if(mi.getItemId() == R.id.mnSelectVSTInstance)
					mi.setVisible(!heatEngine.getAvailHosts().isEmpty());
			}
		}
	}

	/**
	 * Static, so the login prompt appears at most once while the process lives, across all pages.
	 */
	private static Boolean loginPromptShown = false;
	/**
	 * Demo lock wins over everything. Otherwise a user who is not logged in is asked once whether
	 * they are registered, and declining reopens this method with askRegistered false. The result
	 * is always true.
	 */
	private Boolean showSaveDialog(final Context context, final SavePresetDialog.SaveMode mode, final PresetInfo preset, Boolean askRegistered)
	{
	    if (getAppState().isDemoLocked()) {
	        getAppState().showRestrictedDialog();
	        return true;
	    }
	    else
	    if ((askRegistered) && (!loginPromptShown) && (!getAppState().isLoggedIn())) {
	        // Ask if user is a registered member then show login dialog
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.storeonline_loginneeded);
	        builder.setCancelable(false);
	        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	                new LoginDialog(context).show();
	            }
	        });
	        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	                showSaveDialog(context, mode, preset, false);
	            }
	        });
	        builder.create().show();
	        // ask only once per app lifetime
	        loginPromptShown = true;
	        return true;
	    }
	    else {
		SavePresetDialog spd = new SavePresetDialog(context, mode);
		if(preset != null)
			spd.setPreset(preset);
		spd.show();
		return true;
	    }
	}

	Boolean showSaveDialog(Context context, SavePresetDialog.SaveMode mode, PresetInfo preset)
	{
		return showSaveDialog(context, mode, preset, true);
	}

	/**
	 * Returns whether PresetManager accepted the preset; a rejection also shows the invalid-data
	 * toast.
	 */
	Boolean loadPreset(PresetInfo preset)
	{  
		if (PresetManager.loadPreset(preset))
			return true;
		else {
			showInvalidDataError();
			return false;
		}
	}

	
	private void saveNewPreset(MenuItem item)
	{
		showSaveDialog(this, SavePresetDialog.SaveMode.SaveNew, null);
	}


	/**
	 * REORDER_TO_FRONT brings an existing instance of the page forward instead of stacking a new
	 * one.
	 */
	private void openPage(Class<?> c)
	{
		Intent intent = new Intent(getApplicationContext(), c);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	
	/**
	 * Loads the init preset only when the user confirms; the No button just closes the dialog.
	 */
	private void confirmReset(MenuItem item)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.resetquestion);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				PresetManager.loadInitPreset();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();
	}

	
	void showInvalidDataError()
    {
		Toast.makeText(this, "ERROR: Invalid data received", Toast.LENGTH_LONG).show();
    }

	
    /**
     * Dismisses any earlier dialog first, so only one progress dialog is tracked and later
     * dismissed.
     */
    void showProgress(String text)
    {
        dismissProgress();
        progressDialog = ProgressDialog.show(this, "", text);
    }

    private void showProgressById(int id)
    {
    	showProgress(getText(id).toString());
    }

    
    private void loadPresetJson(String s)
    {
		try {
			JSONObject obj = new JSONObject(s);
			// Get patch info from JSON object
			PresetInfo pi = new PresetInfo(obj);
			// load patch
			loadPreset(pi);
		} catch (JSONException e) {
			e.printStackTrace();
			showInvalidDataError();
		}
    }

    
	private void showLoginDialog(MenuItem item)
	{
		LoginDialog ld = new LoginDialog(this);
		ld.show();	
	}

	
	private void logout(MenuItem item)
	{
		getAppState().logout();
	}

	
	private void openPresetBrowser(MenuItem item)
	{
		openPage(PresetBrowser.class);
	}

	
	private void openOptions(MenuItem item)
	{
		Intent intent = new Intent(getApplicationContext(), OptionsActivity.class);
		startActivity(intent);
	}

	
	private void showAbout(MenuItem item)
	{
		AboutDialog ad = new AboutDialog(this);
		ad.show();	
	}

	
	/**
	 * Clears the remembered instance so onHostsChanged won't auto-reconnect to it, then opens the
	 * host list.
	 */
	private void selectVstInstance(MenuItem item)
	{
		// trigger dialog without specifying connection
		Settings.setStringOption(SettingKey.LastVSTInstance, "");
		getEngine().connectToHostInstance("", 0, "");
		hostDialog = new HostListDialog(this);
		hostDialog.show();
	}

	
	static AppController getAppState()
	{
		return AppController.getInstance();
	}
	
	
	/**
	 * Returns null when no app state exists; callers check for null before use.
	 */
	IheatEngine getEngine()
	{
		if (getAppState() != null)
			return getAppState().getEngine();

		return null;
	}

	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	
	
	/**
	 * When this page is the task root, back also destroys the app state before the activity
	 * finishes.
	 */
	@Override
	public void onBackPressed()
	{
		Log.d("HeatSynthActivity", "onBackPressed, isTaskRoot: " + isTaskRoot());
		if (isTaskRoot())
			getAppState().destroy();
		
		super.onBackPressed();
	}
	
	
	public void onBtPageARP(View v)
	{
		openPage(PageArp.class);
	}

	public void onBtPageENV(View v)
	{
		openPage(PageEnv.class);
	}

	public void onBtPageFX(View v)
	{
		openPage(PageFX.class);
	}

	public void onBtPageGlobal(View v)
	{
		openPage(PageGlobal.class);
	}

	public void onBtPageLFO(View v)
	{
		openPage(PageLFO.class);
	}

	public void onBtPageMOD(View v)
	{
		openPage(PageMod.class);
	}

	public void onBtPageOSC(View v)
	{
		openPage(PageOSC.class);
	}

	public void onBtPageVCF(View v)
	{
		openPage(PageFilter.class);
	}


	/**
	 * The app state is created before anything else reads it, because onResume and getEngine
	 * depend on it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// make sure the app state exists before onResume uses it
		if (getAppState() == null)
			new AppController(this, null, getIntent());
		getEngine(); // an engine the SAPA host freed gives way before the controls read the parameters
		
		// Keeps the display on while any synth page is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Registers this page with the engine; onDestroy removes it.
		heatEngine.addHandler(this);
		parsePresetIntent(getIntent());
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (menu != null) {
			this.menu = menu;
			updateMenu();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	protected void onDestroy()
	{
		heatEngine.removeHandler(this);
		super.onDestroy();
	}


	/**
	 * Home acts like back; each known item runs its action and consumes the event, and unknown ids
	 * go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Boolean unhandled = false;
		
		if(item.getItemId() == android.R.id.home)
			onBackPressed();
		else {
			if (item.getItemId() == R.id.mnSave)
				saveNewPreset(item);
			else
			if (item.getItemId() == R.id.mnReset)
				confirmReset(item);
			else
			if(item.getItemId() == R.id.mnLogin)
				showLoginDialog(item);
			else
			if(item.getItemId() == R.id.mnLogout)
				logout(item);
			else
			if (item.getItemId() == R.id.mnLoad)
				openPresetBrowser(item);
			else
		    if (item.getItemId() == R.id.mnOptions)
		    	openOptions(item);
			else
		    if (item.getItemId() == R.id.mnAbout)
		    	showAbout(item);
			else
			if(item.getItemId() == R.id.mnSelectVSTInstance)
				selectVstInstance(item);
			else
				unhandled = true;
		}
		
		if (unhandled)
			return super.onOptionsItemSelected(item);
		else
			return true;
	}


	/**
	 * Pairs with the registration in onResume so sensors stop delivering while the page isn't in
	 * front.
	 */
	@Override
	protected void onPause()
	{
		// Unregister sensors to save battery
		for (Sensor s : sensors)
			sensorManager.unregisterListener(this, s);

		super.onPause();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (menu != null) {
			this.menu = menu;
			updateMenu();
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * attachActivity runs first so the app state knows the current page before foreground handling
	 * uses it.
	 */
	@Override
	protected void onResume()
	{
		getAppState().attachActivity(this);
		
		if (!resumed) {
			resumed = true;

			IntentFilter filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
			registerReceiver(volumeReceiver, filter);

			resumeCount++;
			if (resumeCount == 1)
				onAppForeground();
		}
		else
			Log.d("HeatSynthActivity", "Warning: got resume for activity " + this.getClass().getName() + " twice!");


		super.onResume();
		// Hosts found while another page was in front are handled now, because onHostsChanged
		// ignores calls while the page isn't resumed.
		if (heatEngine.getAvailHosts().size() > 0)
			onHostsChanged(heatEngine.getAvailHosts());

		applyPendingPreset();

		// Register sensors for gesture control
		if (sensorManager == null) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
		}
		for (Sensor s : sensors)
			sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);

		// rotXParam stays 0 until resolved, and onSensorChanged ignores events until then.
		if (rotXParam == 0 && getEngine() != null)
			rotXParam = Param.indexOf("Param_RotX");

		// Show back arrow in ActionBar (API 11+), use version-safe call
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getActionBar() != null)
				getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}


	// Last sent rotation values
	private static final float[] lastSentRotation = {0f, 0f, 0f};

	/**
	 * Per instance, so the first gyro event on each page only records a timestamp and starts
	 * integration from there.
	 */
	private long lastGyroTime = 0;
	private final float[] deltaQuat = {0, 0, 0, 0};
	/**
	 * Accumulated orientation as a quaternion (x, y, z, w), starting at identity; static, so
	 * orientation carries across pages.
	 */
	private static final float[] accumRotation = {0f, 0f, 0f, 1f};

	/**
	 * Accelerometer axes go to parameters rotXParam+3..+5 and the x, y, z parts of the integrated
	 * gyro quaternion to rotXParam..+2; w is never sent.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (rotXParam == 0)
			return;

		IheatEngine engine = getEngine();
		if (engine == null)
			return;

		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// Forward accelerometer values to the parameters following the rotation ones
				float rx = event.values[0];
				float ry = event.values[1];
				float rz = event.values[2];

				// Only send when the value changed noticeably
				if (Math.abs(rx - lastAccel[0]) > 0.01) {
					engine.setParameter(rotXParam + 3, rx, false);
					lastAccel[0] = rx;
				}
				if (Math.abs(ry - lastAccel[1]) > 0.01) {
					engine.setParameter(rotXParam + 4, ry, false);
					lastAccel[1] = ry;
				}
				if (Math.abs(rz - lastAccel[2]) > 0.01) {
					engine.setParameter(rotXParam + 5, rz, false);
					lastAccel[2] = rz;
				}
				break;

			case Sensor.TYPE_GYROSCOPE:
				// Quaternion integration of the gyro rate
				if (lastGyroTime != 0) {
					// Sensor timestamps are in nanoseconds; a non-positive gap skips integration
					// but still updates the timestamp below.
					long elapsed = event.timestamp - lastGyroTime;
					if (elapsed > 0) {
						float T = (float) (elapsed * 1.0e-9); // seconds

						// Gyro values = rotation rate around the device axes
						float axisX = event.values[0];
						float axisY = event.values[1];
						float axisZ = event.values[2];
						float magnitude = (float) Math.sqrt(
								axisX * axisX + axisY * axisY + axisZ * axisZ
						);

						// Normalize
						if (magnitude > 1.0e-6) {
							axisX /= magnitude;
							axisY /= magnitude;
							axisZ /= magnitude;
						}

						// Half of the angle turned during the interval. E.g. 2 rad/s over 0.01 s
						// gives 0.01, so sin is about 0.01 and cos about 0.99995, a small step
						// around the unit axis.
						float thetaOverTwo = T * magnitude / 2.0f;
						float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
						float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
						deltaQuat[0] = axisX * sinThetaOverTwo;
						deltaQuat[1] = axisY * sinThetaOverTwo;
						deltaQuat[2] = axisZ * sinThetaOverTwo;
						deltaQuat[3] = cosThetaOverTwo;

						// Accumulate into overall rotation: the quaternion product accumRotation * deltaQuat
						float x = accumRotation[0], y = accumRotation[1], z = accumRotation[2], w = accumRotation[3];
						accumRotation[0] = w * deltaQuat[0] + x * deltaQuat[3] + y * deltaQuat[2] - z * deltaQuat[1];
						accumRotation[1] = w * deltaQuat[1] - x * deltaQuat[2] + y * deltaQuat[3] + z * deltaQuat[0];
						accumRotation[2] = w * deltaQuat[2] + x * deltaQuat[1] - y * deltaQuat[0] + z * deltaQuat[3];
						accumRotation[3] = w * deltaQuat[3] - x * deltaQuat[0] - y * deltaQuat[1] - z * deltaQuat[2];

						// Only send if change exceeds threshold
						if (Math.abs(accumRotation[0] - lastSentRotation[0]) > 0.02) {
							engine.setParameter(rotXParam, accumRotation[0], false);
							lastSentRotation[0] = accumRotation[0];
						}
						if (Math.abs(accumRotation[1] - lastSentRotation[1]) > 0.02) {
							engine.setParameter(rotXParam + 1, accumRotation[1], false);
							lastSentRotation[1] = accumRotation[1];
						}
						if (Math.abs(accumRotation[2] - lastSentRotation[2]) > 0.02) {
							engine.setParameter(rotXParam + 2, accumRotation[2], false);
							lastSentRotation[2] = accumRotation[2];
						}
					}
				}
				lastGyroTime = event.timestamp;
				break;
		}
	}


	/**
	 * Dialogs close on every stop; the counter and receiver are touched only if onResume
	 * registered them.
	 */
	@Override
	protected void onStop()
	{
		dismissHostDialog();
		dismissProgress();
		
		if (resumed) {
			resumed = false;
			
	        resumeCount--;
	        if (resumeCount == 0)
	        	onAppBackground();
	        
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is logged and ignored here.
            try {
                unregisterReceiver(volumeReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("HeatSynthActivity", "Receiver not registered " + e.toString());
            }		
		} else
			Log.d("HeatSynthActivity", "Warning: got onStop for activity " + this.getClass().getName() + " twice!");


		super.onStop();
	}

	
	/**
	 * Ignored unless resumed. A nonzero port means connected and saves the instance name for
	 * reconnecting; port 0 means disconnected.
	 */
	public void onConnectionChanged(ConnectionInfo ci)
	{
		String text;
		
    	if (!resumed)
    		return;
		
		if (ci.port != 0) {
			text = "Connected to " + ci.name + " (" + ci.host + ":" + ci.port + ")";
			Settings.setStringOption(SettingKey.LastVSTInstance, ci.name);
		}
		else {
			text = "Disconnected";
			// leave instance name as it is to remember the selection
		}

		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public void onLoginChanged(Boolean loggedIn)
	{
		updateMenu();		
	}


	public void dismissHostDialog()
	{
		if (hostDialog != null) {
			hostDialog.dismiss();
			hostDialog = null;
		}
	}
	
	
	/**
	 * An open host dialog is refreshed. Otherwise, when hosts exist and no connection is up, the
	 * last instance is reconnected if auto-reconnect is on and a host with that exact name is
	 * listed; failing that, the host dialog opens.
	 */
	public void onHostsChanged(java.util.ArrayList<?> hosts)
	{
    	if (!resumed)
    		return;
    	
		Log.d("HeatSynthActivity", "onHostsChanged, now " + hosts.size() + " VST plugins available.");

		// drop the dialog reference once its adapter is gone
		if ((hostDialog != null) && (hostDialog.isAdapterNull()))
			hostDialog = null;
		
		if (hostDialog != null)
			hostDialog.refreshHosts();
		else {
			// Only auto-connect if we're not already connected
			if ((!hosts.isEmpty()) && (!heatEngine.isConnected())) { 
				ArrayList<ConnectionInfo> cil = heatEngine.getAvailHosts();
				String prev = Settings.getStringOption(SettingKey.LastVSTInstance, "");
				
				ConnectionInfo selectedInstance = null;
				// An empty saved name, e.g. after selectVstInstance cleared it, skips the search
				// and leads to the dialog.
				if (!prev.isEmpty() && (getAppState().getSettings().get(SettingKey.VSTAutomaticReconnect) != 0)) {
					for(int i=0; i<cil.size(); i++) {
						if(cil.get(i).name.equals(prev)) {
							selectedInstance = cil.get(i);
							break;
						}
					}
				}
				
				if (selectedInstance == null) {		
					hostDialog = new HostListDialog(this);
					hostDialog.show();
				} else {
					getEngine().connectToHostInstance(selectedInstance.host, selectedInstance.port, selectedInstance.name);
				}
			}
		}
	}


	/**
	 * Resolves the rotation index and retries a pending preset, both of which need an engine.
	 */
	public void onEngineReady()
	{
		// Resolve the rotation parameter index
		if (rotXParam == 0 && getEngine() != null)
			rotXParam = Param.indexOf("Param_RotX");

		applyPendingPreset();
	}
}
