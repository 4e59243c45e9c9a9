// Stand-in for the Samsung Professional Audio SDK's SapaServiceConnectListener: told when the SAPA host's app
// service connection is established or lost.
package com.samsung.android.sdk.professionalaudio.app;

public interface SapaServiceConnectListener {
    void onServiceConnected();

    void onServiceDisconnected();
}
