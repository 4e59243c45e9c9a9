package com.samsung.android.sdk.professionalaudio.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import com.samsung.android.sdk.professionalaudio.SapaPort;
import com.samsung.android.sdk.professionalaudio.SapaProcessor;

import java.util.ArrayList;
import java.util.Set;

/**
 * Contains all of the information about an installed SAPA component, like
 * instruments or effects.
 * <p>
 * The SapaAppInfo contains a list of {@link SapaActionInfo SapaActionInfo} objects which are needed to
 * populate the actions list in the user interface. It also carries the
 * {@link #getConfiguration() configuration}, the ports and the meta data of the SAPA.
 * </p>
 */
public class SapaAppInfo implements Parcelable {
    // Activation states
    /**
     * Value of the state extra when a SAPA is about to start.
     *
     * @see #getState(Intent)
     */
    public static final int STATE_ACTIVATING   = 1;
    /**
     * Value of the state extra when a SAPA is about to be stopped.
     *
     * @see #getState(Intent)
     */
    public static final int STATE_DEACTIVATING = 2;

    // Categories
    /**
     * This constant is specifying that a SAPA belongs to the Instrument
     * category, like for instance a synthesizer or drum machine.
     */
    public static final int CATEGORY_INSTRUMENT  = 1;
    /**
     * This constant is specifying that a SAPA belongs to the Effect category,
     * like for instance a MIDI arpeggiator or audio effect.
     */
    public static final int CATEGORY_EFFECT      = 2;
    /**
     * This constant is specifying that a SAPA belongs to the Utility category,
     * like for instance a recorder, player, or tuner.
     */
    public static final int CATEGORY_UTILITY     = 3;

    /**
     * These exact strings are expected as the category value in the manifest meta-data.
     */
    private static final String CATEGORY_INSTRUMENT_STRING  = "instrument";
    private static final String CATEGORY_EFFECT_STRING      = "effect";
    private static final String CATEGORY_UTILITY_STRING     = "utility";

    private static final String TAG = "professionalaudioconnection:library:j:SapaAppInfo ";

    /**
     * Intent extra key carrying the activation state.
     */
    private static final String STATE_NAME = "com.samsung.android.sdk.professionalaudio.processname";

    /**
     * Intent extra key carrying a parcelled SapaAppInfo.
     */
    private static final String APP_INFO = "com.samsung.android.sdk.professionalaudio.appinfo";

    private static final String KEY_CALLER_PACKAGE_NAME = "com.samsung.android.sdk.professionalaudio.key.callerpackagename";

    /**
     * Returned unchanged by getVersionCode.
     */
    private static final int VERSION_CODE = 7;

    /**
     * Each key is used both in manifest meta-data and in the parcel Bundle. Renaming one breaks
     * reading existing manifests and parcels sent by other processes.
     */
    private static final String APPINFO_PACKAGE_NAME = "com.samsung.android.sdk.professionalaudio.sapaappinfo.packagename";
    private static final String APPINFO_VENDOR_NAME = "com.samsung.android.sdk.professionalaudio.sapaappinfo.vendorname";
    private static final String APPINFO_PRODUCT_GROUP_NAME = "com.samsung.android.sdk.professionalaudio.sapaappinfo.productgroupname";
    private static final String APPINFO_APP_NAME = "com.samsung.android.sdk.professionalaudio.sapaappinfo.appname";
    private static final String APPINFO_VERSION = "com.samsung.android.sdk.professionalaudio.sapaappinfo.version";
    private static final String APPINFO_CATEGORY = "com.samsung.android.sdk.professionalaudio.sapaappinfo.category";
    private static final String APPINFO_MULTIINSTANCE_ENABLED = "com.samsung.android.sdk.professionalaudio.sapaappinfo.multiinstanceenabled";
    private static final String APPINFO_SERVICE_ACTION = "com.samsung.android.sdk.professionalaudio.sapaappinfo.backgroundservice";
    private static final String APPINFO_PORT_MIDI_IN = "com.samsung.android.sdk.professionalaudio.sapaappinfo.midiinportcount";
    private static final String APPINFO_PORT_MIDI_OUT = "com.samsung.android.sdk.professionalaudio.sapaappinfo.midioutportcount";
    private static final String APPINFO_PORT_AUDIO_IN = "com.samsung.android.sdk.professionalaudio.sapaappinfo.audioinportcount";
    private static final String APPINFO_PORT_AUDIO_OUT = "com.samsung.android.sdk.professionalaudio.sapaappinfo.audiooutportcount";
    private static final String APPINFO_INSTANCE_ID = "com.samsung.android.sdk.professionalaudio.sapaappinfo.instanceid";
    private static final String APPINFO_CONFIGURATION = "com.samsung.android.sdk.professionalaudio.sapaappinfo.configuration";
    private static final String APPINFO_PORTS = "com.samsung.android.sdk.professionalaudio.sapaappinfo.ports";
    private static final String APPINFO_ACTIONS = "com.samsung.android.sdk.professionalaudio.sapaappinfo.actions";
    private static final String APPINFO_DESCRIPTION = "com.samsung.android.sdk.professionalaudio.sapaappinfo.description";
    private static final String APPINFO_METADATA = "com.samsung.android.sdk.professionalaudio.sapaappinfo.metadata";

