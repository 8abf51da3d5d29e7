/*
 * Runs the storefront screen: a grid of issues shown in fragments, a rotating banner strip, and
 * buttons for digital, free-trial and print subscriptions plus a social-links popup. onStart
 * re-parses the feed; onParseComplete then rebuilds the banners and calls updateStoreUi, which
 * decides which buttons show and may launch stream help or featured content. Each dialog keeps a
 * shown flag and its form text in fields. onSaveInstanceState writes these and onCreate reads them
 * to reopen the dialog. Deep links from intents or banner taps open a downloaded issue in the
 * reader, or offer to download or buy it.
 */
package com.torritra.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.conversiontracking.GoogleConversionPing;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torritra.analytics.MAZAnalytics;
import com.torritra.imageloader.ImageCache;
import com.torritra.imageloader.ImageFetcher;
import com.torritra.imageloader.ImageResizer;
import com.torritra.interfaces.OnParseListener;
import com.torritra.interfaces.OnPurchaseListener;
import com.torritra.provider.PublicationProvider;
import com.torritra.reader.MazReader;
import com.torritra.res.Res;
import com.torritra.s3helper.S3Downloader;
import com.torritra.s3helper.S3Url;
import com.torritra.util.MiscUtils;
import com.torritra.util.Utils;
import com.torritra.views.CustomButton;
import com.torritra.views.CustomTextView;
import com.zalnolin.mazsdk.ClipMetaDataProvider;
import com.zalnolin.mazsdk.StreamSDK;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as listener for the tab RadioGroup, its own buttons, purchase results, feed parsing and
 * the print subscription task. These callbacks all end in either updateStoreUi or the progress
 * dialog.
 */
