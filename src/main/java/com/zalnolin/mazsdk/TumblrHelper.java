/*
 * Connects a shared authorization-dialog flow to Tumblr through a Scribe OAuth service, supplying
 * the Tumblr-specific steps the base class calls. doAuthorizationInit builds the service,
 * doFetchRequestToken and getAuthorizationURL start the user login, and doFetchAccessToken trades
 * the verifier for an access token. saveAccessToken and restoreAccessToken keep that token in
 * shared preferences. doVerifyCredentials reads the user's first blog name, which doPostShare puts
 * into the URL of a photo post. The service, request token, access token and blog name are
 * instance state shared across these calls, so each step relies on the earlier ones having run.
 */
package com.zalnolin.mazsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TumblrApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

class TumblrHelper extends AuthorizationDialogManager {
	/**
	 * The one shared instance, set by getInstance.
	 */
	static TumblrHelper mInstance = null;
	private static final String LOG_TAG = "TumblrHelper";

	private OAuthService mOAuthService = null;
	private Token mRequestToken = null;
	private Token mAccessToken = null;

	// holds the selected blog name( which can be different from the username)
	private String mBlogName = null;

	TumblrHelper( Context context) {
		super(context, StreamArcOptionType.TUMBLR, null,
        /* callBackUrl */"x-oauthflow-mazsdk-stream://callback");
	}

	/**
	 * Creates the instance on the first call only; later calls return it and ignore their context.
	 * The lock is the application context, which is the same object for every caller in the
	 * process.
	 */
	public static TumblrHelper getInstance( Context context) {
		synchronized (context.getApplicationContext()) {
			if (mInstance == null) {
				mInstance = new TumblrHelper(context);
			}
		}
		return mInstance;
	}

	@Override
	protected void aboutToStartSharing( ClipMetaData clipMetaData) {
		// Only logs when the weak activity reference has been cleared; the method does nothing
		// else either way.
		if (mWeakActivity.get() == null) {
			CommonLogger.logInfo(LOG_TAG, "aboutToStartSharing activity is null");
		}
	}

	@Override
	protected boolean getShouldVerifyCredentials() {
		return true;
	}

	@Override
	protected String getLoginDlgPrefKey() {
		return "mazsdk_tu_lo_show";
	}

	@Override
	protected String getSharingDlgPrefKey() {
		return "mazsdk_tu_sh_show";
	}

	@Override
	protected String getRequestTokenFetchedPrefKey() {
		return "mazsdk_tu_rtf";
	}

	@Override
	protected String getProgressDlgPrefKey() {
		return "mazsdk_tu_pr_show";
	}

	@Override
	public  String getAuthTitle(){
		// Concatenates to the constant mazsdk_tumblrauthtext.
		return "mazsdk_" + "tumblrauthtext";
	}

	@Override
	protected boolean hasValidAccessToken() {
		// Needs both token and secret to be non-null; a Token built by restoreAccessToken always
		// passes, since that method checks both strings first.
		return mAccessToken != null && mAccessToken.getToken() != null && mAccessToken.getSecret() != null;
	}

	@Override
	protected void doAuthorizationInit() {
		// Builds the service once. If decryption or building throws, mOAuthService stays null and
		// a later call tries again; the other steps call mOAuthService directly and so depend on
		// this having succeeded.
		if (mOAuthService == null) {
			try {
				// encrypted consumer key and secret, both decrypted with the same key
				String editStrNew = StreamUtils.getInstance().decrypt(new byte[]{/* ENCRYPTED_API_KEY */},new byte[]{/* DECRYPTION_KEY */});
				String tabStrNew = StreamUtils.getInstance().decrypt(new byte[]{/* ENCRYPTED_API_SECRET */},new byte[]{/* DECRYPTION_KEY */});
				mOAuthService = new ServiceBuilder().provider(TumblrApi.class)
						.apiKey(editStrNew).apiSecret(tabStrNew)
                        .callback("x-oauthflow-mazsdk-stream://callback").build();
			} catch (Exception e) {
				// Failure is reported only on staging; in other builds it is silent.
				if (StreamSDK.isAppOnStaging()) {
					CommonLogger.logDebug("StreamSDK", "Tumblr OAuth Failed");
					StreamUtils.getInstance().alertforTesting(mAppContext,
							"Tumblr OAuth Faiiled");
				}
			}
		}
	}

