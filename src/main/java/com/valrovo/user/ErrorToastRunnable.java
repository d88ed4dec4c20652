/*
 * Shows a long network-error toast using the request owner's context, then reports error code 0 to
 * the request thread's callback.
 */
package com.valrovo.user;

import android.widget.Toast;

import com.valrovo.reader.R;

final class ErrorToastRunnable implements Runnable {

	final HttpRequestThread thread;

	ErrorToastRunnable(HttpRequestThread thread) {
		this.thread = thread;
	}

	public void run() {
		Toast.makeText(thread.owner.context,
				thread.owner.context.getString(R.string.network_error),
				Toast.LENGTH_LONG).show();
		thread.callback.onError(0);
	}

}
