/*
 * Process-wide singleton holding the synth's runtime state: settings, the purchase handler that
 * grants the full version, a USB MIDI driver and the engine that receives MIDI. The engine is
 * either a processor passed in or reported through onProcessorChanged, or a lazily made local
 * heatEngine, and every switch goes through setEngine so settings and demo mode are reapplied. An
 * attached activity receives login changes and hosts dialogs; destroy releases what the controller
 * made and clears the singleton.
 */
package com.zenravan.heat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.professionalaudio.app.SapaAppInfo;
import com.samsung.android.sdk.professionalaudio.app.SapaAppService;
import com.zenravan.heat.activities.SynthActivity;
import com.zenravan.heat.full.R;
import com.zenravan.heatengine.HeatBgService;
import com.zenravan.heatengine.IheatEngine;
import com.zenravan.heatengine.heatEngine;
import com.zenravan.webapi.WebInterface;

/**
 * App-wide state: the engine in use, settings, full version, login and the current activity.
 */
public class AppController implements PurchaseHandler.PurchaseListener, HeatBgService.EngineListener {
    /**
     * Assigned inside the constructor, not in getOrCreate, so getInstance is already non-null
     * while the constructor runs; destroy sets it back to null.
     */
    private static AppController instance = null;

    private final Context context;
    private final Settings settings;
    private final PurchaseHandler purchaseHandler;
    private final UsbMidiDriver usbMidiDriver;
    private IheatEngine engine = null;
    /**
     * Made at most once per controller and reused on every fallback; destroy releases only this
     * engine, never a SAPA processor.
     */
    private IheatEngine localEngine = null;
    private SynthActivity activity = null;
    // set by onComplete, which the PurchaseHandler constructor may already call
    private Boolean fullVersion = false;

    public static AppController getInstance() {
        return instance;
    }

    /**
     * When a controller exists it is returned unchanged and the engine and intent are ignored.
     */
    public static AppController getOrCreate(Context context, IheatEngine engine, Intent intent) {
        if (instance == null)
            new AppController(context, engine, intent);
        return instance;
    }

    public AppController(Context context, IheatEngine engine, Intent intent) {
        this.context = context.getApplicationContext();
        instance = this;
        settings = new Settings();

        // The installer package name selects the billing handler; a null name, as for a sideloaded
        // install, gets the Samsung handler.
        String installer = this.context.getPackageManager().getInstallerPackageName(this.context.getPackageName());
        if ("com.amazon.venezia".equals(installer))
            purchaseHandler = new AmazonPurchaseHandler(this, this.context);
        else
            purchaseHandler = new SamsungPurchaseHandler(this, this.context);
        // Runs before any engine is set, so a full version it reports at once is already in
        // fullVersion when setEngine applies demo mode.
        purchaseHandler.restore();

        usbMidiDriver = new UsbMidiDriver(this.context);

        // A passed engine wins; otherwise the intent may lead the service to hand over a SAPA
        // processor through onProcessorChanged, and if none was set by then the local engine is
        // used.
        if (engine != null)
            setEngine(engine);
        else
            followSapaIntent(intent);
        if (this.engine == null)
            useLocalEngine();

        // Logs in only with a stored non-empty user name; the stored password may be empty, since
        // logout clears it.
        if ((settings.get(Settings.SettingKey.AutoLogin) != 0) && !isLoggedIn()) {
            String user = Settings.getStringOption(Settings.SettingKey.LoginUser, "");
            if (!user.isEmpty())
                login(user, Settings.getStringOption(Settings.SettingKey.LoginPass, ""), null);
        }
    }

    // Use the SAPA instance the intent names, when the background service runs.
    private void followSapaIntent(Intent intent) {
        HeatBgService service = HeatBgService.getInstance();
        if ((service != null) && (SapaAppInfo.getAppInfo(intent) != null)) {
            service.setListener(this);
            service.handleIntent(intent);
        }
    }

    private void useLocalEngine() {
        engine = null; // controls asking while the local engine loads its startup preset get none, as at a start
        if (localEngine == null)
            localEngine = new heatEngine();
        setEngine(localEngine);
    }

    private void setEngine(IheatEngine engine) {
        this.engine = engine;
        // Reapplied on each switch so whichever engine comes in follows the current settings.
        engine.setProcessingMode(settings.get(Settings.SettingKey.ProcessingMode));
        engine.killVoicesOnHighCPULoad(settings.get(Settings.SettingKey.KillVoicesOnHighCPULoad));
        // 1 until onComplete marks the full version, 0 after.
        engine.setDemoMode(isDemoLocked() ? 1 : 0);
        heatEngine.notifyEngineAvailable(engine);
    }

