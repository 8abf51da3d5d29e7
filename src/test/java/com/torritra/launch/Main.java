package com.torritra.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Plain main(): boots Robolectric's sandbox through JUnit's runner and starts the app (see AppLauncher). */
public final class Main {
	public static void main(String[] args) {
		if (System.getProperty("app.interactive") == null) {
			System.setProperty("app.interactive", "true");
		}
		Result r = new JUnitCore().run(AppLauncher.class);
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTestHeader() + ": " + f.getMessage());
			System.err.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
