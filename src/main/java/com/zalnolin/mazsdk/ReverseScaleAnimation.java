package com.zalnolin.mazsdk;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * Shrinks a view to nothing about its centre, after a delay, and keeps it that way. It is short
 * enough to end before StreamLoginActivity finishes 130 ms later.
 */
class ReverseScaleAnimation extends ScaleAnimation {

	private static final long DURATION_MS = 120;

	/**
	 * @param target - view to animate.
	 * @param startDelayMs - delay before the view starts to shrink.
	 */
	public ReverseScaleAnimation(View target, long startDelayMs) {
		super(1f, 0f, 1f, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		setDuration(DURATION_MS);
		setStartOffset(startDelayMs);
		setInterpolator(new AccelerateInterpolator());
		setFillAfter(true);
	}
}
