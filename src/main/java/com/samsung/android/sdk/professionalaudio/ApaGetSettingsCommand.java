/*
 * Sends "getsettings" and makes its reply parse as an ApaGetSettingsCommandResult.
 */
package com.samsung.android.sdk.professionalaudio;

final class ApaGetSettingsCommand extends ApaCommand {

	public ApaGetSettingsCommand() {
		super("getsettings");
	}

	@Override
	ApaCommandResult newResult(String resultJson) {
		return new ApaGetSettingsCommandResult(resultJson);
	}
}
