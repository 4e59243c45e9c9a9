/*
 * Builds a "sync_set_timeout" command. The constructor appends the timeout, and each later
 * setTimeout call appends another "timeout" element.
 */
package com.samsung.android.sdk.professionalaudio;

import org.json.JSONException;
import org.json.JSONObject;

final class ApaSetTransportTimeoutCommand extends ApaCommand {

	public ApaSetTransportTimeoutCommand(double timeout) {
		super("sync_set_timeout");
		setTimeout(timeout);
	}
	
	public ApaSetTransportTimeoutCommand setTimeout(double timeout) {
		try {
			mInputs.put(new JSONObject().put("timeout", timeout));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
