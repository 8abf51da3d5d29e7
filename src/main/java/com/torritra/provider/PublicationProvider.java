package com.torritra.provider;

import android.content.ContentProvider;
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

public class PublicationProvider extends ContentProvider {
    private static final int ISSUES = 1;
    private static final int ISSUE_ID = 2;

    private static final int SUBSCRIPTIONS = 10;
    private static final int SUBSCRIPTION_ID = 20;

    private static final int LINKS = 100;
    private static final int LINK_ID = 200;

	public static final String AUTHORITY = "com.torritra.superflymag1.maz.provider";
    
    /**
     * Issue data definitions
     */
    public static final class IssueData implements BaseColumns {
        private IssueData() {
        }

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/issues");
        
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY
        		+ "/issues/");
        
        /**
         * The name of this table.
         */
        public static final String TABLE_NAME = "issues";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of issues.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.filterer.issues";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * issue.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.filterer.issues";

        /**
         * The default sort order for this table.
         */
        public static final String DEFAULT_SORT_ORDER = "cover_date COLLATE LOCALIZED DESC";

        /**
         * Product Id.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String PRODUCT_ID = BaseColumns._ID;
       
        /**
         * Issue Name
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ISSUE_NAME = "issue_name";
        
        /**
         * Issue Description
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ISSUE_DESCRIPTION = "issue_description";
        
        /**
         * Issue Price
         * <P>
         * Type: REAL
         * </P>
         */
        public static final String ISSUE_PRICE = "issue_price";
        
        /**
         * Last modified
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ISSUE_LAST_MODIFIED = "issue_last_modified";
        
        /**
         * Issue Cover Date
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String COVER_DATE = "cover_date";
        
        /**
         * Base path of the files
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String BASE_PATH = "base_path";
        
        /**
         * URL where the ZIP files are stored
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ISSUELINK_URL = "issuelink_url";
        
        /**
         * Link table last modified
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String LINKS_LAST_MODIFIED = "links_last_modified";
        
        /**
         * Does the issue have a table of contents ?
         * <P>
         * Type: INT
         * </P>
         */
        public static final String TABLE_OF_CONTENTS = "table_of_contents";
        
        /**
         * Page offset 
         * <P>
         * Type: INT
         * </P>
         */
        public static final String PAGE_OFFSET = "page_offset";
        
        /**
         * Does the issue have landscape and portrait images ?
         * <P>
         * Type: INT
         * </P>
         */
        public static final String IS_ISSUE_LANDSCAPE = "is_issue_landscape";
        
        /**
         * Is the issue deleted from the server ?
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ISSUE_DELETED = "issue_deleted";
        
        /**
         * Default clipping url
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DEFAULT_CLIPPING_URL = "default_clipping_url";
        
        /**
         * Default clipping text
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DEFAULT_CLIPPING_TEXT = "default_clipping_text";
        
        /**
         * Is the issue invalid?
         * <P>
         * Type: INT
         * </P>
         */
        public static final String ISSUE_INVALID = "issue_invalid";
        
        /**
         * Resolution Used
         * <P>
         * Type: Text
         * </P>
         */
        public static final String RESOLUTION_USED = "resolution_used";
               
        /**
         * How much of the publication is downloaded ?
         * <P>
         * Type: INT
         * </P>
         */
        public static final String DOWNLOAD_PROGRESS = "download_progress";

        /**
         * How much of the preview is downloaded?
         * <P>
         * Type: INT
         * </P>
         */
        public static final String PREVIEW_PROGRESS = "preview_progress";
        
        /**
         * The issue's purchase status.
         * <P>
         * Type: INT
         * </P>
         */
        public static final String PURCHASE_STATUS = "purchase_status";
        
        /**
         * Last read page.
         * <P>
         * Type: INT
         * </P>
         */
        public static final String LAST_READ_PAGE = "last_read_page";
        
