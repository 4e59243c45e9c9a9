// Stand-in for the Samsung Professional Audio SDK's ApaDisconnectAllCommand: command "disconnectall" (disconnects all port connections).
package com.samsung.android.sdk.professionalaudio;

final class ApaDisconnectAllCommand extends ApaCommand {

	public ApaDisconnectAllCommand() {
		super("disconnectall");
	}
}
