package com.torritra.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.torritra.analytics.MAZAnalytics;
import com.torritra.interfaces.OnParseListener;
import com.torritra.parser.IssueFeedHandler;
import com.torritra.provider.PublicationProvider.IssueData;
import com.torritra.provider.PublicationProvider.LinkData;
import com.torritra.provider.PublicationProvider.SubscriptionData;
import com.torritra.res.Res;
import com.torritra.s3helper.S3Downloader;
import com.torritra.s3helper.S3Url;
import com.torritra.util.Utils;
import com.zalnolin.mazsdk.StreamSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * The application: it reads the app's settings from the manifest's meta-data, starts the SDK, loads
 * the publication feed, queues issue downloads from S3 and keeps the purchase, subscription,
 * banner, social, featured-content and push-registration state that the screens read.
 */
public class MagAppZineApp extends Application {

	/**
	 * Purchase state of an issue or subscription row (column purchase_status, default 0).
	 */
	public enum PurchaseStatus {
		NOT_PURCHASED(0), SUCCESSFUL(1);

		public final int value;

		PurchaseStatus(int value) {
			this.value = value;
		}
	}

	// Settings in <meta-data> of <application>.
	private static final String SETTING_FEED_URL = "feed_url";
	private static final String SETTING_S3_ENDPOINT = "s3_endpoint";
	private static final String SETTING_STREAM_API_TOKEN = "stream_api_token";
	private static final String SETTING_STREAM_BRAND = "stream_brand";
	private static final String SETTING_STREAM_DEFAULT_SOURCE_URL = "stream_default_source_url";
	private static final String SETTING_STREAM_ON_STAGING = "stream_on_staging";

	// Vendor backend.
	public static final String ANALYTICS_URL = "http://www.vendor.example/analytics";
	public static final String PRINT_SUBSCRIPTION_URL = "http://www.vendor.example/print_subscription";
	public static final String MEMBERSHIP_URL = "http://www.vendor.example/membership";

	// Publication-level feed elements, kept under their tag names by setSharedPreferences.
	public static final String FEED_PUB_LAST_MODIFIED = "pub-last-modified";
	public static final String FEED_PUBLICATION_ID = "publication-id";
	public static final String FEED_PRINT_SUBSCRIPTION = "print-subscription";
	public static final String FEED_SOCIAL_ITEMS = "storefront-social-items";
	public static final String FEED_FEATURED_URL = "featured-content-url";
	public static final String FEED_FEATURED_TYPE = "featured-content-type";
	public static final String FEED_BANNER_LIST = "bannerlist";

	// The app's own state.
	private static final String KEY_OLD_BANNER_LIST = "old_bannerlist";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_LOGIN_INFO = "login_info";
	private static final String KEY_STREAM_HELP_SHOWN = "stream_help_shown";
	private static final String KEY_UPDATE_LOCALIZED_PRICES = "update_localized_prices";
	private static final String KEY_PRINT_INAPP_DATA = "print_inapp_data";
	private static final String KEY_PRINT_INAPP_PURCHASED = "print_inapp_purchased";

	private static final int DOWNLOAD_THREADS = 3;

	private String mFeedUrl = null;
	private String mS3Endpoint = null;
	private AmazonS3 mS3Client = null;

	private Handler mMainHandler = null;
	/**
	 * One parse at a time: each IssueFeedHandler invalidates and deletes rows for the whole feed.
	 */
	private final ExecutorService mFeedExecutor = Executors.newSingleThreadExecutor();
	private final ExecutorService mDownloadExecutor = Executors.newFixedThreadPool(DOWNLOAD_THREADS);
	private final ExecutorService mNetworkExecutor = Executors.newCachedThreadPool();
	/**
	 * Downloads by URL, so that one file is not fetched twice at once.
	 */
	private final Map<String, S3Downloader> mDownloads = new HashMap<String, S3Downloader>();

	private int mStartedActivities = 0;
	private boolean mActivityPaused = false;
	private long mLastActivityStopTime = 0;

	private PrintSubscription mPrintSubTask = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mMainHandler = new Handler(Looper.getMainLooper());

