/*
 * Process-wide user account backed by the private preferences file last_config.xml. getInstance
 * creates it once and tries to restore the session, name, credit, email and purchases from that
 * file. restoreFromJson fills and saves these values from a login reply, and logout clears them.
 * Server calls build a URL or a form and go through sendRequest, which wraps the listener in
 * LoginResponseHandler and runs an HttpRequestThread. That thread posts its results to the Handler
 * made in the constructor, so they arrive on the thread that first called getInstance.
 */
package com.valrovo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.valrovo.reader.R;
import com.valrovo.reader.gui.logic.DeviceIdProvider;
import com.valrovo.reader.gui.logic.PurchaseCodec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public final class UserAccount {

	/**
	 * Purchase strings, stored in the file under purchase after encoding by PurchaseCodec; the
	 * list may be null.
	 */
	public ArrayList purchase;

	public int credit;

	@Override
	public String toString() {
		String result = "[User]" + " name: " + name + " email: " + email
				+ " Credit: " + credit + " isLogin: " + loggedIn
				+ " purchase : ";
		if (purchase != null) {
			for (Iterator iterator = purchase.iterator(); iterator.hasNext();) {
				String string = (String) iterator.next();
				result += " " + string;
			}
		}
		return result;
	}

	public String email;
	
	public String name;
	
	String session;

	Handler handler;

	Context context;

	/**
	 * Set to true by loadSession, markLoggedIn and restoreFromJson.
	 */
	private boolean loggedIn = false;

	private static UserAccount instance;

	/**
	 * Handler() needs a looper on the constructing thread, and the context is kept for the
	 * account's whole lifetime.
	 */
	private UserAccount(Context context) {
		handler = new Handler();
		this.context = context;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls ignore
	 * their context argument.
	 */
	public static synchronized UserAccount getInstance(Context context) {
		if (instance == null) {
			instance = new UserAccount(context);
			instance.loadSession();
		}
		return instance;
	}

	/**
	 * Returns true when both session and email are present, whether already in memory or read from
	 * the file. Whether the file is read at all depends only on the presence of a session key. If
	 * purchases fail to decode, the previous list is kept.
	 */
	public boolean loadSession() {
		if (session != null && email != null) {
			this.loggedIn = true;
			return true;
		} else {
			SharedPreferences config = context.getSharedPreferences(
					"last_config.xml", Context.MODE_PRIVATE);
			if (config.contains("session")) {
				session = config.getString("session", null);
				name = config.getString("name", null);
				credit = config.getInt("credit", 0);
				email = config.getString("email", null);
				try {
					purchase = (ArrayList) PurchaseCodec.decode(config
							.getString("purchase", ""));
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (session != null && email != null) {
					this.loggedIn = true;
					return true;
				}
			}

		}
		return false;
	}

	public String getSession() {
		return session;
	}

	/**
	 * Clears the identity and credit both in memory and in the file, while purchases are kept.
	 */
	public void logout() {
		SharedPreferences config = context.getSharedPreferences(
				"last_config.xml", Context.MODE_PRIVATE);
		config.edit().remove("session").remove("name").remove("email")
				.remove("credit").commit();
		name = null;
		session = null;
		email = null;
		credit = 0;
	}

	public void markLoggedIn() {
		loggedIn = true;
	}

	/**
	 * Memory and file are updated together, so a later loadSession sees the same credit.
	 */
	public void setCredit(int credit) {
		this.credit = credit;
		SharedPreferences config = context.getSharedPreferences(
				"last_config.xml", Context.MODE_PRIVATE);
		config.edit().putInt("credit", credit).commit();
	}

	/**
	 * Sent as a GET, with the session and book id in the query string.
	 */
	public void buyBook(String bookId, RequestCallback listener) {
		if (bookId == null)
			listener.onResult(RequestCallback.BAD_PARAMS, null);
		else
			sendRequest("https://reader-api.example/index.php?r=soap/buybook&session="
					+ session + "&bookId=" + bookId, listener);
	}

	/**
	 * A null listener sends nothing. The wrapper saves the new credit before the listener hears
	 * the result.
	 */
	public void checkCredit(RequestCallback listener) {
		if (listener != null) {
			sendRequest(
					"https://reader-api.example/index.php?r=soap/checkcredit&session="
							+ session,
					new CreditUpdateCallback(this, listener));
		}
	}

	/**
	 * Sent as a POST form, so both passwords go in the request body rather than the URL.
	 */
	public void changePassword(String oldPass, String newPass,
			RequestCallback listener) {
		if (listener != null) {
			if (oldPass == null || newPass == null)
				listener.onResult(RequestCallback.BAD_PARAMS, null);
			else {
				ArrayList params = new ArrayList();
				params.add(new BasicNameValuePair("session", session));
				params.add(new BasicNameValuePair("oldPass", oldPass));
				params.add(new BasicNameValuePair("newPass", newPass));
				sendRequest("https://reader-api.example/index.php?r=soap/changePass", params, listener);
			}
		}
	}

	/**
	 * URLEncoder.encode without a charset uses the platform default encoding.
	 */
	public void resetPassword(String email, RequestCallback listener) {
		if (email == null)
			listener.onResult(RequestCallback.BAD_PARAMS, null);
		else
			sendRequest("https://reader-api.example/index.php?r=soap/resetPass&email="
					+ URLEncoder.encode(email), listener);
	}

	/**
	 * BAD_PARAMS is returned for a null, empty or single-space review, for a bookId of -1 and for
	 * a negative rate. For example, rate 0 passes and rate -1 does not.
	 */
	public void addReview(long bookId, String review, int rate,
			RequestCallback listener) {
		if (listener != null) {
			if (review == null || review.equals("") || review.equals(" ")
					|| bookId == -1 || rate < 0)
				listener.onResult(RequestCallback.BAD_PARAMS, null);
			else
				sendRequest("https://reader-api.example/index.php?r=soap/addreview&session="
						+ session
						+ "&bookId="
						+ bookId
						+ "&review="
						+ URLEncoder.encode(review) + "&rate=" + rate, listener);

		}
	}

	/**
	 * The device id is fetched before the review is checked, and it is sent URL-encoded alongside
	 * the comment.
	 */
	public void addMessageComment(long messageId, String review,
			RequestCallback listener) {

		String deviceId = DeviceIdProvider.getDeviceId(context);
		if (review == null || TextUtils.isEmpty(review))
			listener.onResult(RequestCallback.BAD_PARAMS, null);
		else
			sendRequest("https://reader-api.example/index.php?r=soap/addMessageComment&session="
					+ session
					+ "&messageId="
					+ messageId
					+ "&review="
					+ URLEncoder.encode(review)
					+ "&deviceId="
					+ URLEncoder.encode(deviceId), listener);

	}

	/**
	 * GET variant, which passes a null params list.
	 */
	public void sendRequest(final String url, RequestCallback listener) {
		sendRequest(url, null, listener);
	}

	/** Sends the params in the body of a POST, or a GET when there are none. */
	public void sendRequest(final String url, List params, RequestCallback listener) {
		// Each call gets a new thread, and replies come back through handler.
		ResponseCallback parser = new LoginResponseHandler(this, listener);
		new HttpRequestThread(this, parser, url, params).start();
	}

	/**
	 * Stored the same way as credit, so the name survives a restart.
	 */
	public void setName(String name) {
		this.name = name;
		SharedPreferences config = context.getSharedPreferences(
				"last_config.xml", Context.MODE_PRIVATE);
		config.edit().putString("name", name).commit();
	}

	/**
	 * Rebuilds the list from the array, skipping any element that cannot be read. The encoded list
	 * then replaces the stored one.
	 */
	public void setPurchases(final JSONArray purchases) {
		purchase = new ArrayList(purchases.length());
		for (int i = 0; i < purchases.length(); ++i) {
			try {
				purchase.add((String) purchases.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		SharedPreferences config = context.getSharedPreferences(
				"last_config.xml", Context.MODE_PRIVATE);
		String encodedPurchases;
		try {
			encodedPurchases = PurchaseCodec.encode(purchase);
			config.edit().putString("purchase", encodedPurchases).commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing session, name, credit, email or purchase key throws JSONException out of the
	 * method before the final commit, so nothing is written to the file. If purchases fail to
	 * encode, they are saved as an empty string.
	 */
	public void restoreFromJson(JSONObject jsonObject) throws JSONException {
		SharedPreferences config = context.getSharedPreferences("last_config.xml",
				Context.MODE_PRIVATE);
		loggedIn = true;
		session = jsonObject.getString("session");
		name = jsonObject.getString("name");
		credit = jsonObject.getInt("credit");
		email = jsonObject.getString("email");
		JSONArray ja;
		String encodedPurchases = "";
		try {
			ja = jsonObject.getJSONArray("purchase");
			purchase = new ArrayList(ja.length());
			for (int i = 0; i < ja.length(); ++i)
				purchase.add((String) ja.get(i));
			encodedPurchases = PurchaseCodec.encode(purchase);
		} catch (IOException e) {
			e.printStackTrace();
		}
		config.edit().putString("session", session).putString("name", name)
				.putInt("credit", credit).putString("purchase", encodedPurchases)
				.putString("email", email).commit();
	}

	/**
	 * Builds and shows the profile editor dialog; the phone number is read from the view with id
	 * password_field.
	 */
	public void showEditProfileDialog(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View content = View.inflate(activity, R.layout.profile_editor,
				null);
		content.findViewById(R.id.tell_label);
		content.findViewById(R.id.name_label);
		final EditText nameField = (EditText) content
				.findViewById(R.id.name_field);
		final EditText phoneField = (EditText) content
				.findViewById(R.id.password_field);
		Button submitButton = (Button) content.findViewById(R.id.submit_button);
		final ProgressBar progressBar = (ProgressBar) content
				.findViewById(R.id.progress_horizontal);
		submitButton.setText(activity.getString(R.string.edit_name));
		builder.setView(content);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.UserLoginDialogAnimation;
		// content gets a parent only once the dialog is shown, so the padding reset has to come
		// after show().
		dialog.show();
		((ViewGroup) content.getParent()).setPadding(0, 0, 0, 0);
		submitButton.setOnClickListener(new SubmitClickListener(this,
				phoneField, nameField, activity, progressBar, dialog));
	}

}
