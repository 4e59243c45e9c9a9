/*
 * Holds the identity of one app instance as a package name plus an instance id, both fixed when
 * the object is built inside this package.
 */
package com.samsung.android.sdk.professionalaudio.app;

public class SapaApp {
    private String mInstanceId;
    private String mPackageName;

    SapaApp() {
        // Empty strings are used so that both getters return non-null values for a default
        // instance.
        this.mInstanceId = "";
        this.mPackageName = "";
    }

    SapaApp(String packageName, String instanceId) {
        this.mPackageName = packageName;
        this.mInstanceId = instanceId;
    }

    public String getInstanceId() {
        return this.mInstanceId;
    }

    public String getPackageName() {
        return this.mPackageName;
    }
}
