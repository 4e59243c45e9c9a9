/*
 * Builds a "sync_set_frame" command. The constructor appends the frame, and each later setFrame
 * call appends another "frame" element instead of replacing it.
 */
package com.samsung.android.sdk.professionalaudio;

import org.json.JSONException;
import org.json.JSONObject;

final class ApaSetTransportFrameCommand extends ApaCommand {

	public ApaSetTransportFrameCommand(int frame) {
		super("sync_set_frame");
		setFrame(frame);
	}
	
	public ApaSetTransportFrameCommand setFrame(int frame) {
		try {
			mInputs.put(new JSONObject().put("frame", frame));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
