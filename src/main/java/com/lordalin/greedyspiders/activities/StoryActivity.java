/*
 * Plays a timed, skippable story cutscene before a level. It packs the artwork into texture
 * atlases and turns it into sprites; an update handler then walks a step counter through fourteen
 * stages, each of which fires once a running clock passes a set second. Most stages build a fresh
 * Entity layer from the shared sprites and hand it to FadeTransition, with a callback that places
 * and animates those sprites; other stages add bubbles, a web, a flicker or a crash straight onto
 * the scene. A tap or the last stage calls finishStory, which unloads the textures and then either
 * starts GameActivity with the incoming level number or simply closes. Music follows the saved
 * sound setting and is paused and resumed with the game.
 */
package com.lordalin.greedyspiders.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Display;
import android.view.KeyEvent;

import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.andengine.FadeTransition;
import com.lordalin.greedyspiders.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.FadeInModifier;
import org.anddev.andengine.entity.modifier.FadeOutModifier;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.RotationAtModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureBuilder;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.opengl.util.GLHelper;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.Callback;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.ease.EaseElasticInOut;
import org.anddev.andengine.util.modifier.ease.EaseElasticOut;
import org.anddev.andengine.util.modifier.ease.EaseExponentialIn;

public class StoryActivity extends BaseGameActivity {

	/**
	 * Screen size in pixels, read from the default display in onLoadEngine. Every layer centres
	 * its frame with CAMERA_WIDTH / 2, which is integer division, so an odd width such as 801
	 * gives 400 before half the sprite width is subtracted.
	 */
	private static int CAMERA_WIDTH;
	private static int CAMERA_HEIGHT;

	private Camera mCamera;

	private Scene mScene;

	/**
	 * Set by loadSoundsConfig from the saved preference; playMusic and playSound check them on
	 * every call.
	 */
	private boolean musicEnabled, soundsFxEnabled;

	/**
	 * Every atlas created in onLoadResources, kept so that unloadAll can unload all of them in one
	 * call.
	 */
	private ArrayList<ITexture> mTexturesLoaded;

	// TEXTURES
	private Sprite spriteFrameOutside, spriteClouds, spriteBugsOutside,
			spriteMusicBubble, spriteFrameBar;

	private Sprite spriteFrameOutsideZoom, spritePaperSign;

	private AnimatedSprite spriteRedBug, spriteBurgundyBug, spriteYellowBug,
			spriteBlueBug, spritePurpleBug;

	private Sprite spriteFrameBarZoom;

	private AnimatedSprite spriteSpiderGuitar, spriteSpiderSinger,
			spriteSpiderDrummer;
	private Sprite spriteHungryBubble, spriteSpiderBubble, spriteOuchBubble,
			spriteSpiderWeb, spriteCrash;
	private Sprite spriteTitle;

	/**
	 * Sound effects keyed by asset name without the extension; playSound only works with the two
	 * keys put here in onLoadResources.
	 */
	public HashMap<String, Sound> soundsMap;

	private Music themeMusic;
	private Music ambientMusic;

	private Entity layerFrameOutside;

	/**
	 * Seconds since the update handler was registered in onLoadComplete; every stage threshold in
	 * onUpdate is compared against it.
	 */
	private float mSecondsElapsedAccumulator;

	/**
	 * Index of the next stage to run, from 0 to 14. A stage fires only when its time has passed
	 * and this value matches, and the stage then moves it on, so no stage runs twice.
	 */
	private int storyStep = 0;

	/**
	 * Set once GameActivity has been started; finishStory uses it to ignore later calls and onStop
	 * uses it to close this activity.
	 */
	private boolean stopStory = false;
	/**
	 * Set when the game pauses, so that onResumeGame knows to start the music again.
	 */
	private boolean restoreMusic = false;

	@Override
	public Engine onLoadEngine() {
		Display display = getWindowManager().getDefaultDisplay();
		CAMERA_WIDTH = display.getWidth();
		CAMERA_HEIGHT = display.getHeight();

		BitmapTextureAtlasTextureRegionFactory
				.setCreateTextureRegionBuffersManaged(true);

		// The camera covers the whole display in pixels, so every position below is in screen
		// pixels built from values passed through Tools.dipToPixel.
		mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);

		// Full screen and landscape, with a resolution policy that keeps the display's own ratio.
		// Music and sound are enabled here because onLoadResources creates both through the
		// engine's managers.
		final EngineOptions engineOpts = new EngineOptions(true,
				EngineOptions.ScreenOrientation.LANDSCAPE, new RatioResolutionPolicy(
						CAMERA_WIDTH, CAMERA_HEIGHT), mCamera)
				.setNeedsMusic(true).setNeedsSound(true);

		engineOpts.getRenderOptions().disableExtensionVertexBufferObjects();
		// Touch events are handled on the update thread, the same thread as the stage handler, so
		// a tap and the timer never run finishStory at the same time.
		engineOpts.getTouchOptions().enableRunOnUpdateThread();