    private String mPackageName;
    private String mVendorName;
    private String mProductGroup;
    private Bundle mConfiguration;
    private String mApplicationName;
    private String mVersionName;
    private int mCategory;
    private boolean mMultiInstanceEnabled;
    private String mBackgroundService;
    /**
     * These four counts are cached. addPort, removePort, setPorts and setPortFromSapaProcessor
     * keep them in step with mPorts. In the ResolveInfo constructor and after reading a parcel
     * they hold stored values instead.
     */
    private int mMidiInputPortCount;
    private int mMidiOutputPortCount;
    private int mAudioInputPortCount;
    private int mAudioOutputPortCount;
    private Bundle mParcelInfo;
    private ArrayList<SapaPort> mPorts;
    private SparseArray<SapaActionInfo> mActions;
    private String mDescription;
    private String mInstanceId;
    private Bundle mMetaData;

    /**
     * Strings and configuration start null and counts start at 0. The port list and action array
     * start empty so the mutators can use them directly.
     */
    public SapaAppInfo() {
        mParcelInfo = new Bundle();
        mPorts = new ArrayList<SapaPort>();
        mActions = new SparseArray<SapaActionInfo>();
    }

    /**
     * Create a SapaAppInfo based on a {@link ResolveInfo} from a SAPA.
     * @param info The ResolveInfo to create the SapaAppInfo from.
     */
    public SapaAppInfo(ResolveInfo info) {
        this();
        // The package name is set first so the exception messages below, including the one in
        // getCategory, can name it.
        mPackageName = info.activityInfo.packageName;

        Bundle metaData = info.activityInfo.metaData;
        // Category, name and background service are required. Without all three, construction
        // fails with a RuntimeException.
        if (metaData != null &&
            metaData.containsKey(APPINFO_CATEGORY) &&
            metaData.containsKey(APPINFO_APP_NAME) &&
            metaData.containsKey(APPINFO_SERVICE_ACTION)) {
            mBackgroundService = metaData.getString(APPINFO_SERVICE_ACTION);
            mApplicationName = metaData.getString(APPINFO_APP_NAME);
            // Throws for any category string other than the three known ones.
            mCategory = getCategory(metaData.getString(APPINFO_CATEGORY));
            // getInt yields 0 for any port count missing from the manifest.
            mMidiInputPortCount = metaData.getInt(APPINFO_PORT_MIDI_IN);
            mMidiOutputPortCount = metaData.getInt(APPINFO_PORT_MIDI_OUT);
            mAudioInputPortCount = metaData.getInt(APPINFO_PORT_AUDIO_IN);
            mAudioOutputPortCount = metaData.getInt(APPINFO_PORT_AUDIO_OUT);

            // Optional text entries default to an empty string rather than null.
            mVersionName = metaData.containsKey(APPINFO_VERSION) ?
                    metaData.getString(APPINFO_VERSION) : "";
            mVendorName = metaData.containsKey(APPINFO_VENDOR_NAME) ?
                    metaData.getString(APPINFO_VENDOR_NAME) : "";
            mProductGroup = metaData.containsKey(APPINFO_PRODUCT_GROUP_NAME)?
                    metaData.getString(APPINFO_PRODUCT_GROUP_NAME) : "";
            // Defaults to false when the entry is absent.
            mMultiInstanceEnabled = metaData.getBoolean(APPINFO_MULTIINSTANCE_ENABLED);
            mDescription = metaData.containsKey(APPINFO_DESCRIPTION) ?
                    metaData.getString(APPINFO_DESCRIPTION) : "";
            // These removals act on the ResolveInfo's own meta-data bundle, which is then kept as
            // mMetaData. Afterwards it holds only the entries this class does not recognise, and
            // the caller's ResolveInfo loses the recognised keys too.
            metaData.remove(APPINFO_CATEGORY);
            metaData.remove(APPINFO_APP_NAME);
            metaData.remove(APPINFO_SERVICE_ACTION);
            metaData.remove(APPINFO_PORT_MIDI_IN);
            metaData.remove(APPINFO_PORT_MIDI_OUT);
            metaData.remove(APPINFO_PORT_AUDIO_IN);
            metaData.remove(APPINFO_PORT_AUDIO_OUT);
            metaData.remove(APPINFO_VERSION);
            metaData.remove(APPINFO_VENDOR_NAME);
            metaData.remove(APPINFO_PRODUCT_GROUP_NAME);
            metaData.remove(APPINFO_MULTIINSTANCE_ENABLED);
            metaData.remove(APPINFO_DESCRIPTION);
            mMetaData = metaData;
        } else {
            throw new RuntimeException("Infomation about " + mPackageName + " was not prepared correctly");
        }
        // The first instance is identified by its package name.
        mInstanceId = mPackageName;
    }

