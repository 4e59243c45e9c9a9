/*
 * Sends "getparameters" and makes its reply parse as an ApaGetParametersCommandResult.
 */
package com.samsung.android.sdk.professionalaudio;

final class ApaGetParametersCommand extends ApaCommand {

	public ApaGetParametersCommand() {
		super("getparameters");
	}
	
	@Override
	ApaCommandResult newResult(String resultJson) {
		return new ApaGetParametersCommandResult(resultJson);
	}
}
