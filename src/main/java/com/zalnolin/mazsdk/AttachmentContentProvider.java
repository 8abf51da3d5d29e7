package com.zalnolin.mazsdk;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the clip images of the cache directory to other apps, at
 * content://&lt;package&gt;.streamsdk.provider.attachment/&lt;file name&gt; (e-mail attachment and
 * clipboard). A clip put on the clipboard also has its landing page as text, which is served when
 * text is asked for, so pasting the clip gives the link.
 */
public class AttachmentContentProvider extends ContentProvider {

    private static final String LOG_TAG = "AttachmentContentProvider";

    private static final String TEXT_MIME_TYPE = "text/plain";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return ClipMetaData.CLIP_FILE_MIME_TYPE;
    }

    /**
     * The image, and the text when the clip has a clipboard text file
     */
    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        List<String> types = new ArrayList<String>();
        if (ClipDescription.compareMimeTypes(ClipMetaData.CLIP_FILE_MIME_TYPE, mimeTypeFilter)) {
            types.add(ClipMetaData.CLIP_FILE_MIME_TYPE);
        }
        if (ClipDescription.compareMimeTypes(TEXT_MIME_TYPE, mimeTypeFilter)
                && new File(StreamUtils.getInstance().getClipFileFromUri(uri, true)).exists()) {
            types.add(TEXT_MIME_TYPE);
        }
        return types.isEmpty() ? null : types.toArray(new String[types.size()]);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openClipFile(uri, false);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // The text is served only when text is asked for and the image is not.
        if (!ClipDescription.compareMimeTypes(ClipMetaData.CLIP_FILE_MIME_TYPE, mimeTypeFilter)
                && ClipDescription.compareMimeTypes(TEXT_MIME_TYPE, mimeTypeFilter)) {
            return new AssetFileDescriptor(openClipFile(uri, true), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    private ParcelFileDescriptor openClipFile(Uri uri, boolean isClipboardTextFile) throws FileNotFoundException {
        if (!StreamUtils.getInstance().containsContentFileUri(uri)) {
            throw new FileNotFoundException("not an attachment uri " + uri);
        }
        File file = new File(StreamUtils.getInstance().getClipFileFromUri(uri, isClipboardTextFile));
        CommonLogger.stagingLog(LOG_TAG, "opening " + file.getAbsolutePath());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