    public SapaAppInfo(Parcel parcel) {
        // This path skips this(). mParcelInfo and the other fields come from the parcel, and a
        // missing action array becomes empty through setActions.
        readFromParcel(parcel);
    }

    /**
     * Resets only the cached port counts; the port list is left as is.
     */
    private void clearMarkers() {
        mAudioInputPortCount = 0;
        mAudioOutputPortCount = 0;
        mMidiInputPortCount = 0;
        mMidiOutputPortCount = 0;
    }

    public static final Parcelable.Creator<SapaAppInfo> CREATOR = new Creator<SapaAppInfo>() {
        @Override
        public SapaAppInfo createFromParcel(Parcel source) {
            return new SapaAppInfo(source);
        }

        @Override
        public SapaAppInfo[] newArray(int size) {
            return new SapaAppInfo[size];
        }
    };

    /**
     * Extract a {@link SapaApp} object from the given intent object.
     * @param intent The intent, delivered as part of for example the SAPA activity
     * starting up, containing the SapaApp.
     * @return A {@link SapaApp} object identifying the SAPA. If the supplied
     * intent does not include any SAPA information, an empty SapaApp object will be returned.
     */
    public static final SapaApp getApp(Intent intent) {
        // Both extras must be present; otherwise an empty SapaApp is returned.
        String packageName = null;
        String instanceId = null;
        if (intent != null) {
            instanceId = intent.getStringExtra(APPINFO_INSTANCE_ID);
            packageName = intent.getStringExtra(APPINFO_PACKAGE_NAME);
        }
        if (instanceId != null && packageName != null) {
            return new SapaApp(packageName, instanceId);
        }
        return new SapaApp();
    }

    /**
     * Extract a {@link SapaAppInfo} object from the given intent object.
     * @param intent The intent, delivered as part of for example the activities
     * starting up, containing the SapaAppInfo.
     * @return A {@link SapaAppInfo} object, or null if the supplied intent is null
     * or does not include any SapaAppInfo.
     */
    public static final SapaAppInfo getAppInfo(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Yields null when the intent carries no app info.
        return intent.getParcelableExtra(APP_INFO);
    }

    private int getCategory(String category) {
        int cat = 0;
        // The match is exact and case-sensitive; for example, "Effect" is rejected.
        if (category.equals(CATEGORY_INSTRUMENT_STRING)) {
            cat = CATEGORY_INSTRUMENT;
        } else if (category.equals(CATEGORY_EFFECT_STRING)) {
            cat = CATEGORY_EFFECT;
        } else if (category.equals(CATEGORY_UTILITY_STRING)) {
            cat = CATEGORY_UTILITY;
        } else {
            throw new RuntimeException("Infomation about " + mPackageName + " was not prepared correctly");
        }
        return cat;
    }

