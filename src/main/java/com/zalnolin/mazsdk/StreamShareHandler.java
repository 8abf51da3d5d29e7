package com.zalnolin.mazsdk;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;

/**
 * @hide
 *
 * Puts a shared clip on the stream. A new clip is uploaded to S3 and then created on the stream
 * together with its share; a clip already on the stream is only shared again.
 */
class StreamShareHandler {

    private static final String LOG_TAG = "StreamShareHandler";

    public StreamShareHandler() {
    }

    /**
     * Uploads the clip if needed and shares it on the stream
     *
     * @param appContext - The application context
     * @param clipMetaData - The clip to be shared
     * @param optionType - The network the clip is shared to
     * @param networkSpecificOptions - The options of that network. Can be null
     * @param cb - Gets the server answer for a new clip, or (null, null) for a clip already on
     *           the stream. Can be null
     */
    public void UploadtoS3andSharetoStream(Context appContext, final ClipMetaData clipMetaData, final StreamArcOptionType optionType,
                                           Map<String, String> networkSpecificOptions, final Callback<Map<String, Object>> cb) {
        final List<RestService.ShareData> dataList = new ArrayList<RestService.ShareData>();
        RestService.ShareData data = new RestService.ShareData(clipMetaData.mSharingText, getShareTypeName(optionType),
                StreamUtils.getInstance().getTagsFromTextWithoutHash(clipMetaData.mSharingText, true),
                StreamUtils.getInstance().getAppVersion(), StreamUtils.getInstance().getPackageName(),
                Build.VERSION.SDK_INT + (""), Build.MODEL, clipMetaData.mStreamPrivate, networkSpecificOptions);
        dataList.add(data);

        if (clipMetaData.s3_url != null) {
            // The clip is already on the stream, so it is only shared again, and the caller goes
            // on with the data it has.
            RestHelper.getInstance().reStream(clipMetaData.c_id, dataList, false);
            if (cb != null) {
                cb.success(null, null);
            }
        } else {
            ClipUploadListener listener = new ClipUploadListener(clipMetaData, optionType, dataList, cb);
            listener.mS3Path = AmazonClientManager.getInstance().uploadFile(clipMetaData.mFile, ClipMetaData.CLIP_FILE_MIME_TYPE,
                    ClipMetaData.CLIP_FILE_EXTENSION, true, listener);
        }
    }

    /**
     * The type name of the share sent to the server, e.g. "stream" or "facebook"
     */
    private String getShareTypeName(StreamArcOptionType optionType) {
        return optionType.name().toLowerCase(Locale.US);
    }

    /**
     * Creates the clip on the stream once its file is on S3
     */
    private static class ClipUploadListener implements S3FileUploadListener {
        /** The S3 key of the file, known as soon as the upload starts */
        String mS3Path = null;
        private ClipMetaData mClipMetaData;
        private StreamArcOptionType mOptionType;
        private List<RestService.ShareData> mDataList;
        private Callback<Map<String, Object>> mCallback;

        ClipUploadListener(ClipMetaData clipMetaData, StreamArcOptionType optionType, List<RestService.ShareData> dataList,
                           Callback<Map<String, Object>> cb) {
            mClipMetaData = clipMetaData;
            mOptionType = optionType;
            mDataList = dataList;
            mCallback = cb;
        }

        @Override
        public void onSuccessFullyUploading(String resourcePathURL) {
            RestHelper.getInstance().uploadClipToStream(mClipMetaData.rect, mClipMetaData.source_url, mClipMetaData.alt_url,
                    mS3Path, mDataList, mCallback);
        }

        @Override
        public void onUploadFailure() {
            CommonLogger.logError(LOG_TAG, "clip upload to S3 failed");
            StreamUtils.getInstance().markSharingCompletion(mOptionType, true, true);
            if (mCallback != null) {
                mCallback.failure(RetrofitError.unexpectedError(null, new IOException("clip upload to S3 failed")));
            }
        }
    }
}
