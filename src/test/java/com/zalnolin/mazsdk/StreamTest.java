package com.zalnolin.mazsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {

	static void tap(Activity a, View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		float x = loc[0] + v.getWidth() / 2f, y = loc[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void pass(AppDriver app, long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		app.settle();
	}

	static void dump(View v, String in) {
		System.out.println(in + v.getClass().getSimpleName() + " " + v.getTag() + " vis=" + v.getVisibility() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), in + "  ");
	}

	@Test
	public void explore() throws Exception {
		StandIn.start();
		AppDriver app = new AppDriver().verbose(true);
		app.launch();
		app.waitFor(3000, null);
		while (!(app.top() instanceof com.torritra.ui.PublicationGridActivity)) { app.back(); }
		RestHelper.getInstance().createUser("ann@example.com", null, null, "superfly", StreamData.LoginNetworkType.EMAIL, false);
		app.waitFor(5000, () -> StreamData.getInstance().isUserLoggedIn());
		System.out.println("logged in " + StreamData.getInstance().isUserLoggedIn());
		app.menu("menu_clip_streampanel");
		app.waitFor(5000, null);
		pass(app, 3000);
		StreamActivity s = (StreamActivity) app.top();
		android.widget.ListView lv = ((StreamListView) app.find("mazsdk_streamactivity_listwrapper")).getRefreshableView();
		System.out.println("list children " + lv.getChildCount());
		View img = lv.getChildAt(2).findViewWithTag("mazsdk_streamactivity_listitem_image");
		System.out.println("drawable " + ((android.widget.ImageView) img).getDrawable());
		tap(s, img);
		pass(app, 3000);
		app.waitFor(3000, null);
		pass(app, 3000);
		System.out.println("selected " + s.getSelectedImgContainer().isSelectedModeOn());
		dump(app.find("mazsdk_stream_selectedImage_container"), "");
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		System.out.println("text " + ((android.widget.TextView) app.find("mazsdk_stream_sharetextView")).getText());
		ViewGroup arc = (ViewGroup) app.find("mazsdk_sharing_arc_view");
		for (int i = 0; i < arc.getChildCount(); i++) { java.lang.reflect.Field f = arc.getChildAt(i).getClass().getDeclaredField("mSharingOption"); f.setAccessible(true); System.out.println("opt " + f.get(arc.getChildAt(i))); }
		System.out.println("brand opts " + SharingOptionsData.getInstance().getBrandClipEnabledSharingOptions());
		System.out.println("user opts " + SharingOptionsData.getInstance().getBrandUserClipEnabledSharingOptions());
	}
}
