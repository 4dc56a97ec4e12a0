/*
 * Runs the same game under FreeVersionRunner, so it behaves as the free package. The tests check
 * the promo panel, locked full-version scenarios, levels past the free limit, ads during a game,
 * and the game ending on the promo after the last free level. Each test seeds best stars with
 * startScenarios, then taps at the points given in the class comment and in GameSceneTest. The
 * dump text PROMO, with the panel at (15,15), shows the promo fully slid in.
 */
package com.lordalin.greedyspiders.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lordalin.greedyspiders.FreeVersionRunner;
import com.lordalin.greedyspiders.Host;
import com.lordalin.greedyspiders.activities.MainActivity;
import com.lordalin.greedyspiders.adapters.StarsDBAdapter;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.utils.Configuration;
import com.lordalin.greedyspiders.utils.Tools;

import org.anddev.andengine.audio.sound.Sound;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The same code started as the free package: promo panel, full-version locks, free limit and ads.
 * Screen points as in GameSceneTest; the promo's back (70,75) and buy (240,273).
 */
@RunWith(FreeVersionRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.lordalin.greedyspiders.scenes")
public class FreeVersionTest {

	/** The promo panel, slid in to the screen's centre. */
	private static final String PROMO = "Sprite (15,15) 450x290 menu_over_skin.png\n    Sprite (31,222) 60x60 promo_evil.png";

	private Host host;

	@Before
	public void setUp() throws Exception {
		// Before each test: loopback notification server, D-pad mode off, an empty stars store and
		// a new Host.
		Configuration.notificationServerUrl = "http://127.0.0.1:9/";
		Tools.isUsingDPad = false;
		Host.dropStarsStore();
		host = new Host();
	}

	private void startScenarios(String pScenario, int pLevels) {
		// Saves three stars for levels 1 through pLevels, and none for 0. It then waits 4 s for
		// the splash to give way to the menu and taps Play at (363,151).
		for (int i = 1; i <= pLevels; i++) {
			StarsDBAdapter.getInstance(RuntimeEnvironment.getApplication()).saveStar(pScenario, i, 3);
		}
		host.start(MainActivity.class, new Intent());
		host.waitSeconds(4);
		host.tap(363, 151);
		host.waitSeconds(2);
	}

	/** From the promo, back to the main menu, then Play and Time to Eat's levels. */
	private void backToTimeToEatLevels() {
		// Back (70,75) closes the promo, then Play (363,151) and the time_to_eat box (140,141),
		// with 2 s after each tap for the slides.
		for (float[] tap : new float[][] { { 70, 75 }, { 363, 151 }, { 140, 141 } }) {
			host.tap(tap[0], tap[1]);
			host.waitSeconds(2);
		}
	}

	@Test
	public void aFullVersionScenarioOpensThePromoWhoseBuySendsTheFullStoreLinkAndAGameShowsAds() {
		// With no stars saved, the scenarios panel already shows the full-version corner and
		// label.
		startScenarios("time_to_eat", 0);
		String scenarios = host.show();
		assertTrue(scenarios, scenarios.contains("promo_menu_corner.png") && scenarios.contains("\"Full version\""));

		host.tap(140, 235);
		host.waitSeconds(2);
		assertTrue(host.show().contains(PROMO));
		host.tap(240, 273);
		// The buy button sends a VIEW intent to the store page of the full package's id.
		assertTrue(host.show().contains("sent android.intent.action.VIEW market://details?id=com.lordalin.greedyspiders\n"));

		backToTimeToEatLevels();
		host.tap(81, 127);
		host.waitSeconds(4);
		String game = host.show();
		// The AdView exists but stays hidden while the help modal is open, and shows once the
		// modal is closed at (402,41).
		assertTrue(game, game.contains("scene GameScene") && game.contains("view AdView (hidden)"));
		host.tap(402, 41);
		host.waitSeconds(1);
		assertTrue(host.show().contains("view AdView\n"));
		// The free package runs no licence check.
		assertFalse(host.top().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE).contains("purchased"));
	}

	@Test
	public void levelsPastTheFreeLimitOpenThePromoAndWinningTheLastFreeLevelEndsTheGameOnIt() {
		// Fifteen won levels, then the next page (428,258); that page's first box (81,127) lies
		// past the free limit and opens the promo instead of a level.
		startScenarios("time_to_eat", 15);
		host.tap(140, 141);
		host.waitSeconds(2);
		host.tap(428, 258);
		host.waitSeconds(2);
		host.tap(81, 127);
		host.waitSeconds(3);
		assertTrue(host.show().contains(PROMO));

		// An extra scenario's second page: the gift box's Like, Candy Feast, then the arrow.
		for (float[] tap : new float[][] { { 70, 75 }, { 363, 151 }, { 261, 198 }, { 132, 243 }, { 140, 140 }, { 428, 194 } }) {
			host.tap(tap[0], tap[1]);
			host.waitSeconds(2);
		}
		String extra = host.show();
		// The extra scenario's second page shows a locked box at (38,84) and no label "11".
		assertTrue(extra, extra.contains("Sprite (38,84) 56x56 level_box_lock_hw.png") && !extra.contains("\"11\""));
		host.tap(123, 114);
		host.waitSeconds(3);
		assertTrue(host.show().contains(PROMO));

		backToTimeToEatLevels();
		// Opens the last box on the page and wins it by burning; the game then ends on the menu
		// with the promo shown.
		host.openLevel(359, 257);
		host.tap(447, 82);
		host.tapLevel(256, 152);
		host.waitSeconds(4);
		host.tap(360, 245);
		host.waitSeconds(3);
		String menu = host.show();
		assertTrue(menu, menu.contains("scene MenuScene") && menu.contains(PROMO));
	}

	@Test
	public void winningTheLastLevelOfWildHillsPlaysTheHallelujahAndEndsTheGameOnThePromo() {
		startScenarios("wild_hills", 31);
		host.tap(351, 140);
		host.waitSeconds(2);
		host.tap(428, 258);
		host.waitSeconds(2);
		host.openLevel(359, 257);
		// Cuts the rope from node 5 to node 6.
		host.tapLevel(197, 160);
		host.waitSeconds(4);
		// Looks up the sound by name on the SceneManager; a play count of 1 means the win played
		// it exactly once.
		Sound aleluya = (Sound) ((SceneManager) host.top()).getResource("fx_aleluya");
		assertEquals(1, aleluya.getPlayCount());
		host.tap(360, 245);
		host.waitSeconds(3);
		String menu = host.show();
		assertTrue(menu, menu.contains("scene MenuScene") && menu.contains(PROMO));
	}
}
