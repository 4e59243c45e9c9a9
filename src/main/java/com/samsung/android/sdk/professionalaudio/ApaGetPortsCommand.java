/*
 * Sends "ports" and routes its reply to ApaGetPortsCommandResult for parsing.
 */
package com.samsung.android.sdk.professionalaudio;

final class ApaGetPortsCommand extends ApaCommand {

	public ApaGetPortsCommand() {
		super("ports");
	}
	
	@Override
	ApaCommandResult newResult(String resultJson) {
		return new ApaGetPortsCommandResult(resultJson);
	}
}