    /**
     * Obtain the activation state of a SAPA carried by an intent.
     *
     * @param intent The intent carrying the activation state.
     * @return The state stored in the intent, or -1
     * if the supplied intent does not carry any state information.
     * @see #STATE_ACTIVATING
     * @see #STATE_DEACTIVATING
     */
    public static final int getState(Intent intent) {
        // -1 is returned both for a null intent and for an intent without the state extra.
        if (intent != null && intent.hasExtra(STATE_NAME)) {
            return intent.getIntExtra(STATE_NAME, -1);
        }
        return -1;
    }

    /**
     * Retrieve the API version code.
     *
     * @param context The Context of the calling application.
     * @return The version code of the SAPA API.
     */
    public static int getVersionCode(Context context) {
        // The context is not used; the same constant is always returned.
        return VERSION_CODE;
    }

    /**
     * The Bundle unparcels lazily, so the class loader must be set before the first get. Without
     * it, the SapaPort and SapaActionInfo entries could not be rebuilt.
     */
    private void readFromParcel(Parcel in) {
        mParcelInfo = in.readBundle();
        mParcelInfo.setClassLoader(this.getClass().getClassLoader());
        mPackageName = mParcelInfo.getString(APPINFO_PACKAGE_NAME);
        mVendorName = mParcelInfo.getString(APPINFO_VENDOR_NAME);
        mProductGroup = mParcelInfo.getString(APPINFO_PRODUCT_GROUP_NAME);
        mApplicationName = mParcelInfo.getString(APPINFO_APP_NAME);
        mVersionName = mParcelInfo.getString(APPINFO_VERSION);
        mCategory = mParcelInfo.getInt(APPINFO_CATEGORY);
        mMultiInstanceEnabled = mParcelInfo.getBoolean(APPINFO_MULTIINSTANCE_ENABLED);
        mBackgroundService = mParcelInfo.getString(APPINFO_SERVICE_ACTION);
        mInstanceId = mParcelInfo.getString(APPINFO_INSTANCE_ID);
        mConfiguration = mParcelInfo.getBundle(APPINFO_CONFIGURATION);
        mPorts = mParcelInfo.getParcelableArrayList(APPINFO_PORTS);
        if (!mParcelInfo.containsKey(APPINFO_PORT_MIDI_IN)) {
            Log.w(TAG, APPINFO_PORT_MIDI_IN + " not included in parcel.");
        }
        if (!mParcelInfo.containsKey(APPINFO_PORT_MIDI_OUT)) {
            Log.w(TAG, APPINFO_PORT_MIDI_OUT + " not included in parcel.");
        }
        if (!mParcelInfo.containsKey(APPINFO_PORT_AUDIO_IN)) {
            Log.w(TAG, APPINFO_PORT_AUDIO_IN + " not included in parcel.");
        }
        if (!mParcelInfo.containsKey(APPINFO_PORT_AUDIO_OUT)) {
            Log.w(TAG, APPINFO_PORT_AUDIO_OUT + " not included in parcel.");
        }
        // getInt yields 0 for a missing key, so an absent count reads as zero after the warning
        // above. The counts are taken as sent and not recomputed from mPorts.
        mMidiInputPortCount = mParcelInfo.getInt(APPINFO_PORT_MIDI_IN);
        mMidiOutputPortCount = mParcelInfo.getInt(APPINFO_PORT_MIDI_OUT);
        mAudioInputPortCount = mParcelInfo.getInt(APPINFO_PORT_AUDIO_IN);
        mAudioOutputPortCount = mParcelInfo.getInt(APPINFO_PORT_AUDIO_OUT);

        // A missing action array comes back as null and is turned into an empty one by setActions.
        SparseArray<SapaActionInfo> actions = mParcelInfo.getSparseParcelableArray(APPINFO_ACTIONS);
        mDescription = mParcelInfo.getString(APPINFO_DESCRIPTION);
        mMetaData = mParcelInfo.getBundle(APPINFO_METADATA);
        setActions(actions);
    }

