package com.zalnolin.mazsdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * @hide
 *
 * This class manages sharing the stream to clip-board
 */
class ClipboardHelper  {

    /**
     * Singleton instance for the utils
     */
    static ClipboardHelper mInstance = null;

    /**
     * Returns instance of this class. Creates new instance if it doesn't already exist
     * @param context Used for getting application context
     * @return The instance of this class
     */
    public static ClipboardHelper getInstance(Context context)
    {
        synchronized (context.getApplicationContext())
        {
            if (mInstance == null)
                mInstance = new ClipboardHelper();

            return mInstance;
        }
    }

    /**
     * Inits the configuration for sharing
     *
     * @param activity - The activity from which the clip-board will be triggered
     * @param clipMetaData - The clip for which sharing will happen
     */
    public void startSharing(final Activity activity, final ClipMetaData clipMetaData)
    {
        // Marked private before the upload, so the clip that gets shared carries this flag.
        clipMetaData.mStreamPrivate = true;

        /** get a handle to system's clip-board */
        final ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);

        Callback<Map<String, Object>> uploadCallback =  new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> stringObjectMap, Response response) {

                // Both values null is handled as success with nothing to merge, and the post goes
                // ahead with the current clip data. An answer without a body, or one that does not
                // say success, is a failed share.
                if(stringObjectMap == null && response == null)
                {
                    onPost(activity, clipboard, clipMetaData);
                }
                else if(stringObjectMap != null && Boolean.TRUE.equals(stringObjectMap.get("success")))
                {
                    // The landing page returned by the server replaces the local one before it is
                    // written out.
                    clipMetaData.landing_page = (String) stringObjectMap.get("landing_page");
                    clipMetaData.s3_url = (String) stringObjectMap.get("s3_url");

                    /** do the post */
                    onPost(activity, clipboard, clipMetaData);
                }
                else
                {
                    StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.CLIPBOARD, true, true);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        };

        new StreamShareHandler().UploadtoS3andSharetoStream(activity.getApplicationContext(), clipMetaData,
                StreamArcOptionType.CLIPBOARD, null, uploadCallback);
    }

    /**
     * post data to clip-board
     *
     * @param activity used as context
     * @param clipboard clip board to post to
     * @param clipMetaData the clip whose image and landing page are posted
     */
    private void onPost(final Activity activity, final ClipboardManager clipboard,
            final ClipMetaData clipMetaData) {
        boolean fail = true;
        File file = clipMetaData.mRoundedFile;

        if (file != null)
        {
            /** get the uri pointing to the clip's image */
            Uri contentUri = Uri.parse(StreamUtils.getInstance().
                    getContentUriForFile(file));

            FileOutputStream out = null;
            PrintWriter writer = null;
            File textFile = null;

            /** write the landing page to the clipboard text file */
            try
            {
                // The text file sits next to the image, and its path comes from the image path.
                textFile = new File(StreamUtils.getInstance().getClipboardTextFile(file.getAbsolutePath()));
                out = new FileOutputStream(textFile);
                writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.println(clipMetaData.landing_page);
                // Set before the close in finally, which can still turn this back into a failure.
                fail = false;

            }catch (Exception ex)
            {
                fail = true;
                CommonLogger.logError("ClipboardHelper", "failed to write clipboard text");
            }
            finally
            {
                if(writer != null)
                {
                    // Flushing the writer pushes its buffer into out before out is closed.
                    writer.flush();
                }
                if(out != null)
                {
                    try
                    {
                        out.close();
                    }catch(IOException ex)
                    {
                        fail = true;
                        CommonLogger.logError("ClipboardHelper::startSharing", "failed to flush data in clipboard text");
                    }
                }
            }

            /** create a handle to clipboard's data, with content URI */
            ClipData theClip = ClipData.newUri(
                    activity.getContentResolver(), "StreamClip", contentUri);

            /** post data to clipboard */
            clipboard.setPrimaryClip(theClip);
        }

        // Always called, so the caller hears about completion even with no rounded file; fail
        // stays true in that case.
        StreamUtils.getInstance().markSharingCompletion(StreamArcOptionType.CLIPBOARD, true, fail);
    }
}
