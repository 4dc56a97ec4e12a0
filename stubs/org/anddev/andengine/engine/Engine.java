// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.engine;

import java.util.ArrayList;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.anddev.andengine.audio.music.MusicManager;
import org.anddev.andengine.audio.sound.SoundManager;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.camera.hud.HUD;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.input.touch.controller.ITouchController;
import org.anddev.andengine.input.touch.controller.SingleTouchController;
import org.anddev.andengine.opengl.font.FontManager;
import org.anddev.andengine.opengl.texture.TextureManager;

/**
 * Runs the game loop on the main thread. While started, a tick is posted on the main looper every
 * TICK_MILLISECONDS; each tick measures the time since the previous one with
 * SystemClock.uptimeMillis() and calls onUpdate(seconds), so the engine follows the looper's
 * clock (under Robolectric, ShadowLooper#idleFor drives it step by step).
 *
 * onUpdate runs, in order: the runnables queued with runOnUpdateThread, the update handlers, the
 * scene (see Scene) and the camera (which updates its HUD).
 *
 * Touches arrive through onTouch (the render view's OnTouchListener): the touch controller turns
 * the MotionEvent into TouchEvents, which are converted from surface pixels to scene coordinates
 * through the camera and offered to the camera's HUD first, then to the scene.
 */
public class Engine implements View.OnTouchListener, ITouchController.ITouchEventCallback {
	public static final long TICK_MILLISECONDS = 16;

	private final EngineOptions mEngineOptions;
	private final Camera mCamera;
	private Scene mScene;
	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();
	private final ArrayList<Runnable> mUpdateThreadRunnables = new ArrayList<Runnable>();
	private ITouchController mTouchController = new SingleTouchController();
	private final TextureManager mTextureManager = new TextureManager();
	private final FontManager mFontManager = new FontManager();
	private final MusicManager mMusicManager = new MusicManager();
	private final SoundManager mSoundManager = new SoundManager();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mTickRunnable = new Runnable() {
		@Override
		public void run() {
			onTick();
		}
	};
	private boolean mRunning;
	private long mLastTickMillis;
	private float mSecondsElapsedTotal;
	private int mSurfaceWidth;
	private int mSurfaceHeight;

	public Engine(final EngineOptions pEngineOptions) {
		this.mEngineOptions = pEngineOptions;
		this.mCamera = pEngineOptions.getCamera();
	}

	// ===== loop =====

	public synchronized void start() {
		if (!this.mRunning) {
			this.mRunning = true;
			this.mLastTickMillis = SystemClock.uptimeMillis();
			this.mHandler.removeCallbacks(this.mTickRunnable);
			this.mHandler.postDelayed(this.mTickRunnable, TICK_MILLISECONDS);
		}
	}

	public synchronized void stop() {
		if (this.mRunning) {
			this.mRunning = false;
			this.mHandler.removeCallbacks(this.mTickRunnable);
		}
	}

	public boolean isRunning() {
		return this.mRunning;
	}

	private void onTick() {
		if (!this.mRunning) {
			return;
		}
		final long now = SystemClock.uptimeMillis();
		final float secondsElapsed = (now - this.mLastTickMillis) / 1000f;
		this.mLastTickMillis = now;
		onUpdate(secondsElapsed);
		if (this.mRunning) {
			this.mHandler.removeCallbacks(this.mTickRunnable);
			this.mHandler.postDelayed(this.mTickRunnable, TICK_MILLISECONDS);
		}
	}

