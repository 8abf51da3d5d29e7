package com.zalnolin.mazsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Draws the clip that moves between the stream list and selected mode. It sits in the stream
 * layout (tag mazsdk_stream_overlaidImage) over the whole root, is shown by initParams, animated
 * through its "transformationParams" property and hidden again by resetData.
 * <br></br>Its units are those of the clip's actual size: a scale of 1 shows the clip at its
 * actual width and height, whatever the size of the bitmap drawn. The translation is the top-left
 * of the scaled, unrotated clip in this view's coordinates, and the rotation turns it about its
 * centre.
 * <br></br>It is public because ObjectAnimator calls setTransformationParams by reflection.
 */
public class ImageOverlayView extends ImageView {

	private static final String LOG_TAG = "ImageOverlayView";

	/**
	 * Own copy of the bitmap drawn, so that the caller's bitmap can be recycled or reused.
	 */
	private Bitmap mImageBitmap = null;
	private Point mActualWidthHeight = null;

	private float mScaleFactor = 1.0f;
	private float mRotationDegrees = 0.0f;
	private float mTranslationX = 0.0f;
	private float mTranslationY = 0.0f;

	private Matrix mMatrix = new Matrix();

	public ImageOverlayView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ImageOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public ImageOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows a copy of bmp over bounds, in front of the other views of the root.
	 * @param bmp - clip bitmap, may be null (nothing is drawn then).
	 * @param bounds - where the clip is shown now; it gives the starting scale and top-left.
	 * @param imageUri - url of the clip image.
	 * @param actualWidthHeight - actual width and height of the clip in pixels.
	 * @param clipRadius - corner radius of the clip as shown at bounds. The bitmaps handed in
	 * (stream cell, placeholder, selected clip) already have their corners rounded, so the
	 * radius is only logged.
	 */
	public void initParams(Bitmap bmp, Rect bounds, String imageUri, Point actualWidthHeight, float clipRadius) {
		Bitmap bmpToRecycle = mImageBitmap;
		mImageBitmap = StreamUtils.getInstance().getBitmapCopy(bmp, false);
		mActualWidthHeight = new Point(actualWidthHeight.x, actualWidthHeight.y);

		mScaleFactor = Math.min((float) bounds.width() / mActualWidthHeight.x,
				(float) bounds.height() / mActualWidthHeight.y);
		mRotationDegrees = 0.0f;
		mTranslationX = bounds.left;
		mTranslationY = bounds.top;

		if (mImageBitmap != null) {
			setImageDrawable(new BitmapDrawable(getResources(), mImageBitmap));
		}
		else {
			setImageDrawable(null);
		}
		StreamUtils.getInstance().recycleBitmap(bmpToRecycle);
		changeMatrix();
		setVisibility(View.VISIBLE);
		bringToFront();
		CommonLogger.logDebug(LOG_TAG, "overlay for " + imageUri + " with radius " + clipRadius);
	}

	/**
	 * Clears and hides the overlay.
	 * @param shouldBringListToTop - true to bring the stream list container in front of the
	 * other views of the root again.
	 */
	public void resetData(boolean shouldBringListToTop) {
		setVisibility(View.INVISIBLE);
		setImageDrawable(null);
		StreamUtils.getInstance().recycleBitmap(mImageBitmap);
		mImageBitmap = null;
		mScaleFactor = 1.0f;
		mRotationDegrees = 0.0f;
		mTranslationX = 0.0f;
		mTranslationY = 0.0f;
		mMatrix.reset();
		setImageMatrix(mMatrix);
		if (shouldBringListToTop) {
			((StreamActivity) getContext()).getStreamListContainerView().bringToFront();
		}
	}

	/**
	 * Property setter for the "transformationParams" animations of StreamActivity.
	 */
	public void setTransformationParams(TransformationParams value) {
		mScaleFactor = value.mScaleFactor;
		mRotationDegrees = value.mRotationFactor;
		mTranslationX = value.mTranslationX;
		mTranslationY = value.mTranslationY;
		changeMatrix();
	}

	public float getScalingFactor() {
		return mScaleFactor;
	}

	public float getRotationAngle() {
		return mRotationDegrees;
	}

	/**
	 * Top-left of the scaled, unrotated clip.
	 */
	public Point getTranslation() {
		return new Point((int) mTranslationX, (int) mTranslationY);
	}

	/**
	 * Width and height of the clip as now shown, before rotation.
	 */
	public PointF getImageFinalSize() {
		if (mActualWidthHeight == null) {
			return new PointF(0f, 0f);
		}
		return new PointF(mActualWidthHeight.x * mScaleFactor, mActualWidthHeight.y * mScaleFactor);
	}

	/**
	 * Returns a new copy of the bitmap shown, which the caller owns, or null if none is shown.
	 */
	public Bitmap getImageBitmap() {
		return (mImageBitmap == null) ? null : StreamUtils.getInstance().getBitmapCopy(mImageBitmap, false);
	}

	/**
	 * Fits the bitmap to the clip's shown size, rotates it about its centre and moves its top-left
	 * to the translation.
	 */
	private void changeMatrix() {
		mMatrix.reset();
		if (mImageBitmap != null && mActualWidthHeight != null) {
			float shownWidth = mActualWidthHeight.x * mScaleFactor;
			float shownHeight = mActualWidthHeight.y * mScaleFactor;
			mMatrix.postScale(shownWidth / mImageBitmap.getWidth(), shownHeight / mImageBitmap.getHeight());
			mMatrix.postRotate(mRotationDegrees, shownWidth / 2.f, shownHeight / 2.f);
			mMatrix.postTranslate(mTranslationX, mTranslationY);
		}
		setImageMatrix(mMatrix);
	}
}
