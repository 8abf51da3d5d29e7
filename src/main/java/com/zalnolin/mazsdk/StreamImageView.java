/*
 * An image cell in a scrolling stream of clips that loads its bitmap through the host activity's
 * image loader, rounds its corners, and turns touches into an animated move into a selected view.
 * initImageViewParams sizes the view and builds the gesture detectors, and bindImageLoaderWithView
 * requests a bitmap. The loading listener shows a placeholder or a rounded copy only while the URI
 * and size still match the request. A single tap shrinks the cell, hands its bitmap to the overlay
 * view and starts an animation through the activity while a background thread reads the clip's
 * metadata. When the animation ends, openSelectedImage waits for that read and then either enters
 * selected mode or shows the row again.
 */
package com.zalnolin.mazsdk;

import android.animation.Animator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.lang.ref.WeakReference;

public class StreamImageView extends ImageView {

    private static final String LOG_TAG = "StreamImageView";
    /**
     * Scale used on touch-down and for the tapped bounds and radius, so the overlay starts exactly
     * where the shrunk image sits; 0.9 turns a 200x100 clip into 180x90.
     */
    private static final float TAPPED_SCALE_FACTOR = 0.9f;
    private ScaleGestureDetector mScaleDetector;
    private MTRotateGestureDetector mRotateDetector;
    private MTMoveGestureDetector mMoveDetector;
    private GestureDetector mTapDetector;
    /**
     * bindImageLoaderWithView and the loading listener compare requested URIs against this field,
     * so a result for a URI the view no longer holds is dropped.
     */
    private String mImageUri = null;
    private int mPosition = 0;
    /**
     * While true, events are not fed to the tap detector, and release hands off to the overlay
     * animation instead of resuming the loader; ACTION_UP and ACTION_CANCEL clear it.
     */
    private boolean mInitiatedOverlay = false;
    private float mRotationDegrees = 0.0f;
    private float mScaleFactor = 1.0f;
    private PointF mFocus;
    /**
     * Set by the gesture listeners and cleared together on release; in this class they are only
     * written, never read.
     */
    private boolean mScalingChange = false, mRotationChange = false,
            mMoveChange = false;
    /**
     * Full image size, used as the denominator when fitting the image to a clip; it must be set
     * through initImageViewParams before touches or translation calls reach this view.
     */
    private Point mImgActualWidthHeight = null;

    /**
     * Set on touch-down so the matching release knows the loader was paused by this view and
     * resumes it.
     */
    private boolean mShouldResumeLoader = false;
    /**
     * Set by onSingleTapUp so the release that follows leaves the loader paused and the matrix
     * untouched, since the tap animation now owns both.
     */
    private boolean mSingleTapInProgress = false;
    private String mClipId;
    /**
     * Published by the background read in startSelectedAnimation and read by openSelectedImage;
     * onFinishingSelectedMode clears it.
     */
    private ClipMetaData mClipMetaData = null;
    /**
     * Marks that the background read has finished, whether or not it found a row, so a waiter
     * never blocks forever on a missing clip.
     */
    private boolean mClipMetaDataReadDone = false;
    private Object mLockObject = new Object();
    /**
     * Only cleared on release here; while true, shouldShowImage rejects any loaded bitmap.
     */
    private boolean mEventProcessingInProgress = false;

    public StreamImageView(Context context) {
        super(context);
    }

