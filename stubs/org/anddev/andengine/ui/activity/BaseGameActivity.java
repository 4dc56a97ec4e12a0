// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.anddev.andengine.audio.music.MusicManager;
import org.anddev.andengine.audio.sound.SoundManager;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.view.RenderSurfaceView;

/**
 * Runs the engine's life cycle. onCreate: mEngine = onLoadEngine(), then the content view (a
 * RenderSurfaceView wired to the engine). First onResume: onLoadResources(), onLoadScene() (set
 * on the engine when not null), onLoadComplete(). Every onResume then starts the engine and
 * calls onResumeGame(); every onPause stops it and calls onPauseGame().
 */
public abstract class BaseGameActivity extends Activity {
	protected Engine mEngine;
	private boolean mGameLoaded;

	public abstract Engine onLoadEngine();

	public abstract void onLoadResources();

	public abstract Scene onLoadScene();

	public abstract void onLoadComplete();

	public void onPauseGame() {
	}

	public void onResumeGame() {
	}

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		this.mEngine = onLoadEngine();
		onSetContentView();
	}

	protected void onSetContentView() {
		final RenderSurfaceView renderSurfaceView = new RenderSurfaceView(this);
		renderSurfaceView.setRenderer(this.mEngine);
		setContentView(renderSurfaceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!this.mGameLoaded) {
			this.mGameLoaded = true;
			onLoadResources();
			final Scene scene = onLoadScene();
			if (scene != null) {
				this.mEngine.onLoadComplete(scene);
			}
			onLoadComplete();
		}
		this.mEngine.start();
		onResumeGame();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.mEngine.stop();
		onPauseGame();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.mEngine != null) {
			this.mEngine.stop();
		}
	}

	public Engine getEngine() {
		return this.mEngine;
	}

	public MusicManager getMusicManager() {
		return this.mEngine.getMusicManager();
	}

	public SoundManager getSoundManager() {
		return this.mEngine.getSoundManager();
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		this.mEngine.runOnUpdateThread(pRunnable);
	}
}
