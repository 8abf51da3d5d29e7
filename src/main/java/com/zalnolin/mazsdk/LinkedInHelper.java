/*
 * Adapts the shared authorization and sharing flow of AuthorizationDialogManager to LinkedIn
 * through a Scribe OAuth service. doAuthorizationInit builds that service once. The request token
 * it then fetches is needed first for the authorization URL, and later, with the verifier from the
 * callback, for the access token. The access token lives in memory, is saved to and restored from
 * shared preferences as a token and secret pair, and signs the share post. The do* methods return
 * true on failure, and credential verification is switched off.
 */
package com.zalnolin.mazsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.LinkedInApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * A singleton class to support sharing to LinkedIn
 */
class LinkedInHelper extends AuthorizationDialogManager {
	private static final String LOG_TAG = "LinkedInHelper";

	/**
	 * Singleton instance of the LinkedInHelper
	 */
	static LinkedInHelper mInstance = null;

	/**
	 * The oauth service used to make linkedin requests
	 */
	private OAuthService mOAuthService = null;
	/**
	 * The request token used for oauth verification.
	 */
	private Token mRequestToken = null;
	/**
	 * The access token returned for userlogin.
	 */
	private Token mAccessToken = null;

	private LinkedInHelper(Context context) {
		super(context, StreamArcOptionType.LINKEDIN, null,
				"x-oauthflow-mazsdk-stream://callback");
	}

	/**
	 * Creates the single instance lazily, locking on the application context so that concurrent
	 * first calls build only one; later calls ignore the context they pass.
	 */
	public static LinkedInHelper getInstance(Context context) {
		synchronized (context.getApplicationContext()) {
			if (mInstance == null) {
				mInstance = new LinkedInHelper(context);
			}
		}
		return mInstance;
	}

	@Override
	protected void aboutToStartSharing(ClipMetaData clipMetaData) {
	}

	@Override
	protected boolean getShouldVerifyCredentials() {
		return false;
	}

	@Override
	protected String getLoginDlgPrefKey() {
		return "mazsdk_li_lo_show";
	}

	@Override
	protected String getSharingDlgPrefKey() {
		return "mazsdk_li_sh_show";
	}

	@Override
	protected String getRequestTokenFetchedPrefKey() {
		return "mazsdk_li_rtf";
	}

	@Override
	protected String getProgressDlgPrefKey() {
		return "mazsdk_li_pr_show";
	}

	@Override
	public String getAuthTitle() {
		return "mazsdk_linkedinauthtext";
	}

	@Override
	protected boolean hasValidAccessToken() {
		// Checks only that the token and secret are present; nothing here tests expiry or
		// revocation.
		return mAccessToken != null && mAccessToken.getToken() != null && mAccessToken.getSecret() != null;
	}

	@Override
	protected void doAuthorizationInit() {
		if (mOAuthService == null) {
			mOAuthService = new ServiceBuilder().provider(LinkedInApi.withScopes("rw_nus"))
					.apiKey("YOUR_LINKEDIN_CONSUMER_KEY")
					.apiSecret("YOUR_LINKEDIN_CONSUMER_SECRET")
					.callback("x-oauthflow-mazsdk-stream://callback")
					.build();
		}
	}

	@Override
	protected String getAuthorizationURL() {
		// Needs doAuthorizationInit and doFetchRequestToken to have run, since both the service
		// and the request token start null.
		return mOAuthService.getAuthorizationUrl(mRequestToken);
	}

	@Override
	protected boolean doFetchRequestToken() {
		mRequestToken = mOAuthService.getRequestToken();
		// True means failure, the same error convention doPostShare uses.
		return mRequestToken == null;
	}

	@Override
	protected boolean doFetchAccessToken(String verifier) {
		// The request token must be the one the user just authorized, because the verifier from
		// the callback is bound to it.
		mAccessToken = mOAuthService.getAccessToken(mRequestToken, new Verifier(verifier));
		return mAccessToken == null;
	}