	@Override
	protected boolean doFetchRequestToken() {
		// Stores the token that both getAuthorizationURL and doFetchAccessToken read, so this must
		// run before either of them.
		mRequestToken = mOAuthService.getRequestToken();
		return false;
	}

	@Override
	protected boolean doFetchAccessToken( String verifier) {
		// Pairs the verifier from the login callback with the request token stored by
		// doFetchRequestToken.
		mAccessToken = mOAuthService.getAccessToken(mRequestToken, new Verifier(verifier));
		return false;
	}

	@Override
	protected boolean doVerifyCredentials( VerificationErrorParams errorParams) {

		// Read the user's default blog name

		boolean errorRaised = false;
		Response response = null;

		try {
			final OAuthRequest request = new OAuthRequest(Verb.GET,
					"https://api.tumblr.com/v2/user/info");

			// Signs with mAccessToken, so a token must already have been fetched or restored.
			mOAuthService.signRequest(mAccessToken, request);
		    response = request.send();

			String resultstring = StreamUtils.getInstance().convertStreamToString(
					response.getStream());
			// An empty or missing body counts as an error and returns true without touching
			// mBlogName.
			if (resultstring == null || resultstring.isEmpty()) {
				errorRaised = true;
				return errorRaised;
			}

			final JSONObject json = new JSONObject(resultstring);
			final JSONObject info = json.getJSONObject("response")
					.getJSONObject("user");
			final JSONArray blogs = info.getJSONArray("blogs");
			// Takes the first blog as the default; an empty blogs array throws here and ends in
			// the catch block as an error.
			final JSONObject defaultBlog = (JSONObject) blogs.get(0);

			mBlogName = defaultBlog.getString("name");

		} catch (Exception e) {
			// Any failure, whether network, JSON shape or a missing field, returns true, and
			// mBlogName keeps whatever value it had before.
			errorRaised = true;
			if (StreamSDK.isAppOnStaging()) {
				CommonLogger.logError("Tumblr Response", e.toString());
				if (response != null) {
					CommonLogger.logDebug("Tumblr Response",
							"response.getBody() = " + response.getBody());
					CommonLogger.logDebug("Tumblr Response",
							"response.getMessage() = "
									+ response.getMessage());
					CommonLogger.logDebug("Tumblr Response",
							"response.getCode() = " + response.getCode());

					CommonLogger.logDebug("Tumblr Response",
							"response.getHeaders():");

					if (response.getHeaders() != null) {
						for (String hdrKey : response.getHeaders().keySet()) {
							CommonLogger.logDebug("Tumblr Response",
									"\t" + hdrKey + " = "
											+ response.getHeader(hdrKey));
						}
					}
				}
			}
		}
		return errorRaised;
	}

