package com.lordalin.greedyspiders;

import android.content.Intent;
import android.view.KeyEvent;

import com.lordalin.greedyspiders.activities.LevelGenListActivity;
import com.lordalin.greedyspiders.activities.MainActivity;
import com.lordalin.greedyspiders.utils.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command: runs the game (or, with "editor", the level editor, or with "free", the free
 * version) in Robolectric, reads commands from standard input and answers each with what the
 * screen holds.
 * Commands: tap X Y, drag X1 Y1 X2 Y2, pinch X Y FROM TO, key NAME, wait SECONDS, click TEXT, type TEXT, show; start
 * launches the game again once it has ended (its stored data stay); free SCENARIO LEVEL STARS adds
 * a row to the installed free version's stars (imported by the full version's menu once).
 */
public class Play {

	public static void main(String[] args) throws InitializationError {
		System.setProperty("play.mode", args.length > 0 ? args[0] : "game");
		if (args.length > 1) System.setProperty("play.notifications", args[1]);
		Result result = new JUnitCore().run("free".equals(System.getProperty("play.mode"))
				? Request.runner(new FreeVersionRunner(Session.class)) : Request.aClass(Session.class));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.lordalin.greedyspiders.scenes")
	public static class Session {

		@Test
		public void run() throws Exception {
			Configuration.notificationServerUrl = System.getProperty("play.notifications", "http://127.0.0.1:9/");
			Host host = new Host();
			boolean editor = "editor".equals(System.getProperty("play.mode"));
			Class<? extends android.app.Activity> first = editor ? LevelGenListActivity.class : MainActivity.class;
			host.start(first, new Intent());
			System.out.print(host.show());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;) {
				String[] words = line.trim().split("\\s+", 2);
				String rest = words.length > 1 ? words[1] : "";
				String[] nums = rest.split("\\s+");
				if (!host.isRunning() && !words[0].equals("start")) break;
				try {
					switch (words[0]) {
					case "start": if (!host.isRunning()) host.start(first, new Intent()); break;
					case "free": host.addFreeStars(nums[0], Integer.parseInt(nums[1]), Integer.parseInt(nums[2])); break;
					case "tap": host.tap(Float.parseFloat(nums[0]), Float.parseFloat(nums[1])); break;
					case "drag": host.drag(Float.parseFloat(nums[0]), Float.parseFloat(nums[1]), Float.parseFloat(nums[2]), Float.parseFloat(nums[3])); break;
					case "pinch": host.pinch(Float.parseFloat(nums[0]), Float.parseFloat(nums[1]), Float.parseFloat(nums[2]), Float.parseFloat(nums[3])); break;
					case "key": host.key(KeyEvent.keyCodeFromString("KEYCODE_" + rest.toUpperCase())); break;
					case "wait": host.waitSeconds(Double.parseDouble(rest)); break;
					case "click": if (!host.click(rest)) System.out.println("nothing to click: " + rest); break;
					case "type": if (!host.type(rest)) System.out.println("no text field"); break;
					case "show": case "": break;
					default: System.out.println("commands: tap X Y, drag X1 Y1 X2 Y2, pinch X Y FROM TO, key NAME, wait SECONDS, click TEXT, type TEXT, show, start, free SCENARIO LEVEL STARS"); continue;
					}
				} catch (RuntimeException e) {
					System.out.println("error: " + e);
				}
				System.out.print(host.show());
			}
		}
	}
}
