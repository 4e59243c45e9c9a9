/*
 * Builds a "sync_set_position" command whose position parts are added through chained setters.
 * Each setter appends a separate one-key object after the command element, so the array order
 * follows the call order. Calling a setter twice adds two elements.
 */
package com.samsung.android.sdk.professionalaudio;

import org.json.JSONException;
import org.json.JSONObject;

final class ApaSetTransportPositionCommand extends ApaCommand {
	
	public ApaSetTransportPositionCommand() {
		super("sync_set_position");
	}
	
	public ApaSetTransportPositionCommand setBar(int bar) {
		try {
			mInputs.put(new JSONObject().put("bar", bar));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	/**
	 * The bar start tick is stored as a double, unlike the integer bar, beat and tick.
	 */
	public ApaSetTransportPositionCommand setBarStartTick(double barStartTick) {
		try {
			mInputs.put(new JSONObject().put("bar_start_tick", barStartTick));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public ApaSetTransportPositionCommand setBeat(int beat) {
		try {
			mInputs.put(new JSONObject().put("beat", beat));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public ApaSetTransportPositionCommand setTick(int tick) {
		try {
			mInputs.put(new JSONObject().put("tick", tick));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}	
}
