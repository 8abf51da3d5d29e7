package com.torritra.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.TextView;

import com.torritra.res.Res;
import com.zalnolin.mazsdk.StreamSDK;

/**
 * The app's settings (xml settings): push notifications, the stream's help and options, about,
 * the legal pages, and two entries that close the screen with a request for the storefront:
 * restore_purchases or logout_user.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	// Keys of the entries in xml settings.
	private static final String KEY_STREAM_HELP = "streamhelp";
	private static final String KEY_STREAM_OPTIONS = "stream_options";
	private static final String KEY_ABOUT = "aboutus";
	private static final String KEY_LEGAL = "legal";
	private static final String KEY_RESTORE_PURCHASES = "restore_purchases";
	private static final String KEY_LOGOUT = "button_logout";

	private static final String PRIVACY_POLICY_URL = "http://www.vendor.example/legal/app/privacypolicy";
	private static final String TERMS_OF_USE_URL = "http://www.vendor.example/legal/app/termsofuse";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(Res.xml.settings);

		for (String key : new String[] { KEY_STREAM_HELP, KEY_STREAM_OPTIONS, KEY_ABOUT, KEY_LEGAL,
				KEY_RESTORE_PURCHASES, KEY_LOGOUT }) {
			findPreference(key).setOnPreferenceClickListener(this);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (KEY_STREAM_HELP.equals(key)) {
			StreamSDK.showStreamHelp(this);
		} else if (KEY_STREAM_OPTIONS.equals(key)) {
			startActivity(new Intent(this, com.zalnolin.mazsdk.StreamPrefsActivity.class));
		} else if (KEY_ABOUT.equals(key)) {
			showAbout();
		} else if (KEY_LEGAL.equals(key)) {
			showLegal();
		} else if (KEY_RESTORE_PURCHASES.equals(key)) {
			finishWithRequest(PublicationGridActivity.RESTORE_PURCHASES);
		} else if (KEY_LOGOUT.equals(key)) {
			finishWithRequest(PublicationGridActivity.LOGOUT_USER);
		}
		return true;
	}

	/**
	 * Closes the screen, asking the storefront for a restore or a logout.
	 */
	private void finishWithRequest(String extra) {
		Intent data = new Intent();
		data.putExtra(extra, true);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The app's name and version under its icon.
	 */
	private void showAbout() {
		View aboutView = getLayoutInflater().inflate(Res.layout.aboutus, null);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) aboutView.findViewById(Res.id.aboutusDetail)).setText(getString(Res.string.app_name) + " " + version);

		new AlertDialog.Builder(this)
				.setTitle(Res.string.aboutus)
				.setView(aboutView)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Offers the privacy policy and the terms of use, each opened in the web screen.
	 */
	private void showLegal() {
		final String[] urls = { PRIVACY_POLICY_URL, TERMS_OF_USE_URL };
		new AlertDialog.Builder(this)
				.setTitle(Res.string.legal)
				.setItems(new CharSequence[] { getString(Res.string.privacy_policy), getString(Res.string.termsOfUse) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(SettingsActivity.this, MazWebActivity.class);
								intent.putExtra(MazWebActivity.WEB_URL_EXTRA, urls[which]);
								intent.putExtra(MazWebActivity.ACTION_BAR_TITLE_EXTRA,
										((MagAppZineApp) getApplicationContext()).getTitle());
								startActivity(intent);
							}
						})
				.show();
	}
}
