/*
 * Wraps a Retrofit REST service for a brand's clip stream: each request method builds its
 * parameters from the API token and brand read from StreamData, plus the signed-in user's auth
 * token where needed, and then fires an asynchronous call. Response callbacks write results into
 * content-provider tables and report outcomes as in-process broadcasts whose action is chosen per
 * EventType. Callers share one instance from getInstance, and setAppContext must run before any
 * callback touches the content resolver, the package name or a broadcast. Most network failures
 * pass through onFailure, which turns the error body into a toast. The feed callback reads the
 * "before" parameter back from the request URL to decide whether to replace or append local rows,
 * while the logging methods fire and forget.
 */
package com.zalnolin.mazsdk;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.squareup.okhttp.OkHttpClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * Holds one RestService built for either the staging or the production endpoint, together with the
 * brand identity. Every field except mAppContext is fixed in the constructor.
 */
class RestHelper {

	private static final String				LOG_TAG							= "RestHelper";
	
	/**
	 * Guards the lazy creation of mInstance so that concurrent first calls to getInstance build
	 * only one helper.
	 */
	private final static Object				mLockObject						= new Object();
	private static RestHelper				mInstance						= null;

	/**
	 * Parameter and response keys. SUCCESS_KEY and ERROR_KEY are looked up in the JSON maps the
	 * server returns, and the rest name request parameters.
	 */
	private static final String				BEFORE							= "before";
	private static final String				N								= "n";
	private static final String				BRAND							= "brand";
	private static final String				API_TOKEN						= "api_token";
	private static final String				SUCCESS_KEY						= "success";
	private static final String				ERROR_KEY						= "error";
	private static final String				AUTH_TOKEN						= "auth_token";
	private static final String				EMAIL_KEY						= "email";

	/**
	 * Broadcast action strings, one per EventType. They are private, so receivers reach them only
	 * through getEventName or registerReceiver.
	 */
	private static final String				EVENTUSEREMAILRECEIVED			= "mazsdk_event_useremail";
	private static final String				EVENTUSERLOGINCOMPLETE			= "mazsdk_event_logincomplete";	
	private static final String				EVENTGETBRANDFEED				= "mazsdk_event_getbrandfeed";
	private static final String				EVENTGETBRANDUSERFEED			= "mazsdk_event_getbranduserfeed";
	private static final String				EVENTUPLOADTOSTREAM				= "mazsdk_event_createstream";
	private static final String				EVENTGETUSERSHARE				= "mazsdk_event_getusershare";
	private static final String				EVENTFORGOTPASSWORD				= "mazsdk_event_forgotpasswd";
	private static final String				EVENTTWITTERUSEREXISTS			= "mazsdk_event_twitterexists";

	/**
	 * Public extra keys for broadcast intents. sendLocalBroadcast always puts CALL_SUCCEEDED; the
	 * others appear only in the bundles built by particular callbacks.
	 */
	public static final String				CALL_SUCCEEDED					= "mazsdk_web_call_succeeded";
	public static final String				NO_OF_CLIPS						= "mazsdk_web_call_noofclips";
	public static final String				USER_SHARE_TEXT					= "mazsdk_web_call_sharetext";
	public static final String				ERROR_MESSAGE					= "mazsdk_web_call_error_message";
	public static final String				TWITTER_USERNAME				= "mazsdk_web_call_twitter_username";
	public static final String				TWITTER_IMGURL					= "mazsdk_web_call_twitter_imgUrl";
	public static final String				TWITTER_TOKEN					= "mazsdk_web_call_twitter_token";
	public static final String				TWITTER_EMAIL					= "mazsdk_web_call_twitter_email";

	/**
	 * Each constant is turned into its action string by getEventName, which throws for any
	 * constant that has no case there.
	 */
	public static enum						EventType {						EVENT_USER_EMAIL_RECEIVED,
																			EVENT_USER_LOGIN_COMPLETE,
																			EVENT_GET_BRAND_FEED,
																			EVENT_GET_BRAND_USER_FEED,
																			EVENT_UPLOAD_TO_STREAM,
																			EVENT_GET_USER_SHARE,
																			EVENT_FORGOT_PASSWORD,
																			EVENT_TWITTER_USER_EXISTS };

	private RestService						mRestService					= null;
	private String							mApiToken						= null;
	private String							mBrand							= null;
	/**
	 * Sent as the brand's display name in uploadClipToStream, and falls back to mBrand when
	 * StreamData has no display name.
	 */
	private String							mBrand_displayName				= null;
	/**
	 * Stays null until setAppContext is called; sendLocalBroadcast and registerReceiver throw
	 * IllegalStateException while it is null.
	 */
	private Context							mAppContext						= null;

