/*
 * Shows one clip enlarged in a "selected mode" and lets the user pinch, rotate, drag and tap it,
 * then animates it back to its place in the stream. init picks the best bitmap it has at once
 * (memory cache, the overlay's bitmap or a placeholder) and shows it through updateSelectedParams,
 * updateTransformationParams and changeMatrix. A background thread then loads the larger
 * disk-cached image and swaps it in the same way. mLockObject guards the flags shared by the UI
 * thread and that thread: a touch sequence or a running parameter update makes the thread wait,
 * and mIsActivityStopping stops late work. finishSelectedMode hands the bitmap and on-screen
 * bounds to the overlay view, resets this view and starts the closing animation.
 */
package com.zalnolin.mazsdk;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.util.List;

/**
 * Every display change goes through one matrix: scale by mScaleFactor, rotate about the scaled
 * image centre, then translate so that centre lands on mFocus.
 */
class SelectedClipImageView extends ImageView{

	private static final String LOG_TAG = "SelectedClipImageView";
	
	/**
	 * Guards mIsActivityStopping, mEventsAreGettingProcessed, mUpdateParamsInProgress and the
	 * storing and recycling of mActualImageBmp across the UI thread and the fetch thread; notify
	 * calls wake a fetch thread blocked in waitForEventProcessAndUpdateParams.
	 */
	private Object mLockObject  = new Object();
	
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	
	/**
	 * Interrupted when a new fetch starts, when the selection finishes and when the activity
	 * stops; the running thread treats an interrupt as "result no longer wanted".
	 */
	private Thread mFetchActualImageThread = null;
	private boolean mIsActivityStopping = false;
	/**
	 * Radius from init, in screen pixels; updateSelectedParams divides it by the display scale
	 * into mFinishClipRadius (bitmap pixels), and finishSelectedMode multiplies that by
	 * mScaleFactor again.
	 */
	private float mBaseClipRadius = 0;
	private float mFinishClipRadius = 0;
		
	private ImageOverlayView mImgOverlayView = null;
	private StreamImageView mStreamImageView = null;
	
	private SelectedClipContainerView mSelectedImgContainerView = null;
	
	/**
	 * Rounded bitmap currently displayed; mImageWidth and mImageHeight are its unscaled pixel
	 * size, which every matrix and bounds calculation multiplies by mScaleFactor.
	 */
	private Bitmap mImageBitmap;
	private int mImageWidth;
	private int mImageHeight;
	private String mImageUrl = null;
	private ClipMetaData mClipMetaData = null;
	/**
	 * Full size of the actual image; it caps zooming (max scale) and converts the finishing scale
	 * when a smaller bitmap is shown.
	 */
	private Point mActualImgWidthHeight = null;
	private Bitmap mActualImageBmp = null;
	/**
	 * Bounds in which the selection first appears; later bitmaps and the shrink-to-close check are
	 * measured against them.
	 */
	private Rect mSelectedImgBounds = null;
	
	/**
	 * mFocus is the screen point where the image centre is drawn; mBaseFocus is that point from
	 * the first update, the target when returning to default size.
	 */
	private PointF mBaseFocus;
	private PointF mFocus;
	private boolean mBaseFocusRotationInitialized = false;
	private float mBaseRotation = 0f;
	/**
	 * mBaseScaleFactor fits the current bitmap into mSelectedImgBounds, mMaxScaleFactor shows it
	 * at actual image size; mScaleFactor is the live value, clamped above by the max.
	 */
	private float mBaseScaleFactor = 1.0f;
	private float mRotationDegrees = 0.f;
    private float mScaleFactor = 1.f;
    private float mMaxScaleFactor = 0f;
    private float mScaleFactorOnActionDown = 1.0f;
    private PointF mFocusOnActionDown = null;
    private Matrix mMatrix = new Matrix();
    
    private ScaleGestureDetector mScaleDetector;
    private MTRotateGestureDetector mRotateDetector;
    private MTMoveGestureDetector mMoveDetector;
    private GestureDetector mTapDetector;
    private VelocityTracker mVelocityTracker = null;
    private int mMinimumFlingVelocity;
    private int mMaximumFlingVelocity;
    
    /**
     * Set by the gesture listeners while the detectors process an event and cleared on ACTION_MOVE
     * after the matrix has been applied.
     */
    private boolean mScalingChange = false;;
    private boolean mRotationChange = false;;
    private boolean mMoveChange = false;;
    private boolean mFlickStarted = false;
    
    /**
     * Becomes true once a MOVE applied a transformation in the current down/up sequence; ACTION_UP
     * uses it to choose between snap-back/close logic and the fling check.
     */
    private boolean mInitiatedTransformations = false;
    private boolean mEventsAreGettingProcessed = false;
    private boolean mUpdateParamsInProgress = false;
    
    private boolean mSelectedModeStarted = false;
    private boolean mFinishSelectedModeStarted = false;
    
    /**
     * True while a tap-driven resize animation runs, so ACTION_UP does not also snap or close.
     */
    private boolean mImgSizingOnTapInProgress = false;
    
    /**
     * Set on ACTION_DOWN when the touch lands in the share text container (with slop);
     * mShouldPassShareTextEvent marks touches inside its scroll or image child, which are returned
     * as unhandled so they reach those views.
     */
    private boolean mShareTextContainerEvent = false;
    private boolean mProcessingInDownUpSeq = false;
    private boolean mShouldPassShareTextEvent = false;
    