		Bundle settings = null;
		try {
			settings = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (settings == null) {
			settings = new Bundle();
		}
		mFeedUrl = getSetting(settings, SETTING_FEED_URL);
		mS3Endpoint = getSetting(settings, SETTING_S3_ENDPOINT);

		MAZAnalytics.getInstance().init(this);

		StreamSDK.init(this, getSetting(settings, SETTING_STREAM_API_TOKEN), getSetting(settings, SETTING_STREAM_BRAND),
				getString(Res.string.app_name), Res.drawable.icon, getSetting(settings, SETTING_STREAM_DEFAULT_SOURCE_URL),
				Boolean.parseBoolean(getSetting(settings, SETTING_STREAM_ON_STAGING)));
	}

	private static String getSetting(Bundle settings, String key) {
		Object value = settings.get(key);
		return value == null ? null : String.valueOf(value);
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(getPackageName() + "app", Context.MODE_PRIVATE);
	}

	private SharedPreferences getPublicationPreferences() {
		return getSharedPreferences(getPackageName() + "publication", Context.MODE_PRIVATE);
	}

	private SharedPreferences getPricePreferences() {
		return getSharedPreferences(getPackageName() + "productIdToPrice", Context.MODE_PRIVATE);
	}

	public String getTitle() {
		return getString(Res.string.app_name);
	}

	// ---------------------------------------------------------------------------------------
	// Issue files

	/**
	 * URL of the file called name (without extension) under an issue's base path.
	 */
	public static String makeFileUrlWithoutExt(String basePath, String name) {
		if (basePath == null) {
			basePath = "";
		}
		return basePath.endsWith("/") ? basePath + name : basePath + "/" + name;
	}

	/**
	 * makeFileUrlWithoutExt for the issue row the cursor stands on.
	 */
	public static String getFileUrlWithoutExt(Cursor cursor, String name) {
		return makeFileUrlWithoutExt(cursor.getString(cursor.getColumnIndex(IssueData.BASE_PATH)), name);
	}

	/**
	 * The MAZ product id of an issue: the key prefix of its base path, its folders joined by dots
	 * (http://s3.host/bucket/a/b gives "a.b").
	 */
	public static String constructMAZProductId(String basePath) {
		if (basePath == null) {
			return "";
		}
		String prefix = new S3Url(basePath, null, null, null).getKey(null);
		while (prefix.endsWith("/")) {
			prefix = prefix.substring(0, prefix.length() - 1);
		}
		return prefix.replace('/', '.');
	}

