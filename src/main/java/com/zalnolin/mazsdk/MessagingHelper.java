/*
 * Shares a clip through a messaging app. startSharing marks the clip's stream private, keeps the
 * activity weakly along with its application context, then calls onPost. onPost starts the
 * StreamShareHandler upload-and-share call and launches a chooser built by createMessagingIntent.
 * That builder copies the rounded image into a Stream folder under the public Pictures directory.
 * It then offers each ACTION_SEND image handler except those that also answer an email intent or
 * whose package name contains one of six listed substrings. Failures come back as a null intent
 * plus a string key in a StringBuffer, which onPost shows as a toast; onPost reads fields that
 * startSharing sets, so startSharing must run first.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class MessagingHelper {
	private static MessagingHelper mInstance = null;
	/**
	 * Request code handed to startActivityForResult, so the activity's onActivityResult can tell
	 * this chooser's result apart from others.
	 */
	private static int MESSAGING_REQUEST_CODE = 20001;
	private Context mAppContext = null;
	/**
	 * Held weakly so the singleton, which lives for the whole process, does not keep the activity
	 * alive; it is overwritten by each startSharing call.
	 */
	private WeakReference<Activity> mWeakActivity = null;

	private MessagingHelper() {
	}

	//Singleton pattern
	public static MessagingHelper getInstance(Context context) {
		// The lock is the application context object, which is the same for every caller in the
		// process, so concurrent first calls create only one instance; the context is used for
		// nothing else.
		synchronized (context.getApplicationContext()) {
			if (mInstance == null) {
				mInstance = new MessagingHelper();
			}
		}
		return mInstance;
	}

	public void startSharing(Activity activity,
			ClipMetaData clipMetaData) {
		// Set before the upload starts, so the stream created for a message share is private.
		clipMetaData.mStreamPrivate = true;	 //creating a private stream
		mWeakActivity = new WeakReference<Activity>(activity);
		// The application context, not the activity, is kept for the upload call and the
		// PackageManager queries.
		mAppContext = activity.getApplicationContext();
		onPost (clipMetaData);
	}
	
	public void onPost(ClipMetaData clipMetaData) {
		//Uploading to server and sharing to stream
		(new StreamShareHandler())
				.UploadtoS3andSharetoStream(mAppContext, clipMetaData,
						StreamArcOptionType.MESSAGE, null, null);

		//Invoking messaging Intent
		StringBuffer toastKey = new StringBuffer();
		// toastKey is an out-parameter that createMessagingIntent fills only on the paths where it
		// returns null.
		Intent sendIntent = createMessagingIntent(clipMetaData, toastKey);
		// The chooser is launched only if an intent was built and StreamUtils reports it can be
		// handled; otherwise a toast is shown instead.
		if (sendIntent != null
				&& StreamUtils.getInstance().isIntentAvailable(sendIntent)) {
			mWeakActivity.get().startActivityForResult(sendIntent,
					MessagingHelper.MESSAGING_REQUEST_CODE);
		} else {
			String key = toastKey.toString();
			// The sharing-failed key shows its toast with option type UNKNOWN; any other key uses
			// MESSAGE.
			StreamUtils.getInstance().showToast(
					StreamUtils.getInstance().getStringFromKey(key),
					key.equals("mazsdk_sharingPostingFailed") ? StreamArcOptionType.UNKNOWN
							: StreamArcOptionType.MESSAGE);
		}
	}

	private Intent createMessagingIntent(ClipMetaData clipMetaData, StringBuffer toastKey) {

		File roundFile = clipMetaData.mRoundedFile;
		if (roundFile != null) {
			String type = "image/jpeg";
			// For email intent
			Intent emailIntent = new Intent(Intent.ACTION_SEND);

			// Apps that also handle email are filtered out below, so only
			// messaging applications are offered
			Intent msgIntent = new Intent(Intent.ACTION_SEND);
			msgIntent.setType(type);
			String text = clipMetaData.getClipSharingTextWithTagsAndUrl();
			msgIntent.putExtra(Intent.EXTRA_TEXT, text);
			// The image is copied to Pictures/Stream/<same file name> in public external storage,
			// and the Uri of that copy, not of roundFile, is attached to every intent.
			File exterStoragefile = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
									+ File.separator
									+ "Stream"
									+ File.separator
									+ roundFile.getName());
			// Creates the Stream folder on first use; the result is ignored, so an already
			// existing folder is not an error.
			exterStoragefile.getParentFile().mkdirs();
			StreamUtils.getInstance().copyFile(roundFile, exterStoragefile);
			msgIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(exterStoragefile));
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My Clip");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "abcd");
			PackageManager pm = mAppContext.getPackageManager();
			List<ResolveInfo> msgResInfoList = pm.queryIntentActivities(
					msgIntent, 0);
			List<Intent> targetedIntents = new ArrayList<Intent>();
			boolean resolved = false;
			List<ResolveInfo> emailList = pm.queryIntentActivities(emailIntent,
					0);
			for (int i = 0; i < msgResInfoList.size(); i++) {
				ResolveInfo resInfo = msgResInfoList.get(i);
				String packageName = resInfo.activityInfo.packageName;
				// Each candidate gets its own intent carrying the text and image, pinned to its
				// package with setPackage so the chooser entry opens that app directly.
				Intent targetedIntent = new Intent();
				targetedIntent.setAction(Intent.ACTION_SEND);
				targetedIntent.setType(type);
				targetedIntent.putExtra(Intent.EXTRA_TEXT, text);
				targetedIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(exterStoragefile));
				targetedIntent.setPackage(packageName);
				targetedIntents.add(targetedIntent);

				// Reset for each candidate; it records whether the email check already removed the
				// intent just added, so the name filter below never removes a second one.
				resolved = false;
				for (int j = 0; j < emailList.size(); j++) {
					ResolveInfo resEmailInfo = emailList.get(j);
					String emailPackageName = resEmailInfo.activityInfo.packageName;
					// A substring match, not equality: an email handler package
					// "com.example.mail.pro" also excludes a candidate "com.example.mail".
					if (emailPackageName.contains(packageName)) {
						targetedIntents
								.remove(targetedIntents.size() - 1);
						resolved = true;
						break;
					}

				}

				if (!resolved) {
					if (packageName.contains("twitter")
							|| packageName.contains("facebook")
							|| packageName.contains("linkedin")
							|| packageName.contains("evernote")
							|| packageName.contains("pinterest")
							|| packageName.contains("tumblr")) {
						// The intent added in this iteration is always the last element, so
						// removing index size()-1 drops exactly this candidate.
						targetedIntents.remove(targetedIntents.size() - 1);
					}

				}

			}

			// The first remaining intent becomes the chooser's main target and the rest go in as
			// EXTRA_INITIAL_INTENTS: with three candidates, one is the target and two are extras;
			// with one, no extra is added.
			if (targetedIntents.size() > 0) {
				// Creating chooser intent
				Intent chooserIntent = Intent.createChooser(
						targetedIntents.remove(0), "Select Messaging App");
				if (targetedIntents.size() > 0) {
					// Adding remaining applications into chooser intent
					// targetedIntents is list of other applications which
					// support sharing functionality(other than email)
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							targetedIntents.toArray(new Parcelable[] {}));
				}
				return chooserIntent;
			} else {
				// With no candidate left, the message sharing is marked complete through
				// StreamUtils before returning null with the no-app key.
				StreamUtils.getInstance().markSharingCompletion(
						StreamArcOptionType.MESSAGE, false, false);
				toastKey.append("mazsdk_no_msg_app");
				return null;
			}
		} else {
			//No clip available
			toastKey.append("mazsdk_sharingPostingFailed");
			return null;
		}
	}
}
