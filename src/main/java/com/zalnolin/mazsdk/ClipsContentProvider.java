/*
 * Stores clip records in two SQLite tables, brand_clips and brand_user_clips, and serves them
 * through the Android content provider interface. Each call maps its URI to a table, plus an
 * optional row id from the last path segment. The authority is a static value set by
 * initAuthority, and until it is set every operation returns an empty result: null, Uri.EMPTY or
 * 0. The nested helper builds both tables from a shared column list plus per-table columns. The
 * nested data classes hold the column names and static getters that each read one column of a
 * cursor's current row.
 */
package com.zalnolin.mazsdk;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class ClipsContentProvider extends ContentProvider {

    private static final String LOG_TAG = "ClipsContentProvider";

    private StreamSQLiteHelper mDatabaseHelper = null;

    /**
     * Static, so it is shared by every provider instance and by the CONTENT_URI fields of the data
     * classes. It stays null until initAuthority runs, and while it is null every provider call
     * returns its empty result.
     */
    private static String AUTHORITY = null;

    // URI Matching cases
    private static final int BRAND_CLIPS = 1;
    /**
     * The ID codes match a table name followed by any single path segment. Query, delete and
     * update take that segment as the _ID value to filter on.
     */
    private static final int BRAND_CLIP_ID = 2;

    private static final int BRAND_USER_CLIPS = 10;
    private static final int BRAND_USER_CLIP_ID = 20;

    /**
     * Created in onCreate with NO_MATCH as the root code, so an unregistered URI matches to -1 and
     * lands in each switch's default branch.
     */
    private UriMatcher mUriMatcher;
    /**
     * Checked in areUrisPopulated before it registers the four URI patterns.
     */
    private boolean mAreUrisAdded = false;

    /**
     * The value of this query parameter is passed verbatim as the SQL LIMIT of query; for example,
     * ?limit=20 returns at most 20 rows. When the parameter is absent, the null value means no
     * limit.
     */
    public static final String QUERY_PARAMETER_LIMIT = "limit";


    /**
     * Must run before the provider can answer any call. It also has to run before BrandClipData or
     * BrandUserClipData is first initialized, because their CONTENT_URI fields read AUTHORITY at
     * that moment.
     */
    public static void initAuthority()
    {
        AUTHORITY = StreamUtils.getInstance().getClipsContentProviderAuthority();
    }

    /**
     * Returns false only while AUTHORITY is null. Otherwise it registers each table name, and each
     * table name followed by one path segment, under the authority, and returns true.
     */
    private boolean areUrisPopulated() {
        boolean areUrisValid = true;
        if (AUTHORITY == null) {
            areUrisValid =  false;
        } else {
            // add uris if they haven't been already
            if (!mAreUrisAdded) {
                mUriMatcher.addURI(AUTHORITY, BrandClipData.TABLE_NAME, BRAND_CLIPS);
                mUriMatcher.addURI(AUTHORITY, BrandClipData.TABLE_NAME + "/*", BRAND_CLIP_ID);

                mUriMatcher.addURI(AUTHORITY, BrandUserClipData.TABLE_NAME, BRAND_USER_CLIPS);
                mUriMatcher.addURI(AUTHORITY, BrandUserClipData.TABLE_NAME + "/*", BRAND_USER_CLIP_ID);
            }
        }
        return areUrisValid;
    }

    @Override
    public boolean onCreate() {
        // Constructing the SQLiteOpenHelper does not open the file; the database is created or
        // opened on the first getReadableDatabase or getWritableDatabase call.
        mDatabaseHelper = new StreamSQLiteHelper(getContext());
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        return false;
    }

    @Override
    synchronized public String getType(Uri uri) {
        String mimeType = null;
        if (areUrisPopulated()) {
            int matchType = mUriMatcher.match(uri);
            switch (matchType) {
                case BRAND_CLIPS:
                    mimeType = BrandClipData.CONTENT_TYPE;
                    break;

                case BRAND_CLIP_ID:
                    mimeType = BrandClipData.CONTENT_ITEM_TYPE;
                    break;

                case BRAND_USER_CLIPS:
                    mimeType = BrandUserClipData.CONTENT_TYPE;
                    break;

                case BRAND_USER_CLIP_ID:
                    mimeType = BrandUserClipData.CONTENT_ITEM_TYPE;
                    break;
            }
        }
        return mimeType;
    }

    @Override
    synchronized public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        if (areUrisPopulated()) {
            try {
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                int matchType = mUriMatcher.match(uri);
                String limit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);

                switch (matchType) {
                    case BRAND_CLIP_ID:
                        // The segment is URL-decoded, then sqlEscapeString wraps it in single
                        // quotes and doubles any inner quote. For example, brand_clips/a%27b
                        // becomes the filter _id='a''b'.
                        String brandId = Uri.decode(uri.getLastPathSegment());
                        queryBuilder.appendWhere(BaseColumns._ID + "=" + DatabaseUtils.sqlEscapeString(brandId));

                    // The ID case has no break and falls into this case on purpose, so an id URI
                    // gets both its _ID filter and the table and default sort set here.
                    case BRAND_CLIPS:
                        queryBuilder.setTables(BrandClipData.TABLE_NAME);

                        if (TextUtils.isEmpty(sortOrder)) {
                            sortOrder = BrandClipData.DEFAULT_SORT_ORDER;
                        }
                        break;

                    case BRAND_USER_CLIP_ID:
                        String brandUserId = Uri.decode(uri.getLastPathSegment());
                        queryBuilder.appendWhere(BaseColumns._ID + "=" + DatabaseUtils.sqlEscapeString(brandUserId));

                    case BRAND_USER_CLIPS:
                        queryBuilder.setTables(BrandUserClipData.TABLE_NAME);

                        if (TextUtils.isEmpty(sortOrder)) {
                            sortOrder = BrandUserClipData.DEFAULT_SORT_ORDER;
                        }
                        break;

                    default:
                        // If the uri type isn't recognized, infer no cursor
                        return null;
                }
                // query the database
                SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
                // Selection arguments bind only to the caller's selection; the _ID filter is
                // already a literal string.
                cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
                // Lets the returned cursor observe this URI, so the notifyChange calls in insert,
                // delete, update and bulkInsert reach it.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            } catch (Exception e) {
                StreamUtils.getInstance().showDebugToast("ClipsContentProvider::query failed " + e.getMessage());
                CommonLogger.logError(LOG_TAG, "querying failed with " + e.getMessage());
                cursor = null;
            }
        }

        return cursor;
    }

    @Override
    synchronized public Uri insert(Uri uri, ContentValues initialValues) {
        if (!areUrisPopulated())
            return Uri.EMPTY;
        Uri uriToReturn = uri;
        try {
            String tableName;
            int matchType = mUriMatcher.match(uri);
            switch (matchType) {
                case BRAND_CLIPS:
                case BRAND_CLIP_ID:
                    tableName = BrandClipData.TABLE_NAME;
                    break;

                case BRAND_USER_CLIPS:
                case BRAND_USER_CLIP_ID:
                    tableName = BrandUserClipData.TABLE_NAME;
                    break;

                default:
                    return Uri.EMPTY;
            }

            // perform the insert if inputs are supplied
            if (initialValues != null && initialValues.size() > 0) {
                // Rejected values are not written and produce no change notification.
                if (!contentValuesValidFor(initialValues)) {
                    return Uri.EMPTY;
                }

                SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
                // if a value already exists, it will overwrite the older entry
                long rowId = db.insertWithOnConflict(tableName,
                        null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                // insertWithOnConflict returns -1 on error. Because the test is > 0, a row id of 0
                // is also reported as Uri.EMPTY and sends no notification.
                if (rowId > 0) {
                    getContext().getContentResolver().notifyChange(uriToReturn, null);
                } else {
                    uriToReturn = Uri.EMPTY;
                }
            } else {
                uriToReturn = Uri.EMPTY;
            }
        } catch (Exception e) {
            uriToReturn = Uri.EMPTY;
            StreamUtils.getInstance().showDebugToast("ClipsContentProvider::insert failed " + e.getMessage());
            CommonLogger.logError(LOG_TAG, "insertion failed with " + e.getMessage());
        }


        return uriToReturn;

    }

    @Override
    synchronized public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!areUrisPopulated())
            return 0;
        int numDeleted = 0;
        try
        {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            String tableName;
            String whereClause = null;
            int matchType = mUriMatcher.match(uri);
            switch (matchType) {
                case BRAND_CLIP_ID:
                    whereClause = BaseColumns._ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));

                case BRAND_CLIPS:
                    tableName = BrandClipData.TABLE_NAME;
                    break;

                case BRAND_USER_CLIP_ID:
                    whereClause = BaseColumns._ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));

                case BRAND_USER_CLIPS:
                    tableName = BrandUserClipData.TABLE_NAME;
                    break;

                default:
                    return 0;
            }

            // The caller's selection is appended rather than replacing the id filter. For example,
            // brand_clips/7 with selection brand=? gives _id='7' AND (brand=?).
            if (selection != null) {
                if (whereClause == null) {
                    whereClause = selection;
                } else {
                    // The parentheses keep an OR in the caller's selection inside the id
                    // restriction. Without them, _id='7' AND a=1 OR b=2 would match rows with
                    // other ids.
                    whereClause = whereClause + " AND (" + selection + ')';
                }
            }
            numDeleted = db.delete(tableName, whereClause, selectionArgs);
            if (numDeleted > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception e) {
            StreamUtils.getInstance().showDebugToast("ClipsContentProvider::delete failed " + e.getMessage());
            CommonLogger.logError(LOG_TAG, "deletion failed with " + e.getMessage());
            numDeleted = 0;
        }

        return numDeleted;

    }

    @Override
    synchronized public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!areUrisPopulated())
            return 0;
        int numUpdated = 0;
        try {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            String tableName;
            String whereClause = null;
            int matchType = mUriMatcher.match(uri);
            switch (matchType) {
                case BRAND_CLIP_ID:
                    whereClause = BaseColumns._ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));

                case BRAND_CLIPS:
                    tableName = BrandClipData.TABLE_NAME;
                    break;

                case BRAND_USER_CLIP_ID:
                    whereClause = BaseColumns._ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));

                case BRAND_USER_CLIPS:
                    tableName = BrandUserClipData.TABLE_NAME;
                    break;

                default:
                    return 0;
            }

            if (selection != null) {
                if (whereClause == null) {
                    whereClause = selection;
                } else {
                    whereClause = whereClause + " AND (" + selection + ')';
                }
            }
            numUpdated = db.update(tableName, values, whereClause, selectionArgs);
            if (numUpdated > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception e) {
            StreamUtils.getInstance().showDebugToast("ClipsContentProvider::update failed " + e.getMessage());
            CommonLogger.logError(LOG_TAG, "updating failed with " + e.getMessage());
            numUpdated = 0;
        }

        return numUpdated;

    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numInserted = 0;
        if (!areUrisPopulated())
            return numInserted;
        String tableName;
        int matchType = mUriMatcher.match(uri);
        switch (matchType) {
            case BRAND_CLIPS:
            case BRAND_CLIP_ID:
                tableName = BrandClipData.TABLE_NAME;
                break;

            case BRAND_USER_CLIPS:
            case BRAND_USER_CLIP_ID:
                tableName = BrandUserClipData.TABLE_NAME;
                break;

            default:
                return numInserted;
        }
        if (values != null && values.length > 0) {
            // Only the per-row insert is inside a try, so an exception from opening the database
            // propagates to the caller.
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            db.beginTransaction();
            for (ContentValues cv : values) {
                if (!contentValuesValidFor(cv)) {
                    continue;
                }
                try {
                    long rowId = db.insertWithOnConflict(tableName,
                            null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    if (rowId == -1) {
                        // A -1 row id is turned into an exception so the catch below logs it and
                        // the count is not increased for that row.
                        throw new SQLException("ClipContentsProvider::bulkInsert unable to add: " + uri);
                    }
                    ++numInserted;
                } catch (Exception e) {
                    StreamUtils.getInstance().showDebugToast("ClipsContentProvider::bulkInsert failed " + e.getMessage());
                    CommonLogger.logError(LOG_TAG, "bulk insertion failed with " + e.getMessage());
                }
            }
            // The transaction is committed whatever happened to individual rows, so every row that
            // succeeded is kept.
            db.setTransactionSuccessful();
            db.endTransaction();
            // Observers are told only after the commit, and only when a row was inserted.
            if (numInserted > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return numInserted;
    }

    /**
     * Rejects values whose rect height or width is present and <= 0, or present but null or not
     * convertible to a number; for example, a width of 0 fails. A missing key passes.
     */
    private boolean contentValuesValidFor(ContentValues cv) {
        boolean retValue = true;
        // Height is checked first; when it fails, width is not looked at.
        if (cv.containsKey(BaseClipData.RECT_HEIGHT) && (cv.getAsFloat(BaseClipData.RECT_HEIGHT) == null || cv.getAsFloat(BaseClipData.RECT_HEIGHT) <= 0)) {
            retValue = false;
        } else if (cv.containsKey(BaseClipData.RECT_WIDTH) && (cv.getAsFloat(BaseClipData.RECT_WIDTH) == null || cv.getAsFloat(BaseClipData.RECT_WIDTH) <= 0)) {
            retValue = false;
        }
        // The debug toast fires only on rejection, and its text names both width and height
        // whichever one failed.
        if (!retValue) {
            StreamUtils.getInstance().showDebugToast("ClipsContentProvider::contentValuesValidFor failed clip width/height <= 0 ");
        }
        return retValue;
    }


    /**
     * Owns the database file and its schema at version 1. Opening it for the first time creates
     * both tables through onCreate.
     */
    public static class StreamSQLiteHelper extends SQLiteOpenHelper
    {
        private static final String DATABASE_NAME = "mazsdk_stream.db";

        private static final int DATABASE_VERSION = 1;


        public StreamSQLiteHelper(Context context) {
            super(context, DATABASE_NAME , null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createBrandClipsTable(db);
            createBrandUserClipsTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion > oldVersion) {
                switch(oldVersion) {
                    case 1:
                        break;
                    default:
                        db.execSQL("DROP TABLE IF EXISTS " + BrandClipData.TABLE_NAME);
                        db.execSQL("DROP TABLE IF EXISTS " + BrandUserClipData.TABLE_NAME);
                        onCreate(db);
                        oldVersion = newVersion;
                }
            }
        }

        /**
         * Returns the column definitions shared by both tables and ends with the PRIMARY KEY
         * clause. It has no closing parenthesis, so each caller appends ");" after it.
         */
        private String getCommonTableCreateString() {
            StringBuilder retString = new StringBuilder();
            retString.append(BaseColumns._ID + " INTEGER NOT NULL" + ",");
            retString.append(BaseClipData.SHARE_ID + " TEXT NOT NULL" + ", ");
            retString.append(BaseClipData.CLIP_ID + " TEXT NOT NULL" + ", ");
            retString.append(BaseClipData.APP_ID + " INTEGER" + ", ");
            retString.append(BaseClipData.PACKAGE_NAME + " TEXT" + ", ");
            retString.append(BaseClipData.BRAND + " TEXT NOT NULL" + ", ");
            retString.append(BaseClipData.BRAND_DIS + " TEXT" + ", ");
            retString.append(BaseClipData.RECT_LEFT + " REAL NOT NULL" + ", ");
            retString.append(BaseClipData.RECT_TOP + " REAL NOT NULL" + ", ");
            retString.append(BaseClipData.RECT_WIDTH + " REAL NOT NULL" + ", ");
            retString.append(BaseClipData.RECT_HEIGHT + " REAL NOT NULL" + ", ");
            retString.append(BaseClipData.S3_PATH + " TEXT NOT NULL" + ", ");
            retString.append(BaseClipData.SOURCE_URL + " TEXT NOT NULL" + ", ");
            retString.append(BaseClipData.UPDATED_AT + " TEXT" + ", ");
            retString.append(BaseClipData.S3_URL + " TEXT" + ", ");
            retString.append(BaseClipData.LANDING_PAGE + " TEXT NOT NULL" + ", ");
            retString.append(BaseClipData.SHARED_LIST + " TEXT" + ", ");
            retString.append(BaseClipData.SHARING_TEXT + " TEXT" + ", ");
            // Defaults to 0 when an insert leaves this column out.
            retString.append(BaseClipData.FETCHED_SHARING_TEXT + " INTEGER DEFAULT 0" + ", ");

            retString.append("PRIMARY KEY (" + BaseColumns._ID + ")");

            return retString.toString();
        }

        private void createBrandClipsTable(SQLiteDatabase db) {
            CommonLogger.stagingLog("StreamSQLiteHelper", "createBrandClipsTable");

            StringBuilder createStringBuf = new StringBuilder();
            // Per-table columns are written first, and the common list closes the statement with
            // its primary key clause.
            createStringBuf.append("CREATE TABLE " + BrandClipData.TABLE_NAME + " (");
            createStringBuf.append(BrandClipData.ACCESS + " TEXT" + ", ");
            createStringBuf.append(BrandClipData.RECLIP + " INTEGER NOT NULL" + ",");
            createStringBuf.append(BrandClipData.HASHTAGS + " TEXT DEFAULT NULL" +", ");
            createStringBuf.append(BrandClipData.USERS + " TEXT DEFAULT NULL" +", ");
            createStringBuf.append(BrandClipData.DOMAIN + " TEXT" + ", ");
            createStringBuf.append(getCommonTableCreateString() + ");");

            db.execSQL(createStringBuf.toString());
        }

        private void createBrandUserClipsTable(SQLiteDatabase db) {
            CommonLogger.stagingLog("StreamSQLiteHelper", "createBrandUserClipsTable");

            StringBuilder createStringBuf = new StringBuilder();
            createStringBuf.append("CREATE TABLE " + BrandUserClipData.TABLE_NAME + " (");
            // Both per-table columns are NOT NULL, so an insert into this table fails unless
            // values carry order1 and data.
            createStringBuf.append(BrandUserClipData.ORDER + " TEXT NOT NULL" + ", ");
            createStringBuf.append(BrandUserClipData.DATA + " TEXT NOT NULL" + ", ");
            createStringBuf.append(getCommonTableCreateString() + ");");

            db.execSQL(createStringBuf.toString());
        }
    }

    /**
     * Defines the column names shared by both tables, and getters that read a column of the
     * cursor's current row by name. Each getter needs its column in the query's projection, since
     * getColumnIndex returns -1 for a column the cursor lacks.
     */
    public static class BaseClipData implements BaseColumns {
        private BaseClipData() {}

        /**
         * SHARE_ID is stored in the column named clip_id and CLIP_ID in the column c_id.
         * getSharedId reads the first and getClipId the second.
         */
        public static final String SHARE_ID = "clip_id";
        public static final String CLIP_ID = "c_id";

        public static final String APP_ID = "app_id";
        public static final String PACKAGE_NAME = "p_name";

        public static final String BRAND = "brand";
        public static final String BRAND_DIS = "brand_dis";
        public static final String RECT_LEFT = "rect_left";
        public static final String RECT_TOP = "rect_top";
        public static final String RECT_WIDTH = "rect_width";
        public static final String RECT_HEIGHT = "rect_height";
        public static final String S3_PATH = "s3_path";
        public static final String SOURCE_URL = "source_url";
        public static final String UPDATED_AT = "updated_at";

        public static final String S3_URL = "s3_url";

        public static final String LANDING_PAGE = "landing_page";

        public static final String SHARED_LIST = "shared_list";

        public static final String SHARING_TEXT = "sharing_text";

        public static final String FETCHED_SHARING_TEXT = "sharingtext_fetched";


        // Keeping the getters here because brand and user cursors can have these call


        public static int getId(Cursor dataSource) {
            return dataSource.getInt(dataSource.getColumnIndex(_ID));
        }

        public static String getSharedId(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(SHARE_ID));
        }

        public static int getAppId(Cursor dataSource) {
            return dataSource.getInt(dataSource.getColumnIndex(APP_ID));
        }

        public static String getPackageName(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(PACKAGE_NAME));
        }

        public static String getBrand(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(BRAND));
        }

        public static String getBrandDisplayName(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(BRAND_DIS));
        }

        public static float getRectLeft(Cursor dataSource) {
            return dataSource.getFloat(dataSource.getColumnIndex(RECT_LEFT));
        }

        public static float getRectTop(Cursor dataSource) {
            return dataSource.getFloat(dataSource.getColumnIndex(RECT_TOP));
        }

        public static float getRectWidth(Cursor dataSource) {
            return dataSource.getFloat(dataSource.getColumnIndex(RECT_WIDTH));
        }

        public static float getRectHeight(Cursor dataSource) {
            return dataSource.getFloat(dataSource.getColumnIndex(RECT_HEIGHT));
        }

        public static String getS3Path(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(S3_PATH));
        }

        public static String getSourceUrl(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(SOURCE_URL));
        }

        public static String getUpdatedAt(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(UPDATED_AT));
        }

        public static String getS3Url(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(S3_URL));
        }

        public static String getLandingPage(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(LANDING_PAGE));
        }

        public static String getSharedList(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(SHARED_LIST));
        }

        public static String getClipId(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(CLIP_ID));
        }

        public static String getSharingText(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(SHARING_TEXT));
        }

        public static int getSharingTextFetched(Cursor dataSource) {
            return dataSource.getInt(dataSource.getColumnIndex(FETCHED_SHARING_TEXT));
        }


    }

    /**
     * Adds the brand_clips table name, its MIME types and content URIs, and five extra columns
     * with their getters.
     */
    public static final class BrandClipData extends BaseClipData {
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.filterer.brand_clips";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.filterer.brand_clips";

        public static final String TABLE_NAME = "brand_clips";
        public static final String DEFAULT_SORT_ORDER = BaseClipData._ID + " ASC";

        /**
         * Built once, when this class is first initialized, from whatever AUTHORITY holds at that
         * moment.
         */
        public static final Uri CONTENT_URI =  Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        /**
         * Ends with a slash so that a row id can be appended to it to form an item URI, for
         * example brand_clips/42.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

        public static final String ACCESS = "access";
        public static final String RECLIP = "reclip";
        public static final String HASHTAGS = "hashtags";
        public static final String USERS = "users";
        public static final String DOMAIN = "domain";

        private BrandClipData() {}


        // BrandClip specific getters
        public static String getAccess(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(ACCESS));
        }

        public static String getDomain(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(DOMAIN));
        }
        public static int getReclipCount(Cursor dataSource) {
            return dataSource.getInt(dataSource.getColumnIndex(RECLIP));
        }


        public static String getHashtags(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(HASHTAGS));
        }

        public static String getUsers(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(USERS));
        }

    }
    /**
     * Adds the brand_user_clips table name, its MIME types and content URIs, and two extra columns
     * with their getters.
     */
    public static final class BrandUserClipData extends BaseClipData {
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.filterer.brand_user_clips";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.filterer.brand_user_clips";

        public static final String TABLE_NAME = "brand_user_clips";
        public static final String DEFAULT_SORT_ORDER = BaseClipData._ID + " ASC";

        public static final Uri CONTENT_URI =  Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

        /**
         * order is a reserved SQL keyword, so the column is named order1 and can appear unquoted
         * in statements.
         */
        public static final String ORDER = "order1";
        public static final String DATA = "data";

        private BrandUserClipData() {}

        // BrandUserClip specific getters
        public static String getOrder(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(ORDER));
        }

        public static String getData(Cursor dataSource) {
            return dataSource.getString(dataSource.getColumnIndex(DATA));
        }

    }
}
