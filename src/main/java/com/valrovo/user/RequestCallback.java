/*
 * Result codes handed to request listeners together with the response JSON, or with null when
 * there is no response.
 */
package com.valrovo.user;

import org.json.JSONObject;

public interface RequestCallback {

	int BAD_PARAMS = 3;

	int FAILED = 4;

	int SUCCESS = 5;

	int ERROR = 6;
	
	public void onResult(int result_code, JSONObject response);
}