	@Override
	protected boolean doPostShare( VerificationErrorParams errorParams,
			ClipMetaData clipMetaData) {
		boolean errorRaised = false;
		Response response = null;

		try {

			// The host is built from mBlogName, so doVerifyCredentials or customizeSharingDialog
			// must have set it first.
			final OAuthRequest post = new OAuthRequest(Verb.POST,
					"http://api.tumblr.com/v2/blog/" + mBlogName
							+ ".tumblr.com/post");

		    String hashTagText = clipMetaData
		            .getClipSharingTextWithDefaultTags();
		    
			List<String> tags = StreamUtils.getInstance().getTagsFromText(hashTagText, true);
			// Turns the list's bracketed form into a comma list with no spaces: tags cat and dog
			// print as "[cat, dog]" and become "cat,dog".
			final String hashTags = tags.toString().replace("[", "")
					.replace("]", "").replace(", ", ",");

			post.addBodyParameter("type", "photo");
			post.addBodyParameter("tags", hashTags);
			post.addBodyParameter("caption", clipMetaData.mSharingText);
			post.addBodyParameter("source", clipMetaData.s3_url);
			post.addBodyParameter("link", clipMetaData.landing_page);


			mOAuthService.signRequest(mAccessToken, post);
			// Only an exception sets errorRaised; the response code is not checked, so a reply
			// that arrives returns false.
			response = post.send();

		} catch (Exception e) {
			errorRaised = true;
			if (StreamSDK.isAppOnStaging()) {
				CommonLogger.logError("Tumblr Response", e.toString());
				if (response != null) {
					CommonLogger.logDebug("Tumblr Response",
							"response.getBody() = " + response.getBody());
					CommonLogger.logDebug("Tumblr Response",
							"response.getMessage() = "
									+ response.getMessage());
					CommonLogger.logDebug("Tumblr Response",
							"response.getCode() = " + response.getCode());

					CommonLogger.logDebug("Tumblr Response",
							"response.getHeaders():");

					if (response.getHeaders() != null) {
						for (String hdrKey : response.getHeaders().keySet()) {
							CommonLogger.logDebug("Tumblr Response",
									"\t" + hdrKey + " = "
											+ response.getHeader(hdrKey));
						}
					}
				}
			}
		}
		return errorRaised;
	}

	@Override
	protected String getAuthorizationURL() {
		// Needs the request token from doFetchRequestToken.
		return mOAuthService.getAuthorizationUrl(mRequestToken);
	}

	@Override
	protected void doLogout() {
		SharedPreferences.Editor prefEditor = StreamUtils.getInstance()
				.getPrefsEditor();
		// Removes both keys written by saveAccessToken, then clears the in-memory token so
		// hasValidAccessToken returns false, and finally clears the Tumblr cookies.
		prefEditor.remove("mazsdk_tu_at");
		prefEditor.remove("mazsdk_tu_ats");
		prefEditor.commit();

		mAccessToken = null;

		clearCookiesForType("tumblr");
	}

	@Override
	protected void saveAccessToken() {
		SharedPreferences.Editor prefEditor = StreamUtils.getInstance()
				.getPrefsEditor();
		// mAccessToken must be non-null here; these keys are the ones restoreAccessToken reads
		// back.
		prefEditor.putString("mazsdk_tu_at", mAccessToken.getToken());
		prefEditor.putString("mazsdk_tu_ats", mAccessToken.getSecret());
		prefEditor.commit();
	}

	@Override
	protected boolean restoreAccessToken() {
		boolean restored = false;

		SharedPreferences pref = StreamUtils.getInstance()
				.getPreferences();
		String token = pref.getString("mazsdk_tu_at", null);
		String secret = pref.getString("mazsdk_tu_ats", null);
		// Restores only when both values are stored; otherwise mAccessToken is left as it was and
		// false is returned.
		if (token != null && secret != null) {
			mAccessToken = new Token(token, secret);
			restored = true;
		}

		return restored;
	}

	@Override
	protected String getCookieUrlsPrefKey() {
		return "mazsdk_tu_cur";
	}

	@Override
	protected void customizeSharingDialog( Bundle bundle) {

		// hide audience row
		if (bundle == null) {
			mSharingDialog.hideAudienceRow();
		}

		// restore blog name so that you can use it later to post to
		// correct wall
		else {
			mBlogName = bundle.getString("mazsdk_tu_blg");
		}
	}

	@Override
	protected void saveSharingDialogData( Bundle bundle) {
		// Pairs with customizeSharingDialog, which reads mazsdk_tu_blg back from a non-null bundle
		// so that a recreated dialog posts to the same blog.
		bundle.putString("mazsdk_tu_blg", mBlogName);
	}

	@Override
	public StreamArcOptionType getStreamArcOptionType() {
		return StreamArcOptionType.TUMBLR;
	}

	@Override
	public Map<String, String> getNetworkSpecificOptions() {
		return null;
	}
}
