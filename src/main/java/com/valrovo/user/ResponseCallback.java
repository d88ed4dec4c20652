package com.valrovo.user;

import lib.json.JsonObject;

public interface ResponseCallback {
	
	public void onResponse(JsonObject response);

	public void onError(int error_code);
}
