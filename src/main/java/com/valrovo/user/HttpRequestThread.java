/*
 * Background thread that performs one HTTP request with Apache HttpClient and delivers the outcome
 * on the owner's handler. A JSON body goes to ResponseDelivery and an empty body goes to
 * onError(1). An I/O failure goes to ErrorToastRunnable, unparsable JSON to FailureRunnable, and
 * any other exception to ErrorRunnable. Whether it sends POST or GET is fixed at construction by
 * whether params were given.
 */
package com.valrovo.user;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class HttpRequestThread extends Thread {

	final UserAccount owner;

	final List params;

	final ResponseCallback callback;

	final boolean usePost;

	final String url;

	HttpRequestThread(UserAccount owner, ResponseCallback callback, String url) {
		this(owner, callback, url, null);
	}

	HttpRequestThread(UserAccount owner, ResponseCallback callback, String url, List params) {
		this.owner = owner;
		this.callback = callback;
		// A null list means GET, while an empty list still means POST with an empty form body.
		usePost = params != null;
		this.url = url;
		this.params = params;
	}

	public void run() {
		// With no callback, no request is sent at all.
		if (callback != null) {
			HttpClient client = new DefaultHttpClient();
			try {
				HttpRequestBase request;
				if (usePost) {
					request = new HttpPost(url);
					// Form fields are URL-encoded as UTF-8 into the request body.
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							params, "UTF-8");
					((HttpPost) request).setEntity(entity);
				} else {
					request = new HttpGet(url);
				}
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String responseString = EntityUtils.toString(entity);
					JSONObject json = new JSONObject(responseString);
					// Posting the delivery makes the callback run on the handler's thread instead
					// of this worker thread.
					owner.handler.post(new ResponseDelivery(this, json));
				} else {
					owner.handler.post(new Runnable() {
						public void run() {
							callback.onError(1);
						}
					});
				}
			} catch (IOException e) {
				owner.handler.post(new ErrorToastRunnable(this));
				e.printStackTrace();
			} catch (JSONException e) {
				owner.handler.post(new FailureRunnable(this));
				e.printStackTrace();
			} catch (Exception e) {
				owner.handler.post(new ErrorRunnable(this));
				e.printStackTrace();
			} finally {
				// A new client is built for each request, and shutting down its connection manager
				// here releases it whichever branch ran.
				client.getConnectionManager().shutdown();
			}
		}
	}
}