    /**
     * The counts are rebuilt from scratch. Any in/out type other than 2 counts as output, and any
     * signal type other than 1 counts as MIDI. Example: ports (in, audio), (in, MIDI), (out,
     * audio), (out, audio) give audio in 1, MIDI in 1, audio out 2, MIDI out 0.
     */
    private void setMarkers() {
        clearMarkers();
        for (int i = 0; i < mPorts.size(); ++i) {
            SapaPort port = mPorts.get(i);
            // in/out type 2 is an input port, signal type 1 is an audio port
            if (port.getInOutType() == 2) {
                if (port.getSignalType() == 1) {
                    ++mAudioInputPortCount;
                } else {
                    ++mMidiInputPortCount;
                }
            } else {
                if (port.getSignalType() == 1) {
                    ++mAudioOutputPortCount;
                } else {
                    ++mMidiOutputPortCount;
                }
            }
        }
    }

    /**
     * Add a Port to this SapaAppInfo.
     *
     * @param port The port to add to the SapaAppInfo. If the port is already in the
     * list, it will appear two times. A null port is ignored.
     * @see #setPorts(ArrayList)
     * @see #removePort(SapaPort)
     * @see #setPortFromSapaProcessor(SapaProcessor)
     */
    public final void addPort(SapaPort port) {
        // The counts may still hold values read from manifest meta-data or a parcel. They are
        // zeroed when the list is empty, so after the first add they count only ports actually
        // held.
        if (mPorts.isEmpty()) {
            clearMarkers();
        }
        // A null port is skipped, but the reset above has still happened if the list was empty.
        if (port != null) {
            mPorts.add(port);
            if (port.getInOutType() == 2) {
                if (port.getSignalType() == 1) {
                    ++mAudioInputPortCount;
                } else {
                    ++mMidiInputPortCount;
                }
            } else {
                if (port.getSignalType() == 1) {
                    ++mAudioOutputPortCount;
                } else {
                    ++mMidiOutputPortCount;
                }
            }
        }
    }

