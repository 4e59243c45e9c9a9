/*
 * Reads a successful "getparameters" reply into a SapaService.Parameters by scanning every element
 * after the status one for known keys. Keys may be spread across elements; if a key repeats, the
 * later element overwrites the earlier value.
 */
package com.samsung.android.sdk.professionalaudio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ApaGetParametersCommandResult extends ApaCommandResult {
	ApaGetParametersCommandResult(String resultJson) {
		super(resultJson);
	}
	
	public SapaService.Parameters getParameters() {
		if (super.result() == false)
			return null;
		
		JSONArray theArray;
		try {
			SapaService.Parameters result = new SapaService.Parameters();
			theArray = (JSONArray)(new JSONTokener(mJsonString).nextValue());
			int size = theArray.length();
			// An absent key leaves that Parameters value untouched. A value that cannot be read as
			// the requested type throws, and the method then returns null.
			for (int i = 1; i < size; i++) {
				
				JSONObject theObject = theArray.getJSONObject(i);
				
				if (theObject.has("latency"))
					result.setLatency(theObject.getString("latency"));
				if (theObject.has("samplerate"))
					result.setSampleRate(theObject.getInt("samplerate"));
				if (theObject.has("buffersize"))
					result.setBufferSize(theObject.getInt("buffersize"));
				if (theObject.has("availablesapaprocessorcount"))
					result.setAvailableSapaProcessorCount(theObject.getInt("availablesapaprocessorcount"));
				
			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
