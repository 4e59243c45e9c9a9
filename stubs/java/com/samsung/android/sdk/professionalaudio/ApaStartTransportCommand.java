// Stand-in for the Samsung Professional Audio SDK's ApaStartTransportCommand: command "sync_start" (starts the transport).
package com.samsung.android.sdk.professionalaudio;

final class ApaStartTransportCommand extends ApaCommand {

	public ApaStartTransportCommand() {
		super("sync_start");
	}
}
