/*
 * Drives the main menu by touches and D-pad keys, then checks the dump, the stars store and the
 * shared preferences. The tests cover Play through the scenarios to a level, options that store
 * the graphic quality, a reset that wipes progress, the gift box and its extra scenarios, back
 * stepping through the panels to quit, and importing the free version's stars. setUp empties the
 * store and builds a Host before each test. Anything seeded before startMenu is what the menu
 * reads when it opens.
 */
package com.lordalin.greedyspiders.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.lordalin.greedyspiders.Host;
import com.lordalin.greedyspiders.activities.MainActivity;
import com.lordalin.greedyspiders.adapters.StarsDBAdapter;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.utils.Configuration;
import com.lordalin.greedyspiders.utils.Tools;

import org.anddev.andengine.entity.scene.Scene;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The menu driven as a user would, by touches and keys on the 480x320 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.lordalin.greedyspiders.scenes")
public class MenuSceneTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		// Loopback notification server, D-pad mode off and an empty stars store for each test.
		Configuration.notificationServerUrl = "http://127.0.0.1:9/";
		Tools.isUsingDPad = false;
		Host.dropStarsStore();
		host = new Host();
	}

	private void startMenu() {
		host.start(MainActivity.class, new Intent());
		// Four seconds covers the splash before the menu appears.
		host.waitSeconds(4);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
	}

	private static StarsDBAdapter stars() {
		return StarsDBAdapter.getInstance(RuntimeEnvironment.getApplication());
	}

	private Scene childScene() {
		return ((SceneManager) host.top()).getEngine().getScene().getChildScene();
	}

	private static int count(String pText, String pPart) {
		// Counts matches by splitting on the quoted text. The -1 limit keeps trailing empty parts,
		// so "a.b.a" split on "a" gives "", ".b.", "", which is three parts and two matches.
		return pText.split(java.util.regex.Pattern.quote(pPart), -1).length - 1;
	}

	/** The dump lines of the two over skins: the scenarios panel first, then the levels panel. */
	private String[] panels() {
		// Keeps the first two dump lines holding menu_over_skin.png. Their x is 15 when a panel is
		// on screen and 530, past the 480-wide screen, when it is slid off.
		String[] parts = host.show().split("\n");
		String[] panels = new String[2];
		int n = 0;
		for (String line : parts) {
			if (line.contains("menu_over_skin.png") && n < 2) panels[n++] = line.trim();
		}
		return panels;
	}

	@Test
	public void playLeadsThroughTheScenariosToALevelBoxThatStartsTheGame() {
		startMenu();
		host.tap(363, 151);
		host.waitSeconds(2);
		String scenarios = host.show();
		assertTrue(scenarios, scenarios.contains("\"Stars: 0\"") && scenarios.contains("\"0 / 96\"")
				&& scenarios.contains("\"Need 20 more\"") && scenarios.contains("\"Need 80 more\""));

		// Wild hills is locked: its box does nothing.
		host.tap(351, 140);
		host.waitSeconds(2);
		assertFalse(host.show().contains("level_box_"));

		host.tap(140, 140);
		host.waitSeconds(2);
		String levels = host.show();
		// With no stars, one open box has no stars and the other 15 are locked, and the levels
		// panel sits on screen at x 15.
		assertEquals(levels, 1, count(levels, "level_box_zerostar.png"));
		assertEquals(levels, 15, count(levels, "level_box_lock.png"));
		assertEquals("Sprite (15,15) 450x290 menu_over_skin.png", panels()[1]);

		host.tap(81, 127);
		host.waitSeconds(3);
		assertTrue(host.show().contains("scene GameScene"));
		// Opening a level stores 1 as the scenario's last page.
		assertEquals(1, prefs().getInt("time_to_eat_last_page", 0));
	}

	@Test
	public void optionsStoreTheGraphicQualityAndResetWipesTheProgress() {
		// Seeds a star and preferences that the reset must remove, plus gameSounds, which it must
		// keep.
		stars().saveStar("time_to_eat", 1, 3);
		prefs().edit().putInt("time_to_eat_last_page", 2).putBoolean("helpmodalCutEdgeShowed", true)
				.putInt("lastTipNumber", 4).putInt("gameSounds", 1).commit();
		startMenu();
		host.tap(354, 198);
		host.waitSeconds(1);
		// The options open as a DPadCameraScene child scene.
		assertTrue(childScene() instanceof DPadCameraScene);
		host.tap(331, 146);
		assertEquals("LOW", prefs().getString("graphicQuality", null));
		host.tap(126, 146);
		host.tap(126, 146);
		assertEquals("MEDIUM", prefs().getString("graphicQuality", null));
		assertTrue(host.show().contains("\"MEDIUM\""));

		host.tap(200, 237);
		host.waitSeconds(1);
		assertTrue(childScene() instanceof DialogScene);
		// Confirming the reset clears the stars and the page, help and tip keys. gameSounds and
		// graphicQuality stay, and the options stay open.
		host.tap(132, 243);
		host.waitSeconds(1);
		assertEquals(0, stars().getTotalStars());
		assertFalse(prefs().contains("time_to_eat_last_page"));
		assertFalse(prefs().contains("helpmodalCutEdgeShowed"));
		assertFalse(prefs().contains("lastTipNumber"));
		assertEquals(1, prefs().getInt("gameSounds", 0));
		assertEquals("MEDIUM", prefs().getString("graphicQuality", null));
		assertTrue(childScene() instanceof DPadCameraScene);

		host.tap(350, 237);
		// (350,237) opens an Android dialog, dismissed with OK; the close at (402,41) then leaves
		// no child scene.
		assertNotNull(host.openDialog());
		assertTrue(host.click("OK"));
		host.tap(402, 41);
		host.waitSeconds(1);
		assertNull(childScene());
	}

	@Test
	public void theGiftBoxAsksForALikeBelowAHundredStarsItsPanelIsWalkedByDPadAndAWinThereKeepsThePageOfTheNextLevel() {
		// Nine candy_feast levels at three stars give 27, below a hundred, so the gift box asks
		// for a Like.
		for (int i = 1; i <= 9; i++) stars().saveStar("candy_feast", i, 3);
		startMenu();
		host.tap(363, 151);
		host.waitSeconds(2);
		host.tap(261, 198);
		host.waitSeconds(1);
		assertTrue(childScene() instanceof DialogScene);
		// Declining closes the dialog, and the extra boxes stay hidden.
		host.tap(348, 243);
		host.waitSeconds(1);
		assertNull(childScene());
		assertFalse(host.show().contains("menu_box_cf.png"));

		host.tap(261, 198);
		host.waitSeconds(1);
		// Accepting sends a VIEW intent to the fan page, sets facebookFan and shows the extra
		// boxes.
		host.tap(132, 243);
		host.waitSeconds(2);
		String extra = host.show();
		assertTrue(extra, extra.contains("sent android.intent.action.VIEW http://fanpage.example"));
		assertTrue(extra, extra.contains("menu_box_cf.png") && extra.contains("menu_box_mm.png"));
		assertTrue(prefs().getBoolean("facebookFan", false));

		// By D-pad, the first key marks Candy Feast, the next goes down to Mixed Meal, then right to
		// the GS2 box, whose centre key sends its store link.
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		// The tint on the sprite at (25,178) marks the D-pad focus.
		assertTrue(host.show().contains("Sprite (25,178) 200x85 menu_box.png tint"));
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.show().contains("sent android.intent.action.VIEW " + Tools.getUriForGS2(host.top())));

		// Candy feast shows its own page of 10.
		host.tap(140, 140);
		host.waitSeconds(2);
		String levels = host.show();
		assertEquals(levels, 9, count(levels, "level_box_threestar.png"));
		assertTrue(levels, levels.contains("halloween_bat.png"));

		// Level 10, won by burning node 3, is the last of the page: the page of level 11 is kept.
		host.openLevel(359, 192);
		host.tap(447, 82);
		host.tapLevel(222, 165);
		host.waitSeconds(4);
		host.tap(130, 171);
		host.waitSeconds(3);
		// The stored last page of candy_feast is 2, and the levels panel shows "11".
		assertEquals(2, prefs().getInt("candy_feast_last_page", 0));
		assertTrue(host.show().contains("\"11\""));
	}

	@Test
	public void backStepsBackOnePanelAtATimeAndTheQuitDialogEndsTheGame() {
		startMenu();
		host.tap(363, 151);
		host.waitSeconds(2);
		host.tap(140, 140);
		host.waitSeconds(2);
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitSeconds(2);
		// One back slides the levels panel off to x 530 and leaves the scenarios panel at 15.
		String[] panels = panels();
		assertEquals("Sprite (15,15) 450x290 menu_over_skin.png", panels[0]);
		assertEquals("Sprite (530,15) 450x290 menu_over_skin.png", panels[1]);

		host.key(KeyEvent.KEYCODE_BACK);
		host.waitSeconds(2);
		assertEquals("Sprite (530,15) 450x290 menu_over_skin.png", panels()[0]);
		// A second back slides the scenarios panel off too and shows the main menu's container.
		assertTrue(host.show().contains("EntityContainer (0,0)\n    Sprite (0,210)"));

		// The third back asks to leave and the fourth closes that dialog. A fifth reopens it, and
		// confirming at (132,243) stops the game.
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.show().contains("\"Leave the game?\""));
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(childScene());
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitSeconds(1);
		host.tap(132, 243);
		assertFalse(host.isRunning());
	}

	@Test
	public void theFullVersionImportsTheStarsOfTheFreeVersion() {
		// addFreeStars writes rows to the free version's stars, which startMenu imports: 3+2=5 for
		// time_to_eat, plus 1 makes 6, and starsImported is set.
		host.addFreeStars("time_to_eat", 1, 3);
		host.addFreeStars("time_to_eat", 2, 2);
		host.addFreeStars("wild_hills", 1, 1);
		startMenu();
		assertEquals(5, stars().getStarsInScenario("time_to_eat"));
		assertEquals(6, stars().getTotalStars());
		assertTrue(prefs().getBoolean("starsImported", false));

		host.tap(363, 151);
		host.waitSeconds(2);
		assertTrue(host.show().contains("\"Stars: 6\""));
	}
}
