/*
 * Drives the level editor as a user would, through Host taps, keys and typed text on the 480x320
 * landscape screen that the Config sets. newLevel builds a three-node level from the list's New.
 * The tests then save it under gs_levels on external storage and read it back with
 * Tools.parseLevelFromFile, reopen, edit and delete it from the list, or play it to a win. Each
 * test uses its own Host, and the assertions read Host.show(), the text dump of the screen.
 */
package com.lordalin.greedyspiders.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import com.lordalin.greedyspiders.Host;
import com.lordalin.greedyspiders.model.Bug;
import com.lordalin.greedyspiders.model.Level;
import com.lordalin.greedyspiders.utils.Configuration;
import com.lordalin.greedyspiders.utils.Tools;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.lordalin.greedyspiders.scenes")
public class LevelGeneratorActivityTest {

	/** From the list's New: nodes 0, 1, 2 in a row, joined 0-1 and 1-2, a spider on 0 and a bug on 2. */
	private static Host newLevel() {
		// Points the notification server at loopback port 9, so the test reaches no outside
		// server.
		Configuration.notificationServerUrl = "http://127.0.0.1:9/";
		Host host = new Host();
		host.start(LevelGenListActivity.class, new Intent());
		assertTrue(host.click("New"));
		// Taps on the bottom row (y 296) pick an editor mode, and those at y 100 act on the node
		// positions x 100, 240 and 380. In order they place three nodes, join two pairs, put the
		// spider on the first node and the bug on the last.
		for (float[] tap : new float[][] { { 86, 296 }, { 100, 100 }, { 240, 100 }, { 380, 100 }, { 136, 296 },
				{ 100, 100 }, { 240, 100 }, { 240, 100 }, { 380, 100 }, { 286, 296 }, { 100, 100 }, { 336, 296 }, { 380, 100 } }) {
			host.tap(tap[0], tap[1]);
		}
		return host;
	}

	@Test
	public void savesALevelThatTheListReopensAndDeletes() {
		Host host = newLevel();
		// Opens the save prompt; the typed name "mine" becomes gs_levels/mine.xml, the file read
		// back below.
		host.tap(444, 296);
		assertTrue(host.type("mine"));
		assertTrue(host.click("Ok"));

		File file = new File(Environment.getExternalStorageDirectory(), "gs_levels/mine.xml");
		Level level = Tools.parseLevelFromFile(host.top(), file);
		assertEquals(3, level.graph.vertexSet().size());
		assertEquals(2, level.graph.edgeSet().size());
		assertEquals(0, level.spiders.get(0).node.id);
		assertTrue(level.preys.get(0) instanceof Bug && level.preys.get(0).node.id == 2);
		// The saved right bound equals the 480-pixel screen width.
		assertEquals(480, level.boundMaxX, 0);

		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.show(), host.click("mine.xml") && host.click("Edit"));
		String edit = host.show();
		assertTrue(edit, edit.contains("activity LevelGeneratorActivity") && edit.contains("Rectangle (363,83) 35x35")
				&& edit.contains("\"2\"") && edit.contains("Line"));

		// Node 1 deleted, saved and reopened: a node added then takes a new id, not 2 again.
		host.tap(236, 296);
		host.tap(240, 100);
		host.waitSeconds(0.1);
		host.tap(444, 296);
		assertTrue(host.type("mine") && host.click("Ok"));
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.click("mine.xml") && host.click("Edit"));
		host.tap(86, 296);
		host.tap(240, 200);
		assertTrue(host.show().contains("ChangeableText (230,181) 20x39 \"3\""));

		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.click("mine.xml") && host.click("Delete"));
		assertFalse(host.show().contains("mine.xml"));
		// Delete removes the list entry and the file on disk.
		assertFalse(file.exists());
	}

	/**
	 * Node 1 is picked first in edge mode (136,296), then deleted in the mode at (236,296). Edge
	 * mode then joins nodes 0 and 2. The dump must lose the label "1" yet still draw a Line.
	 */
	@Test
	public void joinsTwoNodesInEdgeModeAfterTheNodePickedFirstThereWasDeleted() {
		Host host = newLevel();
		host.tap(136, 296);
		host.tap(240, 100);
		host.tap(236, 296);
		host.tap(240, 100);
		host.waitSeconds(0.1);
		host.tap(136, 296);
		host.tap(100, 100);
		host.tap(380, 100);
		String edit = host.show();
		assertTrue(edit, !edit.contains("\"1\"") && edit.contains("Line"));
	}

	/**
	 * Opens the editor directly, not through the list and newLevel, so saving must create
	 * gs_levels itself before first.xml can exist.
	 */
	@Test
	public void savesALevelWhenTheEditorOpensBeforeTheLevelFolderExists() {
		Host host = new Host();
		host.start(LevelGeneratorActivity.class, new Intent());
		host.tap(86, 296);
		host.tap(240, 100);
		host.tap(444, 296);
		assertTrue(host.type("first") && host.click("Ok"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "gs_levels/first.xml").exists());
	}

	@Test
	public void playsTheLevelToAWinAndReturnsToTheEditor() throws Exception {
		Host host = newLevel();
		// Starts play-testing from the editor; after 3 s the dump shows the game scene, the bug
		// and the help scene.
		host.tap(406, 296);
		host.waitSeconds(3);
		String game = host.show();
		assertTrue(game, game.contains("scene GameScene") && game.contains("bug_frames.png") && game.contains("scene HelpScene"));

		// Closes the help, then cuts the thread between the spider's way and the bug; the cut runs
		// on a timer thread after 160 ms.
		host.tap(402, 41);
		host.waitSeconds(1);
		host.tap(310, 100);
		// Sleeps 500 ms of wall-clock time so the 160 ms timer thread can run the cut.
		Thread.sleep(500);
		// Polls up to 20 times, half a second each, for the win modal's next button before the
		// next tap at (360,245).
		for (int i = 0; i < 20 && !host.show().contains("menumodal_btn_next.png"); i++) {
			host.waitSeconds(0.5);
		}
		host.waitSeconds(1);
		host.tap(360, 245);
		host.waitSeconds(2);
		assertTrue(host.show(), host.top() instanceof LevelGeneratorActivity);
		// Play-testing also wrote the level to level_test.xml.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "gs_levels/level_test.xml").exists());
		// The play button's start ran the licence check, which the server refused.
		assertFalse(host.top().getSharedPreferences("GreedySpidersPrefs", 0).getBoolean("purchased", true));
	}
}
