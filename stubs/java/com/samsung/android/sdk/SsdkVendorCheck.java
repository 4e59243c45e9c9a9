// Stand-in for the Samsung Mobile SDK's SsdkVendorCheck: tells whether the device is made by Samsung.
package com.samsung.android.sdk;

import android.os.Build;

public final class SsdkVendorCheck {
    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
