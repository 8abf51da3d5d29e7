/*
 * A singleton that plugs Facebook's OAuth 2 sign-in and photo sharing into the
 * AuthorizationDialogManager hooks. doAuthorizationInit builds the scribe service once, and the
 * request-token step is skipped. The code from the callback is exchanged in doFetchAccessToken for
 * a token, which is kept in the SDK preferences under "mazsdk_fb_at" by saveAccessToken,
 * restoreAccessToken and doLogout. getUserEmail runs the authentication, then fetches the profile
 * on a new thread and hands it to RestHelper.createUser or broadcasts an error. The do* hooks
 * return true on failure.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.FacebookApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * A singleton class to support sharing to Facebook and signing in to the stream with Facebook.
 * Facebook uses OAuth 2: there is no request token, and the code in the callback url is
 * exchanged for the access token.
 */
class FacebookHelper extends AuthorizationDialogManager {
	private static final String LOG_TAG = "FacebookHelper";

	/**
	 * Singleton instance of the FacebookHelper
	 */
	static FacebookHelper mInstance = null;

	/**
	 * The oauth service used to make facebook requests
	 */
	private OAuthService mOAuthService = null;
	/**
	 * The access token returned for userlogin.
	 */
	private Token mAccessToken = null;

	private FacebookHelper(Context context) {
		super(context, StreamArcOptionType.FACEBOOK, null,
				"x-oauthflow-mazsdk-stream://callback");
	}

	public static FacebookHelper getInstance(Context context) {
		// Locking on the application context gives every caller from the same app the same lock,
		// so only one instance is made.
		synchronized (context.getApplicationContext()) {
			if (mInstance == null) {
				mInstance = new FacebookHelper(context);
			}
		}
		return mInstance;
	}