	@Override
	protected boolean doVerifyCredentials(VerificationErrorParams errorParams) {
		return false;
	}

	/**
	 * Shares the sharing text with the landing page and the clip image on the user's LinkedIn
	 * updates.
	 */
	@Override
	protected boolean doPostShare(VerificationErrorParams errorParams, ClipMetaData clipMetaData) {
		// Starts as true so that an exception anywhere below is reported as a failed share.
		boolean errorRaised = true;
		try {
			String title = clipMetaData.mTitle;
			if (title == null || title.isEmpty()) {
				title = "Stream";
			}
			JSONObject content = new JSONObject();
			content.put("title", title);
			// Falls back to the image url: with no landing page and s3_url X, both submitted-url
			// and submitted-image-url become X.
			content.put("submitted-url", clipMetaData.landing_page != null ? clipMetaData.landing_page : clipMetaData.s3_url);
			content.put("submitted-image-url", clipMetaData.s3_url);

			JSONObject visibility = new JSONObject();
			visibility.put("code", "anyone");

			JSONObject share = new JSONObject();
			share.put("comment", clipMetaData.getClipSharingTextWithDefaultTags());
			share.put("content", content);
			share.put("visibility", visibility);

			OAuthRequest request = new OAuthRequest(Verb.POST, "https://api.linkedin.com/v1/people/~/shares");
			request.addHeader("Content-Type", "application/json");
			request.addHeader("x-li-format", "json");
			request.addPayload(share.toString());
			mOAuthService.signRequest(mAccessToken, request);
			Response response = request.send();
			// A 401 also flags an authorization failure in errorParams, on top of the failure
			// return.
			if (response.getCode() == UNAUTHORIZED_HTTP_ERROR) {
				errorParams.mAuthorizationFailure = true;
			}
			errorRaised = !response.isSuccessful();
		} catch (Exception e) {
			CommonLogger.logError(LOG_TAG, "while sharing post exception - " + e.toString());
		}
		return errorRaised;
	}

	@Override
	protected void doLogout() {
		SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
		// Uses the same two keys as saveAccessToken and restoreAccessToken, so after logout
		// restoreAccessToken finds nothing.
		editor.remove("mazsdk_li_at");
		editor.remove("mazsdk_li_ats");
		editor.commit();
		mAccessToken = null;
		clearCookiesForType("linkedin");
	}

	@Override
	protected void saveAccessToken() {
		SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
		// Expects mAccessToken to hold a fetched token, since its token and secret are read
		// without a null check.
		editor.putString("mazsdk_li_at", mAccessToken.getToken());
		editor.putString("mazsdk_li_ats", mAccessToken.getSecret());
		editor.commit();
	}

	@Override
	protected boolean restoreAccessToken() {
		SharedPreferences pref = StreamUtils.getInstance().getPreferences();
		String token = pref.getString("mazsdk_li_at", null);
		String secret = pref.getString("mazsdk_li_ats", null);
		boolean restored = false;
		// Both parts are needed; a lone token or secret leaves mAccessToken unchanged and returns
		// false.
		if ((token != null) && (secret != null)) {
			mAccessToken = new Token(token, secret);
			restored = true;
		}
		return restored;
	}

	@Override
	protected String getCookieUrlsPrefKey() {
		return "mazsdk_li_cur";
	}

	@Override
	protected void customizeSharingDialog(Bundle savedInstanceState) {
		// doPostShare always sets visibility to anyone, so the dialog offers no audience choice.
		mSharingDialog.hideAudienceRow();
	}

	@Override
	protected void saveSharingDialogData(Bundle outState) {
	}

	@Override
	public StreamArcOptionType getStreamArcOptionType() {
		return StreamArcOptionType.LINKEDIN;
	}

	@Override
	public Map<String, String> getNetworkSpecificOptions() {
		return null;
	}
}
