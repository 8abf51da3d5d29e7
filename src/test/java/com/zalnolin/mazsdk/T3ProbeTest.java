package com.zalnolin.mazsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class T3ProbeTest {
	@Test
	public void probe() throws Exception {
		StandIn.start();
		AppDriver app = new AppDriver().verbose(true);
		long t0 = System.currentTimeMillis();
		app.launch();
		System.out.println("TOP " + app.top() + " " + (System.currentTimeMillis() - t0));
		app.back();
		System.out.println("TOP " + app.top() + " " + (System.currentTimeMillis() - t0));
		app.back();
		System.out.println("TOP " + app.top() + " " + (System.currentTimeMillis() - t0));
		app.menu("menu_clip_streampanel");
		app.waitFor(3000, () -> false);
		System.out.println("TOP " + app.top() + " " + (System.currentTimeMillis() - t0));
		System.out.println("TOP " + app.top());
		ViewGroup btns = (ViewGroup) app.find("mazsdk_streamactivity_btnCntrView");
		btns.getChildAt(2).performClick();
		app.settle();
		System.out.println("TOP " + app.top());
		System.out.print(app.tree());
		app.click("mazsdk_streamlogin_mail");
		app.click("mazsdk_streamlogin_dlg_haveaccount");
		app.type("mazsdk_streamlogin_dlg_login_edit", "ann@example.com");
		app.type("mazsdk_streamlogin_dlg_passwd_edit", "superfly");
		app.click("mazsdk_streamlogin_dlg_ok");
		app.waitFor(5000, () -> StreamData.getInstance().isUserLoggedIn());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		app.waitFor(3000, null);
		System.out.println("TOP " + app.top());
		System.out.print(app.tree());
	}
}
