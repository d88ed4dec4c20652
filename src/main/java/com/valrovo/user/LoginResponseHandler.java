/*
 * Turns a parsed server reply into a RequestCallback result. A true result gives SUCCESS. A false
 * result gives ERROR, after a toast and a logout for error_code 1 or 3. A reply without a boolean
 * result gives FAILED. Codes arriving through onError pass straight through with a null response.
 */
package com.valrovo.user;

import android.widget.Toast;

import com.valrovo.reader.R;

import org.json.JSONException;
import org.json.JSONObject;

final class LoginResponseHandler implements ResponseCallback {

	final RequestCallback callback;

	final UserAccount owner;

	LoginResponseHandler(UserAccount owner, RequestCallback callback) {
		this.owner = owner;
		this.callback = callback;
	}

	public void onError(int code) {
		callback.onResult(code, null);
	}

	public void onResponse(JSONObject response) {
		try {
			if (response.getBoolean("result")) {
				callback.onResult(RequestCallback.SUCCESS, response);
				return;
			} else {
				try {
					int errorCode = response.getInt("error_code");
					// Codes 1 and 3 both log the user out, while any other code, or a missing
					// error_code, leads only to the ERROR result below.
					if (errorCode == 1) {
						Toast.makeText(
								owner.context,
								R.string.session_expired,
								Toast.LENGTH_LONG).show();
						owner.logout();
					} else if (errorCode == 3) {
						Toast
								.makeText(
										owner.context,
										"نام کاربری شما هنوز فعال نشده است. برای فعالسازی به پست الکترونیکی خود مراجعه کنید.",
										Toast.LENGTH_LONG).show();
						owner.logout();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			callback.onResult(RequestCallback.FAILED, response);
			e.printStackTrace();
			return;
		}
		callback.onResult(RequestCallback.ERROR, response);
	}
}
