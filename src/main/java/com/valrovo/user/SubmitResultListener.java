/*
 * Result callback for a profile name change. It always re-enables the form and hides the progress
 * bar. On SUCCESS it saves the new name locally and closes the dialog; otherwise it shows a
 * failure toast and leaves the dialog open.
 */
package com.valrovo.user;

import android.view.View;
import android.widget.Toast;

import com.valrovo.reader.R;

import org.json.JSONObject;

final class SubmitResultListener implements RequestCallback {
	
	final SubmitClickListener parent;
	
	final String newName;

	SubmitResultListener(SubmitClickListener parent, String name) {
		this.parent = parent;
		newName = name;
	}

	public void onResult(int code, JSONObject response) {
		parent.nameField.setEnabled(true);
		parent.phoneField.setEnabled(true);
		parent.progressBar.setVisibility(View.INVISIBLE);
		if (code == SUCCESS) {
			Toast.makeText(parent.activity,
					R.string.new_name_set_success, Toast.LENGTH_LONG).show();
			parent.owner.setName(newName);
			parent.dialog.cancel();
		} else
			Toast.makeText(parent.activity,
					R.string.new_name_set_fail,
					Toast.LENGTH_LONG).show();
	}

}
