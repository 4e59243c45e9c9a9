/*
 * Simulates a SAPA host from outside the app. It sends HeatBgService an activation start command
 * for one instance, opens the launcher activity with the same instance's info, and prints the
 * resulting state. It then sends the deactivation command to the same service. appInfo rebuilds
 * each SapaAppInfo from a Bundle through a Parcel, and serviceIntent and uiIntent attach that info
 * under APP_INFO. The service intent also carries the state under STATE.
 */
package com.zenravan.heat;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.samsung.android.sdk.professionalaudio.SapaPort;
import com.samsung.android.sdk.professionalaudio.app.SapaAppInfo;
import com.zenravan.heatengine.HeatBgService;
import com.zenravan.heatengine.IheatEngine;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the SAPA host's part and no more: starts HeatBgService with an activation intent for one instance (its stored
 * configuration holds a patch), opens the launcher activity with that instance's intent, prints the instance, the engine
 * in use and some parameter values, then deactivates the instance. The device is a Samsung one (SsdkVendorCheck).
 * Run by: mvn -q test-compile exec:exec@run-sapa
 */
public class StartHeatSapa {
    /**
     * The package the host addresses, used both inside the SapaAppInfo and to look up the launch
     * intent.
     */
    static final String PACKAGE = "com.zenravan.heat.full";
    static final String APP_INFO = "com.samsung.android.sdk.professionalaudio.appinfo";
    /**
     * Extra key under which the state, 1 or 2, travels in the service intent.
     */
    static final String STATE = "com.samsung.android.sdk.professionalaudio.processname";
    /**
     * Stored configuration given as SapaPatch: a preset in the app's JSON form, with its values
     * written as strings, setting Param_Osc0Type and Param_Flt0Type.
     */
    static final String STORED_PATCH = "{\"name\":\"Stored\",\"desc\":\"\",\"paramsVersion\":\"2\",\"params\":{\"Param_Osc0Type\":\"3\",\"Param_Flt0Type\":\"2\"}}";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's SapaAppInfo of an instance, as it arrives over IPC (a parcel); its configuration holds "SapaPatch". */
    static SapaAppInfo appInfo(String instanceId, String patch) {
        Bundle configuration = new Bundle();
        configuration.putString("SapaPatch", patch);
        // Every field key shares this prefix, for example the prefix followed by instanceid; ports
        // is an empty list.
        String key = "com.samsung.android.sdk.professionalaudio.sapaappinfo.";
        Bundle b = new Bundle();
        b.putString(key + "packagename", PACKAGE);
        b.putString(key + "appname", "Heat");
        b.putString(key + "instanceid", instanceId);
        b.putBundle(key + "configuration", configuration);
        b.putParcelableArrayList(key + "ports", new ArrayList<SapaPort>());
        Parcel p = Parcel.obtain();
        p.writeBundle(b);
        // Rewinds the parcel so CREATOR reads from the start of what was just written; the parcel
        // is recycled once the object is built.
        p.setDataPosition(0);
        SapaAppInfo info = SapaAppInfo.CREATOR.createFromParcel(p);
        p.recycle();
        return info;
    }

    /** The host's start command for the app's background service: state 1 activates the instance, 2 deactivates it. */
    static Intent serviceIntent(SapaAppInfo info, int state) {
        return new Intent(RuntimeEnvironment.getApplication(), HeatBgService.class).putExtra(APP_INFO, info).putExtra(STATE, state);
    }

    /** The host opens the app's UI for an instance. */
    static Intent uiIntent(SapaAppInfo info) {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE).putExtra(APP_INFO, info);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void start() throws Exception {
            // Build.MANUFACTURER is set before the service or the activity is created, so any
            // vendor check made while they are created sees a Samsung device.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
            String id = "heat-instance-1";
            // create() followed by startCommand (flags 0, startId 1) delivers the activation
            // intent the way the host's start call would.
            ServiceController<HeatBgService> service = Robolectric.buildService(HeatBgService.class,
                    serviceIntent(appInfo(id, STORED_PATCH), 1)).create().startCommand(0, 1);
            idle();
            System.out.println("Active instances: " + instances(service.get()));

            // A fresh SapaAppInfo with the same instance ID stands for the host's separate message
            // to the UI.
            Intent ui = uiIntent(appInfo(id, STORED_PATCH));
            Class<? extends Activity> cls = Class.forName(ui.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, ui).setup().get();
            idle();
            // The engine is read from AppController after the activity has settled, so it is the
            // engine in use for this instance.
            IheatEngine engine = AppController.getInstance().getEngine();
            System.out.println(cls.getSimpleName() + " for instance " + id + ": engine " + engine.getClass().getName()
                    + ", full version: " + AppController.getInstance().isLicensed());
            // Prints each listed parameter's current value as the engine formats it; the stored
            // patch sets the first two, and the other two serve as a comparison.
            for (String key : new String[] {"Param_Osc0Type", "Param_Flt0Type", "Param_Flt0Cut", "Param_MasterVol"}) {
                Param param = Param.get(Param.indexOf(key));
                System.out.println("  " + key + " = " + engine.formatParamValue(Param.indexOf(key), param.getValue()));
            }

            // The same service receives the deactivation command (state 2, startId 2). isDestroyed
            // then reports on the engine fetched earlier.
            service.withIntent(serviceIntent(appInfo(id, STORED_PATCH), 2)).startCommand(0, 2);
            idle();
            System.out.println("Deactivated " + id + ": active instances " + instances(service.get())
                    + ", engine destroyed: " + engine.isDestroyed());
            activity.finish();
            service.destroy();
        }

        /**
         * Joins the instance IDs of all apps that the service's app service lists as active, for
         * example [heat-instance-1], or [] when none are.
         */
        private static String instances(HeatBgService service) {
            StringBuilder sb = new StringBuilder();
            for (SapaAppInfo info : service.getAppService().getAllActiveApp())
                sb.append(sb.length() > 0 ? ", " : "").append(info.getApp().getInstanceId());
            return "[" + sb + "]";
        }

        /**
         * Runs everything queued on the main looper, so posted service and activity work has
         * finished before its effects are printed.
         */
        private static void idle() {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
