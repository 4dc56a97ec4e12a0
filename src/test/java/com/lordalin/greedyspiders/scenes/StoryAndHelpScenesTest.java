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
		Configuration.notificationServerUrl = "http://127.0.0.1:9/";
		Host host = new Host();
		host.start(MainActivity.class, new Intent());
		host.waitSeconds(4);
		return host;
	}

	private static SceneManager smgr(Host pHost) {
		return (SceneManager) pHost.top();
	}

	@Test
	public void storyFromTheMenuRunsToItsEndOrIsSkippedAndTheMenuMusicComesBack() {
		Host host = startOnTheMenu();
		MenuScene menu = (MenuScene) smgr(host).getEngine().getScene();

		// The loading modal covers the menu while the story loads.
		List<Runnable> loading = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		host.tap(314, 234);
		String modal = host.show();
		assertTrue(modal, modal.contains("child   scene LoadingScene") && modal.contains("dialog_loading.png")
				&& modal.contains("\"Loading...\""));
		assertFalse(menu.themeMusic.isPlaying());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		loading.get(0).run();

		host.waitSeconds(3);
		assertTrue(host.show(), host.show().contains("scene StoryScene") && host.show().contains("bubble_music.png"));
		host.waitSeconds(11);
		assertTrue(host.show(), host.show().contains("bar_inside.png") && host.show().contains("spider_singer.png"));
		host.waitSeconds(28);
		assertTrue(host.show(), host.show().contains("greedyspiders.png") && host.show().contains("clouds.png"));
		host.waitSeconds(9);
		assertTrue(host.show(), host.show().startsWith("activity MainActivity\nscene MenuScene"));
		assertTrue(menu.themeMusic.isPlaying());

		// A tap, then BACK, skip the story.
		host.tap(314, 234);
		host.waitSeconds(2);
		assertTrue(host.show(), host.show().contains("scene StoryScene"));
		host.tap(100, 100);
		host.waitSeconds(0.5);
		assertTrue(host.show(), host.show().contains("scene MenuScene"));
		host.tap(314, 234);
		host.waitSeconds(2);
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
}
