/*
 * Starts MainActivity and checks the dump at each stage: the splash after one second, the menu
 * after three more, and the quit dialog that the back key opens there. It then polls the shared
 * preferences until the licence check has stored its refusal as purchased=false.
 */
package com.lordalin.greedyspiders.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.lordalin.greedyspiders.Host;
import com.lordalin.greedyspiders.utils.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.lordalin.greedyspiders.scenes")
public class MainActivityTest {

	@Test
	public void startsOnTheSplashThenShowsTheMenuWhoseBackAsksToQuit() throws Exception {
		Configuration.notificationServerUrl = "http://127.0.0.1:9/";
		Host host = new Host();
		host.start(MainActivity.class, new Intent());

		host.waitSeconds(1);
		String splash = host.show();
		assertTrue(splash, splash.contains("scene SplashScene") && splash.contains("logo_lordalin.png"));

		host.waitSeconds(3);
		String menu = host.show();
		assertTrue(menu, menu.contains("scene MenuScene") && menu.contains("menu_play_btn.png"));

		host.key(KeyEvent.KEYCODE_BACK);
		String quit = host.show();
		assertTrue(quit, quit.contains("scene DialogScene") && quit.contains("\"Quit\""));

		// The licence server of the full package refused, and the refusal was stored.
		SharedPreferences prefs = host.top().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		// Polls up to 50 times, each a 20 ms real sleep plus 0.1 s of waitSeconds, until the key
		// appears. Checking contains first keeps getBoolean's default of true from hiding a
		// missing key.
		for (int i = 0; i < 50 && !prefs.contains("purchased"); i++) {
			Thread.sleep(20);
			host.waitSeconds(0.1);
		}
		assertTrue(prefs.contains("purchased"));
		assertFalse(prefs.getBoolean("purchased", true));
	}
}
