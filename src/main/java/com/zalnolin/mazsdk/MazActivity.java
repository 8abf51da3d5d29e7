/*
 * Presents a full-window, almost opaque white overlay with a rounded rectangle erased out of it to
 * mark a selection area, which the user can drag, resize from its edges and corners, pinch-scale,
 * or double-tap between full-window and a centred square. onCreate builds a CustomRelativeLayout
 * that holds a shadow frame, the ClippingView and a hidden help bubble, and finds them again later
 * by the tags "clipparent", "clipview", "clipshadow" and "cliphelp". The first rectangle comes
 * from the x1/y1/x2/y2 intent extras; without them, or after recreation, it is centred, and
 * onWindowFocusChanged applies any full-window or centring request once the layout has a size.
 * Touches go through CustomRelativeLayout, which picks one gesture per touch sequence, edits the
 * clip's layout params and resizes the shadow to match. A sharing arc is placed above or below the
 * clip, hidden while the clip changes and shown again when the touch ends.
 */
package com.zalnolin.mazsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

//Activity for content selection - lets you select the content
public class MazActivity extends Activity
{
	/**
	 * Minimum clip size in raw pixels, with no dp conversion. onCreate applies it unless the
	 * "isCMinWH" extra is set, and every resize and scale path in CustomRelativeLayout clamps to
	 * it.
	 */
	private static int mMinimumClipWidth = 100;
	private static int mMinimumClipHeight = 100;
	/**
	 * Shadow frame thickness on each side of the clip. It is static and shared; onCreate sets it to
	 * 26 dp, and onTouchEvent switches it between a 26 dp and a 4 dp value during drags.
	 */
	private static int mShadowPadding = 26;
	private int mOrientation = 1; // when saving, store the orientation in which the clip was made
	/**
	 * Set from saved state when the clip was full-window. onWindowFocusChanged reads it, applies
	 * it once and then clears it.
	 */
	private boolean mMakeClipFullScreenOnFocusChange = false;
	/**
	 * Requests centring on each focus gain. It is cleared only by the first ACTION_DOWN, so a
	 * focus change before any touch centres the clip again.
	 */
	private boolean mMakeClipCenteredOnFocusChange = false;
	/**
	 * Holds the recreation bundle from onCreate until the first focus gain, which hands it to
	 * restoreSharingHelpersState and then drops it.
	 */
	private Bundle mSavedInstanceState = null;
	/**
	 * Which side the sharing arc is on. showSharingArc keeps it unchanged unless exactly one side
	 * fits, and getSharingArcBounds uses it to build the arc's touch rectangle.
	 */
	private boolean mIsShowingAtTop = true;
	/**
	 * True only until the first focus gain, so only the arc's first appearance is animated by
	 * onWindowFocusChanged.
	 */
	private boolean mShowAnimation = true;
	/**
	 * Options passed to the SharingArcView when showSharingArc creates it.
	 */
	private ArrayList<StreamArcOptionType> mEnabledSharingOptions;
	/**
	 * A new session is made in each onStart and ended in onStop.
	 */
	private Analytics mAnalyticsSession = null;
	
	/**
	 * Fills its own bounds with a rounded rectangle drawn in CLEAR mode. Pixels inside that shape
	 * are erased rather than painted, which cuts the visible selection window out of the overlay.
	 */
	private class ClippingView extends View
	{
		/**
		 * CLEAR transfer mode: whatever lies under the drawn shape is wiped, whatever this paint's
		 * colour.
		 */
		private Paint mPaint = null;
		private Paint mPaintStroked = null;
		private RectF mRectF = new RectF();
		
		public ClippingView(Context c, boolean screenAdjustmentDone) 
		{
			super(c);
			
			mPaint = new Paint();
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			mPaint.setAntiAlias(true);

			mPaintStroked = new Paint();
			mPaintStroked.setARGB(230, 96, 96, 96);
			mPaintStroked.setStyle(Paint.Style.STROKE);
			mPaintStroked.setPathEffect(new DashPathEffect(new float[] { 4, 4, 4, 4 }, 0));
			mPaintStroked.setStrokeWidth(2);
			mPaintStroked.setAntiAlias(true);
			mPaintStroked.setShadowLayer(10, 2, 2, 0xffff0000);
			
			// Runs only on a fresh start. On recreation onCreate centres the clip instead of
			// placing it from screen coordinates, so no screen offset needs removing.
			if(!screenAdjustmentDone)
			{
				final ClippingView clippingView = this; // for the OnGlobalLayoutListener code below
				ViewTreeObserver vto = getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
				    @SuppressLint("NewApi")
					public void onGlobalLayout() 
				    {
						// The intent's x1..y2 are screen coordinates, but margins are relative to
						// this layout. This listener moves the margins back by the offset between
						// the two. Example: topMargin 300 while the view sits at screen y 350
						// gives topMargin 300 - 50 = 250, so the view's screen top becomes 300.
						int[] screenCoordinates = { 0, 0 };
						getLocationOnScreen(screenCoordinates);
						
						// adjust the x,y coordinates for the ClippingView to be relative to the top-left of the screen.
						// this will make the capture of the screen content easier. (as the capture rect is relative to
						// the top-left pixel of the screen, and is in screen co-ordinates).
						// this code only needs to be run once, after all the layout has been done. The easiest way to
						// do that is to call getViewTreeObserver() and add a global layout listener to it, then
						// remove the global layout listener in the handler code.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
						// The old top is kept so the code can tell whether this layout pass
						// shifted anything vertically.
						int currentTop = params.topMargin;
						// The margins are changed in place on the existing params object, which is
						// also the one passed to setLayoutParams below.
						params.leftMargin -= (screenCoordinates[0] - params.leftMargin);
						params.topMargin -= (screenCoordinates[1] - params.topMargin);
						
						// The listener stays registered until a pass with a nonzero vertical
						// offset. On later passes the screen position equals the margin, so the
						// difference is 0.
						if(currentTop != params.topMargin)
						{
							// removeGlobalOnLayoutListener is the name used before API level 16,
							// and removeOnGlobalLayoutListener replaced it from then on.
							if (Build.VERSION.SDK_INT < 16) 
							{
								clippingView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} 
							else
							{
								clippingView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							
							// reset this viewspec
							setLayoutParams(params);
							
							// and the viewspec for the shadow
							View shadowView = clippingView.getRootView().findViewWithTag("clipshadow");
				    		// The shadow must keep framing the clip by mShadowPadding on every
				    		// side, the same rule that UpdateClipShadowParams applies.
				    		RelativeLayout.LayoutParams shadowParams = (RelativeLayout.LayoutParams) shadowView.getLayoutParams();								
							shadowParams.leftMargin = params.leftMargin - mShadowPadding;
				    		shadowParams.topMargin = params.topMargin - mShadowPadding;
				    		shadowParams.width = params.width + 2 * mShadowPadding;
				    		shadowParams.height = params.height + 2 * mShadowPadding;
				    		shadowView.setLayoutParams(shadowParams);						

				    		// One layout request from the root picks up both the clip and shadow
				    		// changes.
				    		clippingView.getRootView().requestLayout();
						}
				    }
				});
			}
		}
		
