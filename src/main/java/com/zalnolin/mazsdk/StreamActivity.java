package com.zalnolin.mazsdk;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.HashMap;
import java.util.Map;

/**
 * This activity displays a list of clips of the current stream. User can
 * explore the stream and switch between streams. Navigate from
 * main activity as below<br>
 * <code>
 *		Intent streamIntent = new Intent(this, StreamActivity.class);	
 * 		startActivity(streamIntent);
 * </code>
 * @see StreamActivity#onCreate(Bundle)
 */
public class StreamActivity extends Activity implements
LoaderManager.LoaderCallbacks<Cursor>,PTRPullToRefreshBase.OnRefreshListener2<ListView> {
	
	/**
	 * key for main stream list container in layout
	 */
	public static final String STREAM_LIST_CONTAINER = "mazsdk_streamlist_container";
	
	/**
	 * key for list in layout
	 */
	private static final String LIST = "mazsdk_streamactivity_listwrapper";
	
	/**
	 * key for image used on list item
	 */
	private static final String LIST_ITEM_IMAGE = "mazsdk_streamactivity_listitem_image";
	
	/**
	 * key for gap view displayed next to user icon
	 */
	private static final String LIST_ITEM_GAP = "mazsdk_streamactivity_listitem_gap";
	
	/**
	 * key for user icon displayed on list item
	 */
	private static final String LIST_ITEM_USERICON = "mazsdk_streamactivity_listitem_usericon";
	
	/**
	 * key for re-stream counter indicator on list item
	 */
	private static final String LIST_ITEM_RESTREAMCOUNT = "mazsdk_streamactivity_listitem_restreamcount";
	
	/**
	 * key for re-stream counter value in the counter indicator in list item
	 */
	private static final String LIST_ITEM_RESTREAMCOUNTVAL = "mazsdk_streamactivity_listitem_restreamcountval";
	
	/**
	 * root view of the activity
	 */
	private static final String ROOT = "mazsdk_streamactivity_root";
	
	/**
	 * key for image overlay displayed on stream activity when clip is selected
	 */
	private static final String IMAGE_OVERLAY_VIEW = "mazsdk_stream_overlaidImage";
	
	/**
	 * key for selected clip container
	 */
	private static final String SELECTED_IMAGE_CONTAINER = "mazsdk_stream_selectedImage_container";

	/**
	 * log tag for activity
	 */
	private static final String LOG_TAG = "StreamActivity";
	
	/**
	 * No of clips to handle while issuing web service request
	 */
	private static final int NO_OF_IMAGES_VAL = 25;
	
	/**
	 * adapter which binds clips of current stream to list view
	 */
	private StreamListAdapter mStreamListAdapter;
	
	/**
	 * rounding radius for clip corners
	 */
	private final int kClipRoundingRadius = StreamUtils.getInstance().getClipRoundingRadius();
	
	/**
	 * our image loader which fetches images from network and caches them
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	
	/**
	 * main stream list container
	 */
	private RelativeLayout mStreamListContainer = null;
		
	/**
	 * wrapper for list view, used for pull up/pull down refresh
	 */
	private StreamListView mListViewWrapper = null;
	
	/**
	 * list view which displays rows of clips
	 */
	private ListView mListView = null;
	
	/**
	 * root view of the activity 
	 */
	private View mRootView = null;
	
	/**
	 * learn stream root view displayed when no clips are present/found
	 * which displays a help with link to take user to learn stream section
	 */	
	private View mLearnStreamRootView = null;
	
	/**
	 * title text view in learn stream view
	 */
	private TextView mLearnStreamTitleView = null;
	
	/**
	 * overlay view used for animating the selected clip
	 */
	private ImageOverlayView mImgOverlayView = null;
	
	/**
	 * view which hosts selected clip. this view is used when
	 * clip is touched in list
	 */
	private SelectedClipContainerView mSelectedImgContainer = null;
	
	/**
	 * view which holds buttons to enable users switch between streams
	 */
	private LinearLayout mStreamButtonCntrView = null;
	
	/**
	 * broadcast receiver for receiving brand and brand user feed events
	 */
	private BroadcastReceiver mReceiver = null;
	
	/**
	 * boolean variable indicating loader restart state
	 */
	private boolean mIsLoaderRestartPending = false;
	
	/**
	 * boolean variable indicating that list view needs to be animated
	 * as soon as clips are displayed on screen.
	 */
	private boolean mIsListViewAnimationPending = false;
	
	/**
	 * Saves state of screen rotation and the flag for showing learn stream
	 * view if there is no clips present in current stream
	 * When screen is rotated if stream is empty and learn stream view is displayed
	 * then save this state and on screen orientation show learn stream view
	 */
	private boolean mShowLearnStreamOnScreenRotation = false;

	/**
	 * current stream type to be shown on list
	 */
	private StreamType mStreamType = StreamType.getDefault();
	
	/**
	 * holds list of positions on which scroll offsets for list
	 * need to be recovered. stores first visible item positions for
	 * different stream type.
	 */
	private int[] mListStateScrollPos = new int[StreamType.UNKNOWN.getValue()]; 
	
	/**
	 * holds list of parcelables used to restore list view state
	 * for different stream types.
	 */
	private Parcelable[] mListStateForStreams = new Parcelable[StreamType.UNKNOWN.getValue()];
	
	/**
	 * flag used to restore list view state after stream change
	 * this is done when fetched clips has finished loading in cursor loader
	 */
	private boolean mUpdateScrollPosOnStreamChange = false;
	
	/**
	 * flag used to restore list view state from the instance passed
	 * to activity on creation
	 */
	private boolean mUpdateScrollPosOnScreenRotation = false;
	
	/**
	 * stores current logged in user's icon image
	 */
	private Bitmap mStreamUserImg = null;
	
	/**
	 * trigger for checking whether user has logged in or not after
	 * its navigation in stream login activity
	 */
	private boolean mCheckForUserLogin = false;
	
	/**
	 * paddings information for list view items
	 */
	private int mListItemLeftPadding = 0;
	/**
	 * Pixel sizes used to lay out each list row. They stay zero until initListImagePositioningData
	 * succeeds, and bindView skips layout until then.
	 */
	private int mUserAdornmentImgWidth = 0;
	private int mImgMaxWidth = 0;
	private int mImgMaxHeight = 0;
	private int mExtraPaddingForSides = 0;
	private int mFirstItemGap = 0;
	
	/**
	 * boolean to indicate whether padding information has been initialized or not
	 */
	private boolean mHasInitImagePositioningData = false;
	
	/**
	 * analytics session for logging list of clips currently
	 * seen by user.
	 */
	private Analytics mAnalyticsSession = null;
	
	/**
	 * assist variables for getting max. and min. position of clips 
	 * list with which user has come in contact of
	 */
	private int mAnalyticsMax = 0;
	/**
	 * Lowest and highest list positions the user has seen in the current analytics session. The
	 * adapter widens the range as rows are built, and the range is reset to 0 whenever a session
	 * starts or ends.
	 */
	private int mAnalyticsMin = 0;
	
	/**
	 * Creates main stream view which displays clips of brand stream or
	 * brand user stream.
	 * <br></br>
	 * steps involved are as below, <br></br>
	 * <ol>
	 * <li> Clears dim behind flag on window and calls super onCreate.</li>
	 * <li> Queries shared preference for last selected stream type and
	 * set the last selected type on activity. It switches to brand stream
	 * when brand user stream is selected and user is not logged in.</li>
	 * <li> Initializes cursor loader for current stream type.</li>
	 * <li> Fetches stream feed and resets list states if savedInstanceState
	 * is null, else restores list states, check for user login and learn
	 * stream view flag from it.</li>
	 * <li> Sets layout, list adapter, refresh listener and click listeners
	 * which finish the activity.</li>
	 * <li> Initializes image overlay view, selected clip container, stream
	 * chooser buttons and learn stream view.</li>
	 * <li> Once root view is laid out it initializes clip positioning data,
	 * animates list view and shows stream type help.</li>
	 * <li> Logs first stream use and first stream interaction.</li>
	 * </ol>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dim flag is cleared before super.onCreate, so the window behind is not darkened and
		// the translucent background set below is what shows through.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		super.onCreate(savedInstanceState);
		SharedPreferences preference = StreamUtils.getInstance().getPreferences();
		// The stored value is a StreamType value. Without a stored value the default stream type
		// is used.
		int streamId = preference.getInt("mazsdk_str_type_lshown", StreamType.getDefault().getValue());
		this.mStreamType = StreamType.getTypeFromValue(streamId);
		
		// A stored brand user stream cannot be shown without a logged in user. It falls back to
		// the brand stream and saves that choice, so the next launch starts from brand as well.
		if (this.mStreamType == StreamType.BRAND_USER &&
				!StreamData.getInstance().isUserLoggedIn()) {
			this.mStreamType = StreamType.BRAND;
			setLastShownStreamType();
			// The loader id must equal the current stream type value, because onLoadFinished and
			// onLoaderReset ignore loaders whose id differs from mStreamType.
			streamId = this.mStreamType.getValue();
		}
		getLoaderManager().initLoader(streamId, null, this);
		
		// get stream feed and reset list states only if activity is
		// newly created, else restore states from saved instance
		if (savedInstanceState == null) {
			// On a fresh start the feed is requested here. A recreated activity relies on the
			// clips already cached behind the loader.
			getStreamFeed(null);
			// Both arrays are indexed by StreamType value. Clearing them means no stream has a
			// saved scroll position to restore.
			for (int index=0; index < this.mListStateForStreams.length; index++) {
				this.mListStateForStreams[index] = null;
			}
			for (int index=0; index < this.mListStateScrollPos.length; index++) {
				this.mListStateScrollPos[index] = 0;
			}
			this.mShowLearnStreamOnScreenRotation = false;
		}
		else {
			// These arrays replace the field arrays, so they keep the length they were saved with.
			this.mListStateForStreams = (Parcelable[]) savedInstanceState.getParcelableArray("mazsdk_stream_list_states");
			this.mListStateScrollPos = savedInstanceState.getIntArray("mazsdk_stream_list_scroll");
			// The saved list state is applied once, when restoreListViewState next runs, and the
			// flag is then cleared.
			this.mUpdateScrollPosOnScreenRotation = true;
			this.mCheckForUserLogin = savedInstanceState.getBoolean("mazsdk_stream_userlogincheck");
			this.mShowLearnStreamOnScreenRotation = savedInstanceState.getBoolean("mazsdk_stream_learn_stream");
		}
		setContentView(StreamUtils.getInstance().getLayoutFromKey("mazsdk_streamactivity_layout"));
		
		this.mRootView = getWindow().getDecorView().findViewWithTag(StreamActivity.ROOT);
		
		// Any tap on the background around the list closes the activity, unless a stream animation
		// is running (see commonFinish).
		this.mRootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StreamActivity.this.commonFinish();
			}
		});
		// A mostly opaque white window background, so the list floats over a lightened view of
		// whatever is behind.
		getWindow().setBackgroundDrawable(new ColorDrawable(0xc2ffffff));
		
		this.mStreamListContainer = (RelativeLayout) this.mRootView.findViewWithTag(StreamActivity.STREAM_LIST_CONTAINER);
		
		this.mListViewWrapper= (StreamListView) this.mStreamListContainer.findViewWithTag(StreamActivity.LIST);
		this.mListView = this.mListViewWrapper.getRefreshableView();
		
		int streamListItemLayout = StreamUtils.getInstance().getLayoutFromKey("mazsdk_streamactivity_list_item");
		
		this.mStreamListAdapter = new StreamListAdapter(this, 
				streamListItemLayout, 
				null, 
				new String[] { "_id" }, 
				new int[] {},
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER); 
		// The adapter starts with no cursor. Rows appear only after onLoadFinished swaps one in.
		this.mListView.setAdapter(this.mStreamListAdapter);
		
		this.mListViewWrapper.setOnRefreshListener(this);
		
		this.mListViewWrapper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				StreamActivity.this.commonFinish();
			}
		});
		
		// Tapping a row also closes the activity, the same as tapping the background.
		this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				StreamActivity.this.commonFinish();
			}
		});
		
		this.mImgOverlayView = (ImageOverlayView) this.mRootView.findViewWithTag(StreamActivity.IMAGE_OVERLAY_VIEW);
		this.mSelectedImgContainer = (SelectedClipContainerView) this.mRootView.findViewWithTag(SELECTED_IMAGE_CONTAINER);
		// The container is told about the saved state before layout, so it can take back its own
		// selection.
		this.mSelectedImgContainer.onActivityCreating(savedInstanceState);
		
		this.mStreamButtonCntrView = (LinearLayout) this.mStreamListContainer.findViewWithTag("mazsdk_streamactivity_btnCntrView");
		ImageButton roundedStreamChooserButton = getRoundedStreamChooserButton(StreamType.BRAND);
		this.mStreamButtonCntrView.addView(roundedStreamChooserButton);
		
		// A 4dp gap between the two stream chooser buttons. findBrandUserButton and
		// updateStreamButtons skip it through ClassCastException.
		View gapView = new View(this);
		int gapInItems = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				4, this.getResources().getDisplayMetrics());
		ViewGroup.LayoutParams gapLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				gapInItems);
		gapView.setLayoutParams(gapLayoutParams);
		
		this.mStreamButtonCntrView.addView(gapView);
		
		roundedStreamChooserButton = getRoundedStreamChooserButton(StreamType.BRAND_USER);
		this.mStreamButtonCntrView.addView(roundedStreamChooserButton);
		
		this.mLearnStreamRootView = this.mRootView.findViewWithTag("mazsdk_learn_stream_rootTag");
		this.mLearnStreamTitleView = (TextView) this.mLearnStreamRootView.findViewWithTag("mazsdk_learn_stream_titleTag");
		View learnStreamButton = this.mLearnStreamRootView.findViewWithTag("mazsdk_learn_stream_buttonTag");
		learnStreamButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StreamSDK.showStreamHelp((Activity)v.getContext());
			}
		});
		// The learn stream view starts hidden. onLoadFinished shows it once an empty stream is
		// confirmed.
		showLearnStreamView(false);
		
		this.mLearnStreamRootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StreamActivity.this.commonFinish();
			}
		});	
		
		// Sizes and positions are only known after the first layout. The listener removes itself
		// first, so this setup runs once and later layouts do not repeat the animation or the help
		// bubbles.
		this.mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				StreamActivity.this.mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// This has to run before the container is told the root size and before the list
				// animates, because row binding depends on the sizes set here.
				StreamActivity.this.initListImagePositioningData();
				StreamActivity.this.mSelectedImgContainer.onRootWidthHeightAvailable();
				StreamActivity.this.animateListView();
				StreamActivity.this.showStreamTypeHelpBubble();
			}
		});

		// Both first-use events are logged on every creation. Any once-only rule lives inside
		// RestHelper.
		RestHelper.getInstance().logFirstStreamUse();
		RestHelper.getInstance().logFirstStreamInteraction();
		
	}
	
	/**
	 * Gets top and bottom value of visible list items.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		// The range is seeded only while it is still 0, meaning no row has pushed it yet since
		// onStart reset it. If a restored scroll already set a maximum, that value is kept.
		if (hasFocus && this.mAnalyticsMax == 0) {
			this.mAnalyticsMax = this.mListView.getLastVisiblePosition();
			this.mAnalyticsMin = this.mListView.getFirstVisiblePosition();
		}
		
	}

	/**
	 * Starts analytics session for brand stream or brand user stream
	 * depending on which is current stream on screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The session name follows the stream on screen. updateStreamButtons starts a new session
		// with the same rule whenever the stream changes.
		String aPostFix = "";
		if (this.mStreamType == StreamType.BRAND_USER) {
			aPostFix = "brandUser";
		}
		else {
			aPostFix = "brandStrm";
		}
		this.mAnalyticsSession = new Analytics();
		this.mAnalyticsSession.startSession(aPostFix, null);
		this.mAnalyticsMin = 0;
		this.mAnalyticsMax = 0;
	}
	
	
	/**
	 * Logs the top and bottom value of visible list items for on-screen
	 * impressions.
	 */
	@Override
	public void onStop() {
		this.mSelectedImgContainer.onActivityStopping();
		Map<String, Object> endEvent = new HashMap<String, Object>();
		// The impression count is a span of positions. For example, min 2 and max 9 log 7.
		endEvent.put("u_imp", this.mAnalyticsMax - this.mAnalyticsMin);
		// The session ended here is the one started in onStart, or the newer one from
		// updateStreamButtons.
		this.mAnalyticsSession.endSession(endEvent);
		this.mAnalyticsMin = 0;
		this.mAnalyticsMax = 0;
		super.onStop();
	}
	
	/**
	 * Dismisses all dialogs being displayed on activity.
	 */
	@Override
	protected void onDestroy() {
		StreamUtils.getInstance().dismissDialogs();
		StreamUtils.getInstance().destroySharingHelpersDialogs(this);
		super.onDestroy();
	}
	
	/**
	 * In case activity was being recovered from a saved state then this
	 * method restores list view scrolling state and the state of
	 * re-sharing helpers.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreListViewState();
		StreamUtils.getInstance().restoreSharingHelpersState(this, savedInstanceState);
	}
	
	/**
	 * <br></br>Saves following items on instance state so that state can be
	 * restored back.
	 * <ul>
	 * <li> state of selected clip container view</li>
	 * <li> first visible position of list view for current stream </li>
	 * <li> states and scroll positions of list view for all streams</li>
	 * <li> current logged in user check</li>
	 * <li> flag for displaying learn stream view on screen rotation</li>
	 * <li> state of re-sharing helpers</li>
	 * </ul>
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The selected clip container writes its state first. saveFirstVisiblePos then stores the
		// current stream's list state into the arrays before they are written out.
		this.mSelectedImgContainer.onActivitySavingInstance(outState);
		saveFirstVisiblePos();
		
		outState.putParcelableArray("mazsdk_stream_list_states", this.mListStateForStreams);
		outState.putIntArray("mazsdk_stream_list_scroll", this.mListStateScrollPos);
		outState.putBoolean("mazsdk_stream_userlogincheck", this.mCheckForUserLogin);
		// Visibility at save time becomes mShowLearnStreamOnScreenRotation in the next onCreate.
		outState.putBoolean("mazsdk_stream_learn_stream", this.mLearnStreamRootView.getVisibility() == View.VISIBLE);
		StreamUtils.getInstance().saveSharingHelpersState(this, outState);
		
	}
	
	/**
	 * Unregisters feed receiver (broadcast receiver)
	 * it triggers onPause of selectedImgContainer view.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The receiver is created fresh in each onResume, so the one unregistered here is the one
		// from the matching onResume.
		RestHelper.getInstance().unregisterReceiver(this.mReceiver);
		this.mSelectedImgContainer.onActivityPausing();
	}
	
	/**
	 * On resume of activity this method performs the following.
	 * <ol>
	 * <li>Creates mReceiver broadcast receiver for brand and brand user
	 * feed events and registers it with RestHelper. On a successful feed
	 * for current stream the cursor loader is restarted.</li>
	 * <li>Resumes selected image container view.</li>
	 * <li>If user has logged in then refreshes the user icon in stream
	 * button and switches to brand user stream.</li>
	 * <li>Resumes re-sharing helpers state.</li>
	 * </ol>
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// One receiver handles both feed events. An event for the stream not on screen still ends
		// the refresh spinner, but does not reload the list.
		this.mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				RestHelper restHelper = RestHelper.getInstance();
				StreamType streamType = StreamType.UNKNOWN;
				String intentAction = intent.getAction();
				if (intentAction.equals(restHelper.getEventName(RestHelper.EventType.EVENT_GET_BRAND_FEED))) {
					streamType = StreamType.BRAND;
				}
				else if (intentAction.equals(restHelper.getEventName(RestHelper.EventType.EVENT_GET_BRAND_USER_FEED))) {
					streamType = StreamType.BRAND_USER;
				}
				
				if (streamType != StreamType.UNKNOWN) {
					// The pull-to-refresh spinner stops for both success and failure.
					StreamActivity.this.mListViewWrapper.onRefreshComplete();
					// When the extra is missing, the request counts as succeeded.
					boolean requestSucceeded = intent.getBooleanExtra("mazsdk_web_call_succeeded", true);
					if (requestSucceeded) {
						boolean isSelectedModeOn = StreamActivity.this.mSelectedImgContainer.isSelectedModeOn();
						if (isSelectedModeOn) {
							// While a clip is selected the list must not reload under it. The
							// restart is recorded as pending instead, and other code can read or
							// clear it through isLoaderRestartPending and
							// setIsLoaderRestartPending.
							StreamActivity.this.mIsLoaderRestartPending = true;
						}
						else { 		
							if (StreamActivity.this.mStreamType == streamType) {
								CommonLogger.logDebug(LOG_TAG, "resuming for id: " + streamType.getValue());
								// restart loader so that cursor content gets reloaded
								getLoaderManager().restartLoader(streamType.getValue(), null, StreamActivity.this);
								int noOfClips = intent.getExtras().getInt("mazsdk_web_call_noofclips");
								// If an empty stream had put the list animation on hold, the first
								// non-empty result plays the animation and hides the learn stream
								// view.
								if (StreamActivity.this.mIsListViewAnimationPending && noOfClips > 0) {
									StreamActivity.this.mIsListViewAnimationPending = false;
									StreamActivity.this.startListViewAnimation(); 
									StreamActivity.this.showLearnStreamView(false);
								}
							}
						}
					}
				}
			}
		};
		RestHelper.getInstance().registerReceiver(this.mReceiver, RestHelper.EventType.EVENT_GET_BRAND_FEED);
		RestHelper.getInstance().registerReceiver(this.mReceiver, RestHelper.EventType.EVENT_GET_BRAND_USER_FEED);
		
		
		this.mSelectedImgContainer.onActivityResuming();
		// This flag is set when the brand user button sent the user to log in. It is cleared
		// before checking, so the switch is tried at most once per login attempt.
		if (this.mCheckForUserLogin) {
			this.mCheckForUserLogin = false;
			if (!this.mSelectedImgContainer.isSelectedModeOn() &&
					this.mStreamType != StreamType.BRAND_USER &&
					StreamData.getInstance().isUserLoggedIn()) {
				// The cached icon is dropped so that setUserImageOnView reloads the icon of the
				// user who just logged in.
				this.mStreamUserImg = null;
				View onScreenView = findBrandUserButton();
				setUserImageOnView(onScreenView, true);
				//switch to brand user stream
				updateStreamButtons(StreamType.BRAND_USER, false);
			}
		}
				
		//resume re-sharing helper state.
		StreamUtils.getInstance().resumeSharingHelpersState(this);
	}
	
	/**
	 * Forwards activity results to StreamUI.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) { 
		// StreamUI sees the result before the framework does.
		StreamUI.getInstance(this).onActivityResult(requestCode, resultCode, data); 
		super.onActivityResult(requestCode, resultCode, data); 
	}
	
	/**
	 * Pulling down the view fetches latest clips of current stream
	 */
	@Override
	public void onPullDownToRefresh(PTRPullToRefreshBase<ListView> refreshView) {
		getStreamFeed(null);
	}

	/**
	 * On pull up operation, a request for fetching clips after the last saved
	 * clip is issued. If there is no saved clip the refresh is completed.
	 */
	@Override
	public void onPullUpToRefresh(PTRPullToRefreshBase<ListView> refreshView) {
		// When no clip is cached, nothing is requested and the spinner is stopped right away, so
		// it does not hang.
		String lastSavedClipId = StreamUtils.getInstance().findLastClipId(this.mStreamType);
		if (lastSavedClipId != null) {
			getStreamFeed(lastSavedClipId);
		}
		else {
			refreshView.onRefreshComplete();	
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// A stream type with no content URI produces a null loader.
		CursorLoader cursorLoader = null; 
		StreamType streamType = StreamType.getTypeFromValue(id);
		Uri contentUri = streamType.getContentUri();
		if (contentUri != null) {
	        cursorLoader = new CursorLoader(this,
	        		contentUri,
	                null,
	                null,
	                null,
	                null);
		}
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A result from a loader for another stream can still arrive after a switch. Only the
		// loader for the stream on screen feeds the adapter.
		if (loader.getId() == this.mStreamType.getValue()) {
			CommonLogger.logDebug(LOG_TAG, "finishing loader for id: " + loader.getId());
			// An empty result shows the learn stream view in two cases: it was visible before
			// rotation, or a real, non-null empty cursor arrives while the animation is pending.
			// Otherwise the animation is only marked pending, and the next empty result or a
			// non-empty feed event settles it.
			if (data == null || data.getCount() == 0) {
				//show learn stream view if it was shown before screen rotation
				//or list view animation is still pending
				if (this.mShowLearnStreamOnScreenRotation || 
						(this.mIsListViewAnimationPending && data != null)) {
					// The rotation flag is used once.
					this.mShowLearnStreamOnScreenRotation = false;
					showLearnStreamView(true);
				}
				else {
					this.mIsListViewAnimationPending = true;
				}
			}
			this.mStreamListAdapter.swapCursor(this.mStreamType, data);
		}
		// This runs for every finished loader, but the restore flags make it act at most once per
		// stream change or rotation.
		restoreListViewState();
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == this.mStreamType.getValue()) {
			CommonLogger.logDebug(LOG_TAG, "reset loader for id: " + loader.getId());
			this.mStreamListAdapter.swapCursor(this.mStreamType, null);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	// Utils functions for various functions                                             //
	///////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * To be used for showing learn stream view, it posts it on
	 * root view with a delay of 100 ms.
	 * <br></br> This method in turn calls showLearnStreamView(boolean) with true.
	 */
	public void showLearnStreamView() {
		// The 100 ms delay lets pending layout finish, so that the root height used as the slide
		// start is current.
		this.mRootView.postDelayed(new Runnable() {   
			public void run() { 
				StreamActivity.this.showLearnStreamView(true);
			}		
		}, 100);
	}
	
	/**
	 * Displays or hides learn stream help with title and button.
	 * <br>When learn stream view is shown its title is updated for current
	 * stream and it slides in from bottom of the screen.</br>
	 *  
	 * @param showLearnStreamView - true to show learn stream view on screen,
	 *  false to hide it
	 */
	private void showLearnStreamView(boolean showLearnStreamView) {
		if (showLearnStreamView) {
			this.mLearnStreamRootView.setVisibility(View.VISIBLE);
			String key = "";
			// Every type except BRAND_USER gets the brand stream title.
			switch (this.mStreamType) {
				case BRAND_USER:
					key = "mazsdk_my_stream";
					break;
				default:
					key = "mazsdk_stream";
					break;
			}
			this.mLearnStreamTitleView.setText(StreamUtils.getInstance().getStringFromKey(key));
			// The view starts one root height below its place, so it slides up from off screen.
			showBounceAnimation(this.mLearnStreamRootView, this.mRootView.getHeight(), 0);
		}
		else {
			if (this.mLearnStreamRootView.getVisibility() == View.VISIBLE) {
				this.mLearnStreamRootView.clearAnimation();
				// The view is made INVISIBLE, not GONE, so it keeps its place in the layout. The
				// animation is cleared first because fillAfter would otherwise keep it drawn.
				this.mLearnStreamRootView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Moves a view from the source distance to the destination distance,
	 * followed by a bounce down and back up.
	 * 
	 * @param view - view on which bounce animation needs to be run.
	 * @param fromDistance - from distance from original position of the view
	 * @param toDistance - to distance from original position of the view
	 */
	private void showBounceAnimation(View view,int fromDistance, int toDistance) {
		// Any earlier animation is cleared first, so a new call does not stack on it.
		view.clearAnimation();
		AnimationSet animSet = new AnimationSet(false);
		TranslateAnimation anim1 = new TranslateAnimation(0, 0, fromDistance, toDistance);
		// Timeline: a 300 ms move to toDistance, then 100 px down over 200 ms (300/3*2 in long
		// arithmetic), then 100 px back up over 200 ms. That is 700 ms in total.
		long animDuration = 300;
		anim1.setDuration(animDuration);
		animSet.addAnimation(anim1);
		
		long midDelta = 100;
		TranslateAnimation anim2 = new TranslateAnimation(0, 0, 0, midDelta);
		anim2.setStartOffset(animDuration);
		anim2.setDuration(animDuration/3 * 2);
		animSet.addAnimation(anim2);
		
		TranslateAnimation anim3 = new TranslateAnimation(0, 0, 0, -midDelta);
		// The third step starts at 300 + 200 = 500 ms, just as the second one ends.
		anim3.setStartOffset(animDuration + animDuration/3 * 2);
		anim3.setDuration(animDuration/3 * 2);
		animSet.addAnimation(anim3);
		// fillAfter keeps the view at its final offset after the set ends. The two bounce steps
		// cancel out, so that offset is toDistance.
		animSet.setFillAfter(true);
		view.startAnimation(animSet);
	}
	
	/**
	 * Brings list view up from the bottom of the screen, by calling
	 * showBounceAnimation with source distance as height of the list view 
	 * and 0 as destination.
	 * It also keeps the current first visible position selected on the list.
	 */
	private void animateListView() {
		// Selecting the first visible row fixes the scroll position before the list slides in from
		// its own height below.
		this.mListView.setSelection(this.mListView.getFirstVisiblePosition());
		showBounceAnimation(this.mListView, this.mListView.getHeight(), 0);
	}
	
	/**
	 * Shows help bubbles for brand stream and brand user stream buttons
	 * if the help has not been seen yet.
	 * Help bubbles are placed next to the stream chooser buttons and
	 * help is marked as seen through the preference key set on the
	 * last animation.
	 */
	private void showStreamTypeHelpBubble() {
		SharedPreferences preference = StreamUtils.getInstance().getPreferences();
		// The help is shown until the second bubble's animation stores this key.
		boolean streamTypeHelpShown = preference.getBoolean("mazsdk_str_type_help_shown", false);
		if (!streamTypeHelpShown) {
			int bubbleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					300, this.mStreamListContainer.getResources().getDisplayMetrics());
			int bubble1MaxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					73, this.mStreamListContainer.getResources().getDisplayMetrics());
			int bubble2MaxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					62, this.mStreamListContainer.getResources().getDisplayMetrics());
			int bubbleGapWrtView = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					7, this.mStreamListContainer.getResources().getDisplayMetrics());
			
			Rect listCntrRect = new Rect();
			Point offset = new Point();
			this.mStreamListContainer.getGlobalVisibleRect(listCntrRect, offset);
			
			Rect streamBtnCntrParentRect = new Rect();
			View streamBtnCntrParent = this.mStreamListContainer.findViewWithTag("mazsdk_streamactivity_btnCntrParent");
			streamBtnCntrParent.getGlobalVisibleRect(streamBtnCntrParentRect);
			
			Rect streamBtnCntrRect = new Rect();
			this.mStreamButtonCntrView.getGlobalVisibleRect(streamBtnCntrRect);			
			
			String helpStreamEndText = " " + StreamData.getInstance().getBrandName() + " " +
					StreamUtils.getInstance().getStringFromKey("mazsdk_stream");
			
			String helpBubble1Text = StreamUtils.getInstance().getStringFromKey("mazsdk_brand_help") + helpStreamEndText;
			HelpBubbleView helpBubble1 = new HelpBubbleView(this, helpBubble1Text, HelpBubbleView.HelpBubbleType.BOTTOM_RIGHT);
			
			// The bubbles are kept to the left of the button column, plus a 7dp gap.
			int marginRight = streamBtnCntrParentRect.width() + bubbleGapWrtView;
			// Example: container right edge 1080, offset x 0, right margin 150 and bubble width
			// 900 give a left margin of 30.
			int marginLeft = listCntrRect.right - marginRight - bubbleWidth - offset.x;
			// On a narrow container the left margin is fixed at 10 px and the bubble is narrowed
			// to fit instead.
			if (marginLeft <= 0) {
				marginLeft = 10;
				bubbleWidth = listCntrRect.width() - (marginRight + marginLeft);
			}
			RelativeLayout.LayoutParams params1 = new 
					RelativeLayout.LayoutParams(bubbleWidth, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The second bubble lines up with the bottom of the button container. The first bubble
			// sits above the second one's top margin.
			int marginBottom2 = streamBtnCntrParentRect.bottom - streamBtnCntrRect.bottom;
			int marginTop2 =  listCntrRect.bottom - marginBottom2 - bubble2MaxHeight - offset.y;
			int marginBottom1 = streamBtnCntrParentRect.bottom - marginTop2;
			int marginTop1 =  listCntrRect.bottom - marginBottom1 - bubble1MaxHeight - offset.y;
			params1.setMargins(marginLeft, marginTop1, marginRight, marginBottom1);
			helpBubble1.setLayoutParams(params1);
			this.mStreamListContainer.addView(helpBubble1);
			// The second bubble appears 300 ms later than the first: 1100 ms against 800 ms.
			CustomScaleAnimation scaleAnim = new CustomScaleAnimation(helpBubble1, 800, true);
			helpBubble1.startAnimation(scaleAnim);
			
			String helpBubble2Text = StreamUtils.getInstance().getStringFromKey("mazsdk_brand_user_help") + helpStreamEndText;
			HelpBubbleView helpBubble2 = new HelpBubbleView(this, helpBubble2Text, HelpBubbleView.HelpBubbleType.RIGHT);
			
			RelativeLayout.LayoutParams params2 = new 
					RelativeLayout.LayoutParams(bubbleWidth, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.setMargins(marginLeft, marginTop2, marginRight, marginBottom2);
			helpBubble2.setLayoutParams(params2);
			this.mStreamListContainer.addView(helpBubble2);
			CustomScaleAnimation scaleAnim2 = new CustomScaleAnimation(helpBubble2, 1100, true);
			helpBubble2.startAnimation(scaleAnim2);
			// The help is marked as seen only through the second, later animation.
			scaleAnim2.setPreferenceKey("mazsdk_str_type_help_shown");
			
		}
	}
	
	/**
	 * Saves first visible position and parcelable of list view for the
	 * current stream so that list can be restored when stream is switched
	 * back or activity is recreated.
	 */
	private void saveFirstVisiblePos() {
		//save current position for current stream.
		this.mListStateForStreams[this.mStreamType.getValue()] = this.mListView.onSaveInstanceState();
		// Both values are stored in the slot of the current stream type, so this must run before
		// mStreamType changes.
		this.mListStateScrollPos[this.mStreamType.getValue()] = this.mListView.getFirstVisiblePosition();
	}
	
	/**
	 * Restore list view state which constitutes of scroll position,
	 * parcelable state of list view. <br></br>
	 * This method picks up relevant parcelable and scroll offset index
	 * based on current stream type and sets the same on list view. In
	 * case scroll offset index is zero then it sets selection to zero.
	 * After restoration of list view state the variables used for storing
	 * last positions are reset for that particular stream.
	 */
	private void commonRestoreListState(){
		int streamTypeValue = this.mStreamType.getValue();
		// A saved position of 0 means the list goes back to the top, and any saved parcelable is
		// dropped.
		if (this.mListStateScrollPos[streamTypeValue] == 0) {
			this.mListView.setSelection(0);
		}
		else {
			Parcelable listState = this.mListStateForStreams[streamTypeValue];
			if (listState != null) {
				this.mListView.onRestoreInstanceState(listState);
				// After a restore the analytics range is seeded as the saved position plus 10
				// rows, for example 30 to 40.
				this.mAnalyticsMin = this.mListStateScrollPos[streamTypeValue];
				this.mAnalyticsMax = this.mListStateScrollPos[streamTypeValue] + 10;
			}
		}
		// Saved state is used once. The slot is cleared so that a later reload of this stream does
		// not jump back.
		this.mListStateForStreams[streamTypeValue] = null;
		this.mListStateScrollPos[streamTypeValue] = 0;
	}
	
	/**
	 * <br></br>Restores list view state for two essential case namely
	 * <ul>
	 * <li> when stream is changed between brand stream 
	 * and brand user stream</li>
	 * <li> screen rotation happened, it also restores selected clip
	 * position after that.</li>
	 * </ul>
	 */
	private void restoreListViewState() {
		// A stream change takes priority. The rotation flag then waits for the next call.
		if (this.mUpdateScrollPosOnStreamChange) {
			this.mUpdateScrollPosOnStreamChange = false;
			commonRestoreListState();
		}
		else if (this.mUpdateScrollPosOnScreenRotation) {
			this.mUpdateScrollPosOnScreenRotation = false;
			commonRestoreListState();
			// This is posted so that it runs after the restored state has been applied to the
			// list. It then scrolls to the selected clip, where -1 means no clip was selected.
			this.mRootView.post(new Runnable() {
				
				@Override
				public void run() {
					int savedSelectedClipPos = StreamActivity.this.mSelectedImgContainer.getSavedSelectedClipPos();
					if (savedSelectedClipPos != -1) {
						StreamActivity.this.mListView.setSelection(savedSelectedClipPos);
					}
				}
			});
		}
	}
	
	/**
	 * This functions returns clip rounding radius information to user 
	 * of activity. 
	 * @return - returns clip rounding radius.
	 */
	public int getClipRoundingRadius() {
		return this.kClipRoundingRadius;
	}
	
	/**
	 * this function is used to end selected mode on the image.
	 */
	public void finishSelectedMode() {
		this.mSelectedImgContainer.finishSelectedMode();
	}
	
	/**
	 * This function is used to get bitmap information about
	 * selected image.
	 * @return - selected image bitmap.
	 */
	public Bitmap getSelectedImgBitmap() {
		return this.mSelectedImgContainer.getSelectedImgBitmap();
	}
	
	/**
	 * Returns current stream type being shown on list
	 * @return - current stream type
	 */
	public StreamType getStreamType() {
		return this.mStreamType;
	}
	
	/**
	 * Returns whether any clip in list view has been selected
	 * or not. it queries SelectedClipContainerView object.
	 * @return - true if any clip in list view has been selected,
	 * false otherwise.
	 */
	public boolean isSelectedModeOn() {
		return this.mSelectedImgContainer.isSelectedModeOn();
	}
	
	/**
	 * Provides imageloader object to outer module working on top of
	 * using activity.
	 * @return - image loader object
	 */
	public ImageLoader getImageLoader() {
		return this.mImageLoader;
	}
	
	/**
	 * Returns whether loader restart is pending.
	 * @return - true if loader restart is pending
	 */
	public boolean isLoaderRestartPending() {
		return this.mIsLoaderRestartPending;
	}
	
	/**
	 * Sets whether loader restart is pending.
	 * @param shouldRestart - true if loader restart is pending
	 */
	public void setIsLoaderRestartPending(boolean shouldRestart) {
		this.mIsLoaderRestartPending = shouldRestart;
	}
	
	/**
	 * Notifies list adapter that its data has changed.
	 */
	public void reloadListData() {
		this.mStreamListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * View for container which holds listview for it.
	 * @return - stream list container view.
	 */
	public RelativeLayout getStreamListContainerView() {
		return this.mStreamListContainer;
	}
	
	/**
	 * Image overlay view used for animating the selected clip
	 * @return - image overlay view.
	 */
	public ImageOverlayView getImgOverlayView() {
		return this.mImgOverlayView;
	}

	/**
	 * Get root view of the activity.
	 * @return - root view
	 */
	public View getHostedRootView() {
		return this.mRootView;
	}
	
	/**
	 * Returns width and height properties for hosted root view
	 * @return - width and height of root view, null if root view
	 * is not visible.
	 */
	public Point getRootWidthHeight() {
		Rect rootRect = new Rect();
		Point rootOffset = new Point();
		Point rootWidthHeight;
		if (!this.mRootView.getGlobalVisibleRect(rootRect, rootOffset)) {
			rootWidthHeight = null;
		}
		else {
			rootWidthHeight = new Point(0, 0);
			rootWidthHeight.x = rootRect.width();
			rootWidthHeight.y = rootRect.height();
		}
		return rootWidthHeight;
	}
		
	/**
	 * Returns the selected image container view for outer module.
	 * @return - selected image container view for managing selected
	 * image.
	 */
	public SelectedClipContainerView getSelectedImgContainer() {
		return this.mSelectedImgContainer;
	}
	
	/**
	 * Gets the dimension information for 10% scaling down in view.
	 * From parameters passed the top left co-ordinates for resultant
	 * view is calculated.
	 * @param topLeftScalingFactor - current scaling factor of the view.
	 * @param topLeftPoint - top left point of the view.
	 * @param widthHeightPoint - width and height point of the view.
	 * @param topLeftPlus10Percent - top left point after calculation.
	 * @return scale factor after calculating.
	 */
	public float getTenPercentLessTranslation(float topLeftScalingFactor, Point topLeftPoint,
			Point widthHeightPoint, Point topLeftPlus10Percent) {
		// Example: factor 1.0 and width 200 give an end factor of 0.9, and the top left moves in
		// by 200*0.1/2 = 10 px.
		final float kScaleUpFactor = 0.1f;
		float scaleFactorAtEnd = topLeftScalingFactor - kScaleUpFactor;
		float scalingFactor = topLeftScalingFactor - scaleFactorAtEnd;
		topLeftPlus10Percent.x = (int) (topLeftPoint.x + ((widthHeightPoint.x * scalingFactor)/2));
		topLeftPlus10Percent.y = (int) (topLeftPoint.y + ((widthHeightPoint.y * scalingFactor)/2));
		return scaleFactorAtEnd;
	}
	
	/**
	 * Gets the dimension information for 10% scaling up in view.
	 * From parameters passed the top left co-ordinates for resultant
	 * view is calculated.
	 * @param topLeftScalingFactor - current scaling factor of the view.
	 * @param topLeftPoint - top left point of the view.
	 * @param widthHeightPoint - width and height point of the view.
	 * @param topLeftMinus10Percent - top left point after calculation.
	 * @return scale factor after calculating.
	 */
	public float getTenPercentMoreTranslation(float topLeftScalingFactor, Point topLeftPoint,
			Point widthHeightPoint, Point topLeftMinus10Percent) {
		// Example: factor 1.0 and width 200 give an end factor of 1.1, and the top left moves out
		// by 10 px, which keeps the view centred.
		final float kScaleUpFactor = 0.1f;
		float scaleFactorAtEnd = topLeftScalingFactor + kScaleUpFactor;
		float scalingFactor = scaleFactorAtEnd - topLeftScalingFactor;
		topLeftMinus10Percent.x = (int) (topLeftPoint.x - ((widthHeightPoint.x * scalingFactor)/2));
		topLeftMinus10Percent.y = (int) (topLeftPoint.y - ((widthHeightPoint.y * scalingFactor)/2));
		return scaleFactorAtEnd;
	}
	
	/**
	 * Animates a view from one transformation to another. 
	 * <br></br> First animation takes 200 ms, optional second animation
	 * takes 100 ms and starts after the first one.
	 * 
	 * @param view - view to be animated.
	 * @param primaryFromScale- scaling factor from currently shown on screen.
	 * @param primaryToScale - scaling factor to reach after first animation.
	 * @param primaryToScaleDest - scaling factor to reach after second animation.
	 * @param rotationFromFactor - rotation angle from currently shown on screen.
	 * @param rotationToFactor - rotation factor to reach from the current rotation.
	 * @param fromTopLeftPoint - current top left point of animating view, it corresponds
	 * to factor from which animation begins from.
	 * @param toTopLeftPoint - top left point of animating view, to which it reaches
	 * after first animation.
	 * @param toTopDestLeftPoint - top left point to which view is taken
	 * after second animation.
	 * @param listener - animation listener which is used to get animation end callbacks.
	 * @param doSecondAnim - true to run the second animation.
	 */
	public void animateViewFrom(View view, float primaryFromScale, 
			float primaryToScale, float primaryToScaleDest,
			float rotationFromFactor, float rotationToFactor, 
			Point fromTopLeftPoint, Point toTopLeftPoint, 
			Point toTopDestLeftPoint, Animator.AnimatorListener listener, 
			boolean doSecondAnim) { 
		
		TransformationParams toParams = new TransformationParams(); 
		toParams.mScaleFactor = primaryToScale;
		toParams.mRotationFactor = rotationToFactor;
		toParams.mTranslationX = toTopLeftPoint.x;
		toParams.mTranslationY = toTopLeftPoint.y;

		TransformationParams fromParams = new TransformationParams();
		fromParams.mScaleFactor = primaryFromScale;
		fromParams.mRotationFactor = rotationFromFactor;
		fromParams.mTranslationX = fromTopLeftPoint.x;
		fromParams.mTranslationY = fromTopLeftPoint.y;
		
		// This animates the view's "transformationParams" property, so the view needs a matching
		// setter.
		ObjectAnimator objAnim = ObjectAnimator.ofObject(view,
                    "transformationParams", new ImageAnimTypeEvaluator(),
                    fromParams, toParams);
		
		long animationDuration = 200; 
		objAnim.setDuration(animationDuration);
		
		AnimatorSet animSet = new AnimatorSet();
		// The listener is on the set, so its end callback fires after both steps.
		animSet.addListener(listener);
		AnimatorSet.Builder animBuilder = animSet.play(objAnim);
		
		if (doSecondAnim) {
			TransformationParams toParams2 = new TransformationParams(); 
			toParams2.mScaleFactor = primaryToScaleDest;
			toParams2.mRotationFactor = rotationToFactor;
			toParams2.mTranslationX = toTopDestLeftPoint.x;
			toParams2.mTranslationY = toTopDestLeftPoint.y;
			
			TransformationParams fromParams2 = new TransformationParams(); 
			// The second step starts exactly where the first one ends.
			fromParams2.mScaleFactor = primaryToScale;
			fromParams2.mRotationFactor = rotationToFactor;
			fromParams2.mTranslationX = toTopLeftPoint.x;
			fromParams2.mTranslationY = toTopLeftPoint.y;

			ObjectAnimator objAnim2 = ObjectAnimator.ofObject(view,
			                    "transformationParams", new ImageAnimTypeEvaluator(),
			                    fromParams2, toParams2);
			animationDuration = 100; 
			objAnim2.setDuration(animationDuration);
			// before() makes the 100 ms step start after the 200 ms step, for 300 ms in total.
			animBuilder.before(objAnim2);
		}
		
		animSet.start();
	}
	
	/**
	 * Overloaded method for animating image overlay view with
	 * the second animation.
	 * @see StreamActivity#animateViewFrom(View, float, float, float,
	 * 			float, float, Point, Point, Point, Animator.AnimatorListener, boolean)
	 */
	public void animateViewFrom(float primaryFromScale, 
			float primaryToScale, float primaryToScaleDest,
			float rotationFromFactor, float rotationToFactor, 
			Point fromTopLeftPoint, Point toTopLeftPoint, 
			Point toTopDestLeftPoint, Animator.AnimatorListener listener) {
		animateViewFrom(this.mImgOverlayView, 
				primaryFromScale, 
				primaryToScale, 
				primaryToScaleDest,
				rotationFromFactor, 
				rotationToFactor, 
				fromTopLeftPoint, 
				toTopLeftPoint, 
				toTopDestLeftPoint, 
				listener,true);	
	}
	
	/**
	 * Returns clip's actual image width and height in pixels.
	 * @param c - cursor for extracting image dimensions.
	 * @return actual image width and height in pixels.
	 */
	public Point getActualImageWidthHeight(Cursor c){
		PointF clipWidthHeightInFeed = new PointF(ClipsContentProvider.BaseClipData.getRectWidth(c), 
				ClipsContentProvider.BaseClipData.getRectHeight(c));
		return StreamUtils.getInstance().
				convertClipRectToScreen(clipWidthHeightInFeed);
	}
	
	/**
	 * Returns clip's actual image width and height in pixels.
	 * @param clipMetaData - clipmetadata for extracting image dimensions.
	 * @return actual image width and height in pixels.
	 */
	public Point getActualImageWidthHeight(ClipMetaData clipMetaData){
		PointF clipWidthHeight = new PointF();
		// Entries 2 and 3 of rect are read as width and height, matching getRectWidth and
		// getRectHeight for the cursor.
		clipWidthHeight.x = clipMetaData.rect.get(2).floatValue();
		clipWidthHeight.y = clipMetaData.rect.get(3).floatValue();
		return StreamUtils.getInstance().
				convertClipRectToScreen(clipWidthHeight);
	}
	
	/**
	 * returns width and height of the image scaled to the maximum
	 * width and height in list view.
	 * @param imgActualWidthHeight - actual width and height of image.
	 * @return - width and height of image displayed in list view.
	 */
	public Point getClipWidthHeightInList(Point imgActualWidthHeight){
		Point maxWidthHeight = new Point(this.mImgMaxWidth, this.mImgMaxHeight);
		Point clipWidthHeight = new Point(imgActualWidthHeight.x, imgActualWidthHeight.y);
		// The clip is fitted inside the square maximum from initListImagePositioningData.
		StreamUtils.getInstance().scaleWidthHeight(clipWidthHeight, maxWidthHeight, false);
		return clipWidthHeight;
	}
		
	/**
	 * Returns size, position and scale for showing selected clip
	 * centered on screen. In landscape it is centered in 70% of the width.
	 * @param imgActualWidthHeight - actual width and height of image.
	 * @param selectedClipImgViewSize - receives size of selected clip view.
	 * @param selectedClipTopLeft - receives top left point of selected clip.
	 * @param scaleAndRotation - receives scale factor in x and rotation in y.
	 */
	public void getSelectedClipTranslation(Point imgActualWidthHeight, 
	 Point selectedClipImgViewSize,
			Point selectedClipTopLeft, PointF scaleAndRotation) {
		selectedClipImgViewSize.x = imgActualWidthHeight.x;
		selectedClipImgViewSize.y = imgActualWidthHeight.y;
		// getRootWidthHeight returns null while the root is not visible. Later lines dereference
		// the result, so this method expects a visible root.
		Point rootWidthHeight = getRootWidthHeight();
		float scaleFactor = StreamUtils.getInstance().getSelectedClipWidthHeightForActual(rootWidthHeight, selectedClipImgViewSize);
		// we only scale down
		scaleFactor = Math.min(scaleFactor, 1f);
		scaleAndRotation.x = scaleFactor;
		scaleAndRotation.y = 0f;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Example: root width 1000 and clip width 400 give an x of (700-400)/2 = 150 in
			// landscape.
			int availWidth = (int) (rootWidthHeight.x * 0.7);
			selectedClipTopLeft.x = (availWidth - selectedClipImgViewSize.x) / 2;
			selectedClipTopLeft.y = (rootWidthHeight.y - selectedClipImgViewSize.y) /  2;
		}
		else {
			selectedClipTopLeft.x = (rootWidthHeight.x - selectedClipImgViewSize.x) / 2;
			selectedClipTopLeft.y = (rootWidthHeight.y - selectedClipImgViewSize.y) /  2;
		}
	}
	
	/**
	 * This method is used to initialize paddings and maximum width and height 
	 * information for clip on each list items.
	 * <br></br>It queries the width and height using getRootWidthHeight method and
	 * depending upon whether a valid result is returned it initializes the data.
	 * If the resulting sizes are not positive it retries on the list view.
	 * 
	 * this data includes<br></br>
	 * <ul>
	 * <li> list item left padding</li>
	 * <li> extra padding for sides</li>
	 * <li> top gap for first item on the list</li>
	 * <li> user adornment icon width</li>
	 * <li> maximum width and height permissible on screen</li>
	 * </ul>
	 */
	private void initListImagePositioningData() {
		// Once the data is set, later calls do nothing.
		if (!this.mHasInitImagePositioningData) {
			Point rootWidthHeight = getRootWidthHeight();
			if (rootWidthHeight == null) {
				this.mHasInitImagePositioningData = false;
			}
			else {
				int[] widthAndOffset =	
					StreamUtils.getInstance().getStreamClipWidthHeight(rootWidthHeight);
				// The maximum starts square, then the width is reduced by 40dp for the sides.
				// Example: 600 px gives a width of 600 minus 40dp and a height of 600.
				this.mImgMaxWidth = this.mImgMaxHeight = widthAndOffset[0];
				this.mListItemLeftPadding = widthAndOffset[1]; 

				this.mExtraPaddingForSides = (int) 
							TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
									40, this.getResources().getDisplayMetrics());
				this.mImgMaxWidth -= this.mExtraPaddingForSides;
				
				// A non-positive size means layout is not final yet. The values are reset and the
				// call is posted again until it succeeds. While the root is not visible, no retry
				// is posted.
				if (this.mImgMaxWidth > 0 && this.mImgMaxHeight > 0) {
					this.mUserAdornmentImgWidth = (int)
							StreamUtils.getInstance().getDimenFromKey("mazsdk_streamactivity_user_adornmenticon");
					this.mFirstItemGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
							20, this.getResources().getDisplayMetrics());
					this.mHasInitImagePositioningData = true;
					if (this.mStreamListAdapter != null) {
						// Rows already bound were skipped because the data was missing, so they
						// are bound again now.
						this.mStreamListAdapter.notifyDataSetChanged();
					}
				}
				else {
					this.mImgMaxHeight = this.mImgMaxWidth = 0;
					this.mHasInitImagePositioningData = false;
					this.mExtraPaddingForSides = 0;
					this.mListView.post(new Runnable() {
						
						@Override
						public void run() {
							StreamActivity.this.initListImagePositioningData();
						}
					});
				}
			}
		}
	}

	/**
	 * This method is used when user taps on the views acting as background
	 * to the list view or on a list item.
	 * <br></br> Unless a stream animation is ongoing it clears the memory
	 * cache of image loader and finishes the activity.
	 */
	private void commonFinish() {
		// While a stream animation runs, taps that would close the activity are ignored.
		if (!StreamUtils.getInstance().isStreamAnimationOngoing()) {
			this.mImageLoader.clearMemoryCache();
			finish();
		}
	}
	
	/**
	 * Triggers either RestHelper::getBrandFeed or RestHelper::getBrandUserFeed
	 * method based on the current stream type.
	 * @param latestClipID - clip id after which clips are fetched. This is passed
	 * when pull up refresh on the list is active, null otherwise.
	 */
	private void getStreamFeed(String latestClipID) {
        // Other stream types request nothing.
        switch (this.mStreamType) {
        case BRAND:
        	RestHelper.getInstance().getBrandFeed(StreamActivity.NO_OF_IMAGES_VAL, latestClipID);
        	break;
        case BRAND_USER:
        	RestHelper.getInstance().getBrandUserFeed(StreamActivity.NO_OF_IMAGES_VAL, latestClipID);
        	break;
        }
	}
	
	/**
	 * searches for brand user button in the buttons added to stream button container list.
	 * children are type casted as StreamRoundedButton and
	 * one with tag as brand user is chosen
	 * @return found brand user button, null if not found
	 */
	private View findBrandUserButton() {
		int noOfChildren = this.mStreamButtonCntrView.getChildCount();
		View foundView = null;
		for (int i = 0; i < noOfChildren; i++) {
			try {
				StreamRoundedButton streamrRoundedButton = (StreamRoundedButton) this.mStreamButtonCntrView.getChildAt(i);
				// The tag holds the StreamType enum set in getRoundedStreamChooserButton, so
				// comparing by identity is exact.
				if (streamrRoundedButton.getTag() == StreamType.BRAND_USER) {
					foundView = streamrRoundedButton;
					break;
				}
			}
			catch(ClassCastException e) {
				// The gap view between the buttons lands here.
				CommonLogger.logError(LOG_TAG, "findBrandUserButton exc " + e.getMessage());
			}
		}	
		return foundView;
	}
	
	/**
	 * This method is used for saving last shown stream type to preferences
	 */
	private void setLastShownStreamType() {
		SharedPreferences.Editor preferenceEditor = StreamUtils.getInstance().getPrefsEditor();
		preferenceEditor.putInt("mazsdk_str_type_lshown", this.mStreamType.getValue());
		preferenceEditor.commit();
	}
	
	/**
	 * This method is used to switch between stream types. It saves current
	 * list view state, ends current analytics session and updates current
	 * stream type to streamType passed.
	 * <br></br>
	 * <br>New analytics session is started, list view state is set to update scroll position
	 * on screen.</br>
	 * Cursor loader restart is triggered and last shown stream type is saved to
	 * preferences.
	 * It then iterates over each of the stream chooser buttons and sets selected state
	 * on them accordingly. At the end getStreamFeed is called for fetching
	 * latest clips for current stream.
	 * 
	 * @param streamType - stream type to which current stream needs to be switched to.
	 * @param animateList - true for animating list view in coming into the screen, false
	 * not to.
	 */
	private void updateStreamButtons(StreamType streamType, boolean animateList) {
		// The pending animation and the learn stream view belong to the old stream, so both are
		// cleared first.
		this.mIsListViewAnimationPending = false;

		showLearnStreamView(false);
		// This must run before mStreamType changes, so the old stream's scroll state goes into its
		// own slot.
		saveFirstVisiblePos();
		
		// log impressions for the current stream
		
		Map<String, Object> endParams = new HashMap<String, Object>();
		// The old stream's impressions are logged before switching, with the same span rule as
		// onStop.
		endParams.put("u_imp", this.mAnalyticsMax - this.mAnalyticsMin);
		this.mAnalyticsSession.endSession(endParams);
		this.mAnalyticsMin = 0;
		this.mAnalyticsMax = 0;
		
		this.mStreamType = streamType;
		String aPostFix = "";
		if (this.mStreamType == StreamType.BRAND_USER) {
			aPostFix = "brandUser";
		}
		else {
			aPostFix = "brandStrm";
		}
		this.mAnalyticsSession = new Analytics();
		this.mAnalyticsSession.startSession(aPostFix, null);
		
		// Set before the restart so that onLoadFinished restores the new stream's saved scroll
		// position.
		this.mUpdateScrollPosOnStreamChange = true;
		getLoaderManager().restartLoader(streamType.getValue(), null, this);

		setLastShownStreamType();
		
		int noOfChildren = this.mStreamButtonCntrView.getChildCount();
		for (int i = 0; i < noOfChildren; i++) {
			try {
				StreamRoundedButton streamrRoundedButton = (StreamRoundedButton) mStreamButtonCntrView.getChildAt(i);
				// Non-button children, such as the gap view, fail the cast and are skipped.
				streamrRoundedButton.setSelected(streamrRoundedButton.getStreamType() == this.mStreamType);
			}
			catch(ClassCastException e) {
			}
		}		
		
		if (animateList) {
			startListViewAnimation();
		}
		// The cached clips load through the loader first, and fresh clips are requested after
		// that.
		getStreamFeed(null);
	}
	
	/**
	 * This function is called from updateStreamButtons and from the feed
	 * receiver. It waits for the next global layout of the root view, removes
	 * itself from listening to further onGlobalLayout calls and then triggers
	 * animateListView.
	 */
	private void startListViewAnimation() {
		// The animation waits for the next layout, so it starts from the list's current height.
		this.mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				StreamActivity.this.mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				StreamActivity.this.animateListView();
			}
		});
		
	}
	
	/**
	 * Sets current user icon image on the given view.
	 * if isStreamButton is true then user image is set on stream button else it
	 * is set as user adornment icon.
	 * 
	 * @param imgView - view on which user icon is being set
	 * @param isStreamButton - true if we are setting user icon on the stream button
	 * @param imgWidth - image width for user icon
	 */
	private void setUserImage(View imgView,boolean isStreamButton,int imgWidth) {
		
		if (isStreamButton) {
			StreamUtils.getInstance().setRoundedButtonStates(imgView, this.mStreamUserImg, imgWidth);
		}
		else {
			setUserAdornmentIcon(imgView, this.mStreamUserImg);
		}
	}
	
	/**
	 * Sets user icon on the given view. If user image is not loaded yet the
	 * default user icon is set first and the user image is loaded from its url,
	 * replacing the default one once it is available.
	 * @param imgView - view onto image is being set.
	 * @param isStreamButton - true if we are setting user icon on the stream button
	 */
	private void setUserImageOnView(final View imgView, final boolean isStreamButton) {
		final int maxUserImgWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				56, this.getResources().getDisplayMetrics());
		// Reusing the cached bitmap avoids a new network load for each row.
		if (this.mStreamUserImg != null) {
			setUserImage(imgView, isStreamButton, maxUserImgWidth);
		}
		else {
			// The default icon is shown at once, so the view is never empty. A remote image, if
			// there is one, replaces it when it arrives. Failures and cancels keep the default.
			BitmapDrawable bmpDrawable = (BitmapDrawable) StreamUtils.getInstance().getDrawableFromKey("mazsdk_default_usericon");
			Bitmap bmp = StreamUtils.getInstance().getBitmapCopy(bmpDrawable.getBitmap(), false);
			this.mStreamUserImg = StreamUtils.getInstance().createScaledBitmap(
					bmp, new Point(maxUserImgWidth, maxUserImgWidth), true);
			setUserImage(imgView, isStreamButton, maxUserImgWidth);
			String userImgUrl = StreamData.getInstance().getUserImageUrl();
			if (userImgUrl != null) {
				DisplayImageOptions options = new DisplayImageOptions.Builder() 
									.cacheInMemory(true) 
									.cacheOnDisc(true) 
									.considerExifParams(true) 
									.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
									.build();
				this.mImageLoader.loadImage(userImgUrl, 
						new ImageSize(maxUserImgWidth, maxUserImgWidth), options, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason imageLoadFailReason) {
						// ignore
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The loaded image is copied and scaled before it is cached. Null at
						// either step leaves the current icon in place.
						Bitmap bmp = StreamUtils.getInstance().getBitmapCopy(loadedImage, false);
						if (bmp != null) {
							Bitmap userImg = StreamUtils.getInstance().createScaledBitmap(
									bmp, new Point(maxUserImgWidth, maxUserImgWidth), true);
							if (userImg != null) {
								StreamActivity.this.mStreamUserImg = userImg;
								setUserImage(imgView, isStreamButton, maxUserImgWidth);
							}
						}
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						// ignore
					}
				});
			}
		}
	}
	
	/**
	 * This method creates a rounded image from the given bitmap and sets it
	 * as background of the view. It is called from setUserImage.
	 * 
	 * @param imgView - view on which user adornment icon will be set.
	 * @param imgBmp - bitmap which contains user image.
	 */
	private void setUserAdornmentIcon(View imgView, Bitmap imgBmp) {
		// The icon is rounded to mUserAdornmentImgWidth. If rounding returns null, the background
		// stays unchanged.
		Bitmap bmp = StreamUtils.getInstance().getRoundedView(imgBmp, this.mUserAdornmentImgWidth);
		if (bmp != null) {
			BitmapDrawable roundedDrawable = new BitmapDrawable(this.getResources(), bmp);
			imgView.setBackgroundDrawable(roundedDrawable);
		}
	}
	
	/**
	 * This method returns a rounded button of size 56 dp for the given
	 * stream type. Brand button shows the brand icon and brand user
	 * button shows the user icon.
	 * <br>Button is selected if its stream type is the current stream type
	 * and the stream type is also set as its tag.</br>
	 * @param streamType - stream type of button
	 * @return returns a rounded stream button object.
	 */
	private ImageButton getRoundedStreamChooserButton(StreamType streamType) {
		StreamRoundedButton imgButton = new StreamRoundedButton(this, streamType);
		int imgWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				56, this.getResources().getDisplayMetrics());
		ViewGroup.LayoutParams viewLayoutParams = new ViewGroup.LayoutParams(imgWidth, imgWidth);
		imgButton.setLayoutParams(viewLayoutParams);
		
		// The tag is read back by findBrandUserButton.
		imgButton.setSelected(this.mStreamType == streamType);
		imgButton.setTag(streamType);
		switch (streamType) {
		case BRAND: {
			StreamUtils.getInstance().setRoundedButtonStates(imgButton, StreamData.getInstance().getBrandIconRsrcID(), imgWidth);
			break;
		}
		case BRAND_USER: {
			setUserImageOnView(imgButton, true);
			break;
		}
	}
		
		return imgButton;
	}
	
	class StreamListAdapter extends SimpleCursorAdapter {
		
		/**
		 * The position of the row being built. getView sets it just before bindView uses it.
		 */
		private int mPosition = 0;
		private StreamType mCurrentStreamType = StreamType.UNKNOWN;
		
		public StreamListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {

			super(context, layout, c, from, to, flags);
		}
		
		/**
		 * The stream type is recorded with the cursor, so bindView skips layout while that
		 * cursor's stream is not the one on screen.
		 */
		public void swapCursor(StreamType streamType, Cursor c) {
			this.mCurrentStreamType = streamType;
			super.swapCursor(c);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This must be set before super.getView, because that call binds the row and bindView
			// reads mPosition.
			this.mPosition = position;
			View view = super.getView(position, convertView, parent);
			// Every row built widens the analytics range of positions seen.
			if (StreamActivity.this.mAnalyticsMin > position) {
				StreamActivity.this.mAnalyticsMin = position;
			}
			if (StreamActivity.this.mAnalyticsMax < position) {
				StreamActivity.this.mAnalyticsMax = position;				
			}
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			
			// Row layout waits for the sizing data and a cursor for the stream on screen. Without
			// these the row keeps only the base binding.
			if (StreamActivity.this.mHasInitImagePositioningData &&
					this.mCurrentStreamType == StreamActivity.this.mStreamType) {
				ViewHolder viewHolder = null;
				// view holder is cached in the view's tag
				ViewHolder viewHolderTag = (ViewHolder) view.getTag();
				LinearLayout listItemView;
				StreamImageView imgView;
				View gapView;
				ImageView userAdornmentImgView;
				LinearLayout restreamCountView;
				TextView restreamCountValView;
				View imgViewParent;
				
				if (viewHolderTag == null) {
					listItemView = (LinearLayout) view;
					imgView = (StreamImageView) listItemView.findViewWithTag(LIST_ITEM_IMAGE);
					gapView = listItemView.findViewWithTag(LIST_ITEM_GAP);
					userAdornmentImgView = (ImageView) listItemView.findViewWithTag(LIST_ITEM_USERICON);
					restreamCountView = (LinearLayout) listItemView.findViewWithTag(LIST_ITEM_RESTREAMCOUNT);
					restreamCountValView = (TextView) listItemView.findViewWithTag(LIST_ITEM_RESTREAMCOUNTVAL);
					imgViewParent = listItemView.findViewWithTag("mazsdk_streamactivity_listitem_imageparent");
					
					viewHolder = new ViewHolder();
					viewHolder.mImageView = imgView;
					viewHolder.mListItemView = listItemView;
					viewHolder.mUserAdornmentImgView = userAdornmentImgView;
					viewHolder.mGapView = gapView;
					viewHolder.mRestreamCountView = restreamCountView;
					viewHolder.mRestreamCountValView = restreamCountValView;
					viewHolder.mImageViewParent = imgViewParent;
					view.setTag(viewHolder);
				}
				else {
					viewHolder = viewHolderTag;
					imgView = viewHolder.mImageView;
					listItemView = viewHolder.mListItemView;
					userAdornmentImgView = viewHolder.mUserAdornmentImgView;
					gapView = viewHolder.mGapView;
					restreamCountView = viewHolder.mRestreamCountView;
					restreamCountValView = viewHolder.mRestreamCountValView;
					imgViewParent = viewHolder.mImageViewParent;
				}
				int topPadding = listItemView.getPaddingTop();
				// Only the first row gets the 20dp top gap. A recycled view that moves away from
				// position 0 loses the gap again.
				if (this.mPosition == 0 && topPadding != StreamActivity.this.mFirstItemGap) {
					listItemView.setPadding(listItemView.getPaddingLeft(), 
							StreamActivity.this.mFirstItemGap,
							listItemView.getPaddingRight(),
							listItemView.getPaddingBottom());
				}
				else if (this.mPosition != 0 && topPadding == StreamActivity.this.mFirstItemGap){ 
					listItemView.setPadding(listItemView.getPaddingLeft(), 
							0,
							listItemView.getPaddingRight(),
							listItemView.getPaddingBottom());
				}
				
				// While a restart is pending, rows are not laid out again, so the cursor can
				// change behind them.
				if (!StreamActivity.this.mIsLoaderRestartPending) {
					boolean isSelectedModeOn = StreamActivity.this.mSelectedImgContainer.isSelectedModeOn();
					if (!isSelectedModeOn && !StreamUtils.getInstance().isStreamAnimationOngoing()) {
						Point imgActualWidthHeight = getActualImageWidthHeight(cursor);
						Point maxWidthHeight = new Point(StreamActivity.this.mImgMaxWidth, StreamActivity.this.mImgMaxHeight);

						Point clipWidthHeight = getClipWidthHeightInList(imgActualWidthHeight);
						
						// Example: max width 500, clip width 300 and 40dp sides of 120 px give 320
						// px of free space, before the icon and gap widths are taken off.
						float extraPadding = maxWidthHeight.x - clipWidthHeight.x + StreamActivity.this.mExtraPaddingForSides;
						
						float leftPadding = StreamActivity.this.mListItemLeftPadding;
						boolean showUserAdornment = false;
						int restreamCount = 0;
						switch (StreamActivity.this.mStreamType) {
						case BRAND: {
							String uName = StreamData.getInstance().getUserEmail();
							String users = ClipsContentProvider.BrandClipData.getUsers(cursor);
							// The brand row shows the user icon when the row's users string
							// contains the logged-in user's email.
							if (users != null && uName != null && users.contains(uName)) {
								setUserImageOnView(userAdornmentImgView, false);
								showUserAdornment = true;
							}
							else {
								showUserAdornment = false;
							}
							restreamCount = ClipsContentProvider.BrandClipData.getReclipCount(cursor);
							break;	
						}
						case BRAND_USER:
							showUserAdornment = false;
							break;
						default:
							break;
						}
						
						if (showUserAdornment) {
							userAdornmentImgView.setVisibility(View.VISIBLE);
							gapView.setVisibility(View.VISIBLE);
						}
						else {
							userAdornmentImgView.setVisibility(View.INVISIBLE);
							gapView.setVisibility(View.INVISIBLE);
						}
						// A count of 0 hides the counter completely (GONE).
						if (restreamCount != 0) {
							restreamCountView.setVisibility(View.VISIBLE); 
							restreamCountValView.setText(restreamCount + "");
						}
						else {
							restreamCountView.setVisibility(View.GONE); 
						}
						
						String imageName = ClipsContentProvider.BaseClipData.getS3Url(cursor);
						int gapViewWidth = gapView.getLayoutParams().width;
						extraPadding -= (StreamActivity.this.mUserAdornmentImgWidth + gapViewWidth);
						// Rows alternate sides. Even rows keep the base left padding and put the
						// icon to the front. Odd rows move the image right by the free space.
						if (this.mPosition % 2 == 0) {
							gapView.bringToFront();
							userAdornmentImgView.bringToFront();
						}
						else {
							gapView.bringToFront();
							imgViewParent.bringToFront();
							leftPadding += extraPadding;
						}
						// Padding is set only when it changes, to avoid extra layout passes.
						if (listItemView.getPaddingLeft() != (int) leftPadding) {
							listItemView.setPadding((int) leftPadding, 
									listItemView.getPaddingTop(),
									listItemView.getPaddingRight(),
									listItemView.getPaddingBottom());
						}
						
						imgView.setPosition(this.mPosition);
						// The image is set up again only when the row now shows a different URL.
						// This avoids reloading when a view is rebound to the same clip.
						if (!imageName.equals(imgView.getImageUri())) {
    						String clipId = ClipsContentProvider.BaseClipData.getClipId(cursor);
    						boolean shouldShowImage = StreamActivity.this.mSelectedImgContainer.shouldShowImageInListView(
    								imgView, listItemView, imageName,imgActualWidthHeight);
    						imgView.initImageViewParams(imageName, 
    								clipWidthHeight, 
    								imgActualWidthHeight,
    								clipId, shouldShowImage);
						}
					}
					else {
						// A row skipped during selection or an animation marks a restart as
						// pending, so the list can be reloaded later.
						StreamActivity.this.mIsLoaderRestartPending = true;
					}
				}
			}
		}
		
		class ViewHolder {
			public StreamImageView mImageView;
			public LinearLayout mListItemView;
			public ImageView mUserAdornmentImgView;
			public View mGapView;
			public LinearLayout mRestreamCountView;
			public TextView mRestreamCountValView;
			public View mImageViewParent;
		}
	}

		
	/**
	 * This class extends ImageButton class so that each stream button
	 * can process its click and switch to its stream.
	 * 
	 * Click processing only happens if the current stream is not equal
	 * to the button's stream type.
	 */
	class StreamRoundedButton extends ImageButton implements View.OnClickListener {
		
		/**
		 * stream type of current button
		 */
		private StreamType mButtonType;
		
		/**
		 * Creates rounded button object for the given stream type.
		 * @param c - context
		 * @param buttonType - stream type of button
		 */
		public StreamRoundedButton(Context c, StreamType buttonType) {
			super(c);
			this.mButtonType = buttonType;
			setOnClickListener(this);
		}
		
		/**
		 * Returns current button stream type
		 * @return - current button stream type
		 */
		public StreamType getStreamType() {
			return this.mButtonType;
		}
		
		/**
		 * Called from clicking on the button. If current stream type for
		 * activity and button are same nothing is done.
		 * 
		 * in case stream button is BRAND_USER and user is not logged in,
		 * login activity is shown and login is checked on resume. Otherwise
		 * the stream is switched to the button's stream type.
		 */
		@Override
		public void onClick(View v) {
			// The pressed state is cleared and redrawn right away, because the button may stay on
			// screen while another activity opens.
			this.setPressed(false);
			invalidate();
			if (StreamActivity.this.mStreamType != this.mButtonType) {
				boolean shouldSwitch = true;
				if (this.mButtonType == StreamType.BRAND_USER) {
					if (!StreamData.getInstance().isUserLoggedIn()) {	
						shouldSwitch = false;
						// If login is needed, the switch is put off. onResume checks for a login
						// and then switches to the brand user stream.
						StreamActivity.this.mCheckForUserLogin = true;
						StreamLoginActivity.createAndShow(StreamActivity.this);
					}
				}
				else {
					StreamActivity.this.mCheckForUserLogin = false;
				}
				if (shouldSwitch) {
					updateStreamButtons(this.mButtonType, true);
				}
				CommonLogger.logDebug(LOG_TAG, "clicked on button" + this.mButtonType.getValue());
			}
		}
	}
}
