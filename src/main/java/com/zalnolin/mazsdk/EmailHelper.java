package com.zalnolin.mazsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The Class EmailHelper.
 */
//singleton class
class EmailHelper {

	/** The m instance. */
	private static EmailHelper mInstance=null;
	
	/** The email_ request_ code. */
	private static int EMAIL_REQUEST_CODE = 20000;
	
	/** The m app context. */
	private Context mAppContext = null;
	
	/** The m weak activity. */
	private WeakReference<Activity> mWeakActivity = null;
	
	/** The m external storage file. */
	private File mExternalStorageFile = null;
	
	/** The m progress dialog. */
	private ProgressDialog mProgressDialog = null;
		
	/**
	 * Instantiates a new email helper.
	 */
	private EmailHelper(){}
	
	/**
	 * Gets the single instance of EmailHelper.
	 *
	 * @param context: Application or activity context
	 * @return single instance of EmailHelper
	 */
	public static EmailHelper getInstance(Context context){		
		// Locking on the application context means callers from any activity share one lock, so
		// only one instance is created.
		synchronized (context.getApplicationContext()) {
			if(mInstance == null){
				mInstance = new EmailHelper();
			}
		}
		return mInstance;	
	}

	/**
	 * Dismisses the progress dialog if it is showing.
	 */
	public void dismissDialog(){		
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}
	
	/**
	 * Upload MediaContent to S3bucket and get S3url and landing page
	 * (when success) and fetches share image path and shares via email.
	 *
	 * @param activity: MainActivity context
	 * @param clipMetaData: Clip model with all details
	 */
	public void startSharing(Activity activity,ClipMetaData clipMetaData){		
		
		mProgressDialog = new ProgressDialog(activity,ProgressDialog.THEME_HOLO_LIGHT);
		mProgressDialog.setMessage(StreamUtils.getInstance().getStringFromKey("mazsdk_loading"));
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
		// Email shares are always uploaded as private streams.
		clipMetaData.mStreamPrivate=true;
		mWeakActivity = new WeakReference<Activity>(activity);
		mAppContext = activity.getApplicationContext();
		
		Callback<Map<String, Object>> uploadCallback = new Callback<Map<String, Object>>() {

			// The failed upload has already been reported as a failed share; only the progress
			// dialog is left to close.
			@Override
			public void failure(RetrofitError arg0) {
				dismissDialog();
			}

			@Override
			public void success(Map<String, Object> arg0, Response arg1) {
				// A null body together with a null response still proceeds to sharing, without S3
				// fields; an answer without a body, or one that does not say success, closes the
				// dialog as a failed share.
				if(arg0== null && arg1 == null){
					onPost(clipMetaData);
				}
				else if(arg0 != null && Boolean.TRUE.equals(arg0.get("success"))){ //if s3 upload successful
					clipMetaData.landing_page = (String) arg0.get("landing_page");
					clipMetaData.s3_url = (String) arg0.get("s3_url");
					onPost(clipMetaData);
				}
				else {
					dismissDialog();
					StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.EMAIL, true, true);
				}
			}

		};
		
		new StreamShareHandler().UploadtoS3andSharetoStream(mAppContext,clipMetaData,StreamArcOptionType.EMAIL, null, uploadCallback);
			
	}

	/**
	 * Switches to Postexcute UI thread after success (or) Failure of getting S3 url
	 * Gets Share image path and share via email.
	 *
	 * @param clipMetaData: Clip model with all details
	 */
	public void onPost(ClipMetaData clipMetaData) {		

		// The activity is held weakly; if it has been collected, sharing is dropped silently.
		if (mWeakActivity == null || mWeakActivity.get() == null) {
			return;
		}

		mWeakActivity.get().runOnUiThread(new Runnable() {
			private ClipMetaData mClipMetaData;

			// Hands the clip to the anonymous Runnable, since an anonymous class cannot declare a
			// constructor.
			public Runnable init(ClipMetaData clipMetadata){
				mClipMetaData = clipMetadata;
				return this;
			}

			@Override
			public void run() {

				// A missing rounded file means there is nothing to attach, so the user sees a
				// failure toast.
				File f = mClipMetaData.mRoundedFile;

				if(f==null){
					StreamUtils.getInstance().showToast(StreamUtils.getInstance().getStringFromKey("mazsdk_sharingPostingFailed"));
				}else
				{
					//sharing with email

					final String subject=mClipMetaData.mTitle;
					String sharingText=mClipMetaData.getClipSharingTextWithTagsAndUrl();

					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingText);

									
					// The rounded file is copied into a shared "Stream" folder under Pictures so
					// that other apps can read the attachment; mkdirs creates the folder on first
					// use.
					mExternalStorageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+File.separator +"Stream"+File.separator +f.getName());
					mExternalStorageFile.getParentFile().mkdirs();
					StreamUtils.getInstance().copyFile(f, mExternalStorageFile);
					emailIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse(mExternalStorageFile.getAbsolutePath()));
									
					emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					List<ResolveInfo> resInfo = mAppContext.getPackageManager().queryIntentActivities(emailIntent, 0);
					if (!resInfo.isEmpty()){
						List<Intent> targetedShareIntents = new ArrayList<Intent>();
						for (ResolveInfo info : resInfo) {
							String packageName = info.activityInfo.packageName;
							Intent targetedShareMail = new Intent(Intent.ACTION_SEND);
							targetedShareMail.setType("message/rfc822");
							targetedShareMail.putExtra(Intent.EXTRA_SUBJECT,subject);
							targetedShareMail.putExtra(android.content.Intent.EXTRA_TEXT, sharingText);		

							// For google mail.
							if (packageName.endsWith(".gm")
									|| (info.activityInfo.name
											.toLowerCase(Locale.US)
											.contains("gmail")))

								{
									// Gmail-matching targets get a content URI for the original
									// file, while every other app gets a file URI for the copy in
									// the public Pictures folder.
									targetedShareMail.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(StreamUtils.getInstance().getContentUriForFile(f)));

								}
								else {
									targetedShareMail.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(mExternalStorageFile));
								}
								targetedShareMail.setPackage(packageName);
								targetedShareIntents.add(targetedShareMail);
						}
						// The first targeted intent becomes the chooser's base and the rest are
						// passed as extra initial entries, so each listed app receives its own
						// attachment form; the list is known to be non-empty here.
						Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select Email App");
									
						if (targetedShareIntents.size() > 0) {
							chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
						}
						// The dialog is dismissed only after the chooser has launched; with no
						// email app it stays up.
						mWeakActivity.get().startActivityForResult(chooserIntent, EMAIL_REQUEST_CODE);
						if(mProgressDialog != null && mProgressDialog.isShowing()){
							mProgressDialog.dismiss();								
						}
						mProgressDialog = null;
									
					}									 
					else {
						StreamUtils.getInstance().showToast(StreamUtils.getInstance().getStringFromKey("mazsdk_no_email_app"),StreamArcOptionType.EMAIL);
					}					
					
				}
						
			}
		}.init(clipMetaData));
		// Completion is marked right after posting the Runnable, before the chooser is shown or
		// any app is picked.
		StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.EMAIL, false,false);
	}

}
