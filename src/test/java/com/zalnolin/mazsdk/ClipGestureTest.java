package com.zalnolin.mazsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's touch gestures as a user makes them: two fingers on the storefront cut a clip or open the stream;
 * in the cutter the clip frame is pinched, dragged and resized by its corner.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipGestureTest {

	private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	@Test
	public void aTwoFingerTapOnTheStorefrontOpensTheCutterWithTheFrameAtTheFingers() throws Exception {
		ShareDriver app = new ShareDriver().storefront();
		View window = app.top().getWindow().getDecorView();
		float[] at = { window.getWidth() * 0.2f, window.getHeight() * 0.3f, window.getWidth() * 0.7f, window.getHeight() * 0.6f };

		gesture(app, at, at, 0);
		app.pass(200);

		assertTrue(app.top() instanceof MazActivity);
		Intent cut = app.top().getIntent();
		int[] screen = new int[2];
		window.getLocationOnScreen(screen);
		int x1 = (int) at[0] + screen[0], y1 = (int) at[1] + screen[1], x2 = (int) at[2] + screen[0], y2 = (int) at[3] + screen[1];
		assertEquals(Arrays.asList(x1, y1, x2, y2),
				Arrays.asList(cut.getIntExtra("x1", 0), cut.getIntExtra("y1", 0), cut.getIntExtra("x2", 0), cut.getIntExtra("y2", 0)));
		View clip = app.find("clipview");
		clip.getLocationOnScreen(screen);
		assertEquals(new Rect(x1, y1, x2, y2), new Rect(screen[0], screen[1], screen[0] + clip.getWidth(), screen[1] + clip.getHeight()));
	}

	@Test
	public void aTwoFingerUpwardSwipeOnTheStorefrontOpensTheStream() throws Exception {
		ShareDriver app = new ShareDriver().storefront();
		View window = app.top().getWindow().getDecorView();
		float w = window.getWidth(), h = window.getHeight();

		gesture(app, new float[] { w * 0.3f, h * 0.8f, w * 0.6f, h * 0.8f }, new float[] { w * 0.3f, h * 0.3f, w * 0.6f, h * 0.3f }, 10);

		assertTrue(app.top() instanceof StreamActivity);
	}

	@Test
	public void theClipFrameIsPinchedDraggedAndResizedByItsCorner() throws Exception {
		ShareDriver app = new ShareDriver().storefront();
		app.cutClip();
		app.pass(500);
		View clip = app.find("clipview");
		Rect r = frame(app, clip);

		// Two fingers spread apart (from over 27 mm, Android's least pinch span, in steps over its slop) grow it
		// about its centre by the growth of their span once the pinch is seen (the first step).
		float[] c = centre(clip);
		gesture(app, new float[] { c[0] - 65, c[1] - 65, c[0] + 65, c[1] + 65 }, new float[] { c[0] - 101, c[1] - 101, c[0] + 101, c[1] + 101 }, 3);
		Rect pinched = frame(app, clip);
		assertEquals(new Rect(r.left - 24, r.top - 24, r.right + 24, r.bottom + 24), pinched);

		// A finger inside the frame drags it.
		float[] mid = centre(clip);
		gesture(app, mid, new float[] { mid[0] + 20, mid[1] + 60 }, 2);
		Rect moved = frame(app, clip);
		assertEquals(new Rect(pinched.left + 20, pinched.top + 60, pinched.right + 20, pinched.bottom + 60), moved);

		// A finger on its bottom-right corner resizes it, its top-left corner staying.
		int[] win = new int[2];
		clip.getLocationInWindow(win);
		float[] corner = { win[0] + clip.getWidth() - 5, win[1] + clip.getHeight() - 5 };
		gesture(app, corner, new float[] { corner[0] - 40, corner[1] - 50 }, 2);
		assertEquals(new Rect(moved.left, moved.top, moved.right - 40, moved.bottom - 50), frame(app, clip));
	}

	@Test
	public void aPinchAtTheBottomRightCornerGrowsTheFrameInsideTheScreen() throws Exception {
		ShareDriver app = new ShareDriver().storefront();
		app.cutClip();
		app.pass(500);
		View clip = app.find("clipview");
		View parent = (View) clip.getParent();

		// Dragged into the bottom-right corner (a drag stops at the edges), then pinched as above.
		float[] mid = centre(clip);
		gesture(app, mid, new float[] { mid[0] + parent.getWidth(), mid[1] + parent.getHeight() }, 4);
		Rect r = frame(app, clip);
		assertEquals(new Rect(parent.getWidth() - r.width(), parent.getHeight() - r.height(), parent.getWidth(), parent.getHeight()), r);
		float[] c = centre(clip);
		gesture(app, new float[] { c[0] - 65, c[1] - 65, c[0] + 65, c[1] + 65 }, new float[] { c[0] - 101, c[1] - 101, c[0] + 101, c[1] + 101 }, 3);
		assertEquals(new Rect(r.left - 48, r.top - 48, r.right, r.bottom), frame(app, clip));
	}

	/** The clip frame's rect in its layout, once laid out (and the double-tap time passed). */
	private static Rect frame(ShareDriver app, View clip) {
		app.pass(500);
		return new Rect(clip.getLeft(), clip.getTop(), clip.getRight(), clip.getBottom());
	}

	private static float[] centre(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return new float[] { at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f };
	}

	/**
	 * One or two fingers (x, y pairs) put down at from, moved to to in steps and lifted, the second finger after
	 * the first, as Android hands them to the top activity's dispatchTouchEvent.
	 */
	private static void gesture(ShareDriver app, float[] from, float[] to, int steps) {
		Activity a = app.top();
		boolean two = from.length == 4;
		event(a, MotionEvent.ACTION_DOWN, Arrays.copyOf(from, 2));
		if (two) {
			event(a, MotionEvent.ACTION_POINTER_DOWN | SECOND, from);
		}
		for (int i = 1; i <= steps; i++) {
			float[] at = new float[from.length];
			for (int j = 0; j < at.length; j++) {
				at[j] = from[j] + (to[j] - from[j]) * i / steps;
			}
			event(a, MotionEvent.ACTION_MOVE, at);
		}
		if (two) {
			event(a, MotionEvent.ACTION_POINTER_UP | SECOND, to);
		}
		event(a, MotionEvent.ACTION_UP, Arrays.copyOf(to, 2));
		app.settle();
	}

	private static void event(Activity a, int action, float[] xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		a.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
