/*
 * Plays levels from the menu as a player does, after startWithStars seeds best stars that unlock
 * later levels. The tests check dumps, stored stars and preferences: a win by a cut and the modals
 * that follow, the action panel's flap, a loss and a hint with forced ads, the decoy, burn and
 * rescue actions, camera pinch and drag, and the last levels of a scenario and of the story.
 * openLevel opens a level box and tapLevel taps a point in the level's view. Each test gets its
 * Host from startWithStars, so that call must come first.
 */
package com.lordalin.greedyspiders.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.anddev.andengine.engine.camera.Camera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Plays levels from the menu as a player does. Screen points: menu Play (363,151), the
 * time_to_eat box (140,141), scary_crypts box (351,235), next level page (428,258); on a level,
 * the help modal's close (402,41) and the action panel's burn (447,82), decoy (447,132), rescue
 * (447,182) and pause (447,232); on the modals, levels (130,171), help (204,171), sound (280,171),
 * restart (358,171), hint (120,245) and next / back / retry (360,245).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.lordalin.greedyspiders.scenes")
public class GameSceneTest {

	private Host host;

	private void startWithStars(String pScenario, int pLevels) {
		Configuration.notificationServerUrl = "http://127.0.0.1:9/";
		// Saves three stars for levels 1 through pLevels (none for 0). A new Host then waits 4 s
		// through the splash and taps Play.
		for (int i = 1; i <= pLevels; i++) {
			StarsDBAdapter.getInstance(RuntimeEnvironment.getApplication()).saveStar(pScenario, i, 3);
		}
		host = new Host();
		host.start(MainActivity.class, new Intent());
		host.waitSeconds(4);
		host.tap(363, 151);
		host.waitSeconds(2);
	}

	/** Pauses the level, switches the sound to effects only and resumes. */
	private void soundEffectsOnlyFromThePauseModal() {
		// Pause, sound, then back (360,245) to resume. One tap on sound leaves it on effects only,
		// which the modals later show as sound tile 2.
		host.tap(447, 232);
		host.waitSeconds(1);
		host.tap(280, 171);
		host.waitSeconds(0.5);
		host.tap(360, 245);
		host.waitSeconds(1);
	}

	private SharedPreferences prefs() {
		return host.top().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
	}

	@Test
	public void aCutFreesTheBugWinsWithStarsSavedThenNextLevelAndThePauseMenu() {
		startWithStars("time_to_eat", 0);
		host.tap(140, 141);
		host.waitSeconds(2);
		String level = host.openLevel(81, 127);
		assertTrue(level, level.contains("background ParallaxBackground2d") && level.contains("bug_frames.png")
				&& level.contains("spider_frames.png") && level.contains("edge.png") && level.contains("helpmodal_cut.png"));
		// Each sprite's highlight sparks are detached a second after they start.
		assertFalse(host.show().contains("ParticleSystem"));
		// Closing the help resumed play, so the flap slides the action panel out and in again.
		host.tap(403, 34);
		host.waitSeconds(1);
		// The first flap tap shows tile 1 and the second, at (468,34), tile 0 again.
		assertTrue(host.show().contains("menu_flap.png tile 1"));
		host.tap(468, 34);
		host.waitSeconds(1);
		assertTrue(host.show().contains("menu_flap.png tile 0"));

		// The cut frees the bug. Four seconds later the win modal is up and level 1 of time_to_eat
		// has 3 stars stored.
		host.tapLevel(317, 165);
		host.waitSeconds(4);
		String won = host.show();
		assertTrue(won, won.contains("menumodal_title_stars.png"));
		assertEquals(Integer.valueOf(3), StarsDBAdapter.getInstance(host.top()).fetchAllStars().get("time_to_eat").get(1));
		// Restarted from the win modal and won again, the modal shows one row of stars.
		host.tap(327, 171);
		host.waitSeconds(8);
		host.tapLevel(317, 165);
		host.waitSeconds(4);
		won = host.show();
		// Equal first and last index means the stars title appears once, so the restart left no
		// second modal behind.
		assertEquals(won, won.indexOf("menumodal_title_stars.png"), won.lastIndexOf("menumodal_title_stars.png"));

		// Next (360,245) opens level 2. The back key then pauses it, and the pause title names
		// "Time to Eat - 2".
		host.tap(360, 245);
		host.waitSeconds(3);
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitSeconds(1);
		String pause = host.show();
		assertTrue(pause, pause.contains("menumodal_title_pause.png") && pause.contains("\"Time to Eat - 2\""));
		host.tap(280, 171);
		host.waitSeconds(0.5);
		// One tap on sound stores gameSounds as 1.
		assertEquals(1, prefs().getInt("gameSounds", 0));
		host.tap(204, 171);
		host.waitSeconds(1);
		assertTrue(host.show().contains("helpmodal_cut.png"));
		host.tap(402, 41);
		host.waitSeconds(1);
		host.tap(358, 171);
		host.waitSeconds(2);
		// Restart at (358,171) closes the pause modal.
		assertFalse(host.show().contains("menumodal_title_pause.png"));

		host.tap(447, 232);
		host.waitSeconds(1);
		assertTrue(host.show().contains("menumodal_title_pause.png"));
		host.tap(360, 245);
		host.waitSeconds(1);
		assertFalse(host.show().contains("menumodal_title_pause.png"));
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitSeconds(1);
		host.tap(130, 171);
		host.waitSeconds(3);
		String menu = host.show();
		// Levels at (130,171) returns to the menu, where level 1's box now shows three stars.
		assertTrue(menu, menu.contains("scene MenuScene") && menu.contains("level_box_threestar.png"));
	}

