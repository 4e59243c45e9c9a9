/*
 * Builds a command as a JSON array whose first element holds the command name. Subclasses append
 * further objects to mInputs, and toJsonString serializes the whole array.
 */
package com.samsung.android.sdk.professionalaudio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApaCommand {
	
	JSONArray mInputs;
	
	ApaCommand(String command) {
		mInputs = new JSONArray();
		try {
			mInputs.put(new JSONObject().put("command", command));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Subclasses override this so that a reply is parsed into their own result type.
	 */
	ApaCommandResult newResult(String resultJson) {
		return new ApaCommandResult(resultJson);
	}
	
	String toJsonString() {
		return mInputs.toString();
	}
}
