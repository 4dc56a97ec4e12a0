package com.lordalin.greedyspiders.activities;

import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.enums.ScenarioName;
import com.lordalin.greedyspiders.model.Level;
import com.lordalin.greedyspiders.model.LevelsHandler;
import com.lordalin.greedyspiders.scenes.GameScene;
import com.lordalin.greedyspiders.scenes.MenuScene;
import com.lordalin.greedyspiders.scenes.SplashScene;
import com.lordalin.greedyspiders.utils.LevelParser;
import com.lordalin.greedyspiders.utils.TiledPropsUtil;
import com.lordalin.greedyspiders.utils.Tools;

import java.io.File;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.options.EngineOptions;

/**
 * The game's activity: a landscape, fullscreen SceneManager that starts on the splash scene.
 */
public class MainActivity extends SceneManager {

	public MainActivity() {
		super(EngineOptions.ScreenOrientation.LANDSCAPE, true, DEF_RES_CACHE_SIZE);
	}

	@Override
	protected int getLayoutID() {
		return R.layout.game_layout;
	}

	@Override
	protected int getRenderSurfaceViewID() {
		return R.id.game_rendersurfaceview;
	}

	@Override
	public Engine onLoadEngine() {
		final Engine engine = super.onLoadEngine();
		// Both read the density and asset folder that SceneManager has just set.
		TiledPropsUtil.loadProps(this);
		LevelsHandler.parseLevels(this);
		restoreSoundsConfig();
		return engine;
	}

	@Override
	public void onLoadComplete() {
		final File levelTestFile = (File) getIntent().getSerializableExtra("levelTestFile");
		if (levelTestFile == null) {
			changeState(new SplashScene(this));
			return;
		}
		// Started by the level editor's play button: its level, on Time to Eat's backgrounds since
		// editor files carry none the game reads, is played over a menu that loads the game's
		// shared resources, and the game's end returns to the editor.
		if (!Tools.isFreeVersion(this)) {
			// The licence check runs as it does on the splash.
			new SplashScene(this).checkLicense();
		}
		final Level level = Tools.parseLevelFromFile(this, levelTestFile);
		level.backgrounds = LevelParser.parseLevel(this, LevelsHandler.getScenario(ScenarioName.TIME_TO_EAT.getKey()).levels.get(0)).backgrounds;
		LevelsHandler.setGeneratedLevel("LGEN", level);
		final MenuScene menu = new MenuScene(this) {
			@Override
			public void onResumeScene(int resultCode) {
				finish();
			}
		};
		menu.onLoadResources();
		changeState(menu);
		showLoadingScene(menu, new GameScene(this, 1), StateAction.PUSH);
	}
}