    /**
     * No special objects requiring a special description in this implementation, so 0 is
     * returned here.
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof SapaAppInfo)) {
            return false;
        }

        SapaAppInfo other = (SapaAppInfo) o;

        // Check package names and instance ids.
        if ((mPackageName == null) ? (other.mPackageName != null) :
            !mPackageName.equals(other.mPackageName)) {
            return false;
        }
        if ((mInstanceId == null) ? (other.mInstanceId != null) :
            !mInstanceId.equals(other.mInstanceId)) {
            return false;
        }

        // Check actions.
        if (mActions.size() != other.mActions.size()) {
            return false;
        }
        // Actions are paired by position in key order. The keys themselves are not compared, only
        // the actions stored at the same index.
        for (int i = 0; i < mActions.size(); i++) {
            int actionKey = mActions.keyAt(i);
            int otherActionKey = other.mActions.keyAt(i);
            SapaActionInfo action = mActions.get(actionKey);
            SapaActionInfo otherAction = other.mActions.get(otherActionKey);

            if ((action == null) ? (otherAction != null) :
                !action.equals(otherAction)) {
                return false;
            }
        }

        // Vendor, name, category, description, meta data, background service and the port counts
        // take no part in equality.
        if ((mVersionName == null) ? (other.mVersionName != null) :
            !mVersionName.equals(other.mVersionName)) {
            return false;
        }
        // If there is a configuration - compare it.
        if (mConfiguration != null) {
            if (other.mConfiguration == null) {
                return false;
            }

            Set<String> thisKeys = mConfiguration.keySet();
            Set<String> otherKeys = other.mConfiguration.keySet();
            if (otherKeys.size() != thisKeys.size()) {
                return false;
            }

            for (String key : thisKeys) {
                if (!otherKeys.contains(key) ||
                        !mConfiguration.get(key).equals(other.mConfiguration.get(key))) {
                    return false;
                }
            }
        } else if (other.mConfiguration != null) {
            return false;
        }

        // Multi-instance and ports should be equal.
        return mMultiInstanceEnabled == other.mMultiInstanceEnabled &&
            ((mPorts == null) ?
             other.mPorts == null :
             mPorts.equals(other.mPorts));
    }

    /**
     * Obtain an SapaActionInfo object for the given action id.
     * @param actionId A unique ID of the action to retrieve information about.
     * @return The SapaActionInfo object belonging to the given action id, or
     * null if the id could not be found.
     */
    public final SapaActionInfo getActionInfo(String actionId) {
        // Linear search; the first action whose id equals actionId wins.
        if (mActions != null && actionId != null) {
            for (int i = 0; i < mActions.size(); ++i) {
                int key = mActions.keyAt(i);
                SapaActionInfo info = mActions.get(key);
                if (info != null) {
                    if (actionId.equals(info.getId())) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Obtain the actions of this SapaAppInfo.
     * @return The SparseArray of available actions.
     */
    public final SparseArray<SapaActionInfo> getActions() {
        // This is the live array; changes made through it change this object.
        return mActions;
    }

    /**
     * Retrieve the {@link SapaApp} for this app info.
     * @return The {@link SapaApp} for this SAPA.
     */
    public final SapaApp getApp() {
        // A new SapaApp is built on every call.
        return new SapaApp(mPackageName, mInstanceId);
    }

    /**
     * Obtain the number of audio input ports
     *
     * @return The number of audio input ports
     */
    public int getAudioInputPortCount() {
        return mAudioInputPortCount;
    }

    /**
     * Obtain the number of audio output ports
     *
     * @return The number of audio output ports
     */
    public int getAudioOutputPortCount() {
        return mAudioOutputPortCount;
    }

    /**
     * Obtain the category of the SAPA.
     *
     * @return The category of the SAPA.
     * @see #CATEGORY_EFFECT
     * @see #CATEGORY_UTILITY
     * @see #CATEGORY_INSTRUMENT
     */
    public final int getCategory() {
        return mCategory;
    }

    /**
     * Obtain the configuration of the SAPA, if any is available.
     *
     * @return The configuration of the SAPA, or null
     *         if no configuration is available.
     */
    public final Bundle getConfiguration() {
        return mConfiguration;
    }

    /**
     * Obtain the verbose description of the product
     * @return The verbose description of the product.
     */
    public final String getDescription() {
        // Surrounding whitespace is trimmed; null stays null.
        return mDescription != null ? mDescription.trim() : null;
    }

    /**
     * Returns the icon Drawable for this SAPA.
     * @param context The Context of the calling application.
     * @return The icon Drawable for this SAPA, or null if the context or its
     * package manager is not available.
     * @throws PackageManager.NameNotFoundException
     */
    public final Drawable getIcon(Context context) throws PackageManager.NameNotFoundException {
        if (context == null || context.getPackageManager() == null) {
            return null;
        }
        // getApplicationIcon throws NameNotFoundException when the package is not installed.
        return context.getPackageManager().getApplicationIcon(mPackageName);
    }


    /**
     * Returns the logo Drawable for this SAPA.
     * @param context The Context of the calling application.
     * @return The logo Drawable for this SAPA, or null if the context or its
     * package manager is not available.
     * @throws PackageManager.NameNotFoundException
     */
    public final Drawable getLogo(Context context) throws PackageManager.NameNotFoundException {
        if (context == null || context.getPackageManager() == null) {
            return null;
        }
        // getApplicationLogo throws NameNotFoundException when the package is not installed.
        return context.getPackageManager().getApplicationLogo(mPackageName);
    }


    /**
     * Obtain the meta data of the SAPA.
     *
     * @return The meta data of the SAPA.
     */
    public final Bundle getMetaData() {
        return mMetaData;
    }

    /**
     * Obtain the number of MIDI input ports
     *
     * @return The number of MIDI input ports
     */
    public int getMidiInputPortCount() {
        return mMidiInputPortCount;
    }

    /**
     * Obtain the number of MIDI output ports
     *
     * @return The number of MIDI output ports
     */
    public int getMidiOutputPortCount() {
        return mMidiOutputPortCount;
    }

    /**
     * Obtain the name of the SAPA.
     *
     * @return The name of the SAPA.
     */
    public final String getName() {
        return mApplicationName;
    }

    /**
     * Obtain the package name of the SAPA.
     *
     * @return The package name of the SAPA.
     */
    public final String getPackageName() {
        return mPackageName;
    }

    /**
     * Obtain a port based on the name.
     *
     * @param portName
     *            The name of the port to retrieve.
     * @return A Port matching the name, or null if a Port with the given
     *         name does not exist in the SAPA.
     * @see SapaPort#getName()
     */
    public final SapaPort getPortByName(String portName) {
        // Returns the first port whose name matches exactly.
        for (SapaPort port : mPorts) {
            if (port.getName().equals(portName)) {
                return port;
            }
        }
        return null;
    }

    /**
     * Obtain the ports from the SapaAppInfo. The ports are automatically
     * assigned ids in the returned array.
     *
     * @return Array containing the ports.
     */
    public final SparseArray<SapaPort> getPorts() {
        // Ids are the list positions 0..n-1, rebuilt on every call. After a removal the later
        // ports get new ids; for example, removing the port at index 0 renumbers the rest from 0.
        SparseArray<SapaPort> ports = new SparseArray<SapaPort>();

        int index = 0;
        for (SapaPort port : mPorts) {
            ports.append(index++, port);
        }
        return ports;
    }

    /**
     * Obtain the product group of the SAPA.
     *
     * @return The product group of the SAPA.
     */
    public final String getProductGroupName() {
        return mProductGroup;
    }

    /**
     * Obtain the vendor of the SAPA.
     *
     * @return The vendor of the SAPA.
     */
    public final String getVendorName() {
        return mVendorName;
    }

    /**
     * Obtain the version of the SAPA.
     *
     * @return The version of the SAPA.
     */
    public final String getVersionName() {
        return mVersionName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // only what equals() compares, by value: the actions' count and the configuration's keys
        result = prime * result + ((mActions == null) ? 0 : mActions.size());
        result = prime * result + ((mVersionName == null) ? 0 : mVersionName.hashCode());
        result = prime * result + ((mConfiguration == null) ? 0 : mConfiguration.keySet().hashCode());
        result = prime * result + ((mInstanceId == null) ? 0 : mInstanceId.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (mMultiInstanceEnabled ? 1231 : 1237);
        result = prime * result + ((mPackageName == null) ? 0 : mPackageName.hashCode());
        // List hashCode combines the element hashes in order, matching List.equals in equals().
        result = prime * result + ((mPorts == null) ? 0 : mPorts.hashCode());
        return result;
    }

    /**
     * Returns if the SAPA supports running in multiple instances simultaneously.
     *
     * @return A boolean where true indicates that the SAPA supports running in multiple instances
     * simultaneously, and false that the SAPA only supports running as single instance.
     */
    public final boolean isMultiInstanceEnabled() {
        return mMultiInstanceEnabled;
    }

    // Put the caller package name to the meta data bundle.
    void putCallerPackageName(String packageName) {
        // Without meta data, for example when none was parcelled, the caller package name is not
        // stored.
        if (mMetaData != null) {
            mMetaData.putString(KEY_CALLER_PACKAGE_NAME, packageName);
        }
    }

    /**
     * Remove a Port from this SapaAppInfo.
     *
     * @param port The port to remove from the list.
     * @see #setPorts(ArrayList)
     * @see #addPort(SapaPort)
     * @see #setPortFromSapaProcessor(SapaProcessor)
     */
    public final void removePort(SapaPort port) {
        // remove() matches by equals() and drops only the first occurrence. The count is
        // decremented only when a port was actually removed, so an unknown port changes nothing.
        if (mPorts.isEmpty()) {
            clearMarkers();
        } else {
            if (mPorts.remove(port)) {
                if (port.getInOutType() == 2) {
                    if (port.getSignalType() == 1) {
                        --mAudioInputPortCount;
                    } else {
                        --mMidiInputPortCount;
                    }
                } else {
                    if (port.getSignalType() == 1) {
                        --mAudioOutputPortCount;
                    } else {
                        --mMidiOutputPortCount;
                    }
                }
            }
        }
    }

    /**
     * Set the actions for this SapaAppInfo.
     * <p>
     * Passing null clears the current actions.
     * </p>
     *
     * @param actions
     *            SapaAppInfo array of available actions
     * @see SapaAppInfo#getActions()
     */
    public final void setActions(SparseArray<SapaActionInfo> actions) {
        if (actions != null) {
            // The caller's array is stored by reference, not copied.
            mActions = actions;
        } else {
            if (mActions == null) {
                mActions = new SparseArray<SapaActionInfo>();
            } else {
                // Clearing happens in place, so an array previously obtained from getActions()
                // becomes empty too.
                mActions.clear();
            }
        }
    }

    /**
     * Set the configuration of the SapaAppInfo.
     *
     * @param configuration Configuration of the SAPA
     * @see SapaAppInfo#getConfiguration()
     */
    public final void setConfiguration(Bundle configuration) {
        mConfiguration = configuration;
    }

    /**
     * Use a SapaProcessor to set the ports of the SapaAppInfo.
     * <p>
     * Setting the SapaProcessor will clear any info about Ports that was
     * previously in the SapaAppInfo.
     * </p>
     *
     * @param processor SapaProcessor describing the current I/O capabilities of the SAPA
     * @see #setPorts(ArrayList)
     * @see #addPort(SapaPort)
     * @see #removePort(SapaPort)
     */
    public final void setPortFromSapaProcessor(SapaProcessor processor) {
        // Old ports are dropped first. A null processor, or one with no ports, leaves an empty
        // list and all counts at 0.
        mPorts.clear();
        if (processor != null && processor.getPorts() != null) {
            mPorts.addAll(processor.getPorts());
        }
        setMarkers();
    }

    /**
     * Set the {@link SapaPort SapaPorts} of the SapaAppInfo.
     * <p>
     * Any ports previously in the SapaAppInfo are replaced.
     * </p>
     *
     * @param ports
     *            ArrayList describing the current I/O capabilities of the SAPA.
     * @see #setPortFromSapaProcessor(SapaProcessor)
     * @see #addPort(SapaPort)
     * @see #removePort(SapaPort)
     */
    public final void setPorts(ArrayList<SapaPort> ports) {
        mPorts.clear();
        // ports must not be null, since addAll throws on a null collection.
        mPorts.addAll(ports);
        setMarkers();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mParcelInfo is reused on every write, and every key is overwritten each time. Any other
        // entries it already holds, such as those from a parcel it was read from, are written out
        // along with them.
        mParcelInfo.putString(APPINFO_PACKAGE_NAME, mPackageName);
        mParcelInfo.putString(APPINFO_VENDOR_NAME, mVendorName);
        mParcelInfo.putString(APPINFO_PRODUCT_GROUP_NAME, mProductGroup);
        mParcelInfo.putString(APPINFO_APP_NAME, mApplicationName);
        mParcelInfo.putString(APPINFO_VERSION, mVersionName);
        mParcelInfo.putInt(APPINFO_CATEGORY, mCategory);
        mParcelInfo.putBoolean(APPINFO_MULTIINSTANCE_ENABLED, mMultiInstanceEnabled);
        mParcelInfo.putString(APPINFO_SERVICE_ACTION, mBackgroundService);
        mParcelInfo.putString(APPINFO_INSTANCE_ID, mInstanceId);
        mParcelInfo.putParcelableArrayList(APPINFO_PORTS, mPorts);
        mParcelInfo.putBundle(APPINFO_CONFIGURATION, mConfiguration);
        mParcelInfo.putSparseParcelableArray(APPINFO_ACTIONS, getActions());
        mParcelInfo.putInt(APPINFO_PORT_MIDI_IN, mMidiInputPortCount);
        mParcelInfo.putInt(APPINFO_PORT_MIDI_OUT, mMidiOutputPortCount);
        mParcelInfo.putInt(APPINFO_PORT_AUDIO_IN, mAudioInputPortCount);
        mParcelInfo.putInt(APPINFO_PORT_AUDIO_OUT, mAudioOutputPortCount);
        mParcelInfo.putString(APPINFO_DESCRIPTION, mDescription);
        mParcelInfo.putBundle(APPINFO_METADATA, mMetaData);
        // The whole object travels as this one Bundle, and readFromParcel reads exactly one Bundle
        // back. Adding a field means adding a key on both sides.
        dest.writeBundle(mParcelInfo);
    }
}
