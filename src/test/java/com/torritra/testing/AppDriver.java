package com.torritra.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app inside Robolectric the way Android and a user would: launches the MAIN/LAUNCHER activity,
 * follows the activities that the app starts (with their results) and back, finds views by id name or by
 * tag (the SDK's views have tags), and plays the browser's part for WebViews (it fetches the page that a
 * WebView was told to load and hands a redirect to its WebViewClient). Used by the start command
 * (AppLauncher) and by the tests.
 */
public class AppDriver {

	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;
		boolean stopped;

		Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	private final List<Entry> mStack = new ArrayList<>();
	private final List<Intent> mOtherIntents = new ArrayList<>();
	private final Set<String> mBrowsed = new HashSet<>();
	private File mShotDir;
	private Bitmap mFrame;
	private int mShotNo;
	private boolean mVerbose = Boolean.getBoolean("app.verbose");

	public AppDriver shotsTo(File dir) {
		mShotDir = dir;
		return this;
	}

	public AppDriver verbose(boolean verbose) {
		mVerbose = verbose;
		return this;
	}

	/** Starts the MAIN/LAUNCHER activity of the manifest. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("no LAUNCHER activity in the manifest");
		}
		log("application " + app.getClass().getName() + ", launching " + found.get(0).activityInfo.name);
		return start(main.setClassName(app, found.get(0).activityInfo.name));
	}

	/** Launches and waits for the storefront with the feed's issues and subscriptions, backing out of what opens over it. */
	public com.torritra.ui.PublicationGridActivity openStorefront() {
		launch();
		waitFor(15000, () -> {
			if (!(top() instanceof com.torritra.ui.PublicationGridActivity)) {
				back();
				return false;
			}
			android.widget.GridView grid = (android.widget.GridView) find("gridView");
			return grid.getAdapter() != null && grid.getAdapter().getCount() == 3 && find("subscribeFor").isShown();
		});
		return (com.torritra.ui.PublicationGridActivity) top();
	}

	/** Starts an activity by intent, as another app or the system would. */
	public Activity start(Intent intent) {
		Activity top = top();
		if (top != null && intent.getComponent() != null && top.getClass().getName().equals(intent.getComponent().getClassName())
				&& resolveLaunchMode(intent) == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) {
			// a singleTop activity on top gets the intent as a new one, as Android hands it on
			mStack.get(mStack.size() - 1).controller.newIntent(intent);
			settle();
			return top();
		}
		open(intent, -1);
		settle();
		return top();
	}

	private static int resolveLaunchMode(Intent intent) {
		try {
			return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// As Android does: the activity below is paused, and stopped once an opaque one covers it;
			// the window of the activity on top has the focus.
			Entry below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
			if (below == null) {
				// Robolectric's own runner of view animations is off: they move in the frames that the driver
				// draws, as on a device (see frame()).
				ShadowView.setUseRealViewAnimations(true);
				// Robolectric's native graphics look their java.nio classes up on their first use, through a
				// JNIEnv kept in one global: when a thread of the app's (decoding a cover) is first while the
				// driver draws on the main thread, the look-up runs with the wrong thread's env and aborts the
				// JVM. So the main thread makes that first use, before the app starts any thread.
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
			}
			if (below != null) {
				below.controller.windowFocusChanged(false).pause();
			}
			Entry entry = new Entry(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true), intent, requestCode);
			mStack.add(entry);
			TypedArray style = entry.controller.get().getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
			if (below != null && !style.getBoolean(0, false)) {
				below.controller.stop();
				below.stopped = true;
			}
			style.recycle();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		log("started " + intent.getComponent().getShortClassName());
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	public int depth() {
		return mStack.size();
	}

	/** Intents that the app started which are not its own activities (choosers, other apps, web links). */
	public List<Intent> otherIntents() {
		return mOtherIntents;
	}

	/** Runs the main looper until nothing more happens, following started and finished activities. */
	public void settle() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!step()) {
				break;
			}
		}
		shot();
	}

	/** Waits up to ms for work on other threads (network), idling the main looper meanwhile. */
	public void waitFor(long ms, java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// the app's clock goes on with the real one, so that its animations and delayed work run
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			step();
			frame();
			if (done != null && done.getAsBoolean()) {
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		settle();
	}

	/** Lets ms of the app's clock pass at once in frames of 16 ms, drawing each (animations, delayed posts), then settles. */
	public void frames(long ms) {
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			frame();
		}
		settle();
	}

	private boolean step() {
		Application app = RuntimeEnvironment.getApplication();
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null) {
			int requestCode = -1;
			Activity top = top();
			if (top != null) {
				ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
				if (forResult != null && forResult.intent.filterEquals(next)) {
					requestCode = shadowOf(top).getNextStartedActivityForResult().requestCode;
				}
			}
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				open(next, requestCode);
			} else {
				mOtherIntents.add(next);
				log("intent to outside: " + next + (next.getExtras() != null ? " " + next.getExtras() : ""));
			}
			return true;
		}
		for (int i = 0; i < mStack.size() - 1; i++) {
			if (mStack.get(i).controller.get().isFinishing()) {
				Entry gone = mStack.remove(i);
				gone.controller.pause().stop().destroy();
				log("finished " + gone.controller.get().getClass().getSimpleName());
				return true;
			}
		}
		Activity top = top();
		if (top != null && top.isFinishing()) {
			Entry done = mStack.remove(mStack.size() - 1);
			ShadowActivity shadow = shadowOf(done.controller.get());
			done.controller.pause().stop().destroy();
			log("finished " + done.controller.get().getClass().getSimpleName());
			if (!mStack.isEmpty()) {
				Entry under = mStack.get(mStack.size() - 1);
				if (under.stopped) {
					under.controller.restart();
					under.stopped = false;
				}
				if (done.requestCode >= 0) {
					shadowOf(under.controller.get()).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
				}
				under.controller.resume().windowFocusChanged(true);
			}
			return true;
		}
		return browse();
	}

	/** The browser's part: a WebView told to load a stand-in page gets the redirect that the page answers. */
	private boolean browse() {
		for (View root : rootViews()) {
			for (View v : all(root)) {
				if (!(v instanceof WebView)) {
					continue;
				}
				WebView web = (WebView) v;
				String url = shadowOf(web).getLastLoadedUrl();
				if (url == null || !url.startsWith("http") || !mBrowsed.add(System.identityHashCode(web) + url)) {
					continue;
				}
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setInstanceFollowRedirects(false);
					int code = c.getResponseCode();
					String location = c.getHeaderField("Location");
					try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
						if (in != null) {
							in.readAllBytes();
						}
					}
					if (shadowOf(web).getWebViewClient() == null) {
						continue;
					}
					if (code / 100 == 3 && location != null) {
						log("browser: " + url + " redirects to " + location);
						if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location)) {
							web.loadUrl(location);
						}
					} else {
						shadowOf(web).getWebViewClient().onPageFinished(web, url);
					}
					return true;
				} catch (Exception e) {
					log("browser: " + url + ": " + e);
				}
			}
		}
		return false;
	}

	/** The windows on screen, newest first: dialogs and popups above the activity. */
	@SuppressWarnings("unchecked")
	public List<View> rootViews() {
		List<View> roots = new ArrayList<>();
		try {
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			for (View v : new ArrayList<>((List<View>) views.get(instance))) {
				if (v.isShown() || v.getParent() != null) {
					roots.add(0, v);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// an activity recreated by a configuration change may not have its window added yet
		if (top() != null && !roots.contains(top().getWindow().getDecorView())) {
			roots.add(top().getWindow().getDecorView());
		}
		return roots;
	}

	private static List<View> all(View root) {
		List<View> out = new ArrayList<>();
		out.add(root);
		for (int i = 0; i < out.size(); i++) {
			if (out.get(i) instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) out.get(i);
				for (int j = 0; j < g.getChildCount(); j++) {
					out.add(g.getChildAt(j));
				}
			}
		}
		return out;
	}

	/** A shown view by id name or tag, in the newest window that has it. */
	public View find(String name) {
		Activity a = top();
		int id = a == null ? 0 : a.getResources().getIdentifier(name, "id", a.getPackageName());
		for (View root : rootViews()) {
			for (View v : all(root)) {
				if (v.isShown() && ((id != 0 && v.getId() == id) || name.equals(v.getTag()))) {
					return v;
				}
			}
		}
		for (View root : rootViews()) {
			for (View v : all(root)) {
				if ((id != 0 && v.getId() == id) || name.equals(v.getTag())) {
					return v;
				}
			}
		}
		for (View root : rootViews()) {
			for (View v : all(root)) {
				if (v.isShown() && v instanceof TextView && name.equals(((TextView) v).getText().toString())) {
					return v;
				}
			}
		}
		throw new IllegalArgumentException("no view with id, tag or text " + name);
	}

	/** Taps a view found by id, tag or shown text; a row of a list is tapped as the list's item. */
	public void click(String name) {
		View v = find(name);
		for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
			if (row.getParent() instanceof android.widget.AdapterView && !v.isClickable()) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
		}
		if (!v.performClick()) {
			v.callOnClick();
		}
		settle();
	}

	/** A finger's tap at window coordinates (for views that have no id, tag or text, such as the sharing arc). */
	public void tap(float x, float y) {
		View root = rootViews().get(0);
		long now = android.os.SystemClock.uptimeMillis();
		for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP }) {
			android.view.MotionEvent ev = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
			if (root == top().getWindow().getDecorView()) {
				top().dispatchTouchEvent(ev);
			} else {
				root.dispatchTouchEvent(ev);
			}
			ev.recycle();
		}
		settle();
	}

	public void type(String name, String text) {
		((TextView) find(name)).setText(text);
		settle();
	}

	public void menu(String name) {
		Activity a = top();
		int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no id/" + name);
		}
		shadowOf(a).clickMenuItem(id);
		settle();
	}

	/** The back key: a dialog on top gets it, then a framework fragment back stack, then the activity. */
	public void back() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && rootViews().get(0) == dialog.getWindow().getDecorView()) {
			dialog.onBackPressed();
		} else if (top().getFragmentManager().getBackStackEntryCount() > 0 && !overridesBack(top().getClass())) {
			top().getFragmentManager().popBackStackImmediate();
		} else {
			top().onBackPressed();
		}
		settle();
	}

	private static boolean overridesBack(Class<?> c) {
		for (; c != Activity.class; c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod("onBackPressed");
				return true;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return false;
	}

	/** Turns the device (portrait or landscape), recreating the top activity as Android does. */
	public void rotate(boolean landscape) {
		Configuration config = new Configuration(top().getResources().getConfiguration());
		config.orientation = landscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		RuntimeEnvironment.setQualifiers(landscape ? "land" : "port");
		// The recreated activity's window is shown and has the focus, as on a device.
		mStack.get(mStack.size() - 1).controller.configurationChange(config).visible().windowFocusChanged(true);
		settle();
	}

	public String tree() {
		StringBuilder out = new StringBuilder();
		for (View root : rootViews()) {
			tree(root, "", out);
		}
		return out.toString();
	}

	private void tree(View v, String indent, StringBuilder out) {
		String name = "";
		if (v.getId() > 0) {
			try {
				name = " id/" + v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException ignored) {
				// an id that the resources do not name
			}
		}
		if (v.getTag() instanceof String) {
			name += " tag/" + v.getTag();
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		out.append(indent).append(v.getClass().getSimpleName()).append(name).append(text)
				.append(v.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				tree(g.getChildAt(i), indent + "  ", out);
			}
		}
	}

	/**
	 * Draws the top window as a frame of Android's does, with the app's clock as the window's drawing time,
	 * so that view animations move on and their end listeners run. Returns the frame, or null before layout.
	 */
	private Bitmap frame() {
		if (mStack.isEmpty()) {
			return null;
		}
		View root = rootViews().get(0);
		if (root.getWidth() <= 0 || root.getHeight() <= 0) {
			return null;
		}
		Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
		if (attachInfo != null) {
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		}
		// one scratch bitmap while the window keeps its size
		if (mFrame == null || mFrame.getWidth() != root.getWidth() || mFrame.getHeight() != root.getHeight()) {
			mFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		}
		mFrame.eraseColor(0);
		root.draw(new Canvas(mFrame));
		return mFrame;
	}

	/** Draws a frame of the top window, and saves it as a PNG when a folder for them was given. */
	public void shot() {
		Bitmap bitmap = frame();
		if (mShotDir == null || bitmap == null) {
			return;
		}
		mShotDir.mkdirs();
		File out = new File(mShotDir, "screen-" + (mShotNo++) + ".png");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			log("shot: " + e);
			return;
		}
		log(top().getClass().getSimpleName() + " \"" + top().getTitle() + "\" -> " + out.getPath());
	}

	private void log(String s) {
		if (mVerbose) {
			System.out.println("[app] " + s);
		}
	}
}
