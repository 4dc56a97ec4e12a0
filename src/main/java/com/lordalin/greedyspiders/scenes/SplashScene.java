/*
 * Shows the studio logo while the menu scene's resources load in a background task, and switches
 * to the menu no sooner than `SPLASH_DURATION` seconds after `onLoad` starts. Builds that are not
 * the free version first run a licence check on a separate thread. The result is stored as the
 * "purchased" preference, so once it is true later launches skip the check.
 */
package com.lordalin.greedyspiders.scenes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ServerManagedPolicy;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.andengine.SceneState;
import com.lordalin.greedyspiders.utils.AnalyticsTracker;
import com.lordalin.greedyspiders.utils.AsyncTaskLoader;
import com.lordalin.greedyspiders.utils.Constants;
import com.lordalin.greedyspiders.utils.IAsyncCallback;
import com.lordalin.greedyspiders.utils.Tools;

import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePack;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackLoader;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackerSource;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class SplashScene extends SceneState {
	
	/**
	 * Minimum time in seconds that the splash stays up.
	 */
	private final float SPLASH_DURATION = 2.5f;
	private ITexture mTexSplash;
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;

	public SplashScene(SceneManager pSceneManager) {
		super(pSceneManager);
	}

	@Override
	public void onLoadResources() {
	}

	@Override
	public void onLoad() {
		
		// The check starts before any loading and runs in parallel with it; its result does not
		// gate the switch to the menu.
		if (!Tools.isFreeVersion(getSmgr())) {
			checkLicense();
		}

		//Load resources
		final long startTime = System.currentTimeMillis();

		// The start time is taken before the pack loads, so pack loading counts toward the minimum
		// duration.
		TexturePack tpSplash = null;
		try {
			tpSplash = new TexturePackLoader(this.getSmgr(),
					Tools.assetBaseDpi, TexturePackerSource.ASSETS)
					.loadFromAsset(getSmgr(), "cfg_splash.xml");
		} catch (TexturePackParseException e) {
			e.printStackTrace();
		}

		//Load the texture on memory
		mTexSplash = tpSplash.getTexture();
		TextureRegion mTexRegLogo = tpSplash.getTexturePackTextureRegionLibrary()
				.get("logo_lordalin.png");
		
		// The texture must be loaded into the engine before the logo can draw; `onDestroy` unloads
		// it.
		getSmgr().getEngine().getTextureManager().loadTexture(mTexSplash);
		
		// Splash logo
		Sprite spriteLogo = new Sprite(getSmgr().getScreenWidth() / 2
				- (mTexRegLogo.getWidth() / 2), getSmgr()
				.getScreenHeight()
				/ 2 - (mTexRegLogo.getHeight() / 2), mTexRegLogo);
		attachChild(spriteLogo);
		
		//Scene to launch
		final MenuScene mMenuScene = new MenuScene(getSmgr());
		
		//Register callback
		IAsyncCallback callback = new IAsyncCallback() {
			@Override
			public void workToDo() {
				// Runs in the task: records the version in analytics, then loads the menu's
				// resources.
				AnalyticsTracker.getInstance(getSmgr()).trackEvent("Menu", "Version",
						(Tools.isFreeVersion(getSmgr()) ? "Free" : "Full"));

				mMenuScene.onLoadResources();
			}

			@Override
			public void onComplete() {
				// Waits out the rest of the minimum duration. Example: if loading took 1.2 s, a
				// timer fires after 2.5 - 1.2 = 1.3 s; if it took 3 s, the menu is shown at once.
				long currTime = System.currentTimeMillis();
				// Elapsed time in seconds
				float difTime = (currTime - startTime) / 1000f;
				
				if (difTime >= SPLASH_DURATION) {
					//No time to wait, launch menu scene
					getSmgr().changeState(mMenuScene);
				} else {
					// Keep the splash a bit longer
					final float remainingTime = SPLASH_DURATION - difTime;
					
					// A one-shot timer on this scene's update handlers switches to the menu when
					// it fires.
					registerUpdateHandler(new TimerHandler(remainingTime,
							new ITimerCallback() {
								
								@Override
								public void onTimePassed(TimerHandler pTimerHandler) {
									//Launch menu scene
									getSmgr().changeState(mMenuScene);
								}
							}));
				}
			}
		};
		
		//Launch the background task and register the callbacks
		new AsyncTaskLoader().execute(callback);
	}

	/**
	 * Skips the check when "purchased" is already true. Otherwise it builds the checker on a new
	 * thread and starts `checkAccess`, and `MyLicenseCheckerCallback` stores the outcome.
	 */
	public void checkLicense() {
		SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		boolean purchased = prefs.getBoolean("purchased", false);
		
		if(purchased){
			Log.i("GreedySpiders", "License already checked");
		}else{
			Thread t = new Thread(){
				@Override
				public void run() {
					
					mLicenseCheckerCallback = new MyLicenseCheckerCallback();
					mChecker = new LicenseChecker(getSmgr(), new ServerManagedPolicy(getSmgr(), new AESObfuscator(Constants.SALT, getSmgr().getPackageName(), Tools.getAndroidId(getSmgr()))), "YOUR_LICENSE_PUBLIC_KEY");

					mChecker.checkAccess(mLicenseCheckerCallback);
				}
			};
			t.start();
		}
	}
	
	/**
	 * Back is swallowed so the splash cannot be left early; every other key returns null.
	 */
	@Override
	public Boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		
		return null;
	}

	@Override
	public Boolean onKeyUp(int keyCode, KeyEvent event) {
		return null;
	}

	@Override
	public void onPauseGame() {
		
	}

	@Override
	public void onResumeGame() {
	}

	/**
	 * Detaches the scene and frees the splash texture loaded in `onLoad`.
	 */
	@Override
	public void onDestroy() {
		getSmgr().detachEntity(this);
		getSmgr().getEngine().getTextureManager().unloadTexture(mTexSplash);
	}
	
	/**
	 * Each branch that reaches a final answer writes "purchased". If nothing is stored, or false
	 * is stored, `checkLicense` runs the check again on the next launch.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		@Override
		public void allow(int reason) {
			SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
			Log.i("GreedySpiders", "License check: allowed");

			// "purchased" is set to true only when the package manager reports an installer
			// package; a null installer name stores false.
			String srcInstallerName = getSmgr().getPackageManager()
					.getInstallerPackageName(getSmgr().getPackageName());
			
			boolean purchased = false;
			if (srcInstallerName != null) {
				Log.i("GreedySpiders", "Source installer name:" + srcInstallerName);
				AnalyticsTracker.getInstance(getSmgr()).trackEvent(
						"Menu", "Version", "Full-Bought");
				purchased = true;
			} else {
				AnalyticsTracker.getInstance(getSmgr()).trackEvent(
						"Menu", "Version", "Full-Hacked");
				Log.i("GreedySpiders", "Insallation is not from Google Play.");
			}

			//Store purchase state
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("purchased", purchased);
			editor.commit();
		}

		@Override
		public void dontAllow(int reason) {
			
			//On RETRY nothing is stored
			if(reason == Policy.RETRY){
				Log.i("GreedySpiders", "dontAllow: reason-->RETRY");
			}else{
				
				// Any other refusal stores false, so the check is repeated on the next launch.
				Log.i("GreedySpiders", "dontAllow, reason: " + reason);
				
				SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
				Log.i("GreedySpiders", "License check: don't allowed");

				AnalyticsTracker.getInstance(getSmgr()).trackEvent(
						"Menu", "Version", "Full-Ads");

				//Store purchase state
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("purchased", false);
				editor.commit();
			}

		}

		@Override
		public void applicationError(int errorCode) {
			// Only logged; no preference is written.
			Log.i("GreedySpiders", "License error: " + errorCode);
		}

	}

}
