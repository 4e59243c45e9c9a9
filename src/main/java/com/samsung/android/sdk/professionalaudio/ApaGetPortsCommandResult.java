/*
 * Parses a successful "ports" reply into OnePort entries, each recording direction, name, type
 * string and a MIDI flag. Element 0 carries only the status read by the base constructor. Each
 * later element names either an "input" or an "output" port, plus a "type". Any malformed element
 * makes getPorts return null instead of a partial list.
 */
package com.samsung.android.sdk.professionalaudio;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

final class ApaGetPortsCommandResult extends ApaCommandResult {
	
	/**
	 * Describes one port, built from a single reply element; it has no setters.
	 */
	public final static class OnePort {
		private boolean mIsInputPort;
		private String mPortName;
		private String mTypeName;
		private boolean mIsMidiPort;
		
		OnePort(boolean isInputPort, boolean isMidiPort,String portName, String typeName){
			mIsInputPort = isInputPort;
			mPortName = portName;
			mTypeName = typeName;
			mIsMidiPort=isMidiPort;
		}
		
		public String getPort() {
			return mPortName;
		}
		
		public String getType() {
			return mTypeName;
		}
		
		public boolean isInputPort() {
			return mIsInputPort;
		}
		
		public boolean isMidiPort() {
            return mIsMidiPort;
        }
	}
	
	ApaGetPortsCommandResult(String resultJson) {
		super(resultJson);
	}
	
	public List<OnePort> getPorts() {
		
		if (super.result() == false)
			return null;
		
		JSONArray theArray;
		try {
			theArray = (JSONArray)(new JSONTokener(mJsonString).nextValue());
			int size = theArray.length();
			List<OnePort> resultPorts = new ArrayList<OnePort>(size);
			for (int i = 1; i < size; i++) {
				// An element with an "input" key is an input port. Anything else is treated as an
				// output, so it must then have an "output" key or the whole parse fails.
				if (theArray.getJSONObject(i).has("input")) { // input port
					String portName=theArray.getJSONObject(i).getString("input");
					String typeName=theArray.getJSONObject(i).getString("type");
					// The MIDI flag is a case-sensitive suffix test on the type. For example, "raw
					// midi" gives true and "audio" gives false.
					if(typeName.endsWith("midi")){
						resultPorts.add(new OnePort(true, true, portName,typeName));
					}else{
						resultPorts.add(new OnePort(true, false, portName,typeName));
					}					
				} else { // output port
					String portName=theArray.getJSONObject(i).getString("output");
					String typeName=theArray.getJSONObject(i).getString("type");
					if(typeName.endsWith("midi")){
						resultPorts.add(new OnePort(false, true, portName,typeName));
					}else{
						resultPorts.add(new OnePort(false, false, portName,typeName));
					}
				}
			}
			return resultPorts;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
