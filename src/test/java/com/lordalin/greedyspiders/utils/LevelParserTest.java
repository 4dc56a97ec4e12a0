/*
 * Checks the level files through LevelsHandler in Robolectric: parseLevels is called first,
 * setCurrentScenario picks a scenario, and getLevelByNumber reads one of its levels into a Level
 * with graph, takers, allowed actions, backgrounds, over-patterns and hints. The first test reads
 * a few levels in depth, the second walks every level of the seven scenarios, and the third builds
 * a LineOverPattern layer directly from a region set by hand.
 */
package com.lordalin.greedyspiders.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lordalin.greedyspiders.enums.BugType;
import com.lordalin.greedyspiders.enums.SpiderType;
import com.lordalin.greedyspiders.model.Background.BackgroundType;
import com.lordalin.greedyspiders.model.Bug;
import com.lordalin.greedyspiders.model.Level;
import com.lordalin.greedyspiders.model.LevelsHandler;
import com.lordalin.greedyspiders.model.LineOverPattern;
import com.lordalin.greedyspiders.model.Node;
import com.lordalin.greedyspiders.model.Prey;
import com.lordalin.greedyspiders.model.Scenario;
import com.lordalin.greedyspiders.model.Spider;
import com.lordalin.greedyspiders.views.ActionPanel.Action;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.anddev.andengine.entity.sprite.batch.SpriteBatch;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class LevelParserTest {

	@Test
	public void fillsTheStoredLevelWithWebTakersActionsBackgroundsPatternsAndHints() {
		Context context = RuntimeEnvironment.getApplication();
		LevelsHandler.parseLevels(context);
		LevelsHandler.setCurrentScenario("time_to_eat");

		// s1_l5: over-patterns, a limited decoy, two spiders and two bugs.
		Level level = LevelsHandler.getLevelByNumber(context, 5);
		// The returned level is also the one getLoadedLevel hands out afterwards.
		assertSame(LevelsHandler.getLoadedLevel(), level);
		assertEquals(10, level.graph.vertexSet().size());
		assertEquals(9, level.graph.edgeSet().size());
		assertEquals(510f, level.boundMaxX, 0);
		assertEquals(2, level.spiders.size());
		// Takers point both ways: each spider and prey sits on a node whose taker is that same
		// object.
		for (Spider spider : level.spiders) assertSame(spider, spider.node.taker);
		for (Prey prey : level.preys) assertSame(prey, prey.node.taker);
		// Cutting holds -1, while the limited decoy holds 1.
		assertEquals(Integer.valueOf(-1), level.allowedActions.get(Action.CUT_EDGE));
		assertEquals(Integer.valueOf(1), level.allowedActions.get(Action.LOCATE_DECOY));
		assertEquals(1, level.minActionPoints);
		assertEquals("music_time_to_eat", level.musicAsset);
		assertEquals("cfg_bg_time_to_eat.xml", level.backgrounds.aConfig);
		assertEquals(BackgroundType.STATIC, level.backgrounds.layers.get(0).type);
		assertEquals(3, level.backgrounds.layers.size());
		assertEquals(2, level.overPatterns.size());
		// Over-patterns keep their file order; the second one is vertical.
		assertEquals(LineOverPattern.Orientation.VERTICAL, level.overPatterns.get(1).mOrientation);

		// s1_l8: a burn hint names a node of the level's own graph; s1_l1: a cut hint its edge.
		Level burnHint = LevelsHandler.getLevelByNumber(context, 8);
		assertEquals(Action.BURN_NODE, burnHint.hints.get(0).action);
		assertTrue(burnHint.graph.containsVertex(burnHint.hints.get(0).inNode));
		Level cutHint = LevelsHandler.getLevelByNumber(context, 1);
		assertTrue(cutHint.graph.containsEdge(cutHint.hints.get(0).inEdge));

		// A reload starts from the file again.
		cutHint.graph.removeEdge(cutHint.hints.get(0).inEdge);
		// A fresh parse gives the file's four edges again; handing back the cached Level would
		// show one fewer after the removal above.
		assertEquals(4, LevelsHandler.getLevelByNumber(context, 1).graph.edgeSet().size());
	}

	@Test
	public void everyLevelOfEveryScenarioLoadsAllowsCuttingAndTogetherTheyUseEveryKind() {
		Context context = RuntimeEnvironment.getApplication();
		LevelsHandler.parseLevels(context);
		String[] keys = { "time_to_eat", "wild_hills", "dry_escape", "scary_crypts", "candy_feast", "silent_night", "mixed_meal" };
		int[] counts = { 32, 32, 32, 32, 30, 20, 20 };
		Set<Object> kinds = new HashSet<Object>();
		// Stars earnable in the scenarios before the current one, three per level: wild_hills may
		// ask for at most 96, dry_escape 192 and scary_crypts 288.
		int reachableStars = 0;
		for (int s = 0; s < keys.length; s++) {
			Scenario scenario = LevelsHandler.getScenario(keys[s]);
			assertEquals(keys[s], counts[s], scenario.levels.size());
			// No scenario needs more stars than the earlier ones can give, so each can be unlocked
			// in order.
			assertTrue(keys[s], scenario.starsToUnlock <= reachableStars);
			reachableStars += 3 * counts[s];
			LevelsHandler.setCurrentScenario(keys[s]);
			for (int n = 1; n <= counts[s]; n++) {
				Level level = LevelsHandler.getLevelByNumber(context, n);
				String name = keys[s] + " " + n;
				// ActionPanel falls back to CUT_EDGE after every action and never counts it down.
				assertEquals(name, Integer.valueOf(-1), level.allowedActions.get(Action.CUT_EDGE));
				assertNotNull(name, level.backgrounds);
				assertTrue(name, level.minActionPoints > 0);
				// Every node lies within the level's maximum bounds; only the upper limits are
				// checked.
				for (Node node : level.graph.vertexSet()) {
					assertTrue(name, node.x <= level.boundMaxX && node.y <= level.boundMaxY);
				}
				for (Spider spider : level.spiders) kinds.add(spider.type);
				// Every prey is cast to Bug, so any other kind of prey fails here.
				for (Prey prey : level.preys) kinds.add(((Bug) prey).type);
				kinds.addAll(level.allowedActions.keySet());
			}
		}
		// The kinds set mixes spider types, bug types and actions; together these checks require
		// every spider and bug type, and the four listed actions, to appear in some level.
		assertTrue(kinds.containsAll(java.util.Arrays.asList(SpiderType.values())));
		assertTrue(kinds.containsAll(java.util.Arrays.asList(BugType.values())));
		assertTrue(kinds.containsAll(java.util.Arrays.asList(Action.CUT_EDGE, Action.BURN_NODE, Action.LOCATE_DECOY, Action.RESCUE_BUG)));
	}

	@Test
	public void aVerticalOverPatternShiftedByHalfATileStillReachesTheLowerBoundOfTheZoomedOutLevel() {
		// The lowdef vine, 64 px high, on a level 350 px high: zoomed out, the camera reaches 437.5.
		LineOverPattern vine = new LineOverPattern("op_vine.png", LineOverPattern.Orientation.VERTICAL, 10, LineOverPattern.Align.RIGHT, 0.5f);
		// A 24 by 64 region of a bare 32 by 64 atlas is set by hand, so no image file is read.
		vine.textureRegion = new TextureRegion(new BitmapTextureAtlas(32, 64, TextureOptions.DEFAULT), 0, 0, 24, 64);
		// The range -87.5 to 437.5 spans 525 px, one and a half times the 350 px level, centred on
		// 175; generateLayer submits the tiles that cover it.
		List<SpriteBatch.Draw> draws = vine.generateLayer(-87.5f, 437.5f).getSubmittedDraws();
		SpriteBatch.Draw last = draws.get(draws.size() - 1);
		// The last tile's bottom edge must reach the lower bound; on failure, the message gives
		// its y and height.
		assertTrue(last.y + " + " + last.height, last.y + last.height >= 437.5f);
	}
}
