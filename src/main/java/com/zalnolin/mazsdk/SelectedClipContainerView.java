/*
 * Runs the overlay shown when a clip in a stream list is selected: it dims itself, shows a sharing
 * arc with one-time help bubbles, a share-text panel with a source icon, and passes the clip
 * animation to a SelectedClipImageView. The activity drives it through lifecycle hooks:
 * onActivityCreating resolves child views by tag and restores saved state, onActivityResuming
 * listens for share-text broadcasts, and prepareSelectedMode then startSelectedMode enter the
 * mode, while onSelectedModeFinishingStarted and onSelectedModeFinishingEnded tear it down. Share
 * text and the icon are produced on background threads that wait on mLockForShareTextData until
 * startSelectedMode sets mDisplayShareTextData, then post UI updates. Help bubbles are children
 * tagged with a common prefix so finishing can find and remove them.
 */
package com.zalnolin.mazsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Expects inflated children carrying the tag constants below, and a StreamActivity as its context,
 * since several methods cast getContext() to it.
 */
class SelectedClipContainerView extends RelativeLayout {
	private final static String LOG_TAG="SelectedClipContainerView";
	
	private BroadcastReceiver mReceiver=null;
	private ImageLoader mImageLoader=ImageLoader.getInstance();
	private SelectedClipImageView mSelectedImgView=null;
	private RelativeLayout mShareTextCntrView=null;
	private LinearLayout mShareTextBgView=null;
	private ImageView mShareTextImgView=null;
	private ScrollView mShareTextScrollView=null;
	private TextView mShareTextView=null;
	private SharingArcView mSharingArcView=null;
	
	/**
	 * True while a clip is shown in selected mode; cleared only in onSelectedModeFinishingEnded.
	 */
	private boolean mSelectedClipModeOn=false;
	/**
	 * Set from saved state after recreation; shouldShowImageInListView uses it to restart the mode
	 * once the matching list row is laid out.
	 */
	private boolean mShouldStartSelectedClipMode=false;
	/**
	 * The s3_url of the selected clip, compared with list image names to find its row.
	 */
	private String mSavedSelectedClipImgUri=null;
	private ClipMetaData mSavedClipMetaData=null;
	private float mSavedClipRadius=0.0f;
	/**
	 * -1 means no clip is selected; it is reset to -1 when finishing starts.
	 */
	private int mSavedImgPosition=-1;
	
	/**
	 * Blocks repeated go-to-source taps until the next resume.
	 */
	private boolean mGoToSourceProcessed=false;
	private Object mLockForShareTextData=new Object();
	/**
	 * Gate for the icon and visibility threads: they wait on mLockForShareTextData until this is
	 * true, so nothing appears before startSelectedMode runs.
	 */
	private boolean mDisplayShareTextData=false;
	/**
	 * Both thread references are kept so finishing can interrupt one still waiting.
	 */
	private SetShareTextImgThread mSetShareTextImgThread=null;
	private SetShareTextVisibleThread mSetShareTextVisibleThread=null;
	/**
	 * Filled on a background thread at creation, or synchronously by the getters if still null.
	 */
	private ArrayList<StreamArcOptionType> mBrandClipSharingOptions=null;
	private ArrayList<StreamArcOptionType> mBrandUserClipSharingOptions=null;
	private Drawable mShareTextBGDrawable=StreamUtils.getInstance().getDrawableFromKey("mazsdk_streamactivity_share_background");
	private boolean mIsUserClip=false;
	private boolean mIsWebUrl=false;
	/**
	 * True while a logged-in share-text fetch is pending, so the source-icon help bubble waits for
	 * the text instead of showing when the icon is set.
	 */
	private boolean mShowShareImgHelpOnFetchText=false;
	
	private static final String SELECTED_IMAGE_VIEW="mazsdk_stream_selectedImageView";
	private static final String SHARE_TEXT_CONTAINER="mazsdk_stream_sharetext_cntrView";
	private static final String SHARE_TEXT_BG_VIEW="mazsdk_stream_sharetext_bgView";
	private static final String SHARE_TEXT_IMG_VIEW="mazsdk_stream_sharetext_imgView";
	private static final String SHARE_TEXT_SCROLL_VIEW="mazsdk_stream_sharetext_scrollView";
	private static final String SHARE_TEXT_VIEW="mazsdk_stream_sharetextView";
	/**
	 * Prefix of every help bubble tag; a number is appended (0 for the source-icon bubble, 1 and
	 * up for arc bubbles) and finishing removes any child whose tag contains it.
	 */
	private static final String SEL_CNTR_HELP_BUBBLE="mazsdk_sel_cntr_help_bubble";
	
	public SelectedClipContainerView(Context context) {
		super(context);
	}

