// Stand-in for the Samsung Professional Audio SDK's SapaPort: a port of the SAPA framework, given by its full name
// ("client:port"), signal type and in/out type (as SapaServiceInternal.getAllPort passes them).
package com.samsung.android.sdk.professionalaudio;

import android.os.Parcel;
import android.os.Parcelable;

public final class SapaPort implements Parcelable {

	private final String mFullName;
	private final int mSignalType;
	private final int mInOutType;

	public SapaPort(String fullName, int signalType, int inOutType) {
		mFullName = fullName;
		mSignalType = signalType;
		mInOutType = inOutType;
	}

	public String getFullName() {
		return mFullName;
	}

	/** The port name without the client part. */
	public String getName() {
		return mFullName.substring(mFullName.indexOf(':') + 1);
	}

	public int getSignalType() {
		return mSignalType;
	}

	public int getInOutType() {
		return mInOutType;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SapaPort))
			return false;
		SapaPort other = (SapaPort) o;
		return mFullName.equals(other.mFullName) && mSignalType == other.mSignalType && mInOutType == other.mInOutType;
	}

	@Override
	public int hashCode() {
		return mFullName.hashCode() * 31 + mSignalType * 7 + mInOutType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFullName);
		dest.writeInt(mSignalType);
		dest.writeInt(mInOutType);
	}

	public static final Parcelable.Creator<SapaPort> CREATOR = new Parcelable.Creator<SapaPort>() {
		@Override
		public SapaPort createFromParcel(Parcel source) {
			return new SapaPort(source.readString(), source.readInt(), source.readInt());
		}

		@Override
		public SapaPort[] newArray(int size) {
			return new SapaPort[size];
		}
	};
}
