/*
 * Drives the game in Robolectric through the Host helper, which taps screen points, sends keys,
 * advances the clock and prints the scene tree as text that the assertions search for scene,
 * texture and quoted text names. Each test starts from the menu through startOnTheMenu, then walks
 * one flow: the menu story with its loading modal and music, the help board in a level and from
 * the pause modal, and the end story with credits after the last scary_crypts level. Tap points
 * are in the 480 by 320 landscape layout fixed by the Config qualifiers, so a layout change moves
 * every tap.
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
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.model.LevelsHandler;
import com.lordalin.greedyspiders.scenes.HelpScene.HelpKeys;
import com.lordalin.greedyspiders.utils.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The story from the menu, the end story after the last level, and the help board in a game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.lordalin.greedyspiders.scenes")
public class StoryAndHelpScenesTest {

	private Host startOnTheMenu() {
		// Sends the notification check made during start-up to the local machine, so the start
		// reaches no outside server.
		Configuration.notificationServerUrl = "http://127.0.0.1:9/";
		Host host = new Host();
		host.start(MainActivity.class, new Intent());
		// Four seconds of game time are enough for start-up to reach the menu; the callers cast
		// the current scene to MenuScene right away.
		host.waitSeconds(4);
		return host;
	}

	/**
	 * The top activity is the game's SceneManager, which gives the engine and serves as the
	 * Context for the preferences used below.
	 */
	private static SceneManager smgr(Host pHost) {
		return (SceneManager) pHost.top();
	}

	@Test
	public void storyFromTheMenuRunsToItsEndOrIsSkippedAndTheMenuMusicComesBack() {
		Host host = startOnTheMenu();
		MenuScene menu = (MenuScene) smgr(host).getEngine().getScene();

		// The loading modal covers the menu while the story loads.
		List<Runnable> loading = new ArrayList<Runnable>();
		// Queuing AsyncTask work instead of running it halts the story load partway, so the
		// loading modal can be checked before the story replaces it.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		host.tap(314, 234);
		String modal = host.show();
		assertTrue(modal, modal.contains("child   scene LoadingScene") && modal.contains("dialog_loading.png")
				&& modal.contains("\"Loading...\""));
		assertFalse(menu.themeMusic.isPlaying());
		// Later tasks run inline again; running the one captured task completes the load that the
		// tap started.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		loading.get(0).run();

		// The waits follow the story's own timeline: 3 s in the first panel, 14 s in the bar, 42 s
		// at the title, and 51 s back on the menu.
		host.waitSeconds(3);
		assertTrue(host.show(), host.show().contains("scene StoryScene") && host.show().contains("bubble_music.png"));
		host.waitSeconds(11);
		assertTrue(host.show(), host.show().contains("bar_inside.png") && host.show().contains("spider_singer.png"));
		// The story has paused the ambient track; leaving the app and coming back keeps it paused.
		smgr(host).onPauseGame();
		smgr(host).onResumeGame();
		assertTrue(host.show(), host.show().contains("music playing mfx/music_theme.ogg")
				&& !host.show().contains("music playing mfx/ambient_night.ogg"));
		host.waitSeconds(28);
		assertTrue(host.show(), host.show().contains("greedyspiders.png") && host.show().contains("clouds.png"));
		host.waitSeconds(9);
		assertTrue(host.show(), host.show().startsWith("activity MainActivity\nscene MenuScene"));
		// The theme stopped while the story loaded and plays again once the story ends.
		assertTrue(menu.themeMusic.isPlaying());

		// A tap, then BACK, skip the story; a second tap while it leaves does not leave again.
		host.tap(314, 234);
		host.waitSeconds(2);
		assertTrue(host.show(), host.show().contains("scene StoryScene"));
		// A fresh capture list, so the size check below counts only the loads started by the two
		// taps.
		loading.clear();
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		host.tap(100, 100);
		host.tap(100, 100);
		// One queued task shows that the second tap, made while the first leave was still loading,
		// started no second load.
		assertEquals(1, loading.size());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		loading.get(0).run();
		host.waitSeconds(0.5);
		assertTrue(host.show(), host.show().contains("scene MenuScene"));
		host.tap(314, 234);
		host.waitSeconds(2);
		// BACK also skips the story; afterwards the menu has no child scene left and its theme
		// plays again.
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitSeconds(0.5);
		assertTrue(host.show(), host.show().contains("scene MenuScene") && !host.show().contains("child"));
		assertTrue(menu.themeMusic.isPlaying());

		// The quit dialog shows its title, text and buttons; No closes it.
		host.key(KeyEvent.KEYCODE_BACK);
		String dialog = host.show();
		assertTrue(dialog, dialog.contains("scene DialogScene") && dialog.contains("\"Leave the game?\"")
				&& dialog.contains("\"Yes\"") && dialog.contains("\"No\""));
		host.tap(348, 243);
		assertFalse(host.show(), host.show().contains("DialogScene"));
	}

	@Test
	public void helpOpensOnceInTheFirstLevelAndFromThePauseModalWithNextAndTheDPad() {
		Host host = startOnTheMenu();
		SharedPreferences prefs = host.top().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		// Marking the burn entry as seen before entering makes it the second entry of the pause
		// help below, though this level only opens the cut entry.
		prefs.edit().putBoolean(HelpKeys.BURN_NODE.mPrefKey, true).commit();
		// These three taps, each followed by a wait, lead from the menu into the first level.
		host.tap(363, 151);
		host.waitSeconds(2);
		host.tap(140, 141);
		host.waitSeconds(2);
		host.tap(81, 127);
		host.waitSeconds(4);

		// The level allows cutting, so the cut entry opens by itself, once, without Next.
		String help = host.show();
		assertTrue(help, help.contains("child   scene HelpScene") && help.contains("helpmodal_cut.png")
				&& help.contains("\"Tap a thread to cut it.") && !help.contains("modalbb_next.png"));
		// Opening an entry by itself records it as seen; the decoy entry was never opened, so its
		// key is absent rather than false.
		assertTrue(prefs.getBoolean(HelpKeys.CUT_EDGE.mPrefKey, false));
		assertFalse(prefs.contains(HelpKeys.LOCATE_DECOY.mPrefKey));
		// This point is the board's close button, and closing leaves the level without any help
		// child.
		host.tap(402, 41);
		assertFalse(host.show(), host.show().contains("HelpScene"));

		// Pause, then help: two entries seen, so Next steps through them and wraps.
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitSeconds(1);
		// With the pause modal open from BACK, this point opens the help board.
		host.tap(204, 171);
		host.waitSeconds(0.2);
		assertTrue(host.show(), host.show().contains("modalbb_next.png") && host.show().contains("helpmodal_cut.png"));
		host.tap(405, 165);
		host.waitSeconds(0.2);
		assertTrue(host.show(), host.show().contains("helpmodal_burn.png") && host.show().contains("\"Tap a knot to burn it."));
		host.tap(405, 165);
		host.waitSeconds(0.2);
		// With two seen entries, two Next presses bring the first entry back.
		assertTrue(host.show(), host.show().contains("helpmodal_cut.png"));

		// D-pad: the first key marks close, down moves to Next, up back to close.
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		// CENTER acts on the marked button, here Next, so the board turns from cut to burn.
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.waitSeconds(0.2);
		assertTrue(host.show(), host.show().contains("helpmodal_burn.png"));
		host.key(KeyEvent.KEYCODE_DPAD_UP);
		// With close marked again, CENTER closes the board and the pause modal beneath shows
		// again.
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		String pause = host.show();
		assertTrue(pause, pause.contains("menumodal_title_pause.png") && !pause.contains("HelpScene"));
	}

	@Test
	public void winningTheLastScaryCryptsLevelPlaysTheEndStoryAndCreditsThenBackGoesToTheMenu() {
		Host host = startOnTheMenu();
		final SceneManager smgr = smgr(host);
		SharedPreferences.Editor editor = smgr.getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE).edit();
		// Every help entry is marked seen, so no help board opens over the level.
		for (HelpKeys key : HelpKeys.values()) editor.putBoolean(key.mPrefKey, true);
		editor.commit();
		final MenuScene menu = (MenuScene) smgr.getEngine().getScene();
		LevelsHandler.setCurrentScenario("scary_crypts");
		final int last = LevelsHandler.getNumberLevelsInScenario("scary_crypts");
		// Scene changes run on the engine's update thread; the loading scene pushes a GameScene
		// for the scenario's last level over the menu.
		smgr.getEngine().runOnUpdateThread(() -> smgr.showLoadingScene(menu, new GameScene(smgr, last), SceneManager.StateAction.PUSH));
		host.waitSeconds(2);
		final GameScene game = (GameScene) smgr.getEngine().getScene();
		// The win modal is shown directly instead of playing the level through.
		smgr.getEngine().runOnUpdateThread(game::showWinModal);
		host.waitSeconds(1);
		// Next on the win modal of the last level: GameScene makes the end story by class name.
		host.tap(360, 245);
		host.waitSeconds(1);
		String story = host.show();
		assertTrue(story, story.contains("scene StoryEndScene") && story.contains("bar_inside.png")
				&& story.contains("bug_guitar.png") && !story.contains("hud"));
		host.waitSeconds(12);
		// Twelve seconds in, the wanted panel shows and no Text entity is on screen yet.
		assertTrue(host.show(), host.show().contains("wanted.png") && !host.show().contains("Text"));

		// The credits pair each header with its body, both from the resources.
		host.waitSeconds(8);
		String credits = host.show();
		String[] headers = smgr.getResources().getStringArray(com.lordalin.greedyspiders.R.array.credits_headers);
		String[] bodies = smgr.getResources().getStringArray(com.lordalin.greedyspiders.R.array.credits_bodies);
		assertEquals(headers.length, bodies.length);
		for (int i = 0; i < headers.length; i++) {
			assertTrue(credits, headers[i].isEmpty() || credits.contains("\"" + headers[i] + "\""));
			// The printed tree writes line breaks inside quotes as backslash n, so each body is
			// escaped the same way before searching; an empty header has no text to find.
			assertTrue(credits, credits.contains("\"" + bodies[i].replace("\n", "\\n") + "\""));
		}

		// BACK leaves the credits straight for the menu: no hud or child scene remains and the
		// theme plays.
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitSeconds(1);
		String back = host.show();
		assertTrue(back, back.startsWith("activity MainActivity\nscene MenuScene") && back.contains("menu_play_btn.png")
				&& !back.contains("hud") && !back.contains("child"));
		assertTrue(menu.themeMusic.isPlaying());
	}
}
