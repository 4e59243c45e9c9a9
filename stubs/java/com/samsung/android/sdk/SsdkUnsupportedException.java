// Stand-in for the Samsung Mobile SDK's SsdkUnsupportedException: the device or its vendor does not support the SDK.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message, int type) {
        super(message);
    }
}
