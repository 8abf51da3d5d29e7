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
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * A singleton class to support sharing to Twitter
 * 
 */
class TwitterHelper extends AuthorizationDialogManager {
	
    /**
     * the twitter character limit for a tweet
     */
    public static final int TOTAL_CHAR_LIMIT = 140;
    /**
     * the number of characters reserved for a url in a tweet
     */
    public static final int URL_CHAR_LIMIT = 22;
    /**
     * an extra buffer of characters to be reserved.
     */
    public static final int CHAR_LIMIT_EXTRA_BUFFER = 3;
	
	/**
	 * Singleton instance of the TwitterHelper
	 */
	static TwitterHelper mInstance = null;
	
    /**
     * The oauth service used to make twitter requests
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
    /**
     * The twitter object used for making twitter requests.
     */
    private Twitter mTwitter = null;
    
	/**
	 * Private constructor.
	 * 
	 * @param context
	 */
	private TwitterHelper(Context context) {
		super(context, StreamArcOptionType.TWITTER,
				"x-oauthflow-mazsdk-stream://callback?denied",
				"x-oauthflow-mazsdk-stream://callback");
	}
	
	/**
	 * Gets a singleton instance given the SDK activity context
	 * 
	 * @param context
	 * @return
	 */
	public static TwitterHelper getInstance(Context context) {
		synchronized (context.getApplicationContext()) {
			if (mInstance == null)
				mInstance = new TwitterHelper(context);
		}
		return mInstance;
	}
	
