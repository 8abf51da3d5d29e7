package com.zalnolin.mazsdk;

/**
 * One step of a clip transformation, animated through the "transformationParams" property of
 * ImageOverlayView and SelectedClipImageView.
 * <br></br>The scale is relative to the clip's actual size, the rotation is in degrees (clockwise
 * on screen), and the translation is the top-left of the scaled, unrotated image.
 */
public class TransformationParams {

	public float mScaleFactor = 1.0f;

	public float mRotationFactor = 0.0f;

	public float mTranslationX = 0.0f;

	public float mTranslationY = 0.0f;

	public TransformationParams() {
	}
}