    public StreamImageView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public StreamImageView(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getImageUri() {
        return mImageUri;
    }

    public StreamType getStreamType() {
        // Casts the context, as every activity call in this class does, so a host that is not a
        // StreamActivity throws ClassCastException.
        return ((StreamActivity) getContext()).getStreamType();
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int pos) {
        mPosition = pos;
    }

    /**
     * The view must already have RelativeLayout.LayoutParams and a View parent, because both are
     * cast without checks. The detectors are built here, so onTouchEvent needs this call to have
     * run first.
     */
    public void initImageViewParams(String imgUri, Point clipWidthHeight,
            Point actualWidthHeight, String clipId, boolean shouldShowImage) {
        mImageUri = imgUri;
        mImgActualWidthHeight = actualWidthHeight;
        mClipId = clipId;

        // Size the view to the clip dimensions.
        RelativeLayout.LayoutParams imgLayoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        // The clip size becomes the view size, the target ImageSize for the loader and the
        // snapshot the loading listener later compares against.
        imgLayoutParams.height = clipWidthHeight.y;
        imgLayoutParams.width = clipWidthHeight.x;
        setLayoutParams(imgLayoutParams);

        mScaleDetector = new ScaleGestureDetector(getContext()
                .getApplicationContext(), new ScaleListener());
        mRotateDetector = new MTRotateGestureDetector(getContext()
                .getApplicationContext(), new RotateListener());
        mMoveDetector = new MTMoveGestureDetector(getContext()
                .getApplicationContext(), new MoveListener());

        mTapDetector = new GestureDetector(getContext()
                .getApplicationContext(), new TapGestureListener());
        // With long press disabled, a press held past the long-press timeout still ends in
        // onSingleTapUp instead of being taken as a long press.
        mTapDetector.setIsLongpressEnabled(false);

        // A visible row binds at once. A hidden row waits so the hide is processed before the load
        // starts.
        if (shouldShowImage) {
            View parentView = (View) getParent();
            parentView.setVisibility(View.VISIBLE);
            bindImageLoaderWithView(imgUri);
        } else {
            hideImgRowView();
            // Post a delayed runnable so that image load triggers after
            // hideImgRowView() has been processed.
            final String finalImgUri = imgUri;
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The captured URI is compared with mImageUri when the runnable runs, so if
                    // the view was reinitialized with another URI within 50 ms, nothing is loaded.
                    bindImageLoaderWithView(finalImgUri);
                }

            }, 50L);
        }
    }

    public void bindImageLoaderWithView(String imageName) {
        // An identity matrix undoes any tap shrink left from earlier touches before new content
        // arrives.
        setImageMatrix(new Matrix());
        if (mImageUri.equals(imageName)) {
            // Caches in memory and on disk, honours EXIF orientation and stretches to exactly the
            // layout size passed as ImageSize. The listener snapshots that same size, so the two
            // must stay in step.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisc(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

            ((StreamActivity) getContext()).getImageLoader()
                    .loadImage(imageName, new ImageSize(getLayoutParams().width,
                    getLayoutParams().height), options,
                    new StreamImageLoadingListener(this));
        }
    }

    /**
     * Clears the metadata, shows the row again and runs a list reload that was deferred while a
     * clip was selected.
     */
    public void onFinishingSelectedMode() {
        mClipMetaData = null;
        View parentView = (View) getParent();
        parentView.setVisibility(View.VISIBLE);

        // On finishing the selected image view, restart the loader if pending.
        StreamActivity activity = (StreamActivity) getContext();
        if (activity.isLoaderRestartPending()) {
            activity.setIsLoaderRestartPending(false);
            activity.reloadListData();
        }
    }

    /**
     * The short form treats the call as starting selected mode, so the scale is fitted to the
     * layout size rather than to the visible bounds.
     */
    public void getClipInStreamTranslation(Point clipInStreamTopLeft,
            PointF scaleAndRotation, Point widthHeight) {
        getClipInStreamTranslation(clipInStreamTopLeft, scaleAndRotation,
                widthHeight, true);
    }

    /**
     * Computes the clip's top-left relative to the host root view, a scale fitting the actual
     * image into the clip, a rotation of zero, and the visible width and height. Example: a
     * 300x200 layout with a 600x800 image gives min(0.5, 0.25) = 0.25.
     */
    public void getClipInStreamTranslation(Point clipInStreamTopLeft,
            PointF scaleAndRotation, Point widthHeight,
            boolean isStartingSelectedMode) {
        Rect bounds = getGlobalBounds();
        Rect rootRect = new Rect();
        Point rootOffset = new Point();

        ((StreamActivity) getContext()).getHostedRootView()
                .getGlobalVisibleRect(rootRect, rootOffset);

        // Both rects are in global screen coordinates, so subtracting the root's offset gives a
        // position inside the root view, which is the space the animation works in.
        clipInStreamTopLeft.x = bounds.left - rootOffset.x;
        clipInStreamTopLeft.y = bounds.top - rootOffset.y;

        float scaleFactor = 0;
        // Visible bounds replace the layout size only when the call is not starting selected mode
        // and the clip touches or passes the root's top or left edge.
        if (!isStartingSelectedMode && (clipInStreamTopLeft.x <= 0 || clipInStreamTopLeft.y <= 0)) {
            scaleFactor = Math
                    .min((float) bounds.width() / mImgActualWidthHeight.x,
                            (float) bounds.height() / mImgActualWidthHeight.y);
        } else {
            scaleFactor = Math.min((float) getLayoutParams().width
                    / mImgActualWidthHeight.x,
                    (float) getLayoutParams().height / mImgActualWidthHeight.y);
        }

        // Clamped so a small image is never enlarged: a 300x200 layout with a 100x100 image gives
        // min(3, 2) = 2, which becomes 1.
        scaleFactor = Math.min(scaleFactor, 1);

        scaleAndRotation.x = scaleFactor;
        scaleAndRotation.y = 0;

        // Reports the visible size, which can be smaller than the layout size when the clip is
        // partly off screen.
        widthHeight.x = bounds.width();
        widthHeight.y = bounds.height();
    }

    /**
     * Returns whether the event was consumed. During an animation, default handling applies; while
     * another clip is selected, the event is swallowed. Otherwise the gesture detectors run and
     * down and release are handled below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        if (StreamUtils.getInstance().isStreamAnimationOngoing()) {
            // Fall back to default handling while an animation is ongoing.
            consumed = super.onTouchEvent(event);
        } else if (((StreamActivity) getContext()).getSelectedImgContainer()
                .isSelectedModeOn()) {
            // Another image is in selected mode, consume the event in current
            // instance
            // and don't let it propagate further
            consumed = true;
        } else // No animation and no clip is in selected mode.
        {
            // The selected-mode target is computed for every event, but only the release branch
            // uses it.
            Point selectedClipDimensions = new Point();
            Point toTopLeft = new Point();
            PointF toScaleAndRotation = new PointF();

            ((StreamActivity) getContext()).getSelectedClipTranslation(
                    mImgActualWidthHeight, selectedClipDimensions, toTopLeft,
                    toScaleAndRotation);

            // All three detectors see every event so they can track pointers across a whole
            // gesture.
            mScaleDetector.onTouchEvent(event);
            mRotateDetector.onTouchEvent(event);
            mMoveDetector.onTouchEvent(event);

            // The tap detector runs only when no pinch, rotate or move is in progress, so the end
            // of a multi-touch gesture is not taken as a tap.
            if (!mInitiatedOverlay && !mScaleDetector.isInProgress()
                    && !mRotateDetector.isInProgress()
                    && !mMoveDetector.isInProgress()) {
                // This runs before the switch, so on ACTION_UP onSingleTapUp has already set
                // mSingleTapInProgress when the release case reads it.
                mTapDetector.onTouchEvent(event);
            }

            final int action = event.getAction();
            // Masking drops the pointer-index bits, so secondary pointer events fall through
            // without a matching case.
            switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {
                // The loader stays paused while the finger is down; a plain release resumes it
                // here, and the tap path resumes it through resetImageOverlayView.
                mShouldResumeLoader = true;
                ((StreamActivity) getContext()).getImageLoader().pause();

                // Handle touched clip
                Rect bounds = getGlobalBounds();

                // Shrinks the image about its centre. Example: 200x100 bounds give a scaled size
                // of 180x90, a scaled centre at (90, 45) and a focus at (100, 50), so it moves by
                // (10, 5). The focus uses integer division, so a 201-wide clip gives 100.
                float scaledWidth = bounds.width() * TAPPED_SCALE_FACTOR;
                float scaledHeight = bounds.height() * TAPPED_SCALE_FACTOR;
                float scaledImageCenterX = (scaledWidth) / 2;
                float scaledImageCenterY = (scaledHeight) / 2;
                float focusX = bounds.width() / 2;
                float focusY = bounds.height() / 2;
                float focusXDiff = focusX - scaledImageCenterX;
                float focusYDiff = focusY - scaledImageCenterY;

                Matrix matrix = new Matrix();

                matrix.postScale(TAPPED_SCALE_FACTOR, TAPPED_SCALE_FACTOR);
                matrix.postTranslate(focusXDiff, focusYDiff);
                setImageMatrix(matrix);
                // Consuming the down event makes the later move and up events come to this view.
                consumed = true;

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reads the overlay's current scale, angle, position and size as the animation's
                // starting point.
                if (mInitiatedOverlay) {
                    float fromScaleFactor = getImgOverlayView()
                            .getScalingFactor();
                    float fromRotationAngle = getImgOverlayView()
                            .getRotationAngle();
                    Point fromTopLeft = getImgOverlayView().getTranslation();
                    PointF finalSize = getImgOverlayView().getImageFinalSize();

                    // Further touches take default handling until the animation listener clears
                    // this flag at the end.
                    StreamUtils.getInstance().setStreamAnimationOngoing(true);

                    // An overlay at least as large as the selected clip in both axes moves on to
                    // selected mode; anything smaller goes back to its place in the stream.
                    if (finalSize.x >= selectedClipDimensions.x
                            && finalSize.y >= selectedClipDimensions.y) {
                        // Start from translation is found, end to translation
                        // is decided.
                        float toNextScale = toScaleAndRotation.x;
                        // The original target is kept as the resting point; the animation first
                        // overshoots to the ten-percent-larger translation, then settles there.
                        Point toNextTopLeft = toTopLeft;
                        Point tenPercentMoreTopLeft = new Point();

                        toScaleAndRotation.x = ((StreamActivity) getContext())
                                .getTenPercentMoreTranslation(
                                        toScaleAndRotation.x, toTopLeft,
                                        selectedClipDimensions,
                                        tenPercentMoreTopLeft);
                        toTopLeft = tenPercentMoreTopLeft;

                        // startSelectedAnimation reads the clip metadata in parallel with the
                        // animation.
                        startSelectedAnimation(new PointF(fromScaleFactor,
                                fromRotationAngle), toScaleAndRotation,
                                toNextScale, fromTopLeft, toTopLeft,
                                toNextTopLeft);
                    } else {
                        // Animate the clip back to its place in the stream.
                        Point widthHeight = new Point();
                        // Overwrites the target with the clip's in-stream position and scale, with
                        // rotation zero.
                        getClipInStreamTranslation(toTopLeft, toScaleAndRotation,
                                widthHeight);

                        // Here the animation undershoots to ten percent smaller before settling
                        // back at the stream position.
                        float toNextScale = toScaleAndRotation.x;
                        Point toNextTopLeft = toTopLeft;
                        Point tenPercentLessTopLeft = new Point();

                        toScaleAndRotation.x = ((StreamActivity) getContext())
                                .getTenPercentLessTranslation(
                                        toScaleAndRotation.x, toTopLeft,
                                        widthHeight, tenPercentLessTopLeft);
                        toTopLeft = tenPercentLessTopLeft;

                        ((StreamActivity) getContext())
                                .animateViewFrom(fromScaleFactor,
                                        toScaleAndRotation.x, toNextScale,
                                        fromRotationAngle, toScaleAndRotation.y,
                                        fromTopLeft, toTopLeft, toNextTopLeft,
                                        new OverlayToSelectedAnimationListener(
                                                mImageUri));
                    }
                } else if (mShouldResumeLoader && !mSingleTapInProgress) {
                    ((StreamActivity) getContext()).getImageLoader().resume();

                    // Reset ImageView matrix.
                    setImageMatrix(new Matrix());
                }
                // Per-gesture state is reset on both up and cancel, whatever branch ran above.
                mSingleTapInProgress = false;
                mShouldResumeLoader = false;
                mInitiatedOverlay = false;
                mScalingChange = false;
                mRotationChange = false;
                mMoveChange = false;
                mEventProcessingInProgress = false;
                break;
            }
        }
        return consumed;
    }

    /**
     * INVISIBLE keeps the row's space in the layout while the overlay draws the image, and the
     * matrix is reset so the tap shrink does not show when the row reappears.
     */
    private void hideImgRowView() {
        View parentView = (View) getParent();
        parentView.setVisibility(View.INVISIBLE);
        setImageMatrix(new Matrix());
    }

    /**
     * Returns the on-screen visible rectangle in global coordinates; the offset is discarded.
     */
    private Rect getGlobalBounds() {
        Point globalOffset = new Point();
        Rect bounds = new Rect();
        getGlobalVisibleRect(bounds, globalOffset);
        return bounds;
    }

    /**
     * Rebuilds the rectangle the shrunk image occupies on screen, using the layout size for the
     * scaled size and the visible bounds for the centre. Example: a fully visible 200x100 clip at
     * (50, 300) gives a scaled size of 180x90, offsets (10, 5) and the rect (60, 305, 240, 395).
     */
    private Rect getTappedBounds() {
        Rect bounds = getGlobalBounds();
        float scaledWidth = TAPPED_SCALE_FACTOR * getLayoutParams().width;
        float scaledHeight = TAPPED_SCALE_FACTOR * getLayoutParams().height;
        float scaledImageCenterX = (scaledWidth) / 2;
        float scaledImageCenterY = (scaledHeight) / 2;
        float focusX = bounds.width() / 2;
        float focusY = bounds.height() / 2;
        float focusXDiff = focusX - scaledImageCenterX;
        float focusYDiff = focusY - scaledImageCenterY;
        int tappedLeft = (int) (bounds.left + focusXDiff);
        int tappedTop = (int) (bounds.top + focusYDiff);

        return new Rect(tappedLeft, tappedTop,
                (int) (tappedLeft + scaledWidth),
                (int) (tappedTop + scaledHeight));
    }

    private float getClipRadius() {
        return ((StreamActivity) getContext()).getClipRoundingRadius();
    }

    /**
     * Scales the corner radius by the same 0.9 so the overlay's corners match the shrunk image.
     */
    private float getTappedClipRadius() {
        return TAPPED_SCALE_FACTOR * getClipRadius();
    }

    private ImageOverlayView getImgOverlayView() {
        return ((StreamActivity) getContext()).getImgOverlayView();
    }

    /**
     * Also resumes the loader that touch-down or the tap paused.
     */
    private void resetImageOverlayView(boolean shouldBringListToTop) {
        getImgOverlayView().resetData(shouldBringListToTop);
        ((StreamActivity) getContext()).getImageLoader().resume();
    }

    /**
     * With only a URI, animation end rebinds the image and brings the list forward; with the full
     * constructor, it opens the selected image at the given position and radius.
     */
    class OverlayToSelectedAnimationListener implements Animator.AnimatorListener {

        /**
         * True only through the four-argument constructor, which startSelectedAnimation uses.
         */
        private boolean mShouldCallTap = false;
        private String mImageUri;
        private Point mToTopLeft;
        private float mClipRadius;

        OverlayToSelectedAnimationListener(String imgUri) {
            mImageUri = imgUri;
        }

        OverlayToSelectedAnimationListener(boolean shouldCallTap,
                String imgUri, Point toTopLeft, float clipRadius) {
            mShouldCallTap = shouldCallTap;
            mImageUri = imgUri;
            mToTopLeft = toTopLeft;
            mClipRadius = clipRadius;
        }

        @Override
        public void onAnimationCancel(Animator arg0) {
        }

        @Override
        public void onAnimationEnd(Animator arg0) {
            // If triggered from overlayView, open the
            // selected image without bringing
            // clipInStreamList to top.
            boolean shouldBringListToFront = true;
            // openSelectedImage blocks until the metadata read finishes, then enters selected mode
            // or shows the row again; the list is not brought forward in this case.
            if (mShouldCallTap) {
                openSelectedImage(mToTopLeft, mClipRadius);
                shouldBringListToFront = false;
            } else {
                // Reload image with original image size
                bindImageLoaderWithView(mImageUri);
            }
            resetImageOverlayView(shouldBringListToFront);
            // Clears the flag set on release or tap, so touches go through normal handling again.
            StreamUtils.getInstance().setStreamAnimationOngoing(false);
        }

        @Override
        public void onAnimationRepeat(Animator arg0) {
        }

        @Override
        public void onAnimationStart(Animator arg0) {
        }
    }

    /**
     * getScaleFactor is the ratio since the previous scale event, not a running total; here it is
     * only logged and flagged.
     */
    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor = detector.getScaleFactor();
            CommonLogger.logDebug(LOG_TAG, "scaling with factor "
                    + mScaleFactor);
            mScalingChange = true;
            return true;
        }
    }

    private class RotateListener extends
            MTRotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(MTRotateGestureDetector detector) {
            // Stores only the change since the previous rotate event, not an accumulated angle.
            mRotationDegrees = detector.getRotationDegreesDelta();
            mRotationChange = true;
            CommonLogger.logDebug(LOG_TAG, "rotating with degrees "
                    + mRotationDegrees);
            return true;
        }
    }

    private class MoveListener extends
            MTMoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MTMoveGestureDetector detector) {
            mMoveChange = true;
            // Stores the focus movement since the previous move event.
            mFocus = detector.getFocusDelta();
            CommonLogger
                    .logDebug(LOG_TAG, "moving with focus x: " + mFocus.x
                            + " y: " + mFocus.y);
            return true;
        }
    }

    private class TapGestureListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Set first so the ACTION_UP case that follows in onTouchEvent leaves the loader
            // paused and the matrix alone.
            mSingleTapInProgress = true;
            // Marking the animation as ongoing before any setup sends later touches to default
            // handling during the transition.
            StreamUtils.getInstance().setStreamAnimationOngoing(true);

            // pause the image loader, and start the scaled animation
            ((StreamActivity) getContext()).getImageLoader().pause();

            Rect bounds = getTappedBounds();
            float tappedRadius = getTappedClipRadius();

            // The overlay gets the bitmap only when the drawable is a BitmapDrawable; otherwise it
            // receives null.
            Bitmap bmp = null;
            Drawable imgDrawable = getDrawable();
            if (imgDrawable instanceof BitmapDrawable) {
                bmp = ((BitmapDrawable) imgDrawable).getBitmap();
            }
            getImgOverlayView().initParams(bmp, bounds, mImageUri,
                    mImgActualWidthHeight, tappedRadius);

            // Hide rowView
            hideImgRowView();

            // Get translation and scaling factors for the selected image.
            Point selectedClipImgDimensions = new Point();
            // Target position, scale and size for the selected clip, filled in by the activity
            // from the actual image size.
            Point toTopLeft = new Point();
            PointF toScaleAndRotation = new PointF();
            ((StreamActivity) getContext()).getSelectedClipTranslation(
                    mImgActualWidthHeight, selectedClipImgDimensions, toTopLeft,
                    toScaleAndRotation);

            // Overshoot by ten percent before settling on the selected translation.
            Point tenPercentMoreTopLeft = new Point();
            // The real target is kept as the second stage; the first stage overshoots to the
            // ten-percent-larger translation.
            float toNextScale = toScaleAndRotation.x;
            Point toNextTopLeft = toTopLeft;
            toScaleAndRotation.x = ((StreamActivity) getContext())
                    .getTenPercentMoreTranslation(toScaleAndRotation.x,
                            toTopLeft, selectedClipImgDimensions,
                            tenPercentMoreTopLeft);
            toTopLeft = tenPercentMoreTopLeft;

            Point fromTopLeft = new Point();
            PointF fromScaleAndRotation = new PointF();
            Point fromWidthHeight = new Point();
            // Starts from the clip's current in-stream position and scale, fitted to the layout
            // size.
            getClipInStreamTranslation(fromTopLeft, fromScaleAndRotation,
                    fromWidthHeight);
            startSelectedAnimation(fromScaleAndRotation, toScaleAndRotation,
                    toNextScale, fromTopLeft, toTopLeft, toNextTopLeft);
            return true;

        }
    }

    /**
     * Runs the database read and the animation at the same time. The read publishes mClipMetaData
     * under mLockObject and notifies when it is done, and openSelectedImage waits for it when the
     * animation ends. If the read fails or finds no row, mClipMetaData stays null.
     */
    private void startSelectedAnimation(PointF fromScaleAndRotation,
            PointF toScaleAndRotation, float toNextScale, Point fromTopLeft,
            Point toTopLeft, Point toNextTopLeft) {
        // Set rounding radius upfront when clip size, start and end
        // translation are known.
        final float clipRadius = getClipRadius() * toNextScale
                / fromScaleAndRotation.x;

        // Reset before the thread starts so a done flag from an earlier read cannot release
        // openSelectedImage early. The radius above scales with the zoom: a radius of 20 with a
        // next scale of 2 from 0.5 gives 80.
        mClipMetaDataReadDone = false;
        // The query runs off the calling thread while the animation plays.
        new Thread(new Runnable() {
            public void run() {
                // Read in the ClipMetaData from database
                StreamType streamType = getStreamType();
                Uri baseUri = streamType.getContentUriBase();
                if (baseUri != null) {
                    // The clip id is passed as a bound selection argument rather than joined into
                    // the string.
                    String where = "c_id = ?";
                    String[] whereArgs = new String[] { mClipId };
                    Cursor cursor = getContext().getContentResolver().query(
                            baseUri, null, where, whereArgs, null);
                    try {
                        // Only the first matching row is used.
                        if (cursor.moveToFirst()) {
                            ClipMetaData clipMetaData = ClipMetaData
                                    .fromCursor(cursor, streamType);
                            if (clipMetaData != null) {
                                // The metadata is published and selected mode is prepared while
                                // holding the lock, and the notify wakes any waiter in
                                // openSelectedImage.
                                synchronized (mLockObject) {
                                    mClipMetaData = clipMetaData;
                                    ((StreamActivity) getContext())
                                            .getSelectedImgContainer()
                                            .prepareSelectedMode(
                                                    StreamImageView.this,
                                                    mClipMetaData, toTopLeft,
                                                    clipRadius);
                                    mLockObject.notify();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from the query or parse is only logged; mClipMetaData
                        // stays null and the done flag is still set below.
                        CommonLogger
                                .logDebug(LOG_TAG,
                                        "startSelectedAnimation failed to find clip in db");
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // This runs on every path, including a null base URI or no row, so
                // openSelectedImage always gets released.
                synchronized (mLockObject) {
                    mClipMetaDataReadDone = true;
                    mLockObject.notify();
                }
            }
        }).start();

        ((StreamActivity) getContext()).animateViewFrom(fromScaleAndRotation.x,
                toScaleAndRotation.x, toNextScale, fromScaleAndRotation.y,
                toScaleAndRotation.y, fromTopLeft, toTopLeft, toNextTopLeft,
                new OverlayToSelectedAnimationListener(true, mImageUri,
                        toNextTopLeft, clipRadius));
    }

    /**
     * Blocks the calling thread until the background read is done. If interrupted it logs and
     * returns without entering selected mode; if the read found no clip, the clip's row shows
     * again instead. After the wait, mClipMetaData is read outside the lock.
     */
    private void openSelectedImage(Point toTopLeft, float clipRadius) {
        // A null URI skips selected mode entirely, and the row stays hidden.
        if (mImageUri != null) {
            synchronized (mLockObject) {
                try {
                    // The loop rechecks after each wake-up and ends once the metadata is set or
                    // the read reports done.
                    while (mClipMetaData == null && !mClipMetaDataReadDone) {
                        mLockObject.wait();
                    }
                } catch (InterruptedException e) {
                    CommonLogger.logInfo(
                            "StreamImageView::openSelectedImage",
                            e.getMessage());
                    return;
                }
            }
            // No metadata means the read failed or found nothing, so the row is shown again
            // instead of entering selected mode.
            if (mClipMetaData == null) {
                onFinishingSelectedMode();
                return;
            }
            ((StreamActivity) getContext()).getSelectedImgContainer()
                    .startSelectedMode(this, mClipMetaData, toTopLeft,
                            clipRadius);
        }
    }

    class StreamImageLoadingListener implements ImageLoadingListener {

        /**
         * Refers to the view the request was made for; every use first checks that it still
         * resolves.
         */
        private WeakReference<StreamImageView> mViewWeakReference;
        /**
         * Layout size at request time; a later size change makes the listener drop the result.
         */
        private int mWidth;
        private int mHeight;

        public StreamImageLoadingListener(StreamImageView imgView) {
            mViewWeakReference = new WeakReference<StreamImageView>(imgView);
            if (imgView != null) {
                mWidth = imgView.getLayoutParams().width;
                mHeight = imgView.getLayoutParams().height;
            }
        }

        /**
         * True only when the view still resolves, its URI matches, no event processing is marked,
         * and its width and height are positive and unchanged since the request.
         */
        private boolean shouldShowImage(String imageUri) {
            boolean result = false;
            if (mViewWeakReference.get() != null) {
                StreamImageView myView = mViewWeakReference.get();
                int currentWidth = myView.getLayoutParams().width;
                int currentHeight = myView.getLayoutParams().height;

                if (myView.mImageUri.equals(imageUri) &&
                        (!mEventProcessingInProgress &&
                                (currentWidth > 0 && currentWidth == mWidth) &&
                                        (currentHeight > 0 && currentHeight == mHeight))) {
                    result = true;
                }
            }

            return result;
        }

        /**
         * Shown when loading starts, fails or is cancelled, and sized to the requested clip size.
         */
        private void setPlaceHolder(String imageUri) {
            if (shouldShowImage(imageUri)) {
                StreamImageView myView = mViewWeakReference.get();
                Bitmap placeholderBmp = StreamUtils.getInstance()
                        .getStreamPlaceholderImage(mWidth, mHeight);
                if (placeholderBmp != null) {
                    Drawable placeholderDrawable = new BitmapDrawable(
                            getContext().getResources(), placeholderBmp);
                    myView.setImageDrawable(placeholderDrawable);
                }
            }
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            setPlaceHolder(imageUri);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                FailReason failReason) {
            setPlaceHolder(imageUri);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view,
                Bitmap loadedImage) {
            // The loaded bitmap is copied, then rounded with the clip radius on both axes before
            // it is shown; a null at either step leaves the current drawable in place.
            if (shouldShowImage(imageUri)) {
                Bitmap roundedBmp = StreamUtils.getInstance().getBitmapCopy(
                        loadedImage, false);
                if (roundedBmp != null) {
                    roundedBmp = StreamUtils.getInstance()
                            .getRoundedCornerBitmap(roundedBmp,
                                    getClipRadius(), getClipRadius());
                    if (roundedBmp != null) {
                        StreamImageView myView = mViewWeakReference.get();
                        myView.setImageDrawable(new BitmapDrawable(myView
                                .getResources(), roundedBmp));
                    }
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            setPlaceHolder(imageUri);
        }

    }
}
