/*
 * Click handler of the profile editor's submit button. It rejects an empty name with a toast.
 * Otherwise it locks both fields, shows progress and sends the session, name and phone as a POST
 * form to the set-user-info endpoint. SubmitResultListener receives the result and unlocks the
 * form.
 */
package com.valrovo.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valrovo.reader.R;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

final class SubmitClickListener implements View.OnClickListener {
	
	final UserAccount owner;
	
	final EditText phoneField;
	
	final ProgressBar progressBar;
	
	final EditText nameField;
	
	final AlertDialog dialog;
	
	final Activity activity;

	SubmitClickListener(UserAccount owner, EditText phoneField, EditText nameField, Activity activity, ProgressBar progressBar, AlertDialog dialog) {
		this.owner = owner;
		this.phoneField = phoneField;
		this.nameField = nameField;
		this.activity = activity;
		this.progressBar = progressBar;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		final String name = nameField.getText().toString();
		if (name.equals("")) {
			Toast.makeText(activity, R.string.error_name_empty, Toast.LENGTH_LONG).show();
		} else {
			// The fields stay disabled until SubmitResultListener runs, which blocks edits while
			// the request is in flight.
			progressBar.setVisibility(View.VISIBLE);
			nameField.setEnabled(false);
			phoneField.setEnabled(false);
			// The phone text is sent under the key tell.
			String tell = phoneField.getText().toString();
			RequestCallback callback = new SubmitResultListener(this, name);
			if (name == null)
				callback.onResult(RequestCallback.BAD_PARAMS, null);
			else {
				ArrayList params = new ArrayList();
				params.add(new BasicNameValuePair("session", owner.session));
				params.add(new BasicNameValuePair("name", name));
				if (tell != null) {
					params.add(new BasicNameValuePair("tell", tell));
				}
				// Because params is not null, sendRequest sends this as a POST.
				owner.sendRequest("https://reader-api.example/index.php?r=soap/setuserinfo", params, callback);
			}
		}
	}

}