	/**
	 * Reads its configuration from StreamData and throws IllegalArgumentException when the token
	 * or the brand is missing. Because getInstance assigns mInstance only after this returns, a
	 * failed construction leaves the singleton unset and a later call tries again.
	 */
	public RestHelper() {
		mApiToken = StreamData.getInstance().getAPIKey();
		mBrand = StreamData.getInstance().getBrand();
		mBrand_displayName = StreamData.getInstance().getBrandName();
		
        // The fallback runs before validation; when the brand is also empty the constructor throws
        // a few lines below anyway.
        if(mBrand_displayName == null || mBrand_displayName.isEmpty())
        	mBrand_displayName = mBrand;
        
		if (mApiToken == null || mApiToken.isEmpty())
			throw new IllegalArgumentException("Exception: Stream API Token not set");
		
		if (mBrand == null || mBrand.isEmpty())
			throw new IllegalArgumentException("Exception: Stream Brand Name not set");

		RestAdapter.Builder builder = new RestAdapter.Builder();
		OkHttpClient client = new OkHttpClient();
		builder.setClient(new OkClient(client));

		// Staging uses its own endpoint and routes full Retrofit request and response logging to
		// the debug log. Production gets no log hook.
		if (StreamSDK.isAppOnStaging()) {			
			builder.setEndpoint("https://staging.example");							
			builder.setLogLevel(RestAdapter.LogLevel.FULL).setLog(new RestAdapter.Log() {
	
				public void log(String msg) {
					CommonLogger.logDebug(LOG_TAG, "RestAdapter " + msg);
				};
			});
		} else
			builder.setEndpoint("https://api.example");

		// This is a retrofit call. The rest adapter below creates a rest
		// service which is an object of class RestService.
		RestAdapter restAdapter = builder.build();
		mRestService = restAdapter.create(RestService.class);
	}

	/**
	 * Every call takes the lock, and only the first successful call builds the helper. Constructor
	 * exceptions pass through to the caller.
	 */
	public static RestHelper getInstance() {

		synchronized (mLockObject) {
			if (mInstance == null)
				mInstance = new RestHelper();
		}

		return mInstance;
	}

	/**
	 * Must be called before any request whose callback stores data or broadcasts, and before
	 * uploadClipToStream, createUser, twitterUserExists and the logging methods, which read the
	 * package name directly.
	 */
	public void setAppContext(Context ctxt) {
		mAppContext = ctxt;
	}

	/**
	 * A null before_id asks for the newest clips. StreamFeedCallback then sees no "before" in the
	 * URL, clears the BRAND table and refills it, whereas a non-null id is treated as a request
	 * for the next page.
	 */
	public void getBrandFeed(int count, String before_id) {
		HashMap<String, Object> argsMap = new HashMap<String, Object>();
		argsMap.put(API_TOKEN, mApiToken);
		argsMap.put(N, count);
		argsMap.put(BRAND, mBrand);
		argsMap.put("os", "android");
		argsMap.put("uid", Analytics.getUniqueId());
		if (before_id != null)
			argsMap.put(BEFORE, before_id);

		mRestService.getBrandFeed(argsMap, new StreamFeedCallback(StreamType.BRAND));
	}

	/**
	 * Without a stored auth token nothing is sent and no broadcast follows, so a receiver waiting
	 * on EVENT_GET_BRAND_USER_FEED hears nothing.
	 */
	public void getBrandUserFeed(int count, String before_id) {
		String authToken = StreamData.getInstance().getUserMAZAuthToken();
		if (authToken != null) {
			HashMap<String, Object> argsMap = new HashMap<String, Object>();
			argsMap.put(API_TOKEN, mApiToken);
			argsMap.put(N, count);
			argsMap.put(BRAND, mBrand);
			argsMap.put("os", "android");
			argsMap.put("uid", Analytics.getUniqueId());
			if (before_id != null)
				argsMap.put(BEFORE, before_id);
			argsMap.put(AUTH_TOKEN, authToken);

			mRestService.getBrandUserFeed(argsMap, new StreamFeedCallback(StreamType.BRAND_USER));
		}
	}

	/**
	 * Fetches one clip for the signed-in user, and on success copies its p_name into the
	 * BRAND_USER row whose c_id matches. The caller's callback runs after the local update; on
	 * failure it runs first and onFailure shows a toast after it.
	 */
	public void getUserClipping(final String clipId, final Callback<RestService.UserClipping> cb) {
		String authToken = StreamData.getInstance().getUserMAZAuthToken();
		if (authToken != null) {
			HashMap<String, Object> argsMap = new HashMap<String, Object>();
			argsMap.put(API_TOKEN, mApiToken);
			argsMap.put(BRAND, mBrand);
			argsMap.put(AUTH_TOKEN, authToken);
			argsMap.put("os", "android");
			argsMap.put("uid", Analytics.getUniqueId());

			mRestService.getUserClipping(clipId, argsMap, new Callback<RestService.UserClipping>() {

				public void failure(RetrofitError arg0) {

					if (cb != null)
						cb.failure(arg0);

					onFailure(arg0);
				}

				public void success(RestService.UserClipping arg0, Response arg1) {
					if (arg0 != null && arg0.success == true) {
						// The returned clip must echo the requested id. Otherwise no row is
						// changed, though cb.success is still called.
						if (arg0.clipping != null && arg0.clipping._id.equals(clipId)) {
							String where = "c_id = ?";
							String[] whereArgs = { clipId };
							ContentValues cv = new ContentValues();
							cv.put("p_name", arg0.clipping.p_name);
							// A result of zero rows means no local row carries this clip id; it is
							// only logged.
							int noOfRows = mAppContext.getContentResolver().update(StreamType.BRAND_USER.getContentUri(), cv, where, whereArgs);
							CommonLogger.stagingLog(LOG_TAG, "getUserClipping - success callback updated rows: " + noOfRows + "for clipId: " + clipId);
						}
					}

					if (cb != null)
						cb.success(arg0, arg1);
				}
			});
		}
	}

