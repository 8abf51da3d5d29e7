/*
 * Enumerates the two clip feeds, brand and brand-user, and maps each to the REST event that
 * fetches it and to the ClipsContentProvider URIs that store it, plus an int code for persisting
 * the choice.
 */
package com.zalnolin.mazsdk;

import android.net.Uri;

enum StreamType {
    BRAND(0),
    BRAND_USER(1),
    UNKNOWN(2);

    /**
     * Fixed per constant; getTypeFromValue relies on these codes being 0 and 1.
     */
    private int mValue = 0;

    private StreamType(int val) {
        mValue = val;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * UNKNOWN matches no case, so this method and both URI getters return null for it.
     */
    public RestHelper.EventType getEventType() {
        RestHelper.EventType event = null;
        switch (this) {
            case BRAND:
                event = RestHelper.EventType.EVENT_GET_BRAND_FEED;
                break;
            case BRAND_USER:
                event = RestHelper.EventType.EVENT_GET_BRAND_USER_FEED;
                break;
        }
        return event;
    }

    public Uri getContentUri() {
        Uri uri = null;
        switch (this) {
            case BRAND:
                uri = ClipsContentProvider.BrandClipData.CONTENT_URI;
                break;
            case BRAND_USER:
                uri = ClipsContentProvider.BrandUserClipData.CONTENT_URI;
                break;
        }
        return uri;
    }

    public Uri getContentUriBase() {
        Uri uri = null;
        switch (this) {
            case BRAND:
                uri = ClipsContentProvider.BrandClipData.CONTENT_ID_URI_BASE;
                break;
            case BRAND_USER:
                uri = ClipsContentProvider.BrandUserClipData.CONTENT_ID_URI_BASE;
                break;
        }
        return uri;
    }

    public static StreamType getDefault() {
        return StreamType.BRAND;
    }

    /**
     * Inverse of getValue for 0 and 1; every other code, including UNKNOWN's 2, falls back to
     * BRAND, so UNKNOWN never comes back from a stored value.
     */
    public static StreamType getTypeFromValue(int i) {
        StreamType type;
        switch (i) {
        case 0:
            type = BRAND;
            break;
        case 1:
            type = BRAND_USER;
            break;
        default:
            type = BRAND;
            break;

        }
        return type;
    }
}