		@Override
		public void onDraw(Canvas canvas)
		{
			// The radius comes from StreamUtils on every draw, and the whole current size of the
			// view is erased with that rounding.
			int roundingRadius = StreamUtils.getInstance().getClipRoundingRadius();
			mRectF.set(0, 0, getWidth(), getHeight());
			canvas.drawRoundRect(mRectF, roundingRadius, roundingRadius, mPaint);
		}
	}

	/**
	 * Builds the overlay, the clip, the shadow and the help view, sizes the window, and decides
	 * whether the clip comes from extras or is centred later. Sizes that depend on the layout are
	 * deferred to onWindowFocusChanged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Set here and cleared in onDestroy, so the SDK flag spans the whole life of this
		// activity.
		StreamSDK.setStreamClipShowing(true);
		mSavedInstanceState = null;

		// Initialize the enabled options for sharing
		mEnabledSharingOptions = SharingOptionsData.getInstance().getEnabledSharingOptionsForCreateClip();
		
		Bundle extras = getIntent().getExtras();
		// When true, the 100 px minimum is skipped for the first rectangle, so a tiny selection
		// from the caller is kept.
		boolean isCustomMinWidthHeight = extras.getBoolean("isCMinWH");
		// A non-null bundle means the activity is being recreated, for example after a rotation.
		boolean screenAdjustmentDone = (savedInstanceState != null);
		
		// The padding is converted from dp to pixels here: 26 dp at density 2 gives 52 px.
		// onTouchEvent later switches it between 26 dp and 4 dp.
		mShadowPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, getResources().getDisplayMetrics());
		View v = new ClippingView(this, screenAdjustmentDone);
		v.setTag("clipview");
		// The shadow drawable comes from StreamUtils by key. onTouchEvent swaps it for a dashed
		// one while dragging and back afterwards.
		Drawable shadowDrawable = StreamUtils.getInstance().getDrawableFromKey("mazsdk_shadow_black");
		View shadowView = new View(this); 
		shadowView.setBackgroundDrawable(shadowDrawable);
		shadowView.setTag("clipshadow");

		// The layout keeps the clip and shadow views and this activity, so its touch code can
		// resize them and call back into the arc and help methods.
		CustomRelativeLayout vg = new CustomRelativeLayout(v, shadowView, this);
		vg.setTag("clipparent");
		RelativeLayout.LayoutParams paramsRel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		vg.setLayoutParams(paramsRel);		
		setContentView(vg);
		
		int x1 = extras.getInt("x1");
		int y1 = extras.getInt("y1");
		int x2 = extras.getInt("x2");
		int y2 = extras.getInt("y2");
		
		// Extras are used only on a fresh start and when either x is nonzero. Otherwise the clip
		// gets no explicit params here and is centred when focus arrives.
		if(savedInstanceState == null && (x1 != 0 || x2 != 0))
		{
			// The corners can come in any order. Example: x1 300, x2 100, y1 50, y2 400 gives 200
			// x 350 at left 100, top 50.
			int clippingViewWidth = Math.abs(x2 - x1);
			int clippingViewHeight = Math.abs(y2 - y1);
			
			// enforce the minimum clip size unless a custom minimum is requested.
			if(!isCustomMinWidthHeight)
			{
				// A 60 px wide selection becomes 100 px wide. The left and top margins stay the
				// same, so the clip grows to the right and downward.
				clippingViewWidth = Math.max(mMinimumClipWidth, clippingViewWidth);
				clippingViewHeight = Math.max(mMinimumClipHeight, clippingViewHeight);
			}
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(clippingViewWidth, clippingViewHeight);
			int leftMargin = (x1 < x2) ? x1 : x2;
			int topMargin = (y1 < y2) ? y1 : y2;
			
			params.setMargins(leftMargin, topMargin, 0, 0);
			v.setLayoutParams(params);

			// The shadow is the clip grown by the padding on each side. With 52 px padding, a 200
			// x 350 clip at (100, 50) gets a 304 x 454 shadow at (48, -2).
			RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(clippingViewWidth + 2 * mShadowPadding, clippingViewHeight + 2 * mShadowPadding);
			shadowParams.setMargins(leftMargin - mShadowPadding, topMargin - mShadowPadding, 0, 0); 
			shadowView.setLayoutParams(shadowParams);
		}	
		else
		{
			// Centring is always requested in this branch. A full-window flag from saved state
			// takes precedence, because onWindowFocusChanged checks it first.
			makeClipCenteredOnFocusChanged(true); 
			if(savedInstanceState != null)
			{
				if(savedInstanceState.getBoolean("mazsdk_clip_fs", false))
				{
					makeClipFullScreenOnFocusChanged();
				}
				// The bundle is kept so the sharing helpers can be restored after focus arrives
				// and the views have been laid out.
				mSavedInstanceState = savedInstanceState;
			}
		}
		
		// Created invisible. showClipHelp positions it over the clip and starts its animation.
		TextView helpTextView = new TextView(this);
		helpTextView.setTag("cliphelp");
		helpTextView.setText(StreamUtils.getInstance().getStringFromKey("mazsdk_streamhelp_clipresizetext"));
		helpTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
		helpTextView.setTextColor(0xff404040);
		helpTextView.setGravity(Gravity.CENTER);
		helpTextView.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams helpTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		helpTextView.setLayoutParams(helpTextParams);
		// The bubble drawable serves as the text view's background.
		helpTextView.setBackgroundDrawable(StreamUtils.getInstance().getDrawableFromKey("mazsdk_bubble_pinch_zoom"));
		
		// Adding order sets drawing order, so the shadow lies under the erased clip and the help
		// text is drawn above both.
		vg.addView(shadowView);
		vg.addView(v);
		vg.addView(helpTextView);

		final Window window = getWindow();
		
		// make the screen full screen
		if(extras.getBoolean("isFullScreen"))
		{
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// The window fills the screen and is not dimmed. The 0xf9 alpha white background is the
		// resting overlay colour, which onTouchEvent lightens to 0xc2 during drags and restores on
		// release.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(0xf9ffffff));

		vg.requestLayout();
		
		// log the first stream interaction
		RestHelper.getInstance().logFirstStreamInteraction();
	}

	/**
	 * Only sets a flag. The resize waits for onWindowFocusChanged, when the layout has its real
	 * width and height.
	 */
	private void makeClipFullScreenOnFocusChanged()
	{
		mMakeClipFullScreenOnFocusChange = true;
	}
	
	/**
	 * True from onCreate when no extras rectangle is used, and false from the first ACTION_DOWN in
	 * onInterceptTouchEvent.
	 */
	private void makeClipCenteredOnFocusChanged(boolean center)
	{
		mMakeClipCenteredOnFocusChange = center;
	}
	
	@Override
	public void onStart()
	{
		// A fresh analytics session on every start, paired with endSession in onStop.
		mAnalyticsSession = new Analytics();
		mAnalyticsSession.startSession("clip", null);

		super.onStart();
	}

	public void onResume()
	{
		super.onResume();
		
		// Resumes whatever state StreamUtils keeps for the sharing helpers of this activity.
		StreamUtils.getInstance().resumeSharingHelpersState(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Dialogs of the sharing helpers are removed before the SDK is told the clip screen is
		// gone.
		StreamUtils.getInstance().destroySharingHelpersDialogs(this);
		StreamSDK.setStreamClipShowing(false);

		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		mAnalyticsSession.endSession(null);

		super.onStop();
	}

	/**
	 * Results for requests started from this screen, such as sharing, are passed to StreamUI
	 * before the default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// forward the result to StreamUI
		StreamUI.getInstance(this).onActivityResult(requestCode, resultCode, data);
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Focus is the first point where the layout has real sizes, so the arc placement and any
	 * pending full-window or centring work happen here.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus)
		{
			// Remember the orientation in which the clip is made
			mOrientation = getResources().getConfiguration().orientation;

			// If this is called after a screen rotation, we want to recalculate the arc position!
			showSharingArc(true, false, mShowAnimation);
			// Later focus gains, such as after a rotation, reposition the arc without animating
			// it.
			mShowAnimation = false;
			
			// The full-window request is consumed once. The centring request stays set until the
			// user touches, so it repeats on each focus gain until then.
			if(mMakeClipFullScreenOnFocusChange == true)
			{
				CustomRelativeLayout vg = (CustomRelativeLayout) getWindow().getDecorView().findViewWithTag("clipparent");
				vg.makeClipFullScreen();
				mMakeClipFullScreenOnFocusChange = false;
			}
			else if(mMakeClipCenteredOnFocusChange == true)
			{
				CustomRelativeLayout vg = (CustomRelativeLayout) getWindow().getDecorView().findViewWithTag("clipparent");
				vg.makeClipCentered();
			}
			
			// show the clip help automatically only once.
			if(StreamUtils.getInstance().getPreferences().getBoolean("cliphelpshown", false) == false)
			{
				showClipHelp();
				
				// The preference is written straight after the first automatic showing, so later
				// launches do not show the help by themselves.
				SharedPreferences.Editor prefsEditor = StreamUtils.getInstance().getPrefsEditor();
				prefsEditor.putBoolean("cliphelpshown", true);
				prefsEditor.commit();
			}
			
			// Restoring waits until after the arc has been shown in this same call, so the helpers
			// find their views in place.
			if(mSavedInstanceState != null)
			{
				StreamUtils.getInstance().restoreSharingHelpersState(this, mSavedInstanceState);
				mSavedInstanceState = null; // Only do this once!
			}
		}
	}
	
	/**
	 * Writes the clip's pixel rectangle, the orientation recorded at the last focus gain, and a
	 * full-window flag. onCreate reads back only that flag, the sharing helper state and the
	 * bundle itself.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		// The width and height are the laid-out sizes, while x and y are read from the layout
		// params.
		ViewGroup vg = (ViewGroup) getWindow().getDecorView().findViewWithTag("clipparent");
		View clipView = vg.findViewWithTag("clipview");
		
		// Save the clip area dimensions
		int w = clipView.getWidth();
		int h = clipView.getHeight();
		
		// Save the clip area position as well
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) clipView.getLayoutParams();
		int x = params.leftMargin; 
		int y = params.topMargin;
		
		outState.putInt("mazsdk_clipX", x);
		outState.putInt("mazsdk_clipY", y);
		outState.putInt("mazsdk_clipW", w);
		outState.putInt("mazsdk_clipH", h);
		outState.putInt("mazsdk_clip_orient", mOrientation);
		
		// If the clip area width equals the parent width, and clip area height equals the parent height, it's fullscreen...
		if(w == vg.getWidth() && h == vg.getHeight())
		{
			// The flag is true only when the clip exactly matches the parent, as after
			// makeClipFullScreen, and onCreate turns it back into a full-window request.
			outState.putBoolean("mazsdk_clip_fs", true);
		}
		else
		{
			outState.putBoolean("mazsdk_clip_fs", false);
		}
		
		// save the state of the sharing helpers too
		StreamUtils.getInstance().saveSharingHelpersState(this, outState);
	}
	
	/**
	 * Makes the arc on first use, optionally picks the top or bottom side from where the clip
	 * sits, then tells the arc to show itself.
	 */
	public void showSharingArc(boolean calculateArcPosition, boolean recalculateArcSize, boolean showAnimation)
	{
		ViewGroup vg = (ViewGroup) getWindow().getDecorView().findViewWithTag("clipparent");
		SharingArcView sharingArc = (SharingArcView) vg.findViewWithTag(SharingArcView.getSharingArcTag());
		
		if(sharingArc == null)
		{
			// The arc is sized from the parent's current size, so it is made here rather than in
			// onCreate, before the layout has been measured.
			sharingArc = new SharingArcView(this, false, mEnabledSharingOptions, vg.getWidth(), vg.getHeight(), null);
			vg.addView(sharingArc);
			vg.requestLayout();
			
			final SharingArcView finalArc = sharingArc;
			
			// The help bubble needs the arc's laid-out position, so it waits for the first layout
			// pass after the arc is added and then removes this listener.
			finalArc.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					finalArc.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					showSharingArcHelpBubble();
				}
			});
		}

		// When false, the arc stays on whichever side mIsShowingAtTop already names.
		if(calculateArcPosition)
		{
			boolean canShowAtTop = true;
			boolean canShowAtBottom = true;
			
			View clipView = vg.findViewWithTag("clipview");
			
			// if the arcs at the current position will not fit
			if(clipView.getBottom() >= vg.getHeight() - sharingArc.getSharingArcHeight())
			{
				// The bottom is ruled out when the clip's bottom reaches into the arc's band.
				// Example: parent height 1000, arc 200, clip bottom 850 gives 850 >= 800, so the
				// bottom is blocked.
				canShowAtBottom = false;
			}
			// if the arcs at the current position will not fit
			// (ignored while the clip is still to be centered)
			if(mIsShowingAtTop && mMakeClipCenteredOnFocusChange != true && clipView.getTop() <= sharingArc.getSharingArcHeight())
			{
				// The top is tested only while the arc is already at the top and no centring is
				// pending, so a just-centred clip does not move the arc.
				canShowAtTop = false;
			}

			// prefer the top when both fit
			if(canShowAtTop && !canShowAtBottom)
			{
				// When both sides fit, or neither does, mIsShowingAtTop stays unchanged and the
				// arc does not jump sides.
				mIsShowingAtTop = true;
			}
			if(!canShowAtTop && canShowAtBottom)
			{
				mIsShowingAtTop = false;
			}
		}
		
		sharingArc.showSharingArc(mIsShowingAtTop, recalculateArcSize, showAnimation);
	}

	public void clearArc()
	{
		// Searches from the decor view and does nothing when no arc has been created yet.
		SharingArcView sharingArcView = (SharingArcView) getWindow().getDecorView().findViewWithTag(SharingArcView.getSharingArcTag());
		if(sharingArcView != null)
		{
			sharingArcView.clearArc();
		}
	}
	
	/**
	 * Shows a bubble pointing at the arc's stream button until the "mazsdk_saveto_str_help_shown"
	 * preference is set. This method only reads it and gives the key to the animation.
	 */
	private void showSharingArcHelpBubble()
	{
		SharedPreferences prefs = StreamUtils.getInstance().getPreferences();
		if(prefs.getBoolean("mazsdk_saveto_str_help_shown", false) == false)
		{
			ViewGroup vg = (ViewGroup) getWindow().getDecorView().findViewWithTag("clipparent");
			SharingArcView sharingArc = (SharingArcView) vg.findViewWithTag(SharingArcView.getSharingArcTag());

			Rect parentRect = new Rect();
			Point offset = new Point();
			// offset is the parent's position in global coordinates and is used to turn the global
			// rectangles below into parent-relative values.
			vg.getGlobalVisibleRect(parentRect, offset);

			Rect sharingArcRect = new Rect();
			sharingArc.getGlobalVisibleRect(sharingArcRect);

			// The bubble overlaps the arc by 25 dp, converted to pixels.
			int gapToSubtract = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
			
			int rootViewHeight = parentRect.height();
			int rootViewWidth = parentRect.width();
			int verticalArcMargin = 0;
			HelpBubbleView.HelpBubbleType helpBubbleType = HelpBubbleView.HelpBubbleType.BOTTOM;
			
			// At the top, the margin runs from the parent's top down to the arc's bottom. At the
			// bottom, it runs from the parent's bottom up to the arc's top. Example: parent height
			// 1000, offset.y 50, arc top 850 and a 50 px gap give 1000 - 850 - 50 + 50 = 150.
			if(sharingArc.isShowingAtTop())
			{
				helpBubbleType = HelpBubbleView.HelpBubbleType.TOP;
				verticalArcMargin = sharingArcRect.bottom - gapToSubtract - offset.y;
			}
			else
			{
				verticalArcMargin = rootViewHeight - sharingArcRect.top - gapToSubtract + offset.y; 
			}

			int startDelay = 1000;
			View stream = sharingArc.getStreamButton();
			Rect streamRect = new Rect();
			stream.getGlobalVisibleRect(streamRect);
			// Horizontal middle of the stream button in parent coordinates, used as the point the
			// bubble aims at.
			int horizontalMidMargin = streamRect.left + streamRect.width() / 2 - offset.x;
			String helpText = StreamUtils.getInstance().getStringFromKey("mazsdk_saveto_stream_help");
			
			HelpBubbleView helpBubble = new HelpBubbleView(sharingArc.getContext(), helpText, helpBubbleType);
			RelativeLayout.LayoutParams helpBubbleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			helpBubble.setTag("clip_arc_help");
			
			helpBubble.setLayoutParams(helpBubbleParams);
			vg.addView(helpBubble);	
			// applyMargins gets the parent size as well as the anchor, so the bubble can be placed
			// within those bounds.
			helpBubble.applyMargins(horizontalMidMargin, verticalArcMargin, rootViewWidth, rootViewHeight);

			CustomScaleAnimation scaleAnim = new CustomScaleAnimation(helpBubble, startDelay, true);
			scaleAnim.setPreferenceKey("mazsdk_saveto_str_help_shown");
			
			helpBubble.startAnimation(scaleAnim);
		}
	}

	/**
	 * Gives the arc's touch band in the parent's coordinates: a strip of the arc's size at the top
	 * or bottom edge. With no arc it returns an empty rectangle, whose contains() is always false.
	 */
	private Rect getSharingArcBounds()
	{
		Rect arcBounds = null;
		
		ViewGroup vg = (ViewGroup) getWindow().getDecorView().findViewWithTag("clipparent");
		SharingArcView sharingArcView = (SharingArcView) vg.findViewWithTag(SharingArcView.getSharingArcTag());
		if(sharingArcView == null)
		{
			arcBounds = new Rect(0, 0, 0, 0);
		}
		else
		{
			int sharingArcWidth = sharingArcView.getWidth();
			int sharingArcHeight = sharingArcView.getHeight();
			
			if(mIsShowingAtTop)
			{
				arcBounds = new Rect(0, 0, sharingArcWidth, sharingArcHeight);
			}
			else
			{
				// The bottom band ends at the parent's height, so it follows the arc's measured
				// height.
				arcBounds = new Rect(0, vg.getHeight() - sharingArcHeight, sharingArcWidth, vg.getHeight());
			}
		}
		
		return arcBounds;
	}
	
	/**
	 * Holds the touch state machine. ACTION_DOWN records where the touch started, the first
	 * ACTION_MOVE picks one gesture from that start point, and later moves change the clip's
	 * layout params and the shadow.
	 */
	private static class CustomRelativeLayout extends RelativeLayout
	{
		/**
		 * One gesture per touch sequence. UNKNOWN means still undecided, and ACTION_DOWN resets to
		 * it.
		 */
		private enum WhatsInProgress
		{
			SCALE, MOVE, TOP_MOVE, BOTTOM_MOVE, LEFT_MOVE, RIGHT_MOVE, TOPLEFT_MOVE, TOPRIGHT_MOVE, BOTTOMLEFT_MOVE, 
			BOTTOMRIGHT_MOVE, ARC_ROTATE, ARC_FLING, UNKNOWN
		}
		
		// 40 is the threshold below which a movement may still be a scale.
		// 15 is the threshold a movement inside the clip area must cross to become a move.
		// 30 is the threshold to decide if the touch was inside the clip hotspot
		// 200 by 200 is the default width and height for when the clip is centered on screen.
		// All are in dp and converted to pixels in the constructor.
		private static int kMoveMayBeScaleThreshold = 40; 
		/**
		 * These static values are overwritten with pixel values by each constructor, so their dp
		 * starting values are not the values compared against.
		 */
		private static int kMoveThreshold = 15; 
		private static int kEdgeDragThreshold = 30; 
		private static int kCenterViewWidth = 200;
		private static int kCenterViewHeight = 200;
		/**
		 * The first touch is where gestures are classified and thresholds measured from. The last
		 * touch gives the change between moves.
		 */
		private float mFirstTouchX, mFirstTouchY;
		private int mLastTouchX, mLastTouchY;
		private WhatsInProgress mWhatsInProgress = WhatsInProgress.UNKNOWN;
		/**
		 * Only this pointer drives ACTION_MOVE deltas. ACTION_POINTER_UP passes it on when that
		 * finger lifts.
		 */
		private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
		// This boolean decides whether the first touch was inside clipview or outside, if it's inside, go ahead and move it
		private boolean mIsFirstTouchInsideClipView = true;
		// whether the first touch was inside the clip view or within the edge drag threshold around it
		private boolean mIsFirstTouchInsideClipHotspotView = true;

		private ScaleGestureDetector mScaleDetector;
		private GestureDetector mGestureDetector;
		private View mClipView = null; 
		private View mClipShadowView = null;
		private MazActivity mClipDialog = null;

		public CustomRelativeLayout(View clipView, View clipShadowView, MazActivity mazDialog)
		{
			super(clipView.getContext());
			// Both detectors are fed selectively from onTouchEvent, depending on mWhatsInProgress.
			mScaleDetector = new ScaleGestureDetector(mazDialog, new ScaleListener());
			mGestureDetector = new GestureDetector(mazDialog, new CustomGestureListener());
			mClipView = clipView;
			mClipShadowView = clipShadowView;
			mClipDialog = mazDialog;

			// The conversion happens on every construction because it needs a context's display
			// metrics.
			kMoveMayBeScaleThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
			kMoveThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
			kEdgeDragThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
			kCenterViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
			kCenterViewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
		}

		/**
		 * Always returns false, so it never takes touches from children. It only records the touch
		 * start, which means the state is set even when a child such as the sharing arc takes the
		 * sequence and onTouchEvent is not called.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) 
		{
			int action = MotionEventCompat.getActionMasked(ev);
			
			switch(action)
			{
				case MotionEvent.ACTION_DOWN:
				{
					final int x = (int) ev.getX();
					final int y = (int) ev.getY();

					mLastTouchX = x;
					mLastTouchY = y;
					mFirstTouchX = x;
					mFirstTouchY = y;
					mActivePointerId = ev.getPointerId(0);

					// Each new touch starts unclassified, outside the clip and outside its hotspot
					// until the tests below say otherwise.
					mWhatsInProgress = WhatsInProgress.UNKNOWN;
					mIsFirstTouchInsideClipView = false;
					mIsFirstTouchInsideClipHotspotView = false;

					// ClipMe show/hide code
					mClipDialog.makeClipCenteredOnFocusChanged(false);
					
					// The arc band is checked first, so a touch in it never starts a clip gesture,
					// even where it overlaps the clip.
					Rect r = mClipDialog.getSharingArcBounds();
					// a touch inside the sharing arc starts an arc rotation
					if(!r.contains(x, y))
					{
						// The inside test includes the edges. The hotspot test widens every side
						// by kEdgeDragThreshold. Example: clip left 100 and a threshold of 60 px
						// accept x 50, because 100 <= 50 + 60.
						if(mClipView.getTop() <= y && mClipView.getBottom() >= y && mClipView.getLeft() <= x && mClipView.getRight() >= x)
						{
							mIsFirstTouchInsideClipView = true;
							mIsFirstTouchInsideClipHotspotView = true;
						}
						else if(mClipView.getTop() <= y + kEdgeDragThreshold && mClipView.getBottom() >= y - kEdgeDragThreshold && mClipView.getLeft() <= x + kEdgeDragThreshold && mClipView.getRight() >= x - kEdgeDragThreshold)
						{
							mIsFirstTouchInsideClipHotspotView = true;
						}
					}
					else
					{
						// Returning false keeps the event flowing to the arc child.
						mWhatsInProgress = WhatsInProgress.ARC_ROTATE;
						return false;
					}				
				}				
				break;
			}
			
			return false;
		}
		
		/**
		 * Feeds the detectors, changes the window colour and shadow for drag versus rest, then
		 * handles down, move, up, cancel and pointer-up. It returns true for every event, so it
		 * keeps receiving the rest of the sequence.
		 */
		public boolean onTouchEvent(MotionEvent ev) 
		{
			// Let the ScaleGestureDetector inspect all events.
			if(mWhatsInProgress == WhatsInProgress.UNKNOWN || mWhatsInProgress == WhatsInProgress.SCALE)
			{
				// Once a drag or resize is chosen, the scale detector is no longer fed here, so a
				// resize cannot turn into a scale halfway through.
				mScaleDetector.onTouchEvent(ev);
			}

			if(mWhatsInProgress == WhatsInProgress.UNKNOWN || mWhatsInProgress == WhatsInProgress.ARC_ROTATE || mWhatsInProgress == WhatsInProgress.ARC_FLING)
			{
				// The tap, double-tap and long-press listener only sees events while nothing is
				// chosen or the arc is being handled.
				mGestureDetector.onTouchEvent(ev);
			}

			final int action = ev.getAction();

			// 0 means leave the window background alone. A null drawable means leave the shadow
			// alone.
			int windowColorFilterValue = 0;
			Drawable shadowDrawable = null; 
			
			if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL || 
				(action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
			{
				// 0xf9ffffff matches the background set in onCreate, so lifting the finger
				// restores the resting overlay.
				windowColorFilterValue = 0xf9ffffff; // reset the window color to the original, as the clip has stopped being moved. 
				shadowDrawable = StreamUtils.getInstance().getDrawableFromKey("mazsdk_shadow_black");
				// as we're about to reset the drawable for the shadow to shadow_black, reset the padding.
				mShadowPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, getResources().getDisplayMetrics());
			}
			else if((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
			{
				// Do not change the window color and shadow while the arc is being rotated.
				if(mWhatsInProgress != WhatsInProgress.ARC_ROTATE)
				{
					// A lighter 0xc2 alpha overlay and a thin 4 dp dashed frame are used during
					// any move that does not rotate the arc.
					windowColorFilterValue = 0xc2ffffff;
					mShadowPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
					shadowDrawable = StreamUtils.getInstance().getDrawableFromKey("mazsdk_dashedstrokebackground");
				}
			}

			if(windowColorFilterValue != 0)
			{
				mClipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(windowColorFilterValue));
			}

			if(shadowDrawable != null)
			{
				// only replace the shadow drawable if it differs from the current one
				if(shadowDrawable != mClipShadowView.getBackground())
				{
					// UpdateClipShadowParams reapplies the padding just changed, so the frame's
					// size follows the drawable swap.
					mClipShadowView.setBackgroundDrawable(shadowDrawable);
					UpdateClipShadowParams();
				}
			}
			
			switch(action & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN: 
				{
					// ClipMe show/hide code
					View helpView = findViewWithTag("cliphelp");
					// Any touch hides both help bubbles. The clip help is shown again only by a
					// long press.
					if(helpView != null && helpView.getVisibility() != View.INVISIBLE)
					{
						helpView.setVisibility(View.INVISIBLE);
					}				
					helpView = findViewWithTag("clip_arc_help");
					if(helpView != null && helpView.getVisibility() != View.INVISIBLE)
					{
						helpView.setVisibility(View.INVISIBLE);
					}
					
					final int x = (int) ev.getX();
					final int y = (int) ev.getY();

					mLastTouchX = x;
					mLastTouchY = y;
					mFirstTouchX = x;
					mFirstTouchY = y;
					mActivePointerId = ev.getPointerId(0);

					// The same classification as in onInterceptTouchEvent is repeated here,
					// because this method also gets sequences that no child took.
					mWhatsInProgress = WhatsInProgress.UNKNOWN;
					mIsFirstTouchInsideClipView = false;
					mIsFirstTouchInsideClipHotspotView = false;

					Rect r = mClipDialog.getSharingArcBounds();
					// a touch inside the sharing arc starts an arc rotation
					if(r.contains(x, y))
					{
						// A touch on the arc skips the inside and hotspot tests.
						mWhatsInProgress = WhatsInProgress.ARC_ROTATE;
					}
					else
					{
						if(mClipView.getTop() <= y && mClipView.getBottom() >= y && mClipView.getLeft() <= x && mClipView.getRight() >= x)
						{
							mIsFirstTouchInsideClipView = true;
							mIsFirstTouchInsideClipHotspotView = true;
						}
						else if(mClipView.getTop() <= y + kEdgeDragThreshold && mClipView.getBottom() >= y - kEdgeDragThreshold && mClipView.getLeft() <= x + kEdgeDragThreshold && mClipView.getRight() >= x - kEdgeDragThreshold)
						{
							mIsFirstTouchInsideClipHotspotView = true;
						}
					}
					break;
				}

				case MotionEvent.ACTION_MOVE: 
				{
					// Coordinates come from the active pointer, so a second finger does not move
					// the clip.
					final int pointerIndex = ev.findPointerIndex(mActivePointerId);
					final int x = (int) ev.getX(pointerIndex);
					final int y = (int) ev.getY(pointerIndex);

					// if there is a scale in progress or under recognition, only track the touch position.
					if(mWhatsInProgress == WhatsInProgress.SCALE || mScaleDetector.isInProgress())
					{
						// The last position is still updated, so the first drag delta after a
						// scale starts from here instead of jumping.
						mLastTouchX = x;
						mLastTouchY = y;
						break;
					}

					// dx and dy are whole pixel differences stored as floats. The compound
					// assignments to the int margins below lose nothing.
					float dx = x - mLastTouchX;
					float dy = y - mLastTouchY;

					// if the movement is small enough to still be a scale, let the scale detector see it.
					if(Math.abs(x - mFirstTouchX) < kMoveMayBeScaleThreshold && Math.abs(y - mFirstTouchY) < kMoveMayBeScaleThreshold)
					{
						// Moves within 40 dp of the start are also passed to the scale detector,
						// so a pinch that starts with a small drift is still recognised.
						mScaleDetector.onTouchEvent(ev);
					}

					// Classification uses the first touch, not the current one. Corners are tested
					// first, then left and right, then top and bottom. Example: clip at left 100,
					// top 200 with a 60 px threshold and a start at (130, 240) gives TOPLEFT_MOVE.
					if(mWhatsInProgress == WhatsInProgress.UNKNOWN && mIsFirstTouchInsideClipHotspotView)
					{
						// An edge or corner resize is chosen on the first move with no distance
						// threshold, while a plain move needs kMoveThreshold.
						if(Math.abs(mFirstTouchX - mClipView.getLeft()) <= kEdgeDragThreshold)
						{
							if(Math.abs(mFirstTouchY - mClipView.getTop()) <= kEdgeDragThreshold)
							{
								mWhatsInProgress = WhatsInProgress.TOPLEFT_MOVE;
							}
							else if(Math.abs(mFirstTouchY - mClipView.getBottom()) <= kEdgeDragThreshold)
							{
								mWhatsInProgress = WhatsInProgress.BOTTOMLEFT_MOVE;
							}
							else
							{
								mWhatsInProgress = WhatsInProgress.LEFT_MOVE;
							}
						}
						else if(Math.abs(mFirstTouchX - mClipView.getRight()) <= kEdgeDragThreshold)
						{
							if(Math.abs(mFirstTouchY - mClipView.getTop()) <= kEdgeDragThreshold)
							{
								mWhatsInProgress = WhatsInProgress.TOPRIGHT_MOVE;
							}
							else if(Math.abs(mFirstTouchY - mClipView.getBottom()) <= kEdgeDragThreshold)
							{
								mWhatsInProgress = WhatsInProgress.BOTTOMRIGHT_MOVE;
							}
							else
							{
								mWhatsInProgress = WhatsInProgress.RIGHT_MOVE;
							}
						}
						else if(Math.abs(mFirstTouchY - mClipView.getTop()) <= kEdgeDragThreshold)
						{
							mWhatsInProgress = WhatsInProgress.TOP_MOVE;
						}
						else if(Math.abs(mFirstTouchY - mClipView.getBottom()) <= kEdgeDragThreshold)
						{
							mWhatsInProgress = WhatsInProgress.BOTTOM_MOVE;
						}
						
						// if touch is inside clip view, and the resize operation hasn't been detected and the movement threshold has been crossed
						else if(mIsFirstTouchInsideClipView && (Math.abs(mFirstTouchX - x) > kMoveThreshold || Math.abs(mFirstTouchY - y) > kMoveThreshold))
						{
							// Only a touch strictly inside the clip, away from every edge band,
							// can become a move.
							mWhatsInProgress = WhatsInProgress.MOVE;
						}
					}
					
					// Each branch clamps the delta first, then writes it into the params, so size
					// and bounds limits hold after every event.
					if(mWhatsInProgress != WhatsInProgress.UNKNOWN)
					{
						RelativeLayout.LayoutParams params = (LayoutParams) mClipView.getLayoutParams();
						
						switch(mWhatsInProgress)
						{
							case MOVE:
							{
								// The clip is kept inside this layout's own left, right, top and
								// bottom. Example: leftMargin 10, dx -30 and getLeft 0 give dx -10
								// and margin 0.
								if(params.leftMargin + dx < getLeft())
								{
									dx = getLeft() - params.leftMargin;
								}
								if(params.leftMargin + dx + params.width > getRight())
								{
									dx = getRight() - params.leftMargin - params.width;
								}
								if(params.topMargin + dy < getTop())
								{
									dy = getTop() - params.topMargin;
								}
								if(params.topMargin + dy + params.height > getBottom())
								{
									dy = getBottom() - params.topMargin - params.height;
								}
								
								params.leftMargin += dx;
								params.topMargin += dy;
								break;
							}
		
							// Moving the top edge down (dy > 0) shrinks the height. Example:
							// height 150, minimum 100, dy 80 gives dy 50, so the height is 100 and
							// the top moves down 50.
							case TOP_MOVE:
							{
								if(params.height - dy < mMinimumClipHeight)
								{
									dy = (params.height - mMinimumClipHeight);
								}
								
								// we need to now check if the change in height breaks the top limits
								if(params.topMargin + dy < 0)
								{
									// The top may not go above 0. The height clamp comes first, so
									// this clamp can only grow the clip.
									dy = (-params.topMargin);
								}
								
								params.height -= dy;
								params.topMargin += dy;
								break;
							}
		
							case BOTTOM_MOVE:
							{
								// The bottom edge keeps the minimum height and may not pass this
								// layout's bottom.
								if(params.height + dy < mMinimumClipHeight)
								{
									dy = mMinimumClipHeight - params.height;
								}
								
								if(params.topMargin + params.height + dy > getBottom())
								{
									dy = getBottom() - params.topMargin - params.height;
								}
								
								params.height += dy;
								break;
							}
		
							case LEFT_MOVE:
							{
								// The same rule as TOP_MOVE on the horizontal axis, limited by
								// this layout's left.
								if(params.width - dx < mMinimumClipWidth)
								{
									dx = (params.width - mMinimumClipWidth);
								}
								
								// we need to now check if the change in width breaks the left limits
								if(params.leftMargin + dx < getLeft())
								{
									dx = (getLeft() - params.leftMargin);
								}
								
								params.width -= dx;
								params.leftMargin += dx;
								break;
							}
		
							case RIGHT_MOVE:
							{
								// The right edge keeps the minimum width and may not pass this
								// layout's right.
								if(params.width + dx < mMinimumClipWidth)
								{
									dx = mMinimumClipWidth - params.width;
								}
								
								if(params.leftMargin + params.width + dx > getRight())
								{
									dx = getRight() - params.leftMargin - params.width;
								}
								params.width += dx;
								break;
							}
		
							// Combines the TOP_MOVE and LEFT_MOVE clamps, each axis independently.
							case TOPLEFT_MOVE:
							{
								if(params.height - dy < mMinimumClipHeight)
								{
									dy = (params.height - mMinimumClipHeight);
								}
								
								// we need to now check if the change in height breaks the top limits
								if(params.topMargin + dy < 0)
								{
									dy = (-params.topMargin);
								}
								
								if(params.width - dx < mMinimumClipWidth)
								{
									dx = (params.width - mMinimumClipWidth);
								}
								
								// we need to now check if the change in width breaks the left limits
								if(params.leftMargin + dx < getLeft())
								{
									dx = (getLeft() - params.leftMargin);
								}
								params.height -= dy;
								params.topMargin += dy;
								params.width -= dx;
								params.leftMargin += dx;
								break;
							}
		
							// Combines the TOP_MOVE and RIGHT_MOVE clamps.
							case TOPRIGHT_MOVE:
							{
								if(params.height - dy < mMinimumClipHeight)
								{
									dy = (params.height - mMinimumClipHeight);
								}
								// we need to now check if the change in height breaks the top limits
								if(params.topMargin + dy < 0)
								{
									dy = (-params.topMargin);
								}
								
								if(params.width + dx < mMinimumClipWidth)
								{
									dx = (mMinimumClipWidth - params.width);
								}
								
								if(params.leftMargin + params.width + dx > getRight())
								{
									dx = getRight() - params.leftMargin - params.width;
								}
								
								params.height -= dy;
								params.topMargin += dy;
								params.width += dx;
								break;
							}
		
							// Combines the BOTTOM_MOVE and LEFT_MOVE clamps.
							case BOTTOMLEFT_MOVE:
							{
								if(params.height + dy < mMinimumClipHeight)
								{
									dy = (mMinimumClipHeight - params.height);
								}
								
								if(params.topMargin + params.height + dy > getBottom())
								{
									dy = getBottom() - params.topMargin - params.height;
								}
								
								if(params.width - dx < mMinimumClipWidth)
								{
									dx = (params.width - mMinimumClipWidth);
								}
								
								// we need to now check if the change in width breaks the left limits
								if(params.leftMargin + dx < getLeft())
								{
									dx = (getLeft() - params.leftMargin);
								}
								
								params.height += dy;
								params.width -= dx;
								params.leftMargin += dx;
								break;
							}
		
							// Combines the BOTTOM_MOVE and RIGHT_MOVE clamps.
							case BOTTOMRIGHT_MOVE:
							{
								if(params.height + dy < mMinimumClipHeight)
								{
									dy = (mMinimumClipHeight - params.height);
								}
								
								if(params.topMargin + params.height + dy > getBottom())
								{
									dy = getBottom() - params.topMargin - params.height;
								}
								
								if(params.width + dx < mMinimumClipWidth)
								{
									dx = (mMinimumClipWidth - params.width);
								}
								
								if(params.leftMargin + params.width + dx > getRight())
								{
									dx = getRight() - params.leftMargin - params.width;
								}
								
								params.height += dy;
								params.width += dx;
								break;
							}
						}
						
						// The arc is hidden while the clip changes and shown again with a new
						// position on ACTION_UP or ACTION_CANCEL.
						mClipDialog.clearArc();
						mClipView.setLayoutParams(params);
						
						// The shadow follows the new clip rectangle straight away, using the
						// current padding.
						UpdateClipShadowParams();
						
						mClipView.getParent().requestLayout();
					}
					
					// Updated on every move, even while undecided, so deltas always run from the
					// previous event.
					mLastTouchX = x;
					mLastTouchY = y;
					
					break;
				}
				
				case MotionEvent.ACTION_CANCEL: 
				{
					mActivePointerId = MotionEvent.INVALID_POINTER_ID;
					// The arc comes back only after a clip-changing gesture (scale, move or
					// resize). Taps and arc gestures leave it as it was.
					if(mWhatsInProgress != WhatsInProgress.ARC_ROTATE && mWhatsInProgress != WhatsInProgress.ARC_FLING && mWhatsInProgress != WhatsInProgress.UNKNOWN)
					{
						mClipDialog.showSharingArc(true, false, true);
					}
					// Unlike ACTION_UP, cancel resets the gesture at once. After ACTION_UP the
					// value stays until the next ACTION_DOWN.
					mWhatsInProgress = WhatsInProgress.UNKNOWN;
					break;
				}

				case MotionEvent.ACTION_UP: 
				{
					mActivePointerId = MotionEvent.INVALID_POINTER_ID;

					// ClipMe show/hide code - only if we haven't rotated the arc
					if(mWhatsInProgress != WhatsInProgress.ARC_ROTATE && mWhatsInProgress != WhatsInProgress.ARC_FLING && mWhatsInProgress != WhatsInProgress.UNKNOWN)
					{
						mClipDialog.showSharingArc(true, false, true);
					}
					
					break;
				}

				case MotionEvent.ACTION_POINTER_UP: 
				{
					// The index of the finger that lifted is decoded from the action bits.
					final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					final int pointerId = ev.getPointerId(pointerIndex);

					if(pointerId == mActivePointerId)
					{
						// This was our active pointer going up. Choose a new active pointer and adjust accordingly.
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

						// The other of the first two pointers takes over, and the last touch moves
						// to it so the next delta does not jump. Example: if index 0 lifts, index
						// 1 becomes active.
						mLastTouchX = (int) ev.getX(newPointerIndex);
						mLastTouchY = (int) ev.getY(newPointerIndex);
						mActivePointerId = ev.getPointerId(newPointerIndex);
					}
					break;
				}
			}

			return true;
		}
		
		/**
		 * Keeps the rule that the shadow equals the clip grown by mShadowPadding on each side.
		 * Example: a clip at (100, 50), 200 x 350, with 8 px padding gives a shadow at (92, 42),
		 * 216 x 366.
		 */
		private void UpdateClipShadowParams()
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mClipView.getLayoutParams();
			RelativeLayout.LayoutParams shadowParams = (RelativeLayout.LayoutParams) mClipShadowView.getLayoutParams();
			
			shadowParams.leftMargin = params.leftMargin - mShadowPadding;
			shadowParams.topMargin = params.topMargin - mShadowPadding;
			shadowParams.width = params.width + 2 * mShadowPadding;
			shadowParams.height = params.height + 2 * mShadowPadding;
			
			mClipShadowView.setLayoutParams(shadowParams);
			mClipShadowView.requestLayout();
		}
		
		/**
		 * Sets a 200 dp square in the middle of this layout, which needs the layout's size.
		 * Example: width 1080 with a 400 px square gives leftMargin 340.
		 */
		public void makeClipCentered()
		{
	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mClipView.getLayoutParams();
	    	
	    	params.leftMargin = (getWidth() - kCenterViewWidth) / 2;
			params.topMargin = (getHeight() - kCenterViewHeight) / 2;
			params.width = kCenterViewWidth;
			params.height = kCenterViewHeight;
			
			mClipView.setLayoutParams(params);
			UpdateClipShadowParams();
			mClipView.requestLayout();
		}
		
		/**
		 * Makes the clip match this layout exactly. onSaveInstanceState and onDoubleTap detect
		 * full-window by that same equality.
		 */
		public void makeClipFullScreen()
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mClipView.getLayoutParams();
			params.leftMargin = 0; 
			params.topMargin = 0;
			params.width = getWidth();
			params.height = getHeight();
			
			mClipView.setLayoutParams(params);
			UpdateClipShadowParams();
			mClipView.getParent().requestLayout();
		}		

		private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener
		{
			@Override
			public boolean onSingleTapUp(MotionEvent ev) 
			{
				// A tap outside the clip and its edge band closes the activity. A tap inside does
				// nothing.
				if(mIsFirstTouchInsideClipHotspotView == false)
				{
					mClipDialog.finish();
					return true;
				}
				return false;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				return false;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent ev)
			{
				// A double tap on the clip switches between full-window and the centred square,
				// testing full-window by the params matching the parent's size.
				if(mIsFirstTouchInsideClipHotspotView == true)
				{
					CustomRelativeLayout parent = (CustomRelativeLayout) mClipView.getParent();
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mClipView.getLayoutParams();
					if(params.width == parent.getWidth() && params.height == parent.getHeight())
					{
						parent.makeClipCentered();
					}
					else
					{
						parent.makeClipFullScreen();
					}
					return true;
				}
				
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e)
			{
				// A long press shows the help only while no gesture has been chosen, so holding
				// still on the clip brings it up.
				if(mIsFirstTouchInsideClipHotspotView == true && mWhatsInProgress == WhatsInProgress.UNKNOWN)
				{
					// ClipMe show/hide code
					mClipDialog.showClipHelp();					
				}
			}
		}

		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener 
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector) 
			{
				// Setting SCALE stops drag and resize classification for the rest of the sequence.
				mWhatsInProgress = WhatsInProgress.SCALE;

				// Growth is the change in pixel span between the two fingers on each axis, added
				// straight to the size rather than used as a ratio.
				float scaleFactorX = Math.abs(detector.getCurrentSpanX()) - Math.abs(detector.getPreviousSpanX());
				float scaleFactorY = Math.abs(detector.getCurrentSpanY()) - Math.abs(detector.getPreviousSpanY());

				if(scaleFactorX != 0 || scaleFactorY != 0)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mClipView.getLayoutParams();

					// always increment in a multiple of 2
					int newWidth = ((int) (params.width + scaleFactorX));
					// Odd sizes are rounded up. When the current size is even, the change stays
					// even and the half applied to each side is whole. Example: width 300 with +15
					// gives 315, rounded to 316.
					if(newWidth % 2 != 0)
					{
						newWidth++;
					}
					int newHeight = ((int) (params.height + scaleFactorY));
					if(newHeight % 2 != 0)
					{
						newHeight++;
					}
					
					View parent = (View) mClipView.getParent();
					// Each dimension is clamped between the minimum and the parent's size.
					newWidth = Math.min(parent.getWidth(), Math.max(newWidth, mMinimumClipWidth));
					newHeight = Math.min(parent.getHeight(), Math.max(newHeight, mMinimumClipHeight));
					
					// The clip grows evenly around its centre, then is pushed back inside the
					// parent. Example: left 200 and width 300 going to 316 gives left 192.
					params.leftMargin -= (newWidth - params.width) / 2;
					params.width = newWidth;
					
					if(params.leftMargin < 0)
					{
						params.leftMargin = 0;
					}

					if(params.leftMargin + newWidth > parent.getWidth())
					{
						params.leftMargin = parent.getWidth() - newWidth;
					}
					
					params.topMargin -= (newHeight - params.height) / 2;
					params.height = newHeight;

					if(params.topMargin < 0)
					{
						params.topMargin = 0;
					}

					if(params.topMargin + newHeight > parent.getHeight())
					{
						params.topMargin = parent.getHeight() - newHeight;
					}
					
					// The arc is hidden while scaling and comes back on ACTION_UP or
					// ACTION_CANCEL.
					mClipDialog.clearArc();
					mClipView.setLayoutParams(params);
					UpdateClipShadowParams();
					mClipView.getParent().requestLayout();
				}

				// Returning true makes the detector take this event's span as the next previous
				// span, so each call sees only the latest change.
				return true;
			}
		}
	}	

	/**
	 * Centres the help text over the clip using the text's last measured size, requests a layout,
	 * and starts the scale animation after that layout pass.
	 */
	public void showClipHelp()
	{
		View clipView = getWindow().getDecorView().findViewWithTag("clipview");
		View helpTextView = getWindow().getDecorView().findViewWithTag("cliphelp");
		
		RelativeLayout.LayoutParams clipViewParams = (RelativeLayout.LayoutParams) clipView.getLayoutParams();
		if(clipViewParams != null)
		{
			int clipW = clipViewParams.width;
			int clipH = clipViewParams.height;
			
			// Nothing is positioned while the clip has a zero width or height in its params.
			if(clipW != 0 && clipH != 0)
			{
				RelativeLayout.LayoutParams helpTextParams = (RelativeLayout.LayoutParams) helpTextView.getLayoutParams();
				// Example: a clip at (100, 50), 200 x 350, with a 120 x 40 help view gives margins
				// 140 and 205.
				helpTextParams.setMargins(clipViewParams.leftMargin + (clipW - helpTextView.getMeasuredWidth()) / 2, clipViewParams.topMargin + (clipH - helpTextView.getMeasuredHeight()) / 2, 0, 0);
				helpTextView.setLayoutParams(helpTextParams);
				helpTextView.getParent().requestLayout();
				
				final View finalView = helpTextView;
				
				helpTextView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						// The listener removes itself, so the animation starts only once per call.
						finalView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						
						CustomScaleAnimation anim = new CustomScaleAnimation(finalView, 0, false);
						finalView.startAnimation(anim);
					}
				});
			}
		}
	}
}
