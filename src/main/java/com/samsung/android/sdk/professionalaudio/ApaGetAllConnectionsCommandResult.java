/*
 * Turns a successful "connections" reply into a list of input/output port pairs. The base
 * constructor sets the success flag from element 0, and getConnections parses the stored string
 * again to read each later element.
 */
package com.samsung.android.sdk.professionalaudio;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

final class ApaGetAllConnectionsCommandResult extends ApaCommandResult {
	
	public final static class OneConnection {
		private String mInputPortName;
		private String mOutputPortName;
		
		OneConnection(String inputPortName, String outputPortName){
			mInputPortName = inputPortName;
			mOutputPortName = outputPortName;
		}
		
		public String getInput() {
			return mInputPortName;
		}
		
		public String getOutput() {
			return mOutputPortName;
		}
	}
	
	ApaGetAllConnectionsCommandResult(String resultJson) {
		super(resultJson);
	}
	
	public List<OneConnection> getConnections() {
		
		// A failed reply yields null, not an empty list.
		if (super.result() == false)
			return null;
		
		JSONArray theArray;
		try {
			theArray = (JSONArray)(new JSONTokener(mJsonString).nextValue());
			int size = theArray.length();
			List<OneConnection> resultConnections = new ArrayList<OneConnection>(size);
			// Starts at 1 because element 0 is the status object. A reply of length 3 gives two
			// connections, and a reply holding only the status gives an empty list.
			for (int i = 1; i < size; i++) {
				// A missing "input" or "output" key throws, which discards the whole list and
				// returns null.
				resultConnections.add(new OneConnection( theArray.getJSONObject(i).getString("input"), theArray.getJSONObject(i).getString("output")));
			}
			return resultConnections;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