	/**
	 * Asks the server for the share record of a clip, stores the share text and share id in the
	 * BRAND table, broadcasts EVENT_GET_USER_SHARE with the text, and then forwards the result to
	 * cb.
	 */
	public void getUserShare(final String clipId, final Callback<RestService.UserShare> cb) {
		final String authToken = StreamData.getInstance().getUserMAZAuthToken();
		if (authToken != null) {
			HashMap<String, Object> argsMap = new HashMap<String, Object>();
			argsMap.put(API_TOKEN, mApiToken);
			argsMap.put(BRAND, mBrand);
			argsMap.put(AUTH_TOKEN, authToken);
			argsMap.put("os", "android");
			argsMap.put("uid", Analytics.getUniqueId());

			mRestService.getUserShare(clipId, argsMap, new Callback<RestService.UserShare>() {

				public void failure(RetrofitError arg0) {

					if (cb != null)
						cb.failure(arg0);

					onFailure(arg0);
				}

				public void success(RestService.UserShare arg0, Response arg1) {
					if (arg0 != null && arg0.success == true) {
						if (arg0.share != null) {
							// The BRAND table is always the one updated, whichever feed the clip
							// came from.
							StreamType streamType = StreamType.BRAND;

							// StreamUtils derives the text from share.data, and it is written to
							// the row before the id check below, so the text is stored even when
							// clip_id is left unchanged.
							String shareText = StreamUtils.getInstance().findFirstSharingText(arg0.share.data);
							StreamUtils.getInstance().updateSharingTextForClipId(streamType, shareText, clipId);

							String _id = null;
							String where = null;
							where = "c_id = ?";
							String[] whereArgs = { clipId };

							String[] projection = { "clip_id" };
							// Reads the row's current shared id only to compare it with clipId;
							// any exception while reading is logged, and the cursor is closed in
							// every case.
							Cursor c = mAppContext.getContentResolver().query(streamType.getContentUri(), projection, where, whereArgs, null);
							try {
								if (c.moveToFirst())
									_id = ClipsContentProvider.BrandClipData.getSharedId(c);
							} catch (Exception e) {
								CommonLogger.logError(LOG_TAG, "getUserShare " + e.getMessage());
							} finally {
								c.close();
							}

							// For example, with clipId "a1" and a stored shared id "a1", clip_id
							// becomes share._id. Once replaced, the stored id no longer equals
							// "a1", so later calls leave it alone.
							if (_id != null && _id.equalsIgnoreCase(clipId)) {
								ContentValues cv = new ContentValues();
								cv.put("clip_id", arg0.share._id);
								int noOfRows = mAppContext.getContentResolver().update(streamType.getContentUri(), cv, where, whereArgs);
								CommonLogger.stagingLog(LOG_TAG, "getUserShare success callback updated rows: " + noOfRows + "for clipId: " + clipId);
							}

							// Broadcast whenever the response held a share, even when no row was
							// updated; shareText may be null.
							Bundle bundle = new Bundle();
							bundle.putString(USER_SHARE_TEXT, shareText);
							sendLocalBroadcast(EventType.EVENT_GET_USER_SHARE, true, bundle);
						}
					}

					if (cb != null)
						cb.success(arg0, arg1);
				}
			});
		}
	}

