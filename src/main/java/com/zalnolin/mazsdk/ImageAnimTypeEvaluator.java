package com.zalnolin.mazsdk;

import android.animation.TypeEvaluator;

/**
 * Evaluates a TransformationParams between a start and an end value, interpolating each of the
 * four fields linearly. A new object is returned, so the start and end values stay unchanged.
 */
class ImageAnimTypeEvaluator implements TypeEvaluator<TransformationParams> {

	@Override
	public TransformationParams evaluate(float fraction, TransformationParams startValue,
			TransformationParams endValue) {
		TransformationParams value = new TransformationParams();
		value.mScaleFactor = startValue.mScaleFactor
				+ fraction * (endValue.mScaleFactor - startValue.mScaleFactor);
		value.mRotationFactor = startValue.mRotationFactor
				+ fraction * (endValue.mRotationFactor - startValue.mRotationFactor);
		value.mTranslationX = startValue.mTranslationX
				+ fraction * (endValue.mTranslationX - startValue.mTranslationX);
		value.mTranslationY = startValue.mTranslationY
				+ fraction * (endValue.mTranslationY - startValue.mTranslationY);
		return value;
	}
}
