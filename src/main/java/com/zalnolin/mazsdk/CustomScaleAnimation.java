package com.zalnolin.mazsdk;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

/**
 * Grows a view from nothing to its full size about its centre, after a delay. The view is made
 * visible, and stays scaled to nothing until the delay has passed.
 * <br></br>With a preference key set, the key is stored as true in the stream preferences once
 * the view has fully appeared, which marks a help as shown.
 */
class CustomScaleAnimation extends ScaleAnimation {

	private static final long DURATION_MS = 300;

	private String mPreferenceKey = null;

	/**
	 * @param target - view to animate; it is made visible here.
	 * @param startDelayMs - delay before the view starts to grow.
	 * @param isHelpBubble - true for help bubbles, which grow a little past their size and settle
	 * back; false for plain views, which slow down into their size.
	 */
	public CustomScaleAnimation(View target, long startDelayMs, boolean isHelpBubble) {
		super(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		setDuration(DURATION_MS);
		setStartOffset(startDelayMs);
		if (isHelpBubble) {
			setInterpolator(new OvershootInterpolator());
		}
		else {
			setInterpolator(new DecelerateInterpolator());
		}
		target.setVisibility(View.VISIBLE);
	}

	/**
	 * Key of a boolean in StreamUtils' preferences that is set to true when the animation ends.
	 */
	public void setPreferenceKey(String preferenceKey) {
		mPreferenceKey = preferenceKey;
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		boolean more = super.getTransformation(currentTime, outTransformation);
		if (!more && mPreferenceKey != null) {
			StreamUtils.getInstance().getPrefsEditor().putBoolean(mPreferenceKey, true).commit();
			// Stored once.
			mPreferenceKey = null;
		}
		return more;
	}
}
