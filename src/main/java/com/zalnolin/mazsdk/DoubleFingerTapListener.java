package com.zalnolin.mazsdk;

import android.view.MotionEvent;

/**
 * Told by StreamUI's gesture detector when a two-finger tap completes; the coords are the two
 * fingers' positions in screen coordinates.
 */
interface DoubleFingerTapListener {
	void onDoubleFingerTap(MotionEvent motionEvent, MotionEvent.PointerCoords[] pointerCoords);
}
