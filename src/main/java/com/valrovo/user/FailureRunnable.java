/*
 * Posted to the owner's handler when a response body is not valid JSON, it reports FAILED through
 * the thread's onError.
 */
package com.valrovo.user;

final class FailureRunnable implements Runnable {

	final HttpRequestThread thread;

	FailureRunnable(HttpRequestThread thread) {
		this.thread = thread;
	}

	public void run() {
		thread.callback.onError(RequestCallback.FAILED);
	}

}