	public synchronized AmazonS3 getS3Client() {
		if (mS3Client == null) {
			// The stand-in S3 takes any key; requests are path style (bucket in the path).
			AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials("stand-in-access-key", "stand-in-secret-key"));
			client.setEndpoint(mS3Endpoint);
			client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
			mS3Client = client;
		}
		return mS3Client;
	}

	/**
	 * Queues the download of the S3 file at url for a product. It returns null when the same file
	 * is already being fetched. The download starts from the main thread's queue, so a caller on
	 * the main thread can set the progress and notification URIs first.
	 *
	 * @param downloadIfModified fetch again only when S3's copy changed since the last download
	 */
	public S3Downloader queueDownload(String url, String productId, String mazProductId, boolean downloadIfModified) {
		synchronized (mDownloads) {
			S3Downloader running = mDownloads.get(url);
			if (running != null && !running.isDone()) {
				return null;
			}
			final S3Downloader downloader = new S3Downloader(this, new S3Url(url, productId, mazProductId, null), downloadIfModified, false);
			mDownloads.put(url, downloader);
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mDownloadExecutor.execute(downloader);
				}
			});
			return downloader;
		}
	}

	/**
	 * Queues the download of an issue's pages (full_pages.zip, or preview_pages.zip for a
	 * preview), with progress in the row's download_progress (or preview_progress) column.
	 */
	public S3Downloader queueIssueDownload(String productId, boolean isPreview) {
		Uri issueUri = Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, productId);
		Cursor cursor = getContentResolver().query(issueUri, null, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			String url = getFileUrlWithoutExt(cursor, isPreview ? "preview_pages" : "full_pages") + ".zip";
			String mazProductId = cursor.getString(cursor.getColumnIndex(IssueData.MAZ_PRODUCT_ID));
			S3Downloader downloader = queueDownload(url, productId, mazProductId, false);
			if (downloader != null) {
				downloader.setProgressUri(issueUri, isPreview ? IssueData.PREVIEW_PROGRESS : IssueData.DOWNLOAD_PROGRESS);
				downloader.setNotificationUri(issueUri);
			}
			return downloader;
		} finally {
			cursor.close();
		}
	}

	public boolean isProductIdAvailable(String productId) {
		Cursor cursor = getContentResolver().query(Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, productId),
				new String[] { IssueData.PRODUCT_ID }, null, null, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * An issue is downloaded once its full pages are downloaded and unzipped.
	 */
	public boolean isIssueDownloaded(String productId) {
		Cursor cursor = getContentResolver().query(Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, productId),
				new String[] { IssueData.DOWNLOAD_PROGRESS }, null, null, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.moveToFirst() && cursor.getInt(0) == S3Downloader.DOWNLOAD_AND_UNZIP_COMPLETE;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The store's price of the issue the cursor stands on, or the feed's price until the store
	 * has given one.
	 */
	public String getIssueLocalizedPriceFromCursor(Cursor cursor) {
		String price = cursor.getString(cursor.getColumnIndex(IssueData.ISSUE_LOCALIZED_PRICE));
		if (price == null || price.isEmpty()) {
			price = cursor.getString(cursor.getColumnIndex(IssueData.ISSUE_PRICE));
		}
		return price;
	}

	// ---------------------------------------------------------------------------------------
	// Purchases and subscriptions

	/**
	 * Records the purchase state of an issue, a subscription or the print in-app product.
	 * A subscription runs from date for the period its id names; an active one unlocks issues.
	 *
	 * @param date when it was bought, in Utils.DATE_FORMAT
	 * @param isRestore true when the store restores an earlier purchase; an issue bought now (or
	 *            free) has the download of its pages queued, a restored one not
	 */
	public void setPurchaseStatus(String productId, PurchaseStatus status, String date, boolean isRestore) {
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(IssueData.PURCHASE_STATUS, status.value);
		if (resolver.update(Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, productId), values, null, null) > 0) {
			if (!isRestore && status == PurchaseStatus.SUCCESSFUL) {
				queueIssueDownload(productId, false);
			}
			return;
		}

		values = new ContentValues();
		values.put(SubscriptionData.PURCHASE_STATUS, status.value);
		values.put(SubscriptionData.SUBSCRIPTION_START_DATE, date);
		values.put(SubscriptionData.SUBSCRIPTION_END_DATE, Utils.addPeriod(date, productId));
		if (resolver.update(Uri.withAppendedPath(SubscriptionData.CONTENT_ID_URI_BASE, productId), values, null, null) > 0) {
			unlockIssues();
			return;
		}

		// Neither an issue nor a subscription: the in-app offer of the print subscription.
		getAppPreferences().edit().putBoolean(KEY_PRINT_INAPP_PURCHASED, status == PurchaseStatus.SUCCESSFUL).commit();
	}

	/**
	 * Selection of the subscriptions that are bought and not expired.
	 */
	private Cursor queryActiveSubscriptions() {
		return getContentResolver().query(SubscriptionData.CONTENT_URI,
				new String[] { SubscriptionData.PRODUCT_ID, SubscriptionData.SUBSCRIPTION_END_DATE },
				SubscriptionData.PURCHASE_STATUS + " = ? AND (" + SubscriptionData.SUBSCRIPTION_END_DATE + " = ? OR "
						+ SubscriptionData.SUBSCRIPTION_END_DATE + " >= ?)",
				new String[] { String.valueOf(PurchaseStatus.SUCCESSFUL.value), "", Utils.getCurrentDate() }, null);
	}

	/**
	 * True when a bought subscription (digital or print) has not expired.
	 */
	public boolean hasSubscriptionPurchased() {
		Cursor cursor = queryActiveSubscriptions();
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Each subscription that is bought and not expired unlocks the issues with a cover date up to
	 * its end.
	 */
	public void unlockIssues() {
		Cursor cursor = queryActiveSubscriptions();
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				String endDate = cursor.getString(1);
				ContentValues values = new ContentValues();
				values.put(IssueData.PURCHASE_STATUS, PurchaseStatus.SUCCESSFUL.value);
				String where = IssueData.PURCHASE_STATUS + " != ?";
				String[] whereArgs = new String[] { String.valueOf(PurchaseStatus.SUCCESSFUL.value) };
				if (endDate != null && !endDate.isEmpty()) {
					where += " AND " + IssueData.COVER_DATE + " <= ?";
					whereArgs = new String[] { whereArgs[0], endDate };
				}
				getContentResolver().update(IssueData.CONTENT_URI, values, where, whereArgs);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Ids of the subscriptions that the last feed listed and that name their period.
	 */
	private List<String> getOfferedSubscriptionIds(boolean preferredFreeTrialOnly) {
		List<String> ids = new ArrayList<String>();
		Set<String> listed = new HashSet<String>();
		for (Object id : getSharedPreferences(getPackageName() + "subscriptionIdList", Context.MODE_PRIVATE).getAll().values()) {
			listed.add(String.valueOf(id));
		}
		Cursor cursor = getContentResolver().query(SubscriptionData.CONTENT_URI,
				new String[] { SubscriptionData.PRODUCT_ID, SubscriptionData.PREFERRED_FREE_TRIAL, SubscriptionData.FREE_TRIAL },
				null, null, SubscriptionData.SUBSCRIPTION_PRICE + " ASC");
		if (cursor == null) {
			return ids;
		}
		try {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				if (!listed.contains(id) || !Utils.isSubscriptionAvailable(id)) {
					continue;
				}
				if (preferredFreeTrialOnly && (cursor.getInt(1) == 0 || cursor.getString(2) == null || cursor.getString(2).isEmpty())) {
					continue;
				}
				ids.add(id);
			}
		} finally {
			cursor.close();
		}
		return ids;
	}

	/**
	 * True when the feed offers a digital subscription.
	 */
	public boolean hasSubscriptions() {
		return !getOfferedSubscriptionIds(false).isEmpty();
	}

	/**
	 * The offered subscription marked as the preferred free trial, or null.
	 */
	public String getFreeTrialSubscriptionProductId() {
		List<String> ids = getOfferedSubscriptionIds(true);
		return ids.isEmpty() ? null : ids.get(0);
	}

	/**
	 * True when the feed offers the print-subscription unlock.
	 */
	public boolean hasPrintSubscription() {
		String value = getPublicationPreferences().getString(FEED_PRINT_SUBSCRIPTION, "");
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
	}

	/**
	 * End date of the print subscription that the subscriber server confirmed, or "".
	 */
	public String getSubscriptionEndDate() {
		Cursor cursor = getContentResolver().query(
				Uri.withAppendedPath(SubscriptionData.CONTENT_ID_URI_BASE, SubscriptionData.PRODUCT_ID_PRINT_SUB),
				new String[] { SubscriptionData.SUBSCRIPTION_END_DATE }, null, null, null);
		if (cursor == null) {
			return "";
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	/**
	 * Records a print subscription that the subscriber server confirmed, as the subscription row
	 * "print.sub" (kept through feed parses), bought from now to endDate.
	 */
	void storePrintSubscription(String endDate) {
		ContentValues values = new ContentValues();
		values.put(SubscriptionData.PRODUCT_ID, SubscriptionData.PRODUCT_ID_PRINT_SUB);
		values.put(SubscriptionData.PURCHASE_STATUS, PurchaseStatus.SUCCESSFUL.value);
		values.put(SubscriptionData.SUBSCRIPTION_START_DATE, Utils.getCurrentDate());
		values.put(SubscriptionData.SUBSCRIPTION_END_DATE, endDate == null ? "" : endDate);
		getContentResolver().insert(SubscriptionData.CONTENT_URI, values);
		unlockIssues();
	}

	public PrintSubscription getPrintSubTask() {
		return mPrintSubTask;
	}

	public void setPrintSubTask(PrintSubscription task) {
		mPrintSubTask = task;
	}

	/**
	 * Keeps (or, with null, drops) the in-app offer that the subscriber server made with a print
	 * subscription result, as JSON text.
	 */
	public void putPrintSubscriptionInAppData(String inAppData) {
		SharedPreferences.Editor editor = getAppPreferences().edit();
		if (inAppData == null) {
			editor.remove(KEY_PRINT_INAPP_DATA);
			editor.remove(KEY_PRINT_INAPP_PURCHASED);
		} else {
			editor.putString(KEY_PRINT_INAPP_DATA, inAppData);
		}
		editor.commit();
	}

	/**
	 * Once the print in-app offer has been bought, sends its data to the subscriber server; both
	 * are dropped when the server accepts it.
	 */
	public void sendPrintInAppPurchaseDataToServer() {
		final String inAppData = getAppPreferences().getString(KEY_PRINT_INAPP_DATA, null);
		if (inAppData == null || !getAppPreferences().getBoolean(KEY_PRINT_INAPP_PURCHASED, false)) {
			return;
		}
		mNetworkExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("inappdata", new JSONObject(inAppData));
					body.put("publisherid", getPublicationId());
					body.put("android", true);
					JSONObject answer = new JSONObject(postJson(PRINT_SUBSCRIPTION_URL, body.toString()));
					if ("success".equalsIgnoreCase(answer.optString("status"))) {
						putPrintSubscriptionInAppData(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The store prices read from the last feed, by product id. The map is the caller's to change.
	 */
	public HashMap<String, String> getProductIdToPriceMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : getPricePreferences().getAll().entrySet()) {
			map.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return map;
	}

	public void setProductIdToPriceMap(HashMap<String, String> map) {
		SharedPreferences.Editor editor = getPricePreferences().edit();
		editor.clear();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	public boolean shouldUpdateLocalizedPrices() {
		return getAppPreferences().getBoolean(KEY_UPDATE_LOCALIZED_PRICES, false);
	}

	public void setShouldUpdateLocalizedPrices(boolean update) {
		getAppPreferences().edit().putBoolean(KEY_UPDATE_LOCALIZED_PRICES, update).commit();
	}

	/**
	 * Keeps the login of a member, or forgets it with null.
	 */
	public void storeLoginInfo(String login) {
		SharedPreferences.Editor editor = getAppPreferences().edit();
		if (login == null) {
			editor.remove(KEY_LOGIN_INFO);
		} else {
			editor.putString(KEY_LOGIN_INFO, login);
		}
		editor.commit();
	}

	// ---------------------------------------------------------------------------------------
	// Publication feed

	/**
	 * Fetches the publication feed and loads it through IssueFeedHandler on a background thread,
	 * then calls the listener on the main thread. A feed that cannot be fetched or read leaves the
	 * stored data as it was, and the listener is not called.
	 */
	public void parseFeed(final OnParseListener listener) {
		mFeedExecutor.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(mFeedUrl).openConnection();
					InputStream in = connection.getInputStream();
					try {
						SAXParserFactory factory = SAXParserFactory.newInstance();
						// IssueFeedHandler reads element local names.
						factory.setNamespaceAware(true);
						SAXParser parser = factory.newSAXParser();
						parser.parse(in, new IssueFeedHandler(MagAppZineApp.this));
					} finally {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				if (listener != null) {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onParseComplete();
						}
					});
				}
			}
		});
	}

	/**
	 * Stores publication-level feed values under their tag names; a null value removes its key.
	 */
	public void setSharedPreferences(HashMap<String, String> values) {
		SharedPreferences.Editor editor = getPublicationPreferences().edit();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getValue() == null) {
				editor.remove(entry.getKey());
			} else {
				editor.putString(entry.getKey(), entry.getValue());
			}
		}
		editor.commit();
	}

	public String getPublicationLastModifiedDate() {
		return getPublicationPreferences().getString(FEED_PUB_LAST_MODIFIED, null);
	}

	public String getPublicationId() {
		return getPublicationPreferences().getString(FEED_PUBLICATION_ID, "");
	}

	/**
	 * "url,name,url,name,..." of the storefront's social links.
	 */
	public String getStoreFrontSocialItems() {
		return getPublicationPreferences().getString(FEED_SOCIAL_ITEMS, "");
	}

	public String getFeaturedWebContentUrl() {
		return getPublicationPreferences().getString(FEED_FEATURED_URL, "");
	}

	/**
	 * "web" or "video".
	 */
	public String getFeaturedWebContentType() {
		return getPublicationPreferences().getString(FEED_FEATURED_TYPE, "");
	}

	/**
	 * Fills the links table for an issue of the feed from the links file at its issuelink_url: a
	 * JSON array of rows, each an object whose names are the links table's columns (_id, page,
	 * link_x1, ..., link_url, link_type, ...; product_id is the issue's). The rows are replaced
	 * only when links_last_modified differs from the stored one. When the file cannot be had, the
	 * issue keeps its stored links_last_modified, so that the next parse tries again.
	 */
	public void updateParsedLinks(ContentValues issueValues) {
		String productId = issueValues.getAsString(IssueData.PRODUCT_ID);
		String linksUrl = issueValues.getAsString(IssueData.ISSUELINK_URL);
		String linksModified = issueValues.getAsString(IssueData.LINKS_LAST_MODIFIED);
		if (productId == null || linksUrl == null || linksUrl.isEmpty()) {
			return;
		}

		Cursor cursor = getContentResolver().query(Uri.withAppendedPath(IssueData.CONTENT_ID_URI_BASE, productId),
				new String[] { IssueData.LINKS_LAST_MODIFIED }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst() && linksModified != null && linksModified.equals(cursor.getString(0))) {
					return;
				}
			} finally {
				cursor.close();
			}
		}

		try {
			Object parsed = new JSONTokener(getText(linksUrl)).nextValue();
			JSONArray rows = parsed instanceof JSONObject ? ((JSONObject) parsed).getJSONArray("links") : (JSONArray) parsed;
			List<ContentValues> links = new ArrayList<ContentValues>();
			for (int i = 0; i < rows.length(); i++) {
				links.add(toLinkValues(rows.getJSONObject(i), productId));
			}
			getContentResolver().delete(LinkData.CONTENT_URI, LinkData.PRODUCT_ID + " = ?", new String[] { productId });
			for (ContentValues link : links) {
				getContentResolver().insert(LinkData.CONTENT_URI, link);
			}
		} catch (Exception e) {
			e.printStackTrace();
			issueValues.remove(IssueData.LINKS_LAST_MODIFIED);
		}
	}

	private static final List<String> LINK_COLUMNS = Arrays.asList(LinkData.LINK_ID, LinkData.PAGE, LinkData.LINK_X1,
			LinkData.LINK_Y1, LinkData.LINK_X2, LinkData.LINK_Y2, LinkData.LINK_HEIGHT, LinkData.LINK_WIDTH,
			LinkData.LINK_URL, LinkData.LINK_TYPE, LinkData.LINK_MODIFIED, LinkData.LINK_CREATED,
			LinkData.LINK_AUTO_TRIGGER, LinkData.LINK_FULL_SCREEN, LinkData.LINK_INLINE, LinkData.LINK_CLIPPINGS_URL,
			LinkData.TRIGGER_ID, LinkData.TRIGGER_URL, LinkData.TRIGGER_X1, LinkData.TRIGGER_Y1, LinkData.TRIGGER_X2,
			LinkData.TRIGGER_Y2, LinkData.LINK_DEFAULT_CLIPPING_TEXT, LinkData.LINK_INVALID);

	private static ContentValues toLinkValues(JSONObject row, String productId) throws Exception {
		ContentValues values = new ContentValues();
		for (String column : LINK_COLUMNS) {
			if (!row.has(column) || row.isNull(column)) {
				continue;
			}
			Object value = row.get(column);
			if (value instanceof Boolean) {
				values.put(column, ((Boolean) value) ? 1 : 0);
			} else if (value instanceof Integer || value instanceof Long) {
				values.put(column, ((Number) value).longValue());
			} else if (value instanceof Number) {
				values.put(column, ((Number) value).doubleValue());
			} else {
				values.put(column, String.valueOf(value));
			}
		}
		values.put(LinkData.PRODUCT_ID, productId);
		return values;
	}

	// ---------------------------------------------------------------------------------------
	// Banners

	private static ArrayList<HashMap<String, String>> parseBannerList(String json) {
		if (json == null || json.isEmpty()) {
			return null;
		}
		return new Gson().fromJson(json, new TypeToken<ArrayList<HashMap<String, String>>>() {
		}.getType());
	}

	/**
	 * The banners of the last feed (maps with asset, modified and url), or null when it had none.
	 */
	public ArrayList<HashMap<String, String>> getBannerList() {
		return parseBannerList(getPublicationPreferences().getString(FEED_BANNER_LIST, null));
	}

	/**
	 * The banners as they were when updateOldBannerList last ran, or null.
	 */
	public ArrayList<HashMap<String, String>> getOldBannerList() {
		return parseBannerList(getAppPreferences().getString(KEY_OLD_BANNER_LIST, null));
	}

	public void updateOldBannerList() {
		getAppPreferences().edit().putString(KEY_OLD_BANNER_LIST, getPublicationPreferences().getString(FEED_BANNER_LIST, null)).commit();
	}

	public void removeBannerFromCache(String url) {
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			MemoryCacheUtil.removeFromCache(url, loader.getMemoryCache());
			DiscCacheUtil.removeFromCache(url, loader.getDiscCache());
		}
	}

	public void downloadAndDisplayImageForView(String url, ImageView view) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoader.getInstance().displayImage(url, view, options);
	}

	// ---------------------------------------------------------------------------------------
	// Activities

	public void onActivityStarted(Activity activity) {
		mStartedActivities++;
		mActivityPaused = false;
	}

	public void onActivityPaused(Activity activity) {
		mActivityPaused = true;
	}

	public void onActivityStopped(Activity activity) {
		if (mStartedActivities > 0) {
			mStartedActivities--;
		}
		mLastActivityStopTime = System.currentTimeMillis();
	}

	public long getLastActivityStopTime() {
		return mLastActivityStopTime;
	}

	/**
	 * True from an activity's start until it pauses or stops.
	 */
	public boolean isAppInForeground() {
		return mStartedActivities > 0 && !mActivityPaused;
	}

	public void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("Ok", null).show();
	}

	public boolean getShouldShowStreamHelp() {
		return !getAppPreferences().getBoolean(KEY_STREAM_HELP_SHOWN, false);
	}

	public void setStreamHelpShown() {
		getAppPreferences().edit().putBoolean(KEY_STREAM_HELP_SHOWN, true).commit();
	}

	// ---------------------------------------------------------------------------------------
	// Push registration

	/**
	 * The stored push registration id, or "" when there is none or a new one is wanted.
	 */
	public String getGooglePlayRegistrationId(boolean forceRegistration) {
		if (forceRegistration) {
			return "";
		}
		return getAppPreferences().getString(KEY_REGISTRATION_ID, "");
	}

	public void storeGoogleRegistrationId(String registrationId) {
		getAppPreferences().edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	/**
	 * Play services are present: push registration goes through the GoogleCloudMessaging
	 * stand-in, which the app carries.
	 */
	public boolean checkPlayServices() {
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Analytics

	/**
	 * Sends each finished file of MAZAnalytics records to the vendor backend on a background
	 * thread, as {"kind":"records","publication_id":..,"file":name,"records":[..]}, and deletes the
	 * files that the backend accepted.
	 */
	public void sendAnalyticsFilesToBackend() {
		mNetworkExecutor.execute(new Runnable() {
			@Override
			public void run() {
				for (File file : MAZAnalytics.getInstance().takeFinishedFiles()) {
					try {
						JSONArray records = new JSONArray();
						BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
						try {
							String line;
							while ((line = reader.readLine()) != null) {
								if (!line.trim().isEmpty()) {
									records.put(new JSONObject(line));
								}
							}
						} finally {
							reader.close();
						}
						JSONObject body = new JSONObject();
						body.put("kind", "records");
						body.put("publication_id", getPublicationId());
						body.put("file", file.getName());
						body.put("records", records);
						postJson(ANALYTICS_URL, body.toString());
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Sends one event to the vendor backend on a background thread, as
	 * {"kind":"event","publication_id":..,"category":title,"action":..,"label":..}.
	 */
	public void logGAEvent(final String action, final String label) {
		mNetworkExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("kind", "event");
					body.put("publication_id", getPublicationId());
					body.put("category", getTitle());
					body.put("action", action);
					body.put("label", label);
					postJson(ANALYTICS_URL, body.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// HTTP

	/**
	 * POSTs a JSON body and returns the answer's body; an HTTP status of 400 or above is an
	 * IOException.
	 */
	public static String postJson(String url, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			return readBody(connection);
		} finally {
			connection.disconnect();
		}
	}

	private static String getText(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			return readBody(connection);
		} finally {
			connection.disconnect();
		}
	}

	private static String readBody(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		if (status >= 400) {
			throw new IOException("HTTP " + status + " from " + connection.getURL());
		}
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int read;
			while ((read = in.read(chunk)) > 0) {
				buffer.write(chunk, 0, read);
			}
			return buffer.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
