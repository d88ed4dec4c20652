/*
 * Runnable posted to the owner's handler that passes a parsed JSON body to the request thread's
 * callback, so the callback runs on the handler's thread.
 */
package com.valrovo.user;

import org.json.JSONObject;

final class ResponseDelivery implements Runnable {
	
	final HttpRequestThread thread;

	final JSONObject json;

	ResponseDelivery(final HttpRequestThread thread, final JSONObject json) {
		this.thread = thread;
		this.json = json;
	}

	public void run() {
		thread.callback.onResponse(json);
	}

}
