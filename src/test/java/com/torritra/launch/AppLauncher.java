package com.torritra.launch;

import android.content.Intent;
import android.net.Uri;

import com.torritra.testing.AndroidTabHost;
import com.torritra.testing.AppDriver;
import com.torritra.ui.PublicationGridActivity;
import com.torritra.testing.StandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric, its host here. Starts the stand-in server, creates the Application
 * from the manifest, launches the MAIN/LAUNCHER activity and saves a PNG of each screen to target/screenshots.
 * -Dapp.qualifiers sets the device, e.g. "sw720dp-land" for a tablet. Then runs commands from -Dapp.commands="click ID;menu ID" and from stdin: click ID|TAG|TEXT, menu ID, tap X Y, open URI (a deep link to the storefront),
 * type ID|TAG TEXT, back, rotate land|port, wait MS, tree, intents, shot, quit.
 * Not matched by surefire's includes, so `mvn test` does not run it; Main runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AndroidTabHost.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		StandIn.start();
		if (System.getProperty("app.qualifiers") != null) {
			RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers"));
		}
		AppDriver app = new AppDriver().verbose(true)
				.shotsTo(new File(System.getProperty("app.shots", "target/screenshots")));
		app.launch();
		app.waitFor(3000, null);
		for (String c : System.getProperty("app.commands", "").split(";")) {
			if (!c.isBlank()) {
				run(app, c.trim());
			}
		}
		if (Boolean.getBoolean("app.interactive")) {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			System.out.print("[app] command (click ID | menu ID | tap X Y | open URI | type ID TEXT | back | rotate land|port | wait MS | tree | intents | shot | quit)> ");
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().equals("quit")) {
					break;
				}
				if (!line.isBlank()) {
					run(app, line.trim());
				}
				if (app.top() == null) {
					break;
				}
				System.out.print("[app] command> ");
			}
		}
	}

	private static void run(AppDriver app, String cmd) {
		System.out.println("[app] " + cmd);
		String[] w = cmd.split(cmd.contains(" ") ? "\\s+" : ",", 3);
		// click and open take the whole rest of the line (a shown text may hold spaces)
		String rest = w.length > 1 ? cmd.substring(w[0].length() + 1).trim() : "";
		try {
			switch (w[0]) {
				case "click": app.click(rest); break;
				case "menu": app.menu(w[1]); break;
				case "tap": app.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2])); break;
				case "open": app.start(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))
						.setClassName(app.top(), PublicationGridActivity.class.getName())); break;
				case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
				case "back": app.back(); break;
				case "rotate": app.rotate("land".equals(w[1])); break;
				case "wait": app.waitFor(Long.parseLong(w[1]), null); break;
				case "tree": System.out.print(app.tree()); break;
				case "intents": app.otherIntents().forEach(i -> System.out.println("[app] " + i + " " + i.getExtras())); break;
				case "shot": app.shot(); break;
				default: System.out.println("[app] unknown command");
			}
		} catch (RuntimeException e) {
			System.out.println("[app] " + e);
		}
	}
}