    /**
     * Distances converted from dp to pixels; at density 2.0 the moving threshold is 40 px and the
     * scrolling threshold 80 px.
     */
    private final float kFlickDeltaWhileMoving = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getContext().getResources().getDisplayMetrics());
    private final float kFlickDeltaWhileScrolling = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics());
    private final float kFlickDeltaForSmallerDimension = kFlickDeltaWhileMoving;
    
    private final float kTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private final float kClickOutsideThreshold = kTouchSlop;

    
	public SelectedClipImageView(Context context) {
		super(context);		
	}
	
	public SelectedClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectedClipImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setSourceImageView(StreamImageView sourceImageView){
		mStreamImageView = sourceImageView;
	}
	
	/**
	 * Selected bounds are the actual image size fitted to the root size by StreamUtils, placed at
	 * toTopLeft. The first bitmap comes from the largest memory-cached copy, else the overlay's
	 * bitmap at its current scale, else a placeholder; the disk fetch starts here only when a
	 * cached copy was found. Gesture detectors are created after the first update.
	 */
	public void init(SelectedClipContainerView container, StreamImageView sourceImageView, ClipMetaData clipMetaData, Point toTopLeft, float finishClipRadius){
		mBaseClipRadius = finishClipRadius;
		StreamActivity streamActivity = getStreamActivity();
		mImgOverlayView = streamActivity.getImgOverlayView();
		mClipMetaData = clipMetaData;
		
		mSelectedModeStarted = true;
		mFinishSelectedModeStarted = false;
		
		mStreamImageView = sourceImageView;
		mIsActivityStopping = false;
		// The container is kept from the first init; later calls do not replace it.
		if(mSelectedImgContainerView == null){
			mSelectedImgContainerView = container;
		}
		
		mActualImgWidthHeight = streamActivity.getActualImageWidthHeight(clipMetaData);
		// A separate Point is passed because the StreamUtils call writes the fitted size back into
		// it, while mActualImgWidthHeight must keep the actual size.
		Point clipWidthHeight = new Point(mActualImgWidthHeight.x, mActualImgWidthHeight.y);
		Point rootWidthHeight = streamActivity.getRootWidthHeight();
		StreamUtils.getInstance().getSelectedClipWidthHeightForActual(rootWidthHeight, clipWidthHeight);
		Rect bounds = new Rect(toTopLeft.x, toTopLeft.y, toTopLeft.x + clipWidthHeight.x, toTopLeft.y + clipWidthHeight.y);
		mSelectedImgBounds = new Rect(bounds);
		
		mImageUrl = clipMetaData.s3_url;
		List<Bitmap> bmpList = MemoryCacheUtil.findCachedBitmapsForImageUri(mImageUrl, mImageLoader.getMemoryCache());
		Bitmap bmp = null;
		int maxWidth = bounds.width();
		int maxHeight = bounds.height();
		// Keeps the bitmap strictly larger in both dimensions than the best so far; with cached
		// 200x100 then 150x300 the first stays, as 150 is not wider. Without cached bitmaps
		// maxWidth and maxHeight stay at the bounds size for the placeholder.
		if(bmpList != null && bmpList.size() > 0){
			maxWidth = 0;
			maxHeight = 0;
			for(int i=0;i<bmpList.size();i++){
				Bitmap currBmp = bmpList.get(i);
				int width = currBmp.getWidth();
				int height = currBmp.getHeight();
				if(width > maxWidth && height > maxHeight){
					maxWidth = width;
					maxHeight = height;
					bmp = currBmp;
				}
			}
		}
		Bitmap copyBmp = null;
		if(bmp == null){
			copyBmp = mImgOverlayView.getImageBitmap();
			if(copyBmp == null){
				copyBmp = StreamUtils.getInstance().getStreamPlaceholderImage(maxWidth, maxHeight);
			}
			else{
				// Scaling by the overlay's factor gives the bitmap the pixel size the overlay is
				// drawing; 300x200 at factor 1.5 becomes 450x300.
				float scaleFactor = mImgOverlayView.getScalingFactor();
				if(scaleFactor != 1){
					int width = (int) (copyBmp.getWidth() * scaleFactor);
					int height = (int) (copyBmp.getHeight() * scaleFactor);
					Point newWidthHeight = new Point(width, height);
					copyBmp = StreamUtils.getInstance().createScaledBitmap(copyBmp, newWidthHeight, true);
				}
			}
		}
		else{
			// Works on a copy rather than the cached instance, since the displayed bitmap is
			// recycled when later replaced.
			copyBmp = StreamUtils.getInstance().getBitmapCopy(bmp, false);
			fetchActualImage(false);
		}
		
		// With no bitmap the selection ends here; finishing starts from the centre of the bounds.
		if(copyBmp == null){
			mFocus = new PointF(bounds.centerX(), bounds.centerY());
			finishSelectedMode();
			return;
		}
		// Rotation is zeroed before the first update so mBaseRotation is captured as 0.
		mRotationDegrees = 0.f;
		updateSelectedParams(bounds, copyBmp, false, false);

		//create the gesture detectors
		mScaleDetector = new ScaleGestureDetector(getContext().getApplicationContext(), new ScaleListener());
		mRotateDetector = new MTRotateGestureDetector(getContext().getApplicationContext(), new RotateListener());
		mMoveDetector = new MTMoveGestureDetector(getContext().getApplicationContext(), new MoveListener());
		mTapDetector = new GestureDetector(getContext().getApplicationContext(), new TapGestureListener());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}
	
	/**
	 * Blocks the fetch thread while a touch sequence (DOWN to UP/CANCEL) or a parameter update
	 * runs, so the actual image is not swapped in mid-gesture; woken by
	 * eventHandlingCleanupOnUpCancel and updateTransformationParams. Returns false when
	 * interrupted, and the caller then applies nothing.
	 */
	private boolean waitForEventProcessAndUpdateParams(){
		CommonLogger.stagingLog(LOG_TAG, "FetchActual request lock for events/updateParams");
		synchronized (mLockObject) {
			CommonLogger.stagingLog(LOG_TAG, "lock acquired for events/updateParams");
			while(mEventsAreGettingProcessed || mUpdateParamsInProgress){
				try {
					mLockObject.wait();
				} catch (InterruptedException e) {
					CommonLogger.logError(LOG_TAG, "waiting for actual image placement");
					return false;
				}
			}
		}
		CommonLogger.stagingLog(LOG_TAG, "lock released for events/updateParams");
		return true;
	}
	
	/**
	 * Replaces any running fetch. The thread reads the image from the disk cache, or asks for a
	 * reload and stops; stores it in mActualImageBmp under the lock, waits for touches and updates
	 * to end, scales the bounds to the current zoom and calls updateSelectedParams. retry makes
	 * that update apply without delay.
	 */
	private void fetchActualImage(final boolean retry){
		if(mFetchActualImageThread != null && mFetchActualImageThread.isAlive()){
			mFetchActualImageThread.interrupt();
		}
		mFetchActualImageThread = null;
		mFetchActualImageThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Once the actual bitmap is held, retries skip the disk and only recompute the
				// bounds for the present zoom.
				if(mActualImageBmp == null){
					File imgFile = DiscCacheUtil.findInCache(mImageUrl, mImageLoader.getDiscCache());
					// Not on disk: a reload is requested, and its completion calls
					// fetchActualImage(true), which then finds the file.
					if(imgFile == null){
						//call reload
						synchronized (mLockObject) {
							CommonLogger.stagingLog(LOG_TAG, "FetchActual lock acquired for activity/thread interrupt");
							if(mIsActivityStopping){
								return;
							}
						}
						if(mSelectedModeStarted && !mFinishSelectedModeStarted){
							removeImgFromCacheAndReload(mImageUrl);
						}
						return;
					}
					Bitmap bmp = StreamUtils.getInstance().getBitmapFromFile(imgFile);
					if(bmp == null){
						return;
					}
					else{
						// An interrupted fetch belongs to a finished or replaced selection, whose
						// cleanup may have run already, so its bitmap is dropped.
						synchronized (mLockObject) {
							if(Thread.currentThread().isInterrupted()){
								StreamUtils.getInstance().recycleBitmap(bmp);
								return;
							}
							mActualImageBmp = bmp;
						}
					}
				}
				// Copied so scaling never alters mSelectedImgBounds.
				Rect newBounds = new Rect(mSelectedImgBounds.left, mSelectedImgBounds.top, mSelectedImgBounds.right, mSelectedImgBounds.bottom);
				if(waitForEventProcessAndUpdateParams()){
					//if scale changes the selection clip bounds scales...
					if(mScaleFactor != mBaseScaleFactor){
						float changeInScale = (mScaleFactor) / (mBaseScaleFactor);
						Matrix matrix = new Matrix();
						matrix.postScale(changeInScale, changeInScale);
						RectF transformedRect = new RectF(newBounds.left, newBounds.top, newBounds.right, newBounds.bottom);
						matrix.mapRect(transformedRect);
						newBounds.left = (int)transformedRect.left;
						newBounds.top = (int)transformedRect.top;
						newBounds.right = (int)transformedRect.right;
						newBounds.bottom = (int)transformedRect.bottom;
					}
					CommonLogger.stagingLog(LOG_TAG, "FetchActual request lock for activity/thread interrupt");
					synchronized (mLockObject) {
						CommonLogger.stagingLog(LOG_TAG, "FetchActual lock acquired for activity/thread interrupt");
						if(mIsActivityStopping){
							return;
						}
						// Still under the lock, so cleanup cannot recycle the bitmap while it is
						// copied; an interrupted fetch belongs to a finished selection.
						if(mSelectedModeStarted && !mFinishSelectedModeStarted && !Thread.currentThread().isInterrupted()){
							// Runs updateSelectedParams on this thread; with updatingActualImg
							// true it posts the view changes back to the UI thread.
							updateSelectedParams(newBounds, mActualImageBmp, true, retry);
						}
					}
					CommonLogger.stagingLog(LOG_TAG, "FetchActual lock released for activity/thread interrupt");
				}
			}
		});
		mFetchActualImageThread.start();
	}
	
	private StreamActivity getStreamActivity(){
		return ((StreamActivity)getContext());
	}
	
	/**
	 * Posted to the UI thread: drops the memory-cache entry and reloads the image at the selected
	 * bounds size with memory and disk caching; completion restarts the fetch with retry true.
	 * Failure and cancel leave the current bitmap shown.
	 */
	private void removeImgFromCacheAndReload(final String imgUrl){
		post(new Runnable() {
			
			@Override
			public void run() {
				synchronized (mLockObject) {
					CommonLogger.stagingLog(LOG_TAG, "FetchActual lock acquired for activity/thread interrupt");
					if(mIsActivityStopping){
						return;
					}
				}
				// Ignores a reload requested for a selection that has since ended or now shows
				// another URL.
				if(!mSelectedModeStarted || mFinishSelectedModeStarted || !imgUrl.equals(mImageUrl)){
					return;
				}
				MemoryCacheUtil.removeFromCache(mImageUrl, mImageLoader.getMemoryCache());
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
				ImageLoader.getInstance().loadImage(mImageUrl, new ImageSize(mSelectedImgBounds.width(), mSelectedImgBounds.height()), options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if(loadedImage != null){
							fetchActualImage(true);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Computes three scales for the bitmap: maxScale shows it at actual size, scale fits bounds
	 * (capped by maxScale), baseScale fits the original selected bounds. Actual 1000x800, bitmap
	 * 500x400 and bounds 800x640 give maxScale 2 and scale 1.6. Radii are divided by scale so
	 * corners keep their on-screen size: 16 px becomes 10 bitmap px.
	 */
	private void updateSelectedParams(Rect bounds, Bitmap imgBmp, boolean updatingActualImg, boolean retryUpdating){
		int width = imgBmp.getWidth();
		int height = imgBmp.getHeight();
		float maxScale = Math.min(mActualImgWidthHeight.x/(float)width, mActualImgWidthHeight.y/(float)height);
		float scale = Math.min(maxScale, Math.min(bounds.width()/(float)width, bounds.height()/(float)height));
		float baseScale = Math.min(maxScale, Math.min(mSelectedImgBounds.width()/(float)width, mSelectedImgBounds.height()/(float)height));
		float finishClipRadius = mBaseClipRadius / scale;
		float clipRadius = getStreamActivity().getClipRoundingRadius() / scale;
		
		Bitmap copyImgBmp = imgBmp;
		// mActualImageBmp stays held for retries and is recycled in cleanup, while the displayed
		// bitmap is recycled when replaced, so the actual image is copied first.
		if(updatingActualImg){
			copyImgBmp = StreamUtils.getInstance().getBitmapCopy(imgBmp, false);
		}
		Bitmap roundedBmp = StreamUtils.getInstance().getRoundedCornerBitmap(copyImgBmp, clipRadius, clipRadius);
		
		// The center of bounds becomes the focus, which is the image center.
		Point center = new Point((int)(bounds.left + bounds.width()/2f), (int)(bounds.top + bounds.height()/2f));
		
		// No rounded bitmap ends the selection; from the fetch thread that has to be posted to the
		// UI thread.
		if(roundedBmp == null){
			//some error
			if(updatingActualImg){
				post(new Runnable() {
					
					@Override
					public void run() {
						finishSelectedMode();
					}
				});
			}
			else{
				finishSelectedMode();
			}
		}
		else{
			if(updatingActualImg){
				// Delay is 300 ms when the fit reaches actual size and 800 ms otherwise (100 or
				// 500 plus 200); a retry applies at once.
				int baseDelay = 100;
				if(maxScale == scale){
					baseDelay = 100;
				}
				else{
					baseDelay = 500;
				}
				baseDelay += 200;
				long delay = baseDelay;
				if(retryUpdating){
					delay = 0;
				}
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						CommonLogger.stagingLog(LOG_TAG, "updateSelectedParams:run request lock for activity/thread interrupt");
						// Checked again after the delay because the selection may have ended or
						// the activity stopped in the meantime.
						if(!mFinishSelectedModeStarted && mSelectedModeStarted){
							boolean shouldCallUpdate = true;
							synchronized (mLockObject) {
								CommonLogger.stagingLog(LOG_TAG, "updateSelectedParams:run acquired lock for activity/thread interrupt");
								if(mIsActivityStopping){
									shouldCallUpdate = false;
								}
							}
							CommonLogger.stagingLog(LOG_TAG, "updateSelectedParams:run released lock for activity/thread interrupt");
							if(shouldCallUpdate){
								updateTransformationParams(width, height, maxScale, baseScale, scale, finishClipRadius, roundedBmp, center, true);
							}
						}
					}
				}, delay);
			}
			else{
				updateTransformationParams(width, height, maxScale, baseScale, scale, finishClipRadius, roundedBmp, center, false);
			}
		}
	}
	
	/**
	 * Sets the stop flag under the lock so the fetch thread and posted runnables drop their work,
	 * then interrupts the thread and frees the actual bitmap.
	 */
	public void onActivityStopping(){
		synchronized (mLockObject) {
			mIsActivityStopping = true;
		}
		if(mFetchActualImageThread != null){
			mFetchActualImageThread.interrupt();
		}
		mFetchActualImageThread = null;
		cleanup();
	}
	
	/**
	 * Recycling under the lock keeps it from overlapping the fetch thread's copy of
	 * mActualImageBmp, which happens under the same lock.
	 */
	private void cleanup(){
		synchronized (mLockObject) {
			StreamUtils.getInstance().recycleBitmap(mActualImageBmp);
			mImageBitmap = null;
			mActualImageBmp = null;
		}
	}
	
	/**
	 * Applies a new bitmap and scales. For an actual-image update the zoom change is compared as
	 * whole percents; if the user zoomed since the bounds were computed the fetch restarts.
	 * Example: 1.6/0.8 gives 200 and 1.2/0.8 gives 150, so it refetches.
	 */
	private void updateTransformationParams(int imgWidth, int imgHeight, float maxScale, float baseScale, float scaleFactor, float finishClipRadius, Bitmap imgBmp, Point center, boolean updatingWithActualImg){
		if(!mSelectedModeStarted || mFinishSelectedModeStarted){
			return;
		}
		if(updatingWithActualImg){
			int changeOfScale = (int)(100 * scaleFactor / baseScale);
			int scaleChangeAfterEventProcessing = (int)(100 * mScaleFactor / mBaseScaleFactor);
			if(changeOfScale != scaleChangeAfterEventProcessing){
				fetchActualImage(true);
				return;
			}
		}
		CommonLogger.stagingLog(LOG_TAG, "updateParams request lock for activity stopping");
		//mark the update as in progress so the fetch thread waits for it
		synchronized (mLockObject) {
			CommonLogger.stagingLog(LOG_TAG, "updateParams acquired lock for activity stopping");
			if(mIsActivityStopping){
				return;
			}
			// While set, onTouchEvent swallows events and the fetch thread waits until the matrix
			// is applied.
			mUpdateParamsInProgress = true;
		}
		CommonLogger.stagingLog(LOG_TAG, "updateParams released lock for activity stopping");
		
		mImageWidth = imgWidth;
		mImageHeight = imgHeight;
		mMaxScaleFactor = maxScale;
		mScaleFactor = scaleFactor;
		mFinishClipRadius = finishClipRadius;
		// The old bitmap is recycled only after the new drawable is set, so the view never holds a
		// recycled bitmap.
		Bitmap bmpToRecycle = mImageBitmap;
		mImageBitmap = imgBmp;
		setImageDrawable(new BitmapDrawable(getContext().getResources(), mImageBitmap));
		StreamUtils.getInstance().recycleBitmap(bmpToRecycle);
		
		if(!mBaseFocusRotationInitialized){
			mBaseFocusRotationInitialized = true;
			if(mFocus == null){
				mFocus = new PointF(0f, 0f);
			}
			mFocus.x = center.x;
			mFocus.y = center.y;
			mBaseFocus = new PointF(mFocus.x, mFocus.y);
			mBaseRotation = mRotationDegrees;
		}
		// Updated on every call because the base scale depends on the bitmap's pixel size.
		mBaseScaleFactor = baseScale;
		
		changeMatrix();
		CommonLogger.stagingLog(LOG_TAG, "updateParams request lock");
		synchronized (mLockObject) {
			CommonLogger.stagingLog(LOG_TAG, "updateParams acquire lock");
			mUpdateParamsInProgress = false;
			// Wakes a fetch thread waiting in waitForEventProcessAndUpdateParams.
			mLockObject.notify();
		}
		CommonLogger.stagingLog(LOG_TAG, "updateParams released lock");
	}
	
	/**
	 * Image 400x300 at scale 2 with focus (500,400): scaled centre (400,300), translation
	 * (100,100), so the unrotated image spans 100..900 by 100..700.
	 */
	private void transformMatrix(){
		float scaledImageCenterX = (mImageWidth * mScaleFactor) / 2.f;
       	float scaledImageCenterY = (mImageHeight * mScaleFactor) / 2.f;
        mMatrix.reset();
        mMatrix.postScale(mScaleFactor, mScaleFactor);
        mMatrix.postRotate(mRotationDegrees, scaledImageCenterX, scaledImageCenterY);
        mMatrix.postTranslate(mFocus.x - scaledImageCenterX, mFocus.y - scaledImageCenterY);
	}
	
	private void changeMatrix(){
        transformMatrix();
        setImageMatrix(mMatrix);
	}
	
	public float getScalingFactor(){
		return mScaleFactor;
	}
	
	public float getRotationAngle(){
		return mRotationDegrees;
	}
	
	/**
	 * Top-left of the unrotated scaled image, the same translation transformMatrix applies,
	 * truncated to ints.
	 */
	private Point getTranslation(){
		float scaledImageCenterX = (mImageWidth * mScaleFactor) / 2.f;
       	float scaledImageCenterY = (mImageHeight * mScaleFactor) / 2.f;
		return new Point((int)(mFocus.x - scaledImageCenterX), (int)(mFocus.y - scaledImageCenterY));
	}
	
	/**
	 * Clears the selection flags, drawable, actual bitmap and matrix, then tells the container
	 * that finishing started; finishSelectedMode calls it only after the overlay has received
	 * mImageBitmap.
	 */
	private void resetData(){
		mBaseFocusRotationInitialized = false;
		setImageDrawable(new ColorDrawable(0));
		mSelectedModeStarted = false;
		mFinishSelectedModeStarted = false;
		setImageDrawable(null);
		cleanup();
		mMatrix.reset();
		setImageMatrix(mMatrix);
		mSelectedImgContainerView.onSelectedModeFinishingStarted();
	}
	
	/**
	 * Inverse of getTranslation: a top-left translation is turned back into a centre focus using
	 * the new scale; mFocus must already exist.
	 */
	public void setTransformationParams(TransformationParams value){
		mScaleFactor = value.mScaleFactor;
		mRotationDegrees = value.mRotationFactor;
		float scaledImageCenterX = (mImageWidth * mScaleFactor) / 2.f;
       	float scaledImageCenterY = (mImageHeight * mScaleFactor) / 2.f;
       	mFocus.x = value.mTranslationX + scaledImageCenterX;
       	mFocus.y = value.mTranslationY + scaledImageCenterY;
		changeMatrix();
	}
	
	public Bitmap getSelectedImgBitmap(){
		return mImageBitmap;
	}
	
	/**
	 * Ignored when not selected, already finishing or while another stream animation runs.
	 * Computes the current on-screen bounds, gets the clip's place in the stream and a
	 * ten-percent-smaller intermediate, hands bitmap and bounds to the overlay, resets this view
	 * and animates the overlay from here to the stream.
	 */
	public void finishSelectedMode(){
		if(!mSelectedModeStarted || StreamUtils.getInstance().isStreamAnimationOngoing() || mFinishSelectedModeStarted){
			return;
		}
		mFinishSelectedModeStarted = true;
		if(mFetchActualImageThread != null){
			mFetchActualImageThread.interrupt();
		}
		mFetchActualImageThread = null;
		float currentWidth = mImageWidth * mScaleFactor;
	   	float currentHeight = mImageHeight * mScaleFactor;
		float scaledImageCenterX = currentWidth / 2.f;
       	float scaledImageCenterY = currentHeight / 2.f;
		int left = (int)(mFocus.x - scaledImageCenterX);
		int top = (int)(mFocus.y - scaledImageCenterY);
		Rect myImgBounds = new Rect(left, top, (int)currentWidth + left, (int)currentHeight + top);
		
		float scaleFactor = mScaleFactor;
		// When a smaller bitmap is shown the scale is re-expressed against the actual size:
		// 500x400 at 1.6 is 800x640 on screen, which is 0.8 of 1000x800.
		if(mImageWidth != mActualImgWidthHeight.x || mImageHeight != mActualImgWidthHeight.y){
			scaleFactor = Math.min(currentWidth / mActualImgWidthHeight.x, currentHeight / mActualImgWidthHeight.y);
		}

		Point fromTopLeft = new Point(left, top);
		PointF fromScaleAndRotation = new PointF();
		fromScaleAndRotation.x = scaleFactor;
		fromScaleAndRotation.y = mRotationDegrees;
		
		Point toTopLeft = new Point();
		PointF toScaleAndRotation = new PointF();
		Point toWidthHeight = new Point();
		mStreamImageView.getClipInStreamTranslation(toTopLeft, toScaleAndRotation, toWidthHeight, false);
		
		Point tenPercentLessTopLeft = new Point();
		StreamActivity streamActivity = getStreamActivity();
		float tenPercentLessScale = streamActivity.getTenPercentLessTranslation(toScaleAndRotation.x, toTopLeft, toWidthHeight, tenPercentLessTopLeft);
		
		// mFinishClipRadius is in bitmap pixels; times the current scale it becomes the on-screen
		// radius.
		float finishClipRadius = mFinishClipRadius * mScaleFactor;
		mImgOverlayView.initParams(mImageBitmap, myImgBounds, mImageUrl, mActualImgWidthHeight, finishClipRadius);
		
		//reset all data related to this
		resetData();

		//ok now animate the imgOverlayView to desired location
		

		StreamUtils.getInstance().setStreamAnimationOngoing(true);
		streamActivity.animateViewFrom(fromScaleAndRotation.x, tenPercentLessScale, toScaleAndRotation.x,
				fromScaleAndRotation.y, toScaleAndRotation.y, fromTopLeft, tenPercentLessTopLeft, toTopLeft, new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// Only here, after the animation, are the container, stream view and overlay told
				// to finish and the stream view reference released.
				mSelectedImgContainerView.onSelectedModeFinishingEnded();
				mStreamImageView.onFinishingSelectedMode();
				mImgOverlayView.resetData(true);
				mStreamImageView = null;
				StreamUtils.getInstance().setStreamAnimationOngoing(false);
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
	}
	
	/**
	 * Animates from the current scale through a ten-percent-larger overshoot to the base scale,
	 * centred on mBaseFocus and rotating back to mBaseRotation.
	 */
	private void changeToDefaultSize(){
		float fromScale = mScaleFactor;
		Point fromTopLeft = getTranslation();
		Point toTopLeft = new Point();
		StreamActivity streamActivity = getStreamActivity();
		float toScale = streamActivity.getTenPercentMoreTranslation(fromScale, fromTopLeft, new Point(mImageWidth, mImageHeight), toTopLeft);
		float toNextScale = mBaseScaleFactor;
		float baseWidth = mBaseScaleFactor * mImageWidth;
	   	float baseHeight = mBaseScaleFactor * mImageHeight;
	   	Point toNextTopLeft = new Point((int)(mBaseFocus.x - baseWidth/2.f), (int)(mBaseFocus.y - baseHeight/2.f));
	   	StreamUtils.getInstance().setStreamAnimationOngoing(true);
	   	streamActivity.animateViewFrom(this, fromScale, toScale, toNextScale, mRotationDegrees, mBaseRotation, fromTopLeft, toTopLeft, toNextTopLeft, new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				mImgSizingOnTapInProgress = true;
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				mImgSizingOnTapInProgress = false;
				StreamUtils.getInstance().setStreamAnimationOngoing(false);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		}, true);
	}
	
	/**
	 * Animates from base to max scale through an overshoot, then sets the final state right away:
	 * no rotation, scale showing the bitmap at actual size (the same formula as maxScale), focus
	 * back at mBaseFocus.
	 */
	private void changeToZoomedState(){
		float fromScale = mBaseScaleFactor;
		float toNextScale = mMaxScaleFactor;
		Point fromTopLeft = getTranslation();
		float maxWidth = mMaxScaleFactor * mImageWidth;
	   	float maxHeight = mMaxScaleFactor * mImageHeight;
	   	Point toNextTopLeft = new Point((int)(mFocus.x - maxWidth/2.f), (int)(mFocus.y - maxHeight/2.f));
	   	Point toTopLeft = new Point();
	   	StreamActivity streamActivity = getStreamActivity();
	   	float toScale = streamActivity.getTenPercentMoreTranslation(toNextScale, toNextTopLeft, new Point(mImageWidth, mImageHeight), toTopLeft);
	   	StreamUtils.getInstance().setStreamAnimationOngoing(true);
	   	streamActivity.animateViewFrom(this, fromScale, toScale, toNextScale, mRotationDegrees, mBaseRotation, fromTopLeft, toTopLeft, toNextTopLeft, new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				mImgSizingOnTapInProgress = true;
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				mImgSizingOnTapInProgress = false;
				StreamUtils.getInstance().setStreamAnimationOngoing(false);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		}, true);
	   	// Set here too, so a touch sequence that ends before onAnimationStart still skips the
	   	// snap-back logic.
	   	mImgSizingOnTapInProgress = true;
	   	
	   	mRotationDegrees = 0f;
	   	mScaleFactor = Math.min(mActualImgWidthHeight.x/(float)mImageWidth, mActualImgWidthHeight.y/(float)mImageHeight);
	 	Rect rootRect = new Rect();
	 	Point rootOffset = new Point();
	 	getRootView().getGlobalVisibleRect(rootRect, rootOffset);
	 	mFocus.x = mBaseFocus.x;
	   	mFocus.y = mBaseFocus.y;
	   	
	   	changeMatrix();
	}
	
	/**
	 * True when the focus moved more than the moving threshold on either axis since ACTION_DOWN.
	 */
	private boolean shouldCloseOnFlick(){
		float xDiff = Math.abs(mFocusOnActionDown.x - mFocus.x);
		float yDiff = Math.abs(mFocusOnActionDown.y - mFocus.y);
		if(xDiff > kFlickDeltaWhileMoving || yDiff > kFlickDeltaWhileMoving){
			return true;
		}
		return false;
	}
	
	/**
	 * Tests raw screen coordinates against the view's global visible rect, widened by touch slop
	 * when asked; a view with no visible part never matches.
	 */
	private boolean doesEventBelongsToView(MotionEvent event, View view, boolean checkOutsideThreshold){
		Rect bounds = new Rect();
		Point globalOffset = new Point();
		if(view.getGlobalVisibleRect(bounds, globalOffset)){
			float xValue = event.getRawX();
			float yValue = event.getRawY();
			
			RectF floatBounds = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
			if(checkOutsideThreshold){
				floatBounds.left -= kClickOutsideThreshold;
				floatBounds.top -= kClickOutsideThreshold;
				floatBounds.right += kClickOutsideThreshold;
				floatBounds.bottom += kClickOutsideThreshold;
			}
			if(floatBounds.contains(xValue, yValue)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Besides the result, sets mShareTextContainerEvent and mShouldPassShareTextEvent, which
	 * ACTION_MOVE reads for the rest of the sequence.
	 */
	private boolean doesEventBelongsToShareTextView(MotionEvent event){
		LinearLayout shareTextContainer = mSelectedImgContainerView.getShareTextBgView();
		if(doesEventBelongsToView(event, shareTextContainer, true)){
			mShareTextContainerEvent = true;
			if(doesEventBelongsToView(event, mSelectedImgContainerView.getShareTextScrollView(), false)
					|| doesEventBelongsToView(event, mSelectedImgContainerView.getShareTextImageView(), false)){
				mShouldPassShareTextEvent = true;
			}
			else{
				mShouldPassShareTextEvent = false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Runs only once per down/up sequence, since mProcessingInDownUpSeq is set only on ACTION_DOWN
	 * (where mFocusOnActionDown is created). Resets per-gesture state and releases a fetch thread
	 * waiting for touches to end.
	 */
	private void eventHandlingCleanupOnUpCancel(){
		if(mProcessingInDownUpSeq){
			if(mVelocityTracker != null){
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mProcessingInDownUpSeq = false;
			mFocusOnActionDown.x = 0.f;
			mFocusOnActionDown.y = 0.f;
			mImgSizingOnTapInProgress = false;
			mScaleFactorOnActionDown = 0.f;
			mFlickStarted = false;
			mInitiatedTransformations = false;
			mScalingChange = false;
			mRotationChange = false;
			mMoveChange = false;
			mShareTextContainerEvent = false;
			mShouldPassShareTextEvent = false;
			CommonLogger.stagingLog(LOG_TAG, "onTouch request lock on actionup");
			synchronized (mLockObject) {
				CommonLogger.stagingLog(LOG_TAG, "acquired lock on actionup");
				mEventsAreGettingProcessed = false;
				mLockObject.notify();
			}
			CommonLogger.stagingLog(LOG_TAG, "released lock on actionup");
		}
	}
	
	/**
	 * Order matters: touches are swallowed during animations and parameter updates, detectors
	 * update scale, rotation and focus before the action switch reads the change flags, and the
	 * up/cancel cleanup always runs so the fetch thread is released.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		CommonLogger.stagingLog(LOG_TAG, ":onTouch " + event.toString());

		final int action = event.getAction();
		boolean isUpOrCancel = ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) || ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP);
		if(StreamUtils.getInstance().isStreamAnimationOngoing()){
			//reset our properties, we may have received some actions...
			if(isUpOrCancel){
				eventHandlingCleanupOnUpCancel();
			}
			return true;
		}
		if(mSelectedModeStarted && !mFinishSelectedModeStarted){
			synchronized (mLockObject) {
				if(mUpdateParamsInProgress){
					if(isUpOrCancel){
						eventHandlingCleanupOnUpCancel();
					}
					return true;
				}
			}
			mScaleDetector.onTouchEvent(event);
			mRotateDetector.onTouchEvent(event);
			mMoveDetector.onTouchEvent(event);

			boolean scaleOrRotationInProgress = mScaleDetector.isInProgress() || mRotateDetector.isInProgress();

			// The tap detector sees events only before any transformation in this sequence, so a
			// pinch or drag is not read as a tap, or once a flick has started.
			if((!mInitiatedTransformations && !scaleOrRotationInProgress && !mMoveDetector.isInProgress())
					|| (mInitiatedTransformations && mFlickStarted)){
				mTapDetector.onTouchEvent(event);
			}

			boolean canScroll = canScroll();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:{
				mProcessingInDownUpSeq = true;
				mShareTextContainerEvent = false;
				mShouldPassShareTextEvent = false;
				if (mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				} else {
					mVelocityTracker.clear();
				}
				mVelocityTracker.addMovement(event);
				mScaleFactorOnActionDown = mScaleFactor;
				if(mFocusOnActionDown == null){
					mFocusOnActionDown = new PointF();
				}
				mFocusOnActionDown.x = mFocus.x;
				mFocusOnActionDown.y = mFocus.y;
				Point globalOffset = new Point();
				Rect bounds = new Rect();
				// The image rect is mapped with the same matrix as the display, giving the
				// axis-aligned box of the rotated image, then widened by touch slop; a touch
				// outside goes to share text or closes the selection.
				if(mSelectedModeStarted && getGlobalVisibleRect(bounds, globalOffset)){
					float xValue = event.getRawX();
					float yValue = event.getRawY();
					float scaledImageCenterX = (mImageWidth * mScaleFactor) / 2.f;
					float scaledImageCenterY = (mImageHeight * mScaleFactor) / 2.f;
					Matrix currentMatrix = new Matrix();
					currentMatrix.postScale(mScaleFactor, mScaleFactor);
					currentMatrix.postRotate(mRotationDegrees, scaledImageCenterX, scaledImageCenterY);
					currentMatrix.postTranslate(mFocus.x - scaledImageCenterX, mFocus.y - scaledImageCenterY);
					RectF actualImageRect = new RectF(0, 0, mImageWidth, mImageHeight);
					currentMatrix.mapRect(actualImageRect);
					actualImageRect.left -= kClickOutsideThreshold;
					actualImageRect.top -= kClickOutsideThreshold;
					actualImageRect.right += kClickOutsideThreshold;
					actualImageRect.bottom += kClickOutsideThreshold;

					if(!actualImageRect.contains(xValue, yValue)){
						//the touch may belong to the share text view
						if(doesEventBelongsToShareTextView(event)){
							// Returning false lets the share text scroll view or image view handle
							// the touch.
							if(!mShouldPassShareTextEvent){
								return true;
							}
							else{
								return false;
							}
						}
						else{
							finishSelectedMode();
							return true;
						}
					}
				}
				CommonLogger.stagingLog(LOG_TAG, "onTouch request lock on actiondown");
				synchronized (mLockObject) {
					CommonLogger.stagingLog(LOG_TAG, "onTouch aquire lock on actiondown");
					// From here until up/cancel the fetch thread will not swap images.
					mEventsAreGettingProcessed = true;
				}
				CommonLogger.stagingLog(LOG_TAG, "onTouch released lock on actiondown");
				return true;
			}
			case MotionEvent.ACTION_MOVE:{
				if(!mProcessingInDownUpSeq){
					return true;
				}
				if(mShareTextContainerEvent){
					if(!mShouldPassShareTextEvent){
						return true;
					}
					return false;
				}
                // A flick is a pure drag: scale unchanged since DOWN, no rotation, some movement
                // and no scrolling; the image still follows the finger, and ACTION_UP decides on
                // closing.
                boolean processFlick = false;
				if(mScaleFactorOnActionDown == mScaleFactor && mRotationDegrees == 0
						&& mMoveChange && !canScroll){
					processFlick = true;
				}
				mVelocityTracker.addMovement(event);
				if(processFlick){
					mFlickStarted = true;
					mInitiatedTransformations = true;
					changeMatrix();
					CommonLogger.logDebug(LOG_TAG, "onTouch resizing - scaling: " + mScalingChange + " rotation: " + mRotationChange + " moveChange: " + mMoveChange);
					mScalingChange = false;
					mRotationChange = false;
					mMoveChange = false;
					return true;
				}
				else if(!mFlickStarted && (mScalingChange || mRotationChange || mMoveChange)){
					mInitiatedTransformations = true;
					changeMatrix();
					CommonLogger.logDebug(LOG_TAG, "onTouch resizing - scaling: " + mScalingChange + " rotation: " + mRotationChange + " moveChange: " + mMoveChange);
					mScalingChange = false;
					mRotationChange = false;
					mMoveChange = false;
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:{
				if(!mProcessingInDownUpSeq){
					return true;
				}
				// After a transformation the selection closes on a flick past the threshold, or
				// when the scale fell below base so the image is smaller than the selected bounds
				// in both dimensions: base 0.8 and scale 0.6 shrink 400x300 to 300x225.
				if(mInitiatedTransformations && !mImgSizingOnTapInProgress){
					boolean shouldFinishSelectedMode = false;
					if(mFlickStarted && !canScroll && shouldCloseOnFlick()){
						shouldFinishSelectedMode = true;
					}
					if(!shouldFinishSelectedMode){
						Matrix matrix = new Matrix();
						matrix.postScale(mScaleFactor/mBaseScaleFactor, mScaleFactor/mBaseScaleFactor);
						int width = mSelectedImgBounds.width();
						int height = mSelectedImgBounds.height();
						float[] finalWidthHeight = new float[2];
						finalWidthHeight[0] = width;
						finalWidthHeight[1] = height;
						matrix.mapPoints(finalWidthHeight);
						if((int)finalWidthHeight[0] < mSelectedImgBounds.width() && (int)finalWidthHeight[1] < mSelectedImgBounds.height()){
							shouldFinishSelectedMode = true;
						}
					}
					StreamActivity streamActivity = getStreamActivity();
					if(shouldFinishSelectedMode){
						finishSelectedMode();
					}
					else{
						// Not scrollable: the image slides back to mBaseFocus at its current scale
						// and rotates back to mBaseRotation.
						if(!canScroll){
							Point fromTopLeft = getTranslation();
							float newWidth = mScaleFactor * mImageWidth;
						   	float newHeight = mScaleFactor * mImageHeight;
						   	Point toTopLeft = new Point((int)(mBaseFocus.x - newWidth/2.f), (int)(mBaseFocus.y - newHeight/2.f));
						   	StreamUtils.getInstance().setStreamAnimationOngoing(true);
							streamActivity.animateViewFrom(this, mScaleFactor, mScaleFactor, 0f, mRotationDegrees, mBaseRotation, fromTopLeft, toTopLeft, null, new Animator.AnimatorListener() {

								@Override
								public void onAnimationStart(Animator animation) {
									
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
									
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									StreamUtils.getInstance().setStreamAnimationOngoing(false);
								}

								@Override
								public void onAnimationCancel(Animator animation) {
									
								}
							}, false);
						}
						else{
							// Scrollable: per axis, an image larger than the root that left a gap
							// at an edge closes when the gap reaches the scrolling threshold, else
							// that edge snaps to the screen edge. Width 2000 in a 1080 root with
							// focus x 1050 leaves a 50 px gap, below 80 px, so left snaps to 0.
							Point rootWidthHeight = streamActivity.getRootWidthHeight();
							float newWidth = mScaleFactor * mImageWidth;
							float newHeight = mScaleFactor * mImageHeight;
							Point toTopLeft = new Point((int)(mFocusOnActionDown.x - newWidth/2f), (int)(mFocusOnActionDown.y - newHeight/2f));
							boolean resetWidth = false;
							boolean resetHeight = false;
							float changeInFocusX = Math.abs(mFocus.x - mFocusOnActionDown.x);
							float changeInFocusY = Math.abs(mFocus.y - mFocusOnActionDown.y);
							if(newWidth > rootWidthHeight.x){
								float newLeft = (mFocus.x - newWidth/2f);
								float newRight = (mFocus.x + newWidth/2f);
								if(newLeft > 0){
									if(newLeft >= kFlickDeltaWhileScrolling){
										shouldFinishSelectedMode = true;
									}
									else{
										resetWidth = true;
										toTopLeft.x = 0;
									}
								}
								else if(newRight < rootWidthHeight.x){
									if((rootWidthHeight.x - newRight) >= kFlickDeltaWhileScrolling){
										shouldFinishSelectedMode = true;
									}
									else{
										resetWidth = true;
										toTopLeft.x = (int)(rootWidthHeight.x - newWidth);
									}
								}
								
							}
							else{
								// For an axis that fits on screen, drifting past the moving
								// threshold closes; otherwise the axis goes back to its
								// ACTION_DOWN position.
								if(changeInFocusX > kFlickDeltaForSmallerDimension){
									shouldFinishSelectedMode = true;
								}
								else{
									resetWidth = true;
								}
							}
							
							if(newHeight > rootWidthHeight.y){
								float newTop = (mFocus.y - newHeight/2f);
								float newBottom = (mFocus.y + newHeight/2f);
								if(newTop > 0){
									if(newTop >= kFlickDeltaWhileScrolling){
										shouldFinishSelectedMode = true;
									}
									else{
										shouldFinishSelectedMode = false;
										resetHeight = true;
										toTopLeft.y = 0;
									}
								}
								else if(newBottom < rootWidthHeight.y){
									if((rootWidthHeight.y - newBottom) >= kFlickDeltaWhileScrolling){
										shouldFinishSelectedMode = true;
									}
									else{
										shouldFinishSelectedMode = false;
										resetHeight = true;
										toTopLeft.y = (int)(rootWidthHeight.y - newHeight);
									}
								}
								
							}
							else{
								if(changeInFocusY > kFlickDeltaForSmallerDimension){
									shouldFinishSelectedMode = true;
								}
								else{
									shouldFinishSelectedMode = false;
									resetHeight = true;
								}
							}
							if(shouldFinishSelectedMode){
								finishSelectedMode();
							}
							else{
								if(resetWidth || resetHeight){
									Point fromTopLeft = getTranslation();
									StreamUtils.getInstance().setStreamAnimationOngoing(true);
									streamActivity.animateViewFrom(this, mScaleFactor, mScaleFactor, 0f, mRotationDegrees, mBaseRotation, fromTopLeft, toTopLeft, new Point(), new Animator.AnimatorListener() {

										@Override
										public void onAnimationStart(Animator animation) {
											
										}

										@Override
										public void onAnimationRepeat(Animator animation) {
											
										}

										@Override
										public void onAnimationEnd(Animator animation) {
											StreamUtils.getInstance().setStreamAnimationOngoing(false);
										}

										@Override
										public void onAnimationCancel(Animator animation) {
											
										}
									}, false);
								}
							}
						}
					}
				}
				else if(!mInitiatedTransformations && mSelectedModeStarted){
					// With no transformation, a fast release closes the selection; velocity is in
					// pixels per second (units 1000) and compared with the system's minimum fling
					// velocity.
					final VelocityTracker velocityTracker = mVelocityTracker;
					final int pointerId = event.getPointerId(0);
					velocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
					final float velocityY = velocityTracker.getYVelocity(pointerId);
					final float velocityX = velocityTracker.getXVelocity(pointerId);
					if( (Math.abs(velocityY) > mMinimumFlingVelocity)
		            		|| (Math.abs(velocityX) > mMinimumFlingVelocity)){
						finishSelectedMode();
					}
				}
				eventHandlingCleanupOnUpCancel();
				break;
			}
			default:
				break;
			}
		}
		else{
			//handling onUpCancel
			if(isUpOrCancel){
				eventHandlingCleanupOnUpCancel();
			}
			return super.onTouchEvent(event);
		}
		return false;
	}

	/**
	 * Multiplies in the detector's step and clamps only at the top; shrinking below base is
	 * handled at ACTION_UP.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor *= detector.getScaleFactor();
			mScaleFactor = Math.min(mScaleFactor, mMaxScaleFactor);
			CommonLogger.logDebug(LOG_TAG, "scaling with factor " + mScaleFactor);
			mScalingChange = true;
			return true;
		}
	}
	
	/**
	 * Rotation accumulates with the opposite sign of the detector's delta.
	 */
	private class RotateListener extends MTRotateGestureDetector.SimpleOnRotateGestureListener {
		@Override
		public boolean onRotate(MTRotateGestureDetector detector) {
			mRotationDegrees -= detector.getRotationDegreesDelta();
			mRotationChange = true;
			CommonLogger.logDebug(LOG_TAG, "rotating with degrees " + mRotationDegrees);           
			return true;
		}
	}
	
	/**
	 * Dragging shifts the focus, and with it the image centre, by the focus delta.
	 */
	private class MoveListener extends MTMoveGestureDetector.SimpleOnMoveGestureListener {
		@Override
		public boolean onMove(MTMoveGestureDetector detector) {
			mMoveChange = true;
			PointF focusDelta = detector.getFocusDelta();
			mFocus.x += focusDelta.x;
			mFocus.y += focusDelta.y;
			CommonLogger.logDebug(LOG_TAG, "moving focus x: " + mFocus.x + " y: " + mFocus.y);
			return true;
		}
	}
	
	/**
	 * Any scale other than base counts as zoomed, smaller or larger.
	 */
	private boolean isInZoomedState(){
		if(mScaleFactor != mBaseScaleFactor){
			return true;
		}
		return false;
	}
	
	/**
	 * Scrolling applies only at max scale and only when the actual image exceeds the screen in at
	 * least one dimension.
	 */
	private boolean canScroll(){
		if(mScaleFactor != mMaxScaleFactor){
			return false;
		}
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		if(dm.widthPixels < mActualImgWidthHeight.x || dm.heightPixels < mActualImgWidthHeight.y){
			return true;
		}
		return false;
	}
	
	private boolean canHandleGoToSource(){
		if(mClipMetaData.source_url == null){
			return false;
		}
		return true;
	}
	
	public boolean handleGoToSource(){
		if(!canHandleGoToSource()){
			return false;
		}
		else{
			StreamUtils.getInstance().goToSource((Activity)getContext(), mClipMetaData);
			return true;
		}
	}
	
	/**
	 * Note that doesEventBelongsToShareTextView also sets the share-text flags as a side effect.
	 */
	private boolean shouldHandleTapEvents(MotionEvent e){
		if(mSelectedModeStarted && !mFinishSelectedModeStarted 
				&& !StreamUtils.getInstance().isStreamAnimationOngoing()
				&& !doesEventBelongsToShareTextView(e)){
			return true;
		}
		return false;
	}
	
	/**
	 * A double tap toggles between base and max scale. A single tap on a zoomed image returns it
	 * to base; otherwise, if the clip has a source URL, it plays a short shrink-and-back animation
	 * and opens the source.
	 */
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(!shouldHandleTapEvents(e)){
				return false;
			}
			else{
				if(isInZoomedState()){
					changeToDefaultSize();
				}
				else{
					changeToZoomedState();
				}
			}
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(!shouldHandleTapEvents(e)){
				return false;
			}
			else{
				if(isInZoomedState()){
					changeToDefaultSize();
				}
				else if(!canHandleGoToSource()){
					return false;
				}
				else{
					float fromScale = mScaleFactor;
					Point fromTopLeft = getTranslation();
					Point toTopLeft = new Point();
					StreamActivity streamActivity = getStreamActivity();
					float toScale = streamActivity.getTenPercentLessTranslation(fromScale, fromTopLeft, new Point(mImageWidth, mImageHeight), toTopLeft);
					float toNextScale = mScaleFactor;
					Point toNextTopLeft = new Point(fromTopLeft);
					StreamUtils.getInstance().setStreamAnimationOngoing(true);
					streamActivity.animateViewFrom(SelectedClipImageView.this, fromScale, toScale, toNextScale, mRotationDegrees, mRotationDegrees, fromTopLeft, toTopLeft, toNextTopLeft, new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
							
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
							
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							StreamUtils.getInstance().setStreamAnimationOngoing(false);
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							
						}
					}, true);
					// The animation and the source opening run together; the tap counts as handled
					// only if the source was opened.
					return handleGoToSource();
				}
			}
			return true;
		}
	}
}
