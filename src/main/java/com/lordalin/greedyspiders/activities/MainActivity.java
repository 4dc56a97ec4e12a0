package com.lordalin.greedyspiders.activities;

import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.model.LevelsHandler;
import com.lordalin.greedyspiders.scenes.SplashScene;
import com.lordalin.greedyspiders.utils.TiledPropsUtil;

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
		changeState(new SplashScene(this));
	}
}
