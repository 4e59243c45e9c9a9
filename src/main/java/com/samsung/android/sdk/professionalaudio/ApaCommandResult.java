/*
 * Parses a reply as a JSON array and reduces the integer "result" of its first element to a
 * boolean, where any value above zero means success.
 */
package com.samsung.android.sdk.professionalaudio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The result of a command; the first array element carries the "result" flag.
 */
class ApaCommandResult {

	private boolean mResult;	
	String mJsonString;

	ApaCommandResult(String resultJson) {
		mJsonString = resultJson;
		try {
			// If parsing fails or the key is missing, the exception is printed and mResult keeps
			// its default of false.
			JSONArray theArray = (JSONArray)(new JSONTokener(mJsonString).nextValue());
			JSONObject theObject = theArray.getJSONObject(0);
			
			int result = theObject.getInt("result");
			if (result > 0) {
				mResult = true;
			} else {
				mResult = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean result() {
		return mResult;
	}
}
