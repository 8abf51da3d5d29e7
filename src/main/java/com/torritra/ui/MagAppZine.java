package com.torritra.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torritra.res.Res;

import org.json.JSONObject;

/**
 * The launcher. It opens the storefront; after a logout from the store it shows its login form
 * instead, whose login is a membership check at the publisher's server.
 *
 * The membership server answers with JSON "status": "success" lets the member in (the login is
 * kept), "expired" and any other answer, or none, refuse with the app's own messages.
 */
public class MagAppZine extends BaseActivity {

	private EditText mUsername;
	private EditText mPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.layout.activity_mag_app_zine);

		boolean launchedFromStore = getIntent().getBooleanExtra("launched_from_store", false);
		boolean loggedOut = getIntent().getBooleanExtra("logged_out", false);
		if (!(launchedFromStore && loggedOut)) {
			openStore();
			return;
		}

		findViewById(Res.id.loginLinearLayout).setVisibility(View.VISIBLE);
		mUsername = (EditText) findViewById(Res.id.editTextUsername);
		mPassword = (EditText) findViewById(Res.id.editTextPassword);
		findViewById(Res.id.buttonSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MembershipCheck(mUsername.getText().toString(), mPassword.getText().toString()).execute();
			}
		});
	}

	private void openStore() {
		Intent intent = new Intent(this, PublicationGridActivity.class);
		intent.putExtra(PublicationGridActivity.IS_HOMESCREEN_LAUNCH, true);
		startActivity(intent);
		finish();
	}

	private class MembershipCheck extends AsyncTask<Void, Void, String> {
		private final String mLogin;
		private final String mLoginPassword;

		MembershipCheck(String login, String password) {
			mLogin = login;
			mLoginPassword = password;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				JSONObject body = new JSONObject();
				body.put("username", mLogin);
				body.put("password", mLoginPassword);
				body.put("publisherid", getTheApp().getPublicationId());
				body.put("android", true);
				return new JSONObject(MagAppZineApp.postJson(MagAppZineApp.MEMBERSHIP_URL, body.toString())).optString("status");
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}

		@Override
		protected void onPostExecute(String status) {
			if (isFinishing()) {
				return;
			}
			if ("success".equalsIgnoreCase(status)) {
				getTheApp().storeLoginInfo(mLogin);
				openStore();
			} else if ("expired".equalsIgnoreCase(status)) {
				getTheApp().showAlert(MagAppZine.this, getString(Res.string.error_title_membership_expired),
						getString(Res.string.error_message_membership_expired));
			} else {
				getTheApp().showAlert(MagAppZine.this, getString(Res.string.error_title_login_failed),
						getString(Res.string.error_message_login_failed));
			}
		}
	}
}
