package com.valrovo.user;

import lib.json.JsonObject;

final class ResponseDelivery implements Runnable {
	
	final HttpRequestThread thread;

	final JsonObject json;

	ResponseDelivery(final HttpRequestThread thread, final JsonObject json) {
		this.thread = thread;
		this.json = json;
	}

	public void run() {
		thread.callback.onResponse(json);
	}

}