	@Test
	public void aLevelWithNoNewHelpSlidesTheHiddenActionPanelStraightInInsteadOfOutFirst() {
		startWithStars("time_to_eat", 0);
		// Marks every help key as already shown, so the level opens without a help modal.
		for (HelpScene.HelpKeys helpKey : HelpScene.HelpKeys.values()) prefs().edit().putBoolean(helpKey.mPrefKey, true).commit();
		host.tap(140, 141);
		host.waitSeconds(2);
		host.tap(81, 127);
		// Polls up to 40 quarter seconds for the game scene instead of one fixed wait.
		for (int i = 0; i < 40 && !host.show().contains("scene GameScene"); i++) host.waitSeconds(0.25);
		// The spiders and bugs are still being highlighted one by one.
		host.waitSeconds(1);
		String level = host.show();
		assertTrue(level, level.contains("Entity (415,0)") && level.contains("menu_flap.png tile 0"));
	}

	@Test
	public void wastedCutsLetTheSpiderEatThenTheHintReplaysTheLevelWithAdsWhileForced() {
		// Seven won levels open level 8's box at (151,192). forceAds makes the AdView show in the
		// level.
		startWithStars("time_to_eat", 7);
		prefs().edit().putBoolean("forceAds", true).commit();
		host.tap(140, 141);
		host.waitSeconds(2);
		host.openLevel(151, 192);
		assertTrue(host.show().contains("view AdView\n"));
		soundEffectsOnlyFromThePauseModal();

		// s1_l8: the spider on 1 walks 2, 3, 4 while threads away from its way are cut, then eats.
		float[][] cuts = { { 411, 215 }, { 364, 211 }, { 310, 111 }, { 257, 109 } };
		for (float[] cut : cuts) {
			host.tapLevel(cut[0], cut[1]);
			host.waitSeconds(2);
		}
		host.waitSeconds(1);
		String lost = host.show();
		// The lose modal offers the hint button and keeps the effects-only sound state as tile 2.
		assertTrue(lost, lost.contains("menumodal_title_youlose.png") && lost.contains("menumodal_btn_hint.png")
				&& lost.contains("menumodal_btn_help.png tile 0") && lost.contains("menumodal_btn_sound.png tile 2"));

		host.tap(120, 245);
		host.waitSeconds(1);
		String dialog = host.show();
		assertTrue(dialog, dialog.contains("\"Use 1 hint?\"") && dialog.contains("view AdView (hidden)"));
		// Confirms the dialog. The hint replays the level, showing hint_fire.png, and the lose
		// modal is gone.
		host.tap(132, 243);
		host.waitSeconds(0.5);
		String hint = host.show();
		assertTrue(hint, hint.contains("hint_fire.png") && !hint.contains("menumodal_title_youlose.png"));

		host.key(KeyEvent.KEYCODE_BACK);
		host.waitSeconds(1);
		host.tap(130, 171);
		host.waitSeconds(3);
		String menu = host.show();
		// Back at the menu, the dump holds no AdView.
		assertTrue(menu, menu.contains("scene MenuScene") && !menu.contains("AdView"));
	}

