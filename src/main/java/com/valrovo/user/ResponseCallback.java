/*
 * Low-level callback for one request, receiving either a parsed JSON body or an error code.
 */
package com.valrovo.user;

import org.json.JSONObject;

public interface ResponseCallback {
	
	public void onResponse(JSONObject response);

	public void onError(int error_code);
}
