/*
 * Provides one shared helper object for the SDK. After setAppContext stores the application
 * context, the other methods find resources by name, show alerts and toasts, play a completion
 * sound, parse hashtags, read and update clip rows through content providers, and open a clip's
 * source. Most methods read mAppContext, so setAppContext must run first. A flag array per
 * interaction type blocks user interaction and turns itself back on 1.5 seconds after each
 * disable. The bitmap methods build, scale, round, tint and write images; getRoundedCornerBitmap,
 * getCircleBitmap and createScaledBitmap recycle the bitmap they receive, so callers pass a copy
 * when they still need the original.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Lazily created singleton; the private constructor leaves every field unset until setAppContext
 * runs.
 */
final class StreamUtils {
	private static StreamUtils mInstance = null;
	private final static String STREAM_PREFERENCES = "MazStreamPref";
	private SharedPreferences mStreamPreferences = null;
	private Context mAppContext = null;
	private SoundPool mSoundPool = null;
	/**
	 * Set by the SoundPool load listener; until then markSharingCompletion plays no sound.
	 */
	private boolean mSoundLoaded = false;
	private int mSoundID = -1;
	/**
	 * Used for both channels when playing; it is 0 when the music stream was muted at setup and 1
	 * otherwise.
	 */
	private float mActualVolume = 1.0f;
	private boolean mIsAnimationOngoing = false;
	private static final String LOG_TAG = "StreamUtils";
	private String mPackageName = null;
	private String mAppVersion = null;
	/**
	 * Matches '#' plus word characters when the '#' is not preceded by a word character, so 'a
	 * #tag' yields '#tag' but 'a#tag' yields nothing.
	 */
	private static final Pattern COMPILED_HASHTAG_REGEX = Pattern.compile("\\B#(\\w+)");
	/**
	 * Last go-to-source confirmation dialog, kept so dismissDialogs can close it.
	 */
	private Dialog mGoToSourceDialog = null;
	/**
	 * The toast layout's title and icon views must carry these tags, because showToast finds them
	 * by tag.
	 */
	static final String TOAST_TITLE_TAG = "mazsdk_toast_titleTag";
	static final String TOAST_IMAGE_TAG = "mazsdk_toast_imageTag";
	public static final String TERMS_URL = "http://vendor.example/legal/terms";
	public static final String PRIVACY_URL = "http://vendor.example/legal/privacy";
	/**
	 * One flag per enum constant, indexed by ordinal, where true means disabled; Java starts every
	 * slot at false, so all interaction begins enabled. The ALL constant has its own slot, which
	 * only calls made with ALL change.
	 */
	private boolean[] mUserInteractionDisabled = new boolean[USER_INTERACTION_TYPE.values().length];

	public enum USER_INTERACTION_TYPE {
		ARC, SHARING_DIALOG, ALL
	};

	/**
	 * Creates the instance on the first call only; every later call returns that same object.
	 */
	public static StreamUtils getInstance() {
		if (mInstance == null) {
			mInstance = new StreamUtils();
		}
		return mInstance;
	}

	private StreamUtils() {
	}

