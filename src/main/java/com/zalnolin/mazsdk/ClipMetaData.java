package com.zalnolin.mazsdk;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnolin.mazsdk.ClipsContentProvider.BaseClipData;
import com.zalnolin.mazsdk.ClipsContentProvider.BrandClipData;
import com.zalnolin.mazsdk.ClipsContentProvider.BrandUserClipData;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * This contains the json response from the server AND
 * additional meta data for the clip.
 */
class ClipMetaData extends ClipFeedData {
    /**
     * The extension, MIME type and compress format must agree; if one changes to PNG, the others
     * must change too.
     */
    public static final String CLIP_FILE_EXTENSION = ".jpg";
    public static final String CLIP_FILE_MIME_TYPE = "image/jpeg";
    public static final Bitmap.CompressFormat CLIP_BITMAP_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    /** The image file corresponding to the clip */
    public File mFile = null;

    /** The rounded corners image file if any */
    public File mRoundedFile = null;

    /** The title sent by clip provider if any */
    public String mTitle = "";

    /** Text meant to be shared, along with the intent */
    public String mSharingText = "";

    /** The location of the clip */
    public Location mLocation = null;

    /** Whether the stream has been marked private already */
    public boolean mStreamPrivate = false;

    public ClipMetaData() {}

    /**
     * Creates a clip metadata copy of a clip feed data
     * @param feedClipData A clip feed data
     * @return The whole clip data
     */
    public static ClipMetaData getInstance(ClipFeedData feedClipData)
    {
        // Copying by a JSON round trip gives a deep copy, but only of fields Gson serializes. The
        // File and Location fields go through reflection as well.
        return fromJson(feedClipData.toJson());
    }

    /**
     * Creates a copy of a clip metadata
     * @param clipMetaData A clip metadata
     * @return The whole clip data
     */
    public static ClipMetaData getInstance(ClipMetaData clipMetaData)
    {
        return fromJson(clipMetaData.toJson());
    }

    /**
     * Build a string version of the clip
     *
     * @return - the clip in string form
     */
    @Override
    public String toJson()
    {
        Gson gson = new Gson();
        return gson.toJson(this);
    }


    /*
    * Json conversion Methods
    * */
    public static String toJson(ClipMetaData clipData)
    {
        Gson gson = new Gson();
        return gson.toJson(clipData);
    }

    public static ClipMetaData fromJson(String jsonString)
    {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, ClipMetaData.class);
    }

    /**
     * Get the clip sharing text with some default tags
     * @return The clip sharing text
     */
    public String getClipSharingTextWithDefaultTags()
    {
        // Adds a space before the tag, so empty text gives " #stream".
        return mSharingText + " #stream";
    }

    /**
     * Get the clip sharing text with some default tags and clip url
     * @return The clip sharing text
     */
    public String getClipSharingTextWithTagsAndUrl()
    {
        // A null landing page is left out rather than printed as the word "null".
        return mSharingText + " #stream" +
                ((landing_page == null) ? "" : (" " + landing_page));
    }

    /**
     * Creates from a cursor, depending on the stream type
     * @param c The cursor to be queried
     * @param streamType The stream type for creation
     * @return The created clip metadata
     */
    public static ClipMetaData fromCursor(Cursor c, StreamType streamType)
    {
        ClipMetaData md = new ClipMetaData();

        // Every stream type sets the rect to four values from the cursor, unlike toContentValues,
        // which needs exactly four.
        md._id = BaseClipData.getSharedId(c);
        md.app_id = BaseClipData.getAppId(c);
        md.p_name = BaseClipData.getPackageName(c);
        md.brand = BaseClipData.getBrand(c);
        md.brand_dis = BaseClipData.getBrandDisplayName(c);
        md.rect = new ArrayList<Float>();
        md.rect.add(BaseClipData.getRectLeft(c));
        md.rect.add(BaseClipData.getRectTop(c));
        md.rect.add(BaseClipData.getRectWidth(c));
        md.rect.add(BaseClipData.getRectHeight(c));
        md.s3_path = BaseClipData.getS3Path(c);
        md.source_url = BaseClipData.getSourceUrl(c);
        md.updated_at = BaseClipData.getUpdatedAt(c);
        md.s3_url = BaseClipData.getS3Url(c);
        md.landing_page = BaseClipData.getLandingPage(c);
        md.shared_list = StreamUtils.getInstance().commaSeparatedStringToList(BaseClipData.getSharedList(c));
        md.c_id = BaseClipData.getClipId(c);

        switch (streamType)
        {
            case BRAND:
                md.access = BrandClipData.getAccess(c);
                md.domain = BrandClipData.getDomain(c);
                md.reclip = BrandClipData.getReclipCount(c);
                md.user = StreamUtils.getInstance().commaSeparatedStringToList(BrandClipData.getUsers(c));
                md.hashtags = StreamUtils.getInstance().commaSeparatedStringToList(BrandClipData.getHashtags(c));
                break;

            case BRAND_USER:
                md.order = BrandUserClipData.getOrder(c);
                String flatennedData = BrandUserClipData.getData(c);
                // A null column leaves data null, matching rows saved without share data.
                if(flatennedData != null)
                {
                    Gson gson = new Gson();
                    // The TypeToken keeps the element type, so Gson gives ShareData objects rather
                    // than generic maps.
                    Type listType = new TypeToken<List<RestService.ShareData>>(){}.getType();
                    md.data = gson.fromJson(flatennedData, listType);
                }
                break;

            default:
                break;
        }

        return md;
    }
}
