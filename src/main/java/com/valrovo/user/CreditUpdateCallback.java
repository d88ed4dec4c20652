package com.valrovo.user;

import android.content.Context;
import android.content.SharedPreferences;

import lib.json.JsonException;
import lib.json.JsonObject;

final class CreditUpdateCallback implements RequestCallback {

	final RequestCallback parent;

	final UserAccount owner;

	CreditUpdateCallback(UserAccount owner, RequestCallback parent) {
		this.owner = owner;
		this.parent = parent;
	}

	public void onResult(int code, JsonObject response) {
		if (code == RequestCallback.SUCCESS) {
			SharedPreferences config = owner.context.getSharedPreferences(
					"last_config.xml", Context.MODE_PRIVATE);
			try {
				owner.markLoggedIn();
				owner.credit = response.getInt("credit");
				config.edit().putInt("credit", owner.credit).commit();
			} catch (JsonException e) {
				e.printStackTrace();
				parent.onResult(RequestCallback.FAILED, response);
				return;
			}
		}
		parent.onResult(code, response);
	}
}
