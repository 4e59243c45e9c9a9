// Stand-in for the Samsung Professional Audio SDK's ApaSetSettingsCommand: command "setsettings" with the
// "defaultlatency" and "usbcontrol" values (the keys "getsettings" answers with).
package com.samsung.android.sdk.professionalaudio;

import org.json.JSONException;
import org.json.JSONObject;

final class ApaSetSettingsCommand extends ApaCommand {

	public ApaSetSettingsCommand(SapaService.Settings settings) {
		super("setsettings");
		try {
			mInputs.put(new JSONObject().put("defaultlatency", settings.getDefaultLatency()));
			mInputs.put(new JSONObject().put("usbcontrol", settings.getUSBControl()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
