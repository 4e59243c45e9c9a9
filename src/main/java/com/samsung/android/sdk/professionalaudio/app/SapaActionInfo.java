/*
 * Describes one action an app offers by its id, icon and name resource ids, owning package name
 * and enabled and visible flags. Objects cross process boundaries as a Parcelable: writeToParcel
 * packs every field into a single Bundle, and CREATOR rebuilds the object from that Bundle through
 * readFromParcel. The icon and name are stored only as resource ids and are looked up against the
 * owning package's resources through PackageManager when requested. Equality and hashing use the
 * six action fields but not the Bundle.
 */
package com.samsung.android.sdk.professionalaudio.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SapaActionInfo implements Parcelable {
    private static final String ACTION_ID = "action_id";
    private static final String ENABLED = "enabled";
    private static final String ICON_RES = "icon_res";
    private static final String NAME_RES = "name_res";
    private static final String PACKAGE = "package";
    private static final String VISIBLE = "visible";
    private String mId;
    /**
     * Bundle reused as the parcel container; an incoming Bundle is kept whole, so any extra keys
     * it holds are written out again with the six refreshed ones.
     */
    private Bundle mParcelInfo;
    private boolean mIsEnabled;
    private boolean mIsVisible;
    private int mIconResId;
    private int mNameResId;
    private String mPackageName;

    /**
     * Used by CREATOR; every field comes from the Bundle read here, none from the other
     * constructors.
     */
    public SapaActionInfo(Parcel parcel)
    {
        readFromParcel(parcel);
    }

    public SapaActionInfo(String id, int iconResId, String pkgName)
    {
        this.mParcelInfo = new Bundle();
        this.mId = id;
        this.mIconResId = iconResId;
        this.mIsEnabled = true;
        this.mPackageName = pkgName;
        this.mIsVisible = true;
        // A name resource id of 0 means there is no name, and getName then returns null.
        this.mNameResId = 0;
    }

    public SapaActionInfo(String id, int iconResId, String pkgName, boolean isEnabled, boolean isVisible)
    {
        // Chaining first creates the Bundle and default fields, then replaces the two flags.
        this(id, iconResId, pkgName);
        this.mIsEnabled = isEnabled;
        this.mIsVisible = isVisible;
    }

    private void readFromParcel(Parcel in) {
        this.mParcelInfo = in.readBundle();
        // The class loader is set before the getters below unpack the Bundle contents.
        this.mParcelInfo.setClassLoader(getClass().getClassLoader());
        this.mId = this.mParcelInfo.getString(ACTION_ID);
        this.mIconResId = this.mParcelInfo.getInt(ICON_RES);
        this.mNameResId = this.mParcelInfo.getInt(NAME_RES);
        // An absent key yields 0, false or null, so a Bundle without these keys gives a disabled,
        // hidden action with no id.
        this.mIsEnabled = this.mParcelInfo.getBoolean(ENABLED);
        this.mPackageName = this.mParcelInfo.getString(PACKAGE);
        this.mIsVisible = this.mParcelInfo.getBoolean(VISIBLE);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean equal = true;
        if (this == obj) {
            equal = true;
        } else if (obj == null) {
            equal = false;
        } else if (!(obj instanceof SapaActionInfo)) {
            equal = false;
        } else {
            SapaActionInfo other = (SapaActionInfo)obj;
            // Fields are compared in order: icon, name, id, flags, then package. Null ids and
            // package names are equal only to null.
            if (this.mIconResId != other.mIconResId) {
                equal = false;
            } else if (this.mNameResId != other.mNameResId) {
                equal = false;
            } else {
                if (this.mId == null) {
                    if (other.mId != null) {
                        return false;
                    }
                } else if (!this.mId.equals(other.mId)) {
                    return false;
                }
                if (this.mIsEnabled != other.mIsEnabled) {
                    equal = false;
                } else if (this.mIsVisible != other.mIsVisible) {
                    equal = false;
                } else if (this.mPackageName == null) {
                    if (other.mPackageName != null) {
                        equal = false;
                    }
                } else if (!this.mPackageName.equals(other.mPackageName)) {
                    equal = false;
                }
            }
        }
        return equal;
    }

    public final Drawable getIcon(Context context) throws PackageManager.NameNotFoundException {
        // Resolves the icon from the owning package's resources, not the caller's. It throws
        // NameNotFoundException when that package cannot be found.
        return context.getPackageManager().getResourcesForApplication(this.mPackageName).getDrawable(this.mIconResId);
    }

    public final String getId() {
        return this.mId;
    }

    public final String getName(Context context) throws PackageManager.NameNotFoundException {
        String ret = null;
        // Zero is treated as unset, and no resource lookup is made.
        if (this.mNameResId != 0) {
            ret = context.getPackageManager().getResourcesForApplication(this.mPackageName).getString(this.mNameResId);
        }
        return ret;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Mixes the same fields that equals compares using a multiplier of 31. For example, icon
        // id 5 takes result from 1 to 31*1+5 = 36. The booleans add 1231 or 1237, the same values
        // Boolean.hashCode uses.
        result = 31 * result + this.mIconResId;
        result = 31 * result + (this.mId == null ? 0 : this.mId.hashCode());
        result = 31 * result + (this.mIsEnabled ? 1231 : 1237);
        result = 31 * result + (this.mIsVisible ? 1231 : 1237);
        result = 31 * result + this.mNameResId;
        result = 31 * result + (this.mPackageName == null ? 0 : this.mPackageName.hashCode());
        return result;
    }

    public final boolean isEnabled() {
        return this.mIsEnabled;
    }

    public final boolean isVisible() {
        return this.mIsVisible;
    }

    public final void setEnabled(boolean isEnabled) {
        this.mIsEnabled = isEnabled;
    }

    public final void setIcon(int iconResId) {
        this.mIconResId = iconResId;
    }

    public final void setName(int nameResId) {
        this.mNameResId = nameResId;
    }

    public final void setVisible(boolean isVisible) {
        this.mIsVisible = isVisible;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Copies the current fields into the Bundle on every write, so setter changes made after
        // construction reach the parcel. The keys match those read in readFromParcel.
        this.mParcelInfo.putString(ACTION_ID, this.mId);
        this.mParcelInfo.putInt(ICON_RES, this.mIconResId);
        this.mParcelInfo.putInt(NAME_RES, this.mNameResId);
        this.mParcelInfo.putBoolean(ENABLED, this.mIsEnabled);
        this.mParcelInfo.putString(PACKAGE, this.mPackageName);
        this.mParcelInfo.putBoolean(VISIBLE, this.mIsVisible);

        dest.writeBundle(this.mParcelInfo);
    }

    public static final Parcelable.Creator<SapaActionInfo> CREATOR =
            new Parcelable.Creator<SapaActionInfo>() {
                @Override
                public SapaActionInfo createFromParcel(Parcel parcel)
                {
                    // Rebuilds the action through the parcel constructor, which reads the Bundle
                    // written by writeToParcel.
                    return new SapaActionInfo(parcel);
                }

                @Override
                public SapaActionInfo[] newArray(int size)
                {
                    return new SapaActionInfo[size];
                }
            };
}
