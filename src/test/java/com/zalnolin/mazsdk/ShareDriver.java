package com.zalnolin.mazsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torritra.testing.AppDriver;
import com.torritra.testing.StandIn;
import com.torritra.ui.PublicationGridActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The sharing tests' steps on top of AppDriver: a signed-in stream user, the storefront, the clip cutter, a clip
 * of the stream in selected mode, the arc's icons and the SDK's toasts.
 */
final class ShareDriver extends AppDriver {

	/** The sharing helpers and the option order live as long as the process; each test starts as a new one. */
	private static final Class<?>[] PER_PROCESS = { StreamSharingHelper.class, CameraRollHelper.class, ClipboardHelper.class,
			EmailHelper.class, MessagingHelper.class, PinterestHelper.class, EvernoteHelper.class, FacebookHelper.class,
			LinkedInHelper.class, TwitterHelper.class, TumblrHelper.class, SharingOptionsData.class };

	ShareDriver() throws Exception {
		StandIn.start();
		for (Class<?> c : PER_PROCESS) {
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		StreamUtils.getInstance().getPrefsEditor().clear().commit();
		StreamUtils.getInstance().setStreamAnimationOngoing(false);
		StreamSDK.setStreamClipShowing(false);
		StreamUtils.getInstance().setUserInteractionEnabled(StreamUtils.USER_INTERACTION_TYPE.ALL, true);
	}

	/** Signs a new stream user up (a new one each test, so that the seeded user's shares stay as they are). */
	ShareDriver signIn() {
		String email = "sharer-" + System.nanoTime() + "@example.com";
		RestHelper.getInstance().createUser(email, null, null, "superfly", StreamData.LoginNetworkType.EMAIL, true);
		waitFor(10000, () -> StreamData.getInstance().isUserLoggedIn());
		return this;
	}

	/** Apps that the device has for sending: a messenger, a mail app and the system's chooser. */
	ShareDriver withSendApps() throws Exception {
		install("com.example.messenger", Intent.ACTION_SEND, "image/jpeg");
		install("com.example.mail", Intent.ACTION_SEND, "message/rfc822");
		install("android", Intent.ACTION_CHOOSER, null);
		return this;
	}

	void install(String pkg, String action, String type) throws Exception {
		ComponentName activity = new ComponentName(pkg, pkg + ".SendActivity");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (type != null) {
			filter.addDataType(type);
		}
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(activity);
		pm.addIntentFilterForActivity(activity, filter);
	}

	/** Launches the app and leaves the pages that it opens over the storefront once its feed is in. */
	ShareDriver storefront() {
		launch();
		waitFor(15000, () -> top() instanceof PublicationGridActivity ? ((GridView) find("gridView")).getCount() > 0 : leave());
		waitFor(1000, () -> !(top() instanceof PublicationGridActivity) && leave());
		return this;
	}

	private boolean leave() {
		back();
		return false;
	}

	/** The storefront's scissor: the clip cutter over the storefront. */
	MazActivity cutClip() {
		menu("menu_clip_scissor");
		return (MazActivity) top();
	}

	/** Opens the stream from the storefront and taps its first clip, which opens selected. */
	StreamActivity selectClip() {
		menu("menu_clip_streampanel");
		StreamActivity stream = (StreamActivity) top();
		waitFor(10000, () -> {
			try {
				return ((ImageView) find("mazsdk_streamactivity_listitem_image")).getDrawable() != null;
			} catch (IllegalArgumentException notYet) {
				return false;
			}
		});
		pass(1500);
		tap(find("mazsdk_streamactivity_listitem_image"));
		pass(2000);
		waitFor(5000, () -> stream.getSelectedImgContainer().isSelectedModeOn());
		pass(1000);
		return stream;
	}

	/** A finger's tap at the middle of the view. */
	void tap(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		float x = xy[0] + v.getWidth() / 2f;
		float y = xy[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Lets time pass on the main thread (animations, delayed work). */
	void pass(long ms) {
		for (long t = 0; t < ms; t += 50) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		settle();
	}

	/** The arc's icon of the option, dragging the arc round (as a finger does) until it shows. */
	View arcButton(StreamArcOptionType option) throws ReflectiveOperationException {
		ViewGroup arc = (ViewGroup) find(SharingArcView.getSharingArcTag());
		for (int turn = 0; turn < 16; turn++) {
			for (int i = 0; i < arc.getChildCount(); i++) {
				if (optionOf(arc.getChildAt(i)) == option) {
					return arc.getChildAt(i);
				}
			}
			float step = 80 * arc.getResources().getDisplayMetrics().density;
			float y = arc.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
			arc.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, step / 2, y, 0));
			arc.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, step, y, 0));
			arc.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, step, y, 0));
		}
		throw new AssertionError("the arc has no icon for " + option);
	}

	static StreamArcOptionType optionOf(View arcButton) throws ReflectiveOperationException {
		Field f = SharingArcView.SharingWebButton.class.getDeclaredField("mSharingOption");
		f.setAccessible(true);
		return (StreamArcOptionType) f.get(arcButton);
	}

	/** Taps the option's icon on the arc. */
	void share(StreamArcOptionType option) throws ReflectiveOperationException {
		ShadowToast.reset();
		arcButton(option).performClick();
		settle();
	}

	/** The stream users' shares that the SDK server stand-in holds, oldest first. */
	static JsonArray shares() throws IOException {
		return StandIn.state("api.example").getAsJsonArray("shares");
	}

	/** The share that the SDK server stand-in got after it held the given number (the server call may follow the toast). */
	JsonObject newShare(int before) throws IOException {
		waitFor(10000, () -> {
			try {
				return shares().size() > before;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		JsonArray all = shares();
		if (all.size() != before + 1) {
			throw new AssertionError("the SDK server stand-in got " + (all.size() - before) + " shares, not one");
		}
		return all.get(before).getAsJsonObject();
	}

	/** The text of the SDK's latest toast, or null. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewWithTag(StreamUtils.TOAST_TITLE_TAG)).getText().toString();
	}

	static String string(String key) {
		return StreamUtils.getInstance().getStringFromKey(key);
	}
}
