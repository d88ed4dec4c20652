/*
 * Reports error code 2 to the request thread's callback when run.
 */
package com.valrovo.user;

final class ErrorRunnable implements Runnable {
	final HttpRequestThread thread;

	ErrorRunnable(HttpRequestThread thread) {
		this.thread = thread;
	}

	public void run() {
		thread.callback.onError(2);
	}

}
