/*
 * Wraps a caller's RequestCallback for the credit check. On success it marks the account logged
 * in, reads credit from the response, saves it to last_config.xml and passes the result on. A
 * response without an integer credit is reported as FAILED instead. Any other code is passed
 * through unchanged.
 */
package com.valrovo.user;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class CreditUpdateCallback implements RequestCallback {

	final RequestCallback parent;

	final UserAccount owner;

	CreditUpdateCallback(UserAccount owner, RequestCallback parent) {
		this.owner = owner;
		this.parent = parent;
	}

	public void onResult(int code, JSONObject response) {
		if (code == RequestCallback.SUCCESS) {
			SharedPreferences config = owner.context.getSharedPreferences(
					"last_config.xml", Context.MODE_PRIVATE);
			try {
				owner.markLoggedIn();
				owner.credit = response.getInt("credit");
				config.edit().putInt("credit", owner.credit).commit();
			} catch (JSONException e) {
				e.printStackTrace();
				parent.onResult(RequestCallback.FAILED, response);
				return;
			}
		}
		parent.onResult(code, response);
	}
}