public class PublicationGridActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener, OnClickListener,
		OnPurchaseListener, OnParseListener,
		PrintSubscription.OnPrintSubscriptionListener {

	/**
	 * Store buttons whose visibility and click listeners are switched by updateStoreUi and
	 * showMessageDialog. A hidden button also loses its listener, so it cannot fire while gone.
	 */
	private CustomButton printsubscription, subscribeFor, freetrialsubscription;
	/**
	 * Progress dialog shown while a PrintSubscription task runs. showProgressDialog creates a new
	 * one on each call, and only the most recent one is dismissed.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * True while the print subscription dialog is open. It is saved under IS_TAB_VISIBLE, and
	 * onCreate uses it to reopen that dialog.
	 */
	boolean mIs_tab_visible = false;
	/**
	 * Plain copies of the print form's text. They are refreshed from the EditTexts in
	 * onSaveInstanceState, and from mSaveit when the dialog is rebuilt.
	 */
	public String mAccount_no = "", mEmail = "", mZip_code = "",
			mFirst_name = "", mLast_name = "", mAddress_1 = "",
			mAddress_2 = "", mCityStr = "";
	public String mLogin = "", mLogin_Password = "";

	/**
	 * EditTexts of the print subscription dialog. They are rebound every time that dialog is
	 * inflated, so they refer only to the newest dialog. They stay null until that dialog has been
	 * shown once.
	 */
	EditText mAccount_num, mEmail_id, mZipCode, mFirstname, mLastname,
			mAddress1, mAddress2, mCity, mState_edit;
	private AlertDialog mMessageAlert;
	/**
	 * Arguments of the last showMessageDialog call. They are kept so onSaveInstanceState can put
	 * them in mSaveit and the dialog can be rebuilt after recreation.
	 */
	private String mDialogtitle, mDilaogMessage, mDialogUrlToShowOnOkClick;
	private boolean mDialogIsInAppPurchaseMessage;
	private CustomTextView activeDigitalsubs;
	/**
	 * mSendinfo collects the subscriber fields of whichever login path the user takes. mInfo wraps
	 * it with the publisher id and a platform flag, forming the payload for PrintSubscription.
	 * Both are replaced with empty objects each time the print dialog opens.
	 */
	JSONObject mInfo, mSendinfo;
	EditText mLogin_id, mPassword;
	public String mState;
	/**
	 * Shared by the digital and the print subscription dialogs and holds whichever was built last.
	 * onSaveInstanceState, onStop, onPurchaseComplete, showMessageDialog and loadIssueCovers all
	 * act on it.
	 */
	private AlertDialog alertDialog;
	private static final String LOGIN_ID = "login";
	private static final String LOGIN_PASSWORD = "password";
	Button mButton;
	private boolean mMessagedialogShown = false;
	private boolean mPrintSubscriptionShown = false;

	/**
	 * Request code for the settings screen and for the legal web pages. onActivityResult acts only
	 * on results that carry it.
	 */
	private static final int REQUEST_CODE = 1001;

	/**
	 * Boolean extras read from the settings screen's result in onActivityResult. A restore request
	 * is checked first and takes precedence over logout.
	 */
	public static final String LOGOUT_USER = "logout_user";
	public static final String RESTORE_PURCHASES = "restore_purchases";
	/**
	 * Extra set to true on intents to the web and video screens when they show featured content.
	 */
	public static final String IS_FEATURED_CONTENT = "is_featured";
	/**
	 * Extra read in onStart. It is reset to false on the intent, so later starts fall back to the
	 * elapsed-time rule.
	 */
	public static final String IS_HOMESCREEN_LAUNCH = "is_home_launch";

	private static final String VALIDATED_PURCHASES_ON_START = "validated_purchases_on_start";

	private static final String SUBSCRIPTION_SHOWN = "subscription_shown";
	private static final String PRINT_SUBSCRIPTION_SHOWN = "print_subscription_shown";
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String MESSAGE_DIALOG_SHOWN = "message_dialog_shown";

	private static final String DIALOG_TITLE = "TITLE";
	private static final String DIALOG_MESSAGE = "MESSAGE";
	private static final String DIALOG_URLMESSAGE = "URLMESSAGE";
	private static final String DIALOG_INAPPMESSAGE = "INAPPMESSAGE";
	private GoogleCloudMessaging mGcm;

	private static final String SELECTED_TAB = "selected_tab";
	/**
	 * Checked button id of the action bar RadioGroup; 0 means nothing has been checked yet.
	 */
	private int mSelectedTab = 0;
	private static final String SELECTED_PRINTSUB_TAB = "selected_printsub_tab";
	/**
	 * Index of the print dialog tab last selected; -1 means none. The print dialog's dismiss
	 * listener resets it to -1.
	 */
	private int mSelectedPrintSubTab = -1;

	private boolean mSubscriptionShown = false;

	private static final String SOCIAL_POPUP_SHOWN = "social_popup_shown";
	private boolean mSocialPopupShown = false;
	/**
	 * Created by showSocialPopup and set to null on a later main-thread message after dismissal.
	 * Callers check mSocialPopupShown before touching it.
	 */
	private PopupWindow mSocialPopupWindow;

	/**
	 * Set once the first feed parse after creation completes. It is saved in the instance state,
	 * so a recreated activity keeps it.
	 */
	private boolean mValidatedPurchasesOnStart = false;
	private ImageFetcher mImageFetcher = null;
	private boolean mIsMobileDevice = false;

	/**
	 * Set in onStart. updateStoreUi clears it after launching featured content while the app is in
	 * the foreground, or after showing stream help.
	 */
	private boolean mShowFeaturedContent = false;
	/**
	 * Limits stream help to at most once per activity instance, in addition to the app-wide check
	 * in updateStoreUi.
	 */
	private boolean mShowStreamHelp = true;
	private Animation mSlide_in_right, mSlide_out_left;
	/**
	 * Minimum horizontal travel, in pixels, for a banner swipe. onCreate derives it from 30 dp.
	 */
	private int mSwipeTreshold = 0;
	private GestureDetector mGestureDetector;
	/**
	 * X position of the last ACTION_DOWN on the banner flipper. ACTION_UP compares against it to
	 * decide the swipe direction.
	 */
	private float mLastX;
	/**
	 * mSaveit carries the print form text and the message dialog arguments across recreation as a
	 * nested bundle. mSavedInstance keeps the whole restored state so the print button can pass it
	 * on.
	 */
	Bundle mSaveit, mSavedInstance;

	private String mGcmRegId;
	private static final String IS_TAB_VISIBLE = "is_tab_visible";
	/**
	 * Key under which the nested mSaveit bundle is stored in the activity state. The keys that
	 * follow name the entries inside that bundle.
	 */
	private static final String SAVEIT = "saveit";
	private static final String ACCOUNT_NUM = "account_no";
	private static final String ADDRESS1 = "address_1";
	private static final String ADDRESS2 = "address_2";
	private static final String EMAIL_ID = "email";
	private static final String ZIP_CODE = "zip_code";
	private static final String FIRST_NAME = "first_name";
	private static final String LAST_NAME = "last_name";
	private static final String CITY = "City";
	private static final String STATE = "state";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		String conversionId = "";
		String conversionLabel = "";

		Boolean isrepeatableConversion = false;

		if (!conversionId.isEmpty()) {
			if (!conversionLabel.isEmpty()) {
				GoogleConversionPing.recordConversionPing(getApplicationContext(), conversionId, conversionLabel, "1",
						isrepeatableConversion);
			}
		}

		// Converts 30 dp to pixels for the swipe threshold. On a screen with density 2.0 this
		// gives 60 px; the int cast drops any fraction.
		mSwipeTreshold = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
						.getDisplayMetrics());
		// Writes the settings XML defaults into the shared preferences only on first use, since
		// readAgain is false; values already stored are left alone.
		PreferenceManager.setDefaultValues(this, Res.xml.settings, false);

		// Clears ViewConfiguration's private permanent-menu-key flag by reflection, so the action
		// bar shows its overflow button even on devices with a hardware menu key. If the field is
		// missing or inaccessible, the exception is printed and startup continues.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		setContentView(Res.layout.activity_publication_grid_view);

		// getActionBar is dereferenced without a check, so the theme must supply an action bar.
		// The custom view replaces the title and home icon.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// Obtained before any grid fragment is created, because onCheckedChanged and
		// displayIssueList hand this fetcher to every new fragment.
		mImageFetcher = findOrCreateImageFetcher(getSupportFragmentManager());
		
		mIsMobileDevice = Utils.isMobileDevice(this);

		// Phones get a logo and a single all-issues grid. Larger screens get tabs, and each check
		// swaps grid fragments via onCheckedChanged.
		if (mIsMobileDevice) {
			actionBar.setCustomView(Res.layout.actionbar_logo);
		} else {
			actionBar.setCustomView(Res.layout.actionbar_tabs);
			final RadioGroup rg = (RadioGroup) actionBar.getCustomView()
					.findViewById(Res.id.tabs);
			rg.setOnCheckedChangeListener(this);
			// Checking a button fires onCheckedChanged, which adds or reattaches the grid fragment
			// for that tab.
			rg.check(mSelectedTab == 0 ? Res.id.issues_all : mSelectedTab);
		}

		// These views must exist in the layout, because updateStoreUi and showMessageDialog use
		// them without null checks.
		printsubscription = (CustomButton) findViewById(Res.id.printsubscribe);
		freetrialsubscription = (CustomButton) findViewById(Res.id.freetrialsubscribe);
		subscribeFor = (CustomButton) findViewById(Res.id.subscribeFor);
		activeDigitalsubs = (CustomTextView) findViewById(Res.id.active_digital_subscription);
		findViewById(Res.id.gotoWeb).setOnClickListener(this);

		printsubscription.setText(getResources().getString(
				Res.string.print_subscription_label));
		freetrialsubscription.setText(getResources().getString(
				Res.string.freetrial_subscription_label));
		freetrialsubscription.setOnClickListener(this);
		subscribeFor.setText(getResources().getString(
				Res.string.digital_subscription_label));
		subscribeFor.setOnClickListener(this);

		// Restores the dialog flags and form data. The reopen calls below read these fields, so
		// they must be set first.
		if (savedInstanceState != null) {
			mSelectedTab = savedInstanceState.getInt(SELECTED_TAB);
			mSubscriptionShown = savedInstanceState.getBoolean(
					SUBSCRIPTION_SHOWN, false);
			mPrintSubscriptionShown = savedInstanceState.getBoolean(
					PRINT_SUBSCRIPTION_SHOWN, false);
			mMessagedialogShown = savedInstanceState.getBoolean(
					MESSAGE_DIALOG_SHOWN, false);
			mValidatedPurchasesOnStart = savedInstanceState.getBoolean(
					VALIDATED_PURCHASES_ON_START, false);

			mSelectedPrintSubTab = savedInstanceState
					.getInt(SELECTED_PRINTSUB_TAB);
			mSocialPopupShown = savedInstanceState.getBoolean(
					SOCIAL_POPUP_SHOWN, false);
			mIs_tab_visible = savedInstanceState.getBoolean(IS_TAB_VISIBLE,
					false);
			mSaveit = savedInstanceState.getBundle(SAVEIT);

			// The print dialog takes precedence; the social popup is reopened only when no print
			// dialog was showing.
			if ((mIs_tab_visible || mPrintSubscriptionShown)) {
				showPrintSubscriptionDialog(savedInstanceState);
			} else if (mSocialPopupShown) {
				showSocialPopup();
			}
			mSavedInstance = savedInstanceState;

		} else {
			// A fresh empty bundle makes the print dialog look up every field key, get null, and
			// show it as empty text.
			mSaveit = new Bundle();
		}

		// Reopens the digital subscription dialog after recreation. If the device is offline and
		// the app has no subscriptions, it shows an offline alert and clears the flag instead.
		if (mSubscriptionShown) {
			if (((!MiscUtils.checkConnection(this)) & (!getTheApp().hasSubscriptions()))) {
				getTheApp().showAlert(
				this,
				getResources().getString(Res.string.offline_title),
				getResources().getString(Res.string.offline_message));				
				mSubscriptionShown = false;
			} else {
				showSubscriptionDialog();
			}
			
		}

		// Phones are locked to portrait and get the all-issues fragment directly, since they have
		// no tab group.
		if (mIsMobileDevice) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			displayIssueList();
		}

		mSlide_in_right = AnimationUtils.loadAnimation(this, Res.anim.in_from_right);
		mSlide_out_left = AnimationUtils.loadAnimation(this, Res.anim.out_to_left);
		// Sends the launching intent through the same deep-link handling used for intents that
		// arrive later.
		onNewIntent(getIntent());
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		handleCustomIntentScheme(intent);
	}
	
	/**
	 * Handles view intents with the app's custom scheme and reader host, carrying issue_id and
	 * issue_page query parameters. It returns false when the intent does not match, a parameter is
	 * missing, the product is unknown, or the issue row cannot be read. It returns true after
	 * showing the download prompt, or after trying to open the reader.
	 */
	private boolean handleCustomIntentScheme(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getScheme().equals("superflymag")) {
			Uri data = intent.getData();
			if (data.getHost().equals("mazreader")) {
				String issue_id = data.getQueryParameter("issue_id");
				String issue_page = data.getQueryParameter("issue_page");
				// Ids containing the magappzine form are rewritten before lookup; for example,
				// com.magappzine.x.issue1 becomes com.torritra.x.issue1.
				if (issue_id != null && issue_id.contains("com.magappzine")) {
			    	issue_id = issue_id.replace(".magappzine.", ".maz.");
			    }
				
				MagAppZineApp theApp = (MagAppZineApp)getApplicationContext();
				// Both parameters are required. An id the app does not know is ignored rather than
				// prompting the user.
				if (issue_id == null || issue_page == null || (!theApp.isProductIdAvailable(issue_id))) {
					return false;
				}
				
				// Not-downloaded branch: reads the issue row, builds the zip URL of its full
				// pages, and chooses between a download prompt and a purchase prompt.
				if (theApp.isIssueDownloaded(issue_id) == false) {
					final String productId = issue_id;
					Uri dburi = Uri.withAppendedPath(
							PublicationProvider.IssueData.CONTENT_ID_URI_BASE,
							productId);

					Cursor cursor = getApplicationContext()
							.getContentResolver()
							.query(dburi, null, null, null, null);

					if (cursor == null) {
						return false;
					}

					if (!cursor.moveToFirst()) {
						cursor.close();
						return false;
					}

					final String basePath = cursor.getString(cursor.getColumnIndex("base_path"));
					// The zip URL is the full_pages file URL with .zip appended. The downloaded
					// branch below uses the same construction to find the local copy.
					final String url = MagAppZineApp.makeFileUrlWithoutExt(basePath, "full_pages") + ".zip";
					
					String issuePrice = cursor.getString(cursor.getColumnIndex("issue_price"));
					// A price string of exactly 0 marks the issue as free.
					final boolean isFree = "0".equalsIgnoreCase(issuePrice);
					int purchaseStatus = cursor.getInt(cursor.getColumnIndex("purchase_status"));
					// Purchased means the stored status equals the SUCCESSFUL value; any other
					// status still requires a purchase.
					final boolean purchased = (purchaseStatus == MagAppZineApp.PurchaseStatus.SUCCESSFUL.value);

					String titleString = cursor.getString(cursor.getColumnIndex("issue_name"));
					String message = null;
					String okButtonStr = null;
					if (isFree || purchased) {
						message = titleString + " has not been downloaded. Do you want to download it now?";
						okButtonStr = "Download";
					}
					else {
						// Issue is neither free nor already purchased. We need to make a purchase.
						String issueLocalizedPrice = theApp.getIssueLocalizedPriceFromCursor(cursor);
						message = titleString + " has not been downloaded. Do you want to purchase it for " + issueLocalizedPrice + " and download it now?";
						okButtonStr = "Purchase";
					}
					cursor.close();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle("Need To Download Content");
	 
					// set dialog message
					alertDialogBuilder
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(okButtonStr,new DialogInterface.OnClickListener() {
							// The final copies productId, isFree, purchased and url are captured
							// for this handler, so the choice made when the prompt was built is
							// the one acted on.
							public void onClick(DialogInterface dialog, int id) {
								doIssueDownload(productId, isFree, purchased, url);
							}
					      })
						.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, just close
								// the dialog box and do nothing
								dialog.cancel();
							}
						});
					// create alert dialog
					AlertDialog downloadDialog = alertDialogBuilder.create();
	 
					// show it
					downloadDialog.show();
					
					// Returning true tells callers such as banner taps that the link was handled,
					// even though the download starts only if the user confirms.
					return true;
				}
				
				// Downloaded branch: the local page directory is the parent folder of the zip's
				// local file name, and its thumbs subfolder holds the thumbnails passed to the
				// reader.
				Uri dburi = Uri.withAppendedPath(
						PublicationProvider.IssueData.CONTENT_ID_URI_BASE,
						issue_id);

				Cursor cursor = getApplicationContext()
						.getContentResolver()
						.query(dburi, null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					String pagesPath = new File(new S3Url(MagAppZineApp.makeFileUrlWithoutExt(cursor.getString(cursor.getColumnIndex("base_path")), "full_pages") + ".zip", issue_id, cursor.getString(cursor.getColumnIndex("maz_product_id")), null).getLocalFileName(getApplicationContext())).getParent();
					
					Intent readerIntent = new Intent();
					// NEW_TASK is required because the reader is started through the application
					// context rather than this activity.
					readerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					readerIntent.setClass(getApplicationContext(), MazReader.class);
					
					readerIntent.putStringArrayListExtra("pages_extra", IssueGridAdapter.getPages(new File(pagesPath)));
					readerIntent.putStringArrayListExtra("thumbs_extra", IssueGridAdapter.getPages(new File(pagesPath + "/thumbs")));
					readerIntent.putExtra("extra_title", cursor.getString(cursor.getColumnIndex("issue_name")));
					readerIntent.putExtra("product_id_extra", issue_id);
					readerIntent.putExtra("is_preview_extra", false);
					readerIntent.putExtra("is_issue_landscape_extra", cursor.getInt(cursor.getColumnIndex("is_issue_landscape")) != 0);
					// issue_page, parsed as an int, becomes the last-read page extra, so the
					// reader opens on that page; one that is no number leaves it at 0.
					int pageNum = 0;
					try {
						pageNum = Integer.parseInt(issue_page);
					} catch (NumberFormatException e) {
					}
					readerIntent.putExtra("last_read_page_extra", pageNum);
					readerIntent.putExtra("page_offset_extra", cursor.getInt(cursor.getColumnIndex("page_offset")));
					readerIntent.putExtra("toc_page_extra", cursor.getInt(cursor.getColumnIndex("table_of_contents")));
					readerIntent.putExtra("gotosource_extra", true);
					theApp.startActivity(readerIntent);
				}
				if (cursor != null) {
					cursor.close();
				}

				return true;
			}
		}
		return false;
	}
	
	/**
	 * Acts on the user's confirmation from the deep-link prompt and returns silently when offline.
	 * Unpaid issues go to makePurchase as a non-subscription. Free issues are marked purchased
	 * with today's date. Issues already bought are queued for download, with progress written to
	 * the issue row's download_progress column.
	 */
	private void doIssueDownload(String productId, boolean isFree, boolean purchased, String zipUrl) {
		boolean netwotkAvailable = MiscUtils.checkConnection(this);

		if (netwotkAvailable == false) {
			return;
		}
		
		if (isFree == false && purchased == false) { // Issue is neither free nor already purchased.
			// Make a purchase.
			makePurchase(productId, false);
		} else if (isFree) {
			getTheApp().setPurchaseStatus(productId, MagAppZineApp.PurchaseStatus.SUCCESSFUL, Utils.getCurrentDate(), false);
		} else { // Issue is not free but already purchased.
			Uri dburi = Uri.withAppendedPath(
					PublicationProvider.IssueData.CONTENT_ID_URI_BASE,
					productId);

			// queueDownload may return null; in that case no progress or notification URI is
			// attached.
			S3Downloader downloader = getTheApp().queueDownload(zipUrl, productId, null, false);
			if (downloader != null) {
				downloader.setProgressUri(dburi, "download_progress");
				downloader.setNotificationUri(dburi);
			}
		}
	}
	
	/**
	 * Each start re-parses the feed when online and refreshes the store buttons at once with
	 * current data. It then closes open analytics sessions and uploads their files, registers for
	 * push messages if needed, and decides whether featured content should appear.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		MagAppZineApp theApp = getTheApp();
		theApp.onActivityStarted(this);

		boolean connected = MiscUtils.checkConnection(this);

		// Re-parse the feed when activity starts
		if (connected) {
			// parseFeed reports back through onParseComplete, which refreshes the store again with
			// the parsed data.
			theApp.parseFeed(this);
		}
		updateStoreUi();

		// Sending Analytics files to backend
		List<MAZAnalytics.SessionType> sessionsToEnd = Arrays.asList(MAZAnalytics.SessionType.kReaderSession, MAZAnalytics.SessionType.kPageSession, MAZAnalytics.SessionType.kAudioSession, MAZAnalytics.SessionType.kWebSession, MAZAnalytics.SessionType.kVideoSession);
		// Ends the reader, page, audio, web and video session types before the analytics files are
		// sent.
		MAZAnalytics.getInstance().endAllSessions(sessionsToEnd);
		getTheApp().sendAnalyticsFilesToBackend();

		// Registration runs only when no id is stored, Play Services are available and the device
		// is online. forceRegistration is fixed at false here.
		boolean forceRegistration = false; 
		mGcmRegId = getTheApp().getGooglePlayRegistrationId(forceRegistration);
		if ((mGcmRegId.isEmpty() || forceRegistration) && getTheApp().checkPlayServices() && MiscUtils.checkConnection(this)) {
			mGcm = GoogleCloudMessaging.getInstance(this);

			registerInBackground(mGcmRegId);
		}
		
		Bundle extrasFromMain = getIntent().getExtras();
		// A home-screen launch shows featured content once. The extra is cleared so later starts
		// use the timer rule instead.
		if (extrasFromMain != null && extrasFromMain.containsKey(IS_HOMESCREEN_LAUNCH) && extrasFromMain.getBoolean(IS_HOMESCREEN_LAUNCH)) {
			getIntent().putExtra(IS_HOMESCREEN_LAUNCH, false);
			mShowFeaturedContent = true;
		} else {
			Time currentTime = new Time();
			currentTime.setToNow();
			long currentTimeInMillis = currentTime.toMillis(false);
			// Otherwise featured content appears again only after more than 70000 ms since the app
			// last recorded an activity stop. For example, a stop at 1,000,000 and a start at
			// 1,065,000 gives 65,000, so nothing is shown.
			if ((currentTimeInMillis - theApp.getLastActivityStopTime()) > 70000) {
				mShowFeaturedContent = true;
			}
		}
	}

	/**
	 * Closes the subscription, message and progress dialogs and the social popup before stopping.
	 * The dismiss listeners of the dialogs and the popup clear their matching shown flags.
	 */
	@Override
	protected void onStop() {
		getTheApp().onActivityStopped(this);
		if((alertDialog!=null) && (alertDialog.isShowing())){
			alertDialog.cancel();
		}
		
		if((mMessageAlert!=null) && (mMessageAlert.isShowing())){
			mMessageAlert.cancel();
		}
		if((mProgressDialog!=null) && (mProgressDialog.isShowing()))
		{
			mProgressDialog.cancel();
		}
		// The flag guards the popup reference, which is non-null only while a popup exists.
		if (mSocialPopupShown) {
			if (mSocialPopupWindow.isShowing()) {
				mSocialPopupWindow.dismiss();
			}
		}

		super.onStop();
	}

	/**
	 * Stops banner auto-flipping while paused, and onResume restarts it. The flipper may be absent
	 * from the current layout, hence the null checks.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getTheApp().onActivityPaused(this);
		final ViewFlipper viewFlipper = (ViewFlipper) findViewById(Res.id.view_flipper);
		if (viewFlipper != null) {
			viewFlipper.stopFlipping();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		final ViewFlipper viewFlipper = (ViewFlipper) findViewById(Res.id.view_flipper);
		if (viewFlipper != null) {
			viewFlipper.startFlipping();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(Res.menu.main_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Settings opens with REQUEST_CODE so its result can request a restore or a logout. The clip
	 * items use the base class's createClip and showStreamView, and all other items fall through
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		boolean retval = true;
		
		int itemId = item.getItemId();
		if (itemId == Res.id.menu_settings) {
			startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_CODE);
		} else if (itemId == Res.id.menu_clip_scissor) {
			retval = super.createClip(null);
		} else if (itemId == Res.id.menu_clip_streampanel) {
			retval = super.showStreamView();
		}
		else {
			retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}

	/**
	 * Acts only on a successful settings result with data. A restore request wins over logout.
	 * Logout clears the stored login info and returns to the login screen, finishing this
	 * activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					boolean performRestorePurchases = data.getBooleanExtra(RESTORE_PURCHASES, false);
					if (performRestorePurchases) {
						restorePurchases(this);
					} else {
						boolean has_user_logged_out = data.getBooleanExtra(LOGOUT_USER, false);
						if (has_user_logged_out) {
							getTheApp().storeLoginInfo(null);
							launchLoginScreen(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Always saves the tab, the dialog flags and the validation state. Form text, message dialog
	 * arguments and the tab-visible flag are written only while alertDialog is showing; otherwise
	 * onCreate reads them back as false and null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);

		if (icicle != null) {
			icicle.putInt(SELECTED_TAB, mSelectedTab);
			icicle.putBoolean(SUBSCRIPTION_SHOWN, mSubscriptionShown);
			icicle.putBoolean(PRINT_SUBSCRIPTION_SHOWN, mPrintSubscriptionShown);
			icicle.putBoolean(VALIDATED_PURCHASES_ON_START,	mValidatedPurchasesOnStart);
			icicle.putInt(SELECTED_PRINTSUB_TAB, mSelectedPrintSubTab);
			icicle.putBoolean(MESSAGE_DIALOG_SHOWN, mMessagedialogShown);
			icicle.putBoolean(SOCIAL_POPUP_SHOWN, mSocialPopupShown);

			// CODE TO STORE THE ENTERED INFORMATION ABOUT NAME, ADDRESS, ETC.
			// else they will lose the field when the dialog reappears!!

			if (alertDialog != null) {
				// alertDialog may be the digital subscription dialog here. In that case the form
				// fields are those of an earlier print dialog, or null and skipped.
				if (alertDialog.isShowing())
				{

					if (mSaveit == null) {
						mSaveit = new Bundle();
					}
					if (mAddress1 != null) {
						mAddress_1 = mAddress1.getText().toString();
						mSaveit.putString(ADDRESS1, mAddress_1);
					}
					if (mAddress2 != null) {
						mAddress_2 = mAddress2.getText().toString();
						mSaveit.putString(ADDRESS2, mAddress_2);
					}
					if (mAccount_num != null) {
						mAccount_no = mAccount_num.getText().toString();
						mSaveit.putString(ACCOUNT_NUM, mAccount_no);
					}
					if (mZipCode != null) {
						mZip_code = mZipCode.getText().toString();
						mSaveit.putString(ZIP_CODE, mZip_code);
					}
					if (mEmail_id != null) {
						mEmail = mEmail_id.getText().toString();
						mSaveit.putString(EMAIL_ID, mEmail);
					}
					if (mLogin_id != null) {
						mLogin = mLogin_id.getText().toString();
						mSaveit.putString(LOGIN_ID, mLogin);
					}
					if (mPassword != null) {
						mLogin_Password = mPassword.getText().toString();
						mSaveit.putString(LOGIN_PASSWORD, mLogin_Password);
					}
					if (mFirstname != null) {
						mFirst_name = mFirstname.getText().toString();
						mSaveit.putString(FIRST_NAME, mFirst_name);
					}
					if (mLastname != null) {
						mLast_name = mLastname.getText().toString();
						mSaveit.putString(LAST_NAME, mLast_name);
					}
					if (mCity != null) {
						mCityStr = mCity.getText().toString();
						mSaveit.putString(CITY, mCityStr);
					}
					if (mState_edit != null) {
						mState = mState_edit.getText().toString();
						mSaveit.putString(STATE, mState);
					}
					// The message dialog arguments travel in the same nested bundle, so they are
					// saved only when a subscription dialog is open as well.
					if (mMessagedialogShown) {
						mSaveit.putString(DIALOG_TITLE, mDialogtitle);
						mSaveit.putString(DIALOG_MESSAGE, mDilaogMessage);
						mSaveit.putString(DIALOG_URLMESSAGE, mDialogUrlToShowOnOkClick);
						mSaveit.putBoolean(DIALOG_INAPPMESSAGE, mDialogIsInAppPurchaseMessage);
					}
					icicle.putBoolean(IS_TAB_VISIBLE, mIs_tab_visible);
					icicle.putBundle(SAVEIT, mSaveit);

				}
			}

		}
	}

	/**
	 * Switches the grid fragment for a tab. The RadioGroup's tag holds the fragment currently
	 * shown, which is detached and hidden. The fragment tagged with the checked id as a string is
	 * then reattached, or created with the shared image fetcher if none exists. Detach keeps the
	 * fragment in the manager, so returning to a tab reuses it.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (group.getTag() != null) {
			Fragment currentFragment = (Fragment) group.getTag();
			ft.detach(currentFragment);
			ft.hide(currentFragment);
		}

		Fragment fragment = getSupportFragmentManager()
				.findFragmentByTag("" + checkedId);

		if (fragment == null) {
			fragment = IssuesGridFragment.newInstance(checkedId).withImageFetcher(mImageFetcher);

			ft.add(Res.id.fragment_container, fragment, "" + checkedId);
		} else {
			ft.attach(fragment);
			ft.show(fragment);
		}

		group.setTag(fragment);

		// commit is asynchronous, so the transaction runs on a later main-thread pass; the tag
		// lookup above finds only fragments whose transactions have already run.
		ft.commit();

		mSelectedTab = checkedId;
	}

	/**
	 * Phone-only counterpart of onCheckedChanged. It always shows the all-issues fragment, reusing
	 * it by tag after recreation.
	 */
	void displayIssueList() {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Fragment fragment = getSupportFragmentManager()
				.findFragmentByTag(""
						+ Res.id.issues_all);

		if (fragment == null) {
			fragment = IssuesGridFragment.newInstance(
					Res.id.issues_all).withImageFetcher(mImageFetcher);

			ft.add(Res.id.fragment_container, fragment, ""
					+ Res.id.issues_all);
		} else {
			ft.attach(fragment);
			ft.show(fragment);
		}

		ft.commit();
	}

	/**
	 * Opens the login screen flagged as launched from the store and, if requested, as logged out.
	 * It then finishes this activity, so back does not return here.
	 */
	public void launchLoginScreen(boolean launchedWithLogOutOption) {
		// Launch the login screen
		Intent intent = new Intent(getApplicationContext(), MagAppZine.class);
		intent.putExtra("launched_from_store", true);
		intent.putExtra("logged_out", launchedWithLogOutOption);
		startActivity(intent);
		finish();
	}

	/**
	 * Dispatches the store buttons. The print button passes the state kept in onCreate, which is
	 * null on a fresh start.
	 */
	@Override
	public void onClick(View v) {

		int itemId = v.getId();
		if (itemId == Res.id.gotoWeb) {
			showSocialPopup();

		} else if (itemId == Res.id.subscribeFor) {
			showSubscriptionDialog();
		} else if (itemId == Res.id.freetrialsubscribe) {
			subscribeFreeTrial(v);
		} else if (itemId == Res.id.printsubscribe) {
			showPrintSubscriptionDialog(mSavedInstance);
		}		
	}

	/**
	 * Returns the image fetcher kept in a retained fragment tagged ImageFetcher, so grid fragments
	 * share one fetcher and one cache across configuration changes. A new fetcher is built and
	 * stored only when the fragment is new or holds none.
	 */
	private ImageFetcher findOrCreateImageFetcher(FragmentManager fm) {
		ImageFetcherFragment rf = (ImageFetcherFragment) fm
				.findFragmentByTag("ImageFetcher");
		ImageFetcher imageFetcher = null;
		if (rf == null) {
			rf = new ImageFetcherFragment();
			// commit is asynchronous, so a fragment added here may not be found by tag until the
			// transaction has run.
			fm.beginTransaction().add(rf, "ImageFetcher").commit();
		} else {
			imageFetcher = rf.getImageFetcher();
		}

		if (imageFetcher == null) {
			// Any exception while building the fetcher is caught with no action, leaving
			// imageFetcher null; that null is then stored in the fragment and returned.
			try{
			final Context context = getApplicationContext();

			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
			// The memory cache is sized to a quarter of the memory the runtime allows the app.
			cacheParams.setMemCacheSizePercent(context, 0.25f);

			imageFetcher = new ImageFetcher(context, 1024);

			imageFetcher.addImageCache(fm, cacheParams);

			imageFetcher.setImageFadeIn(false);
			// The placeholder is a fully transparent bitmap, half a grid cell wide and one cell
			// high. With a 300 px cell width and 400 px height it is 150 by 400.
			int w = (int)getResources().getDimension(Res.dimen.cell_width) / 2;
			int h = (int)getResources().getDimension(Res.dimen.cell_height);
			Bitmap icon = Bitmap.createBitmap(w, h,						
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(icon);
			canvas.drawColor(Color.TRANSPARENT);	      		        
			imageFetcher.setLoadingImage(icon);
			
			}catch(Exception e)
			{
				
			}
			// Storing the fetcher in the retained fragment lets the next activity instance after a
			// configuration change reuse it.
			rf.setObject(imageFetcher);
		}

		return imageFetcher;
	}

	/**
	 * Measures every subscription's localized price, converted with String.valueOf from a double,
	 * in Roboto Medium at the medium text size. Returns the widest in whole pixels, or 0 when the
	 * table is empty or the query returns null. For example, 4.99 is measured as 4.99 and 5 as
	 * 5.0.
	 */
	private int getMaxSubscriptionTextLength()
	{
		Uri subscriptionsUri = PublicationProvider.SubscriptionData.CONTENT_URI;
		Cursor cursor = getContentResolver().query(subscriptionsUri, null,
				null, null, null);
		int stringfinalLength = 0;
		
		try {

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int textSize = (int) getResources().getDimension(Res.dimen.text_size_medium);
					Paint textPaint =  new Paint();
					// The font is loaded from assets on every call.
					textPaint.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"));
					textPaint.setTextSize(textSize);
					textPaint.setAntiAlias(true);
					textPaint.setStyle(Paint.Style.STROKE);
					
					do {						
						String subLocalizedPrice = String.valueOf(cursor.getDouble(cursor.getColumnIndex("subscription_localized_price")));
						int stringWidth = (int) textPaint.measureText(subLocalizedPrice);
						
						if(stringWidth > stringfinalLength)
						{
							stringfinalLength = stringWidth;
						}
						
						
					} while (cursor.moveToNext());
				}
			}
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stringfinalLength;
	}
	
	/**
	 * Returns every value stored in the private preferences file named after the package plus
	 * subscriptionIdList. Keys are ignored and order follows the map, so it is unspecified; an
	 * empty file gives an empty list.
	 */
	public ArrayList<String> retrieveSubscriptionIDListFromFile() {
		 
        ArrayList<String> subscriptionIDs = new ArrayList<String>();

		SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName() + "subscriptionIdList", Context.MODE_PRIVATE);
		HashMap<String,String> keys = (HashMap<String,String>)sharedPrefs.getAll();
		
		for(String s : keys.keySet()) {
			subscriptionIDs.add(keys.get(s));
		}
		return subscriptionIDs;
    }

	/**
	 * Builds and shows the digital subscription dialog. In portrait it first shows up to three
	 * issue covers. It then adds one row per subscription that is available and listed in
	 * retrieveSubscriptionIDListFromFile, each with a price button that buys it.
	 * mSubscriptionShown stays true until dismissal, so a recreation reopens the dialog.
	 */
	public void showSubscriptionDialog() {
		
		mSubscriptionShown = true;
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		final View dialogView = factory.inflate(Res.layout.subscription_layout, null);
		// Covers are loaded only in portrait; in landscape the image views keep their inflated
		// state.
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){
			Uri covers_uri = PublicationProvider.IssueData.CONTENT_URI;
			Cursor csr = getContentResolver().query(covers_uri, null, null, null, null);
			try {
				if (csr != null) {
					if (csr.moveToFirst()) {
						ImageView img=null;
						int i=0;
						// The first three issue rows fill the centre, left and right views in that
						// order, and the loop stops after the third.
						do {

							if(i==0) 
							{
								img = (ImageView) dialogView.findViewById(Res.id.CenterImage);
							}
							else if(i==1)
							{
								img = (ImageView) dialogView.findViewById(Res.id.LeftImage);
							}
							else if(i==2)
							{
								img = (ImageView) dialogView.findViewById(Res.id.RightImage);
							}

							final String productId = csr.getString(csr.getColumnIndex("_id"));
							final String mazProductId = csr.getString(csr.getColumnIndex("maz_product_id"));
							String path = mIsMobileDevice ? MagAppZineApp.getFileUrlWithoutExt(csr, "full_cover") + ".jpg" : MagAppZineApp.getFileUrlWithoutExt(csr, "grid_cover") + ".jpg";
							File imageFile = new File(new S3Url(path, productId, mazProductId, null).getLocalFileName(PublicationGridActivity.this));
							// A cover not yet on disk leaves its view unchanged. An existing file
							// is decoded downsampled toward 400 by 400.
							if(imageFile.exists())
							{
								img.setImageBitmap(ImageResizer.decodeSampledBitmapFromFile(imageFile.getAbsolutePath(), 400, 400));
								img.setVisibility(View.VISIBLE);
							}

							i++;
							if(i==3) {
								break;
							}
						} while (csr.moveToNext());
					}
				}
			} finally {
				if (csr != null) {
					csr.close();
				}
			}
		}

		// Measured once, so every price button gets the same width.
		final int maxPriceWidth = getMaxSubscriptionTextLength();
		boolean isSubscriptionFree = true;
		// Rows come sorted by subscription_price in ascending order.
		Cursor csr = getContentResolver().query(PublicationProvider.SubscriptionData.CONTENT_URI, null, null, null, "subscription_price ASC");
		try {
			if (csr != null) {
				if (csr.moveToFirst()) {
					TableLayout table = (TableLayout)dialogView.findViewById(Res.id.subscription_table);
					ArrayList<String> validSubscriptionIDsList = retrieveSubscriptionIDListFromFile();
					
					do {
						String productID = csr.getString(csr.getColumnIndex("_id"));
						
						// continue inside a do-while jumps to the moveToNext condition, so skipped
						// rows still advance the cursor.
						if (!Utils.isSubscriptionAvailable(productID)) {
							continue;
						}
						// Only ids saved in the subscription id preferences get a row.
						if(validSubscriptionIDsList.contains(productID)){
						LayoutInflater inflater = getLayoutInflater();
						TableRow row = (TableRow)inflater.inflate(Res.layout.subscription_table_row, null);		
						String subscriptionPrice= csr.getString(csr.getColumnIndex("subscription_price"));
						// The flag starts true and is cleared by the first row whose price is not
						// 0. It is never set back, so every later row also shows its localized
						// price instead of the free label.
						if ("0".equalsIgnoreCase(subscriptionPrice) == false) {
							isSubscriptionFree = false;
							subscriptionPrice = csr.getString(csr.getColumnIndex("subscription_localized_price"));
						}
						CustomButton priceTv = (CustomButton)row.findViewById(Res.id.subscription_price);
						
						// Button width is left padding plus the widest price plus right padding,
						// but never below the configured minimum. With 10 px on each side, a 60 px
						// price and a 100 px minimum, the width is 100.
						int pricewidth = priceTv.getPaddingLeft() + maxPriceWidth + priceTv.getPaddingRight();
						int finalPriceStrWidth = Math.max(pricewidth, (int) getResources().getDimension(Res.dimen.subscription_price_button_witdh));						
						priceTv.getLayoutParams().width = finalPriceStrWidth;
						
						if (!isSubscriptionFree) {
							priceTv.setText(subscriptionPrice);
						} else {
							priceTv.setText(Res.string.free);
						}
						
						String freeTrialPeriod = csr.getString(csr.getColumnIndex("free_trial"));
						CustomTextView periodTv = (CustomTextView)row.findViewById(Res.id.subscription_period);
						// The period text joins the subscription's period with any free-trial
						// period taken from the free_trial column.
						periodTv.setText(Utils.getSubscriptionPeriod(getApplicationContext(), productID) + Utils.getFreeTrialPeriod(getApplicationContext(), freeTrialPeriod));

						// The product id travels in the button's tag and is read back in the click
						// handler.
						priceTv.setTag(productID);
						priceTv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(MiscUtils.checkConnection(PublicationGridActivity.this))
								{
									CustomButton subscriptionPriceButton = (CustomButton) v;
									String productId = (String) subscriptionPriceButton.getTag();
									// The free path compares the visible label, so it runs only
									// when that label equals free, ignoring case. It marks the
									// subscription purchased without calling makePurchase.
									if (subscriptionPriceButton.getText().toString().equalsIgnoreCase("free")) {
										getTheApp().setPurchaseStatus((String) subscriptionPriceButton.getTag(), MagAppZineApp.PurchaseStatus.SUCCESSFUL, Utils.getCurrentDate(), false);
									} else {
										makePurchase(productId, true);
									}
								}
								else
								{
									
									getTheApp().showAlert(PublicationGridActivity.this,
											getTheApp().getResources().getString(Res.string.offline_title),
											getTheApp().getResources().getString(Res.string.offline_message));
								}
							}
						});
						table.addView(row);
					}
					} while (csr.moveToNext());

					table.requestLayout();
				}
			}
		} finally {
			if (csr != null) {
				csr.close();
			}
		}

		alertDialogBuilder.setTitle(getTheApp().getString(Res.string.digital_subscription_title));
		String privacyString = getTheApp().getString(Res.string.privacy_policy);
		String touString = getTheApp().getString(Res.string.termsOfUse);
		privacyString = Utils.getStringForCustomeFont(getTheApp().getResources()
				.getString(Res.string.Roboto_Light), getTheApp(), privacyString);
		touString = Utils.getStringForCustomeFont(getTheApp().getResources()
				.getString(Res.string.Roboto_Light), getTheApp(), touString);

		// The negative and positive buttons open the privacy policy and the terms of use in the
		// web screen. Pressing either also closes the dialog, as AlertDialog buttons do, which
		// runs the dismiss listener below.
		alertDialogBuilder.setView(dialogView)
			.setCancelable(true)

			.setNegativeButton(privacyString,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent intent = new Intent(PublicationGridActivity.this, MazWebActivity.class);
					intent.putExtra("web_url","http://www.vendor.example/legal/app/privacypolicy");
					intent.putExtra("action_bar_title", getTheApp().getTitle());

			        startActivityForResult(intent, REQUEST_CODE);
				}
			})
			.setPositiveButton(touString,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent intent = new Intent(PublicationGridActivity.this, MazWebActivity.class);
					intent.putExtra("web_url","http://www.vendor.example/legal/app/termsofuse");
					intent.putExtra("action_bar_title", getTheApp().getTitle());

			        startActivityForResult(intent, REQUEST_CODE);
				}
			});

		// create alert dialog
		alertDialog = alertDialogBuilder.create();

		// Clears mSubscriptionShown so a later recreation does not reopen the dialog.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				dialog.dismiss();
				mSubscriptionShown = false;
			}
		});
		
		alertDialog.show();
	}

	/**
	 * Builds the print subscription dialog: a TabHost form whose account, email-and-zip,
	 * user-and-password and mailing-address paths all feed mSendinfo. When offline it only shows
	 * an alert and leaves the flags untouched. Otherwise it refills fields from mSaveit,
	 * reattaches any running PrintSubscription task with a progress dialog, rebuilds a pending
	 * message dialog, and loads covers for the current tab.
	 */
	void showPrintSubscriptionDialog(Bundle bundleInfo)
	{
		if(!MiscUtils.checkConnection(this))
		{
			getTheApp().showAlert(PublicationGridActivity.this,
			getTheApp().getResources().getString(Res.string.offline_title),
			getTheApp().getResources().getString(Res.string.offline_message));
		} else{
			// Fresh payload objects are created each time, so data from an earlier dialog is not
			// sent.
			mInfo = new JSONObject();
			mSendinfo = new JSONObject();
			mPrintSubscriptionShown = true;
			mIs_tab_visible = true;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			LayoutInflater factory = LayoutInflater.from(this);

			final View dialogView = factory.inflate(Res.layout.print_subscription_layout, null);

			mAccount_num = (EditText) dialogView.findViewById(Res.id.edit_account);
			mEmail_id = (EditText) dialogView.findViewById(Res.id.edit_email);
			// The zip code text lives in the view with id edit_password; the zip-code login below
			// reads it from there.
			mZipCode = (EditText) dialogView.findViewById(Res.id.edit_password);
			mFirstname = (EditText) dialogView.findViewById(Res.id.edit_firstname);
			mLastname = (EditText) dialogView.findViewById(Res.id.edit_lastname);
			mAddress1 = (EditText) dialogView.findViewById(Res.id.edit_address1);
			mAddress2 = (EditText) dialogView.findViewById(Res.id.edit_address2);
			mCity = (EditText) dialogView.findViewById(Res.id.edit_city);
			mState_edit = (EditText) dialogView.findViewById(Res.id.edit_state);
			mLogin_id = (EditText) dialogView.findViewById(Res.id.edit_login);
			mPassword = (EditText) dialogView.findViewById(Res.id.edit_loginpassword);
			// A missing key yields null, which setText shows as empty text.
			if (mSaveit != null) {
				if (mAddress1 != null) {
					mAddress_1 = mSaveit.getString(ADDRESS1);
					mAddress1.setText(mAddress_1, TextView.BufferType.EDITABLE);
				}
				if (mAddress2 != null) {
					mAddress_2 = mSaveit.getString(ADDRESS2);
					mAddress2.setText(mAddress_2, TextView.BufferType.EDITABLE);
				}
				if (mAccount_num != null) {
					mAccount_no = mSaveit.getString(ACCOUNT_NUM);
					mAccount_num.setText(mAccount_no, TextView.BufferType.EDITABLE);
				}
				if (mZipCode != null) {
					mZip_code = mSaveit.getString(ZIP_CODE);
					mZipCode.setText(mZip_code, TextView.BufferType.EDITABLE);
				}
				if (mEmail_id != null) {
					mEmail = mSaveit.getString(EMAIL_ID);
					mEmail_id.setText(mEmail, TextView.BufferType.EDITABLE);
				}
				if (mFirstname != null) {
					mFirst_name = mSaveit.getString(FIRST_NAME);
					mFirstname.setText(mFirst_name, TextView.BufferType.EDITABLE);
				}
				if (mLastname != null) {
					mLast_name = mSaveit.getString(LAST_NAME);
					mLastname.setText(mLast_name, TextView.BufferType.EDITABLE);
				}
				if (mCity != null) {
					mCityStr = mSaveit.getString(CITY);
					mCity.setText(mCityStr, TextView.BufferType.EDITABLE);
				}
				if (mState_edit != null) {
					mState = mSaveit.getString(STATE);
					mState_edit.setText(mState, TextView.BufferType.EDITABLE);
				}
				if (mLogin_id != null) {
					mLogin = mSaveit.getString(LOGIN_ID);
					mLogin_id.setText(mLogin, TextView.BufferType.EDITABLE);
				}
				if (mPassword != null) {
					mLogin_Password = mSaveit
							.getString(LOGIN_PASSWORD);

					mPassword.setText(mLogin_Password, TextView.BufferType.EDITABLE);
				}

			}

			// setup must run before tabs are used, because the host comes from an inflated view
			// rather than a TabActivity.
			final TabHost tabHost = (TabHost) dialogView .findViewById(Res.id.TabHost01);
			tabHost.setup();

			boolean requiresEmailLogin = false;
			if (requiresEmailLogin) {
				TabHost.TabSpec spec2 = tabHost.newTabSpec("tab2");
				
				String tabEmailString = getString(Res.string.account_tab);
				tabEmailString = Utils.getStringForCustomeFont(getResources().getString(Res.string.Roboto_Medium), this, tabEmailString);
				spec2.setIndicator(tabEmailString);
				spec2.setContent(Res.id.ScrollView03);
				tabHost.addTab(spec2);
				                 
				View tabEmail = tabHost.getTabWidget().getChildAt(1);
				tabEmail.setVisibility(View.GONE);
				
				if (mSelectedPrintSubTab == -1) {
					mSelectedPrintSubTab = 0;
				}
			}

			// Restores the tab index saved before recreation.
			tabHost.setCurrentTab(mSelectedPrintSubTab);

			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);

			// Each tab change records its index and hides the keyboard. tab1, tab2 and tab4 map to
			// 0, 1 and 3 and also reload covers; tab3 maps to 2 and does not.
			tabHost.setOnTabChangedListener(new OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					if(tabId.equals("tab1"))
					{
						mSelectedPrintSubTab = 0;
						loadIssueCovers(mSelectedPrintSubTab);
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
					}
					if(tabId.equals("tab2"))
					{
						mSelectedPrintSubTab = 1;
						loadIssueCovers(mSelectedPrintSubTab);
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);

					}
					if(tabId.equals("tab3"))
					{
						mSelectedPrintSubTab = 2;
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
					}
					if(tabId.equals("tab4"))
					{
						mSelectedPrintSubTab = 3;
						loadIssueCovers(mSelectedPrintSubTab);
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
					}

				}

			});

			Button btn_next = (Button) dialogView.findViewById(Res.id.button_next);
			// Account path: an empty account number shows an error; otherwise the first tab header
			// is hidden and the second is shown and selected. logintype 1 and the account text are
			// written to mSendinfo whether or not validation passed.
			btn_next.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					mAccount_num = (EditText) dialogView.findViewById(Res.id.edit_account);

					if (mAccount_num.getText().toString().length() == 0) {
						mAccount_num.setError("Account Number is required!");
					} else {

						View tabEmail = tabHost.getTabWidget().getChildAt(0);
						tabEmail.setVisibility(View.GONE);
						tabEmail = tabHost.getTabWidget().getChildAt(1);
						tabEmail.setVisibility(View.VISIBLE);
						tabHost.setCurrentTab(1);
					}

					try {
						mSendinfo.put("logintype", "1");
						mSendinfo.put("account", mAccount_num.getText()
								.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});

			Button btn_login = (Button) dialogView
					.findViewById(Res.id.button_login);
			btn_login.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					mEmail_id = (EditText) dialogView
							.findViewById(Res.id.edit_email);

					// Accepts word characters, dots and hyphens before the at sign, then one or
					// more dotted labels and a final part of 2 to 4 letters, ignoring case. A
					// final part of six letters therefore fails.
					String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
					CharSequence inputStr = mEmail_id.getText().toString();

					Pattern pattern = Pattern.compile(expression,
							Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(inputStr);
					if (!matcher.matches()) {
						mEmail_id.setError("Enter a Valid Email Address");
					}

					mZipCode = (EditText) dialogView
							.findViewById(Res.id.edit_password);

					// On a match, logintype 2 is set only if no earlier step set one. An account
					// number entered first therefore keeps logintype 1 and gains the email and zip
					// code.
					if (matcher.matches()) {
						try {
							if (!mSendinfo.has("logintype")) {
								mSendinfo.put("logintype", "2");
							}
							mSendinfo.put("email", mEmail_id.getText().toString());
							mSendinfo.put("zipCode", mZipCode.getText()
									.toString());
							mInfo.put("subscriberdata", mSendinfo);
							mInfo.put("publisherid", getTheApp()
									.getPublicationId());
							mInfo.put("android", true);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The task is kept on the app object so it outlives this activity. A
						// stored task that has not run yet is reused with the new listener and
						// payload; otherwise a new one is created and stored before execute.
						PrintSubscription printsubTask = getTheApp().getPrintSubTask();
						if (printsubTask != null && AsyncTask.Status.PENDING == printsubTask.getStatus()) {
							printsubTask.setOnPrintSubscriptionListener(PublicationGridActivity.this);
							printsubTask.setInfo(mInfo);
						} else {
							printsubTask = new PrintSubscription(getTheApp());
							printsubTask.setOnPrintSubscriptionListener(PublicationGridActivity.this);
							printsubTask.setInfo(mInfo);
							getTheApp().setPrintSubTask(printsubTask);
						}
						printsubTask.execute();
					}
				}
			});

			Button btn_passwdlogin = (Button) dialogView.findViewById(Res.id.button_passwordlogin);
			btn_passwdlogin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					mLogin_id = (EditText) dialogView.findViewById(Res.id.edit_login);
					mPassword = (EditText) dialogView.findViewById(Res.id.edit_loginpassword);

					// Password path: logintype 5 and the user name are added only when no earlier
					// step chose a login type; the password is always added.
					if (mPassword.getText().toString().length() == 0) {
						mPassword.setError("Password is required!");
					}
					if (mPassword.getText().toString().length() != 0) {
						try {
							if (!mSendinfo.has("logintype")) {
								mSendinfo.put("logintype", "5");
								mSendinfo.put("user", mLogin_id.getText(). toString());
							}
							mSendinfo.put("password",mPassword.getText().toString());
							mInfo.put("subscriberdata", mSendinfo);
							mInfo.put("publisherid", getTheApp().getPublicationId());
							mInfo.put("android", true);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						PrintSubscription printsubTask = getTheApp().getPrintSubTask();
						if (printsubTask != null && AsyncTask.Status.PENDING == printsubTask.getStatus()) {
							printsubTask.setOnPrintSubscriptionListener(PublicationGridActivity.this);
							printsubTask.setInfo(mInfo);
						} else {
							printsubTask = new PrintSubscription(getTheApp());
							printsubTask.setOnPrintSubscriptionListener(PublicationGridActivity.this);
							printsubTask.setInfo(mInfo);
							getTheApp().setPrintSubTask(printsubTask);
						}
						printsubTask.execute();
					}
				}
			});

			Button button_next_mail = (Button) dialogView .findViewById(Res.id.button_next_mail);
			button_next_mail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// Mailing path: each empty required field gets an error, but mSendinfo is
					// written anyway. It moves to tab 1 only when first name, last name, first
					// address line, city and state are all non-empty.
					mFirstname = (EditText) dialogView .findViewById(Res.id.edit_firstname);

					if (mFirstname.getText().toString().length() == 0) {
						mFirstname.setError("First Name is required!");
					}

					mLastname = (EditText) dialogView .findViewById(Res.id.edit_lastname);

					if (mLastname.getText().toString().length() == 0) {
						mLastname.setError("Last Name is required!");
					}

					mAddress1 = (EditText) dialogView.findViewById(Res.id.edit_address1);
					mAddress2 = (EditText) dialogView.findViewById(Res.id.edit_address2);
					mCity = (EditText) dialogView.findViewById(Res.id.edit_city);
					mState_edit = (EditText) dialogView.findViewById(Res.id.edit_state);

					try {
						if (mAddress1 != null && mAddress2 != null && mCity != null
								&& mState_edit != null) {
							if (mAddress1.getText().toString().length() == 0) {
								mAddress1.setError("Address is required!");
							}
							if (mCity.getText().toString().length() == 0) {
								mCity.setError("City is required!");
							}
							if (mState_edit.getText().toString().length() == 0) {
								mState_edit.setError("State is required!");
							}

							// With all four address views present, logintype becomes 3 with names,
							// first address line, city and state; otherwise 2 with names only.
							// Unlike the other paths, put here overwrites any logintype set
							// earlier.
							mSendinfo.put("logintype", "3");
							mSendinfo.put("firstname", mFirstname.getText()
									.toString());
							mSendinfo.put("lastname", mLastname.getText()
									.toString());
							mSendinfo.put("address1", mAddress1.getText()
									.toString());
							mSendinfo.put("city", mCity.getText().toString());
							mSendinfo.put("state", mState_edit.getText()
									.toString());

						} else {

							mSendinfo.put("logintype", "2");
							mSendinfo.put("firstname", mFirstname.getText()
									.toString());
							mSendinfo.put("lastname", mLastname.getText()
									.toString());

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if ((mAddress1.getText().toString().length() == 0)
							|| (mCity.getText().toString().length() == 0)
							|| (mFirstname.getText().toString().length() == 0)
							|| (mLastname.getText().toString().length() == 0)
							|| (mState_edit.getText().toString().length() == 0)) {

					}else{
						tabHost.setCurrentTab(1);}
				}
			});

			alertDialogBuilder.setTitle(getTheApp().getResources().getString(Res.string.print_subscription_title));
			String privacyString = getTheApp().getResources().getString(Res.string.privacy_policy);
			String touString = getTheApp().getResources().getString(Res.string.termsOfUse);
			privacyString = Utils.getStringForCustomeFont(getTheApp().getResources()
					.getString(Res.string.Roboto_Light), getTheApp(), privacyString);
			touString = Utils.getStringForCustomeFont(getTheApp().getResources()
					.getString(Res.string.Roboto_Light), getTheApp(), touString);

			alertDialogBuilder.setView(dialogView).setCancelable(true)

			.setNegativeButton(privacyString,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(PublicationGridActivity.this, MazWebActivity.class);
					intent.putExtra("web_url","http://www.vendor.example/legal/app/privacypolicy");
					intent.putExtra("action_bar_title", getTheApp().getTitle());

			        startActivityForResult(intent, REQUEST_CODE);
				}
			})

			.setPositiveButton(touString,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {								
					Intent intent = new Intent(PublicationGridActivity.this, MazWebActivity.class);
					intent.putExtra("web_url","http://www.vendor.example/legal/app/termsofuse");
					intent.putExtra("action_bar_title", getTheApp().getTitle());

			        startActivityForResult(intent, REQUEST_CODE);
				}
			});
			// create alert dialog

			alertDialog = alertDialogBuilder.create();

			// Removes the payload wrappers and resets the print dialog flags and tab index, so
			// nothing reopens after a later recreation.
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mInfo != null && mInfo.has("publisherid")) {
						mInfo.remove("publisherid");
					}
					if (mInfo != null && mInfo.has("subscriberdata")) {
						mInfo.remove("subscriberdata");
					}

					dialog.dismiss();
					
					mPrintSubscriptionShown = false;
					mSelectedPrintSubTab = -1;
					mIs_tab_visible = false;
				}
			});

			alertDialog.show();
			// Keeps the keyboard hidden when the form first appears, even though an EditText may
			// take focus.
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// If a request started before a recreation is still running, its results are routed to
			// this instance and the progress dialog is shown again.
			PrintSubscription printsubTask = getTheApp().getPrintSubTask();
			if (printsubTask != null) {
				AsyncTask.Status taskStatus = printsubTask.getStatus();
				if (AsyncTask.Status.RUNNING == taskStatus) {
					printsubTask.setOnPrintSubscriptionListener(this);
					showProgressDialog();
				} 
			}		

			// Reopens the result dialog on top of the form, using the arguments saved in mSaveit.
			if (mMessagedialogShown) {
				showMessageDialog(mSaveit.getString(DIALOG_TITLE), mSaveit.getString(DIALOG_MESSAGE), mSaveit.getString(DIALOG_URLMESSAGE), mSaveit.getBoolean(DIALOG_INAPPMESSAGE));
			}

			// loadIssueCovers has no scroll view for index 2, so covers are skipped for that tab.
			if (mSelectedPrintSubTab != 2) {
				loadIssueCovers(mSelectedPrintSubTab);
			}
		}

	}

	/**
	 * The free-trial product id is the button's tag, set by updateStoreUi. When offline, an alert
	 * is shown instead of starting the purchase.
	 */
	void subscribeFreeTrial(View v) {
		if (MiscUtils.checkConnection(this)) {
			String productId = (String) v.getTag();
			makePurchase(productId, true);
		} else {
			getTheApp().showAlert(
					PublicationGridActivity.this,
					getTheApp().getResources().getString(Res.string.offline_title),
					getTheApp().getResources().getString(Res.string.offline_message));
		}
	}

	/**
	 * Not cancelable, so it stays up until a task callback dismisses it or onStop cancels it.
	 */
	void showProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Loading...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/**
	 * Also calls updateStoreUi after every task end or cancel, so the store buttons reflect any
	 * change in subscriptions.
	 */
	void dismissProgressDialog() {
		if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		updateStoreUi();
	}

	/**
	 * Shows a row of social link buttons in a popup below the social anchor, built from the app's
	 * storefront social string. Malformed input, or a layout without the container, returns before
	 * anything is changed.
	 */
	void showSocialPopup() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View socialWebButtons = factory.inflate(Res.layout.social_web_buttons, null);
		final LinearLayout socialContainer = (LinearLayout)socialWebButtons.findViewById(Res.id.socialcontainer);

		if (socialContainer == null) {
			return;
		}

		String socialString = getTheApp().getStoreFrontSocialItems();
		if (socialString == null || socialString.isEmpty()) {
			return;
		}

		// Items come in pairs of URL then social name, separated by commas. For example,
		// u1,facebook,u2,twitter gives two buttons; an odd count or fewer than two items shows
		// nothing.
		String[] socialItems = socialString.split(",");
		if (socialItems.length % 2 != 0 || socialItems.length < 2) {
			return;
		}

		final LinearLayout socialWebButtonContainer = (LinearLayout)findViewById(Res.id.gotoWebcontainer);
		// The anchor button's container is hidden while the popup is open, and the dismiss
		// listener makes it visible again.
		socialWebButtonContainer.setVisibility(View.INVISIBLE);

		// The close button is added first, so it sits at the start of the row.
		final ImageButton closeButton = (ImageButton)factory.inflate(Res.layout.social_imagebutton, null);
		closeButton.setImageDrawable(getResources().getDrawable(Res.drawable.link_web));
		closeButton.setClickable(true);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSocialPopupShown) {
					if (mSocialPopupWindow.isShowing()) {
						mSocialPopupWindow.dismiss();
					}
				}
			}
		});
		socialContainer.addView(closeButton);

		for (int i=0; i<socialItems.length; i+=2) {
			final ImageButton button = (ImageButton) factory.inflate(Res.layout.social_imagebutton, null);
			// Two view tags are set: the URL under socialanchor and the network name under
			// socialcontainer; the click handler reads both back.
			button.setTag(Res.id.socialanchor, socialItems[i]);
			button.setTag(Res.id.socialcontainer, socialItems[i+1]); // for google analytics, contains social name
			button.setImageDrawable(getResources().getDrawable(getSocialDrawableImageId(socialItems[i+1])));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String urlTag = (String)v.getTag(Res.id.socialanchor);
					String analyticsSessionNameTag = (String)v.getTag(Res.id.socialcontainer); // for google analytics, contains social name
					Intent intent = new Intent(PublicationGridActivity.this, MazWebActivity.class);
					intent.putExtra("web_url", urlTag);
					intent.putExtra("show_fullscreen", false);
					intent.putExtra("social_name", analyticsSessionNameTag);
					PublicationGridActivity.this.startActivity(intent);
				}
			});
			socialContainer.addView(button);
		}

		// A background plus outside-touchable and focusable lets touches outside the popup, or
		// back, dismiss it.
		mSocialPopupWindow = new PopupWindow(socialWebButtons);
		mSocialPopupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

		Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
		mSocialPopupWindow.setBackgroundDrawable(transparentDrawable);
		mSocialPopupWindow.setOutsideTouchable(true);
		mSocialPopupWindow.setFocusable(true);
		mSocialPopupShown = true;

		mSocialPopupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				mSocialPopupShown = false;
				
				final LinearLayout socialWebButtonContainer = (LinearLayout)findViewById(Res.id.gotoWebcontainer);
				ImageButton socialWebButton = (ImageButton)findViewById(Res.id.gotoWeb);
				socialWebButton.setImageDrawable(getResources().getDrawable(Res.drawable.link_web_dots));
				socialWebButtonContainer.setVisibility(View.VISIBLE);
				
				// The reference is cleared on a later main-thread message, after this listener has
				// returned.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mSocialPopupWindow = null;
					}
				});	    	  
			}
		});

		// Show popup
		socialWebButtonContainer.post(new Runnable() {
			@Override
			public void run() {
				// Runs from a post on the container, after the current pass, so the anchor view is
				// attached when showAsDropDown places the popup below it. Animation style -1
				// selects the default animation.
				mSocialPopupWindow.setAnimationStyle(-1);
				mSocialPopupWindow.showAsDropDown(findViewById(Res.id.socialanchor));
			}
		});
	}

	/**
	 * Maps a social name to its icon, ignoring case; unknown names get the dark default icon. Only
	 * these exact spellings match, for example google plus with a space.
	 */
	int getSocialDrawableImageId(String socialName) {
		int retval = Res.drawable.dark_default;

		if (socialName.equalsIgnoreCase("website")) {
			retval = Res.drawable.web;
		} else if (socialName.equalsIgnoreCase("facebook")) {
			retval = Res.drawable.facebook;
		} else if (socialName.equalsIgnoreCase("twitter")) {
			retval = Res.drawable.twitter;
		} else if (socialName.equalsIgnoreCase("youtube")) {
			retval = Res.drawable.youtube;
		} else if (socialName.equalsIgnoreCase("tumblr")) {
			retval = Res.drawable.tumblr;
		} else if (socialName.equalsIgnoreCase("pinterest")) {
			retval = Res.drawable.pinterest;
		} else if (socialName.equalsIgnoreCase("linkedin")) {
			retval = Res.drawable.linkedin;
		} else if (socialName.equalsIgnoreCase("google plus")) {
			retval = Res.drawable.google_plus;
		} else if (socialName.equalsIgnoreCase("vimeo")) {
			retval = Res.drawable.vimeo;
		} else if (socialName.equalsIgnoreCase("instagram")) {
			retval = Res.drawable.instagram;
		}

		return retval;
	}

	
	/**
	 * PrintSubscription callbacks: start shows the progress dialog, and cancel and completion
	 * dismiss it and refresh the store. Result text reaches the user through onMessageDialog.
	 */
	@Override
	public void onTaskStart() {
		showProgressDialog();
	}

	@Override
	public void onTaskCancel() {
		dismissProgressDialog();
	}

	@Override
	public void onTaskComplete(boolean finished,
			boolean success, String title, String message) {
		dismissProgressDialog();
	}

	@Override
	public void onMessageDialog(String title, String message,
			String urlToShowOnOkClick, boolean isInAppPurchaseMessage) {
		showMessageDialog(title, message, urlToShowOnOkClick, isInAppPurchaseMessage);
	}

	/**
	 * Shows a print subscription result. The arguments are copied into fields and
	 * mMessagedialogShown is set, so onSaveInstanceState can store them and
	 * showPrintSubscriptionDialog can rebuild the dialog. OK opens the given URL when there is
	 * one; otherwise it starts the in-app print purchase when flagged.
	 */
	void showMessageDialog(final String title, final String message,
			final String urlToShowOnOkClick,
			final boolean isInAppPurchaseMessage) {
		final boolean showUrlOnOK; 
		mMessagedialogShown = true;
		mDialogtitle = title;
		mDilaogMessage = message;
		mDialogUrlToShowOnOkClick = urlToShowOnOkClick;
		mDialogIsInAppPurchaseMessage = isInAppPurchaseMessage;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);

		final View dialogView = factory.inflate(Res.layout.message_dialog, null);
		final CustomTextView printsubResult =  (CustomTextView) dialogView.findViewById(Res.id.printSubResult);
		final CustomTextView printsubEnd =  (CustomTextView) dialogView.findViewById(Res.id.printsubEndDate);

		// An empty URL counts as no URL.
		showUrlOnOK = (urlToShowOnOkClick != null && !urlToShowOnOkClick.isEmpty());
		alertDialogBuilder
		.setTitle(title)
		.setCancelable(false)
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mMessagedialogShown = false;
				dialog.dismiss();

				if (showUrlOnOK) { // url to open in web view
					Intent intent = new Intent(PublicationGridActivity.this, MazWebActivity.class);
					intent.putExtra("web_url", urlToShowOnOkClick);
					intent.putExtra("show_fullscreen", false);
					PublicationGridActivity.this.startActivity(intent);
				}
				else if (isInAppPurchaseMessage) {
					makePurchase("@CONFIG.PRINT_SUBSCRIPTION_FORBES_INAPP@", false);
				}

			}
		}).setView(dialogView);

		// A Cancel button exists only when OK would open a URL or start a purchase.
		if (isInAppPurchaseMessage || showUrlOnOK) {
			alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (isInAppPurchaseMessage) {
						// Cancelling an in-app offer discards the stored print in-app data.
						getTheApp().putPrintSubscriptionInAppData(null);
					}
					dialog.dismiss();
				}
			});
		}

		// A message containing success also shows the subscription end date.
		if (message.contains("success")) {
			printsubEnd.setVisibility(View.VISIBLE);
			printsubEnd.setText(getTheApp().getResources().getString(Res.string.print_subscription_exipration_text)+" "+getTheApp().getSubscriptionEndDate());	
		}
		printsubResult.setText(message);
		mMessageAlert=alertDialogBuilder.create();

		mMessageAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				dialog.cancel();

				// With no URL, a success message, an expiry title or the no-charge message also
				// closes the print dialog underneath; any other result leaves that dialog open.
				if (!showUrlOnOK && (message.contains("success") || title.contains("Expire") || message.contains("Forbes at no charge"))) {
					//So we do NOT redirect to a URL. Only close the entire dialog for success and error cases..
					if((alertDialog!=null) && (alertDialog.isShowing())){
						alertDialog.cancel();
					}
				} else {
					if((alertDialog!=null) && (alertDialog.isShowing())){
						final TabHost tabHost = (TabHost) alertDialog.findViewById(Res.id.TabHost01);
					}
				}

				mMessagedialogShown = false;
			}
		});
		mMessageAlert.show();
		// Hides all purchase buttons once a subscription is purchased, the same way updateStoreUi
		// does.
		if(getTheApp().hasSubscriptionPurchased())  {
			subscribeFor.setOnClickListener(null);
			subscribeFor.setVisibility(View.GONE);
			printsubscription.setOnClickListener(null);
			printsubscription.setVisibility(View.GONE);
			freetrialsubscription.setOnClickListener(null);
			freetrialsubscription.setVisibility(View.GONE);
			activeDigitalsubs.setText(Res.string.active_digital_subscription);
			activeDigitalsubs.setVisibility(View.VISIBLE);				
		}
	}

	/**
	 * Fills the centre, left and right cover images in the print dialog's scroll view for a tab
	 * from the first three issue rows, in portrait only. Index 0 (or -1, no tab chosen) uses
	 * ScrollView01, 1 uses ScrollView03, and 3 to 5 use ScrollView04. Views are looked up through alertDialog, so that
	 * must be the open print dialog.
	 */
	void loadIssueCovers(int whichTab) {

		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			final Uri covers_uri = PublicationProvider.IssueData.CONTENT_URI;
			final Cursor csr = getContentResolver().query(covers_uri, null, null, null, null);
			try {
				if (csr != null) {
					if (csr.moveToFirst()) {
						ImageView img=null;
						int i=0;
						ScrollView scrollView = null;
						if (whichTab <= 0)
						{
							scrollView = (ScrollView)alertDialog.findViewById(Res.id.ScrollView01);
						}
						else if (whichTab == 1)
						{
							scrollView = (ScrollView)alertDialog.findViewById(Res.id.ScrollView03);
						}
						else if (whichTab == 3 || whichTab == 4 || whichTab == 5)
						{
							scrollView = (ScrollView)alertDialog.findViewById(Res.id.ScrollView04);
						}
						do {
							if(i==0) 
							{
								img = (ImageView) scrollView.findViewById(Res.id.CenterImage);
							}
							else if(i==1)
							{
								img = (ImageView) scrollView.findViewById(Res.id.LeftImage);
							}
							else if(i==2)
							{
								img = (ImageView) scrollView.findViewById(Res.id.RightImage);
							}

							final String productId = csr.getString(csr.getColumnIndex("_id"));
							final String mazProductId = csr.getString(csr.getColumnIndex("maz_product_id"));
							String path = mIsMobileDevice ? MagAppZineApp.getFileUrlWithoutExt(csr, "full_cover") + ".jpg" : MagAppZineApp.getFileUrlWithoutExt(csr, "grid_cover") + ".jpg";
							File imageFile = new File(new S3Url(path, productId, mazProductId, null).getLocalFileName(PublicationGridActivity.this));					
							// A cover not yet on disk leaves its view unchanged; an existing file
							// is decoded downsampled toward 400 by 400.
							if(imageFile.exists())
							{						
								img.setImageBitmap(ImageResizer.decodeSampledBitmapFromFile(imageFile.getAbsolutePath(), 400, 400));
								img.setVisibility(View.VISIBLE);
							}							
							i++;
							if(i==3)
							{
								break;
							}
						} while (csr.moveToNext());
					}
				}
			} finally {
				if (csr != null) {
					csr.close();
				}
			}
		}
	}

	/**
	 * Recomputes store button state from the app's subscription data, then handles the social
	 * button, stream help, featured content and localized price refresh. It runs on every start
	 * and after each parse, purchase, restore and task end, so every step must tolerate repeated
	 * calls.
	 */
	private void updateStoreUi() {

		getTheApp().sendPrintInAppPurchaseDataToServer();
		
		// When a print subscription is offered, the print button shows unless a subscription has
		// been purchased, in which case every purchase button is hidden.
		if (getTheApp().hasPrintSubscription()) {
			if(getTheApp().hasSubscriptionPurchased()) {
				subscribeFor.setOnClickListener(null);
				subscribeFor.setVisibility(View.GONE);
				printsubscription.setOnClickListener(null);
				printsubscription.setVisibility(View.GONE);
				freetrialsubscription.setOnClickListener(null);
				freetrialsubscription.setVisibility(View.GONE);
				activeDigitalsubs.setText(Res.string.active_digital_subscription);
				activeDigitalsubs.setVisibility(View.VISIBLE);
			} else {
				printsubscription.setOnClickListener(this);
				printsubscription.setVisibility(View.VISIBLE);			
			}
		}	
		
		
		
		// We disable buttons in two case:
		// 1. no digital subs
		if (getTheApp().hasSubscriptions() == false) {
			// No digital subscriptions: the subscribe and free-trial buttons are hidden.
			subscribeFor.setOnClickListener(null);
			subscribeFor.setVisibility(View.GONE);
			freetrialsubscription.setOnClickListener(null);
			freetrialsubscription.setVisibility(View.GONE);
		} else {
			// 2. digital subs purchased
			if(getTheApp().hasSubscriptionPurchased()) {
				// A purchased subscription hides all three purchase buttons, including a print
				// button the block above may have just shown.
				subscribeFor.setOnClickListener(null);
				subscribeFor.setVisibility(View.GONE);
				printsubscription.setOnClickListener(null);
				printsubscription.setVisibility(View.GONE);
				freetrialsubscription.setOnClickListener(null);
				freetrialsubscription.setVisibility(View.GONE);
				activeDigitalsubs.setText(Res.string.active_digital_subscription);
				activeDigitalsubs.setVisibility(View.VISIBLE);				
			} else {
				// Buttons get full alpha, a listener and their background back here, since an
				// earlier call may have hidden them.
				subscribeFor.setOnClickListener(this);
				subscribeFor.setAlpha(1);
				subscribeFor.setVisibility(View.VISIBLE);
				subscribeFor.setBackgroundResource(Res.drawable.btn_dk_blue);
				activeDigitalsubs.setVisibility(View.GONE);
				
				// There could be cases when there is no free trial subscription.
				String freeTrialProductId = getTheApp().getFreeTrialSubscriptionProductId();
				if (freeTrialProductId == null || freeTrialProductId.isEmpty()) {
					freetrialsubscription.setOnClickListener(null);
					freetrialsubscription.setVisibility(View.GONE);
				} else {
					// The free-trial id goes into the tag that subscribeFreeTrial reads.
					freetrialsubscription.setTag(freeTrialProductId);
					freetrialsubscription.setOnClickListener(this);
					freetrialsubscription.setAlpha(1);
					freetrialsubscription.setVisibility(View.VISIBLE);
				}
			}
		}

		getTheApp().unlockIssues();
	
		// The social button follows the same pair rule as showSocialPopup. While the popup is
		// open, its container is left hidden.
		boolean showSocialButton = true;
		String socialString = getTheApp().getStoreFrontSocialItems();
		if (socialString == null || socialString.isEmpty()) {
			showSocialButton = false;
		} else {
			String[] socialItems = socialString.split(",");
			if (socialItems.length % 2 != 0 || socialItems.length < 2) {
				showSocialButton = false;
			}
		}

		LinearLayout socialWebButtonContainer = (LinearLayout)findViewById(Res.id.gotoWebcontainer);

		if (showSocialButton == false) {
			socialWebButtonContainer.setVisibility(View.INVISIBLE);
			socialWebButtonContainer.setOnClickListener(null);
		} else {
			if (mSocialPopupShown == false) {
				socialWebButtonContainer.setVisibility(View.VISIBLE);
				socialWebButtonContainer.setOnClickListener(this);
			}
		}
		
		// Stream help shows at most once per instance, and only while the app reports it as due.
		// Showing it cancels featured content for this start.
		if (mShowStreamHelp && getTheApp().getShouldShowStreamHelp()) {
			StreamSDK.showStreamHelp(this);
			mShowStreamHelp = false;
			getTheApp().setStreamHelpShown();
			
			// Mutual Exclusion of showing Stream help and featured content.
			// After showing Stream help, we want to make sure not to show featured web content.
			mShowFeaturedContent = false;
		}
		
		// Featured content requires the app to be in the foreground. The flag is cleared before
		// launching, so repeated calls do not relaunch it. Type web opens the web screen and video
		// opens the player; other types and empty URLs do nothing.
		if (mShowFeaturedContent && getTheApp().isAppInForeground()) {
			mShowFeaturedContent = false;
			String url = getTheApp().getFeaturedWebContentUrl();
			
			if (url != null && !url.isEmpty()) {
				String content_type = getTheApp().getFeaturedWebContentType();
				
				if ("web".equalsIgnoreCase(content_type)) {
					Intent intent = new Intent(PublicationGridActivity.this, MazWebActivity.class);
					intent.putExtra("web_url", url);
					intent.putExtra("show_fullscreen", false);
					intent.putExtra(PublicationGridActivity.IS_FEATURED_CONTENT, true);
					startActivity(intent);
				} else  if ("video".equalsIgnoreCase(content_type)) {
					Intent videoPlayerIntent = new Intent(PublicationGridActivity.this, VideoPlayer.class);
					videoPlayerIntent.putExtra("video_url", url);
					videoPlayerIntent.putExtra("video_is_fullscreen", false);
					videoPlayerIntent.putExtra(PublicationGridActivity.IS_FEATURED_CONTENT, true);
					startActivity(videoPlayerIntent);	
				}
			}
				
		}
		
		MagAppZineApp app = ((MagAppZineApp)getApplicationContext());

		// The price refresh runs once per request, because the app flag is cleared right after
		// checkForUpdatedPrice.
		if(app.shouldUpdateLocalizedPrices()){
			checkForUpdatedPrice();
			app.setShouldUpdateLocalizedPrices(false);
		}

	}

	/**
	 * Passes this activity as the purchase listener, so results come back through
	 * onPurchaseComplete.
	 */
	public void makePurchase(String productId, boolean isSubscription) {
		makePurchase(productId, isSubscription, this);
	}
	
	/**
	 * Closes any open subscription dialog, then refreshes the store through runOnUiThread, which
	 * runs at once when already on the UI thread and posts otherwise.
	 */
	@Override
	public void onPurchaseComplete(String productId) {
		if((alertDialog!=null) && (alertDialog.isShowing())){
			alertDialog.dismiss();
		}
		
		runOnUiThread(new Runnable() {
			public void run() {
				updateStoreUi();
			}
		});
	}
	
	@Override
	public void onRestoreComplete(String productId) {
		runOnUiThread(new Runnable() {
			public void run() {
				updateStoreUi();
			}
		});
	}

	/**
	 * Called when a feed parse finishes. It marks start-up validation done, rebuilds the banners
	 * when this layout has a flipper, shows the title area and refreshes the store.
	 */
	@Override
	public void onParseComplete() {
		if(!mValidatedPurchasesOnStart)
		{
			mValidatedPurchasesOnStart = true;
		}
		
		if (findViewById(Res.id.view_flipper) != null) {
			downloadAndDisplayBannersIfModified();
		}

		findViewById(Res.id.title_body).setVisibility(View.VISIBLE);
		
		runOnUiThread(new Runnable() {
			public void run() {
				updateStoreUi();
			}
		});
	}

	/**
	 * Evicts cached banner images that changed since the previous feed, comparing banners by
	 * position. A new entry, or one whose asset or modified value differs from the old entry at
	 * the same index, has its _768 image removed; one without an asset has no image. The old
	 * list reference is taken before updateOldBannerList runs.
	 */
	private void removeModifiedBanners() {
		ArrayList<HashMap<String, String>> bannerList = getTheApp().getBannerList();
		ArrayList<HashMap<String, String>> bannerList_old = getTheApp().getOldBannerList();

		getTheApp().updateOldBannerList();
		for (int i=0; i<bannerList.size(); ++i) {
			HashMap<String, String> bannerNew = bannerList.get(i);
			if (bannerNew.get("asset") == null) {
				continue;
			}
			HashMap<String, String> bannerOld = null;
			if(bannerList_old != null && i < bannerList_old.size())
				bannerOld = bannerList_old.get(i);

			if (bannerOld == null || !bannerNew.get("asset").equals(bannerOld.get("asset")) || 
					!bannerNew.get("modified").contentEquals(bannerOld.get("modified"))) {
				final String assetUrl = bannerNew.get("asset");
				// Inserts _768 before the last dot, so img/top.png becomes img/top_768.png. The
				// download step uses the same rule, so the evicted key matches.
				final String imageUrl = assetUrl.substring(0,assetUrl.lastIndexOf(".")) + "_768" + assetUrl.substring(assetUrl.lastIndexOf("."));
				getTheApp().removeBannerFromCache(imageUrl);
			}
		}
	}
	
	/**
	 * With banners, fills the flipper with one image view per banner that has an asset, evicting
	 * changed images first, and wires tap and swipe handling. Without banners, hides the flipper,
	 * shows the logo, centres the middle buttons and places the social container to their right.
	 */
	private void downloadAndDisplayBannersIfModified() {

		final ViewFlipper flipper = (ViewFlipper) findViewById(Res.id.view_flipper);

		ArrayList<HashMap<String, String>> bannerList = getTheApp().getBannerList();

		if (flipper != null && bannerList != null && bannerList.size() != 0) {
			flipper.removeAllViews();
			flipper.setVisibility(View.VISIBLE);
			// Animations and a 10000 ms flip interval are set only when there is more than one
			// banner.
			if (bannerList.size() > 1) {
				flipper.setInAnimation(mSlide_in_right);
				flipper.setOutAnimation(mSlide_out_left);
				flipper.setFlipInterval(10000);
			}

			// Runs before the downloads, so changed images are fetched again rather than taken
			// from the cache.
			removeModifiedBanners();

			for (HashMap<String, String> banner : bannerList) {
				final String assetUrl = banner.get("asset");

				if (assetUrl == null) {
					continue;
				}

				// A transparent drawable fills the slot until the download sets the image.
				final ImageView image = new ImageView(getApplicationContext());
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				image.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
				flipper.addView(image);

				// download the web banner images
				final String imageUrl = assetUrl.substring(0,assetUrl.lastIndexOf(".")) + "_768" + assetUrl.substring(assetUrl.lastIndexOf("."));
				getTheApp().downloadAndDisplayImageForView(imageUrl, image);
			}


			// Taps go to CustomGestureListener; the touch listener below sees the same events to
			// detect swipes.
			mGestureDetector = new GestureDetector(getApplicationContext(), new CustomGestureListener());

			flipper.setOnTouchListener(new OnTouchListener() {

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent touchevent) {
					mGestureDetector.onTouchEvent(touchevent);
					// Switch to identify the swipe events..
					switch (touchevent.getAction()) { 
					// when user first touches the screen we get x and y coordinate
					case MotionEvent.ACTION_DOWN: {
						mLastX = touchevent.getX();
						break; 
					} 

					case MotionEvent.ACTION_UP: { 
						// Swipes act only with more than one banner, and only when horizontal
						// travel exceeds mSwipeTreshold.
						if (flipper.getChildCount() > 1) {
							float currentX = touchevent.getX(); 

							// Handling left to right screen swap.
							if (mLastX < currentX) {

								// Rightward swipe: shows the previous banner with reversed
								// animations and restarts auto-flipping. After 4000 ms it restores
								// the forward animations used by automatic flips.
								if (currentX - mLastX > mSwipeTreshold) {
									flipper.stopFlipping();
									flipper.setInAnimation(getApplicationContext(), Res.anim.in_from_left);
									flipper.setOutAnimation(getApplicationContext(), Res.anim.out_to_right);
									flipper.showPrevious();
									flipper.startFlipping();

									flipper.postDelayed(new Runnable() {
										@Override
										public void run() {
											flipper.setInAnimation(getApplicationContext(), Res.anim.in_from_right);
											flipper.setOutAnimation(getApplicationContext(), Res.anim.out_to_left);
										}
									}, 4000L);
								}
							}

							// Handling right to left screen swap.
							if (mLastX > currentX) {

								if (mLastX - currentX > mSwipeTreshold) {
									flipper.stopFlipping();
									flipper.setInAnimation(getApplicationContext(), Res.anim.in_from_right);
									flipper.setOutAnimation(getApplicationContext(), Res.anim.out_to_left);

									// Leftward swipe wraps explicitly: with three banners, index 2
									// goes to index 0.
									if (flipper.getDisplayedChild() == (flipper.getChildCount() - 1)) {
										flipper.setDisplayedChild(0);
									} else {
										flipper.showNext();
									}

									flipper.startFlipping();
								}
							}
						}
						break; 
					}

					default:
						break; 
					}

					// Returns true to consume every touch, including ACTION_DOWN, so the flipper
					// keeps receiving the rest of the gesture.
					return true;
				}
			});
		} else {
			final View socialContainer = findViewById(Res.id.socialll);

			if (flipper != null && socialContainer != null) {
				flipper.setVisibility(View.GONE);
				findViewById(Res.id.PublicationLogo).setVisibility(View.VISIBLE);
				final View midButtons = findViewById(Res.id.mid_buttons);
				RelativeLayout.LayoutParams midButtonsParams = (RelativeLayout.LayoutParams) midButtons.getLayoutParams();
				// 10 dp converted to pixels for the side margins.
				int addedPadding = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

				// addRule with 0 removes the LEFT_OF rule. The social container likewise loses
				// ALIGN_PARENT_RIGHT and is placed to the right of the middle buttons.
				midButtonsParams.addRule(RelativeLayout.LEFT_OF, 0);
				midButtonsParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				midButtonsParams.setMargins(addedPadding, 0, addedPadding, 0);
				midButtons.setLayoutParams(midButtonsParams);

				RelativeLayout.LayoutParams socialButtonParams = (RelativeLayout.LayoutParams) socialContainer.getLayoutParams();
				socialButtonParams.addRule(RelativeLayout.RIGHT_OF, Res.id.mid_buttons);
				socialButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				socialContainer.setLayoutParams(socialButtonParams);
			}
		}
	}
	
	/**
	 * Registers for push messages on a plain background thread. The id is stored only when
	 * registration returns a non-empty id and the backend post succeeds; otherwise nothing is
	 * stored, so a later onStart can try again. An IOException is dropped for the same reason.
	 */
	private void registerInBackground(final String oldRegistrationId) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean sendRegistrationIdToBackend = true;
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(getTheApp());
					}
					
					// register blocks until an id comes back, which is why it runs off the main
					// thread. mGcmRegId is written from this thread.
					mGcmRegId = mGcm.register(SENDER_ID);
	
					if (mGcmRegId == null || mGcmRegId.isEmpty()) {
						sendRegistrationIdToBackend = false;
					}
	
					if (sendRegistrationIdToBackend) {
						sendRegistrationIdToBackend = sendRegistrationIdToBackend(oldRegistrationId);
					}
	
					// Persist the regID - no need to register again.
					if (sendRegistrationIdToBackend) {
						getTheApp().storeGoogleRegistrationId(mGcmRegId);
					}
				} catch (IOException e) {
					// Get new registration id when attempted next time
				}
			}
		}).start();
	}
	
	/**
	 * Posts the old id, the new id and the publication id as JSON. Success means execute returned
	 * without throwing, whatever the response status; any exception gives false.
	 */
	private boolean sendRegistrationIdToBackend(String oldRegistrationId) {		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("http://www.vendor.example/google_devices");
		JSONObject jo = new JSONObject();
		boolean success = false;		

		try {
			jo.put("old_registration_id", oldRegistrationId);
			jo.put("registration_id", mGcmRegId);
			jo.put("publication_id", getTheApp().getPublicationId());
			httpPost.setEntity(new StringEntity(jo.toString(), "UTF-8"));
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setHeader("Accept", "application/json");
			httpclient.execute(httpPost);
			success = true;
		} catch (Exception e) {
		}
		return success;
	}

	/**
	 * Supplies no clip metadata for this screen.
	 */
	@Override
	protected ClipMetaDataProvider.StreamClipData getStreamMetaDataFromActivity(ClipMetaDataProvider.ClipDataForClip inputParams) {
		return null;
	}

	/**
	 * Handles taps on the banner strip.
	 */
	private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Maps the displayed child index to the banner list entry at the same index and opens its
		 * url. http and https open in the web screen; any other scheme goes through
		 * handleCustomIntentScheme as a view intent. A missing or empty url does nothing. The tap
		 * is consumed in every case except when the flipper is absent.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			ViewFlipper flipper = (ViewFlipper) PublicationGridActivity.this.findViewById(Res.id.view_flipper);
			if (flipper == null) {
				return false;
			}

			int displayedBanner = flipper.getDisplayedChild();
			ArrayList<HashMap<String, String>> bannerList = getTheApp().getBannerList();
			if (bannerList == null || bannerList.size() == 0) {
				return true;
			}

			HashMap<String, String> displayedBannerMap = bannerList.get(displayedBanner);
			String bannerUrl = displayedBannerMap.get("url");

			if (bannerUrl != null && !bannerUrl.isEmpty()) {
				Uri uri = Uri.parse(bannerUrl);

				String scheme = uri.getScheme();

				if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
					Intent intent = new Intent(PublicationGridActivity.this, MazWebActivity.class);
					intent.putExtra("web_url", bannerUrl);
					intent.putExtra("show_fullscreen", false);
					PublicationGridActivity.this.startActivity(intent);
				}
				else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(uri);
					
					boolean is_handled = handleCustomIntentScheme(intent);
					
					if (!is_handled) {
						// Handle custom URL scheme for banners
					}						
				}
			}
			return true;
		}
	}
	
	/**
	 * Retained fragment that holds the image fetcher across activity recreation. When the fragment
	 * is finally destroyed, onDestroy makes pending work exit early, then flushes and closes the
	 * cache.
	 */
	public static class ImageFetcherFragment extends ImageCache.RetainFragment {
		public ImageFetcher getImageFetcher() {
			return (ImageFetcher) getObject();
		}
		@Override
		public void onDestroy() {
			final ImageFetcher imageFetcher = getImageFetcher();
			imageFetcher.setExitTasksEarly(true);
			imageFetcher.flushCache();
			imageFetcher.closeCache();
			super.onDestroy();
		}
	}
}