    /**
     * Do an authentication and then fetch the user's screen name and
     * profile image, and pass them on to the RestHelper.
     * 
     * @param activity
     *            An Android Activity object
     */
    public void getUserEmail(Activity activity) {
    	mWeakActivity = new WeakReference<Activity>(activity);
        // to perform authentication
		doAuthentication(activity, new Callable<Void>() {
			
			@Override
			public Void call() {
				// the API access token context
		    	boolean bHaveTokenContext = TwitterHelper.getInstance(mAppContext).isLoggedIn();
				// not logged in after the authentication process
				if (!bHaveTokenContext) {
					new Thread(new Runnable() {
						@Override
						public void run(){
					        RestHelper.UserLogin.broadcastError(
					        		StreamUtils.getInstance().getStringFromKey("mazsdk_login_permissions_msg"));
						}
					}).start();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							String imgUrl = null;
							String username = null;
							Response response = null;
							try {
								OAuthRequest requestForId = new OAuthRequest(Verb.GET,
										"https://api.twitter.com/1.1/account/verify_credentials.json");
								mOAuthService.signRequest(mAccessToken, requestForId);
								response = requestForId.send();
								String resultstring = StreamUtils.getInstance()
										.convertStreamToString(response.getStream());
								if ((resultstring == null) || resultstring.isEmpty()) {
									return;
								}
								JSONObject userinfo = new JSONObject(resultstring);
								username = userinfo.getString("screen_name");
								
								OAuthRequest requestForImg = new OAuthRequest(Verb.GET,
										"https://api.twitter.com/1.1/users/show.json");
								requestForImg.addQuerystringParameter("screen_name", username);
								mOAuthService.signRequest(mAccessToken, requestForImg);
								response = requestForImg.send();
								resultstring = StreamUtils.getInstance().
										convertStreamToString(response.getStream());
								if ((resultstring == null) || resultstring.isEmpty()) {
									return;
								}
								JSONObject userInfo = new JSONObject(resultstring);
								imgUrl = userInfo.getString("profile_image_url");
								// replace "_normal" with "_bigger" before the final extension
								int lIdx = imgUrl.lastIndexOf(".");
								String base = imgUrl.substring(0, lIdx);
								String ext = imgUrl.substring(lIdx);
								if (base.endsWith("_normal")) {
									base = base.substring(0, base.length() - "_normal".length());
									base += "_bigger";
									imgUrl = base + ext;
								}
							} catch (Exception e) {
								if (StreamSDK.isAppOnStaging()) {
									String tag = "Twitter Response";
									CommonLogger.logError(tag, e.toString());
									if (response != null) {
										CommonLogger.logDebug(tag, "response.getBody() = " + response.getBody());
										CommonLogger.logDebug(tag, "response.getMessage() = " + response.getMessage());
										CommonLogger.logDebug(tag, "response.getCode() = " + response.getCode());
										CommonLogger.logDebug(tag, "response.getHeaders():");
										if (response.getHeaders() != null) {
											for (String headerKey : response.getHeaders().keySet())
												CommonLogger.logDebug(tag, "\t" + headerKey+ " = " + response.getHeader(headerKey));
										}
									}
								}
							}
							if ((imgUrl == null) || (username == null)) {
								RestHelper.UserLogin.broadcastError(null);
							}
							else {
								RestHelper.getInstance().twitterUserExists(username,
										mAccessToken.getToken(), imgUrl);
							} // of if/else request successful or not
					} // of run()
					}).start();	// of the code cluster to run in a separate thread for the rest of the work
				} // of if/else bHaveTokenContext
				return null;
			} // of call()
		} // of anonymous Callable inner class
		); // of doAuthentication() call
    }	// of getUserEmail()
    
	@Override
	protected void aboutToStartSharing(ClipMetaData clipMetaData) {
	}
	
	/**
	 * Twitter API calls do not require an explicit verification.
	 * 
	 * @see AuthorizationDialogManager#getShouldVerifyCredentials()
	 */
	@Override
	protected boolean getShouldVerifyCredentials() {
		return false;
	}
	
	@Override
	protected String getLoginDlgPrefKey() {
		return "";
	}
	
	@Override
	protected String getSharingDlgPrefKey() {
		return "";
	}
	
	@Override
	protected String getRequestTokenFetchedPrefKey() {
		return "";
	}
	
	@Override
	protected String getProgressDlgPrefKey() {
		return "";
	}
	
	/**
	 * Returns the string key whose translation is to be used as the authorization webPage Title
	 * 
	 * @return the string key whose translation is to be used as the authwebdlg title.
	 */
	@Override
	public String getAuthTitle() {
		return "mazsdk_twitterauthtext";
	}
	
	@Override
    protected boolean hasValidAccessToken() {
    	return ! ( (mAccessToken == null) || (mAccessToken.getToken() == null) || (mAccessToken.getSecret() == null) );
    }
    
	@Override
    protected void doAuthorizationInit() {
		if (mOAuthService == null) {
    	try {
    		byte[] editStr = {};
			byte[] tabStr = {};
			byte[] units = {};
			String editStrNew = StreamUtils.getInstance().decrypt(editStr, units);
			String tabStrNew = StreamUtils.getInstance().decrypt(tabStr, units);
			mOAuthService = new ServiceBuilder()
								.provider(TwitterApi.SSL.class)
								.apiKey(editStrNew)
								.apiSecret(tabStrNew)
								.callback("x-oauthflow-mazsdk-stream://callback")
								.build();
    	} catch (Exception e) {
    		// do nothing
    	}
		} // if mOAuthService
    }

	@Override
    protected String getAuthorizationURL() {
    	return mOAuthService.getAuthorizationUrl(mRequestToken);
    }
    
	@Override
    protected boolean doFetchRequestToken() {
   		mRequestToken = mOAuthService.getRequestToken();
    	return false;
    }
    
    @Override
    protected boolean doFetchAccessToken(String verifier){
    	mAccessToken = mOAuthService.getAccessToken(mRequestToken, new Verifier(verifier));
    	return false;
    }
	
	@Override
	protected boolean doVerifyCredentials(VerificationErrorParams errorParams) {
		return false;
	}
	
	@Override
	protected boolean doPostShare(VerificationErrorParams errorParams, ClipMetaData clipMetaData) {
		boolean errorRaised = false;
		try {
		if (mTwitter == null) {
			byte[] editStr = {};
			byte[] tabStr = {};
			byte[] units = {};
			String editStrNew = StreamUtils.getInstance().decrypt(editStr, units);
			String tabStrNew = StreamUtils.getInstance().decrypt(tabStr, units);
			ConfigurationBuilder cb = new ConfigurationBuilder();
			cb.setDebugEnabled(true)
			  .setOAuthConsumerKey(editStrNew)
			  .setOAuthConsumerSecret(tabStrNew)
			  .setOAuthAccessToken(mAccessToken.getToken())
			  .setOAuthAccessTokenSecret(mAccessToken.getSecret());
			TwitterFactory tf = new TwitterFactory(cb.build());
			mTwitter = tf.getInstance();
		}
		// clip sharing text is combined with the landing page and put in the status field
		// and the rounded file, if any, is put into the media field
		StatusUpdate status = new StatusUpdate(clipMetaData.getClipSharingTextWithDefaultTags() + " " + clipMetaData.landing_page);
		if (clipMetaData.mRoundedFile != null) 
			status.setMedia(clipMetaData.mRoundedFile);
		mTwitter.updateStatus(status);
		} catch (Exception e) {
			errorRaised = true;
		} // try/catch
		return errorRaised;
	} // completed processing for post() (for Twitter)
	
	@Override
	protected void doLogout() {
		// clear preferences
		SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
		editor.remove("");
		editor.remove("");
		editor.commit();
		mAccessToken = null;
		// clear in memory cookies
		clearCookiesForType("twitter");
	}
	
	@Override
	protected void saveAccessToken() {
		SharedPreferences.Editor editor = StreamUtils.getInstance().getPrefsEditor();
        editor.putString("", mAccessToken.getToken());
        editor.putString("", mAccessToken.getSecret());
        editor.commit();
	}
	
	@Override
	protected boolean restoreAccessToken() {
        SharedPreferences pref = StreamUtils.getInstance().getPreferences();
        String token = pref.getString("", null);
        String secret = pref.getString("", null);
        boolean restored = false;
        if ((token != null) && (secret != null)) {
        	mAccessToken = new Token(token, secret);
        	restored = true;
        }
        return restored;
	}
	
	@Override
	protected String getCookieUrlsPrefKey() {
		return "";
	}
	
	/* (non-Javadoc)
	 * @see com.zalnolin.mazsdk.AuthorizationDialogManager#customizeSharingDialog(android.os.Bundle)
	 */
	@Override
	protected void customizeSharingDialog(Bundle savedInstanceState) {
		// hide the audience row
		if (savedInstanceState == null)
			mSharingDialog.hideAudienceRow();
	}
	
	/* (non-Javadoc)
	 * @see com.zalnolin.mazsdk.AuthorizationDialogManager#saveSharingDialogData(android.os.Bundle)
	 */
	@Override
	protected void saveSharingDialogData(Bundle outState) {
		// no extra data to be saved
	}

	/* (non-Javadoc)
	 * @see com.zalnolin.mazsdk.AuthorizationDialogManager#getStreamArcOptionType()
	 */
	@Override
	public StreamArcOptionType getStreamArcOptionType() {
		return StreamArcOptionType.TWITTER;
	}

	@Override
	public Map<String, String> getNetworkSpecificOptions() {
		return null;
	}

}