	/**
	 * Do an authentication and then fetch the user's e-mail, name and
	 * profile image, and pass them on to the RestHelper.
	 *
	 * @param activity
	 *            An Android Activity object
	 */
	public void getUserEmail(Activity activity) {
		// A weak reference, so the helper does not keep a finished activity alive.
		mWeakActivity = new WeakReference<Activity>(activity);
		doAuthentication(activity, new Callable<Void>() {

			@Override
			public Void call() {
				// This callable runs after doAuthentication. Without a login, the permissions
				// message is broadcast as a login error from a new thread.
				boolean bHaveTokenContext = FacebookHelper.getInstance(mAppContext).isLoggedIn();
				if (!bHaveTokenContext) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							RestHelper.UserLogin.broadcastError(
									StreamUtils.getInstance().getStringFromKey("mazsdk_login_permissions_msg"));
						}
					}).start();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							String email = null;
							String username = null;
							String imgUrl = null;
							try {
								OAuthRequest requestForUser = new OAuthRequest(Verb.GET,
										"https://graph.facebook.com/me");
								// Only these fields are asked for. The picture url is nested as
								// picture.data.url, and optString with a null default leaves any
								// missing field null.
								requestForUser.addQuerystringParameter("fields", "name,email,picture");
								mOAuthService.signRequest(mAccessToken, requestForUser);
								Response response = requestForUser.send();
								String resultstring = StreamUtils.getInstance()
										.convertStreamToString(response.getStream());
								if ((resultstring != null) && !resultstring.isEmpty()) {
									JSONObject userInfo = new JSONObject(resultstring);
									email = userInfo.optString("email", null);
									username = userInfo.optString("name", null);
									JSONObject picture = userInfo.optJSONObject("picture");
									if (picture != null && picture.optJSONObject("data") != null) {
										imgUrl = picture.optJSONObject("data").optString("url", null);
									}
								}
							} catch (Exception e) {
								CommonLogger.logError(LOG_TAG, "while fetching the user, exception " + e.toString());
							}
							// The e-mail is required. For example, a reply with a name and picture
							// but no e-mail ends in broadcastError(null), and no user is created.
							if (email == null) {
								RestHelper.UserLogin.broadcastError(null);
							} else {
								// The last argument is passed as true for a Facebook login.
								RestHelper.getInstance().createUser(email, username, imgUrl,
										mAccessToken.getToken(), StreamData.LoginNetworkType.FACEBOOK, true);
							}
						}
					}).start();
				}
				return null;
			}
		});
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
		return "mazsdk_fb_lo_show";
	}

	@Override
	protected String getSharingDlgPrefKey() {
		return "mazsdk_fb_sh_show";
	}

	@Override
	protected String getRequestTokenFetchedPrefKey() {
		return "mazsdk_fb_rtf";
	}

	@Override
	protected String getProgressDlgPrefKey() {
		return "mazsdk_fb_pr_show";
	}

	@Override
	public String getAuthTitle() {
		return "mazsdk_fbauthtext";
	}

	@Override
	protected boolean hasValidAccessToken() {
		return mAccessToken != null && mAccessToken.getToken() != null;
	}

	@Override
	protected void doAuthorizationInit() {
		// The service is built on the first call and reused. The publish_actions scope is asked
		// for alongside email because doPostShare posts to the user's photos.
		if (mOAuthService == null) {
			mOAuthService = new ServiceBuilder().provider(FacebookApi.class)
					.apiKey("YOUR_FACEBOOK_APP_ID")
					.apiSecret("YOUR_FACEBOOK_APP_SECRET")
					.scope("email,publish_actions")
					.callback("x-oauthflow-mazsdk-stream://callback")
					.build();
		}
	}

	@Override
	protected String getAuthorizationURL() {
		// Null is passed because OAuth 2 has no request token.
		return mOAuthService.getAuthorizationUrl(null);
	}

	/**
	 * OAuth 2 has no request token; the authorization page is loaded straight away.
	 */
	@Override
	protected boolean doFetchRequestToken() {
		return false;
	}

	@Override
	protected boolean doFetchAccessToken(String verifier) {
		// No request token exists, so only the verifier is passed. The return is true when no
		// token came back, which signals failure.
		mAccessToken = mOAuthService.getAccessToken(null, new Verifier(verifier));
		return mAccessToken == null;
	}

	@Override
	protected boolean doVerifyCredentials(VerificationErrorParams errorParams) {
		// No credentials check is made; getShouldVerifyCredentials also returns false.
		return false;
	}

	/**
	 * Posts the clip image, with the sharing text and the landing page, to the user's photos.
	 */
	@Override
	protected boolean doPostShare(VerificationErrorParams errorParams, ClipMetaData clipMetaData) {
		OAuthRequest request = new OAuthRequest(Verb.POST, "https://graph.facebook.com/me/photos");
		// Facebook fetches the image itself from the clip's s3_url, so no file is uploaded.
		request.addBodyParameter("url", clipMetaData.s3_url);
		request.addBodyParameter("message", clipMetaData.getClipSharingTextWithTagsAndUrl());
		mOAuthService.signRequest(mAccessToken, request);
		Response response = request.send();
		// A 401 marks an authorization failure in errorParams, so the caller can tell it apart
		// from other errors.
		if (response.getCode() == UNAUTHORIZED_HTTP_ERROR) {
			errorParams.mAuthorizationFailure = true;
		}
		return !response.isSuccessful();
	}

	@Override
	protected void doLogout() {
		SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
		// The stored token and the copy in memory are both dropped, and the Facebook cookies are
		// cleared as well.
		editor.remove("mazsdk_fb_at");
		editor.commit();
		mAccessToken = null;
		clearCookiesForType("facebook");
	}

	@Override
	protected void saveAccessToken() {
		SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
		// Only the token string is stored, which restoreAccessToken reads back.
		editor.putString("mazsdk_fb_at", mAccessToken.getToken());
		editor.commit();
	}

	@Override
	protected boolean restoreAccessToken() {
		SharedPreferences pref = StreamUtils.getInstance().getPreferences();
		String token = pref.getString("mazsdk_fb_at", null);
		boolean restored = false;
		if (token != null) {
			// The secret is empty because the OAuth 2 token is only the token string.
			mAccessToken = new Token(token, "");
			restored = true;
		}
		return restored;
	}

	@Override
	protected String getCookieUrlsPrefKey() {
		return "mazsdk_fb_cur";
	}

	@Override
	protected void customizeSharingDialog(Bundle savedInstanceState) {
		// The audience row does not apply to Facebook posts, so it is hidden.
		mSharingDialog.hideAudienceRow();
	}

	@Override
	protected void saveSharingDialogData(Bundle outState) {
	}

	@Override
	public StreamArcOptionType getStreamArcOptionType() {
		return StreamArcOptionType.FACEBOOK;
	}

	@Override
	public Map<String, String> getNetworkSpecificOptions() {
		// Facebook shares send no network-specific options.
		return null;
	}
}
