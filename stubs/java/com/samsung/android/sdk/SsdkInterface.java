// Stand-in for the Samsung Mobile SDK's SsdkInterface: what every Samsung SDK package (here Sapa) implements.
package com.samsung.android.sdk;

import android.content.Context;

public interface SsdkInterface {
    void initialize(Context context) throws SsdkUnsupportedException;

    int getVersionCode();

    String getVersionName();

    boolean isFeatureEnabled(int type);
}
