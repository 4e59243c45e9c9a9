// Stand-in for the Samsung Professional Audio SDK's ApaStopTransportCommand: command "sync_stop" (stops the transport).
package com.samsung.android.sdk.professionalaudio;

final class ApaStopTransportCommand extends ApaCommand {

	public ApaStopTransportCommand() {
		super("sync_stop");
	}
}