	@Test
	public void decoyBurnAndRescueEachActAndTheCameraPinchesAndDragsWithinTheLevel() {
		startWithStars("time_to_eat", 9);
		host.tap(140, 141);
		host.waitSeconds(2);

		host.openLevel(359, 127);
		host.tap(447, 132);
		host.tapLevel(307, 159);
		host.waitSeconds(2);
		String decoy = host.show();
		// After the decoy (447,132) is placed at (307,159), the dump shows a 40x40 decoy sprite
		// and the text "0" at (42,133).
		assertTrue(decoy, decoy.contains("40x40 decoy_") && decoy.contains("ChangeableText (42,133) 8x16 \"0\""));

		host.key(KeyEvent.KEYCODE_BACK);
		host.waitSeconds(1);
		host.tap(130, 171);
		host.waitSeconds(3);
		host.openLevel(428, 127);
		// Reads the engine's camera directly to compare its width and centre before and after the
		// gestures.
		Camera camera = ((SceneManager) host.top()).getEngine().getCamera();
		float wide = camera.getWidth();
		host.pinch(240, 160, 100, 200);
		host.waitSeconds(1);
		// Pinching from 100 to 200 apart narrows the camera's width.
		assertTrue(camera.getWidth() < wide);
		float centerX = camera.getCenterX();
		host.drag(200, 160, 100, 160);
		host.waitSeconds(1);
		// Dragging the finger 100 to the left moves the camera centre to the right.
		assertTrue(camera.getCenterX() > centerX);
		// Dragged far to the right, the view stops at the level's left edge.
		for (int i = 0; i < 2; i++) {
			host.drag(20, 160, 470, 160);
			host.waitSeconds(1);
		}
		assertEquals(0, camera.getMinX(), 0.5f);

		host.tap(447, 82);
		host.tapLevel(252, 192);
		host.waitSeconds(4);
		String burnt = host.show();
		// Burning at (252,192) wins, and the node sprite at (240,180) is gone from the dump.
		assertTrue(burnt, burnt.contains("menumodal_title_stars.png") && !burnt.contains("Sprite (240,180) 24x24 node.png"));

		host.tap(130, 171);
		host.waitSeconds(3);
		host.openLevel(289, 192);
		host.tap(447, 182);
		host.tapLevel(62, 154);
		host.waitSeconds(3);
		String rescued = host.show();
		// Rescue at (62,154) wins, and no bug sprite remains.
		assertTrue(rescued, rescued.contains("menumodal_title_stars.png") && !rescued.contains("bug_frames.png"));
	}

	@Test
	public void theLastLevelOfAScenarioReturnsToTheScenariosAndScaryCryptsEndsTheStory() {
		startWithStars("time_to_eat", 31);
		// All 31 scary_crypts levels also get three stars, so that scenario's last level is open
		// later.
		for (int i = 1; i <= 31; i++) StarsDBAdapter.getInstance(host.top()).saveStar("scary_crypts", i, 3);
		host.tap(140, 141);
		host.waitSeconds(2);
		host.tap(428, 258);
		host.waitSeconds(2);
		host.openLevel(359, 257);
		soundEffectsOnlyFromThePauseModal();
		host.tap(447, 82);
		host.tapLevel(229, 167);
		host.waitSeconds(4);
		// The win modal shows the stored sound state (effects only) on its sound button.
		String won = host.show();
		assertTrue(won, won.contains("menumodal_btn_sound.png tile 2") && won.contains("menumodal_btn_next.png tile 0"));
		host.tap(360, 245);
		host.waitSeconds(3);
		String scenarios = host.show();
		assertTrue(scenarios, scenarios.contains("scene MenuScene") && scenarios.contains("\"96 / 96\""));

		// Opens scary_crypts (351,235) and its next page; the last box's level shows the evil
		// spider's help.
		host.tap(351, 235);
		host.waitSeconds(2);
		host.tap(428, 258);
		host.waitSeconds(2);
		assertTrue(host.openLevel(359, 257).contains("helpmodal_spider_evil.png"));
		host.tapLevel(254, 160);
		host.waitSeconds(4);
		host.tap(360, 245);
		host.waitSeconds(3);
		// Winning that level and tapping next ends on StoryEndScene.
		assertTrue(host.show().contains("scene StoryEndScene"));
	}
}