        /**
         * Secondary product Id.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String MAZ_PRODUCT_ID = "maz_product_id";
        
        /**
         * Price string for this issue
         * <P>
         * Type: String
         */
        public static final String ISSUE_LOCALIZED_PRICE = "issue_localized_price";
       
    }
    
    public static final class SubscriptionData implements BaseColumns {
        private SubscriptionData() {
        }

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/subscription");
        
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY
        		+ "/subscription/");
        
        /**
         * The name of this table.
         */
        public static final String TABLE_NAME = "subscription";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of subscriptions.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.filterer.subscription";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * subscription.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.filterer.subscription";

        /**
         * The default sort order for this table.
         */
        public static final String DEFAULT_SORT_ORDER = "_id COLLATE LOCALIZED ASC";

        /**
         * Product Id.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String PRODUCT_ID = BaseColumns._ID;
       
        /**
         * Subscription Price
         * <P>
         * Type: REAL
         * </P>
         */
        public static final String SUBSCRIPTION_PRICE = "subscription_price";
        
        /**
         * Free trial length
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String FREE_TRIAL = "free_trial";
        
        /**
         * Preferred free trial length 
         * <P>
         * Type: INT
         * </P>
         */
        public static final String PREFERRED_FREE_TRIAL = "preferred_free_trial";
        
        /**
         * Subscription Invalid?
         * <P>
         * Type: INT
         * </P>
         */
        public static final String SUBSCRIPTION_INVALID = "subscription_invalid";
        
        /**
         * The subscription's purchase status.
         * <P>
         * Type: INT
         * </P>
         */
        public static final String PURCHASE_STATUS = "purchase_status";
        
        /**
         * Start date of the subscription.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String SUBSCRIPTION_START_DATE = "subscription_start_date";
        
        /**
         * Expiry date of the subscription.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String SUBSCRIPTION_END_DATE = "subscription_end_date";
        
        /**
         * string to indicate a print subscription product
         * field.
         * <P>
         * Type: Text
         * </P>
         */
        public static final String PRODUCT_ID_PRINT_SUB = "print.sub";
        
        /**
         * string to indicate a subscription product is a dummy product 
         * <P>
         * Type: Text
         * </P>
         */
        public static final String DUMMY_SUB_EXTENSION = ".sub";
        
        /**
         * Price string for this sub
         * <P>
         * Type: String
         */
        public static final String SUBSCRIPTION_LOCALIZED_PRICE = "subscription_localized_price";
        
    }
    
    public static final class LinkData implements BaseColumns {
        private LinkData() {
        }

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/links");
        
        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY
        		+ "/links/");
        
        /**
         * The name of this table.
         */
        public static final String TABLE_NAME = "links";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of links.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.filterer.links";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * link.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.filterer.links";

        /**
         * The default sort order for this table.
         */
        public static final String DEFAULT_SORT_ORDER = "product_id COLLATE LOCALIZED DESC, page ASC";

        /**
         * link id.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String LINK_ID = BaseColumns._ID;
       
        /**
         * page that the link appears on
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String PAGE = "page";
        
        /**
         * the left x coordinate of the link
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String LINK_X1 = "link_x1";
        
        /**
         * the top y coordinate of the link
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String LINK_Y1 = "link_y1";
        
        /**
         * the right x coordinate of the link
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String LINK_X2 = "link_x2";
        
        /**
         * the bottom y coordinate of the link
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String LINK_Y2 = "link_y2";
        
        /**
         * height of the link
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String LINK_HEIGHT = "link_height";
        
        /**
         * width of the link
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String LINK_WIDTH = "link_width";
        
        /**
         * url this link references
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String LINK_URL = "link_url";
        
        /**
         * type of link
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String LINK_TYPE = "link_type";
        
        /**
         * last modified date
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String LINK_MODIFIED = "link_modified";
        
        /**
         * creation date
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String LINK_CREATED = "link_created";
        
        /**
         * should this link be triggered automatically
         * <P>
         * Type: INT
         * </P>
         */
        public static final String LINK_AUTO_TRIGGER = "link_auto_trigger";
        
        /**
         * Does the link contents display full screen 
         * <P>
         * Type: INT
         * </P>
         */
        public static final String LINK_FULL_SCREEN = "link_full_screen";
        
        /**
         * Does the link contents display inline
         * <P>
         * Type: INT
         * </P>
         */
        public static final String LINK_INLINE = "link_inline";
        
        /**
         * Does this link have clippings available
         * <P>
         * Type: INT
         * </P>
         */
        public static final String LINK_CLIPPINGS_URL = "link_clippings_url";
        
        /**
         * this is the id of the link that this link triggers. So each link that has
         * trigger_id set to some value a result of that being a link id will when
         * pressed trigger the link identified by trigger_id
         * <P>
         * Type: INT
         * </P>
         */
        public static final String TRIGGER_ID = "trigger_id";
        
        /**
         * this is the url of the link that this link triggers. So each link that has
         * trigger_url set to some value a result of that being a link id will when
         * pressed trigger the link identified by trigger_url
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TRIGGER_URL = "trigger_url";
        
        /**
         * the left x coordinate of the trigger area
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String TRIGGER_X1 = "trigger_x1";
        
        /**
         * the top y coordinate of the trigger area
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String TRIGGER_Y1 = "trigger_y1";
        
        /**
         * the right x coordinate of the trigger area
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String TRIGGER_X2 = "trigger_x2";
        
        /**
         * the bottom y coordinate of the trigger area
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String TRIGGER_Y2 = "trigger_y2";
        
        /**
         * Default clipping text
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String LINK_DEFAULT_CLIPPING_TEXT = "default_clipping_text";
        
        /**
         * Is the link invalid?
         * <P>
         * Type: INT
         * </P>
         */
        public static final String LINK_INVALID = "link_invalid";
        
        /**
         * Product id from which this link is from
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String PRODUCT_ID = "product_id";
                
    }
	
	
	private final UriMatcher mUriMatcher;

	private DatabaseHelper mOpenHelper;
	
	public PublicationProvider() {
		super();
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		mUriMatcher.addURI(AUTHORITY, "issues", ISSUES);
		mUriMatcher.addURI(AUTHORITY, "issues/*", ISSUE_ID);
		
		mUriMatcher.addURI(AUTHORITY, "subscription", SUBSCRIPTIONS);
		mUriMatcher.addURI(AUTHORITY, "subscription/*", SUBSCRIPTION_ID);
		
		mUriMatcher.addURI(AUTHORITY, "links", LINKS);
		mUriMatcher.addURI(AUTHORITY, "links/*", LINK_ID);
		
		
	}
	
	@Override
	public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
	}

	@Override
	synchronized public String getType(Uri uri) {
		 String valueType = null;
	        switch (mUriMatcher.match(uri)) {
	            // directory of issues
	            case ISSUES:
	            	valueType = IssueData.CONTENT_TYPE;
	                break;

	            // single issue 
	            case ISSUE_ID:
	                valueType = IssueData.CONTENT_ITEM_TYPE;
	                break;

	            // directory of subscriptions
	            case SUBSCRIPTIONS:
	            	valueType = SubscriptionData.CONTENT_TYPE;
	                break;
                    
	            // single subscription 
	            case SUBSCRIPTION_ID:
	                valueType = SubscriptionData.CONTENT_ITEM_TYPE;
	                break;
                    
	            // multiple links
	            case LINKS:
	            	valueType = LinkData.CONTENT_TYPE;
	                break;

	            // single link 
	            case LINK_ID:
	                valueType = LinkData.CONTENT_ITEM_TYPE;
	                break;	                
	                
	        }
	        return valueType;
	}

	@Override
	synchronized public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            String orderBy;
            int match = mUriMatcher.match(uri);

            switch (match) {
                case ISSUE_ID:
                    // Each *_ID case adds a filter on the last path segment and then falls through
                    // into the matching directory case, which sets the table and sort order for
                    // both.
                    qb.appendWhere(IssueData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment())));
                case ISSUES:
                    qb.setTables(IssueData.TABLE_NAME);
                    // An empty or null sortOrder falls back to the table's default order. Any
                    // other value is passed through unchanged.
                    if (TextUtils.isEmpty(sortOrder)) {
                        orderBy = IssueData.DEFAULT_SORT_ORDER;
                    } else {
                        orderBy = sortOrder;
                    }
                    break;

                case SUBSCRIPTION_ID:
                    qb.appendWhere(SubscriptionData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment())));
                case SUBSCRIPTIONS:
                    qb.setTables(SubscriptionData.TABLE_NAME);
                    if (TextUtils.isEmpty(sortOrder)) {
                        orderBy = SubscriptionData.DEFAULT_SORT_ORDER;
                    } else {
                        orderBy = sortOrder;
                    }
                    break;
                    
                case LINK_ID:
                    // For links, the last path segment is compared with the product_id column, not
                    // with _id. So "links/X" returns every link belonging to product X, ordered by
                    // page.
                    qb.appendWhere(LinkData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment())));
                case LINKS:
                    qb.setTables(LinkData.TABLE_NAME);
                    if (TextUtils.isEmpty(sortOrder)) {
                        orderBy = LinkData.DEFAULT_SORT_ORDER;
                    } else {
                        orderBy = sortOrder;
                    }
                    break;

                default:
                    return null;
            }

            SQLiteDatabase db = mOpenHelper.getReadableDatabase();

            // The group-by and having arguments are always null.
            Cursor ret = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

            if (ret != null) {
                // The cursor watches the exact URI that was queried, so only a notifyChange on
                // that URI or on an ancestor URI refreshes it.
                ret.setNotificationUri(getContext().getContentResolver(), uri);
            }

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
	}

	@Override
	synchronized public Uri insert(Uri uri, ContentValues values) {
        String tableName;
        Uri ret = Uri.EMPTY;

        try {

            // Both the directory URI and the item URI insert into the same table. The path segment
            // of an item URI is ignored, so the row's key must be supplied in the values.
            switch(mUriMatcher.match(uri)) {
                case ISSUES:
                case ISSUE_ID:
                    tableName = IssueData.TABLE_NAME;
                    break;
                case SUBSCRIPTIONS:
                case SUBSCRIPTION_ID:
                    tableName = SubscriptionData.TABLE_NAME;
                    break;
                case LINKS:
                case LINK_ID:
                    tableName = LinkData.TABLE_NAME;
                    break;
                default:
                    return Uri.EMPTY;
            }

            // Null or empty values are rejected before the database is opened.
            if (	values == null ||
                    values.size() <= 0 ||
                    mOpenHelper.getWritableDatabase().insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE) <= 0)
            {
                return Uri.EMPTY;
            }

            getContext().getContentResolver().notifyChange(uri, null);
            // On success the URI that was passed in is returned, not a URI for the new row.
            // Uri.EMPTY signals that the insert failed or was rejected.
            ret = uri;

        } catch (Exception e) {
            // Exceptions are logged and swallowed, so the caller only sees Uri.EMPTY.
            e.printStackTrace();
        }

        return ret;
	}

	@Override
	synchronized public int delete(Uri uri, String where, String[] whereArgs) {
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            String tableName;
            String finalWhere;
            int count = 0;

            finalWhere = null;
            int match = mUriMatcher.match(uri);

            switch (match) {
                case ISSUE_ID:
                    // The item filter is set here and the case falls through to choose the table.
                    // In the directory cases finalWhere stays null.
                    finalWhere = IssueData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));

                case ISSUES:
                    tableName = IssueData.TABLE_NAME;
                    break;

                case SUBSCRIPTION_ID:
                    finalWhere = SubscriptionData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));

                case SUBSCRIPTIONS:
                    tableName = SubscriptionData.TABLE_NAME;
                    break;
                    
                case LINK_ID:
                    finalWhere = LinkData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));

                case LINKS:
                    tableName = LinkData.TABLE_NAME;
                    break;

                default:
                    return 0;
            }
                // The caller's where clause is wrapped in parentheses and ANDed with the item
                // filter. For example, "links/abc" with where "page=?" becomes product_id='abc'
                // AND (page=?). With a directory URI and a null where, every row in the table is
                // deleted.
                if (where != null){
                    if (finalWhere == null)
                        finalWhere = where;
                    else
                        finalWhere = finalWhere + " AND (" + where + ")";
                }
                count = db.delete(tableName, finalWhere, whereArgs);
                // Observers are notified only when at least one row was actually removed.
                if (count > 0)
                    getContext().getContentResolver().notifyChange(uri, null);
                return count;
        } catch (Exception e) {
            // Errors are reported as zero rows deleted.
            return 0;
        }
	}

	@Override
	synchronized public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            String tableName;
            String finalWhere;
            int count;

            finalWhere = null;
            int match = mUriMatcher.match(uri);

            switch (match) {
                case ISSUE_ID:
                    // This follows the same pattern as delete: the item filter is set first, then
                    // the case falls through to pick the table.
                    finalWhere = IssueData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));

                case ISSUES:
                    tableName = IssueData.TABLE_NAME;
                    break;

                case SUBSCRIPTION_ID:
                    finalWhere = SubscriptionData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
                case SUBSCRIPTIONS:
                    tableName = SubscriptionData.TABLE_NAME;
                    break;
                    
                case LINK_ID:
                    finalWhere = LinkData.PRODUCT_ID + "=" + DatabaseUtils.sqlEscapeString(Uri.decode(uri.getLastPathSegment()));
                case LINKS:
                    tableName = LinkData.TABLE_NAME;
                    break;

                default:
                    return 0;
            }

                // The where clause is combined with the item filter in the same way as in delete.
                // A directory URI with a null where updates every row in the table.
                if (where != null){
                    if (finalWhere == null)
                        finalWhere = where;
                    else
                        finalWhere = finalWhere + " AND (" + where + ")";
                }

                count = db.update(tableName, values, finalWhere, whereArgs);

                if (count > 0)
                    getContext().getContentResolver().notifyChange(uri, null);

                return count;
        } catch (Exception e) {
            // Errors are reported as zero rows updated.
            return 0;
        }
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "publication.db";

		/**
		 * Raising this value triggers onUpgrade on existing installs. Every new schema change
		 * needs a matching case there, and the create methods must also contain the new columns.
		 */
		private static final int DATABASE_VERSION = 6;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Fresh installs build the full current schema directly. The upgrade steps are never
			// run for them.
			createIssueTable(db);
			createSubscriptionTable(db);
            createLinkTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only forward upgrades are handled. A downgrade does nothing here.
            if(newVersion > oldVersion) {

                // each case falls through so that all later migrations are applied too
                switch(oldVersion)
                {
                    // Starting at oldVersion, every later case runs in turn until the break at
                    // version 5. For example, upgrading from 3 applies the steps for 3, 4 and 5.
                    case 1:
                        // Each step sits in its own try block, so a step that fails, for example
                        // because the table or column already exists, does not stop the later
                        // steps. Within one block, however, a failing statement skips the
                        // statements after it.
                        try {
                            createLinkTable(db);
                        } catch (SQLException e) {
                            // the table may already exist
                        }
                    case 2:
                        try {
                            db.execSQL("ALTER TABLE " + SubscriptionData.TABLE_NAME +
                                    " ADD " + SubscriptionData.PREFERRED_FREE_TRIAL + " INTEGER DEFAULT 0 ;");
                            db.execSQL("ALTER TABLE " + SubscriptionData.TABLE_NAME +
                                    " ADD " + SubscriptionData.FREE_TRIAL + " Text ;");

                            // Clearing every issue's links timestamp leaves each issue with an
                            // empty value, which no longer matches any stored modification time.
                            db.execSQL("UPDATE " + IssueData.TABLE_NAME + " SET "+
                                    IssueData.LINKS_LAST_MODIFIED + " = '' ;");


                        } catch (SQLException e) {
                            // the columns may already exist
                        }
                    case 3:
                        try {
                            db.execSQL("ALTER TABLE " + IssueData.TABLE_NAME +
                                    " ADD " + IssueData.DEFAULT_CLIPPING_URL + " TEXT ;");
                            db.execSQL("ALTER TABLE " + IssueData.TABLE_NAME +
                                    " ADD " + IssueData.DEFAULT_CLIPPING_TEXT + " TEXT ;");
                            db.execSQL("ALTER TABLE " + LinkData.TABLE_NAME +
                                    " ADD " + LinkData.LINK_DEFAULT_CLIPPING_TEXT + " TEXT ;");
                        } catch (SQLException e) {
                        }
                    case 4:
                        try {
                            db.execSQL("ALTER TABLE " + IssueData.TABLE_NAME +
                                    " ADD " + IssueData.MAZ_PRODUCT_ID + " TEXT ;");

                        } catch (SQLException e) {
                        }
                    case 5:
                        try {
                            // SQLite requires a non-null default when adding a NOT NULL column to
                            // an existing table, which is why the empty-string default is given.
                            db.execSQL("ALTER TABLE " + IssueData.TABLE_NAME +
                                    " ADD " + IssueData.ISSUE_LOCALIZED_PRICE + " TEXT NOT NULL DEFAULT '';");
                            db.execSQL("ALTER TABLE " + SubscriptionData.TABLE_NAME +
                                    " ADD " + SubscriptionData.SUBSCRIPTION_LOCALIZED_PRICE + " TEXT NOT NULL DEFAULT '';");

                        } catch (SQLException e) {
                        }
                        break;
                    // The current version needs no changes.
                    case 6:
                        break;
                    // Reached only when oldVersion is below 1, since onUpgrade is only called with
                    // oldVersion below DATABASE_VERSION. All data is dropped and the tables are
                    // rebuilt from scratch.
                    default:
                        // Links are dropped first, then subscriptions, then issues, before
                        // onCreate recreates all three.
                        db.execSQL("DROP TABLE IF EXISTS " + LinkData.TABLE_NAME);
                        db.execSQL("DROP TABLE IF EXISTS " + SubscriptionData.TABLE_NAME);
                        db.execSQL("DROP TABLE IF EXISTS " + IssueData.TABLE_NAME);
                        onCreate(db);
                        break;
                }
            }
		}

		private void createIssueTable(SQLiteDatabase db) {
				// product id is the primary key, which is what lets insert with CONFLICT_REPLACE
				// overwrite an existing issue. Every column except the clipping and secondary
				// product id columns is NOT NULL with a default, so inserts may omit them.
				db.execSQL("CREATE TABLE " + IssueData.TABLE_NAME + " ("
						+ IssueData.PRODUCT_ID + " TEXT NOT NULL,"
						+ IssueData.ISSUE_NAME + " TEXT NOT NULL DEFAULT '',"
                        + IssueData.ISSUE_DESCRIPTION + " TEXT NOT NULL DEFAULT '',"
                        + IssueData.ISSUE_PRICE  + " REAL NOT NULL DEFAULT '',"                        
                        + IssueData.ISSUE_LAST_MODIFIED  + " TEXT NOT NULL DEFAULT '',"                        
                        + IssueData.COVER_DATE  + " TEXT NOT NULL DEFAULT '',"
                        + IssueData.BASE_PATH  + " TEXT NOT NULL DEFAULT '',"
                        + IssueData.ISSUELINK_URL  + " TEXT NOT NULL DEFAULT '',"                          
                        + IssueData.LINKS_LAST_MODIFIED  + " TEXT NOT NULL DEFAULT '',"                          
                        + IssueData.TABLE_OF_CONTENTS  + " INTEGER NOT NULL DEFAULT 0,"
                        + IssueData.PAGE_OFFSET  + " INTEGER NOT NULL DEFAULT 0,"                       
                        + IssueData.IS_ISSUE_LANDSCAPE  + " INTEGER NOT NULL DEFAULT 0,"                       
                        + IssueData.ISSUE_DELETED  + " TEXT NOT NULL DEFAULT 'NO',"                     
                        + IssueData.DEFAULT_CLIPPING_URL  + " TEXT ,"                     
                        + IssueData.DEFAULT_CLIPPING_TEXT  + " TEXT ,"                     
                        + IssueData.ISSUE_INVALID  + " INTEGER NOT NULL DEFAULT 0,"                     
                        + IssueData.RESOLUTION_USED  + " TEXT NOT NULL DEFAULT '',"                     
                        + IssueData.DOWNLOAD_PROGRESS  + " INTEGER NOT NULL DEFAULT 0,"
                        + IssueData.PREVIEW_PROGRESS + " INTEGER NOT NULL DEFAULT 0,"                        
                        + IssueData.PURCHASE_STATUS  + " INTEGER NOT NULL DEFAULT 0,"   
                        + IssueData.LAST_READ_PAGE  + " INTEGER NOT NULL DEFAULT 0,"   
                        + IssueData.MAZ_PRODUCT_ID  + " TEXT ,"   
                        + IssueData.ISSUE_LOCALIZED_PRICE + " TEXT NOT NULL DEFAULT '',"
						+ "PRIMARY KEY (" + IssueData.PRODUCT_ID + "),"
						+ "UNIQUE (" + IssueData.PRODUCT_ID+ ")" + ");");
		}

		private void createSubscriptionTable(SQLiteDatabase db) {
			// This table is keyed on the subscription product id as text, which the _id sort order
			// collates as a string.
			db.execSQL("CREATE TABLE " + SubscriptionData.TABLE_NAME + " ("
					+ SubscriptionData.PRODUCT_ID + " TEXT NOT NULL,"
					+ SubscriptionData.SUBSCRIPTION_PRICE + " REAL NOT NULL DEFAULT 0,"
                    + SubscriptionData.FREE_TRIAL + " TEXT ,"
                    + SubscriptionData.PREFERRED_FREE_TRIAL + " INTEGER DEFAULT 0,"
                    + SubscriptionData.SUBSCRIPTION_INVALID + " INTEGER NOT NULL DEFAULT 0,"
                    + SubscriptionData.PURCHASE_STATUS + " INTEGER NOT NULL DEFAULT 0,"
					+ SubscriptionData.SUBSCRIPTION_START_DATE  + " TEXT NOT NULL DEFAULT '',"
					+ SubscriptionData.SUBSCRIPTION_END_DATE  + " TEXT NOT NULL DEFAULT '',"
                    + SubscriptionData.SUBSCRIPTION_LOCALIZED_PRICE + " TEXT NOT NULL DEFAULT '',"
					+ "PRIMARY KEY (" + SubscriptionData.PRODUCT_ID + "),"
					+ "UNIQUE (" + SubscriptionData.PRODUCT_ID+ ")" + ");");
		}

        private void createLinkTable(SQLiteDatabase db) {
            // The key combines the link id with the product id, so the same link id can appear
            // under different products. An insert replaces only a row where both values match.
            db.execSQL("CREATE TABLE " + LinkData.TABLE_NAME + " ("
                    + LinkData.LINK_ID + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.PAGE + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.LINK_X1 + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.LINK_Y1 + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.LINK_X2 + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.LINK_Y2 + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.LINK_HEIGHT + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.LINK_WIDTH + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.LINK_URL + " TEXT NOT NULL DEFAULT '',"
                    + LinkData.LINK_TYPE + " TEXT NOT NULL DEFAULT '',"
                    + LinkData.LINK_MODIFIED + " TEXT NOT NULL DEFAULT '',"
                    + LinkData.LINK_CREATED + " TEXT NOT NULL DEFAULT '',"
                    + LinkData.LINK_AUTO_TRIGGER + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.LINK_FULL_SCREEN + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.LINK_INLINE + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.LINK_CLIPPINGS_URL + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.TRIGGER_ID + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.TRIGGER_URL + " TEXT NOT NULL DEFAULT '',"
                    + LinkData.TRIGGER_X1 + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.TRIGGER_Y1 + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.TRIGGER_X2 + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.TRIGGER_Y2 + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.LINK_DEFAULT_CLIPPING_TEXT + " TEXT ,"
                    + LinkData.LINK_INVALID  + " INTEGER NOT NULL DEFAULT 0,"
                    + LinkData.PRODUCT_ID  + " TEXT NOT NULL DEFAULT '',"
                    + "PRIMARY KEY (" + LinkData.LINK_ID + "," + LinkData.PRODUCT_ID + "),"
                    + "UNIQUE (" + LinkData.LINK_ID + "," + LinkData.PRODUCT_ID + ")" + ");");
        }

	}

}
