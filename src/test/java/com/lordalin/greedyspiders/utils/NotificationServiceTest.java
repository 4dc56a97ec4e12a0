/*
 * Runs the game's NotificationService against a local NotificationServer that serves a JSON file
 * written by serve, then checks what reaches SharedPreferences and the screen. Signals of type
 * pref write typed values and a modal signal opens a dialog only once per hash, while a server
 * that does not answer leaves preferences, dialogs and the activity as they were. tearDown stops
 * whatever server the test left running.
 */
package com.lordalin.greedyspiders.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lordalin.greedyspiders.Host;
import com.lordalin.greedyspiders.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import notificationserver.NotificationServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.lordalin.greedyspiders.scenes")
public class NotificationServiceTest {

	/**
	 * The server started by serve, or null when none runs, so tearDown stops it at most once.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
	}

	private String serve(String pJson) throws Exception {
		File file = File.createTempFile("notifications", ".json");
		file.deleteOnExit();
		Files.writeString(file.toPath(), pJson);
		// Port 0 lets the system pick a free port, which is read back from the server's address to
		// build the URL.
		server = NotificationServer.start(0, file);
		return "http://127.0.0.1:" + server.getAddress().getPort() + NotificationServer.PATH;
	}

	@Test
	public void menuShowsTheServersMessageOnceAndStoresItsPrefs() throws Exception {
		Configuration.notificationServerUrl = serve("{\"signal\": ["
				+ "{\"type\": \"modal\", \"hash\": \"n1\", \"title\": \"News\", \"body\": \"<b>New</b> levels\","
				+ " \"checkbox\": {\"label\": \"Show me news\"},"
				+ " \"option\": [{\"type\": \"link\", \"label\": \"Open\", \"href\": \"market://details?id=x\"}, {\"type\": \"cancel\", \"label\": \"Close\"}]},"
				+ "{\"type\": \"pref\", \"key\": \"forceAds\", \"var\": \"bool\", \"value\": true},"
				+ "{\"type\": \"pref\", \"key\": \"adProvider\", \"var\": \"str\", \"value\": \"mobclix\"},"
				+ "{\"type\": \"pref\", \"key\": \"someCount\", \"var\": \"int\", \"value\": 7}]}");
		Host host = new Host();
		host.start(MainActivity.class, new Intent());
		host.waitSeconds(4);
		SharedPreferences prefs = host.top().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("forceAds", false));
		assertEquals("mobclix", prefs.getString("adProvider", null));
		assertEquals(7, prefs.getInt("someCount", 0));

		String screen = host.show();
		// The bold tags of the body are dropped from the shown text, and the checkbox and both
		// options become dialog widgets.
		assertTrue(screen, screen.contains("title \"News\"") && screen.contains("text \"New levels\"")
				&& screen.contains("checkbox \"Show me news\"") && screen.contains("button \"Open\"") && screen.contains("button \"Close\""));
		host.click("Close");
		assertNull(host.openDialog());

		// The same message again: it was shown once for its hash, so no dialog, but the prefs still apply.
		prefs.edit().remove("someCount").commit();
		// With someCount removed first, finding 7 again shows the second fetch was applied;
		// waitSeconds(0) lets pending work run.
		NotificationService.runNotificationService(2, host.top());
		host.waitSeconds(0);
		assertEquals(7, prefs.getInt("someCount", 0));
		assertNull(host.openDialog());
	}

	@Test
	public void aServerThatDoesNotAnswerChangesNothing() throws Exception {
		serve("{\"signal\": [{\"type\": \"pref\", \"key\": \"forceAds\", \"var\": \"bool\", \"value\": true}]}");
		// The URL is taken while the server is up and the server is then stopped, so the port is
		// known but nothing answers on it.
		Configuration.notificationServerUrl = "http://127.0.0.1:" + server.getAddress().getPort() + NotificationServer.PATH;
		server.stop(0);
		// Null keeps tearDown from stopping it a second time.
		server = null;
		Host host = new Host();
		// A plain Activity keeps the menu out, so only the direct run below contacts the server.
		Activity act = host.start(Activity.class, new Intent());
		NotificationService.runNotificationService(1, act);
		host.waitSeconds(0);
		// The failure is logged exactly once, under the tag of NotificationService's first
		// anonymous class.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(NotificationService.class.getName() + "$1");
		assertTrue(logs.toString(), logs.size() == 1 && logs.get(0).msg.startsWith("Notification Sercvice failed"));
		assertFalse(act.getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE).contains("forceAds"));
		assertNull(ShadowDialog.getLatestDialog());
		// The failed fetch leaves the activity running.
		assertFalse(act.isFinishing());
	}
}