	public void onUpdate(final float pSecondsElapsed) {
		this.mSecondsElapsedTotal += pSecondsElapsed;
		if (!this.mUpdateThreadRunnables.isEmpty()) {
			final ArrayList<Runnable> runnables;
			synchronized (this.mUpdateThreadRunnables) {
				runnables = new ArrayList<Runnable>(this.mUpdateThreadRunnables);
				this.mUpdateThreadRunnables.clear();
			}
			for (final Runnable runnable : runnables) {
				runnable.run();
			}
		}
		if (!this.mUpdateHandlers.isEmpty()) {
			for (final IUpdateHandler updateHandler : new ArrayList<IUpdateHandler>(this.mUpdateHandlers)) {
				if (this.mUpdateHandlers.contains(updateHandler)) {
					updateHandler.onUpdate(pSecondsElapsed);
				}
			}
		}
		final Scene scene = this.mScene;
		if (scene != null) {
			scene.onUpdate(pSecondsElapsed);
		}
		if (this.mCamera != null) {
			this.mCamera.onUpdate(pSecondsElapsed);
		}
	}

	public float getSecondsElapsedTotal() {
		return this.mSecondsElapsedTotal;
	}

	/** Queues pRunnable to run at the start of the next update. */
	public void runOnUpdateThread(final Runnable pRunnable) {
		synchronized (this.mUpdateThreadRunnables) {
			this.mUpdateThreadRunnables.add(pRunnable);
		}
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		this.mUpdateHandlers.add(pUpdateHandler);
	}

	public void unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		this.mUpdateHandlers.remove(pUpdateHandler);
	}

	public void clearUpdateHandlers() {
		this.mUpdateHandlers.clear();
	}

	// ===== scene, camera, options, managers =====

	public EngineOptions getEngineOptions() {
		return this.mEngineOptions;
	}

	public Camera getCamera() {
		return this.mCamera;
	}

	public Scene getScene() {
		return this.mScene;
	}

	public void setScene(final Scene pScene) {
		this.mScene = pScene;
	}

	public void onLoadComplete(final Scene pScene) {
		setScene(pScene);
	}

	public TextureManager getTextureManager() {
		return this.mTextureManager;
	}

	public FontManager getFontManager() {
		return this.mFontManager;
	}

	public MusicManager getMusicManager() {
		return this.mMusicManager;
	}

	public SoundManager getSoundManager() {
		return this.mSoundManager;
	}

	// ===== surface and touch =====

	/** Set by the render view when its size changes. */
	public void setSurfaceSize(final int pSurfaceWidth, final int pSurfaceHeight) {
		this.mSurfaceWidth = pSurfaceWidth;
		this.mSurfaceHeight = pSurfaceHeight;
	}

	/** The render view's width in pixels; the camera's width while the view has no size yet. */
	public int getSurfaceWidth() {
		return this.mSurfaceWidth > 0 || this.mCamera == null ? this.mSurfaceWidth : (int) this.mCamera.getCameraSceneWidth();
	}

	/** The render view's height in pixels; the camera's height while the view has no size yet. */
	public int getSurfaceHeight() {
		return this.mSurfaceHeight > 0 || this.mCamera == null ? this.mSurfaceHeight : (int) this.mCamera.getCameraSceneHeight();
	}

	public ITouchController getTouchController() {
		return this.mTouchController;
	}

	public void setTouchController(final ITouchController pTouchController) {
		this.mTouchController = pTouchController;
	}

	/** Entry point for the render view's touches (MotionEvent in view pixels). */
	@Override
	public boolean onTouch(final View pView, final MotionEvent pMotionEvent) {
		if (!this.mRunning) {
			return false;
		}
		this.mTouchController.onHandleMotionEvent(pMotionEvent, this);
		return true;
	}

	/** A TouchEvent in surface pixels from the touch controller. */
	@Override
	public boolean onTouchEvent(final TouchEvent pSurfaceTouchEvent) {
		if (this.mCamera == null) {
			return this.mScene != null && this.mScene.onSceneTouchEvent(pSurfaceTouchEvent);
		}
		this.mCamera.convertSurfaceToSceneTouchEvent(pSurfaceTouchEvent, this.mSurfaceWidth, this.mSurfaceHeight);
		final HUD hud = this.mCamera.getHUD();
		if (hud != null && hud.onSceneTouchEvent(pSurfaceTouchEvent)) {
			return true;
		}
		final Scene scene = this.mScene;
		return scene != null && scene.onSceneTouchEvent(pSurfaceTouchEvent);
	}
}
