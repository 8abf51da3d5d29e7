package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * @hide
 *
 * This class manages sharing the stream to Pinterest. It shows the sharing dialog and hands the
 * clip to the Pinterest app.
 */
class PinterestHelper implements CommonDialogWrapper {

    /** The package of the Pinterest app */
    private static final String PINTEREST_PACKAGE = "com.pinterest";

    /**
     * Singleton instance for the utils
     */
    static PinterestHelper mInstance = null;

    /** Weak reference to the activity through which sharing should happen */
    private WeakReference<Activity> mWeakActivity = null;

    /** The sharing dialog being used */
    private SharingDialog mSharingDialog = null;

    /**
     * Returns instance of this class. Creates new instance if it doesn't already exist
     * @param context Used for getting application context
     * @return The instance of this class
     */
    public static PinterestHelper getInstance(Context context)
    {
        synchronized (context.getApplicationContext())
        {
            if (mInstance == null)
                mInstance = new PinterestHelper();

            return mInstance;
        }
    }

    /**
     * Inits the configuration for sharing
     *
     * @param activity - The activity from which the sharing will be triggered
     * @param clipMetaData - The clip for which sharing will happen
     */
    public void startSharing(Activity activity, ClipMetaData clipMetaData)
    {
        mWeakActivity = new WeakReference<Activity>(activity);
        showSharingDialog(null, clipMetaData);
    }

    /**
     * Creates and shows the sharing dialog
     *
     * @param savedBundle - The saved bundle of dialog is there is any. Can be null
     */
    private void showSharingDialog(Bundle savedBundle, ClipMetaData clipData) {
        mSharingDialog = new SharingDialog(mWeakActivity.get(), this, savedBundle, clipData);
        customizeDefaultView();
        mSharingDialog.show();
    }

    @Override
    public void dismissDialog()
    {
        if (mSharingDialog != null)
        {
            mSharingDialog.dismiss();
        }
        mSharingDialog = null;
    }

    public void onResume()
    {

    }

    public void saveState(Bundle outState) {
        if (mSharingDialog != null && mSharingDialog.isShowing())
        {
            outState.putBoolean("mazsdk_pint_show", true);
            mSharingDialog.saveState(outState);
        }
        else
            outState.putBoolean("mazsdk_pint_show", false);
    }

    public void restoreState(Activity activity, Bundle savedInstanceState) {
        boolean show = savedInstanceState.getBoolean("mazsdk_pint_show", false);
        if (show)
        {
            mWeakActivity = new WeakReference<Activity>(activity);
            showSharingDialog(savedInstanceState, null);
        }
    }

    @Override
    public void onBackPress() {
        mSharingDialog.showHomeScreen();
        customizeDefaultView();
    }

    /**
     * Hands the rounded clip and its text to the Pinterest app, or asks the user to install it.
     */
    @Override
    public void onPost(ClipMetaData clipData) {
        boolean fail = true;
        Activity activity = mWeakActivity.get();
        if (clipData.mRoundedFile != null && activity != null)
        {
            Intent pinIntent = new Intent(Intent.ACTION_SEND);
            pinIntent.setPackage(PINTEREST_PACKAGE);
            pinIntent.setType(ClipMetaData.CLIP_FILE_MIME_TYPE);
            pinIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(StreamUtils.getInstance().getContentUriForFile(clipData.mRoundedFile)));
            pinIntent.putExtra(Intent.EXTRA_TEXT, clipData.getClipSharingTextWithTagsAndUrl());
            pinIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (!StreamUtils.getInstance().isIntentAvailable(pinIntent))
            {
                StreamUtils.getInstance().showToast(StreamUtils.getInstance().getStringFromKey("mazsdk_install_pinterest"),
                        StreamArcOptionType.PINTEREST);
                return;
            }
            activity.startActivity(pinIntent);
            fail = false;
        }

        // The Pinterest app takes over, so only a failure shows a toast here.
        StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.PINTEREST, fail, fail);
    }

    @Override
    public StreamArcOptionType getStreamArcOptionType() {
        return StreamArcOptionType.PINTEREST;
    }

    private void customizeDefaultView() {
        mSharingDialog.hideAudienceRow();
    }

    @Override
    public Map<String, String> getNetworkSpecificOptions() {
        return null;
    }
}
