package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * @hide
 *
 * This class manages sharing the stream to camera roll. It also shows a dialog internally.
 */
class CameraRollHelper implements CommonDialogWrapper {

    /**
     * Singleton instance for the utils
     */
    static CameraRollHelper mInstance = null;

    /** Weak reference to the activity through which sharing should happen */
    private WeakReference<Activity> mWeakActivity = null;

    /** The sharing dialog being used */
    private SharingDialog mSharingDialog = null;

    /**
     * Returns instance of this class. Creates new instance if it doesn't already exist
     * @param context Used for getting application context
     * @return The instance of this class
     */
    public static CameraRollHelper getInstance(Context context)
    {
        // Locking on the application context makes every caller share one lock, so concurrent
        // first calls still create only one instance.
        synchronized (context.getApplicationContext())
        {
            if (mInstance == null)
                mInstance = new CameraRollHelper();

            return mInstance;
        }
    }

    /**
     * Inits the configuration for sharing
     *
     * @param activity - The activity from which the camera roll will be triggered
     * @param clipMetaData - The clip for which sharing will happen
     */
    public void startSharing(Activity activity, ClipMetaData clipMetaData)
    {
        /* Create a weak reference to activity */
        mWeakActivity = new WeakReference<Activity>(activity);

        // The dialog is shown only while the activity is still alive; if it has already been
        // collected, nothing is shown.
        createAndShowSharingDialog(clipMetaData);
    }

    /**
     * Creates and shows sharing dialog
     */
    private void createAndShowSharingDialog(ClipMetaData clipMetaData)
    {
        if (mWeakActivity.get() != null)
        {
            showSharingDialog(null, clipMetaData);
        }
    }

    /**
     * Creates and shows the sharing dialog
     *
     * @param savedBundle - The saved bundle of dialog is there is any. Can be null
     */
    private void showSharingDialog(Bundle savedBundle, ClipMetaData clipData) {

        /* Create the sharing dialog */
        mSharingDialog = new SharingDialog(mWeakActivity.get(), this, savedBundle, clipData);
        // Must run after the dialog is built, because it reaches into the dialog's window for the
        // post button.
        customizeDefaultView();

        /* Show dialog */
        mSharingDialog.show();
    }

    @Override
    public void dismissDialog()
    {
        /* Cancel and dismiss dialog */
        if (mSharingDialog != null)
        {
            // Setting the field to null afterwards lets a later saveState report the dialog as not
            // showing.
            mSharingDialog.dismiss();
        }

        /* Release reference */
        mSharingDialog = null;
    }

    public void onResume()
    {

    }

    public void saveState(Bundle outState) {
        // The flag is written in both branches, so restoreState always finds an explicit value.
        if (mSharingDialog != null && mSharingDialog.isShowing())
        {
            outState.putBoolean("mazsdk_camera_show", true);
            mSharingDialog.saveState(outState);
        }
        else
            outState.putBoolean("mazsdk_camera_show", false);
    }

    /**
     * The new activity replaces the old weak reference, since the one that saved the state has
     * been destroyed.
     */
    public void restoreState(Activity activity, Bundle savedInstanceState) {
        boolean show = savedInstanceState.getBoolean("mazsdk_camera_show", false);
        if (show)
        {
            mWeakActivity = new WeakReference<Activity>(activity);
            // Clip data is null here; the dialog is expected to rebuild it from the saved bundle.
            showSharingDialog(savedInstanceState, null);
        }
    }

    @Override
    public void onBackPress() {
        // Assumes the dialog exists; a back press with no dialog would throw a
        // NullPointerException.
        mSharingDialog.showHomeScreen();
        // Going back to the home screen resets the dialog's view, so the save label and hidden
        // audience row are applied again.
        customizeDefaultView();
    }

    @Override
    public void onPost(ClipMetaData clipData) {
        // A clip without a rounded file is reported as a failure and nothing is copied.
        boolean fail = true;
        if (clipData.mRoundedFile != null)
        {
            // For example, an app named "Foo" and a file "a.jpg" give Pictures/Foo Stream/a.jpg in
            // public storage.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + StreamUtils.getInstance().getAppName() + " Stream" +
                    File.separator + clipData.mRoundedFile.getName());

            // The folder may not exist on the first save; the result of mkdirs is ignored and a
            // failed copy will show the problem.
            file.getParentFile().mkdirs();

            if(StreamUtils.getInstance().copyFile(clipData.mRoundedFile, file))
            {
                fail = false;
            }
            else {
                fail = true;
            }

            // The file is scanned even when the copy failed, so the gallery picks up a new image
            // without waiting for a rescan.
            MediaScannerConnection.scanFile(mWeakActivity.get(), new String[]{file.toString()}, null, null);
        }

        StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.CAMERA, true, fail);

    }

    @Override
    public StreamArcOptionType getStreamArcOptionType() {
        return StreamArcOptionType.CAMERA;
    }

    private void customizeDefaultView() {
        ViewGroup sharingDialogView = (ViewGroup) mSharingDialog.getWindow().getDecorView();

        // The button is found by tag rather than by id, and is relabelled "save" for this camera
        // roll flow.
        String text = StreamUtils.getInstance().getStringFromKey("mazsdk_save");
        Button postButton = (Button) sharingDialogView.findViewWithTag("mazsdk_sharingdialog_post");
        postButton.setText(text);

        // Saving to the camera roll has no audience, so that row is not shown.
        mSharingDialog.hideAudienceRow();
    }

    @Override
    public Map<String, String> getNetworkSpecificOptions() {
        Map<String, String> networkOptions = new HashMap<String, String>();
        networkOptions.put("photo_album", "Stream");
        return networkOptions;
    }
}