	public void setAppContext(final Context appContext) {
		// Only the first call does setup; later calls are ignored, even with a different context.
		// The application context is kept instead of the one passed in, so the singleton does not
		// hold on to an activity.
		if (mAppContext == null) {
			mAppContext = appContext.getApplicationContext();
			mStreamPreferences = mAppContext.getSharedPreferences(STREAM_PREFERENCES, Context.MODE_PRIVATE);

			// Up to four streams on the music stream. Loading finishes asynchronously, so
			// mSoundLoaded stays false until the listener fires.
			mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(final SoundPool soundPool, final int sampleId, final int status) {
					mSoundLoaded = true;
				}
			});
			// The completion sound is looked up by name among the app's raw resources.
			int soundFileResId = getResourceFromKey("stream4", "raw");
			mSoundID = mSoundPool.load(mAppContext, soundFileResId, 1);
			AudioManager audioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
			// Volume is read only here, at setup. A muted music stream sets mActualVolume to 0,
			// and markSharingCompletion checks that value before playing.
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
				mActualVolume = 0.0f;
			}
			mPackageName = mAppContext.getPackageName();
			try {
				// If the package's own info cannot be found, a fixed text is stored, so
				// getAppVersion returns that text instead of the lookup throwing.
				mAppVersion = mAppContext.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (final PackageManager.NameNotFoundException e) {
				mAppVersion = "version not found";
			}
		}
	}

	public SharedPreferences getPreferences() {
		return mStreamPreferences;
	}

	public SharedPreferences.Editor getPrefsEditor() {
		return mStreamPreferences.edit();
	}

	public String getStringFromKey(final String key) {
		int stringId = getResourceFromKey(key, "string");
		return mAppContext.getResources().getText(stringId).toString();
	}

	public Drawable getDrawableFromKey(final String pngName) {
		int pngId = getResourceFromKey(pngName, "drawable");
		return mAppContext.getResources().getDrawable(pngId);
	}

	private Drawable getDrawableFromResourceId(final int rsrcId) {
		return mAppContext.getResources().getDrawable(rsrcId);
	}

	public int getStyleFromKey(final String styleName) {
		return getResourceFromKey(styleName, "style");
	}

	public int getLayoutFromKey(final String layoutName) {
		return getResourceFromKey(layoutName, "layout");
	}

	public int getColorFromKey(final String colorName) {
		int colorId = getResourceFromKey(colorName, "color");
		return mAppContext.getResources().getColor(colorId);
	}

	public float getDimenFromKey(final String dimenName) {
		int dimenId = getResourceFromKey(dimenName, "dimen");
		return mAppContext.getResources().getDimension(dimenId);
	}

	public int getXMLFromKey(final String xmlName) {
		return getResourceFromKey(xmlName, "xml");
	}

	/**
	 * Every lookup by name goes through here. getIdentifier returns 0 when the app package has no
	 * resource of that name and type, and the Resources getters in the get...FromKey methods then
	 * throw Resources.NotFoundException for id 0.
	 */
	public int getResourceFromKey(final String resourceName, final String typeName) {
		return mAppContext.getResources().getIdentifier(resourceName, typeName, mAppContext.getPackageName());
	}

	public void alertforTesting(final Context c, final String message) {
		// Does nothing outside staging builds.
		if (StreamSDK.isAppOnStaging()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
			alertDialogBuilder.setTitle("Debugging alert");
			// Index 1 of this method's own stack trace is the calling function, whose name goes into
			// the debug message. Shown only on staging.
			String callingFunctionName = new Throwable().getStackTrace()[1].getMethodName();
			alertDialogBuilder.setMessage(message + " from function " + callingFunctionName)
					.setPositiveButton(getStringFromKey("mazsdk_ok"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	public AlertDialog showAlert(final Context c, final String title, final String message,
			final boolean showTwoButtons, final onAlertDismissListener listener) {
		// The OK button dismisses the dialog and reports true to the listener. The optional Cancel
		// button and the back key cancel the dialog, which reaches the cancel listener below and
		// reports false. The listener must be non-null, because both paths call it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message).setPositiveButton(getStringFromKey("mazsdk_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				listener.onAlertDismiss(true);
			}
		}).setCancelable(true);
		if (showTwoButtons) {
			alertDialogBuilder.setNegativeButton(getStringFromKey("mazsdk_cancel"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Uses cancel() rather than dismiss(), so the OnCancelListener fires
							// and the listener receives false.
							dialog.cancel();
						}
					});
		}
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {
				listener.onAlertDismiss(false);
			}
		});
		alertDialog.show();
		return alertDialog;
	}

	public void showToast(final String title, final StreamArcOptionType optionType) {
		LayoutInflater inflater = (LayoutInflater) mAppContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The custom layout is inflated without a parent, and its title and icon views are found
		// through the tag constants.
		int toastLayoutId = getResourceFromKey("mazsdk_toast_layout", "layout");
		View layout = inflater.inflate(toastLayoutId, null);
		TextView titleTextView = (TextView) layout.findViewWithTag(TOAST_TITLE_TAG);
		titleTextView.setText(title);
		ImageView imgView = (ImageView) layout.findViewWithTag(TOAST_IMAGE_TAG);
		// UNKNOWN has no icon, so the image view is taken out of the layout instead of leaving an
		// empty slot.
		if (optionType == StreamArcOptionType.UNKNOWN) {
			imgView.setVisibility(View.GONE);
		} else {
			Drawable image = SharingOptionsData.getInstance().getImageForOptionType(optionType);
			imgView.setImageDrawable(image);
		}
		Toast toast = new Toast(mAppContext);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	public void showToast(final String title) {
		showToast(title, StreamArcOptionType.UNKNOWN);
	}

	/**
	 * Staging only; it uses the platform's plain short toast, not the custom layout.
	 */
	public void showDebugToast(final String title) {
		if (StreamSDK.isAppOnStaging()) {
			Toast.makeText(mAppContext, title, Toast.LENGTH_SHORT).show();
		}
	}

	public void markSharingCompletion(StreamArcOptionType optionType, final boolean showToast,
			final boolean playSound, final boolean errorRaised) {
		// Only a successful share raises that option's priority.
		if (!errorRaised) {
			SharingOptionsData.getInstance().increasePriorityForOption(optionType);
		}
		if (showToast) {
			String toastMsgKey;
			// On failure the option type is replaced with UNKNOWN, so the failure toast shows no
			// option icon.
			if (errorRaised) {
				toastMsgKey = "mazsdk_sharingPostingFailed";
				optionType = StreamArcOptionType.UNKNOWN;
			} else {
				if (optionType == StreamArcOptionType.UNKNOWN) {
					toastMsgKey = "mazsdk_sharingPostingSuccess";
				} else {
					toastMsgKey = SharingOptionsData.getInstance().getPostingMsgKeyForOptionType(optionType);
				}
			}
			String toastMsg = getStringFromKey(toastMsgKey);
			showToast(toastMsg, optionType);

			// The sound plays only on success, only when playSound is set, only once the sample
			// has loaded, and only if the volume was not zero at setup. It sits inside the toast
			// branch, so showToast false also means no sound.
			if ((errorRaised == false) && (playSound) && mSoundLoaded && (mActualVolume != 0)) {
				mSoundPool.play(mSoundID, mActualVolume, mActualVolume, 1, 0, 1);
			}
		}
	}

	public void markSharingCompletion(final StreamArcOptionType optionType, final boolean showToast,
			final boolean errorRaised) {
		// Defaults playSound to true.
		markSharingCompletion(optionType, showToast, true, errorRaised);
	}

	public void showNoNetworkToast() {
		final String msg = getStringFromKey("mazsdk_no_network_available");
		showToast(msg, StreamArcOptionType.UNKNOWN);
	}

	public int getClipRoundingRadius() {
		// The dimension comes back in pixels and is truncated, so 7.5 becomes 7.
		return((int) StreamUtils.getInstance().getDimenFromKey("mazsdk_clip_rounding_radius"));
	}

	public boolean isNetworkConnectionAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A missing active network gives null; a network that is still connecting also counts as
		// available.
		if (info != null) {
			if (info.isConnectedOrConnecting()) {
				return true;
			}
		}
		return false;
	}

	public List<String> getTagsFromTextWithoutHash(final String text, final boolean addStreamTag) {
		// Strips the leading '#' from each entry in place, so ['#cats', '#stream'] becomes
		// ['cats', 'stream']. The result is null when no tags were found and none was added.
		List<String> hashTags = getTagsFromText(text, addStreamTag);
		if (hashTags == null) {
			hashTags = null;
		} else {
			int size = hashTags.size();
			for (int i = 0; i < size; i++) {
				hashTags.set(i, hashTags.get(i).substring(1));
			}
		}
		return hashTags;
	}

	public List<String> getTagsFromText(final String text, final boolean addStreamTag) {
		// Tags keep their '#' and their original case, duplicates are kept, and order follows the
		// text. Example: 'Hi #Stream #cat' with addStreamTag gives ['#Stream', '#cat'], because
		// the stream tag check ignores case; 'Hi #cat' gives ['#cat', '#stream'].
		Matcher m = COMPILED_HASHTAG_REGEX.matcher(text);
		List<String> hashTags = new ArrayList<String>();
		boolean streamTagFound = false;
		String streamTag = "#stream";
		while (m.find()) {
			String tag = m.group();
			if (tag.equalsIgnoreCase(streamTag)) {
				streamTagFound = true;
			}
			hashTags.add(m.group());
		}
		if ((streamTagFound == false) && (addStreamTag)) {
			hashTags.add(streamTag);
		}
		// An empty result is returned as null, not as an empty list, so callers must check for
		// null.
		if (hashTags.size() <= 0) {
			hashTags = null;
		}
		return hashTags;
	}

	public void replaceViewsWithAnimation(final ViewGroup root, final View toBeRemovedView, final View toBeAddedView,
			final boolean isAddedViewComingFromRight) {
		// Blocks interaction with the sharing dialog during the swap. It comes back when the
		// outgoing animation ends, or when the 1.5-second timer in setUserInteractionEnabled
		// fires, whichever happens first.
		setUserInteractionEnabled(USER_INTERACTION_TYPE.SHARING_DIALOG, false);
		int removeAnim;
		// Both views move the same way: an incoming view from the right pairs with an outgoing
		// view to the left, and the reverse.
		if (isAddedViewComingFromRight) {
			removeAnim = getResourceFromKey("mazsdk_push_out_left", "anim");
		} else {
			removeAnim = getResourceFromKey("mazsdk_push_out_right", "anim");
		}
		final Animation animationRemove = AnimationUtils.loadAnimation(mAppContext, removeAnim);
		animationRemove.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {

			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// Posted to the root's queue, so the view is removed after the animation callback
				// returns rather than while it runs.
				root.post(new Runnable() {
					@Override
					public void run() {
						toBeRemovedView.setVisibility(View.GONE);
						toBeRemovedView.clearAnimation();
						root.removeView(toBeRemovedView);
						setUserInteractionEnabled(USER_INTERACTION_TYPE.SHARING_DIALOG, true);
					}
				});
			}
		});
		// Keeps the outgoing view at its end position until the posted removal runs, instead of
		// snapping back.
		animationRemove.setFillAfter(true);
		toBeRemovedView.startAnimation(animationRemove);
		int addAnim;
		if (isAddedViewComingFromRight) {
			addAnim = getResourceFromKey("mazsdk_pull_in_right", "anim");
		} else {
			addAnim = getResourceFromKey("mazsdk_pull_in_left", "anim");
		}
		final Animation animationAdd = AnimationUtils.loadAnimation(mAppContext, addAnim);
		toBeAddedView.setVisibility(View.VISIBLE);
		// The incoming view is added at once, so both views sit in root during the transition.
		// setAnimation starts its animation when the view is next drawn.
		root.addView(toBeAddedView);
		toBeAddedView.setAnimation(animationAdd);
	}

	public synchronized void setUserInteractionEnabled(final USER_INTERACTION_TYPE type, final boolean enable) {

		// ALL writes every slot, its own included; any other type writes only its own slot. As a
		// result, isUserInteractionEnabled(ALL) reflects only the last call made with ALL.
		if (type == USER_INTERACTION_TYPE.ALL) {
			Arrays.fill(mUserInteractionDisabled, !enable);
		} else {
			mUserInteractionDisabled[type.ordinal()] = !enable;
		}

		// Each disable schedules its own re-enable after 1500 ms on a Handler bound to the calling
		// thread's Looper, so the caller's thread needs a Looper. An enable call does not cancel a
		// pending timer, and a later disable does not push back an earlier timer.
		if (!enable) {
			/*
			 * If we disabled let us make sure we enable this back after 1.5
			 * seconds.
			 */
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					StreamUtils.getInstance().setUserInteractionEnabled(type, true);
				}
			}, 1500);
		}
	}

	/**
	 * Reads only the type's own slot, which stays false until an enable call or the pending
	 * re-enable runs.
	 */
	public boolean isUserInteractionEnabled(final USER_INTERACTION_TYPE type) {
		return !mUserInteractionDisabled[type.ordinal()];
	}

	public boolean isIntentAvailable(final Intent intent) {
		// MATCH_DEFAULT_ONLY counts only activities in the default category, the ones
		// startActivity can launch for an implicit intent.
		List<ResolveInfo> list = mAppContext.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public String getAppName() {
		return(mAppContext.getPackageManager().getApplicationLabel(mAppContext.getApplicationInfo()).toString());
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getAppVersion() {
		return mAppVersion;
	}

	public String getClipsContentProviderAuthority() {
		// Derived from the package name, so package com.example.app gives
		// com.example.app.streamsdk.provider.clips.
		return mAppContext.getPackageName() + ".streamsdk.provider.clips";
	}

	public String getContentProviderAuthority() {
		return mAppContext.getPackageName() + ".streamsdk.provider.attachment";
	}

	public String getContentUriForFile(final File imageFile) {
		return "content://" + getContentProviderAuthority() + File.separator + imageFile.getName();
	}

	public boolean containsContentFileUri(final Uri uri) {
		// A substring test on the whole URI text, so the authority counts anywhere in it, not only
		// as the host.
		return uri.toString().contains(getContentProviderAuthority());
	}

	public boolean copyFile(final File src, final File dst) {
		boolean result = true;
		// try-with-resources closes both streams even on failure, and dst is created or truncated.
		// Any exception, a missing src included, yields false and may leave a partial dst.
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, so copying 2500 bytes takes chunks of 1024, 1024
			// and 452.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	private File getDirContainingClip() {
		// Clip files live in the app's private cache directory.
		return(mAppContext.getCacheDir());
	}

	public String getClipboardTextFile(final String imageFilePath) {
		// Clipboard text for a clip sits next to it, under the same path with '_clpdText'
		// appended.
		return(imageFilePath + "_clpdText");
	}

	public String getClipFileFromUri(final Uri uri, final boolean isClipboardTextFile) {
		// Example: a URI ending in 'abc.png' maps to <cacheDir>/abc.png, or to
		// <cacheDir>/abc.png_clpdText for clipboard text.
		String filePath = getDirContainingClip() + File.separator + uri.getLastPathSegment();
		if (isClipboardTextFile) {
			filePath = getClipboardTextFile(filePath);
		}
		return filePath;
	}

	public String convertStreamToString(final InputStream is) {

		/*
		* To convert the InputStream to String we use the
		* BufferedReader.readLine() method. We iterate until the BufferedReader
		* return null which means there's no more data to read. Each line will
		* appended to a StringBuilder and returned as String.
		*/
		StringBuilder total = new StringBuilder();
		// readLine drops line terminators and none are added back, so 'a\nb' becomes 'ab'. The
		// default charset is used, and the stream is left open for the caller.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line;
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
		} catch (Exception e) {
			// A read error is logged, and whatever text was read before it is returned.
			CommonLogger.logError(LOG_TAG, "convertStreamToString " + e.getMessage());
		}
		return total.toString();
	}

	/*
	 * Can be used to reduce/increase picture size based on max width/height
	 * passed
	 */
	public float scaleWidthHeight(final Point widthHeight, final Point maxWidthHeight, final boolean scaleToMax) {
		// widthHeight is rewritten in place with the new size, and the chosen factor is returned.
		// The smaller of the two axis factors is used so both sides fit. Example: 2000x1000 into
		// 900x900 gives factors 0.45 and 0.9, so 0.45 and a size of 900x450.
		float scaleFactor = 1.0f;
		int currentWidth = widthHeight.x;
		int currentHeight = widthHeight.y;
		int maxWidth = maxWidthHeight.x;
		int maxHeight = maxWidthHeight.y;
		float widthScaleFactor = (float) maxWidth / (float) currentWidth;
		float heightScaleFactor = (float) maxHeight / (float) currentHeight;
		// Without scaleToMax each factor is capped at 1, so images only shrink: 400x200 into
		// 900x900 stays 400x200 and returns 1. With scaleToMax the factor is 2.25, giving 900x450.
		if (!scaleToMax) {
			if (widthScaleFactor > 1.0f) {
				widthScaleFactor = 1.0f;
			}
			if (heightScaleFactor > 1.0f) {
				heightScaleFactor = 1.0f;
			}
		}

		// When both factors are exactly 1 the size is left untouched. Otherwise both sides are
		// multiplied and truncated toward zero.
		if ((heightScaleFactor != 1.0f) || (widthScaleFactor != 1.0f)) {
			scaleFactor = widthScaleFactor;
			if (widthScaleFactor > heightScaleFactor) {
				scaleFactor = heightScaleFactor;
			}
			widthHeight.x = (int) (currentWidth * scaleFactor);
			widthHeight.y = (int) (currentHeight * scaleFactor);
		}
		return scaleFactor;
	}

	/*
	 * Width is the given percent of the minimum of width/height passed,
	 * along with the x offset that centers it.
	 */
	private int[] getWidthBasedOnPortraitScreenWidth(final Point rootWidthHeight, final float percent) {
		// Example: 1080x1920 at 0.9 gives width 972 and offset 54. The same screen as 1920x1080
		// keeps width 972 but offset 474, because the width always comes from the shorter side.
		final int portraitWidth = Math.min(rootWidthHeight.x, rootWidthHeight.y);
		final int calcWidth = (int) (portraitWidth * percent);
		final int xOffset = (int) ((rootWidthHeight.x - calcWidth) / 2.0f);
		return new int[] { calcWidth, xOffset };
	}

	/*
	 * Get Selected clip width Based on width passed.
	 */
	public int[] getStreamSelectedClipWidthHeight(final Point rootWidthHeight) {
		// 90 percent of the shorter side; 1080 gives 972.
		return(getWidthBasedOnPortraitScreenWidth(rootWidthHeight, 0.9f));
	}

	/*
	 * Get clip width Based on width passed.
	 */
	public int[] getStreamClipWidthHeight(final Point rootWidthHeight) {
		// 55 percent of the shorter side; 1080 gives 594.
		return(getWidthBasedOnPortraitScreenWidth(rootWidthHeight, 0.55f));
	}

	/*
	 * From the clip width/height coming from the service, find out the width
	 * and height for expanded clip.
	 */
	public float getSelectedClipWidthHeightForActual(final Point rootWidthHeight, final Point clipWidthHeight) {
		// The box is square, with the computed width on both sides, because element 1 of the array
		// is the x offset. The clip size shrinks in place to fit and never grows: root 1080x1920
		// gives a 972 box, and a 1200x800 clip becomes 972x648 with factor 0.81.
		final int[] selectedClipMaxWidthHeight = getStreamSelectedClipWidthHeight(rootWidthHeight);
		Point maxWidthHeight = new Point(selectedClipMaxWidthHeight[0], selectedClipMaxWidthHeight[0]);
		return(scaleWidthHeight(clipWidthHeight, maxWidthHeight, false));
	}

	public Point convertClipRectToScreen(final PointF clipWidthHeightInFeed) {
		// Multiplies by the display density and drops the sign, so -150x100 at density 2 gives
		// 300x200.
		final float displayDensity = mAppContext.getResources().getDisplayMetrics().density;
		final int width = (int) (Math.abs(clipWidthHeightInFeed.x) * displayDensity);
		final int height = (int) (Math.abs(clipWidthHeightInFeed.y) * displayDensity);
		return new Point(width, height);
	}

	public List<Float> convertClipRectFromScreen(final RectF clipRect) {
		// The reverse of convertClipRectToScreen, returning [0, 0, width, height] with the origin
		// always zero; 300x200 px at density 2 gives [0, 0, 150, 100].
		final float displayDensity = mAppContext.getResources().getDisplayMetrics().density;
		final float width = clipRect.width() / displayDensity;
		final float height = clipRect.height() / displayDensity;
		List<Float> convertedRect = new ArrayList<Float>();
		convertedRect.add(0.0f);
		convertedRect.add(0.0f);
		convertedRect.add(width);
		convertedRect.add(height);
		return(convertedRect);
	}

	public boolean isUserClip(final StreamType streamType, final ClipFeedData clipData) {
		// For BRAND_USER streams every clip counts as the user's. For other streams a clip is the
		// user's only if its user list holds the stored email, ignoring case; a null list means it
		// is not.
		boolean isUser = true;
		if (streamType != StreamType.BRAND_USER) {
			if (clipData.user != null) {
				String uName = StreamData.getInstance().getUserEmail();
				isUser = false;
				for (String userItem : clipData.user) {
					if (userItem.equalsIgnoreCase(uName)) {
						isUser = true;
						break;
					}
				}
			} else {
				isUser = false;
			}
		}
		return isUser;
	}

	public String listToCommaSeparatedString(final List<String> list) {
		// Commons Lang join returns null for a null list and writes null elements as empty text.
		return StringUtils.join(list, ",");
	}

	public List<String> commaSeparatedStringToList(final String listString) {
		List<String> list = null;
		if (listString != null) {
			// Commons Lang split treats neighbouring commas as one and drops empty tokens, so
			// 'a,,b' gives [a, b], while '' gives no tokens and therefore a null result.
			String[] strArray = StringUtils.split(listString, ",");
			if (strArray.length > 0) {
				list = new ArrayList<String>();
			}
			for (String str : strArray) {
				list.add(str);
			}
		}
		return list;
	}

	public String findLastClipId(final StreamType streamType) {
		// Reads the newest row, by descending _id, from the stream type's provider. It returns the
		// clip id for BRAND or the order value for BRAND_USER; any other type, a null URI, a null
		// cursor or an empty table gives null.
		String lastClipId = null;
		Uri dbUri = streamType.getContentUri();
		if (dbUri != null) {
			String[] projection;
			// BRAND_USER rows are read by their order column, so that column is requested too.
			if (streamType == StreamType.BRAND_USER) {
				projection = new String[] { "c_id", "order1" };
			} else {
				projection = new String[] { "c_id" };
			}
			// The limit travels as a URI query parameter and works only if the provider reads it;
			// either way only the first row is used.
			dbUri = dbUri.buildUpon().appendQueryParameter("limit", "1").build();
			Cursor c = mAppContext.getContentResolver().query(dbUri, projection, null, null, "_id DESC");
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						switch (streamType) {
							case BRAND:
								lastClipId = ClipsContentProvider.BaseClipData.getClipId(c);
								break;
							case BRAND_USER:
								lastClipId = ClipsContentProvider.BrandUserClipData.getOrder(c);
								break;
						}
					}
				} catch (Exception e) {
					// Cursor errors are logged and give null; the finally block closes the cursor
					// on every path.
					CommonLogger.logDebug(LOG_TAG, "findLastClipId failed moving cursor");
				} finally {
					c.close();
				}
			}
		}
		return lastClipId;
	}

	public boolean isWebUri(final String url) {
		return isWebUri(Uri.parse(url));
	}

	private boolean isWebUri(final Uri uri) {
		String scheme = uri.getScheme();
		// Only http and https count as web, compared ignoring case; a URI with no scheme does not
		// count.
		return(scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")));
	}

	public void goToSource(final Activity activityContext, final ClipMetaData clipMetaData) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The visit is logged before any navigation, so it is recorded even when nothing can open
		// the link.
		map.put("name", "AppSourceVisit");
		map.put("c_id", clipMetaData.c_id);
		RestHelper.getInstance().logStreamEvent(map);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(clipMetaData.source_url);
		intent.setData(uri);
		// Web links open in the SDK's own web activity, and the current activity is not finished.
		if (isWebUri(uri)) {
			showWebActivity(activityContext, clipMetaData.source_url, clipMetaData.c_id, false);
		} else {
			if (isIntentAvailable(intent)) {
				// Once the user has chosen the 'always' button, the confirmation is skipped and
				// this activity finishes right after launching the target.
				if (getInstance().getPreferences().getBoolean("mazsdk_leavealways", false)) {
					activityContext.startActivity(intent);
					activityContext.finish();
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activityContext);
					alertDialogBuilder.setMessage(getInstance().getStringFromKey("mazsdk_leave_stream_message"))
							.setCancelable(true)
							.setPositiveButton(getInstance().getStringFromKey("mazsdk_leave_stream_justonce"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int id) {
											dialog.cancel();
											activityContext.startActivity(intent);
											activityContext.finish();
										}
									})
							.setNegativeButton(getInstance().getStringFromKey("mazsdk_leave_stream_always"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int id) {
											// The choice is stored before leaving, so later calls
											// skip the dialog; commit writes synchronously.
											SharedPreferences.Editor editor = getInstance().getPrefsEditor();
											editor.putBoolean("mazsdk_leavealways", true);
											editor.commit();
											dialog.cancel();
											activityContext.startActivity(intent);
											activityContext.finish();
										}
									});
					// Kept in a field so dismissDialogs can close it later.
					mGoToSourceDialog = alertDialogBuilder.create();
					mGoToSourceDialog.show();
				}
			} else {
				// When no app can handle the link, a market details link for the clip's package is
				// tried instead. Nothing happens if there is no package name or if that link
				// cannot be resolved either.
				if (clipMetaData.p_name != null) {
					uri = Uri.parse("market://details?id=" + clipMetaData.p_name);
					intent.setData(uri);
					if (isIntentAvailable(intent)) {
						activityContext.startActivity(intent);
					}
				}
			}
		}
	}

	public boolean isStreamAnimationOngoing() {
		return mIsAnimationOngoing;
	}

	public void setStreamAnimationOngoing(final boolean ongoing) {
		mIsAnimationOngoing = ongoing;
	}

	public String findFirstSharingText(final List<RestService.ShareData> shareDataList) {
		// Returns the first entry, in list order, whose text is neither null nor empty; a null
		// list or no matching entry gives null.
		String shareText;
		if (shareDataList != null) {
			int size = shareDataList.size();
			for (int i = 0; i < size; i++) {
				final RestService.ShareData shareData = shareDataList.get(i);
				shareText = shareData.text;
				if (shareText != null && !shareText.isEmpty()) {
					return shareText;
				}
			}
		}
		return null;
	}

	public void updateSharingTextForClipId(final StreamType streamType, final String shareText, final String clipId) {
		// sharingtext_fetched is set to 1 even when shareText is null, so a row is marked fetched
		// without its existing sharing text being overwritten.
		final ContentValues cv = new ContentValues();
		cv.put("sharingtext_fetched", 1);
		if (shareText != null) {
			cv.put("sharing_text", shareText);
		}
		cv.put("sharingtext_fetched", 1);
		String where = "c_id = ?";
		// Every row whose c_id equals clipId is updated, and the count is only logged.
		final int noOfRows = mAppContext.getContentResolver().update(streamType.getContentUri(), cv, where,
				new String[] { clipId });
		CommonLogger.stagingLog(LOG_TAG,
				"updateSharingTextForClipId success callback updated rows: " + noOfRows + "for clipId: " + clipId);
	}

	public String decrypt(final byte[] encrypted, final byte[] raw) throws Exception {
		// Uses the provider's default transformation for plain "AES" and decodes the result as
		// UTF-8. A key that is not 16, 24 or 32 bytes long, or bad padding, throws, and the caller
		// must handle it.
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);
		String keyString = new String(decrypted, "UTF-8");
		return keyString;
	}

	public void dismissDialogs() {
		// Only the go-to-source dialog is tracked here; the helpers' dialogs are closed by
		// destroySharingHelpersDialogs.
		if (mGoToSourceDialog != null) {
			mGoToSourceDialog.dismiss();
		}
	}

	public void saveSharingHelpersState(final Context c, final Bundle outState) {
		// Each sharing helper singleton writes its own state into the same bundle.
		FacebookHelper.getInstance(c).saveState(outState);
		TumblrHelper.getInstance(c).saveState(outState);
		LinkedInHelper.getInstance(c).saveState(outState);
		TwitterHelper.getInstance(c).saveState(outState);
		EvernoteHelper.getInstance(c).saveState(outState);
		PinterestHelper.getInstance(c).saveState(outState);
		StreamSharingHelper.getInstance(c).saveState(outState);
		CameraRollHelper.getInstance(c).saveState(outState);
	}

	public void resumeSharingHelpersState(final Context c) {
		FacebookHelper.getInstance(c).onResume();
		TumblrHelper.getInstance(c).onResume();
		LinkedInHelper.getInstance(c).onResume();
		TwitterHelper.getInstance(c).onResume();
		EvernoteHelper.getInstance(c).onResume();
		PinterestHelper.getInstance(c).onResume();
		StreamSharingHelper.getInstance(c).onResume();
		CameraRollHelper.getInstance(c).onResume();
	}

	public void restoreSharingHelpersState(final Activity c, final Bundle inState) {
		// Restores the helpers in the same order as saveSharingHelpersState, reading from the
		// bundle that method filled.
		FacebookHelper.getInstance(c).restoreState(c, inState);
		TumblrHelper.getInstance(c).restoreState(c, inState);
		LinkedInHelper.getInstance(c).restoreState(c, inState);
		TwitterHelper.getInstance(c).restoreState(c, inState);
		EvernoteHelper.getInstance(c).restoreState(c, inState);
		PinterestHelper.getInstance(c).restoreState(c, inState);
		StreamSharingHelper.getInstance(c).restoreState(c, inState);
		CameraRollHelper.getInstance(c).restoreState(c, inState);
	}

	public void destroySharingHelpersDialogs(final Context c) {
		// Also closes the email helper's dialog, which the save, resume and restore methods do not
		// handle.
		FacebookHelper.getInstance(c).dismissDialog();
		TumblrHelper.getInstance(c).dismissDialog();
		LinkedInHelper.getInstance(c).dismissDialog();
		TwitterHelper.getInstance(c).dismissDialog();
		EvernoteHelper.getInstance(c).dismissDialog();
		EmailHelper.getInstance(c).dismissDialog();
		PinterestHelper.getInstance(c).dismissDialog();
		StreamSharingHelper.getInstance(c).dismissDialog();
		CameraRollHelper.getInstance(c).dismissDialog();
	}

	public void showWebActivity(final Activity ac, final String url, final String c_id, final boolean showFullScreen) {
		// Passes the URL, clip id and full-screen flag as extras named web_url, cid and
		// show_fullscreen; the calling activity is not finished here.
		Intent webIntent = new Intent(ac, StreamWebActivity.class);
		webIntent.putExtra("web_url", url);
		webIntent.putExtra("cid", c_id);
		webIntent.putExtra("show_fullscreen", showFullScreen);
		ac.startActivity(webIntent);
	}

	public File getFileFromBitmapForDebug(final Bitmap inputBitmap) {
		File file = null;
		// Outside staging this returns null without touching storage.
		if (!StreamSDK.isAppOnStaging()) {
			return file;
		}
		try {
			String ext = ClipMetaData.CLIP_FILE_EXTENSION;
			Bitmap.CompressFormat compressFormat = ClipMetaData.CLIP_BITMAP_COMPRESS_FORMAT;
			// Writes to the Pictures folder of shared external storage at full quality, under a
			// unique temp name that starts with StreamClip.
			final File initialDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures");
			file = File.createTempFile("StreamClip", ext, initialDir);
			FileOutputStream fOut = new FileOutputStream(file);
			inputBitmap.compress(compressFormat, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			CommonLogger.logInfo(LOG_TAG, "getFileFromBitmapForDebug IOException " + e.getMessage());
			file = null;
		} catch (Exception e) {
			CommonLogger.logError(LOG_TAG, "getFileFromBitmapForDebug Exception " + e.getMessage());
			file = null;
		}
		return file;
	}

	public File getFileFromBitmap(final Bitmap inputBitmap) {
		File file = null;
		if (inputBitmap == null) {
			CommonLogger.logError(LOG_TAG, "getFileFromBitmap inputBitmap is null");
			return file;
		}
		try {
			String ext = ClipMetaData.CLIP_FILE_EXTENSION;
			Bitmap.CompressFormat compressFormat = ClipMetaData.CLIP_BITMAP_COMPRESS_FORMAT;
			final File initialDir = getDirContainingClip();
			// createTempFile gives a unique name in the cache directory that starts with
			// StreamClip and ends with the clip extension.
			file = File.createTempFile("StreamClip", ext, initialDir);
			FileOutputStream fOut = new FileOutputStream(file);
			inputBitmap.compress(compressFormat, 100, fOut);
			fOut.flush();
			fOut.close();
			// After a first pass at quality 100, a file over 300 KB is encoded again at 95, 90,
			// 85, 80 and 75 until it fits. A first file of 3 MB or more gets a 3 MB target
			// instead, so 1 MB aims for 300 KB and 5 MB aims for 3 MB. The loop stops after 75
			// even if the file is still too large.
			long size = file.length();
			long intendedSize = (300 * 1024);
			if (size > intendedSize) {
				if (size >= (3 * 1024 * 1024)) {
					intendedSize = (3 * 1024 * 1024);
				}
				int compression = 95;
				while ((size > intendedSize) && (compression > 70)) {
					// Each pass overwrites the same file from its start, and quality changes the
					// size only for lossy formats.
					FileOutputStream fOut1 = new FileOutputStream(file);
					inputBitmap.compress(compressFormat, compression, fOut1);
					fOut1.flush();
					fOut1.close();
					size = file.length();
					compression = compression - 5;
				}
			}
		} catch (IOException e) {
			CommonLogger.logError(LOG_TAG, "getFileFromBitmap IOException " + e.getMessage());
			file = null;
		} catch (Exception e) {
			CommonLogger.logError(LOG_TAG, "getFileFromBitmap Exception " + e.getMessage());
			file = null;
		}
		return file;
	}

	/*
	 * Should be called only when the caller need the file.
	 */
	public File getRoundedFileFromBitmap(final Bitmap inputBitmap) {
		File file = null;
		if (inputBitmap == null) {
			CommonLogger.logError(LOG_TAG, "getRoundedFileFromBitmap input bitmap is null");
			return file;
		}
		// The radius is the truncated pixel value of mazsdk_clip_rounding_radius.
		final int roundingRadius = StreamUtils.getInstance().getClipRoundingRadius();
		Bitmap roundedBmp = null;
		try {
			// A copy is rounded because getRoundedCornerBitmap recycles its input, so the caller's
			// bitmap survives. The white-cornered result is written by getFileFromBitmap and
			// always recycled afterwards; any failure leaves the result null.
			roundedBmp = getWhiteRoundedCornerBitmap(getBitmapCopy(inputBitmap, false), roundingRadius, roundingRadius);
			file = getFileFromBitmap(roundedBmp);
		} catch (Exception e) {
			CommonLogger.logError(LOG_TAG, "getRoundedFileFromBitmap " + e.getMessage());
		} finally {
			recycleBitmap(roundedBmp);
		}
		return file;
	}

	public Bitmap getStreamPlaceholderImage(final int imgWidth, final int imgHeight) {
		Bitmap output = null;
		Bitmap imgBmp = null;
		try {
			// Fills a rounded rectangle with a fixed ARGB color and centres a white icon 44 dp
			// square on it. Example: 300x200 px at density 2 gives an 88 px icon placed at (106,
			// 56).
			output = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, imgWidth, imgHeight);
			final RectF rectF = new RectF(rect);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setAntiAlias(true);
			paint.setColor(0xE51CBDFE);
			final int clipRoundingRadius = getClipRoundingRadius();
			canvas.drawRoundRect(rectF, clipRoundingRadius, clipRoundingRadius, paint);
			int placeHolderImgSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
					mAppContext.getResources().getDisplayMetrics());
			int iconWidth = placeHolderImgSize;
			int iconHeight = placeHolderImgSize;
			int insetX = (imgWidth - iconWidth) / 2;
			int insetY = (imgHeight - iconHeight) / 2;
			imgBmp = BitmapFactory.decodeResource(mAppContext.getResources(),
					getResourceFromKey("mazsdk_stream_white_44dp", "drawable"));
			canvas.drawBitmap(imgBmp, null, new Rect(insetX, insetY, insetX + iconWidth, insetY + iconHeight), null);
			// recycleBitmap skips bitmaps that are already recycled, so the second call in finally
			// has no effect.
			recycleBitmap(imgBmp);
		} catch (Exception e) {
			CommonLogger.logError(LOG_TAG, "getStreamPlaceholderImage " + e.getMessage());
			// On failure the partial output is recycled and null is returned.
			recycleBitmap(output);
			return null;
		} finally {

			recycleBitmap(imgBmp);

		}
		return output;
	}

	public void recycleBitmap(final Bitmap bmp) {
		// Null and already recycled bitmaps are ignored, so this can be called more than once on
		// the same bitmap.
		if ((bmp != null) && (bmp.isRecycled() == false)) {
			bmp.recycle();
		}
	}

	/*
	 * Given a bitmap, scale and clip it as a circle.
	 */
	public Bitmap getRoundedView(final Bitmap imgBitmap, final int imgWidth) {
		Bitmap bmpCopy = null;
		Bitmap scaledBmp = null;
		Bitmap roundedBmp = null;
		try {
			// Works on an immutable copy, because createScaledBitmap and getCircleBitmap recycle
			// what they are given; the caller's bitmap is left intact.
			bmpCopy = imgBitmap.copy(imgBitmap.getConfig(), false);
			final Point maxImgBounds = new Point(imgWidth, imgWidth);
			// Scales up or down to fit an imgWidth square. A non-square source stays non-square,
			// so 200x100 into 80 becomes 80x40 and getCircleBitmap then returns null.
			scaledBmp = StreamUtils.getInstance().createScaledBitmap(bmpCopy, maxImgBounds, true);
			roundedBmp = StreamUtils.getInstance().getCircleBitmap(scaledBmp);
		} catch (Exception e) {
			CommonLogger.logError(LOG_TAG, "getRoundedView " + e.getMessage());
		} finally {
			// Both intermediate bitmaps are released here; recycleBitmap skips any that the calls
			// above have already recycled.
			recycleBitmap(bmpCopy);
			recycleBitmap(scaledBmp);
		}
		return roundedBmp;
	}

	public void setRoundedButtonStates(final View imgView, final Bitmap imgBmp, final int imgWidth) {
		final Bitmap roundedBmp = getRoundedView(imgBmp, imgWidth);
		// Nothing is set when the circular bitmap could not be built.
		if (roundedBmp != null) {
			/*
			 * TODO: We need to recycle these drawables and stateListDrawable.
			 */
			StateListDrawable stateListDrawable = new StateListDrawable();

			/*
			 * Normal state. Need to check if there is an alternative to
			 * BitmapDrawable.
			 */
			BitmapDrawable icon = new BitmapDrawable(mAppContext.getResources(), roundedBmp);
			// Selected and not pressed shows the full image. StateListDrawable uses the first
			// entry that matches the view's state, and the four entries cover each
			// pressed/selected combination once.
			stateListDrawable.addState(new int[] { -android.R.attr.state_pressed, android.R.attr.state_selected },
					icon);

			/*
			 * Pressed and selected state.
			 */
			final Bitmap pressBmp = StreamUtils.getInstance().getBitmapWithColor(roundedBmp, 0x7F0D0D0D);
			// getBitmapWithColor uses DST_IN, so only the alpha byte of 0x7F0D0D0D matters: each
			// pixel is scaled by 127/255, about half.
			if (pressBmp != null) {
				BitmapDrawable pressedIcon = new BitmapDrawable(mAppContext.getResources(), pressBmp);
				stateListDrawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_selected },
						pressedIcon);
			}

			/*
			 * Deselect.
			 */
			final Bitmap deselectBmp = StreamUtils.getInstance().getBitmapWithOpacity(roundedBmp, 127);
			// Not selected is also drawn at 127/255 alpha, through getBitmapWithOpacity.
			if (deselectBmp != null) {
				BitmapDrawable deselectIcon = new BitmapDrawable(mAppContext.getResources(), deselectBmp);
				stateListDrawable.addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_selected },
						deselectIcon);

				/*
				 * Press deselect.
				 */
				final Bitmap pressDeselectBmp = StreamUtils.getInstance().getBitmapWithColor(deselectBmp, 0x3F0D0D0D);
				// Pressed and not selected scales the already halved image by 63/255 again,
				// leaving about 12 percent opacity.
				if (pressDeselectBmp != null) {
					BitmapDrawable pressDeselectIcon = new BitmapDrawable(mAppContext.getResources(), pressDeselectBmp);
					stateListDrawable.addState(
							new int[] { android.R.attr.state_pressed, -android.R.attr.state_selected },
							pressDeselectIcon);
				}
			}
			// Sets the view's background, not an ImageView's source image.
			imgView.setBackgroundDrawable(stateListDrawable);
		}
	}

	public void setRoundedButtonStates(final View imgView, final String imgRsrc, final int imgWidth) {
		// The named drawable must be a BitmapDrawable, or the cast throws ClassCastException.
		BitmapDrawable bmpDrawable = (BitmapDrawable) getDrawableFromKey(imgRsrc);
		setRoundedButtonStates(imgView, bmpDrawable.getBitmap(), imgWidth);
	}

	public void setRoundedButtonStates(final View imgView, final int rsrcId, final int imgWidth) {
		// Same requirement: the resource must decode to a BitmapDrawable.
		BitmapDrawable bmpDrawable = (BitmapDrawable) getDrawableFromResourceId(rsrcId);
		setRoundedButtonStates(imgView, bmpDrawable.getBitmap(), imgWidth);
	}

	public Bitmap getCircleBitmap(final Bitmap bitmap) {
		Bitmap output = null;
		try {
			// Returns null for a non-square input, and the finally block still recycles the input
			// on that path, as it does on every other path.
			final int inputBmpWidth = bitmap.getWidth();
			final int BIG_SIZE = 1;
			final int SMALL_SIZE = 2;
			int border = 0;
			if (inputBmpWidth != bitmap.getHeight()) {
				return null;
			}

			output = Bitmap.createBitmap(inputBmpWidth, inputBmpWidth, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, inputBmpWidth, inputBmpWidth);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			paint.setColor(0xff424242);

			// The radius is (width - 2) / 2 for even widths and (width - 1) / 2 for odd ones,
			// using integer division. So 100 gives 49 around centre 50.0 (a 1 px margin), and 101
			// gives 50 around centre 50.5 (a 0.5 px margin).
			if ((inputBmpWidth % 2) == 0) {
				border = (inputBmpWidth - SMALL_SIZE);
				border /= 2;
			} else {
				border = (inputBmpWidth - BIG_SIZE);
				border /= 2;
			}

			final float center = inputBmpWidth / 2.0f;
			canvas.drawCircle(center, center, (float) border, paint);
			// SRC_IN then keeps the source pixels only where the circle was drawn, so everything
			// outside it stays transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

		} catch (Exception e) {
			CommonLogger.logError(LOG_TAG, "getCircleBitmap " + e.getMessage());
			recycleBitmap(output);
			output = null;
		} finally {
			recycleBitmap(bitmap);
		}
		return output;
	}

	public Bitmap getBitmapCopy(final Bitmap bitmap, final boolean mutable) {
		Bitmap output = null;
		if (bitmap == null) {
			CommonLogger.logError(LOG_TAG, "getBitmapCopy input bmp is null");
		} else {
			// The copy takes the source's config; copy() can return null, and getBitmapWithColor
			// passes that null on.
			output = bitmap.copy(bitmap.getConfig(), mutable);
		}
		return output;
	}

	/*
	 * This is to change the opacity.
	 */
	public Bitmap getBitmapWithOpacity(final Bitmap bitmap, final int opacity) {
		// The low byte of the opacity goes into the alpha byte, with zero RGB: 127 gives
		// 0x7F000000, and 300 keeps only 300 & 0xFF = 44.
		final int color = (opacity & 0xFF) << 24;
		return getBitmapWithColor(bitmap, color);
	}

	public Bitmap getBitmapWithColor(final Bitmap bitmap, final int color) {
		// Works on a mutable copy, so the input is neither changed nor recycled.
		Bitmap output = getBitmapCopy(bitmap, true);
		if (output == null) {
			output = null;
		} else {
			Canvas canvas = new Canvas(output);
			// DST_IN keeps the copy's pixels scaled by the color's alpha, so the color's RGB
			// channels have no effect.
			canvas.drawColor(color, PorterDuff.Mode.DST_IN);
		}
		return output;
	}

	public Bitmap getRoundedCornerBitmap(final Bitmap bitmap, final float radiusX, final float radiusY) {
		Bitmap output = null;
		if (bitmap == null) {
			return output;
		}
		try {
			// Draws the rounded shape, then SRC_IN keeps the input only inside it, leaving the
			// corners transparent. The input is recycled in finally on both success and failure.
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setAntiAlias(true);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, radiusX, radiusY, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

		} catch (Exception e) {
			CommonLogger.logError(LOG_TAG, "getRoundedCornerBitmap " + e.getMessage());
			recycleBitmap(output);
			output = null;
		} finally {
			recycleBitmap(bitmap);
		}
		return output;
	}

	private Bitmap getWhiteRoundedCornerBitmap(final Bitmap bitmap, final int radiusX, final int radiusY) {
		Bitmap output = null;
		Bitmap roundedBmp = getRoundedCornerBitmap(bitmap, radiusX, radiusY);
		if (roundedBmp == null) {
			return output;
		}
		try {
			// The transparent corners from the rounded step become white. The output is filled
			// with opaque white, and SRC_ATOP over that fill draws the rounded image normally,
			// letting the white show through where the image is transparent.
			output = Bitmap.createBitmap(roundedBmp.getWidth(), roundedBmp.getHeight(), Bitmap.Config.ARGB_8888);
			output.eraseColor(Color.WHITE);
			Canvas canvas = new Canvas(output);
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			paint.setAntiAlias(true);
			paint.setColor(0xff424242);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			canvas.drawBitmap(roundedBmp, rect, rect, paint);

		} catch (Exception e) {
			CommonLogger.logError(LOG_TAG, "getWhiteRoundedCornerBitmap " + e.getMessage());
			recycleBitmap(output);
			output = null;
		} finally {
			// The intermediate rounded bitmap is always released; only the white-backed image is
			// returned.
			recycleBitmap(roundedBmp);
		}
		return output;
	}

	/*
	 * Can be used to reduce/increase picture size based on max width/height
	 * passed
	 */
	public Bitmap createScaledBitmap(final Bitmap inputBitmap, final Point maxWidthHeight, final boolean scaleToMax) {
		// scaleWidthHeight writes the target size into this Point, and that size then drives the
		// scaled copy.
		final Point currentClipWidthHeight = new Point(inputBitmap.getWidth(), inputBitmap.getHeight());
		float scaleFactor = scaleWidthHeight(currentClipWidthHeight, maxWidthHeight, scaleToMax);
		Bitmap bitmap;
		if (scaleFactor != 1.0f) {
			/*
			 * Have to scale the clip.
			 */
			try {
				// The input is recycled only after a scaled copy exists. If scaling fails the
				// unchanged input is returned, and with a factor of 1 no copy is made, so the
				// result can be the input object itself.
				bitmap = Bitmap.createScaledBitmap(inputBitmap, currentClipWidthHeight.x, currentClipWidthHeight.y,
						true);
				recycleBitmap(inputBitmap);
			} catch (Exception e) {
				CommonLogger.logError(LOG_TAG, "createScaledBitmap " + e.getMessage());
				bitmap = inputBitmap;
			}
		} else {
			bitmap = inputBitmap;
		}
		return bitmap;
	}

	public Bitmap getBitmapFromFile(final File inputFile) {

		Bitmap bitmap = null;
		if (inputFile == null) {
			CommonLogger.logInfo(LOG_TAG, "getBitmapFromFile input file is null");
			return bitmap;
		}
		// ARGB_8888 is requested for decoding. A null or missing file, or data that cannot be
		// decoded, gives null, and try-with-resources closes the stream on every path.
		try (FileInputStream in = new FileInputStream(inputFile)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (FileNotFoundException exception) {
			CommonLogger.logError(LOG_TAG, "getBitmapFromFile " + exception.getMessage());
		} catch (Exception exception) {
			CommonLogger.logError(LOG_TAG, "getBitmapFromFile " + exception.getMessage());
		}
		return bitmap;
	}

}
