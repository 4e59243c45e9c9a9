/*
 * Builds an "updateusbdeviceinfo" command that carries an attached flag.
 */
package com.samsung.android.sdk.professionalaudio;

import org.json.JSONException;
import org.json.JSONObject;

final class ApaUpdateUsbDeviceInfoCommand extends ApaCommand {

	public ApaUpdateUsbDeviceInfoCommand() {
		super("updateusbdeviceinfo");
	}
	
	public ApaUpdateUsbDeviceInfoCommand setAttached(boolean isAttached) {
		try {
			// The flag is sent as the integer 1 or 0, not as a JSON boolean.
			if (isAttached)
				mInputs.put(new JSONObject().put("attached", 1));
			else
				mInputs.put(new JSONObject().put("attached", 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
