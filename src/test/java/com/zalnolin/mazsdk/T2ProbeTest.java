package com.zalnolin.mazsdk;

import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class T2ProbeTest {
	@Test
	public void probe() throws Exception {
		StandIn.start();
		AppDriver app = new AppDriver().verbose(true);
		app.launch();
		app.waitFor(3000, null);
		System.out.println("TOP " + app.top());
		while (!app.top().getClass().getSimpleName().equals("PublicationGridActivity")) app.back();
		app.menu("menu_clip_streampanel");
		app.waitFor(5000, null);
		System.out.println("TOP " + app.top());
		android.view.View v = app.find("mazsdk_streamactivity_listitem_image");
		int[] xy = new int[2]; v.getLocationInWindow(xy);
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		android.view.View root = v.getRootView();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, x, y, 0));
		app.waitFor(3000, null);
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		app.waitFor(3000, null);
		System.out.print(app.tree());
	}
}