	/**
	 * Has no caller callback. Success marks the delete as completed through StreamUtils; an
	 * explicit server error shows a debug toast; a false success without an error does nothing
	 * visible.
	 */
	public void deleteUserClip(String clipId) {
		String authToken = StreamData.getInstance().getUserMAZAuthToken();
		if (authToken != null) {
			HashMap<String, Object> argsMap = new HashMap<String, Object>();
			argsMap.put(API_TOKEN, mApiToken);
			argsMap.put(BRAND, mBrand);
			argsMap.put(AUTH_TOKEN, authToken);
			argsMap.put("os", "android");
			argsMap.put("uid", Analytics.getUniqueId());

			mRestService.deleteUserClip(clipId, argsMap, new Callback<Map<String, Object>>() {

				public void failure(RetrofitError arg0) {
					onFailure(arg0);
				}

				public void success(Map<String, Object> arg0, Response arg1) {
					String errorString = null;
					if(arg0 != null 
						&& arg0.containsKey(SUCCESS_KEY) 
						&& (Boolean) arg0.get(SUCCESS_KEY) == true) {
						
						StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.CLIP_DELETE, true, false, false);
					} else if((errorString = checkForError(arg0)) != null) {
						StreamUtils.getInstance().showDebugToast("Clip Delete failed with error" + errorString);
					}
				}
			});
		}
	}

	/**
	 * Sends the token, brand and auth token as a FlagClip body instead of a query map, and handles
	 * the reply the same way deleteUserClip does.
	 */
	public void flagClip(String clipId) {
		String authToken = StreamData.getInstance().getUserMAZAuthToken();
		if (authToken != null) {
			RestService.FlagClip flagClip = new RestService.FlagClip(mApiToken, mBrand, authToken);

			mRestService.flagClip(clipId, flagClip, new Callback<Map<String, Object>>() {

				public void failure(RetrofitError arg0) {
					onFailure(arg0);
				}

				public void success(Map<String, Object> arg0, Response arg1) {
					String errorString = null;
					if(arg0 != null 
						&& arg0.containsKey(SUCCESS_KEY) 
						&& (Boolean) arg0.get(SUCCESS_KEY) == true) {
						
						StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.CLIP_FLAG, true, false, false);
					} else if((errorString = checkForError(arg0)) != null){
						StreamUtils.getInstance().showDebugToast("Clip Delete failed with error" + errorString);				
					}
				}
			});
		}
	}

	/**
	 * Unlike the other user calls, this one does not check the auth token and passes whatever
	 * StreamData holds. The completion mark is made only when showCompletionToast is true, and its
	 * third argument is true when the server did not report success.
	 */
	public void reStream(String clipId, List<RestService.ShareData> pdata, final boolean showCompletionToast) {
		RestService.ReStream restream = new RestService.ReStream(pdata, mBrand, mApiToken, StreamData.getInstance().getUserMAZAuthToken());

		mRestService.reStream(clipId, restream, new Callback<Map<String, Object>>() {

			public void failure(RetrofitError arg0) {
				onFailure(arg0);
			}

			public void success(Map<String, Object> arg0, Response arg1) {
				if (showCompletionToast == true) {
					boolean success = false;
					if(arg0 != null 
						&& arg0.containsKey(SUCCESS_KEY) 
						&& (Boolean) arg0.get(SUCCESS_KEY) == true)
						success  = true;
					
					StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.CLIP_RESTREAM, true, !success);
				}
			}
		});
	}

	/**
	 * The body combines the clip's rect and URLs with the brand, display name, package name, share
	 * data, API token and auth token. cb sees only successes; failures reach onFailure alone.
	 */
	public void uploadClipToStream(List<Float> prect,
			String psource_url,
			String palt_url,
			String ps3_path,
			List<RestService.ShareData> pdata,
			final Callback<Map<String, Object>> cb) {

		RestService.CreateStream createStream = new RestService.CreateStream(prect, psource_url, palt_url, ps3_path, mBrand, mBrand_displayName, mAppContext.getPackageName(), pdata, mApiToken, StreamData.getInstance().getUserMAZAuthToken());

		mRestService.uploadClipToStream(createStream,
										new Callback<Map<String, Object>>() {

											public void failure(RetrofitError arg0) {

												onFailure(arg0);
											}

											public void success(Map<String, Object> arg0, Response arg1) {
												if (cb != null)
													cb.success(arg0, arg1);
											}
										});
	}

	/**
	 * Signs up or signs in one user. When username is null the email is used for both username and
	 * display_name, and token means the Facebook OAuth token, the Twitter OAuth token or the
	 * password, according to nwType.
	 */
	public void createUser(String email,
									String username,
									String imgUrl,
									String token,
									StreamData.LoginNetworkType nwType,
									boolean isNewUser) {
	
		HashMap<String, Object> userMap = new HashMap<String, Object>();
		userMap.put("email", email);
				
		String uname = username;
		if(uname == null) 
			uname = email;
		
		userMap.put("username", uname);
		userMap.put("display_name", uname);
		
		switch (nwType) {
		case FACEBOOK:
			userMap.put("fb", true);
			userMap.put("fb_oauth_token", token);
			break;

		case TWITTER:
			userMap.put("twitter", true);
			userMap.put("twitter_oauth_token", token);
			break;
			
		case EMAIL:
			userMap.put("password", token);
			break;

		// An UNKNOWN network type logs an error and returns before any request, so no login
		// broadcast follows.
		case UNKNOWN:
			CommonLogger.logError(LOG_TAG, "createUser - invalid login network type passed");
			return;
		}
		
		// isNewUser picks the create or sign-in endpoint. Both use a UserLogin callback that holds
		// the values needed to store the session once the server answers.
		RestService.MAZUser userInfo = new RestService.MAZUser(userMap, mApiToken, mBrand, mAppContext.getPackageName() );
		if (isNewUser)
			mRestService.createUser(userInfo, new UserLogin(email, uname, imgUrl, nwType));
		else
			mRestService.signInUser(userInfo, new UserLogin(email, uname, imgUrl, nwType));
	}
		
	/**
	 * The body carries only the email; the token, brand and package are passed as null.
	 */
	public void forgotPassword(String email) {
		
		HashMap<String, Object> userMap = new HashMap<String, Object>();
		userMap.put(EMAIL_KEY, email);
		
		RestService.MAZUser userInfo = new RestService.MAZUser(userMap, null, null, null);
		
		mRestService.forgotPassword(userInfo, new Callback<Map<String, Object>>() {

			public void success(Map<String, Object> arg0, Response arg1) {
				// Success broadcasts EVENT_FORGOT_PASSWORD with CALL_SUCCEEDED true, and an
				// explicit error broadcasts false with ERROR_MESSAGE. A false success with no
				// error string, or a null body, sends no broadcast.
				if (arg0 != null) {
					String errorString = null;
					if (arg0.containsKey(SUCCESS_KEY) && (Boolean)arg0.get(SUCCESS_KEY) == true) 
						// Send Local Broadcast
						sendLocalBroadcast(EventType.EVENT_FORGOT_PASSWORD);
					else if((errorString = checkForError(arg0)) != null) {
						
						Bundle bundle = new Bundle();
						bundle.putString(ERROR_MESSAGE, errorString);
						sendLocalBroadcast(EventType.EVENT_FORGOT_PASSWORD, false, bundle);
						
						CommonLogger.logError(LOG_TAG, "Forgot password Failed " + errorString);
					}
				}
			}

			public void failure(RetrofitError arg0) {
				onFailure(arg0);
			}
		});
	}
		
	/**
	 * Tries to sign in with Twitter credentials. If the server finds the user, it stores the
	 * session and broadcasts login complete; otherwise it broadcasts EVENT_TWITTER_USER_EXISTS as
	 * failed, carrying back the username, token and image URL. A network failure only shows a
	 * toast.
	 */
	public void twitterUserExists(final String username, final String token, final String imgUrl) {
		
		HashMap<String, Object> userMap = new HashMap<String, Object>();
		userMap.put("username", username);
		userMap.put("twitter", true);
		userMap.put("twitter_oauth_token", token);
		
		RestService.MAZUser userInfo = new RestService.MAZUser(userMap, mApiToken, mBrand, mAppContext.getPackageName() );
		
		mRestService.twitterUserExists(userInfo, new Callback<Map<String, Object>>() {
			
			public void failure(RetrofitError arg0) {
				onFailure(arg0);
			}

			public void success(Map<String, Object> arg0, Response arg1) {
				if (arg0 != null) {
					String errorString = null;
					if (arg0.containsKey(SUCCESS_KEY) && (Boolean)arg0.get(SUCCESS_KEY) == true) {
						// The email, user id and auth token come from the response, while the
						// username and image URL are the values passed in.
						StreamData.getInstance().setUserData((String)arg0.get("email"), 
															username, 
															imgUrl, 
															(String)arg0.get("user_id"), 
															(String)arg0.get("auth_token"),
															StreamData.LoginNetworkType.TWITTER);
						
						// Send Local Broadcast
						sendLocalBroadcast(EventType.EVENT_USER_LOGIN_COMPLETE);
					}
					else {
						if((errorString = checkForError(arg0)) != null) {
							CommonLogger.logError(LOG_TAG, "Twitter user exists Failed " + errorString);
						} else {
							CommonLogger.logError(LOG_TAG, "Twitter user exists Failed");
						}
												
						Bundle bundle = new Bundle();
						bundle.putString(TWITTER_IMGURL, imgUrl);
						bundle.putString(TWITTER_USERNAME, username);
						bundle.putString(TWITTER_TOKEN, token);
						sendLocalBroadcast(EventType.EVENT_TWITTER_USER_EXISTS, false, bundle);
					}
				}
			}
		});
	}

	/**
	 * Shortcut for a successful event with no extras.
	 */
	public void sendLocalBroadcast(EventType evt) {
		sendLocalBroadcast(evt, true, null);
	}

	/**
	 * The intent's action comes from getEventName, CALL_SUCCEEDED carries the outcome, and any
	 * bundle entries are merged in as extras. LocalBroadcastManager delivers it only within this
	 * app's process.
	 */
	public void sendLocalBroadcast(EventType evt, boolean succeeded, Bundle bundleParams) {

		if (mAppContext == null)
			throw new IllegalStateException("RestHelper: App Context not yet set");

		String evenNameString = getEventName(evt);
		Intent intent = new Intent(evenNameString);
		intent.putExtra(CALL_SUCCEEDED, succeeded);
		if (bundleParams != null)
			intent.putExtras(bundleParams);

		LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
	}

	/**
	 * Listens for the action of a single EventType; a receiver that wants several events must
	 * register once per type.
	 */
	public void registerReceiver(BroadcastReceiver receiver, EventType evt) {

		if (mAppContext == null)
			throw new IllegalStateException("RestHelper: App Context not yet set");

		String evenNameString = getEventName(evt);
		LocalBroadcastManager.getInstance(mAppContext).registerReceiver(receiver, new IntentFilter(evenNameString));
	}

	/**
	 * Removes the receiver from all its registered actions. It uses mAppContext like the other
	 * broadcast methods, so the context must already be set.
	 */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(receiver);
	}

	/**
	 * The default case throws IllegalArgumentException for any constant without a case, and a null
	 * evt throws from the switch itself.
	 */
	public String getEventName(EventType evt) {
		String evenNameString = null;

		switch (evt) {

		case EVENT_USER_EMAIL_RECEIVED:
			evenNameString = EVENTUSEREMAILRECEIVED;
			break;
					
		case EVENT_USER_LOGIN_COMPLETE:
			evenNameString = EVENTUSERLOGINCOMPLETE;
			break;			
			
		case EVENT_GET_BRAND_FEED:
			evenNameString = EVENTGETBRANDFEED;
			break;

		case EVENT_GET_BRAND_USER_FEED:
			evenNameString = EVENTGETBRANDUSERFEED;
			break;
						
		case EVENT_UPLOAD_TO_STREAM:
			evenNameString = EVENTUPLOADTOSTREAM;
			break;
			
		case EVENT_GET_USER_SHARE:
			evenNameString = EVENTGETUSERSHARE;
			break;
			
		case EVENT_FORGOT_PASSWORD:
			evenNameString = EVENTFORGOTPASSWORD;
			break;
			
		case EVENT_TWITTER_USER_EXISTS:
			evenNameString = EVENTTWITTERUSEREXISTS;
			break;			

		default:
			throw new IllegalArgumentException("Unregistered event");
		}

		return evenNameString;
	}

	public static enum RequestType {
		CREATE_USER, FB_LOGIN, GET_BRAND_FEED
	};

	/**
	 * An inner class, so it shares the outer helper's context, onFailure and sendLocalBroadcast.
	 * mStreamType selects the table and the event for one feed.
	 */
	class StreamFeedCallback implements Callback<List<ClipFeedData>> {

		private StreamType	mStreamType;

		public StreamFeedCallback(StreamType type) {
			mStreamType = type;
		}

		/**
		 * After the toast, it broadcasts a failed result for the stream's event, so feed screens
		 * can stop waiting.
		 */
		public void failure(RetrofitError arg0) {

			onFailure(arg0);

			EventType evtType = mStreamType.getEventType();
			if (evtType != null)
				sendLocalBroadcast(evtType, false, null);
		}

		public void success(List<ClipFeedData> arg0, Response arg1) {
						
			if (arg0 != null) {

				List<NameValuePair> urlParams = null;
				String id = null;

				try {
					// Recovers the paging id from the request URL rather than keeping it with the
					// call. If the URL cannot be parsed, the response is dropped without a
					// broadcast.
					urlParams = URLEncodedUtils.parse(new URI(arg1.getUrl()), "UTF-8");	
				} catch (URISyntaxException e) {
					CommonLogger.logDebug(LOG_TAG, "StreamFeedCallback success callback failed on URL parsing");
					return;
				}
				
				// The first "before" parameter wins, matched without regard to case.
				for (NameValuePair p : urlParams) {
					if (p.getName().equalsIgnoreCase("before")) {
						id = p.getValue();
						break;
					}
				}

				boolean addArrayToDb = false;
				
				Uri contentUri = mStreamType.getContentUri();
				EventType evtType = mStreamType.getEventType();				
				// A stream type with no table or no event leaves the response unused and sends no
				// broadcast.
				if(contentUri == null || evtType == null)
					return;
				
				// A page is appended only if it was requested right after the clip that is still
				// last in the local table. For example, if the last local id is "c50" and the
				// request had before=c50, the page is appended; if a refresh since then made "c70"
				// the last id, the page is dropped silently.
				if(id != null) {
					String lastClipIdLocal = StreamUtils.getInstance().findLastClipId(mStreamType);
					if(lastClipIdLocal != null && lastClipIdLocal.equalsIgnoreCase(id))
						addArrayToDb = true;
				} else {
					// erase the database as this is a pull to refresh case
					int deletedRows = mAppContext.getContentResolver().delete(contentUri, null, null);				
					CommonLogger.logDebug(LOG_TAG, "StreamFeedCallback success callback cleared db - pull to refresh case, rows deleted: " + deletedRows);
					addArrayToDb = true;
				}				
								
				if(addArrayToDb) {
					
					// NO_OF_CLIPS reports the number of clips received, not the number inserted.
					// With 20 received and 18 inserted, the broadcast succeeds and carries 20.
					int len = arg0.size();
					boolean broadcastSuccess = false;
					
					if (len > 0) {											
						
						broadcastSuccess = true;
	
						ContentValues[] cv = new ContentValues[len];
	
						for (int index = 0; index < len; index++) {
							cv[index] = arg0.get(index).toContentValues(mStreamType);
						}
	
						// An insert count of zero or less turns the result into a failed
						// broadcast, and a partial insert is only logged.
						int bulkInsertCount = mAppContext.getContentResolver().bulkInsert(contentUri, cv);
						if (bulkInsertCount <= 0)
							broadcastSuccess = false;
						else if(bulkInsertCount != len) {
							broadcastSuccess = true;
							CommonLogger.logDebug(LOG_TAG, "StreamFeedCallback only " + bulkInsertCount + " inserted out of " + len);
						}								
					} else if (len == 0) {
						// Nothing to persist
						broadcastSuccess = true;
					}
					
					if (broadcastSuccess) {
						CommonLogger.logDebug(LOG_TAG, "StreamFeedCallback success callback added");							
						
						Bundle bundle = new Bundle();
						bundle.putInt(NO_OF_CLIPS, len);
						sendLocalBroadcast(evtType, true, bundle);					
					} else
						sendLocalBroadcast(evtType, false, null);
				}
			}
		}
	}

	/**
	 * A static class, so it reaches the helper through getInstance. It holds the request's email,
	 * username, image URL and network type until the reply arrives.
	 */
	static class UserLogin implements Callback<Map<String, Object>> {
		String mEmail;
		String mUsername;		//Login Name
		String mImgUrl;
		StreamData.LoginNetworkType mNwType;
		
		public UserLogin(String email, String username, String imgUrl, StreamData.LoginNetworkType nwType) {
			mEmail = email;
			mUsername = username;
			mImgUrl = imgUrl;
			mNwType = nwType;
		}
		
		public void success(Map<String, Object> arg0, Response arg1) {
			if (arg0 != null) {
				// On success it stores the values captured at request time together with user_id
				// and auth_token from the response, then broadcasts login complete. A null body
				// does nothing.
				if (arg0.containsKey(SUCCESS_KEY) && (Boolean)arg0.get(SUCCESS_KEY) == true ) {					
					StreamData.getInstance().setUserData(mEmail, 
														mUsername, 
														mImgUrl, 
														(String)arg0.get("user_id"), 
														(String)arg0.get("auth_token"),
														mNwType);
					
					// Send Local Broadcast
					RestHelper.getInstance().sendLocalBroadcast(EventType.EVENT_USER_LOGIN_COMPLETE);
				}
				else {
					// A reply without success is broadcast as a failed login; ERROR_MESSAGE is
					// added only when checkForError finds a string.
					broadcastError(RestHelper.getInstance().checkForError(arg0));
				}
			}
		}

		/**
		 * Reads the error body as JSON and broadcasts its "error" field as a failed login. A
		 * missing response or body, invalid JSON or a missing "error" key ends in the catch block,
		 * which shows a toast and sends no broadcast.
		 */
		public void failure(RetrofitError arg0) {
			
			if(arg0 == null) {
				CommonLogger.logError(LOG_TAG, "UserLogin::failure arg0 null");
				return;
			}					
		
			try {
				String resultstring = StreamUtils.getInstance().convertStreamToString(arg0.getResponse().getBody().in());
				JSONObject jsonObj = new JSONObject(resultstring);
				String errorString = jsonObj.getString(ERROR_KEY);
				
				if(errorString != null) {
					Bundle bundle = new Bundle();
					bundle.putString(ERROR_MESSAGE, errorString);
					RestHelper.getInstance().sendLocalBroadcast(EventType.EVENT_USER_LOGIN_COMPLETE, false, bundle);				
				}			
			} 
			catch (Exception ex) {
				// Show Error
				RestHelper.getInstance().showErrorOnFailure(arg0.getLocalizedMessage());				
				CommonLogger.logError(LOG_TAG, "user login exception " + ex.getMessage());
			}		
		}
		
		/**
		 * Always broadcasts EVENT_USER_LOGIN_COMPLETE as failed; a null errorString gives a
		 * broadcast with no extras beyond CALL_SUCCEEDED.
		 */
		public static void broadcastError(String errorString) {
			
			Bundle bundle = null;
			if(errorString != null) {
				bundle = new Bundle();
				bundle.putString(ERROR_MESSAGE, errorString);
			}
			
			RestHelper.getInstance().sendLocalBroadcast(EventType.EVENT_USER_LOGIN_COMPLETE, false, bundle);
		}
	}
	
	/**
	 * The "error" value may be a plain string or a list. For a list the first element is used when
	 * it is a string, so ["Email taken", "other"] gives "Email taken"; an empty list, any other
	 * type, a missing key or a null map give null.
	 */
	public String checkForError(Map<String, Object> arg) {
		String errString = null;
		if(arg != null 
			&& arg.containsKey(ERROR_KEY)) {
			
			Object o = arg.get(ERROR_KEY);
			if(o instanceof String)
				errString = (String)o;
			else if(o instanceof java.util.ArrayList) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> errArr = (ArrayList<Object>)o;
				if(errArr.size() > 0) {
					Object obj = errArr.get(0);
					if(obj instanceof String)
						errString = (String)obj;
				}
			}
		}
		
		return errString;
	}
	
	/**
	 * With no network connection the no-network toast is shown and the message is ignored;
	 * otherwise the message appears in a debug toast.
	 */
	public void showErrorOnFailure(String arg0) {
		if(StreamUtils.getInstance().isNetworkConnectionAvailable() == false)
			StreamUtils.getInstance().showNoNetworkToast();
		else
			StreamUtils.getInstance().showDebugToast("RestService Error" + arg0);
	}
	
	/**
	 * Errors that carry no HTTP response, such as network errors, fail when the body is read, so
	 * the catch block shows the error's own message instead. A null error is ignored.
	 */
	private void onFailure(RetrofitError arg0) {
		if (arg0 != null) {
			
			try {
				String resultstring = StreamUtils.getInstance().convertStreamToString(arg0.getResponse().getBody().in());
				
				showErrorOnFailure(resultstring);
				CommonLogger.logDebug(LOG_TAG, "onFailure " + resultstring);
			} catch (Exception e1) {
				// Show Error
				showErrorOnFailure(arg0.getLocalizedMessage());
				CommonLogger.logError(LOG_TAG, "onFailure exception " + e1.getMessage());
			}
		}		
	}
		
	/**
	 * Adds the GMT timestamp and device, app and brand fields to the caller's map in place, so the
	 * caller sees these keys afterwards. The result is ignored either way.
	 */
	public void logStreamEvent(Map<String, Object> eventMap) {
		
        // Convert to GMT
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateString = df.format(new Date());
		eventMap.put("t", dateString);
		eventMap.put("os", "android " + android.os.Build.VERSION.SDK_INT);
		eventMap.put("app", mAppContext.getPackageName());
		eventMap.put("brand", mBrand);
		eventMap.put("ssdk", "1.0.0.0");
		eventMap.put("mod", android.os.Build.MODEL);
		eventMap.put("brand", mBrand);
				
		RestService.StreamEvent event = new RestService.StreamEvent(eventMap,
															mApiToken, 
															mBrand,
															StreamData.getInstance().getUserUniqueId());
		
		mRestService.logEvent(event, new Callback<Map<Object, Object>>() {
			public void success(Map<Object, Object> arg0, Response arg1) {				
			}
			
			public void failure(RetrofitError arg0) {
			}
		});		
	}
		
	/**
	 * Same enrichment as logStreamEvent without the timestamp; the caller's map is changed in
	 * place, and the reply is ignored.
	 */
	public void logStreamSession(Map<String, Object> sessionMap) {
				
		sessionMap.put("os", "android " + android.os.Build.VERSION.SDK_INT);
		sessionMap.put("app", mAppContext.getPackageName());
		sessionMap.put("brand", mBrand);
		sessionMap.put("ssdk", "1.0.0.0");
		sessionMap.put("mod", android.os.Build.MODEL);
		sessionMap.put("brand", mBrand);
				
		RestService.StreamSession session = new RestService.StreamSession(sessionMap,
				mApiToken, 
				mBrand);
				
		mRestService.logSession(session, new Callback<Map<Object, Object>>() {
			public void success(Map<Object, Object> arg0, Response arg1) {				
			}
			
			public void failure(RetrofitError arg0) {
			}
		});		
	}
	
	/**
	 * Reports the device's first use only while the "mazsdk_fuse" preference is false. The flag is
	 * committed before the request, so a failed request is not retried.
	 */
	public void logFirstDeviceUse() {
		
		SharedPreferences pref = StreamUtils.getInstance().getPreferences();		
		boolean isFirstDeviceUseLogged = pref.getBoolean("mazsdk_fuse", false);
		if(! isFirstDeviceUseLogged) {
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("mazsdk_fuse", true);
			editor.commit();
			
			Map<String, Object> firstDeviceUseMap = new HashMap<String, Object>();
			firstDeviceUseMap.put("os", "android " + android.os.Build.VERSION.SDK_INT);
			firstDeviceUseMap.put("app", mAppContext.getPackageName());
			firstDeviceUseMap.put("mod", android.os.Build.MODEL);
			firstDeviceUseMap.put("uid", Analytics.getUniqueId());
								
			RestService.FirstDeviceUse data = new RestService.FirstDeviceUse(mApiToken, 
																		mBrand, 
																		firstDeviceUseMap);
					
			mRestService.logFirstDeviceUse(data, new Callback<Map<Object, Object>>() {
				public void success(Map<Object, Object> arg0, Response arg1) {				
				}
				
				public void failure(RetrofitError arg0) {
				}
			});			
		}		
	}
	
	/**
	 * Reports the first stream interaction through logStreamAccess with both FirstAccess flags
	 * false; it is gated by its own preference flag, which is set before sending.
	 */
	public void logFirstStreamInteraction() {
		
		SharedPreferences pref = StreamUtils.getInstance().getPreferences();		
		boolean hasUserInteractedWithAnyItem = pref.getBoolean("mazsdk_fstrmin", false);
		
		if(! hasUserInteractedWithAnyItem) {
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("mazsdk_fstrmin", true);
			editor.commit();
			
			RestService.FirstAccess data = new RestService.FirstAccess(mApiToken, 
															mBrand, 
															Analytics.getUniqueId(),
															false, false);
					
			mRestService.logStreamAccess(Analytics.getUniqueId(), data, new Callback<Map<Object, Object>>() {
				public void success(Map<Object, Object> arg0, Response arg1) {				
				}
				
				public void failure(RetrofitError arg0) {
				}
			});
		}
	}
	
	/**
	 * Sends FirstAccess with the first flag true to logFirstStreamAccess, once per its own
	 * preference flag, which is committed before the request.
	 */
	public void logFirstStreamUse() {
		
		SharedPreferences pref = StreamUtils.getInstance().getPreferences();		
		boolean isFirstStreamUseLogged = pref.getBoolean("mazsdk_fstrm", false);
		
		if(! isFirstStreamUseLogged) {
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("mazsdk_fstrm", true);
			editor.commit();
			
			RestService.FirstAccess data = new RestService.FirstAccess(mApiToken, 
															mBrand, 
															Analytics.getUniqueId(),
															true, false);
					
			mRestService.logFirstStreamAccess(Analytics.getUniqueId(), data, new Callback<Map<Object, Object>>() {
				public void success(Map<Object, Object> arg0, Response arg1) {				
				}
				
				public void failure(RetrofitError arg0) {
				}
			});			
		}		
	}
	
	/**
	 * Uses the same endpoint as logFirstStreamUse but sets the second flag instead; its separate
	 * preference key lets each of the two reports be sent once.
	 */
	public void logFirstClipUse() {
		
		SharedPreferences pref = StreamUtils.getInstance().getPreferences();		
		boolean isFirstClipUseLogged = pref.getBoolean("mazsdk_fclip", false);
		
		if(! isFirstClipUseLogged) {
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("mazsdk_fclip", true);
			editor.commit();
			
			RestService.FirstAccess data = new RestService.FirstAccess(mApiToken, 
															mBrand, 
															Analytics.getUniqueId(),
															false, true);
					
			mRestService.logFirstStreamAccess(Analytics.getUniqueId(), data, new Callback<Map<Object, Object>>() {
				public void success(Map<Object, Object> arg0, Response arg1) {				
				}
				
				public void failure(RetrofitError arg0) {
				}
			});			
		}		
	}
}
