/*
 * Runs the sharing flow for the stream network: startSharing either shows a SharingDialog right
 * away or, when no user is logged in, parks the clip and opens StreamLoginActivity, and the host's
 * next onResume finishes the job. One process-wide instance holds the dialog, a weak reference to
 * the hosting Activity and the pending-login state, so the host must forward onResume, saveState
 * and restoreState to it. The dialog calls back through CommonDialogWrapper for back presses,
 * posting and dismissal.
 */
package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Map;

class StreamSharingHelper implements CommonDialogWrapper {

    /**
     * Lazily created singleton; getInstance locks on the application context object so concurrent
     * first calls still create only one helper.
     */
    private static StreamSharingHelper mInstance = null;

    /**
     * Held weakly so the helper does not keep a finished Activity alive; startSharing or
     * restoreState must set it before any dialog is built.
     */
    private WeakReference<Activity> mWeakActivity = null;
    private SharingDialog mSharingDialog = null;
    /**
     * True only between sending the user to login and the next onLoginCompleteShowSharingDlg call;
     * it also tells saveState to persist mPendingClipMetaData.
     */
    private boolean mCheckForUserLogin = false;
    private ClipMetaData mPendingClipMetaData = null;

    public static StreamSharingHelper getInstance(Context context) {
        synchronized (context.getApplicationContext()) {
            if (mInstance == null) {
                mInstance = new StreamSharingHelper();
            }
        }
        return mInstance;
    }

    private StreamSharingHelper() {
    }

    public void startSharing(Activity parentActivity, ClipMetaData clipMetaData) {
        mWeakActivity = new WeakReference<Activity>(parentActivity);

        if (!StreamData.getInstance().isUserLoggedIn()) {
            mPendingClipMetaData = clipMetaData;
            mCheckForUserLogin = true;
            StreamLoginActivity.createAndShow(parentActivity);
        } else {
            createAndShowSharingDialog(clipMetaData);
        }
    }

    private void createAndShowSharingDialog(ClipMetaData clipMetaData) {
        showSharingDialog(null, clipMetaData);
    }

    /**
     * savedInstance is non-null only on restore, where the dialog rebuilds its content from the
     * bundle and clipMetaData is null.
     */
    private void showSharingDialog(Bundle savedInstance, ClipMetaData clipMetaData) {
        mSharingDialog = new SharingDialog(mWeakActivity.get(),
                this, savedInstance, clipMetaData);
        customizeDefaultView();
        mSharingDialog.show();
    }

    @Override
    public void dismissDialog() {
        if (mSharingDialog != null) {
            mSharingDialog.dismiss();
        }
        mSharingDialog = null;
    }

    public void onResume() {
        onLoginCompleteShowSharingDlg();
    }

    public void saveState(Bundle savedInstance) {
        // A visible dialog takes precedence: only its own state is saved, and the pending-login
        // fields are skipped.
        if (mSharingDialog != null && mSharingDialog.isShowing()) {
            savedInstance.putBoolean("mazsdk_sms_show", true);
            mSharingDialog.saveState(savedInstance);
        } else {
            savedInstance.putBoolean("mazsdk_sms_userlogincheck", mCheckForUserLogin);
            if (mCheckForUserLogin) savedInstance.putString("mazsdk_stream_pending_clipdata",mPendingClipMetaData.toJson());
            savedInstance.putBoolean("mazsdk_sms_show", false);
        }
    }

    public void restoreState(Activity parentActivity, Bundle savedInstance) {
        if (savedInstance.getBoolean("mazsdk_sms_show", false)) {
            mWeakActivity = new WeakReference<Activity>(parentActivity);
            showSharingDialog(savedInstance, null);
        } else {
            // Rebuilds the pending clip from its JSON and rechecks login at once, so a login
            // finished while the Activity was recreated still opens the dialog, on the new Activity.
            mCheckForUserLogin = savedInstance.getBoolean("mazsdk_sms_userlogincheck");
            if (mCheckForUserLogin) {
                mWeakActivity = new WeakReference<Activity>(parentActivity);
                String clipDataJson = savedInstance.getString("mazsdk_stream_pending_clipdata");
                mPendingClipMetaData = ClipMetaData.fromJson(clipDataJson);

                onLoginCompleteShowSharingDlg();
            }

        }
    }

    @Override
    public void onBackPress() {
        mSharingDialog.showHomeScreen();
        customizeDefaultView();
    }

    @Override
    public void onPost(ClipMetaData clipMetaData) {
        // Reports a finished stream share to StreamUtils; the clip argument is not used here.
        StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.STREAM, true, false);
    }

    @Override
    public StreamArcOptionType getStreamArcOptionType() {
        return StreamArcOptionType.STREAM;
    }

    @Override
    public Map<String, String> getNetworkSpecificOptions() {
        return null;
    }

    private void customizeDefaultView() {
        mSharingDialog.hideAudienceRow();
    }

    /**
     * Runs once per login attempt: the flag is cleared first and the pending clip is dropped
     * whether or not the user logged in, so a cancelled login leaves nothing to show on a later
     * resume.
     */
    private void onLoginCompleteShowSharingDlg() {
        if (mCheckForUserLogin) {
            mCheckForUserLogin = false;
            if (StreamData.getInstance().isUserLoggedIn()) {
                createAndShowSharingDialog(mPendingClipMetaData);
            }
            mPendingClipMetaData = null;
        }
    }

}