    @Override
    public void onProcessorChanged(IheatEngine processor) {
        Log.d("AppController", "SAPA processor changed");
        if (processor == null)
            useLocalEngine(); // the instance in use has no processor now
        else
            setEngine(processor);
    }

    public Context getContext() {
        return context;
    }

    public Settings getSettings() {
        return settings;
    }

    public IheatEngine getEngine() {
        // the SAPA host deactivated the instance: go on with a local engine
        if ((engine != null) && engine.isDestroyed())
            useLocalEngine();
        return engine;
    }

    public SapaAppService getSapaService() {
        HeatBgService service = HeatBgService.getInstance();
        return (service != null) ? service.getAppService() : null;
    }

    public void attachActivity(SynthActivity activity) {
        this.activity = activity;
    }

    public void onResume(SynthActivity activity) {
        attachActivity(activity);
        followSapaIntent(activity.getIntent());
    }

    public void onAppBackground() {
        HeatBgService service = HeatBgService.getInstance();
        if (service != null)
            service.saveCurrent();
    }

    public void updateSynthVolume() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Music stream step to decibels as 20·log10(volume/max), with -96 dB for a zero volume or
        // max; e.g. 5 of 15 gives about -9.5 dB and 15 of 15 gives 0 dB.
        float db = (volume <= 0 || max <= 0) ? -96f : 20f * (float) Math.log10((float) volume / max);
        engine.setVolume(db);
    }

    public void showHint(int id) {
        Toast.makeText(context, id, Toast.LENGTH_LONG).show();
    }

    // Full version

    public Boolean isLicensed() {
        // The flag only ever turns true, in onComplete, so isDemoLocked is always its opposite.
        return fullVersion;
    }

    public Boolean isDemoLocked() {
        return !fullVersion;
    }

    public void showRestrictedDialog() {
        if (activity == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.restrictedFeature);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                purchaseHandler.startPurchase();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.create().show();
    }

    @Override
    public void onResult(PurchaseHandler.PurchaseResult result, Boolean changed) {
        Log.d("AppController", "purchase result " + result);
        // Only a changed result is shown: Ok gives the success text, any other result the failure
        // text followed by the result name in parentheses.
        if (changed) {
            String text = (result == PurchaseHandler.PurchaseResult.Ok) ? context.getString(R.string.purchaseOk)
                    : context.getString(R.string.purchaseFailed) + " (" + result + ")";
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onComplete(Boolean changed) {
        // Unlocks at once: the current engine leaves demo mode here, and engines set later get 0
        // from setEngine.
        fullVersion = true;
        if (engine != null)
            engine.setDemoMode(0);
        if (changed)
            Toast.makeText(context, R.string.purchaseOk, Toast.LENGTH_LONG).show();
    }

    // Login

    public void login(String user, String password, final WebInterface.Callback callback) {
        // The activity hears of the login state before the caller's callback runs, whether the
        // server accepted or not.
        WebInterface.getInstance().login(user, password, new WebInterface.Callback() {
            @Override
            public void onResult(WebInterface.RequestParams reqParams) {
                notifyLoginChanged();
                if (callback != null)
                    callback.onResult(reqParams);
            }
        });
    }

    public void logout() {
        WebInterface.getInstance().logout();
        // no automatic login back in at the next start
        Settings.setStringOption(Settings.SettingKey.LoginPass, "");
        notifyLoginChanged();
    }

    private void notifyLoginChanged() {
        if (activity != null)
            activity.onLoginChanged(isLoggedIn());
    }

    public Boolean isLoggedIn() {
        // WebInterface sets its user name only after an empty login response and clears it on
        // logout.
        return WebInterface.getInstance().getUsername() != null;
    }

    public Boolean needsLogin() {
        return !isLoggedIn();
    }

    public String getUsername() {
        return WebInterface.getInstance().getUsername();
    }

    public void showLoginDialog() {
        if (activity != null)
            new LoginDialog(activity).show();
    }

    // Back at the task root: release what this controller made.
    public void destroy() {
        usbMidiDriver.release();
        if (localEngine != null)
            localEngine.destroy();
        HeatBgService service = HeatBgService.getInstance();
        if (service != null)
            service.setListener(null);
        settings.release();
        activity = null;
        // With the singleton cleared, the next getOrCreate builds a fresh controller with new
        // settings and driver.
        instance = null;
    }
}