	public SelectedClipContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectedClipContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Must run after inflation and before any other method, because every view field is resolved
	 * here.
	 */
	public void onActivityCreating(Bundle savedInstanceState) {
		mShareTextCntrView=(RelativeLayout)findViewWithTag(SHARE_TEXT_CONTAINER);
		
		// Each lookup searches under the previous view, so the share-text views must be nested in
		// this order.
		mShareTextBgView=(LinearLayout)mShareTextCntrView.findViewWithTag(SHARE_TEXT_BG_VIEW);
		mShareTextImgView=(ImageView)mShareTextBgView.findViewWithTag(SHARE_TEXT_IMG_VIEW);
		mShareTextScrollView=(ScrollView)mShareTextBgView.findViewWithTag(SHARE_TEXT_SCROLL_VIEW);
		mShareTextView=(TextView)mShareTextScrollView.findViewWithTag(SHARE_TEXT_VIEW);
		
		mSelectedImgView=(SelectedClipImageView)findViewWithTag(SELECTED_IMAGE_VIEW);
		// The other keys are read only when the saved flag is true; they match those written by
		// onActivitySavingInstance.
		if(savedInstanceState!=null) {
			mShouldStartSelectedClipMode=savedInstanceState.getBoolean("mazsdk_sel_img_shown");
			if(mShouldStartSelectedClipMode) {
				mSavedSelectedClipImgUri=savedInstanceState.getString("mazsdk_sel_img_uri");
				String clipMetaDataStr=savedInstanceState.getString("mazsdk_sel_img_clipData");
				mSavedClipMetaData=ClipMetaData.fromJson(clipMetaDataStr);
				String shareText=savedInstanceState.getString("mazsdk_sel_img_cliptext");
				if((shareText!=null)&&(!shareText.isEmpty())) {
					mShareTextView.setText(shareText);
				}
				mSavedClipRadius=savedInstanceState.getFloat("mazsdk_sel_img_clipradius");
				mSavedImgPosition=savedInstanceState.getInt("mazsdk_sel_img_index");
			}
		} else {
			// A fresh start hides the share text until some arrives.
			mShareTextScrollView.setVisibility(View.GONE);
			mShouldStartSelectedClipMode=false;
		}
		mShareTextImgView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first tap after each resume reaches handleGoToSource;
				// onActivityResuming resets the flag.
				if(!mGoToSourceProcessed) {
					mGoToSourceProcessed=true;
					mSelectedImgView.handleGoToSource();
				}
			}
		});
		
		// Loads sharing options off the UI thread; the getters fetch synchronously if this has not
		// finished yet.
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchEnabledSharingOptions();
			}
		}).start();
		
		// Added last so the arc draws above the inflated children.
		mSharingArcView=new SharingArcView(getContext());
		addView(mSharingArcView);
	}
	
	public void onActivityStopping() {
		mSelectedImgView.onActivityStopping();
	}

	/**
	 * Writes details only while the mode is on, when mSavedClipMetaData has been set by
	 * prepareSelectedMode; the share text is saved as a string or null.
	 */
	public void onActivitySavingInstance(Bundle state) {
		state.putBoolean("mazsdk_sel_img_shown",mSelectedClipModeOn);
		if(mSelectedClipModeOn) {
			state.putString("mazsdk_sel_img_uri",mSavedSelectedClipImgUri);
			state.putString("mazsdk_sel_img_clipData",mSavedClipMetaData.toJson());
			state.putString("mazsdk_sel_img_cliptext",mShareTextView.getText()!=null?mShareTextView.getText().toString():null);
			state.putFloat("mazsdk_sel_img_clipradius",mSavedClipRadius);
			state.putInt("mazsdk_sel_img_index",mSavedImgPosition);
		}
	}
	
	public void onActivityPausing() {
		// Pairs with the registration made in onActivityResuming.
		RestHelper.getInstance().unregisterReceiver(mReceiver);
	}
	
	public void onActivityResuming() {
		mGoToSourceProcessed=false;
		
		// A new receiver is created on every resume and unregistered on pause.
		mReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context,Intent intent) {
				RestHelper restHelper=RestHelper.getInstance();
				String intentAction=intent.getAction();
				// Only share-text events count, and a missing success extra is treated as success.
				if((intentAction.equals(restHelper.getEventName(RestHelper.EventType.EVENT_GET_USER_SHARE)))&&(intent.getBooleanExtra("mazsdk_web_call_succeeded",true))) {
					Bundle bundle=intent.getExtras();
					String shareText=bundle==null?null:bundle.getString("mazsdk_web_call_sharetext");
					// Null or empty text is ignored by setShareText.
					setShareText(shareText);
				}
			}
		};
		RestHelper.getInstance().registerReceiver(mReceiver,RestHelper.EventType.EVENT_GET_USER_SHARE);
	}

	public int getSavedSelectedClipPos() {
		return mSavedImgPosition;
	}
	
	/**
	 * Called once the root size is known, to size the share-text panel for the current
	 * orientation.
	 */
	public void onRootWidthHeightAvailable() {
		Point widthHeight=((StreamActivity)getContext()).getRootWidthHeight();
		updateShareTextContainerParams(widthHeight);
	}
	
	/**
	 * Records the clip for saving and restoring, chooses the source icon, and starts the
	 * share-text fetch. A web source uses the web icon; a clip of the current brand uses the app's
	 * brand icon, rounded; any other brand's icon is downloaded by loadBrandImgIconDrawable, which
	 * sets it when done.
	 */
	public void prepareSelectedMode(StreamImageView streamImgView,ClipMetaData clipMetaData,Point toTopLeft,float clipRadius) {
		mSavedSelectedClipImgUri=clipMetaData.s3_url;
		mSavedClipMetaData=clipMetaData;
		mSavedClipRadius=clipRadius;
		mSavedImgPosition=streamImgView.getPosition();
		
		StreamActivity streamActivity=(StreamActivity)getContext();
		BitmapDrawable shareTextImgDrawable=null;
		boolean shouldRound=false;
		mIsWebUrl=false;
		if(StreamUtils.getInstance().isWebUri(clipMetaData.source_url)) {
			shareTextImgDrawable=(BitmapDrawable)StreamUtils.getInstance().getDrawableFromKey("mazsdk_web_icon");
			mIsWebUrl=true;
		} else if(clipMetaData.brand.equals(StreamData.getInstance().getBrand())) {
			shouldRound=true;
			shareTextImgDrawable=(BitmapDrawable)getResources().getDrawable(StreamData.getInstance().getBrandIconRsrcID());
		} else {
			loadBrandImgIconDrawable(clipMetaData.brand);
		}
		
		if(shareTextImgDrawable!=null) {
			// The icon thread copies the bitmap but waits for startSelectedMode to open the gate
			// before showing it.
			setShareTextImage(shareTextImgDrawable.getBitmap(),shouldRound);
		}
		
		// When logged in, the share-text help bubble is deferred to setShareText; when logged out,
		// the icon thread shows it as soon as the icon is set.
		if(StreamData.getInstance().isUserLoggedIn()) {
			mShowShareImgHelpOnFetchText=true;
			FetchShareText fetchingThread=new FetchShareText(getContext(),clipMetaData,streamActivity.getStreamType());
			fetchingThread.start();
			// A clip without p_name also triggers a request for the user clipping.
			if(clipMetaData.p_name==null) {
				RestHelper.getInstance().getUserClipping(clipMetaData.c_id,null);
			}
		} else {
			mShowShareImgHelpOnFetchText=false;
		}
	}
	
	/**
	 * Must follow prepareSelectedMode. Logs the selection, dims the background, picks arc options
	 * by clip kind, and on the next frame shows the arc and help bubbles; it then opens the
	 * share-text gate and hands the clip to the image view.
	 */
	public void startSelectedMode(final StreamImageView streamImgView,final ClipMetaData clipMetaData,Point toTopLeft,float clipRadius) {
		final StreamActivity streamActivity=(StreamActivity)getContext();
		
		HashMap<String,Object> map=new HashMap<String,Object>();
		map.put("name","clipSelect");
		map.put("c_id",clipMetaData.c_id);
		RestHelper.getInstance().logStreamEvent(map);
		
		setBackgroundDrawable(new ColorDrawable(Integer.MAX_VALUE));
		
		mIsUserClip=StreamUtils.getInstance().isUserClip(streamActivity.getStreamType(),clipMetaData);
		final ArrayList<StreamArcOptionType> finalEnabledOptions=mIsUserClip?getBrandUserClipSharingOptions():getBrandClipSharingOptions();
		
		// Posted so the arc is initialized after the current pass; it is sized from the full
		// display metrics.
		post(new Runnable() {
			@Override
			public void run() {
				DisplayMetrics dm=getContext().getResources().getDisplayMetrics();
			    int screenWidth=dm.widthPixels;
			    int screenHeight=dm.heightPixels;
			    mSharingArcView.initArc(streamActivity,true,finalEnabledOptions,screenWidth,screenHeight,clipMetaData);
			    mSharingArcView.showSharingArc(true,true,true);
			    
			    // Bubble positions come from the global rects of arc buttons, so they are computed
			    // after layout; the listener removes itself to run once.
			    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						getViewTreeObserver().removeGlobalOnLayoutListener(this);
						
						Rect selectedCntrRect=new Rect();
						Point offset=new Point();
						getGlobalVisibleRect(selectedCntrRect,offset);
						
						Rect sharingArcRect=new Rect();
						mSharingArcView.getGlobalVisibleRect(sharingArcRect);
						
						int gapToSubtract=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25,mSharingArcView.getResources().getDisplayMetrics());
						// Converts the arc's bottom to this view's coordinates, minus 25dp.
						// Example: arc bottom 900, offset.y 0, density 2 gives 900-50-0=850.
						int topArcMargin=sharingArcRect.bottom-gapToSubtract-offset.y;
						int rootHeight=selectedCntrRect.height();
						int rootWidth=selectedCntrRect.width();

						// The first bubble animates after 1000 ms and each next one 300 ms later;
						// helpCount numbers their tags. With both shown: delays 1000 and 1300,
						// tags ending 1 and 2.
						int startDelay=1000;
						int helpCount=1;
						
						SharedPreferences prefs=StreamUtils.getInstance().getPreferences();
						// Restream help is shown only for non-user clips and only while its
						// preference is false; the animation receives that preference key.
						if((!mIsUserClip)&&(!prefs.getBoolean("mazsdk_restream_help_shown",false))) {
							View restream=mSharingArcView.getRestreamButton();
							Rect restreamRect=new Rect();
							restream.getGlobalVisibleRect(restreamRect);
							// Horizontal center of the restream button in this view. Example: left
							// 100, width 80, offset.x 0 gives 140.
							int horizontalMidMargin=restreamRect.left+restreamRect.width()/2-offset.x;
							
							HelpBubbleView restreamHelpBubble=new HelpBubbleView(mSharingArcView.getContext(),StreamUtils.getInstance().getStringFromKey("mazsdk_sharing_sheet_post_button_rstr"),HelpBubbleView.HelpBubbleType.TOP);
							LayoutParams bubbleParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);							
							restreamHelpBubble.setTag(SEL_CNTR_HELP_BUBBLE+helpCount);
							restreamHelpBubble.setLayoutParams(bubbleParams);
							addView(restreamHelpBubble);
							restreamHelpBubble.applyMargins(horizontalMidMargin,topArcMargin,rootWidth,rootHeight);
							
							CustomScaleAnimation scaleAnim=new CustomScaleAnimation(restreamHelpBubble,startDelay,true);
							scaleAnim.setPreferenceKey("mazsdk_restream_help_shown");
							restreamHelpBubble.startAnimation(scaleAnim);
							startDelay+=300;
							helpCount++;
						}
						
						if(!prefs.getBoolean("mazsdk_goto_src_help_shown",false)) {
							View goToSource=mSharingArcView.getGotoSourceButton();
							Rect gotoSourceRect=new Rect();
							goToSource.getGlobalVisibleRect(gotoSourceRect);
							// Three quarters across the go-to-source button. Example: right 300,
							// width 80, offset.x 0 gives 280.
							int leftMargin=gotoSourceRect.right-gotoSourceRect.width()/4-offset.x;
							
							HelpBubbleView goToSourceHelpBubble=new HelpBubbleView(mSharingArcView.getContext(),StreamUtils.getInstance().getStringFromKey("mazsdk_goto_src_help"),HelpBubbleView.HelpBubbleType.TOP_LEFT);
							LayoutParams bubbleParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);							
							goToSourceHelpBubble.setTag(SEL_CNTR_HELP_BUBBLE+helpCount);
							goToSourceHelpBubble.setLayoutParams(bubbleParams);
							addView(goToSourceHelpBubble);
							goToSourceHelpBubble.applyMargins(leftMargin,topArcMargin,rootWidth,rootHeight);							
							
							CustomScaleAnimation scaleAnim=new CustomScaleAnimation(goToSourceHelpBubble,startDelay,true);
							scaleAnim.setPreferenceKey("mazsdk_goto_src_help_shown");
							goToSourceHelpBubble.startAnimation(scaleAnim);
							startDelay+=300;
							helpCount++;
						}
					}
				});
			}
		});
		
		// Opens the gate and wakes any icon or visibility thread waiting on it.
		synchronized(mLockForShareTextData) {
			mDisplayShareTextData=true;
			mLockForShareTextData.notifyAll();
		}
		
		bringToFront();
		mSelectedClipModeOn=true;
		// The panel background exists only in selected mode; finishing removes it.
		mShareTextBgView.setBackgroundDrawable(mShareTextBGDrawable);
		mSelectedImgView.init(this,streamImgView,clipMetaData,toTopLeft,clipRadius);
	}
	
	public boolean isSelectedModeOn() {
		return mSelectedClipModeOn;
	}
	
	/**
	 * Returns false for the selected clip's row, so the list hides it while the overlay shows it,
	 * and true for every other row. During a restore, the first matching row bound also schedules
	 * the mode's restart after its layout.
	 */
	public boolean shouldShowImageInListView(final StreamImageView imgView,final LinearLayout listItemView,String imageName,final Point actualWidthHeight) {
		boolean returnValue=false;
		
		if((mSelectedClipModeOn)&&(mSavedSelectedClipImgUri.equals(imageName))) {
			returnValue=false;						
		} else if((mShouldStartSelectedClipMode)&&(mSavedSelectedClipImgUri.equals(imageName))) {
			returnValue=false;
			
			mSelectedImgView.setSourceImageView(imgView);
			
			// Copied so later changes to the caller's Point do not affect the deferred restart.
			final Point finalActualWidthHeight=new Point(actualWidthHeight.x,actualWidthHeight.y);
			
			listItemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					listItemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					Point selectedClipImgViewSize=new Point();
					Point selectedClipTopLeft=new Point();
					PointF scaleAndRotation=new PointF();
					
					((StreamActivity)getContext()).getSelectedClipTranslation(finalActualWidthHeight,selectedClipImgViewSize,selectedClipTopLeft,scaleAndRotation);
					// Set before restarting so a rebind of this row now takes the first branch
					// rather than scheduling another restart.
					mSelectedClipModeOn=true;
					
					prepareSelectedMode(imgView,mSavedClipMetaData,selectedClipTopLeft,mSavedClipRadius);
					startSelectedMode(imgView,mSavedClipMetaData,selectedClipTopLeft,mSavedClipRadius);
					// Cleared so later bindings do not restart the mode again.
					mShouldStartSelectedClipMode=false;
				}				
			});
			
		} else {
			returnValue=true;
		}
		
		return returnValue;
	}

	public void finishSelectedMode() {
		// Does nothing when the mode is off.
		if(mSelectedClipModeOn) {
			mSelectedImgView.finishSelectedMode();
		}
	}
	
	public Bitmap getSelectedImgBitmap() {
		return mSelectedClipModeOn?mSelectedImgView.getSelectedImgBitmap():null;
	}
	
	/**
	 * Undoes startSelectedMode: closes the gate so new threads wait, interrupts pending threads,
	 * clears background, icon and help bubbles, then empties the share text.
	 */
	public void onSelectedModeFinishingStarted() {
		mSharingArcView.resetArc();
		
		synchronized(mLockForShareTextData) {
			mDisplayShareTextData=false;
		}

		mSavedImgPosition=-1;
		
		if((mSetShareTextImgThread!=null)&&(mSetShareTextImgThread.isAlive())) {
			mSetShareTextImgThread.interrupt();
		}
		mSetShareTextImgThread=null;
		
		if((mSetShareTextVisibleThread!=null)&&(mSetShareTextVisibleThread.isAlive())) {
			mSetShareTextVisibleThread.interrupt();
		}
		
		mSetShareTextVisibleThread=null;
		
		setBackgroundDrawable(null);
		
		mIsUserClip=false;
		mIsWebUrl=false;
		
		mShareTextBgView.setBackgroundDrawable(null);
		mShareTextImgView.setImageDrawable(null);
		
		for(int i=0;i<getChildCount();i++) {
			View childView=getChildAt(i);
			Object tag=childView.getTag();
			if((tag!=null)&&(tag instanceof String)&&(((String)tag).contains(SEL_CNTR_HELP_BUBBLE))) {
				childView.clearAnimation();
				removeView(childView);
				// the following children shift down by one
				i--;
			}
		}
		
		mShowShareImgHelpOnFetchText=false;
		
		// Hides the scroll view, empties the text, and clears mSharingText on the saved metadata.
		updateShareTextUI(null,true);
	}
	
	/**
	 * Final step; afterwards shouldShowImageInListView shows every row again.
	 */
	public void onSelectedModeFinishingEnded() {
		mSavedSelectedClipImgUri=null;
		
		mSelectedClipModeOn=false;
		mShouldStartSelectedClipMode=false;
	}
	
	public RelativeLayout getShareTextContainer() {
		return mShareTextCntrView;
	}
	
	public LinearLayout getShareTextBgView() {
		return mShareTextBgView;
	}
	
	public ScrollView getShareTextScrollView() {
		return mShareTextScrollView;
	}
	
	public TextView getShareTextView() {
		return mShareTextView;
	}
	
	public ImageView getShareTextImageView() {
		return mShareTextImgView;
	}
	
	/**
	 * With the gate open the text is shown with its help bubble; otherwise the text is stored in
	 * the TextView and a thread waits for the gate to make it visible.
	 */
	private void setShareText(String shareText) {
		if((shareText!=null)&&(!shareText.isEmpty())) {
			boolean canUpdate=false;
			synchronized(mLockForShareTextData) {
				canUpdate=mDisplayShareTextData;
			}
			// With canUpdate false the text is set without changing the scroll view's visibility.
			updateShareTextUI(shareText,canUpdate);
			if(canUpdate) {
				showShareImgHelp();
			}			
			if(!canUpdate) {
				mSetShareTextVisibleThread=new SetShareTextVisibleThread();
				mSetShareTextVisibleThread.start();
			}
		}
	}
	
	private void setShareTextImage(Bitmap bmp,boolean shouldRound) {
		// Each call starts a new thread and replaces the reference, so finishing interrupts only
		// the latest one.
		mSetShareTextImgThread=new SetShareTextImgThread(bmp,shouldRound);
		mSetShareTextImgThread.start();
	}
	
	private ArrayList<StreamArcOptionType> getBrandClipSharingOptions() {
		// Lazy fallback when the creation-time background fetch has not filled the list yet.
		if(mBrandClipSharingOptions==null) {
			fetchEnabledSharingOptions();
		}
		
		return mBrandClipSharingOptions;
	}
	
	private ArrayList<StreamArcOptionType> getBrandUserClipSharingOptions() {
		if(mBrandUserClipSharingOptions==null) {
			fetchEnabledSharingOptions();
		}
		
		return mBrandUserClipSharingOptions;
	}
	
	private void fetchEnabledSharingOptions() {
		mBrandUserClipSharingOptions=SharingOptionsData.getInstance().getBrandUserClipEnabledSharingOptions();
		mBrandClipSharingOptions=SharingOptionsData.getInstance().getBrandClipEnabledSharingOptions();
	}
	
	/**
	 * Null or empty text always hides the scroll view and clears the text; non-empty text is shown
	 * only when makeVisible is true. The text is also written into the saved metadata so a state
	 * save carries it.
	 */
	private void updateShareTextUI(String shareText,boolean makeVisible) {
		String toSetShareText=null;
		if((shareText!=null)&&(!shareText.isEmpty())) {
			toSetShareText=shareText;
			if(makeVisible) {
				mShareTextScrollView.setVisibility(View.VISIBLE);
			}
		} else {
			mShareTextScrollView.setVisibility(View.GONE);
		}
		
		mShareTextView.setText(toSetShareText);
		if(mSavedClipMetaData!=null) {
			mSavedClipMetaData.mSharingText=toSetShareText;
		}
		
		updateShareTextBgAlignment();
	}
	
	/**
	 * In landscape with text, the panel is aligned bottom-right; otherwise it is centered at the
	 * bottom. With text it fills the container, without text it wraps the icon.
	 */
	private void updateShareTextBgAlignment() {
		String shareText=mShareTextView.getText().toString();
		boolean hasText=((shareText!=null)&&(!shareText.isEmpty()));
		
		LayoutParams shareTextBgParams=(LayoutParams)mShareTextBgView.getLayoutParams();
		// Fresh params are built because addRule accumulates, so rules from the previous alignment
		// would otherwise remain.
		LayoutParams newSTBgParams=new LayoutParams(shareTextBgParams.width,shareTextBgParams.height);
		// Example: portrait with text is centered and MATCH_PARENT; landscape without text is
		// centered and WRAP_CONTENT.
		boolean alignCenter=((getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)&&(hasText))?false:true;
		if(alignCenter) {
			newSTBgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			newSTBgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			newSTBgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			newSTBgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		if(hasText) {
			newSTBgParams.width=LayoutParams.MATCH_PARENT;
			newSTBgParams.height=LayoutParams.MATCH_PARENT;
		} else {
			newSTBgParams.width=LayoutParams.WRAP_CONTENT;
			newSTBgParams.height=LayoutParams.WRAP_CONTENT;
		}
		
		mShareTextBgView.setLayoutParams(newSTBgParams);
	}
	
	/**
	 * Landscape: 30% of root width by 50% of root height at the bottom right; for 1920x1080 that
	 * is 576 by 540. Portrait: full width, with height half of what remains after the first value
	 * from getStreamSelectedClipWidthHeight. Side padding keeps the background at 80% width.
	 */
	private void updateShareTextContainerParams(Point widthHeight) {
		LayoutParams shareTextCntrParams=(LayoutParams)mShareTextCntrView.getLayoutParams();
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			shareTextCntrParams.height=(int)(0.5*widthHeight.y);
			shareTextCntrParams.width=(int)(0.3*widthHeight.x);
			shareTextCntrParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			shareTextCntrParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			int landscapePad=(int)StreamUtils.getInstance().getDimenFromKey("mazsdk_streamactivity_sharetext_landscape_pad");
			mShareTextCntrView.setPadding(mShareTextCntrView.getPaddingLeft(),mShareTextCntrView.getPaddingTop(),landscapePad,landscapePad);
		} else {
			int maxWidthForBg=(int)(widthHeight.x*0.8);
			int[] selectedWidth=StreamUtils.getInstance().getStreamSelectedClipWidthHeight(widthHeight);
			// Example: root 1080x1920 with a first value of 1080 gives (1920-1080)/2=420.
			shareTextCntrParams.height=(widthHeight.y-selectedWidth[0])/2;
			shareTextCntrParams.width=LayoutParams.MATCH_PARENT;
			shareTextCntrParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			int portraitPadTop=(int)StreamUtils.getInstance().getDimenFromKey("mazsdk_streamactivity_sharetext_portrait_pad_top");
			int portraitPadBottom=(int)StreamUtils.getInstance().getDimenFromKey("mazsdk_streamactivity_sharetext_portrait_pad_bottom");
			// Example: width 1080 gives (1080-864)/2=108 on each side.
			int portraitPadLeftRight=(widthHeight.x-maxWidthForBg)/2;
			mShareTextCntrView.setPadding(portraitPadLeftRight,portraitPadTop,portraitPadLeftRight,portraitPadBottom);			
		}
		// Clears any share text and recomputes its alignment for the new orientation before
		// applying the size.
		updateShareTextUI(null,true);
		mShareTextCntrView.setLayoutParams(shareTextCntrParams);
	}
	
	/**
	 * Builds the brand icon's file name from the screen density, with unlisted densities using the
	 * mdpi suffix; for example, xhdpi gives brand-icon-56@xhdpi under assets/<brand>/ in the S3
	 * bucket.
	 */
	private void loadBrandImgIconDrawable(String brandName) {
		String brandIconFileName="brand-icon-56";
		DisplayMetrics metrics=getResources().getDisplayMetrics();
		
		switch(metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				brandIconFileName=brandIconFileName+"@ldpi";
				break;

			case DisplayMetrics.DENSITY_MEDIUM:
				brandIconFileName=brandIconFileName+"@mdpi";
				break;
				
			case DisplayMetrics.DENSITY_HIGH:
				brandIconFileName=brandIconFileName+"@hdpi";
				break;
				
			case DisplayMetrics.DENSITY_XHIGH:
				brandIconFileName=brandIconFileName+"@xhdpi";
				break;
				
			case DisplayMetrics.DENSITY_TV:
				brandIconFileName=brandIconFileName+"@tvhdpi";
				break;
				
			case DisplayMetrics.DENSITY_XXHIGH:
				brandIconFileName=brandIconFileName+"@xxhdpi";
				break;
				
			default:
				brandIconFileName=brandIconFileName+"@mdpi";
				break;								
		}
		
		String s3bucketName=AmazonClientManager.getBucketName();
		String serviceEndPoint="s3.amazonaws.com";
		
		String brandIconUrl=serviceEndPoint+"/"+s3bucketName+"/assets/"+brandName+"/"+brandIconFileName;
		
		DisplayImageOptions options=new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// The decode size is taken from the icon view's layout params.
		int imgWidth=(mShareTextImgView.getLayoutParams()).width;
		int imgHeight=(mShareTextImgView.getLayoutParams()).height;
		
		// Failure and cancellation leave the icon empty; only completion sets it.
		mImageLoader.loadImage(brandIconUrl,new ImageSize(imgWidth,imgHeight),options,new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri,View view) {}

			@Override
			public void onLoadingFailed(String imageUri,View view,FailReason failReason) {}

			@Override
			public void onLoadingComplete(String imageUri,View view,Bitmap loadedImage) {
				int cornerRadius=(int)StreamUtils.getInstance().getDimenFromKey("mazsdk_streamactivity_sharetext_parent_radius");
				// A copy is rounded with the panel's corner radius and then passed with
				// shouldRound true, so the image thread rounds it again with its 7dp radius.
				Bitmap roundedBmp=StreamUtils.getInstance().getBitmapCopy(loadedImage,false);
				if(roundedBmp!=null) {
					roundedBmp=StreamUtils.getInstance().getRoundedCornerBitmap(roundedBmp,cornerRadius,cornerRadius);
					if(roundedBmp!=null) {
						setShareTextImage(roundedBmp,true);
					}
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri,View view) {}				
		});
	}
	
	/**
	 * Adds a one-time bubble after the next layout explaining the source icon: web sources use the
	 * web key and text, all others the app key and text. Each is skipped once its preference is
	 * true.
	 */
	private void showShareImgHelp() {
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				SharedPreferences prefs=StreamUtils.getInstance().getPreferences();
				
				String helpTextForShareTextImg=null;
				String prefKey=null;
				if(mIsWebUrl) {
					prefKey="mazsdk_src_type_web_help_shown";
					if(prefs.getBoolean(prefKey,false)) {
						return;
					} else {
						helpTextForShareTextImg=StreamUtils.getInstance().getStringFromKey("mazsdk_sourcetype_web");
					}
				} else {
					if(!prefs.getBoolean("mazsdk_src_type_app_help_shown",false)) {
						prefKey="mazsdk_src_type_app_help_shown";
						helpTextForShareTextImg=StreamUtils.getInstance().getStringFromKey("mazsdk_sourcetype_app");
					}
				}
				
				if((helpTextForShareTextImg!=null)&&(prefKey!=null)) {
					int gapFromImg=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,7,mSharingArcView.getResources().getDisplayMetrics());
					
					Rect imgRect=new Rect();
					mShareTextImgView.getGlobalVisibleRect(imgRect);
					
					Rect selectedCntrRect=new Rect();
					Point offset=new Point();
					getGlobalVisibleRect(selectedCntrRect,offset);
					
					int rootHeight=selectedCntrRect.height();
					int rootWidth=selectedCntrRect.width();
					
					int leftMarginOrRightMargin=0;
					// Distance from this view's bottom to the icon's top plus a 7dp gap. Example:
					// rootHeight 1920, icon top 1700, gap 14, offset.y 0 gives 234.
					int bottomMargin=rootHeight-imgRect.top+gapFromImg+offset.y;
					
					HelpBubbleView.HelpBubbleType bubbleType=HelpBubbleView.HelpBubbleType.BOTTOM;
					String text=mShareTextView.getText().toString();
					// With text, the panel sits bottom-right, so the bubble is anchored by a right
					// margin to the icon's center; without text it uses a left margin. Example:
					// rootWidth 1080, icon right 1000, width 100 gives 130.
					if((text!=null)&&(!text.isEmpty())) {
						bubbleType=HelpBubbleView.HelpBubbleType.BOTTOM_RIGHT;
						leftMarginOrRightMargin=rootWidth-imgRect.right+imgRect.width()/2+offset.x;
					} else {
						leftMarginOrRightMargin=imgRect.left+imgRect.width()/2-offset.x;
					}					
					
					HelpBubbleView helpBubble=new HelpBubbleView(mSharingArcView.getContext(),helpTextForShareTextImg,bubbleType);
					LayoutParams bubbleParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);							
					// Tag 0 keeps it apart from the arc bubbles while still matching the removal
					// prefix.
					helpBubble.setTag(SEL_CNTR_HELP_BUBBLE+"0");
					helpBubble.setLayoutParams(bubbleParams);
					addView(helpBubble);
					helpBubble.applyMargins(leftMarginOrRightMargin,bottomMargin,rootWidth,rootHeight);							
					
					CustomScaleAnimation scaleAnim=new CustomScaleAnimation(helpBubble,500,true);
					scaleAnim.setPreferenceKey(prefKey);
					helpBubble.startAnimation(scaleAnim);
				}
			}
		});
	}
	
	/**
	 * Looks up the clip's cached share text in the content provider. For BRAND streams a miss
	 * triggers a RestHelper share request; for BRAND_USER a miss derives the text from the clip
	 * data, stores it, and broadcasts it. A hit is broadcast directly, and other stream types do
	 * nothing.
	 */
	class FetchShareText extends Thread {
		private Context mAppContext;
		private ClipMetaData mClipMetaData;
		private StreamType mStreamType;
		
		public FetchShareText(Context context,ClipMetaData clipMetaData,StreamType streamType) {
			// The application context keeps this thread from holding the activity.
			mAppContext=context.getApplicationContext();
			mClipMetaData=clipMetaData;
			mStreamType=streamType;
		}
		
		/**
		 * Returns true and appends the text only when a row exists and its fetched flag is 1; null
		 * stored text counts as empty, and any exception returns false.
		 */
		private boolean hasFetchedSharingText(Uri contentUri,String clipId,StringBuffer sharingText) {
			String selection="c_id = ?";
			String[] selectionArgs=new String[] {String.valueOf(clipId)};
			String[] projection=new String[] {"sharingtext_fetched","sharing_text"};
			Cursor c=mAppContext.getContentResolver().query(contentUri,projection,selection,selectionArgs,null);
			try {
				if((c.moveToFirst())&&(ClipsContentProvider.BaseClipData.getSharingTextFetched(c)==1)) {
					String shareText=ClipsContentProvider.BaseClipData.getSharingText(c);
					if(shareText==null) {
						shareText="";
					}
					sharingText.append(shareText);
				} else {
					return false;
				}
			} catch(Exception e) {
				CommonLogger.logError(LOG_TAG,"hasFetchedSharingText exception "+e.getMessage());
				return false;
			} finally {
				c.close();
			}
			
			return true;
		}
		
		private void broadcastShareText(String shareText) {
			Bundle bundle=new Bundle();
			bundle.putString("mazsdk_web_call_sharetext",shareText);
			RestHelper.getInstance().sendLocalBroadcast(RestHelper.EventType.EVENT_GET_USER_SHARE,true,bundle);
		} 
		
		@Override
		public void run() {
			String clipId=mClipMetaData.c_id;
			
			switch(mStreamType) {
				case BRAND:
					StringBuffer buffer=new StringBuffer("");
					if(!hasFetchedSharingText(ClipsContentProvider.BrandClipData.CONTENT_URI,clipId,buffer)) {
						RestHelper.getInstance().getUserShare(clipId,null);
					} else {
						broadcastShareText(buffer.toString());
					}
					break;
					
				case BRAND_USER:
					buffer=new StringBuffer("");
					if(!hasFetchedSharingText(ClipsContentProvider.BrandUserClipData.CONTENT_URI,clipId,buffer)) {
						String shareText=StreamUtils.getInstance().findFirstSharingText(mClipMetaData.data);
						// Storing the derived text lets the next lookup hit the cache.
						StreamUtils.getInstance().updateSharingTextForClipId(StreamType.BRAND_USER,shareText,mClipMetaData.c_id);
						broadcastShareText(shareText);
					} else {
						broadcastShareText(buffer.toString());
					}
					break;
				
				default:
					break;
			}
		}
	}
	
	/**
	 * Rounds the icon off the UI thread, builds normal and pressed versions, then waits for the
	 * gate before posting it to the image view. An interrupt during the wait ends the thread
	 * without setting the icon.
	 */
	class SetShareTextImgThread extends Thread {
		Bitmap mImgBmp=null;
		boolean mShouldRound=false;
		
		public SetShareTextImgThread(Bitmap bmp,boolean shouldRound) {
			// The copy is taken in the constructor, on the caller's thread.
			mImgBmp=StreamUtils.getInstance().getBitmapCopy(bmp,false);
			mShouldRound=shouldRound;
		}
		
		@SuppressWarnings("deprecation")
		public void run() {
			float radius=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,7,getResources().getDisplayMetrics());;
			Bitmap roundedBmp=mShouldRound?StreamUtils.getInstance().getRoundedCornerBitmap(mImgBmp,radius,radius):mImgBmp;
			
			if(roundedBmp!=null) {
				StateListDrawable stateListDrawable=new StateListDrawable();
				Resources resources=getResources();
				
				Drawable icon=new BitmapDrawable(resources,roundedBmp);
				// The negated attribute matches any state that is not pressed.
				stateListDrawable.addState(new int[] {-android.R.attr.state_pressed},icon);
				// semi-transparent dark tint for the pressed state
				Bitmap tapStateBmp=StreamUtils.getInstance().getBitmapWithColor(roundedBmp,0x7F0D0D0D);
				if(tapStateBmp!=null) {
					BitmapDrawable pressedIcon=new BitmapDrawable(resources,tapStateBmp);
					stateListDrawable.addState(new int[] {android.R.attr.state_pressed},pressedIcon);
				}
				final StateListDrawable finalDrawable=stateListDrawable;
				
				try {
					synchronized(mLockForShareTextData) {
						while(!mDisplayShareTextData) {
							mLockForShareTextData.wait();
						}
					}
			
					post(new Runnable() {
						@Override
						public void run() {
							mShareTextImgView.setImageDrawable(finalDrawable);
							// When a share-text fetch is pending, setShareText shows the help
							// bubble instead.
							if(!mShowShareImgHelpOnFetchText) {
								showShareImgHelp();
							}
						}
					});
				} catch(InterruptedException e) {
					CommonLogger.logError(LOG_TAG,"SetShareTextImgThread:run exception "+e.getMessage());
				}
			}
		}		
	}
	
	/**
	 * Waits for the gate, then shows the scroll view and help bubble only if the TextView still
	 * holds text, since finishing may have cleared it meanwhile.
	 */
	class SetShareTextVisibleThread extends Thread {
		public SetShareTextVisibleThread() {
		}
		
		@Override
		public void run() {
			try {
				synchronized(mLockForShareTextData) {
					while(!mDisplayShareTextData) {
						mLockForShareTextData.wait();
					}
				}
				
				post(new Runnable() {
					@Override
					public void run() {
						String shareText=mShareTextView.getText().toString();
						if((shareText!=null)&&(!shareText.isEmpty())) {
							mShareTextScrollView.setVisibility(View.VISIBLE);
							showShareImgHelp();
						}
					}
				});
			} catch(InterruptedException e) {
				CommonLogger.logError(LOG_TAG,"SetShareTextVisibleThread:run exception "+e.getMessage());
			}
		}
	}
}
