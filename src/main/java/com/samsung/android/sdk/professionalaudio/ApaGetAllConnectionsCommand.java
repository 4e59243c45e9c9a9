/*
 * Sends the "connections" command and, through newResult, makes its reply parse as a connections
 * result.
 */
package com.samsung.android.sdk.professionalaudio;

final class ApaGetAllConnectionsCommand extends ApaCommand {

	public ApaGetAllConnectionsCommand() {
		super("connections");
	}
	
	@Override
	ApaCommandResult newResult(String resultJson) {
		return new ApaGetAllConnectionsCommandResult(resultJson);
	}
}
