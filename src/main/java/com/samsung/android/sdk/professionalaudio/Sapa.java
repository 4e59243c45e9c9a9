/*
 * Prepares the professional audio framework for an app and answers feature queries. initialize
 * must succeed first. It sends a feature-use log when the context provider package is above
 * version 1, rejects non-Samsung devices, loads the apa_jni native library, checks the API level,
 * then stores the context weakly and asks a monitor service to start. isFeatureEnabled decides
 * three features from the framework version code and passes every other type to a SapaFeature
 * object. The fields are static, so all Sapa instances share the initialized flag, the context and
 * the feature object.
 */
package com.samsung.android.sdk.professionalaudio;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

import java.lang.ref.WeakReference;

/**
 *  {@link Sapa} sets up the professional audio environment.
 *  {@link #initialize(Context)} loads the native library and checks that the device is supported.
 *  Supported features can be queried with {@link SsdkInterface#isFeatureEnabled(int)}
 *  and the constants defined in {@link Sapa}.
 */
public final class Sapa implements SsdkInterface {
    /**
     * Held as a weak reference, so getContext returns null before initialize and once the Context
     * has been collected.
     */
    private static WeakReference<Context> mContext = null;

    static Context getContext() {
        return mContext == null ? null : mContext.get();
    }

    /**
     * The version stays -1 when the provider package is absent, and logging is then skipped. Above
     * version 1, the app must hold the survey permission, or a SecurityException is thrown.
     */
    private void insertLog(Context context) {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo("com.samsung.android.providers.context", PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("SM_SDK", "Could not find ContextProvider");
        }
        Log.d("SM_SDK", "versionCode: " + versionCode);
        if (versionCode > 1) {
            if (context.checkCallingOrSelfPermission("com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY") != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException();
            }
            ContentValues values = new ContentValues();
            // The app id is this SDK's package name. The feature string joins the caller package
            // and the SDK version code, for example "com.example.app#3".
            String packageName = getClass().getPackage().getName();
            String featureInfo = context.getPackageName() + "#" + getVersionCode();
            values.put("app_id", packageName);
            values.put("feature", featureInfo);
            Intent i = new Intent();
            i.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
            i.putExtra("data", values);
            i.setPackage("com.samsung.android.providers.context");
            context.sendBroadcast(i);
            return;
        }
        // Reached only when the provider is missing or at version 1 or lower, and nothing is
        // broadcast.
        Log.d("SM_SDK", "Add com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY permission");
    }

    @Override
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("The context is not vaild parameter");
        }
        try {
            // Logging runs on every call until one call reaches the end and sets mIsInitialized,
            // so a call that fails later in this method logs again next time.
            if (!mIsInitialized) {
                insertLog(context);
            }
        } catch (SecurityException e) {
            // The permission failure is rethrown with a message that names the required
            // permission.
            throw new SecurityException("com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY permission is required.");
        }
        // The vendor check runs before loading, so the native library is never loaded on other
        // brands.
        if (!SsdkVendorCheck.isSamsungDevice()) {
            throw new SsdkUnsupportedException(Build.BRAND + " is not supported.", 0);
        }
        // Any failure to load the native library, whatever its Throwable type, becomes an
        // SsdkUnsupportedException of type 1.
        try {
            System.loadLibrary("apa_jni");
        } catch (UnsatisfiedLinkError e) {
            throw new SsdkUnsupportedException("Not Support JAM", 1);
        } catch (Exception e) {
            throw new SsdkUnsupportedException("Not Support JAM.", 1);
        } catch (Throwable t) {
            throw new SsdkUnsupportedException("Not Support JAM", 1);
        }
        // The API level check runs only after the native library has loaded successfully.
        if (!SapaServiceInternal.isAPILevelAllowed()) {
            throw new SsdkUnsupportedException("Your sdk version is NOT allowed", 1);
        }
        // The instance is marked initialized, and the context stored, only after every check has
        // passed.
        mIsInitialized = true;
        mContext = new WeakReference<Context>(context);
        // Starting the monitor service is best effort: any exception or error it throws is
        // ignored, and initialize still succeeds.
        try {
            context.startService(new Intent().setComponent(new ComponentName("com.samsung.android.sdk.professionalaudio.utility.jammonitor",
                    "com.samsung.android.sdk.professionalaudio.utility.jammonitor.JamMonitorService"))
                    .setAction("com.samsung.android.sdk.professionalaudio.action.START_MONITOR"));
        } catch (Exception e) {
        } catch (Throwable t) {
        }
    }

    /**
     * isFeatureEnabled compares this value against a minimum for each version-gated feature.
     */
    int getFrameworkVersionCode() {
        return SapaServiceInternal.getFrameworkVersionCode();
    }

    /**
     * These are the feature types passed to isFeatureEnabled. SUPPORT_IN_OUT_PORTS,
     * SUPPORT_IDLE_POWER_SAVING_MODE and SUPPORT_INTERNAL_CLIENT are checked against the framework
     * version first, and all types are otherwise answered by SapaFeature.
     */
    static final int SUPPORT_RESERVED = 0;
    public static final int SUPPORT_LOW_LATENCY = 1;
    public static final int SUPPORT_MID_LATENCY = 2;
    public static final int SUPPORT_HIGH_LATENCY = 3;
    public static final int SUPPORT_CAPTURE_DEVICE = 4;
    public static final int SUPPORT_DUMMY = 5;
    public static final int SUPPORT_PLAYBACK_DEVICE = 6;
    public static final int SUPPORT_BOOST_MODE = 7;
    public static final int SUPPORT_SAMPLE_RATE_48000 = 8;
    public static final int SUPPORT_SAMPLE_RATE_44100 = 9;
    public static final int SUPPORT_IN_OUT_PORTS = 10;
    public static final int SUPPORT_IDLE_POWER_SAVING_MODE = 11;
    public static final int SUPPORT_INTERNAL_CLIENT = 12;
    private static SapaFeature mFeature;
    /**
     * Shared by all instances; initialize reads it to stop logging after the first full success.
     */
    static boolean mIsInitialized;

    static {
        mIsInitialized = false;
        mFeature = null;
    }

    /**
     * Each new instance replaces the shared SapaFeature object.
     */
    public Sapa() {
        mFeature = new SapaFeature();
    }

    @Override
    public int getVersionCode() {
        // This value also ends the feature string that insertLog broadcasts.
        return 3;
    }

    @Override
    public String getVersionName() {
        return "2.1.1";
    }

    @Override
    public boolean isFeatureEnabled(int type) {
        // newer features depend on the framework version
        switch (type) {
            case SUPPORT_IN_OUT_PORTS:
                // A new enough framework answers true at once. An older one breaks out to the
                // SapaFeature check instead of returning false.
                if (getFrameworkVersionCode() >= 2) {
                    return true;
                }
                break;
            case SUPPORT_IDLE_POWER_SAVING_MODE:
                if (getFrameworkVersionCode() >= 3) {
                    return true;
                }
                break;
            case SUPPORT_INTERNAL_CLIENT:
                // For example, framework version 3 fails this check for SUPPORT_INTERNAL_CLIENT,
                // and the answer then comes from SapaFeature.
                if (getFrameworkVersionCode() >= 4) {
                    return true;
                }
                break;
        }
        // Creates the shared feature object here if it is still null.
        if (mFeature == null) {
            mFeature = new SapaFeature();
        }
        if (mFeature != null) {
            return mFeature.isFeatureEnabled(type);
        }
        return false;
    }
}
