// Stand-in for the Samsung Professional Audio SDK's SapaConnectionNotSetException: the SAPA app service is not connected.
package com.samsung.android.sdk.professionalaudio.app;

public class SapaConnectionNotSetException extends Exception {
    public SapaConnectionNotSetException(String message) {
        super(message);
    }
}
