/*
 * Reads a successful "getsettings" reply into a SapaService.Settings, taking "defaultlatency" and
 * "usbcontrol" from any element after the status one. A later element overwrites an earlier value
 * for the same key.
 */
package com.samsung.android.sdk.professionalaudio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ApaGetSettingsCommandResult extends ApaCommandResult {
	ApaGetSettingsCommandResult(String resultJson) {
		super(resultJson);
	}
	
	public SapaService.Settings getSettings() {
		if (super.result() == false)
			return null;
		
		JSONArray theArray;
		try {
			SapaService.Settings result = new SapaService.Settings();
			theArray = (JSONArray)(new JSONTokener(mJsonString).nextValue());
			int size = theArray.length();
			// An absent key leaves the Settings default untouched. A value that cannot be read as
			// an int throws, and the method then returns null.
			for (int i = 1; i < size; i++) {
				
				JSONObject theObject = theArray.getJSONObject(i);
				
				if (theObject.has("defaultlatency"))
					result.setDefaultLatency(theObject.getInt("defaultlatency"));
				if (theObject.has("usbcontrol"))
					result.setUSBControl(theObject.getInt("usbcontrol"));

			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Creates another settings result for the given reply string; the base result class declares
	 * no newResult, so this overrides nothing.
	 */
	ApaCommandResult newResult(String resultJson) {
		return new ApaGetSettingsCommandResult(resultJson);
	}
	
}
