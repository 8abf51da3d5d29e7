package com.zalnolin.mazsdk;

import android.content.ContentValues;

import com.google.gson.Gson;

import java.util.List;

/**
 * This contains the json response from the server
 */
class ClipFeedData {

    /** active domain. */
    public String domain;

    /** the clip url */
    public String alt_url;

    /** the application id */
    public long app_id;

    /** package name of the application */
    public String p_name;

    /** the link of displayed clip. */
    public String brand;

    /** internal id of the brand display clip. */
    public String brand_dis;

    /** default mode for the stream: public/brand. */
    public String access;

    /** Reclip count of the cliip.*/
    public int reclip;

    /** brand system user*/
    public List<String> user;

    /** brand system hashtags*/
    public List<String>	hashtags;

    /**
     * Stored under the column "order1", not "order".
     */
    public String order;

    /** data */
    public List<RestService.ShareData> data;

    public List<String> shared_list;

    public String c_id;

    /** id of clip**/
    public String _id;

    /** matching rect of clip in actual screen from where clipping happened**/
    public List<Float> rect;

    /** S3 url used to get image**/
    public String s3_path;

    /** source url of image **/
    public String source_url;

    /** last updated time of clip **/
    public String updated_at;

    /** url of S3 bucket **/
    public String s3_url;

    /** landing page of the clip **/
    public String landing_page;

    /**
     * Build a string version of the clip
     *
     * @return - the clip in string form
     */
    public String toJson()
    {
        // Gson uses the runtime class, so a subclass also serializes its own fields here.
        Gson gson = new Gson();
        return gson.toJson(this);
    }


    /**
     * Get content value for stream type
     * @param streamType The type of stream
     * @return The filled content values
     */
    public ContentValues toContentValues(StreamType streamType)
    {
        // Keys match the column names of the clip tables, and BRAND and BRAND_USER rows get extra
        // columns.
        ContentValues cv = new ContentValues();
        cv.put("clip_id", _id);
        cv.put("p_name", p_name);
        cv.put("app_id", app_id);
        cv.put("brand", brand);
        cv.put("brand_dis", brand_dis);

        // Any other size leaves all four rect columns unset rather than storing a partial rect.
        if (rect != null && rect.size() == 4)
        {
            /* We require four values, for left, top, width, height */
            cv.put("rect_left", rect.get(0));
            cv.put("rect_top", rect.get(1));
            cv.put("rect_width", rect.get(2));
            cv.put("rect_height", rect.get(3));
        }

        cv.put("s3_path", s3_path);
        cv.put("source_url", source_url);
        cv.put("updated_at", updated_at);
        cv.put("s3_url", s3_url);
        cv.put("landing_page", landing_page);

        // When the list is null the column is left out, not stored as an empty string.
        if(shared_list != null)
            cv.put("shared_list", StreamUtils.getInstance().listToCommaSeparatedString(shared_list));
        cv.put("c_id", c_id);

        switch(streamType)
        {
            case BRAND:
                cv.put("access", access);
                cv.put("domain", domain);
                cv.put("reclip", reclip);

                if(user != null)
                    cv.put("users", StreamUtils.getInstance().listToCommaSeparatedString(user));
                if(hashtags != null)
                    cv.put("hashtags", StreamUtils.getInstance().listToCommaSeparatedString(hashtags));
                break;

            // The nested share data is stored as a single JSON string in one column and is parsed
            // again in ClipMetaData.fromCursor.
            case BRAND_USER:
                cv.put("order1", order);

                if(data != null)
                {
                    Gson gson = new Gson();
                    cv.put("data", gson.toJson(data));
                }
                break;

            default:
                break;
        }
        return cv;
    }


    /*
    * Json conversion Methods
    * */
    public static String toJson(ClipFeedData clipData)
    {
        Gson gson = new Gson();
        return gson.toJson(clipData);
    }

    public static ClipFeedData fromJson(String jsonString)
    {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, ClipFeedData.class);
    }
}