		return new Engine(engineOpts);
	}

	@Override
	public void onLoadResources() {

		// Each atlas side is the next power of two above its converted size; at a factor of 1, 620
		// by 500 becomes 1024 by 512. The regions below are only queued into these atlases and get
		// their places when build is called.
		BuildableBitmapTextureAtlas buildTexFrameOne = new BuildableBitmapTextureAtlas(
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(620)),
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(500)),
				TextureOptions.DEFAULT);

		BuildableBitmapTextureAtlas buildTexFrameOneZoom = new BuildableBitmapTextureAtlas(
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(600)),
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(340)),
				TextureOptions.BILINEAR);

		BuildableBitmapTextureAtlas buildTexFrameBar = new BuildableBitmapTextureAtlas(
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(600)),
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(500)),
				TextureOptions.DEFAULT);

		BuildableBitmapTextureAtlas buildTexBugs = new BuildableBitmapTextureAtlas(
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(650)),
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(400)),
				TextureOptions.DEFAULT);

		BuildableBitmapTextureAtlas buildTexFrameBarZoom = new BuildableBitmapTextureAtlas(
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(650)),
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(400)),
				TextureOptions.DEFAULT);

		BuildableBitmapTextureAtlas buildTexSpiders = new BuildableBitmapTextureAtlas(
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(450)),
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(480)),
				TextureOptions.BILINEAR);

		BuildableBitmapTextureAtlas buildTexTitle = new BuildableBitmapTextureAtlas(
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(430)),
				MathUtils.nextPowerOfTwo(Tools.dipToPixel(100)),
				TextureOptions.BILINEAR);

		// Textures unloading
		mTexturesLoaded = new ArrayList<ITexture>();
		mTexturesLoaded.add(buildTexFrameOne);
		mTexturesLoaded.add(buildTexFrameOneZoom);
		mTexturesLoaded.add(buildTexFrameBar);
		mTexturesLoaded.add(buildTexBugs);
		mTexturesLoaded.add(buildTexFrameBarZoom);
		mTexturesLoaded.add(buildTexSpiders);
		mTexturesLoaded.add(buildTexTitle);

		// A region is placed in whichever atlas it is created from; the outside frame, clouds,
		// bugs and music bubble share the first one.
		TextureRegion mTexRegFrameOutside = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameOne, this,
						R.drawable.story_outside);
		TextureRegion mTexRegClouds = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameOne, this,
						R.drawable.story_clouds);
		TextureRegion mTexRegBugsOutside = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameOne, this,
						R.drawable.story_outside_bugs);
		TextureRegion mTexRegMusicBubble = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameOne, this,
						R.drawable.story_music_bubble);

		TextureRegion mTexRegFrameOutsideZoom = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameOneZoom, this,
						R.drawable.story_outside_zoom);
		TextureRegion mTexRegPaperSign = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameOneZoom, this,
						R.drawable.story_paper_sign);

		TextureRegion mTexRegFrameBar = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameBar, this, R.drawable.story_bar);
		TextureRegion mTexRegFrameBarZoom = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameBarZoom, this,
						R.drawable.story_bar_zoom);
		TextureRegion mTexRegHungryBubble = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameBarZoom, this,
						R.drawable.story_hungry_bubble);

		// Bugs
		TiledTextureRegion mTexRegRedBug = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildTexBugs, this,
						R.drawable.story_red_bug, 3, 1);
		// Tiled regions split the image into columns in one row: three frames here, four for the
		// blue bug and two for the purple bug. The frame indexes later passed to animate must stay
		// below these counts.
		TiledTextureRegion mTexRegBurgundyBug = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildTexBugs, this,
						R.drawable.story_burgundy_bug, 3, 1);
		TiledTextureRegion mTexRegYellowBug = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildTexBugs, this,
						R.drawable.story_yellow_bug, 3, 1);
		TiledTextureRegion mTexRegBlueBug = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildTexBugs, this,
						R.drawable.story_blue_bug, 4, 1);
		TiledTextureRegion mTexRegPurpleBug = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildTexBugs, this,
						R.drawable.story_purple_bug, 2, 1);

		// Spiders
		TiledTextureRegion mTexRegSpiderGuitar = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildTexSpiders, this,
						R.drawable.story_spider_guitar, 3, 1);
		TiledTextureRegion mTexRegSpiderSinger = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildTexSpiders, this,
						R.drawable.story_spider_singer, 3, 1);
		TiledTextureRegion mTexRegSpiderDrummer = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildTexSpiders, this,
						R.drawable.story_spider_drummer, 3, 1);

		// The web, the spider bubble, the ouch bubble and the crash share the bar atlas.
		TextureRegion mTexRegSpiderWeb = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameBar, this,
						R.drawable.story_spider_web);

		TextureRegion mTexRegSpiderBubble = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameBar, this,
						R.drawable.story_spider_bubble);

		TextureRegion mTexRegOuchBubble = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameBar, this,
						R.drawable.story_ouch_bubble);

		TextureRegion mTexRegCrash = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexFrameBar, this,
						R.drawable.story_crash);

		// Final banner
		TextureRegion mTexRegTitle = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildTexTitle, this,
						R.drawable.story_gs_title);

		// Dithering is turned on when this sprite starts drawing.
		spriteFrameOutside = new Sprite(0, 0, mTexRegFrameOutside) {
			@Override
			protected void onInitDraw(final GL10 pGL) {
				super.onInitDraw(pGL);
				GLHelper.enableDither(pGL);
			}
		};

		spriteClouds = new Sprite(0, Tools.floatToDip(-40), mTexRegClouds);

		spriteBugsOutside = new Sprite(0, 0, mTexRegBugsOutside);

		spriteMusicBubble = new Sprite(0, 0, mTexRegMusicBubble);

		spriteFrameOutsideZoom = new Sprite(0, 0, mTexRegFrameOutsideZoom);

		spritePaperSign = new Sprite(0, 0, mTexRegPaperSign);

		spriteFrameBar = new Sprite(0, 0, mTexRegFrameBar);

		spriteRedBug = new AnimatedSprite(0, 0, mTexRegRedBug);

		spriteBurgundyBug = new AnimatedSprite(0, 0, mTexRegBurgundyBug);

		spriteYellowBug = new AnimatedSprite(0, 0, mTexRegYellowBug);

		spriteBlueBug = new AnimatedSprite(0, 0, mTexRegBlueBug);

		spritePurpleBug = new AnimatedSprite(0, 0, mTexRegPurpleBug);

		spriteFrameBarZoom = new Sprite(0, 0, mTexRegFrameBarZoom);

		spriteSpiderGuitar = new AnimatedSprite(0, 0, mTexRegSpiderGuitar);

		spriteSpiderSinger = new AnimatedSprite(0, 0, mTexRegSpiderSinger);

		spriteSpiderDrummer = new AnimatedSprite(0, 0, mTexRegSpiderDrummer);

		spriteHungryBubble = new Sprite(0, 0, mTexRegHungryBubble);

		spriteSpiderWeb = new Sprite(0, 0, mTexRegSpiderWeb);

		spriteSpiderBubble = new Sprite(0, 0, mTexRegSpiderBubble);

		spriteOuchBubble = new Sprite(0, 0, mTexRegOuchBubble);

		spriteCrash = new Sprite(0, 0, mTexRegCrash);

		spriteTitle = new Sprite(0, 0, mTexRegTitle);

		// Standard alpha blending lets the bubble fade in from alpha 0 over the zoomed bar.
		spriteHungryBubble.setBlendFunction(GL10.GL_SRC_ALPHA,
				GL10.GL_ONE_MINUS_SRC_ALPHA);

		// Asset names below are relative to the mfx folder in assets.
		MusicFactory.setAssetBasePath("mfx/");
		SoundFactory.setAssetBasePath("mfx/");

		// If any build or load throws, the rest of this block is skipped and loading carries on
		// after the trace is printed, which is why the music fields are null-checked wherever they
		// are used later.
		try {
			buildTexFrameOne
					.build(new BlackPawnTextureBuilder<>(0));
			buildTexFrameOneZoom
					.build(new BlackPawnTextureBuilder<>(0));
			buildTexFrameBar
					.build(new BlackPawnTextureBuilder<>(0));
			buildTexBugs
					.build(new BlackPawnTextureBuilder<>(0));
			buildTexFrameBarZoom
					.build(new BlackPawnTextureBuilder<>(0));
			buildTexSpiders
					.build(new BlackPawnTextureBuilder<>(0));
			buildTexTitle
					.build(new BlackPawnTextureBuilder<>(0));

			themeMusic = MusicFactory.createMusicFromAsset(
					mEngine.getMusicManager(), this, "music_theme.ogg");

			ambientMusic = MusicFactory.createMusicFromAsset(
					mEngine.getMusicManager(), this, "ambient_night.ogg");

			soundsMap = new HashMap<String, Sound>();
			soundsMap.put(
					"story_short_circuit",
					SoundFactory.createSoundFromAsset(
							mEngine.getSoundManager(), this,
							"story_short_circuit.ogg"));

			soundsMap.put(
					"story_bugs_tape",
					SoundFactory.createSoundFromAsset(
							mEngine.getSoundManager(), this,
							"story_bugs_tape.ogg"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The atlases go to the texture manager only after they have been built, so their regions
		// already have their places.
		mEngine.getTextureManager().loadTextures(buildTexFrameOne,
				buildTexFrameOneZoom, buildTexFrameBar, buildTexBugs,
				buildTexFrameBarZoom, buildTexSpiders, buildTexTitle);
	}

	@Override
	public Scene onLoadScene() {
		mScene = new Scene();

		// Any finger down anywhere skips the story; the listener returns true for every event, so
		// none is passed on.
		mScene.setOnSceneTouchListener(new Scene.IOnSceneTouchListener() {
			@Override
			public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
				if (pSceneTouchEvent.isActionDown()){ // Skip this part of the game
					finishStory();
				}	
				return true;
			}
		});

		return mScene;
	}

	@Override
	public void onLoadComplete() {
		// Preferences are read before the handler starts, so the first stage already knows whether
		// music may play.
		loadSoundsConfig();

		mEngine.registerUpdateHandler(new IUpdateHandler() {

			@Override
			public void reset() {
			}

			@Override
			public void onUpdate(float pSecondsElapsed) {

				// Only one branch of the else-if chain runs per frame. If one frame jumps the
				// clock from 6.9 to 13 seconds, stage 1 runs now and stage 2 on the next frame, so
				// late stages catch up one frame at a time.
				mSecondsElapsedAccumulator += pSecondsElapsed;

				// Stage 0 attaches the opening layer directly, with no transition, and starts both
				// tracks, the theme at volume 0.2.
				if (mSecondsElapsedAccumulator > 1 && storyStep == 0) { // Initial story layer
					getLayerOutside();
					playMusic(themeMusic, 0.2f);
					playMusic(ambientMusic);
					storyStep = 1;
				} else if (mSecondsElapsedAccumulator > 7 && storyStep == 1) {
					if (themeMusic != null)
						themeMusic.setVolume(0.55f);

					// Opaque black is the colour shown between layers.
					FadeTransition.makeSolidTransition(mEngine, 0.3f, mScene,
							getLayerOutsideWithBugsSign(), Color.BLACK, null);
					storyStep = 2;
					
				} else if (mSecondsElapsedAccumulator > 12.5 && storyStep == 2) {
					// The night ambience stops while the story is inside the bar, and the theme
					// plays at full volume.
					if (ambientMusic != null)
						ambientMusic.pause();

					if (themeMusic != null)
						themeMusic.setVolume(1f);

					// getLayerFrameBar only attaches the sprites; their places, scale and
					// animations are set in the callback handed to the transition.
					FadeTransition.makeSolidTransition(mEngine, 0.3f, mScene,
							getLayerFrameBar(), Color.BLACK,
							new Callback<Void>() {
								@Override
								public void onCallback(Void pCallbackValue) {
									getLayerFrameBarCallback();
								}
							});
					storyStep = 3;
					
				} else if (mSecondsElapsedAccumulator > 17.5 && storyStep == 3) {

					FadeTransition.makeSolidTransition(mEngine, 0.3f, mScene,
							getLayerFrameBarZoom(), Color.BLACK,
							new Callback<Void>() {
								@Override
								public void onCallback(Void pCallbackValue) {
									getLayerFrameBarZoomCallback();
								}
							});
					storyStep = 4;
					
				} else if (mSecondsElapsedAccumulator > 25.5 && storyStep == 4) {

					// Back to the wide bar view. The same callback shrinks the spiders to 0.52
					// again after the zoomed stage set them to 1.
					FadeTransition.makeSolidTransition(mEngine, 0.3f, mScene,
							getLayerFrameBar(), Color.BLACK,
							new Callback<Void>() {
								@Override
								public void onCallback(Void pCallbackValue) {
									getLayerFrameBarCallback();
								}
							});
					storyStep = 5;
					
				} else if (mSecondsElapsedAccumulator > 28 && storyStep == 5) {

					// Stages 5 to 8 add to the bar layer without replacing it: the bubbles at 28
					// s, the web at 31.5 s, then the sound and the flicker at 32.21 s.
					showBugsBubbles();
					storyStep = 6;
					
				} else if (mSecondsElapsedAccumulator > 31.5 && storyStep == 6) {

					showSpiderWeb();
					storyStep = 7;
					
				} else if (mSecondsElapsedAccumulator > 32.21 && storyStep == 7) {

					playSound("story_short_circuit");
					blinkLights();
					storyStep = 8;
					
				} else if (mSecondsElapsedAccumulator > 34 && storyStep == 8) {

					// The flicker from the previous stage ends no earlier than about 33.86 s on a
					// fully black rectangle, so the crash image at 34 s appears over black.
					if (themeMusic != null)
						themeMusic.stop();

					showCrash();
					storyStep = 9;
					
				} else if (mSecondsElapsedAccumulator > 34.6 && storyStep == 9) {

					// Outside again: the ambience restarts through playMusic, so the music setting
					// still applies, and the new layer swings the sign away.
					playMusic(ambientMusic);

					if (themeMusic != null)
						themeMusic.setVolume(0.55f);

					FadeTransition.makeSolidTransition(mEngine, 0.3f, mScene,
							getLayerOutsideWithSpidersSign(), Color.BLACK, null);
					storyStep = 10;
					
				} else if (mSecondsElapsedAccumulator > 36.4 && storyStep == 10) {

					playSound("story_bugs_tape");
					storyStep = 11;

				} else if (mSecondsElapsedAccumulator > 38 && storyStep == 11) {

					// The theme comes back to full volume over a quiet ambience before the final
					// title.
					if (themeMusic != null)
						themeMusic.setVolume(1f);

					if (ambientMusic != null)
						ambientMusic.setVolume(0.15f);

					storyStep = 12;
					
				} else if (mSecondsElapsedAccumulator > 39.5 && storyStep == 12) {

					FadeTransition.makeSolidTransition(mEngine, 0.3f, mScene,
							getLayerFinalOutside(), Color.BLACK,
							new Callback<Void>() {
								@Override
								public void onCallback(Void pCallbackValue) {
									getLayerFinalOutsideCallback();
								}
							});
					storyStep = 13;
					
				} else if (mSecondsElapsedAccumulator > 49 && storyStep == 13) {
					// At 49 s the story ends on its own. Step 14 matches no branch, so the handler
					// does nothing afterwards.
					finishStory();
					storyStep = 14;
				}
			}
		});
	}

	private void getLayerOutside() {
		// Centres the frame horizontally; with an 800 pixel camera and a 620 pixel frame, the
		// offset is 400 - 310 = 90. The bugs and the bubble are placed relative to it, and the
		// clouds drift from x = dipToPixel(100) to 0 over 15 s.
		float xoffset = CAMERA_WIDTH / 2 - spriteFrameOutside.getWidth() / 2f;

		spriteFrameOutside.setPosition(xoffset, 0);
		spriteBugsOutside.setPosition(
				xoffset + Tools.dipToPixel(350),
				Tools.dipToPixel(200));
		spriteMusicBubble.setBlendFunction(GL10.GL_SRC_ALPHA,
				GL10.GL_ONE_MINUS_SRC_ALPHA);
		// The bubble starts invisible and fades in over 0.5 s after a 3 s delay.
		spriteMusicBubble.setAlpha(0);
		spriteMusicBubble.setPosition(
				xoffset + Tools.dipToPixel(385),
				Tools.dipToPixel(185));

		// Registering movement for the clouds
		spriteClouds.registerEntityModifier(new MoveXModifier(15,
				Tools.dipToPixel(100), 0));

		spriteMusicBubble.registerEntityModifier(new SequenceEntityModifier(
				new DelayModifier(3), new FadeInModifier(0.5f)));

		// Setting the Main entity to layer
		spriteFrameOutside.setParent(null);
		spriteClouds.setParent(null);
		spriteBugsOutside.setParent(null);
		spriteMusicBubble.setParent(null);

		layerFrameOutside = new Entity();
		layerFrameOutside.attachChild(spriteFrameOutside);
		layerFrameOutside.attachChild(spriteClouds);
		layerFrameOutside.attachChild(spriteBugsOutside);
		layerFrameOutside.attachChild(spriteMusicBubble);

		// Attached straight to the scene; later layers replace it through FadeTransition.
		mScene.attachChild(layerFrameOutside);
	}

	private Entity getLayerOutsideWithBugsSign() {
		// Zoomed outside view. The sign must be attached second, because
		// getLayerOutsideWithSpidersSign fetches it as child 1.
		float xoffset = CAMERA_WIDTH / 2 - spriteFrameOutsideZoom.getWidth()
				/ 2f;

		spriteFrameOutsideZoom.setPosition(xoffset, 0);

		spritePaperSign.setPosition(
				xoffset + Tools.dipToPixel(160),
				Tools.dipToPixel(191));

		spriteFrameOutsideZoom.setParent(null);
		spritePaperSign.setParent(null);

		Entity layer = new Entity();
		layer.attachChild(spriteFrameOutsideZoom);
		layer.attachChild(spritePaperSign);
		return layer;
	}

	/**
	 * Returns the bar layer with the frame, three spiders and five bugs attached but not yet
	 * placed; getLayerFrameBarCallback positions and animates them. Attach order sets draw order,
	 * so the bugs draw over the spiders and both draw over the frame.
	 */
	private Entity getLayerFrameBar() {
		float xoffset = CAMERA_WIDTH / 2 - spriteFrameBar.getWidth() / 2f;
		spriteFrameBar.setPosition(xoffset, 0);
		spriteFrameBar.setParent(null);

		spriteSpiderGuitar.setParent(null);
		spriteSpiderDrummer.setParent(null);
		spriteSpiderSinger.setParent(null);
		spriteYellowBug.setParent(null);
		spriteBlueBug.setParent(null);
		spriteRedBug.setParent(null);
		spritePurpleBug.setParent(null);
		spriteBurgundyBug.setParent(null);

		Entity layer = new Entity();
		layer.attachChild(spriteFrameBar);
		layer.attachChild(spriteSpiderGuitar);
		layer.attachChild(spriteSpiderDrummer);
		layer.attachChild(spriteSpiderSinger);
		layer.attachChild(spriteYellowBug);
		layer.attachChild(spriteBlueBug);
		layer.attachChild(spriteRedBug);
		layer.attachChild(spritePurpleBug);
		layer.attachChild(spriteBurgundyBug);

		return layer;
	}

	private void getLayerFrameBarCallback() {
		// Recomputes the same offset as getLayerFrameBar, so the sprites land on the centred
		// frame.
		float xoffset = CAMERA_WIDTH / 2 - spriteFrameBar.getWidth() / 2f;
		
		// Starting spiders animated
		spriteSpiderGuitar.setScale(0.52f);
		spriteSpiderGuitar.setPosition(
				xoffset + Tools.dipToPixel(145),
				Tools.dipToPixel(65));
		// Each of frames 0, 1, 2, 1 shows for 150 ms, a 600 ms loop; -1 repeats it without end.
		spriteSpiderGuitar.animate(
				(new long[] { 150, 150, 150, 150 }), (new int[] { 0, 1, 2, 1 }),
				-1);
		spriteSpiderDrummer.setScale(0.52f);
		spriteSpiderDrummer.setPosition(
				xoffset + Tools.dipToPixel(280),
				Tools.dipToPixel(65));
		spriteSpiderDrummer.animate(
				(new long[] { 250, 250, 250, 250 }), (new int[] { 0, 1, 2, 1 }),
				-1);
		spriteSpiderSinger.setScale(0.52f);
		spriteSpiderSinger.setPosition(
				xoffset + Tools.dipToPixel(213),
				Tools.dipToPixel(45));
		// The singer shows frames 0 and 1 twice at 300 ms each, then frame 2 for 500 ms: a 1.7 s
		// loop.
		spriteSpiderSinger.animate((new long[] { 300, 300, 300, 300, 500 }),
				(new int[] { 0, 1, 0, 1, 2 }), -1);

		// Starting bugs animated
		spriteYellowBug.setPosition(
				xoffset + Tools.dipToPixel(195),
				Tools.dipToPixel(152));
		spriteYellowBug.animate(
				(new long[] { 320, 150, 320, 150 }), (new int[] { 0, 1, 2, 1 }),
				-1);
		spriteBlueBug.setPosition(
				xoffset + Tools.dipToPixel(250),
				Tools.dipToPixel(160));
		// The blue bug alternates frames 0 and 1 for 1.8 s, then holds frame 3 for 2.5 s between
		// two 200 ms steps on frame 2, for 4.7 s per loop.
		spriteBlueBug.animate((new long[] { 300, 300, 300, 300, 300, 300, 200, 2500, 200 }),
				(new int[] { 0, 1, 0, 1, 0, 1, 2, 3, 2 }), -1);
		spriteRedBug.setPosition(
				xoffset + Tools.dipToPixel(45),
				Tools.dipToPixel(168));
		spriteRedBug.animate(
				(new long[] { 300, 150, 300, 150 }), (new int[] { 0, 1, 2, 1 }),
				-1);
		spritePurpleBug.setPosition(
				xoffset + Tools.dipToPixel(130),
				Tools.dipToPixel(168));
		// A single duration: each frame of the two-frame purple bug shows for 1000 ms, looping.
		spritePurpleBug.animate(1000);
		spriteBurgundyBug.setPosition(
				xoffset + Tools.dipToPixel(323),
				Tools.dipToPixel(178));
		spriteBurgundyBug.animate(
				(new long[] { 300, 100, 300, 100 }), (new int[] { 0, 1, 2, 1 }),
				-1);
	}

	/**
	 * Zoomed bar with the three spiders and the hungry bubble. The bubble is set to alpha 0, so it
	 * stays hidden until the callback fades it in.
	 */
	private Entity getLayerFrameBarZoom() {
		float xoffset = CAMERA_WIDTH / 2 - spriteFrameBarZoom.getWidth() / 2f;
		spriteFrameBarZoom.setPosition(xoffset, 0);

		spriteFrameBarZoom.setParent(null);
		spriteSpiderDrummer.setParent(null);
		spriteSpiderGuitar.setParent(null);
		spriteSpiderSinger.setParent(null);
		spriteHungryBubble.setParent(null);

		Entity layer = new Entity();
		layer.attachChild(spriteFrameBarZoom);
		layer.attachChild(spriteSpiderGuitar);
		layer.attachChild(spriteSpiderDrummer);
		layer.attachChild(spriteSpiderSinger);
		layer.attachChild(spriteHungryBubble);

		spriteHungryBubble.setAlpha(0);

		return layer;
	}

	/**
	 * The same spider animations as in the wide view, but at scale 1 and spread wider across the
	 * zoomed frame.
	 */
	private void getLayerFrameBarZoomCallback() {
		float xoffset = CAMERA_WIDTH / 2 - spriteFrameBarZoom.getWidth() / 2f;
		
		// Starting spiders animated
		spriteSpiderGuitar.setScale(1);
		spriteSpiderGuitar.setPosition(
				xoffset + Tools.dipToPixel(75),
				Tools.dipToPixel(110));
		spriteSpiderGuitar.animate(
				(new long[] { 150, 150, 150, 150 }), (new int[] { 0, 1, 2, 1 }),
				-1);
		spriteSpiderDrummer.setScale(1);
		spriteSpiderDrummer.setPosition(
				xoffset + Tools.dipToPixel(348),
				Tools.dipToPixel(110));
		spriteSpiderDrummer.animate(
				(new long[] { 250, 250, 250, 250 }), (new int[] { 0, 1, 2, 1 }),
				-1);
		spriteSpiderSinger.setScale(1);
		spriteSpiderSinger.setPosition(
				xoffset + Tools.dipToPixel(205),
				Tools.dipToPixel(95));
		spriteSpiderSinger.animate((new long[] { 300, 300, 300, 300, 500 }),
				(new int[] { 0, 1, 0, 1, 2 }), -1);

		spriteHungryBubble.setPosition(
				xoffset + Tools.dipToPixel(110),
				Tools.dipToPixel(6));
		// The bubble appears 1.6 s after the callback runs and takes 1 s to fade in.
		spriteHungryBubble.registerEntityModifier(new SequenceEntityModifier(
				new DelayModifier(1.6f), new FadeInModifier(1)));
	}

	/**
	 * Puts two speech bubbles straight onto the scene, above whichever layer is showing. The
	 * spider bubble is visible for 2.5 s in all; the ouch bubble starts at 2.2 s, so the two
	 * overlap for 0.3 s while the first fades out, and the ouch bubble is gone at 4.7 s.
	 */
	private void showBugsBubbles() {
		float xoffset = CAMERA_WIDTH / 2 - spriteFrameBarZoom.getWidth() / 2f;
		
		spriteSpiderBubble.setBlendFunction(GL10.GL_SRC_ALPHA,
				GL10.GL_ONE_MINUS_SRC_ALPHA);
		spriteSpiderBubble.setPosition(
				xoffset + Tools.dipToPixel(85),
				Tools.dipToPixel(115));
		spriteSpiderBubble.registerEntityModifier(new SequenceEntityModifier(
				new FadeInModifier(0.5f), new DelayModifier(1.5f),
				new FadeOutModifier(0.5f)));

		// Alpha 0 keeps this bubble hidden during its 2.2 s delay, before its fade-in starts.
		spriteOuchBubble.setAlpha(0);
		spriteOuchBubble.setBlendFunction(GL10.GL_SRC_ALPHA,
				GL10.GL_ONE_MINUS_SRC_ALPHA);
		spriteOuchBubble.setPosition(
				xoffset + Tools.dipToPixel(85),
				Tools.dipToPixel(105));
		spriteOuchBubble.registerEntityModifier(new SequenceEntityModifier(
				new DelayModifier(2.2f), new FadeInModifier(0.5f),
				new DelayModifier(1.5f), new FadeOutModifier(0.5f)));
		
		// The red and purple bugs freeze on whatever frame they are showing.
		spriteRedBug.stopAnimation();
		spritePurpleBug.stopAnimation();

		spriteSpiderBubble.setParent(null);
		spriteOuchBubble.setParent(null);

		mScene.attachChild(spriteSpiderBubble);
		mScene.attachChild(spriteOuchBubble);
	}

	private void showSpiderWeb() {
		// The web starts one full height above the top, slides dipToPixel(17) into view with an
		// elastic ease over 0.8 s, waits 0.5 s, then falls to y = dipToPixel(180) in 1.2 s,
		// speeding up.
		float pX = CAMERA_WIDTH / 2 - spriteSpiderWeb.getBaseWidth() / 2f;
		float pY = -spriteSpiderWeb.getBaseHeight();
		float pShowedY = pY + Tools.dipToPixel(17);
		
		spriteSpiderWeb.setPosition(pX, pY);
		spriteSpiderWeb.registerEntityModifier(new SequenceEntityModifier(
				new MoveYModifier(0.8f, pY, pShowedY,
						EaseElasticInOut.getInstance()), new DelayModifier(
						0.5f), new MoveYModifier(1.2f, pShowedY,
						Tools.dipToPixel(180), EaseExponentialIn.getInstance())));

		mScene.attachChild(spriteSpiderWeb);
	}

	private void blinkLights() {
		// A black rectangle covering the whole surface, whose alpha is pulsed to make the flicker.
		Rectangle lightRect = new Rectangle(0, 0, mEngine.getSurfaceWidth(),
				mEngine.getSurfaceHeight());
		lightRect.setColor(0f, 0f, 0f);
		// Pulses of 0.05 s to alpha 0.8 and back, with pauses of 0.3 and 0.5 s, ending on alpha 1.
		// The sequence takes 1.65 s in total, after which the rectangle stays on as solid black
		// over the scene.
		lightRect.registerEntityModifier(new SequenceEntityModifier(
				new AlphaModifier(0.05f, 0f, 0.8f), new AlphaModifier(0.05f, 0.8f,
						0f), new DelayModifier(0.3f), new AlphaModifier(
						0.05f, 0f, 0.8f), new DelayModifier(0.5f),
						new AlphaModifier(0.05f, 0.8f, 0f), new AlphaModifier(
								0.05f, 0f, 0.8f), new AlphaModifier(0.05f, 0.8f, 0f), new DelayModifier(0.5f), new AlphaModifier(0.05f, 0f, 1f)));
		mScene.attachChild(lightRect);
	}

	private void showCrash() {
		// Centred on both axes. It is attached after the black rectangle, so it draws on top of
		// it.
		spriteCrash.setPosition(CAMERA_WIDTH / 2 - spriteCrash.getWidth()/2f, CAMERA_HEIGHT / 2 - spriteCrash.getHeight()/2f);
		mScene.attachChild(spriteCrash);
	}

	private Entity getLayerOutsideWithSpidersSign() {
		// Reuses the zoomed outside layer. Child 1 is the paper sign: after 1.8 s it rotates from
		// 0 to -80 degrees about its top-right corner (x = sign width, y = 0), over 2.5 s with an
		// elastic ease.
		Entity layer = getLayerOutsideWithBugsSign();
		
		Sprite sign = (Sprite) layer.getChild(1);
		sign.registerEntityModifier(new SequenceEntityModifier(new DelayModifier(1.8f), new RotationAtModifier(2.5f, 0, -80, sign.getWidth(), 0, EaseElasticOut.getInstance())));
		
		return layer;
	}
	
	/**
	 * Final layer with the wide outside frame, the clouds and the title, which
	 * getLayerFinalOutsideCallback then places and reveals.
	 */
	private Entity getLayerFinalOutside(){
		float xoffset = CAMERA_WIDTH / 2 - spriteFrameOutside.getWidth() / 2f;
		
		spriteFrameOutside.setPosition(xoffset, 0);
		
		spriteFrameOutside.setParent(null);
		spriteClouds.setParent(null);
		spriteTitle.setParent(null);
		
		Entity layer = new Entity();
		layer.attachChild(spriteFrameOutside);
		layer.attachChild(spriteClouds);
		layer.attachChild(spriteTitle);
		
		return layer;
	}
	
	private void getLayerFinalOutsideCallback(){
		// The clouds drift from dipToPixel(50) to dipToPixel(-220) across 35 s, longer than the
		// 9.5 s left before the story ends at 49 s.
		spriteClouds.registerEntityModifier(new MoveXModifier(35, Tools.dipToPixel(50), Tools.dipToPixel(-220)));
		
		spriteTitle.setPosition(CAMERA_WIDTH / 2 - spriteTitle.getWidth()/2f, Tools.dipToPixel(110));
		// The title starts at scale 0 and alpha 0. After 2 s it grows to full size with an elastic
		// ease while it fades in, both over 3 s.
		spriteTitle.setScale(0);
		spriteTitle.setAlpha(0);
		spriteTitle.registerEntityModifier(new SequenceEntityModifier(new DelayModifier(2f), new ParallelEntityModifier(new ScaleModifier(3f, 0, 1f, EaseElasticOut.getInstance()), new AlphaModifier(3f, 0f, 1f))));
	}

	/**
	 * Maps the saved gameSounds value: 0, which is also the default when nothing is stored,
	 * enables both music and effects; 1 keeps effects but mutes music; any other value mutes both.
	 */
	private void loadSoundsConfig() {
		final SharedPreferences pref = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		final int soundsFlag = pref.getInt("gameSounds", 0);

		// Restoring music and FX
		if (soundsFlag == 0) {
			musicEnabled = true;
			soundsFxEnabled = true;
		}

		else if (soundsFlag == 1) {
			musicEnabled = false;
			soundsFxEnabled = true;
		}

		else {
			musicEnabled = false;
			soundsFxEnabled = false;
		}
	}

	/**
	 * Both overloads do nothing when music is off or the track is null.
	 */
	private void playMusic(Music music) {
		if (musicEnabled && music != null)
			music.play();
	}

	private void playMusic(Music music, float volume) {
		if (musicEnabled && music != null){
			music.setVolume(volume);
			music.play();
		}
	}

	/**
	 * Called with a key from soundsMap; when effects are off, nothing plays.
	 */
	public void playSound(String soundKey) {
		if (soundsFxEnabled) {
			soundsMap.get(soundKey).play();
		}
	}

	private void unloadAll() {
		// Posted to the scene, so it runs during the scene's next update on the update thread. It
		// detaches everything, unloads every atlas in mTexturesLoaded and clears the font manager.
		mScene.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Destroy scene
				mScene.detachChildren();

				// Unloading textures
				ITexture[] texturesToUnload = new ITexture[mTexturesLoaded.size()];
				// toArray fills the pre-sized array with every atlas.
				mEngine.getTextureManager().unloadTextures(mTexturesLoaded.toArray(texturesToUnload));

				// Unloading all fonts
				mEngine.getFontManager().clear();

				texturesToUnload = null;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// KEYCODE_BACK
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back releases the resources first; the key is then passed on to the default
			// handling.
			unloadAll();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResumeGame() {
		super.onResumeGame();

		// Runs only after a pause. Both tracks are started again through playMusic, so the music
		// setting still applies.
		if (restoreMusic) {
			restoreMusic = false;

			if (themeMusic != null)
				playMusic(themeMusic);

			if (ambientMusic != null)
				playMusic(ambientMusic);
		}
	}

	@Override
	public void onPauseGame() {
		super.onPauseGame();
		
		// Set on every pause, even when neither track was playing.
		restoreMusic = true;
		
		if (themeMusic != null && themeMusic.isPlaying()){
			themeMusic.pause();
		}
		
		if (ambientMusic != null && ambientMusic.isPlaying()){
			ambientMusic.pause();
		}
	}

	@Override
	protected void onResume() {
		Tools.checkContext();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Once GameActivity has been launched, this activity finishes as soon as it stops.
		if (stopStory)
			finish();
	}

	/**
	 * Leaves the story at most once, unloading the resources first. With a levelNumber extra, it
	 * starts GameActivity for that level and sets stopStory, leaving onStop to close this
	 * activity; without one, the activity finishes at once.
	 */
	private void finishStory() {
		// A second tap, or the timer after a tap, finds the story already leaving.
		if (stopStory || isFinishing())
			return;

		unloadAll();

		// Make sure if the intent exist
		final Intent intent = getIntent();
		if (intent.hasExtra("levelNumber")) {
			stopStory = true;
			// The default of 1 is used only if the extra is not an int, since hasExtra has already
			// been checked.
			final int levelNumber = intent.getIntExtra("levelNumber", 1);
			final Intent gameIntent = new Intent(this, GameActivity.class);
			gameIntent.putExtra("levelNumber", levelNumber);
			startActivityForResult(gameIntent, 0);
		} else {
			finish();
		}
	}
}
