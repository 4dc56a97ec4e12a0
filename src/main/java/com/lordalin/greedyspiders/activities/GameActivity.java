/*
 * Runs one level of a puzzle game on AndEngine: the player cuts web edges, burns nodes, places
 * decoys or rescues bugs on a JGraphT graph, and spiders step toward prey after each action.
 * Startup goes from onLoadEngine to onLoadResources, which loads the loading-screen assets, then
 * to onLoadScene, whose loader callback reads the level and the remaining resources before
 * onLoadSceneGame builds or refreshes the game scene. Five empty entities serve as draw layers,
 * and pause, win, game-over and help scenes are laid over the game scene as child scenes. Touches
 * run on the update thread, while dialogs and ad visibility go through a main-thread Handler.
 */
package com.lordalin.greedyspiders.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.adapters.StarsDBAdapter;
import com.lordalin.greedyspiders.andengine.ParallaxBackground2d;
import com.lordalin.greedyspiders.enums.BugType;
import com.lordalin.greedyspiders.enums.DecoyType;
import com.lordalin.greedyspiders.enums.GraphicQuality;
import com.lordalin.greedyspiders.enums.ScenarioName;
import com.lordalin.greedyspiders.enums.SpiderType;
import com.lordalin.greedyspiders.model.Background;
import com.lordalin.greedyspiders.model.Bug;
import com.lordalin.greedyspiders.model.BugBehavior;
import com.lordalin.greedyspiders.model.CutThreadFX;
import com.lordalin.greedyspiders.model.Decoy;
import com.lordalin.greedyspiders.model.Edge;
import com.lordalin.greedyspiders.model.FirePathFX;
import com.lordalin.greedyspiders.model.HighlightFX;
import com.lordalin.greedyspiders.model.Level;
import com.lordalin.greedyspiders.model.LevelsHandler;
import com.lordalin.greedyspiders.model.LineOverPattern;
import com.lordalin.greedyspiders.model.MiracleMistFX;
import com.lordalin.greedyspiders.model.Node;
import com.lordalin.greedyspiders.model.NodeTaker;
import com.lordalin.greedyspiders.model.Prey;
import com.lordalin.greedyspiders.model.Spider;
import com.lordalin.greedyspiders.utils.AsyncTaskLoader;
import com.lordalin.greedyspiders.utils.Constants;
import com.lordalin.greedyspiders.utils.IAsyncCallback;
import com.lordalin.greedyspiders.utils.Tools;
import com.lordalin.greedyspiders.views.ActionPanel;
import com.lordalin.greedyspiders.views.CameraGestureDetector;
import com.lordalin.greedyspiders.views.HelpScene;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.engine.camera.hud.HUD;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.FadeOutModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.PathModifier;
import org.anddev.andengine.entity.modifier.RotationAtModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.CameraScene;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.ColorBackground;
import org.anddev.andengine.entity.scene.background.RepeatingSpriteBackground;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.sprite.batch.SpriteBatch;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.entity.util.AverageFPSCounter;
import org.anddev.andengine.entity.util.FPSLogger;
import org.anddev.andengine.extension.input.touch.controller.MultiTouch;
import org.anddev.andengine.extension.input.touch.controller.MultiTouchController;
import org.anddev.andengine.extension.input.touch.controller.MultiTouchException;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.input.touch.detector.PinchZoomDetector;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureBuilder;
import org.anddev.andengine.opengl.texture.atlas.buildable.builder.ITextureBuilder.TextureAtlasSourcePackingException;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.opengl.util.GLHelper;
import org.anddev.andengine.ui.activity.LayoutGameActivity;
import org.anddev.andengine.util.Callback;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseQuadOut;
import org.anddev.andengine.util.pool.EntityDetachRunnablePoolItem;
import org.anddev.andengine.util.pool.EntityDetachRunnablePoolUpdateHandler;
import org.jgrapht.Graphs;

/**
 * The activity is also the game scene's touch listener, so every scene touch reaches
 * onSceneTouchEvent and is sent to the action chosen in the panel.
 */
public class GameActivity extends LayoutGameActivity implements Scene.IOnSceneTouchListener {

	/**
	 * Indexes of the five empty entities attached in loadNewSceneGame. Attach order fixes draw
	 * order, so web sprites draw first and flying bugs in LAYER_OVERBUGS draw above the other
	 * layers.
	 */
	private static int LAYER_BACKGROUND = 0;
	private static int LAYER_PREY = 1;
	private static int LAYER_SPIDER = 2;
	private static int LAYER_OVERPATTERNS = 3;
	private static int LAYER_OVERBUGS = 4;
	
	/**
	 * Message codes for mHandler: MSG_GRAPHIC carries a GraphicQuality ordinal in arg1, and
	 * MSG_AD_VISIVILITY carries a View visibility value.
	 */
	private static int MSG_GRAPHIC = 0;
	private static int MSG_AD_VISIVILITY = 1; 
	
	private ZoomCamera mCamera;
	private Scene mGameScene;
	private CameraScene mPauseScene;
	private CameraScene mWinScene;
	private CameraScene mGameOverScene;
	private HelpScene mHelpScene;
	private ParallaxBackground2d mParallaxBckg;
	/**
	 * Keyed by drawable resource id, so a restarted or later level that reuses a background or
	 * pattern gets the region already loaded instead of a new atlas. Both maps are cleared only in
	 * unloadAll.
	 */
	private HashMap<Integer, TextureRegion> backgroundCache = new HashMap<Integer, TextureRegion>();
	private HashMap<Integer, TextureRegion> overPatternChache = new HashMap<Integer, TextureRegion>();

	private CameraGestureDetector mCameraGestureDetector;
	private PinchZoomDetector mPinchZoomDetector;
	/**
	 * Android's GestureDetector wrapping the camera gesture listener; onSceneTouchEvent feeds it
	 * raw motion events.
	 */
	private GestureDetector mCGDetector;

	private ActionPanel mActionPanel;

	/**
	 * Pool handler behind detachEntity, registered on the engine once the game scene is first
	 * built.
	 */
	private EntityDetachRunnablePoolUpdateHandler detachHandler;
	private IUpdateHandler updateFirePathHandler;
	private TimerHandler updateBugsHandler;
	/**
	 * Active fire effects, guarded by synchronizing on this list: burnNode adds to it from touch
	 * handling, and updateFirePaths walks it every frame. firePathsToRemove collects extinct paths
	 * during that walk so the list is not changed while it is being iterated.
	 */
	private List<FirePathFX> firePaths = new ArrayList<FirePathFX>();
	private List<FirePathFX> firePathsToRemove = new ArrayList<FirePathFX>();

	private Font mTipFont;
	private Font mLevelFont;
	private Font mLoadingFont;
	private TextureRegion mTexRegLoadingSticker;
	private TextureRegion mTexRegTipSticker;
	private TiledTextureRegion mTexRegStars;
	private TextureRegion mTexRegModal;
	private TextureRegion mTexRegModalTitlePause;
	private TextureRegion mTexRegModalTitleLose;
	private TiledTextureRegion mTexRegModalBtnLevels;
	private TiledTextureRegion mTexRegModalBtnHelp;
	private TiledTextureRegion mTexRegModalBtnSound;
	private TiledTextureRegion mTexRegModalBtnRestart;
	private TiledTextureRegion mTexRegModalBtnBack;
	private TiledTextureRegion mTexRegModalBtnNext;
	private TiledTextureRegion mTexRegModalBtnRetry;
	private TextureRegion mTexRegRope;
	private TextureRegion mTexRegBall;
	private TextureRegion mTexRegFire;
	private TextureRegion mTexRegPoint;
	private TextureRegion mTexRegSpiderVein;
	private TiledTextureRegion mTexRegSpiderAngrySparks;
	/**
	 * Every texture handed to the texture manager, so unloadAll can unload them all in one call.
	 */
	private ArrayList<ITexture> mTexturesLoaded;

	/**
	 * Set by restoreSounds from the stored sound mode; both playSound overloads do nothing while
	 * it is false.
	 */
	private boolean soundsFxEnabled;
	private Music gameMusic;
	private HashMap<String, Sound> soundsMap;

	/**
	 * Scene the help modal was last attached to. hideHelpModal uses its type to tell help over the
	 * game scene from help opened inside a pause or game-over modal, which are CameraScenes.
	 */
	private Scene lastShowedScene;
	private GraphicQuality graphicQuality;
	private Level mSelectedLevel;
	/**
	 * A 16 dip square centred on the finger, used as the hit area for ropes and nodes so a thin
	 * rope can be picked without an exact touch.
	 */
	private Rectangle mPressAreaRect;
	/**
	 * Edge or node tinted red between touch down and touch up; cancelMarkedEdge and
	 * cancelMarkedNode restore the white tint and clear it.
	 */
	private Edge markedEdge;
	private Node markedNode;
	/**
	 * Node removed by the last burn. updateFirePaths waits until FirePathFX.burnCounter is zero,
	 * then makes the nearest bug laugh once and clears this field.
	 */
	private Node burnedNode;
	/**
	 * Handed to the action panel so its buttons play through the same sound map and mute setting.
	 */
	private Callback<String> soundCallback = new Callback<String>() {
		
		@Override
		public void onCallback(String pCallbackValue) {
			playSound(pCallbackValue);
		}
	};
	/**
	 * Sum of the points of every action taken in the level; getLevelStars compares it with the
	 * level's minActionPoints. Reset to zero in loadLevelConfig.
	 */
	private int mCurrentActionPoints;
	
	/**
	 * Screen size read in onLoadEngine. It is used as the camera size, as the minimum level bounds
	 * and for modal layout, and it is public static so other classes can read it.
	 */
	public static int CAMERA_HEIGHT;
	public static int CAMERA_WIDTH;
	/**
	 * Set as soon as only decoys or no prey remain after a spider move. Until onLoadSceneGame
	 * clears it, it blocks touches, the back key and idle animations.
	 */
	public static boolean hasWon;
	/**
	 * True while a modal or the start help covers the game.
	 */
	public static boolean paused;
	
	private AdView adView;

	@Override
	protected int getLayoutID() {
		return R.layout.game_layout;
	}

	@Override
	protected int getRenderSurfaceViewID() {
		return R.id.game_rendersurfaceview;
	}

	@Override
	public Engine onLoadEngine () {
		Display display = getWindowManager().getDefaultDisplay(); 
		GameActivity.CAMERA_WIDTH = display.getWidth();
		GameActivity.CAMERA_HEIGHT = display.getHeight();

		BitmapTextureAtlasTextureRegionFactory.setCreateTextureRegionBuffersManaged(true); // TextureRegions can be managed here for all textures.

		mCamera = new ZoomCamera(0, 0, GameActivity.CAMERA_WIDTH, GameActivity.CAMERA_HEIGHT);
		final EngineOptions engineOpts = new EngineOptions(true, EngineOptions.ScreenOrientation.LANDSCAPE, new RatioResolutionPolicy(GameActivity.CAMERA_WIDTH, GameActivity.CAMERA_HEIGHT), this.mCamera).setNeedsMusic(true).setNeedsSound(true);
		engineOpts.getRenderOptions().disableExtensionVertexBufferObjects();
		engineOpts.getTouchOptions().enableRunOnUpdateThread();
		final Engine engine = new Engine(engineOpts);

		mCameraGestureDetector = new CameraGestureDetector(mCamera);
		// Through this callback the gesture detector clears a half-made edge selection, and
		// through the next it shifts the parallax background by the camera offset. The null check
		// covers gestures that arrive before drawBackgrounds has run.
		mCameraGestureDetector.mCancelMarkedEdgeCallback = new Callback<Void>() {

			@Override
			public void onCallback(Void pCallbackValue) {
				cancelMarkedEdge();				
			}
		};
		
		mCameraGestureDetector.mOffsetBackgroundCallback = new Callback<PointF>() {

			@Override
			public void onCallback(PointF pCallbackValue) {
				if (mParallaxBckg != null) {
					mParallaxBckg.offsetParallaxValue(pCallbackValue.x, pCallbackValue.y);
				}
			}
		};
		mCGDetector = new GestureDetector(mCameraGestureDetector);

		// Pinch zoom is optional. On Android versions without multi-touch, or when the detector
		// throws, mPinchZoomDetector stays null and onSceneTouchEvent passes touches only to the
		// gesture detector.
		if (MultiTouch.isSupportedByAndroidVersion()) {
			try {
				mPinchZoomDetector = new PinchZoomDetector(mCameraGestureDetector);
			} catch (final MultiTouchException e) {
				mPinchZoomDetector = null;
			}
		} else {
			mPinchZoomDetector = null;
		}

		this.mPressAreaRect = new Rectangle(0, 0, Tools.dipToPixel(16), Tools.dipToPixel(16));
		this.mActionPanel = new ActionPanel(getBaseContext(), GameActivity.CAMERA_WIDTH, GameActivity.CAMERA_HEIGHT);
		this.mActionPanel.mSoundCallback = this.soundCallback;
		this.mActionPanel.mShowPauseCallback = new Callback<Void>() {
			
			@Override
			public void onCallback(Void pCallbackValue) {
				showPauseModal();
			}
		};
		// The action panel is the camera HUD, so it draws in screen space above the game scene
		// whatever the zoom.
		this.mCamera.setHUD(this.mActionPanel);
		
		this.mHelpScene = new HelpScene(getBaseContext(), mCamera);
		this.mHelpScene.mHideCallback = new Callback<Void>() {
			
			@Override
			public void onCallback(Void pCallbackValue) {
				hideHelpModal();
			}
		};
		
		// graphicQuality stays null until a value has been stored; checkGraphicsQuality takes null
		// as the cue to measure the frame rate.
		final SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		final String storedGraphicQuality = prefs.getString("graphicQuality", null);
        if (storedGraphicQuality != null) {
        	this.graphicQuality = GraphicQuality.valueOf(storedGraphicQuality);
        }

		// A failure to set up multi-touch is ignored, and the engine keeps its default touch
		// controller.
		try {
			if(MultiTouch.isSupported(this)) {
				engine.setTouchController(new MultiTouchController());
			}
		} catch (final MultiTouchException e) { }

		return engine;
	}

	@Override
	public void onLoadResources () {
		this.mTexturesLoaded = new ArrayList<ITexture>();
		onLoadResourcesLoading();
	}

	private void onLoadResourcesLoading () {
		final BitmapTextureAtlas texLoadingFont = new BitmapTextureAtlas(512, 256, TextureOptions.BILINEAR);
		this.mLoadingFont = new Font(texLoadingFont, Typeface.createFromAsset(this.getAssets(), "fonts/oogieboogie.ttf"), Tools.dipToPixel(38), true, Color.WHITE);

		final BitmapTextureAtlas texTipFont = new BitmapTextureAtlas(512, 256, TextureOptions.BILINEAR);
		this.mTipFont = new Font(texTipFont, Typeface.createFromAsset(this.getAssets(), "fonts/oogieboogie.ttf"), Tools.dipToPixel(22), true, Color.parseColor("#AC3939"));

		// Atlas sizes are dip values rounded up to the next power of two; e.g. if 430 dip comes to
		// 645 px, the atlas is 1024 px wide.
		final BuildableBitmapTextureAtlas buildTexLoading = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(430)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(265)));
		this.mTexRegLoadingSticker = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexLoading, this, R.drawable.loading_sticker);
		this.mTexRegTipSticker = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexLoading, this, R.drawable.loading_tip);
        // A packing failure is only printed, and loading carries on.
        try {
        	buildTexLoading.build(new BlackPawnTextureBuilder<>(0));
		} catch (TextureAtlasSourcePackingException e) {
			e.printStackTrace();
		}

		mTexturesLoaded.add(texLoadingFont);
		mTexturesLoaded.add(texTipFont);
		mTexturesLoaded.add(buildTexLoading);
		
		// The array is sized to the list, so toArray fills it and does not allocate another.
		ITexture[] texturesToLoad = new ITexture[mTexturesLoaded.size()];
		this.mEngine.getTextureManager().loadTextures(mTexturesLoaded.toArray(texturesToLoad));
		this.mEngine.getFontManager().loadFonts(this.mLoadingFont, this.mTipFont);
	}

	private void onLoadResourcesGame () {
		loadTextures();
		loadSounds();
	}

	/**
	 * Creates every atlas the game uses, builds the buildable ones, queues them with the fonts,
	 * then blocks until each texture is on the hardware. Spider, bug and decoy textures are stored
	 * on their enum constants, so every spider or bug of one type shares them.
	 */
	private void loadTextures () {
		final BitmapTextureAtlas texLevelFont = new BitmapTextureAtlas(512, 256, TextureOptions.BILINEAR);
		this.mLevelFont = new Font(texLevelFont, Typeface.createFromAsset(this.getAssets(), "fonts/oogieboogie.ttf"), Tools.dipFloatToPixel(22), true, Color.parseColor("#99692E"));
		
		// The modal atlas holds the modal background, the titles, the button sheets and the star
		// sheet. Button sheets have two tiles, released and pressed, and the sound sheet has six.
		final BuildableBitmapTextureAtlas buildTexModal = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(510)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(510)), TextureOptions.DEFAULT);
		this.mTexRegModal = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexModal, this, R.drawable.menumodal_bkg);
		this.mTexRegModalTitlePause = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexModal, this, R.drawable.menumodal_title_pause);
		this.mTexRegModalTitleLose = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexModal, this, R.drawable.menumodal_title_youlose);
		this.mTexRegModalBtnLevels = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexModal, this, R.drawable.menumodal_btn_levels, 2, 1);
		this.mTexRegModalBtnHelp = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexModal, this, R.drawable.menumodal_btn_help, 2, 1);
		this.mTexRegModalBtnSound = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexModal, this, R.drawable.menumodal_btn_sound, 6, 1);
		this.mTexRegModalBtnRestart = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexModal, this, R.drawable.menumodal_btn_restart, 2, 1);
		this.mTexRegModalBtnBack = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexModal, this, R.drawable.menumodal_btn_back, 2, 1);
		this.mTexRegModalBtnNext = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexModal, this, R.drawable.menumodal_btn_next, 2, 1);
		this.mTexRegModalBtnRetry = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexModal, this, R.drawable.menumodal_btn_retry, 2, 1);
		this.mTexRegStars = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexModal, this, R.drawable.menumodal_title_stars, 1, 3);
		
		final BuildableBitmapTextureAtlas buildTexGenericSpider = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(170)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(100)), TextureOptions.BILINEAR);
		this.mTexRegSpiderVein = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexGenericSpider, this, R.drawable.spider_vein);
		this.mTexRegSpiderAngrySparks = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexGenericSpider, this, R.drawable.spider_angry_sparks, 2, 2);
		
		// Each spider type gets its own atlas, sized by the type's textureW and textureH, holding
		// its tiled body and two blink frames.
		for (SpiderType spiderType : SpiderType.values()) {
			spiderType.buildTexture = new BuildableBitmapTextureAtlas(spiderType.textureW, spiderType.textureH, TextureOptions.BILINEAR);
			spiderType.texRegSpider = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(spiderType.buildTexture, this, spiderType.rSpider, spiderType.tileColumns, spiderType.tileRows);
			spiderType.texRegBlink0 = BitmapTextureAtlasTextureRegionFactory.createFromResource(spiderType.buildTexture, this, spiderType.rBlink0);
			spiderType.texRegBlink1 = BitmapTextureAtlasTextureRegionFactory.createFromResource(spiderType.buildTexture, this, spiderType.rBlink1);
			try {
				spiderType.buildTexture.build(new BlackPawnTextureBuilder<>(0));
			} catch (TextureAtlasSourcePackingException e) {
				e.printStackTrace();
			}
		}
		
		// Bug types use a plain atlas with the tiled sheet placed at 0,0, so no build step is
		// needed, but the fixed 370 by 295 dip size must fit every bug sheet.
		for (BugType bugType : BugType.values()) {
			bugType.texture = new BitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(370)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(295)), TextureOptions.BILINEAR);
			bugType.textureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(bugType.texture, this, bugType.resource, 0, 0, bugType.tileColumns, bugType.tileRows);
		}
		
		final BuildableBitmapTextureAtlas buildTexDecoys = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(320)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(128)), TextureOptions.BILINEAR);
		for (DecoyType decoyType : DecoyType.values()) {
			decoyType.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexDecoys, this, decoyType.resource);
		}

		final BuildableBitmapTextureAtlas buildTexParticles = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(50)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(25)), TextureOptions.BILINEAR);
		this.mTexRegFire = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexParticles, this, R.drawable.particle_fire);
		this.mTexRegPoint = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexParticles, this, R.drawable.particle_point);

		final BuildableBitmapTextureAtlas buildTexSpiderWeb = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(240)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(40)), TextureOptions.BILINEAR);
		this.mTexRegRope = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexSpiderWeb, this, R.drawable.edge);
		this.mTexRegBall = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexSpiderWeb, this, R.drawable.node);

		// The five shared buildable atlases are built in one try, so a packing failure in one
		// skips the builds after it.
		try {
			buildTexModal.build(new BlackPawnTextureBuilder<>(0));
			buildTexGenericSpider.build(new BlackPawnTextureBuilder<>(0));
			buildTexDecoys.build(new BlackPawnTextureBuilder<>(0));
			buildTexParticles.build(new BlackPawnTextureBuilder<>(0));
			buildTexSpiderWeb.build(new BlackPawnTextureBuilder<>(0));
		} catch (TextureAtlasSourcePackingException e) {
			e.printStackTrace();
		}

		ArrayList<ITexture> mTexturesToLoad = new ArrayList<ITexture>();
		mTexturesToLoad.add(buildTexModal);
		mTexturesToLoad.add(texLevelFont);
		mTexturesToLoad.add(buildTexSpiderWeb);
		mTexturesToLoad.add(buildTexGenericSpider);
		mTexturesToLoad.add(buildTexDecoys);
		mTexturesToLoad.add(buildTexParticles);
		mTexturesToLoad.addAll(Arrays.asList(SpiderType.getTextures()));
		mTexturesToLoad.addAll(Arrays.asList(BugType.getTextures()));
		// The action panel and the help scene create their own atlases and hand them back, so they
		// load together with these.
		mTexturesToLoad.addAll(Arrays.asList(mActionPanel.loadTextures()));
		mTexturesToLoad.addAll(Arrays.asList(mHelpScene.loadTextures()));
		
		ITexture[] texturesToLoad = new ITexture[mTexturesToLoad.size()];
		this.mEngine.getTextureManager().loadTextures(mTexturesToLoad.toArray(texturesToLoad));
		this.mEngine.getFontManager().loadFonts(this.mActionPanel.mFont, this.mHelpScene.mBoardFontLarge, this.mHelpScene.mBoardFontSmall, this.mLevelFont);
		
		// Recorded so unloadAll can release them.
		this.mTexturesLoaded.addAll(mTexturesToLoad);
		
		// Polls every 10 ms until the first texture in the list is on the hardware, drops it and
		// moves on to the next. The method returns only when all are loaded, so the work passed to
		// onLoadScene ends only after that.
		while (mTexturesToLoad.size() > 0) {
			if (mTexturesToLoad.get(0).isLoadedToHardware()) {
				mTexturesToLoad.remove(0);
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and the loop keeps waiting.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Maps each sound key used by playSound to its Ogg file under mfx/, the same base path the
	 * level music uses. An IOException ends the try, so files after the failing one are left out
	 * of the map and playSound skips their keys.
	 */
	private void loadSounds () {
		MusicFactory.setAssetBasePath("mfx/");
		SoundFactory.setAssetBasePath("mfx/");

		try{
			soundsMap = new HashMap<String, Sound>();

			soundsMap.put("game_over", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "game_over.ogg"));
			soundsMap.put("menu_cut_edge", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "menu_cut_edge.ogg"));
			soundsMap.put("menu_burn_node", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "menu_burn_node.ogg"));
			soundsMap.put("menu_locate_decoy", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "menu_locate_decoy.ogg"));
			soundsMap.put("menu_rescue_bug", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "menu_rescue_bug.ogg"));

			soundsMap.put("action_cut_edge", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "action_cut_edge.ogg"));
			soundsMap.put("action_burn_node", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "action_burn_node.ogg"));
			soundsMap.put("action_locate_decoy", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "action_locate_decoy.ogg"));
			soundsMap.put("action_rescue_bug", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "action_rescue_bug.ogg"));
			soundsMap.put("action_pause_restart", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "action_pause_restart.ogg"));

			soundsMap.put("spider_walk", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "spider_walk.ogg"));
			soundsMap.put("spider_licking", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "spider_licking.ogg"));
			soundsMap.put("spider_angry", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "spider_angry.ogg"));

			soundsMap.put("bug_flapping", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "bug_flapping.ogg"));
			soundsMap.put("bug_scream", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "bug_scream.ogg"));
			soundsMap.put("bug_laugh", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "bug_laugh.ogg"));
			soundsMap.put("bug_iujuuu", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "bug_iujuuu.ogg"));
			soundsMap.put("bug_jupeee", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "bug_jupeee.ogg"));
			soundsMap.put("bug_ohoh", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "bug_ohoh.ogg"));
			soundsMap.put("bug_waw", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "bug_waw.ogg"));
			soundsMap.put("bug_wow", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "bug_wow.ogg"));

			soundsMap.put("highlight", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "highlight.ogg"));
			soundsMap.put("fx_glup", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "fx_glup.ogg"));
			soundsMap.put("fx_yeah", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "fx_yeah.ogg"));
			soundsMap.put("fx_aleluya", SoundFactory.createSoundFromAsset(this.getSoundManager(), this, "fx_aleluya.ogg"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the level's background list for lower qualities. MEDIUM uses two drawables named
	 * from bckgResourcePrefix: a repeating _zoom layer at rate 0 and a _merged layer at rate 0.2.
	 * LOW uses none, so the scene keeps its plain colour background, and HIGH keeps the list the
	 * level defined.
	 */
	private void loadBackgroundsByQuality () {
		if (this.graphicQuality == GraphicQuality.MEDIUM) {
			// getIdentifier returns 0 when no drawable of that name exists.
			int resZoomId = this.getResources().getIdentifier(this.mSelectedLevel.bckgResourcePrefix + "_" + "zoom", "drawable", this.getPackageName());
			int resMergedId = this.getResources().getIdentifier(this.mSelectedLevel.bckgResourcePrefix + "_" + "merged", "drawable", this.getPackageName());

			this.mSelectedLevel.backgrounds = new ArrayList<Background>(); 
			this.mSelectedLevel.backgrounds.add(new Background(resZoomId, 0f, true, 0f));
			this.mSelectedLevel.backgrounds.add(new Background(resMergedId, 0.2f, false, 0f));
		} else if (this.graphicQuality == GraphicQuality.LOW) {
			this.mSelectedLevel.backgrounds = new ArrayList<Background>();
		}
	}
	
	/**
	 * Gives every background of the level a texture region, creating and loading an atlas only for
	 * resource ids that are not cached yet.
	 */
	private void loadBackgrounds () {
		ArrayList<Texture> texBackgrounds = new ArrayList<Texture>();
		
		loadBackgroundsByQuality();

		for (Background background : this.mSelectedLevel.backgrounds) {
			final int resId = background.resource;
			if (backgroundCache.containsKey(resId) && backgroundCache.get(resId) != null) {
				background.textureRegion = backgroundCache.get(resId);
			} else {

				// Decoding with inJustDecodeBounds reads only the image size, so the atlas can be
				// sized to the next power of two without loading pixels; e.g. a 1000 by 700 image
				// gets a 1024 by 1024 atlas.
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;

				BitmapFactory.decodeResource(this.getResources(), background.resource, opts);
				final int texWidth = MathUtils.nextPowerOfTwo(opts.outWidth);
				final int texHeight = MathUtils.nextPowerOfTwo(opts.outHeight);

				final BitmapTextureAtlas tex = new BitmapTextureAtlas(texWidth, texHeight, TextureOptions.DEFAULT);

				background.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromResource(tex, this, background.resource, 0, 0);
				backgroundCache.put(resId, background.textureRegion);
				texBackgrounds.add(tex);
			}
		}

		if (texBackgrounds.size() > 0) {
			this.mTexturesLoaded.addAll(texBackgrounds);
			this.mEngine.getTextureManager().loadTextures(texBackgrounds.toArray(new ITexture[texBackgrounds.size()]));
		}

		// The wait runs only on the first load, before the game scene exists. On restarts and
		// later levels the method returns without waiting for the new textures.
		while (this.mGameScene == null && texBackgrounds.size() > 0) {
			if (texBackgrounds.get(0).isLoadedToHardware()) {
				texBackgrounds.remove(0);
			} else {
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Gives each over-pattern of the level a region and packs any that are not cached into one
	 * shared 512 dip atlas. LOW quality empties the list, so nothing is packed or drawn.
	 */
	private void loadOverPatterns () {
		if (this.graphicQuality == GraphicQuality.LOW) {
			this.mSelectedLevel.overPatterns = new ArrayList<LineOverPattern>();
		}
		
		if (this.mSelectedLevel.overPatterns != null) {
			boolean needLoadTexture = false;

			// Created even when every pattern is cached; it is built, recorded and loaded only
			// when needLoadTexture is set.
			final BuildableBitmapTextureAtlas buildTex = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(512)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(512)), TextureOptions.DEFAULT);

			for (LineOverPattern overPattern : this.mSelectedLevel.overPatterns) {
				final int resId = overPattern.getResource();
				if (overPatternChache.containsKey(resId) && overPatternChache.get(resId) != null) {
					overPattern.textureRegion = overPatternChache.get(resId);
				} else {
					overPattern.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTex, this, resId);
					overPatternChache.put(resId, overPattern.textureRegion);
					needLoadTexture = true;
				}
			}

			if (needLoadTexture) {
				try {
		        	buildTex.build(new BlackPawnTextureBuilder<>(0));
				} catch (TextureAtlasSourcePackingException e) {
					e.printStackTrace();
				}
				this.mTexturesLoaded.add(buildTex);
				this.mEngine.getTextureManager().loadTexture(buildTex);
				// As in loadBackgrounds, only the first load waits for the atlas.
				while (this.mGameScene == null && !buildTex.isLoadedToHardware()) {
					try {
						Thread.sleep(25);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}
	}

	@Override
	public Scene onLoadScene () {
		final Scene loadingScene =  new Scene();
		makeLoadingScene(loadingScene);

		IAsyncCallback callback = new IAsyncCallback() {
			
			@Override
			public void workToDo() {
				loadInitLevel();
				onLoadResourcesGame();
			}
			
			@Override
			public void onComplete() {
				onLoadSceneGame(true);
				
				if (Tools.isFreeVersion(GameActivity.this)) {
					putAdds();					
				}
			}
		};
		
		new AsyncTaskLoader().execute(callback);
		return loadingScene;
	}

	@Override
	public void onLoadComplete () {}

	/**
	 * Shows the loading sticker and the next tip in turn. The stored index starts at -1, so the
	 * first run shows tip 0, and it wraps after the last tip; e.g. with 5 tips a stored 4 becomes
	 * 5, which is past index 4, so tip 0 is shown and saved.
	 */
	private void makeLoadingScene (Scene loadingScene) {
		final String[] tips = this.getResources().getStringArray(R.array.tips);

		final SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		int tipNumber = prefs.getInt("lastTipNumber", -1) + 1;
		if (tipNumber > (tips.length - 1)) {
			tipNumber = 0;
		}

		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("lastTipNumber", tipNumber);
		editor.commit();

		// The cork image is a repeating background that fills the screen.
		final RepeatingSpriteBackground mCorkBackground = new RepeatingSpriteBackground(GameActivity.CAMERA_WIDTH, GameActivity.CAMERA_HEIGHT, this.mEngine.getTextureManager(), new AssetBitmapTextureAtlasSource(this, "gfx/cork_pattern.png"));
		loadingScene.setBackground(mCorkBackground);

		final String loadinStr = this.getString(R.string.loading);
		final Sprite spriteSticker = new Sprite((GameActivity.CAMERA_WIDTH / 2) - (this.mTexRegLoadingSticker.getWidth() / 2), Tools.dipToPixel(15), this.mTexRegLoadingSticker);
		// x is relative to the sticker because the text is its child, so the word is centred on
		// the sticker.
		final Text textLoading = new Text((this.mTexRegLoadingSticker.getWidth() / 2) - (this.mLoadingFont.getStringWidth(loadinStr) / 2), Tools.dipToPixel(40), this.mLoadingFont, loadinStr);
		spriteSticker.attachChild(textLoading);
		loadingScene.attachChild(spriteSticker);

		final Sprite spriteTip = new Sprite((GameActivity.CAMERA_WIDTH / 2) - (this.mTexRegTipSticker.getWidth() / 2), Tools.dipToPixel(140), this.mTexRegTipSticker);

		// The title shows the tip number counted from 1.
		String strTipNumber = this.getString(R.string.tip_number, (tipNumber + 1));
		final Text textTipTitle = new Text(Tools.dipToPixel(32),  Tools.dipToPixel(27), this.mTipFont, strTipNumber);
		final Entity layerTip = Tools.makeSpacingText(Tools.dipToPixel(32),  Tools.dipToPixel(63), this.mTipFont, tips[tipNumber], Tools.dipToPixel(-9));
		
		spriteTip.attachChild(textTipTitle);
		spriteTip.attachChild(layerTip);
		loadingScene.attachChild(spriteTip);
	}

	/**
	 * The level comes either by number from LevelsHandler or parsed from a File extra; a parsed
	 * level is also registered in LevelsHandler under the key LGEN.
	 */
	private void loadInitLevel () {
		final Intent intent = getIntent();
		if (intent.hasExtra("levelNumber")) {
			int levelNumber = intent.getIntExtra("levelNumber", 1);
			this.mSelectedLevel = LevelsHandler.getLevelByNumber(this, levelNumber);
		} else if (intent.hasExtra("levelTestFile")) {
			File lFile =  (File) intent.getSerializableExtra("levelTestFile");
			this.mSelectedLevel = Tools.parseLevelFromFile(this, lFile);
			LevelsHandler.setGeneratedLevel("LGEN", this.mSelectedLevel);
		}
	}

	/**
	 * Builds the pause modal. Child 0 is the full-screen dimming rectangle and child 1 is the
	 * modal sprite, which starts just above the screen; showModalScene and hideModalScene rely on
	 * that order. Buttons are attached after the title, so their order sets the indexes that
	 * showMusicButtonInModal uses.
	 */
	private void loadPauseScene () {
		this.mPauseScene = new CameraScene(this.mCamera);
		// With touch area binding on, the move and up events of a touch go to the button that
		// received the down, even after the finger leaves it. That is why each button checks
		// contains on release.
		this.mPauseScene.setTouchAreaBindingEnabled(true);
		this.mPauseScene.setBackgroundEnabled(false);

		final Rectangle rectBckg = new Rectangle(0, 0, GameActivity.CAMERA_WIDTH, GameActivity.CAMERA_HEIGHT);
		// Alpha starts at 0, and showModalScene fades it in.
		rectBckg.setColor(0, 0, 0, 0f);
		final Sprite spriteModal = new Sprite(GameActivity.CAMERA_WIDTH / 2 - (this.mTexRegModal.getWidth() / 2), -this.mTexRegModal.getHeight(), this.mTexRegModal);
		final Sprite spriteTitle = new Sprite((this.mTexRegModal.getWidth() / 2 - (this.mTexRegModalTitlePause.getWidth() / 2)) + Tools.dipToPixel(5), Tools.dipToPixel(75), this.mTexRegModalTitlePause);
		spriteModal.attachChild(spriteTitle);

		// Every button shows tile 1 while pressed and acts on release only if the finger is still
		// on it, so sliding off a button cancels the press.
		final AnimatedSprite spriteBtnLevels = new AnimatedSprite(Tools.dipToPixel(40), Tools.dipToPixel(160), this.mTexRegModalBtnLevels) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					this.setCurrentTileIndex(0);

					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						playSound("fx_glup");
						// Returns to the level list; finishGame unloads everything first.
						finishGame(RESULT_OK);
					}
				}
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnLevels);

		final AnimatedSprite spriteBtnHelp = new AnimatedSprite(Tools.dipToPixel(110), Tools.dipToPixel(160), this.mTexRegModalBtnHelp) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					this.setCurrentTileIndex(0);

					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						playSound("fx_glup");
						// Help opens on top of this pause scene, not the game scene, so closing it
						// returns to the pause modal.
						showHelpModal(mPauseScene, null);
					}
				}
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnHelp);

		final AnimatedSprite spriteBtnSound = new AnimatedSprite(Tools.dipToPixel(180), Tools.dipToPixel(160), this.mTexRegModalBtnSound) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				switchSounds(this, pSceneTouchEvent);
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnSound);

		final AnimatedSprite spriteBtnRestart = new AnimatedSprite(Tools.dipToPixel(250), Tools.dipToPixel(160), this.mTexRegModalBtnRestart) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					this.setCurrentTileIndex(0);

					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						// Restart plays its own sound inside reloadLevel.
						reloadLevel();
					}
				}
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnRestart);

		// Placed from the modal's bottom-right corner, 30 dip in from the right edge and 38 dip up
		// from the bottom.
		final AnimatedSprite spriteBtnBack = new AnimatedSprite((this.mTexRegModal.getWidth() - this.mTexRegModalBtnBack.getTileWidth() - Tools.dipToPixel(30)),
				(this.mTexRegModal.getHeight() - this.mTexRegModalBtnBack.getTileHeight() - Tools.dipToPixel(38)), this.mTexRegModalBtnBack) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					this.setCurrentTileIndex(0);

					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						playSound("fx_glup");
						hidePauseModal();
					}
				}
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnBack);

		this.mPauseScene.attachChild(rectBckg);
		this.mPauseScene.attachChild(spriteModal);

		// Only registered sprites receive touches.
		this.mPauseScene.registerTouchArea(spriteBtnLevels);
		this.mPauseScene.registerTouchArea(spriteBtnHelp);
		this.mPauseScene.registerTouchArea(spriteBtnSound);
		this.mPauseScene.registerTouchArea(spriteBtnRestart);
		this.mPauseScene.registerTouchArea(spriteBtnBack);
	}

	/**
	 * Builds the win modal with the same child layout as the pause modal but without a title;
	 * showWinModal adds the stars sprite as the modal's last child each time. The buttons are
	 * levels, sound, restart and next.
	 */
	private void loadWinScene () {
		this.mWinScene = new CameraScene(this.mCamera);
		this.mWinScene.setTouchAreaBindingEnabled(true);
		this.mWinScene.setBackgroundEnabled(false);

		final Rectangle rectBckg = new Rectangle(0, 0, GameActivity.CAMERA_WIDTH, GameActivity.CAMERA_HEIGHT);
		rectBckg.setColor(0, 0, 0, 0.5f);
		final Sprite spriteModal = new Sprite(GameActivity.CAMERA_WIDTH / 2 - (this.mTexRegModal.getWidth() / 2), -this.mTexRegModal.getHeight(), this.mTexRegModal);
		
		final AnimatedSprite spriteBtnLevels = new AnimatedSprite(Tools.dipToPixel(75), Tools.dipToPixel(160), this.mTexRegModalBtnLevels) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					this.setCurrentTileIndex(0);

					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						playSound("fx_glup");
						finishGame(RESULT_OK);
					}
				}
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnLevels);

		final AnimatedSprite spriteBtnSound = new AnimatedSprite(Tools.dipToPixel(145), Tools.dipToPixel(160), this.mTexRegModalBtnSound) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				switchSounds(this, pSceneTouchEvent);
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnSound);

		final AnimatedSprite spriteBtnRestart = new AnimatedSprite(Tools.dipToPixel(215), Tools.dipToPixel(160), this.mTexRegModalBtnRestart) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					this.setCurrentTileIndex(0);

					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						reloadLevel();
					}
				}
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnRestart);

		final AnimatedSprite spriteBtnNext = new AnimatedSprite((this.mTexRegModal.getWidth() - this.mTexRegModalBtnNext.getTileWidth() - Tools.dipToPixel(30)),
				(this.mTexRegModal.getHeight() - this.mTexRegModalBtnNext.getTileHeight() - Tools.dipToPixel(38)), this.mTexRegModalBtnNext) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					this.setCurrentTileIndex(0);

					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						playSound("fx_glup");
						// The sound plays before the load, and loadNextLevel may finish the
						// activity.
						loadNextLevel();
					}
				}
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnNext);

		this.mWinScene.attachChild(rectBckg);
		this.mWinScene.attachChild(spriteModal);

		this.mWinScene.registerTouchArea(spriteBtnLevels);
		this.mWinScene.registerTouchArea(spriteBtnRestart);
		this.mWinScene.registerTouchArea(spriteBtnNext);
		this.mWinScene.registerTouchArea(spriteBtnSound);
	}

	/**
	 * Same layout as the pause modal, with the lose title; retry restarts the level just as the
	 * pause restart button does.
	 */
	private void loadGameOverScene () {
		this.mGameOverScene = new CameraScene(this.mCamera);
		this.mGameOverScene.setTouchAreaBindingEnabled(true);
		this.mGameOverScene.setBackgroundEnabled(false);

		final Rectangle rectBckg = new Rectangle(0, 0, GameActivity.CAMERA_WIDTH, GameActivity.CAMERA_HEIGHT);
		rectBckg.setColor(0, 0, 0, 0.5f);
		final Sprite spriteModal = new Sprite(GameActivity.CAMERA_WIDTH / 2 - (this.mTexRegModal.getWidth() / 2), -this.mTexRegModal.getHeight(), this.mTexRegModal);
		final Sprite spriteTitle = new Sprite((this.mTexRegModal.getWidth() / 2 - (this.mTexRegModalTitleLose.getWidth() / 2)) + Tools.dipToPixel(5), Tools.dipToPixel(75), this.mTexRegModalTitleLose);
		spriteModal.attachChild(spriteTitle);

		final AnimatedSprite spriteBtnLevels = new AnimatedSprite(Tools.dipToPixel(75), Tools.dipToPixel(160), this.mTexRegModalBtnLevels) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					this.setCurrentTileIndex(0);

					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						playSound("fx_glup");
						finishGame(RESULT_OK);
					}
				}
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnLevels);

		final AnimatedSprite spriteBtnHelp = new AnimatedSprite(Tools.dipToPixel(145), Tools.dipToPixel(160), this.mTexRegModalBtnHelp) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					this.setCurrentTileIndex(0);

					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						playSound("fx_glup");
						showHelpModal(mGameOverScene, null);
					}
				}
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnHelp);

		final AnimatedSprite spriteBtnSound = new AnimatedSprite(Tools.dipToPixel(215), Tools.dipToPixel(160), this.mTexRegModalBtnSound) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				switchSounds(this, pSceneTouchEvent);
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnSound);

		final AnimatedSprite spriteBtnRetry = new AnimatedSprite((this.mTexRegModal.getWidth() - this.mTexRegModalBtnRetry.getTileWidth() - Tools.dipToPixel(30)),
				(this.mTexRegModal.getHeight() - this.mTexRegModalBtnRetry.getTileHeight() - Tools.dipToPixel(38)), this.mTexRegModalBtnRetry) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					this.setCurrentTileIndex(0);

					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						reloadLevel();
					}
				}
				return true;
			};
		};
		spriteModal.attachChild(spriteBtnRetry);

		this.mGameOverScene.attachChild(rectBckg);
		this.mGameOverScene.attachChild(spriteModal);

		this.mGameOverScene.registerTouchArea(spriteBtnLevels);
		this.mGameOverScene.registerTouchArea(spriteBtnSound);
		this.mGameOverScene.registerTouchArea(spriteBtnHelp);
		this.mGameOverScene.registerTouchArea(spriteBtnRetry);
	}

	/**
	 * Clamps the level bounds to at least the screen size, then sets the maximum zoom to the
	 * camera's module over the level's. A level exactly the size of the screen passes equal
	 * arguments to both calls and so gets a ratio of 1. The camera bounds keep panning inside the
	 * level.
	 */
	private void loadLevelConfig () {
		this.mCurrentActionPoints = 0;
		
		if (this.mSelectedLevel.boundMaxX < GameActivity.CAMERA_WIDTH) {
			this.mSelectedLevel.boundMaxX = GameActivity.CAMERA_WIDTH;
		}
		if (this.mSelectedLevel.boundMaxY < GameActivity.CAMERA_HEIGHT) {
			this.mSelectedLevel.boundMaxY = GameActivity.CAMERA_HEIGHT;
		}

		final float levelModule = Tools.getModule(this.mSelectedLevel.boundMaxX, this.mSelectedLevel.boundMaxY);
		final float cameraModule = Tools.getModule(GameActivity.CAMERA_WIDTH, GameActivity.CAMERA_HEIGHT);
		this.mCameraGestureDetector.setMaxZoom(cameraModule / levelModule);

		this.mCamera.setBounds(0, this.mSelectedLevel.boundMaxX, 0, this.mSelectedLevel.boundMaxY);
		this.mCamera.setBoundsEnabled(true);
	}

	/**
	 * Centres the camera on the level and sets the zoom to the maximum from loadLevelConfig;
	 * makeHighlightEffect later animates the zoom to 1.
	 */
	private void resetCamera () {
		this.mCamera.setCenter(this.mSelectedLevel.boundMaxX / 2f, this.mSelectedLevel.boundMaxY / 2f);
		this.mCamera.setZoomFactor(this.mCameraGestureDetector.getMaxZoom());
	}

	/**
	 * Shared by the first load, restart and next level. Level config runs first because the draw
	 * steps read the clamped bounds. Music is replaced only for a new level, so a restart keeps
	 * the current track, and only the first call builds the scene while later ones clear and
	 * refill it.
	 */
	private void onLoadSceneGame (boolean isNewLevel) {
		GameActivity.paused = false;
		GameActivity.hasWon = false;
		this.burnedNode = null;
		
		loadLevelConfig();
		checkGraphicsQuality();
		
		loadBackgrounds();
		loadOverPatterns();
		if (isNewLevel) {
			loadLevelMusic();
		}
		
		if (this.mGameScene == null) {
			loadNewSceneGame();
		} else {
			clearAndRefreshSceneGame(isNewLevel);
		}
	}
	
	/**
	 * Builds the game scene once, with its layers, modals and handlers, and makes it the engine's
	 * scene.
	 */
	private void loadNewSceneGame() {
		this.mGameScene = new Scene() {
			@Override
			protected void onManagedDraw (final GL10 pGL, final Camera pCamera) {
				final ZoomCamera c = (ZoomCamera) pCamera;
				final float zoomFactor = c.getZoomFactor();

				final float centerX = c.getWidth() * zoomFactor * 0.5f;
				final float centerY = c.getHeight() * zoomFactor * 0.5f;

				final float minX = centerX - (centerX / ((1.0f - zoomFactor) * 0.5f + zoomFactor));
				final float maxX = centerX + (centerX / ((1.0f - zoomFactor) * 0.5f + zoomFactor));
				final float minY = centerY - (centerY / ((1.0f - zoomFactor) * 0.5f + zoomFactor));
				final float maxY = centerY + (centerY / ((1.0f - zoomFactor) * 0.5f + zoomFactor));

				GLHelper.setProjectionIdentityMatrix(pGL);
				GLU.gluOrtho2D(pGL, minX, maxX, maxY, minY);
				GLHelper.setModelViewIdentityMatrix(pGL);

				this.getBackground().onDraw(pGL, pCamera);
				// The background is drawn here under the projection above and then disabled, so
				// the base class draw handles only the entity tree.
				this.setBackgroundEnabled(false);

				super.onManagedDraw(pGL, pCamera);
			}
		};

		// LOW quality has no background images, so a flat colour is used instead.
		if (this.graphicQuality == GraphicQuality.LOW) {
			this.mGameScene.setBackground(new ColorBackground(0.44f, 0.69f, 0.85f));
		}

		// These five empty entities become the layers named by the LAYER_ constants. Anything
		// attached to the scene itself later, such as the fade rectangle, draws above all of them.
		for (int i = 0; i < 5; i++) {
			this.mGameScene.attachChild(new Entity());
		}

		this.mGameScene.setOnSceneTouchListener(this);

		loadPauseScene();
		loadWinScene();
		loadGameOverScene();

		this.detachHandler = new EntityDetachRunnablePoolUpdateHandler();
		this.mEngine.registerUpdateHandler(this.detachHandler);
		this.mEngine.registerUpdateHandler(new FPSLogger());

		// Fires every second for the whole level to run idle animations. It is registered on the
		// game scene in refreshSceneGame, not on the engine, so clearing the scene's handlers
		// stops it.
		this.updateBugsHandler = new TimerHandler(1.0f, true, new ITimerCallback() {
			@Override
			public void onTimePassed (final TimerHandler pTimerHandler) {
				// hasWon stops idle animations during the win delay and while the win modal is
				// shown.
				if (hasWon == false) {
					updateSpiders();
					updateBugs();					
				}
			}
		});

		// Runs each frame to advance fire effects and drop the ones that have finished.
		this.updateFirePathHandler = new IUpdateHandler() {
			@Override
			public void reset () { } // Do nothing

			@Override
			public void onUpdate (final float pSecondsElapsed) {
				updateFirePaths();
			}
		};

		refreshSceneGame();
		resetCamera();
		drawBackgrounds();
		
		this.mEngine.setScene(this.mGameScene);
		
		checkInitHelpModal();
		makeHighlightEffect();
	}
	
	/**
	 * Closes any open modal and drops the scene's handlers at once, then empties and refills the
	 * layers in a runnable on the update thread, so the entity tree is not changed in the middle
	 * of an update. A restart keeps the camera, background and help state and only restores the
	 * panel.
	 */
	private void clearAndRefreshSceneGame(final boolean isNewLevel) {
		this.mGameScene.clearChildScene();
		this.mGameScene.clearUpdateHandlers();

		this.mEngine.runOnUpdateThread(new Runnable() {
			@Override
			public void run () {
				// Layers are emptied in place rather than replaced, so the LAYER_ indexes stay
				// valid.
				mGameScene.getChild(LAYER_BACKGROUND).detachChildren();
				mGameScene.getChild(LAYER_OVERPATTERNS).detachChildren();
				mGameScene.getChild(LAYER_PREY).detachChildren();
				mGameScene.getChild(LAYER_SPIDER).detachChildren();
				mGameScene.getChild(LAYER_OVERBUGS).detachChildren();

				refreshSceneGame();
				
				if (isNewLevel) {
					resetCamera();
					drawBackgrounds();
					checkInitHelpModal();
					makeHighlightEffect();
				} else {
					mActionPanel.restorePanel();
				}
			}
		});			
	}
	
	/**
	 * Draws the level content into the layers and registers again the two repeating handlers that
	 * clearUpdateHandlers removed. MOVING_COUNTER is reset because touches are ignored while it is
	 * above zero, and the music and sound modes are read again from preferences.
	 */
	private void refreshSceneGame() {
		Spider.MOVING_COUNTER = 0;
		restoreMusic();
		restoreSounds();
		drawSpiderWeb();
		drawOverPatterns();
		this.mActionPanel.drawPanel(this.mSelectedLevel);
		
		this.mGameScene.registerUpdateHandler(this.updateBugsHandler);
		this.mGameScene.registerUpdateHandler(this.updateFirePathHandler);		
	}

	/**
	 * Restart: fades over the old scene, reads the level again from LevelsHandler, then refreshes
	 * the scene without new music or a camera reset.
	 */
	private void reloadLevel () {
		makeFadeoutEffect();
		this.mSelectedLevel = LevelsHandler.getCurrentLevel(this);
		playSound("action_pause_restart");
		onLoadSceneGame(false);
	}

	/**
	 * Drops the finished level's data and loads the next level in place; when there is none, it
	 * ends the activity with a result that depends on the scenario. Clearing the handlers first
	 * stops the old level's timers before its fields are nulled.
	 */
	private void loadNextLevel () {
		makeFadeoutEffect();
		this.mGameScene.clearUpdateHandlers();
		
		this.mSelectedLevel.backgrounds = null;
		this.mSelectedLevel.allowedActions = null;
		this.mSelectedLevel.graph = null;
		this.mSelectedLevel.overPatterns = null;
		this.mSelectedLevel.spiders = null;
		this.mSelectedLevel.preys = null;
		this.mSelectedLevel = null;

		this.mSelectedLevel = LevelsHandler.getNextLevel(this);
		if (this.mSelectedLevel != null) {
			onLoadSceneGame(true);
		} else if (ScenarioName.SCARY_CRYPTS.getKey().toLowerCase().equals(LevelsHandler.currentKeyScenario)) {
			try {
				Class<?> c = Class.forName(this.getPackageName() + ".activities.StoryEndActivity");
				startActivity(new Intent(this, c));
				finishGame(Constants.RESULT_GAME_COMPLETED);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else if (Tools.isFreeVersion(this) && ScenarioName.WILD_HILLS.getKey().toLowerCase().equals(LevelsHandler.currentKeyScenario)) {
			finishGame(Constants.RESULT_GAME_COMPLETED);
		} else {
			finishGame(Constants.RESULT_SCENARIO_UNLOCK);
		}
	}

	/**
	 * When no quality is stored, this averages the frame rate over the AverageFPSCounter period of
	 * 10 and reports it once. The counter unregisters itself before reporting, so it never fires
	 * twice.
	 */
	private void checkGraphicsQuality () {
		if (this.graphicQuality == null) {
			this.mEngine.registerUpdateHandler(new AverageFPSCounter(10) {
				@Override
				protected void onHandleAverageDurationElapsed(float pFPS) {
					GameActivity.this.mEngine.unregisterUpdateHandler(this);
					saveGraphicQualityAndShowDialog(pFPS);
				}
			});
		}
	}

	/**
	 * Maps the measured rate to a quality: under 10 fps LOW, under 20 MEDIUM, otherwise HIGH, so
	 * e.g. 15 fps gives MEDIUM. HIGH is stored at once. A lower quality goes to mHandler with its
	 * ordinal in arg1, so the dialog is built on the main thread rather than on the engine thread
	 * that calls this.
	 */
	public void saveGraphicQualityAndShowDialog(float pFPS) {
		GraphicQuality graphicQuality = GraphicQuality.HIGH;
		if (pFPS < 10f) {
			graphicQuality = GraphicQuality.LOW;
		} else if (pFPS < 20f) {
			graphicQuality = GraphicQuality.MEDIUM;
		} else {
			saveConfigAndReload(GraphicQuality.HIGH);
			return;
		}
		
		Message msg = new Message();
		msg.what = MSG_GRAPHIC;
		msg.arg1 = graphicQuality.ordinal();
		this.mHandler.sendMessage(msg);
	}
	
	/**
	 * Stores the choice. Any quality below HIGH also clears every help-shown flag and restarts the
	 * activity, so the level is rebuilt with the new quality and its help shows again; HIGH keeps
	 * running as is.
	 */
	private void saveConfigAndReload (GraphicQuality gQuality) {
		this.graphicQuality = gQuality;

		final SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("graphicQuality", gQuality.toString());
		editor.commit();
		
		if (gQuality != GraphicQuality.HIGH) {
			for (HelpScene.HelpKeys helpKey : HelpScene.HelpKeys.values()) {
				editor.remove(helpKey.mPrefKey);
			}
			editor.commit();
			
			reloadActivity();
		}
	}

	/**
	 * The dialog cannot be cancelled, so the player must choose. Downgrade stores the suggested
	 * quality and reloads; cancel stores HIGH, and since a quality is then stored, the frame rate
	 * is not measured again.
	 */
	private void showGraphicQualityDialog (final GraphicQuality gQuality) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String lowPerformanceMsg = getString(R.string.low_graphic_performance, gQuality);
		builder.setIcon(R.drawable.turtle_icon);
		builder.setTitle(getString(R.string.title_low_performance));
		builder.setMessage(lowPerformanceMsg)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.downgrade), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				saveConfigAndReload(gQuality);
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				saveConfigAndReload(GraphicQuality.HIGH);
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Restarts this activity with the same intent, so the same level extras are used.
	 */
	public void reloadActivity () {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * The level's musicAsset names an .ogg file under the mfx/ path set in loadSounds; a level
	 * without one uses the default track.
	 */
	private void loadLevelMusic () {
		String musicAsset = "music_time_to_eat.ogg";
		if (this.mSelectedLevel.musicAsset != null) {
			musicAsset = this.mSelectedLevel.musicAsset + ".ogg";
		}

		// The previous level's track is released before the next one is made.
		if (this.gameMusic != null) {
			this.mEngine.getMusicManager().release(this.gameMusic);
			this.gameMusic = null;
		}

		try {
			this.gameMusic = MusicFactory.createMusicFromAsset(this.mEngine.getMusicManager(), this, musicAsset);
		} catch (final IllegalStateException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		// A track that cannot be read leaves the level without music.
		if (this.gameMusic != null) {
			this.gameMusic.setLooping(true);
		}
	}

	/**
	 * Covers the level plus a margin of boundMax times (1 - maxZoom) on every side; e.g. a width
	 * of 1600 with max zoom 0.5 gives a margin of 800 and a rectangle 3200 wide starting at -800.
	 * It goes to full black in 0.1 s, fades out over 0.3 s and then detaches itself.
	 */
	private void makeFadeoutEffect () {
		final float maxZoom = this.mCameraGestureDetector.getMaxZoom();
		final float xBoundZoom = (this.mSelectedLevel.boundMaxX * (1 - maxZoom));
		final float yBoundZoom = (this.mSelectedLevel.boundMaxY * (1 - maxZoom));

		final Rectangle fadeRectangle = new Rectangle(-xBoundZoom, -yBoundZoom, this.mSelectedLevel.boundMaxX + xBoundZoom * 2,
				this.mSelectedLevel.boundMaxY + yBoundZoom * 2);
		fadeRectangle.setColor(0, 0, 0, 0.5f);

		fadeRectangle.registerEntityModifier(new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted (final IModifier<IEntity> pModifier, final IEntity pItem) { }

			@Override
			public void onModifierFinished (final IModifier<IEntity> pModifier, final IEntity pItem) {
				detachEntity(fadeRectangle);
			}
		}, new AlphaModifier(0.1f, 0.5f, 1.0f), new AlphaModifier(0.3f, 1.0f, 0.0f)));

		mGameScene.attachChild(fadeRectangle);
	}
	
	/**
	 * Pauses the game and the music, slides the modal down from its start above the screen to y =
	 * -10 dip, and fades the dim rectangle to half alpha. The win modal is attached with modal
	 * update off, so the game scene keeps updating behind it; the other modals stop those updates
	 * and close the action panel.
	 */
	private void showModalScene (final CameraScene mScene) {
		GameActivity.paused = true;
		
		if (this.gameMusic != null && this.gameMusic.isPlaying()) {
			this.gameMusic.pause();			
		}
		
		final Rectangle rectBckg = (Rectangle) mScene.getChild(0);
		final Sprite spriteModal = (Sprite) mScene.getChild(1);

		rectBckg.clearEntityModifiers();
		spriteModal.clearEntityModifiers();
		// Old modifiers are cleared and the sprite reset, so a modal shown again starts from its
		// initial position.
		spriteModal.reset();

		rectBckg.setAlpha(0f);
		rectBckg.registerEntityModifier(new AlphaModifier(0.5f, 0f, 0.5f));
		spriteModal.registerEntityModifier(new MoveYModifier(0.5f, spriteModal.getInitialY(), Tools.dipToPixel(-10), EaseQuadOut.getInstance()));

		if (mScene == mWinScene) {
			mGameScene.setChildScene(mScene, false, false, true);
		} else {
			mGameScene.setChildScene(mScene, false, true, true);
			mActionPanel.closePanel();
		}
	}

	/**
	 * Reverses showModalScene. The modal moves back to its initial Y, and the child scene is
	 * cleared only when that path ends, so the modal stays visible while it leaves. The panel
	 * reopens with cut edge selected.
	 */
	private void hideModalScene (final CameraScene mScene) {
		GameActivity.paused = false;
		restoreMusic();
		
		final Rectangle rectBckg = (Rectangle) mScene.getChild(0);
		final Sprite spriteModal = (Sprite) mScene.getChild(1);

		// The two-point path starts at the shown position, so the move back begins where
		// showModalScene left the modal.
		final PathModifier.Path modalPath = new PathModifier.Path(2).to(spriteModal.getX(), Tools.dipToPixel(-10)).to(spriteModal.getX(), spriteModal.getInitialY());

		rectBckg.setAlpha(0.5f);
		rectBckg.registerEntityModifier(new AlphaModifier(0.5f, 0.5f, 0f));
		spriteModal.registerEntityModifier(new PathModifier(0.5f, modalPath, new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted (final IModifier<IEntity> pModifier, final IEntity pItem) { }

			@Override
			public void onModifierFinished (final IModifier<IEntity> pModifier, final IEntity pItem) {
				mGameScene.clearChildScene();
			}
		}));
		
		mActionPanel.setCurrentAction(ActionPanel.Action.CUT_EDGE, false);
		mActionPanel.openPanel();
	}

	/**
	 * Opens only when no modal is showing. The previous level-name Text, the modal's last child,
	 * is removed first so names do not pile up over repeated pauses, and the sound button at index
	 * 3 is synced with the stored mode.
	 */
	public void showPauseModal () {
		if (this.mGameScene.getChildScene() == null) {
			showMusicButtonInModal(this.mPauseScene, 3);

			if (this.mPauseScene.getChild(1).getLastChild() instanceof Text) {
				detachEntity(this.mPauseScene.getChild(1).getLastChild());
			}

			addLevelNameInModal(this.mPauseScene);
			showModalScene(this.mPauseScene);
		}
	}

	public void hidePauseModal () {
		hideModalScene(this.mPauseScene);
	}

	/**
	 * Plays a special sound on the last level of the scenario after which loadNextLevel ends the
	 * game (SCARY_CRYPTS in the full version, WILD_HILLS in the free one), adds the star count,
	 * saves it and remembers the level-list page.
	 */
	public void showWinModal () {
		if (this.mGameScene.getChildScene() == null) {
			if (!Tools.isFreeVersion(this) && ScenarioName.SCARY_CRYPTS.getKey().toLowerCase().equals(LevelsHandler.currentKeyScenario) && !LevelsHandler.hasNextLevel(this)) {
				playSound("fx_aleluya");
			} else if (Tools.isFreeVersion(this) && ScenarioName.WILD_HILLS.getKey().toLowerCase().equals(LevelsHandler.currentKeyScenario) && !LevelsHandler.hasNextLevel(this)) {
				playSound("fx_aleluya");
			} else {
				playSound("fx_yeah");
			}
			
			final AnimatedSprite spriteTitle = new AnimatedSprite((this.mTexRegModal.getWidth() / 2 - (this.mTexRegStars.getTileWidth() / 2)) + Tools.dipToPixel(5), Tools.dipToPixel(80), this.mTexRegStars);
			int stars = getLevelStars();
			// The star sheet has three rows: 3 stars select tile 0, 2 stars tile 1 and 1 star tile
			// 2.
			spriteTitle.setCurrentTileIndex(3 - stars);
			final Sprite spriteModal = (Sprite) this.mWinScene.getChild(1);
			// The stars of an earlier win follow the modal's four buttons and are removed first.
			if (spriteModal.getChildCount() > 4) {
				detachEntity(spriteModal.getLastChild());
			}
			spriteModal.attachChild(spriteTitle);

			showMusicButtonInModal(this.mWinScene, 1);
			showModalScene(this.mWinScene);

			// Stars are saved on every win, by scenario key and level number.
			StarsDBAdapter starsDB = StarsDBAdapter.getInstance(this);
			starsDB.saveStar(this.mSelectedLevel.scenarioKey, this.mSelectedLevel.number, stars);
			
			// The page counts 16 levels and uses integer division; e.g. level 5 gives 0 + 1 = 1,
			// and level 20 gives 1 + 1 = 2.
			int currentLevelPage = (int) Math.ceil(this.mSelectedLevel.number / 16) + 1;
			
			final SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
	        editor.putInt(LevelsHandler.currentKeyScenario + "_last_page", currentLevelPage);
			editor.commit();
		}
	}

	/**
	 * Game over mirrors the pause modal: its sound plays first, then the sound button is synced
	 * and a fresh level name is added.
	 */
	public void showGameOverModal () {
		if (this.mGameScene.getChildScene() == null) {
			playSound("game_over");
			showMusicButtonInModal(this.mGameOverScene, 3);

			if (this.mGameOverScene.getChild(1).getLastChild() instanceof Text) {
				detachEntity(this.mGameOverScene.getChild(1).getLastChild());
			}

			addLevelNameInModal(this.mGameOverScene);
			showModalScene(this.mGameOverScene);
		}
	}

	/**
	 * The stored state times 2 selects the released tile of that state. The indexes for the pause
	 * modal are: title 0, levels 1, help 2, sound 3, restart 4, back 5. The win modal has levels 0,
	 * sound 1, restart 2, next 3, and the game over modal title 0, levels 1, help 2, sound 3, retry 4.
	 */
	private void showMusicButtonInModal (Scene pScene, int btnIndex) {
		final SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		int storedGameSounds = prefs.getInt("gameSounds", 0);

		final AnimatedSprite spriteBtnSound = (AnimatedSprite) pScene.getChild(1).getChild(btnIndex);
		spriteBtnSound.setCurrentTileIndex(storedGameSounds * 2);
	}

	/**
	 * Generated test levels have no scenarioKey and show an empty name. The text is centred on the
	 * modal and shifted 5 dip, like the titles.
	 */
	private void addLevelNameInModal(CameraScene mScene) {
		String levelString = "";
		if (this.mSelectedLevel.scenarioKey != null) {
			levelString = ScenarioName.getScenarioByKey(this.mSelectedLevel.scenarioKey).mName + " - " + this.mSelectedLevel.number;
		}

		final Sprite spriteModal = (Sprite) mScene.getChild(1);
		final Text levelText = new Text((this.mTexRegModal.getWidth() / 2 - (this.mLevelFont.getStringWidth(levelString) / 2)) + Tools.dipToPixel(5), Tools.dipToPixel(112), this.mLevelFont, levelString);
		spriteModal.attachChild(levelText);

	}

	/**
	 * Decides which help pages this level needs. A page counts when it was never shown and either
	 * its action is allowed with a non-zero count or its spider type is in the level. Each such
	 * page is marked shown in preferences at once, so it appears only once across levels, and
	 * every key's showed flag is updated. Only the first page is opened, and the panel stays
	 * closed while it shows.
	 */
	private void checkInitHelpModal() {
		final SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		ArrayList<HelpScene.HelpKeys> helpKeysInModal = new ArrayList<HelpScene.HelpKeys>();
		boolean hasAllowedAction, 
				helpKeyShowed, helpKeySpiderCorn, helpKeySpiderEvil, 
				hasSpiderCorn = this.mSelectedLevel.hasSpiderType(SpiderType.CORN),
				hasSpiderEvil = this.mSelectedLevel.hasSpiderType(SpiderType.EVIL);
		
		for (HelpScene.HelpKeys helpKey : HelpScene.HelpKeys.values()) {
			helpKeyShowed = prefs.getBoolean(helpKey.mPrefKey, false);

			// A spider page counts only when that spider type is in the level and the key is that
			// spider's page.
			helpKeySpiderCorn = hasSpiderCorn && helpKey == HelpScene.HelpKeys.SPIDER_CORN;
			helpKeySpiderEvil = hasSpiderEvil && helpKey == HelpScene.HelpKeys.SPIDER_EVIL;
			Integer qAction = this.mSelectedLevel.allowedActions.get(helpKey.mAction);
			hasAllowedAction = qAction != null && qAction.intValue() != 0;

			if (!helpKeyShowed && (hasAllowedAction || helpKeySpiderCorn || helpKeySpiderEvil)) {
				helpKeyShowed = true;
				helpKeysInModal.add(helpKey);
				
				final SharedPreferences.Editor editorPrefs = prefs.edit();
				editorPrefs.putBoolean(helpKey.mPrefKey, helpKeyShowed);
				editorPrefs.commit();
			}
			
			helpKey.showed = helpKeyShowed;
		}
		
		if (!helpKeysInModal.isEmpty()) {
			showHelpModal(null, helpKeysInModal.get(0));
			mActionPanel.closePanel();
		} else {
			mActionPanel.restorePanel();
		}
	}
	
	/**
	 * Loads the help modal the first time it is needed. With no scene given, help goes over the
	 * game scene with pDraw true and the game paused; from a pause or game-over modal it goes over
	 * that modal. In the free version the ad is hidden through mHandler, because views must change
	 * on the main thread.
	 */
	public void showHelpModal (Scene inScene, HelpScene.HelpKeys helpKey) {
		boolean pDraw = false;
		
		if (!this.mHelpScene.loaded) {
			this.mHelpScene.loadModal();
		}
		
		if (inScene == null) {
			inScene = this.mGameScene;
			pDraw = true;
			GameActivity.paused = true;
		}
		
		this.mHelpScene.showEffect(helpKey);
		inScene.setChildScene(this.mHelpScene, pDraw, true, true);
		lastShowedScene = inScene;
		
		if (Tools.isFreeVersion(this)) {
			Message msg = new Message();
			msg.what = MSG_AD_VISIVILITY;
			msg.arg1 = AdView.INVISIBLE;
			this.mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Help over the game scene came from checkInitHelpModal, so closing it also runs a highlight,
	 * selects cut edge, hides the effect and unpauses. Help opened over a modal just closes.
	 */
	public void hideHelpModal () {
		playSound("fx_glup");
		if (!(lastShowedScene instanceof CameraScene)) {
			makeHighlightEffect();
			mActionPanel.setCurrentAction(ActionPanel.Action.CUT_EDGE, false);
			mHelpScene.hideEffect();
			GameActivity.paused = false;
		}
		// clearChildScene on the recorded parent removes the help scene from whichever scene held
		// it.
		lastShowedScene.clearChildScene();
		
		if (Tools.isFreeVersion(this)) {
			Message msg = new Message();
			msg.what = MSG_AD_VISIVILITY;
			msg.arg1 = AdView.VISIBLE;
			this.mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Places one sprite per background in a new 2D parallax background; each moves at its own rate
	 * horizontally and at 0.15 of that rate vertically.
	 */
	private void drawBackgrounds () {
		this.mParallaxBckg = new ParallaxBackground2d(0, 0, 0);

		float xOverflow;
		float yOverflow;
		for (Background background : this.mSelectedLevel.backgrounds) {
			if (!background.repeat) {
				// A fixed image is centred horizontally, e.g. a 1024 px wide image on an 800 px
				// screen starts at x = -112. It is raised so that its vertical parallax travel and
				// yOffset fit.
				xOverflow = (background.textureRegion.getWidth() - GameActivity.CAMERA_WIDTH) / 2;
				yOverflow = background.textureRegion.getHeight() - GameActivity.CAMERA_HEIGHT
						- ((this.mSelectedLevel.boundMaxY - GameActivity.CAMERA_HEIGHT) * background.rate * 0.15f)
						- background.yOffset;
			} else {
				// A repeating image starts a quarter of the level width to the left and is
				// stretched to the level width plus twice that; e.g. a width of 1600 gives x =
				// -400 and a 2400 px sprite.
				float xBoundZoom = (this.mSelectedLevel.boundMaxX * 0.5f) / 2;
				xOverflow = xBoundZoom;
				yOverflow = (background.textureRegion.getHeight() - GameActivity.CAMERA_HEIGHT) / 2;
			}

			final Sprite bckgSprite = new Sprite(-xOverflow, -yOverflow, background.textureRegion) {
				@Override
	            protected void onManagedDraw(final GL10 pGL, final Camera pCamera) {
					// Dithering is on only while this sprite draws.
					GLHelper.enableDither(pGL);
	            	super.onManagedDraw(pGL, pCamera);
					GLHelper.disableDither(pGL);
	            }
			};
			
			if (background.repeat) {
				bckgSprite.setWidth(this.mSelectedLevel.boundMaxX + xOverflow * 2);
			}

			this.mParallaxBckg.addParallaxEntity(new ParallaxBackground2d.ParallaxBackground2dEntity(background.rate, background.rate * 0.15f, bckgSprite, true, false));
		}

		// With no backgrounds, as in LOW quality, the scene keeps its colour background.
		if (!this.mSelectedLevel.backgrounds.isEmpty()) {
			this.mGameScene.setBackground(this.mParallaxBckg);
		}
	}

	/**
	 * Each pattern becomes one sprite batch reaching a quarter of the level size past both ends
	 * along its orientation; e.g. a boundMaxX of 1600 gives a horizontal run from -400 to 2000.
	 */
	private void drawOverPatterns () {
		if (this.mSelectedLevel.overPatterns != null) {
			float xBoundZoom = (this.mSelectedLevel.boundMaxX * 0.5f) / 2;
			float yBoundZoom = (this.mSelectedLevel.boundMaxY * 0.5f) / 2;

			for (LineOverPattern overPattern : this.mSelectedLevel.overPatterns) {
				if (overPattern.mOrientation == LineOverPattern.Orientation.HORIZONTAL) {
					final SpriteBatch spriteBatch = overPattern.generateLayer(-xBoundZoom, this.mSelectedLevel.boundMaxX + xBoundZoom);
					this.mGameScene.getChild(LAYER_OVERPATTERNS).attachChild(spriteBatch);
				} else if (overPattern.mOrientation == LineOverPattern.Orientation.VERTICAL) {
					final SpriteBatch spriteBatch = overPattern.generateLayer(-yBoundZoom, this.mSelectedLevel.boundMaxY + yBoundZoom);
					this.mGameScene.getChild(LAYER_OVERPATTERNS).attachChild(spriteBatch);
				}
			}
		}
	}

	/**
	 * Creates the sprites for nodes, ropes, spiders and bugs from the level model and stores them
	 * back on those objects, where later code uses them for hit tests, fades and detaches. Node,
	 * spider and bug sprites are centred on their coordinates.
	 */
	private void drawSpiderWeb () {
		float x, y, module, xdiff, ydiff, angle;

		for (Node node : this.mSelectedLevel.graph.vertexSet()) {
			x = node.x - (this.mTexRegBall.getWidth() / 2);
			y = node.y - (this.mTexRegBall.getHeight() / 2);
			
			node.sprite = new Sprite(x, y, this.mTexRegBall);
			mGameScene.getChild(LAYER_BACKGROUND).attachChild(node.sprite);
		}

		for (Edge edge : this.mSelectedLevel.graph.edgeSet()) {
			xdiff = edge.getSource().x - edge.getTarget().x;
			ydiff = edge.getSource().y - edge.getTarget().y;
			module = (float)Math.sqrt((xdiff * xdiff) + (ydiff * ydiff));
			x = edge.getSource().x;
			y = edge.getSource().y - (this.mTexRegRope.getHeight() / 2);
			// A rope sprite runs from its source along its rotation. atan alone covers only -90 to
			// 90 degrees, so 180 is added when the source is right of or level with the target;
			// e.g. source (100,0) and target (0,0) give 0 + 180 = 180, pointing left, and source
			// (0,0) and target (0,100) give -90 + 180 = 90, pointing down.
			angle = (float)Math.toDegrees(Math.atan(ydiff/xdiff));
			angle = xdiff >= 0 ? angle + 180f : angle;

			edge.sprite = new Sprite(x, y, module, this.mTexRegRope.getHeight(), this.mTexRegRope);
			edge.sprite.setRotationCenter(0, this.mTexRegRope.getHeight() / 2);
			edge.sprite.setRotation(angle);
			mGameScene.getChild(LAYER_BACKGROUND).attachChild(edge.sprite);
		}

		for (Spider spider : this.mSelectedLevel.spiders) {
			x = spider.x - spider.type.texRegSpider.getTileWidth() / 2;
			y = spider.y - spider.type.texRegSpider.getTileHeight() / 2;

			// Each spider and bug gets a cloned tiled region, so its current frame is independent
			// of other sprites that share the texture.
			spider.sprite = new AnimatedSprite(x, y, spider.type.texRegSpider.clone());
			spider.addOverLayers(mTexRegSpiderAngrySparks, mTexRegSpiderVein);
			mGameScene.getChild(LAYER_SPIDER).attachChild(spider.sprite);
		}

		// Synchronized on the prey list, like every other walk of it, because touch handling adds
		// and removes preys.
		synchronized (this.mSelectedLevel.preys) {
			for (Prey prey : this.mSelectedLevel.preys) {
				if (prey instanceof Bug) {
					final Bug bug = (Bug) prey;
					final TiledTextureRegion texRegion = bug.type.textureRegion;
					x = bug.node.x - texRegion.getTileWidth() / 2;
					y = bug.node.y - texRegion.getTileHeight() / 2;
					bug.sprite = new AnimatedSprite(x, y, texRegion.clone());
					mGameScene.getChild(LAYER_PREY).attachChild(bug.sprite);
				}
			}	
		}
	}

	/**
	 * Called every second. Each spider starts an idle animation when a random draw from 0 to four
	 * times the spider count is zero, so more spiders make each one idle less often. Licking plays
	 * at a random pitch between 0.75 and 1.25.
	 */
	private void updateSpiders () {
		int qSpiders = this.mSelectedLevel.spiders.size();
		for (Spider spider : this.mSelectedLevel.spiders) {
			if (MathUtils.random(0, qSpiders * 4) == 0) {
				final Spider.SpiderAction spiderAction = spider.makeIdleAnimation();
				if (spiderAction == Spider.SpiderAction.LICKING) {
					float soundRate = MathUtils.random(0.75f, 1.25f);
					playSound(soundRate, "spider_licking");
				}				
			}
		}
	}

	/**
	 * Same scheme for bugs, using five times the prey count; decoys count in the size but never
	 * animate.
	 */
	private void updateBugs () {
		int qPreys = this.mSelectedLevel.preys.size();

		synchronized (this.mSelectedLevel.preys) {
			for (Prey prey : this.mSelectedLevel.preys) {
				if (prey instanceof Bug && MathUtils.random(0, qPreys * 5) == 0) {
					Bug bug = (Bug)prey;
					final BugBehavior.BugAction bugAction = bug.makeIdleAnimation();
					if (bugAction == BugBehavior.BugAction.FLAPPING) {
						playSound("bug_flapping");
					} else if (bugAction == BugBehavior.BugAction.LAUGHING) {
						float soundRate = MathUtils.random(0.5f, 1.5f);
						playSound(soundRate, "bug_laugh");
					}
				}
			}
		}
	}

	/**
	 * Advances every fire effect each frame. The first time a path has burned, its rope sprites
	 * are detached; an extinct path loses its particle system and is dropped after the walk. After
	 * a burn, once burnCounter reaches zero, the bug nearest the burned node laughs.
	 */
	private void updateFirePaths () {
		synchronized (this.firePaths) {
			for (FirePathFX firePath : this.firePaths) {
				firePath.update();

				// firePath.firstTimeBurned is cleared at once, so a path's rope sprites are
				// detached only once.
				if (firePath.firstTimeBurned) {
					firePath.firstTimeBurned = false;
					for (Sprite sprite : firePath.spriteToRemove) {
						detachEntity(sprite);
					}
				}

				if (firePath.isExtinct) {
					detachEntity(firePath.particleSystem);
					this.firePathsToRemove.add(firePath);
				}
			}	

			// Removal waits until after the for loop, because changing firePaths inside it would
			// break its iterator.
			while (this.firePathsToRemove.size() > 0) {
				this.firePaths.remove(this.firePathsToRemove.get(0));
				this.firePathsToRemove.remove(0);
			}
		}

		if (this.burnedNode != null && FirePathFX.burnCounter == 0) {
			final Bug nBug = getNearestBug(this.burnedNode);

			if (nBug != null) {
				nBug.makeLaughingAnimation();
				playSound(1.0f, "bug_waw", "bug_wow");
			}

			this.burnedNode = null;
		}
	}

	/**
	 * Lets each spider take one step to its best node, then frees bugs that no spider can reach
	 * and checks for a win. The taker is read before changeNode, so the catch check sees what held
	 * the node before the spider arrived.
	 */
	private void moveSpiders () {
		boolean pHasWon = true;

		for (Spider spider : this.mSelectedLevel.spiders) {
			Node bestNode = spider.findBestNode();

			// A null best node means the spider stays put and catches nothing.
			if (bestNode != null) {
				final NodeTaker nodeTaker = bestNode.taker;
				spider.changeNode(bestNode);
				checkIfCatchesPrey(spider, nodeTaker);
				adjacentBugsPanic(spider);
				playSound("spider_walk");
			}

		}

		checkBugsFreedom();

		// The level is won when every remaining prey is a decoy, including when none remain; once
		// a bug is seen, pHasWon stays false.
		synchronized (this.mSelectedLevel.preys) {
			for (Prey prey : this.mSelectedLevel.preys) {
				if (pHasWon && prey instanceof Decoy) {
					pHasWon = true;
				} else {
					pHasWon = false;
				}	
			}	
		}

		if (pHasWon) {
			// The win modal opens 2 s later, while hasWon, set at once, blocks touches and the
			// back key in the meantime.
			this.mGameScene.registerUpdateHandler(new TimerHandler(2f, new ITimerCallback() {
				@Override
				public void onTimePassed (final TimerHandler pTimerHandler) {
					mGameScene.unregisterUpdateHandler(pTimerHandler);
					showWinModal();
				}
			}));

			mActionPanel.closePanel();

			GameActivity.hasWon = true;
		}
	}

	/**
	 * A bug on the reached node ends the game 0.85 s later; a decoy makes the spider angry and is
	 * used up.
	 */
	private void checkIfCatchesPrey (Spider spider, NodeTaker pTaker) {
		if (pTaker != null) {
			if (pTaker instanceof Bug) {
				this.mGameScene.registerUpdateHandler(new TimerHandler(0.85f, new ITimerCallback() {
					@Override
					public void onTimePassed (final TimerHandler pTimerHandler) {
						mGameScene.unregisterUpdateHandler(pTimerHandler);
						showGameOverModal();
					}
				}));
			} else if (pTaker instanceof Decoy) {
				getSpiderAngry(spider, (Decoy) pTaker);
			}
		}
	}

	/**
	 * Frightens the bugs next to the spider's new node. PANIC_COUNTER is shared by all bugs, so
	 * only every sixth fright overall is a screaming panic: counts 0 and 6 panic, while counts 1
	 * to 5 are only afraid.
	 */
	private void adjacentBugsPanic (Spider spider) {
		final List<Node> neighborNodes = Graphs.neighborListOf(this.mSelectedLevel.graph, spider.node);
		for (Node node : neighborNodes) {
			if (node.taker != null && node.taker instanceof Bug) {
				Bug bug = (Bug) node.taker;
				if (Bug.PANIC_COUNTER % 6 == 0) {
					bug.makePanicAnimation();
					playSound("bug_scream");
				} else {
					bug.makeAfraidAnimation();
				}
				Bug.PANIC_COUNTER++;
			}
		}
	}

	/**
	 * A bug is freed when no spider stands on its node and no spider has a path to it. Freed bugs
	 * fly off after a random delay of up to 1 s and leave the prey list at once; the web piece
	 * around each is faded and removed from the graph 1.3 s later.
	 */
	public void checkBugsFreedom () {
		final List<Node> nodesToRemove = new ArrayList<Node>();
		final List<Edge> edgesToRemove = new ArrayList<Edge>();
		final List<Prey> preysToRemove = new ArrayList<Prey>();

		// You shall not modify, while you iterate
		synchronized (this.mSelectedLevel.preys) {
			for (Prey prey : this.mSelectedLevel.preys) {
				if (prey instanceof Bug) {
					final Bug bug = (Bug) prey;
					boolean accesible = false;

					for (Spider spider : this.mSelectedLevel.spiders) {
						// Once one spider reaches the bug, accesible stays true for the rest of
						// the loop, so the result is true if any spider can reach the bug.
						if (!accesible && spider.node != bug.node && spider.getShortestPath(bug.node).isEmpty()) {
							accesible = false;
						} else {
							accesible = true;
						}	
					}

					if (!accesible) {
						final float flyRnd = MathUtils.random(0f, 1f);

						// Each freed bug gets its own random delay, so they do not all take off at
						// once.
						this.mGameScene.registerUpdateHandler(new TimerHandler(flyRnd, new ITimerCallback() {
							@Override
							public void onTimePassed (final TimerHandler pTimerHandler) {
								mGameScene.unregisterUpdateHandler(pTimerHandler);
								makeBugFlyAnimation(bug);
							}
						}));

						getConnectedNodesRecursive(nodesToRemove, edgesToRemove, bug.node);
						preysToRemove.add(bug);
					}
				}
			}
			// Removing after the loop, with the same lock still held, keeps the iterator valid.
			this.mSelectedLevel.preys.removeAll(preysToRemove);
		}

		// Registered even when no bug was freed, in which case the web removal gets empty lists.
		this.mGameScene.registerUpdateHandler(new TimerHandler(1.3f, new ITimerCallback() {
			@Override
			public void onTimePassed (final TimerHandler pTimerHandler) {
				mGameScene.unregisterUpdateHandler(pTimerHandler);
				dismissSpiderWeb(nodesToRemove, edgesToRemove);
			}
		}));
	}

	/**
	 * Depth-first walk that collects every node reachable from the bug's node and each edge met on
	 * the way, skipping those already listed. The list contains checks make it quadratic in the
	 * size of the piece, and the recursion can go as deep as the piece's node count.
	 */
	private void getConnectedNodesRecursive (List<Node> nodesToRemove, List<Edge> edgesToRemove, Node targetNode) {
		if (!nodesToRemove.contains(targetNode)) {
			nodesToRemove.add(targetNode);
		}
		final List<Node> neighborNodes = Graphs.neighborListOf(this.mSelectedLevel.graph, targetNode);
		for (Node neighborNode : neighborNodes) {
			if (!nodesToRemove.contains(neighborNode)) {
				nodesToRemove.add(neighborNode);
				getConnectedNodesRecursive(nodesToRemove, edgesToRemove, neighborNode);
			}

			Edge edgeToRemove = this.mSelectedLevel.graph.getEdge(targetNode, neighborNode);
			if (!edgesToRemove.contains(edgeToRemove)) {
				edgesToRemove.add(edgeToRemove);
			}
		}
	}

	/**
	 * Fades each listed node and rope over 1.2 s and detaches it when the fade ends. The graph
	 * loses them right away, before the fade finishes.
	 */
	private void dismissSpiderWeb (List<Node> nodesToRemove, List<Edge> edgesToRemove) {
		for (Node nodeToRemove : nodesToRemove) {
			nodeToRemove.sprite.registerEntityModifier(new AlphaModifier(1.2f, 1.0f, 0.0f, new IEntityModifier.IEntityModifierListener() {
				@Override
				public void onModifierStarted (final IModifier<IEntity> pModifier, final IEntity pItem) { }

				@Override
				public void onModifierFinished (final IModifier<IEntity> pModifier, final IEntity pItem) {
					detachEntity(pItem);
				}
			}));
		}

		for (Edge edgeToRemove : edgesToRemove) {
			edgeToRemove.sprite.registerEntityModifier(new AlphaModifier(1.2f, 1.0f, 0.0f, new IEntityModifier.IEntityModifierListener() {
				@Override
				public void onModifierStarted (final IModifier<IEntity> pModifier, final IEntity pItem) { }

				@Override
				public void onModifierFinished (final IModifier<IEntity> pModifier, final IEntity pItem) {
					detachEntity(pItem);
				}
			}));
		}

		this.mSelectedLevel.graph.removeAllVertices(nodesToRemove);
		this.mSelectedLevel.graph.removeAllEdges(edgesToRemove);
	}

	/**
	 * Highlights each spider, then each prey, 0.5 s apart after a 0.5 s start, then opens the
	 * panel and animates the zoom. With 2 spiders and 3 bugs, the last highlight starts at 0.5 + 4
	 * × 0.5 = 2.5 s and the panel opens at 0.5 + 5 × 0.6 = 3.5 s.
	 */
	private void makeHighlightEffect () {
		float delayTime = 0.5f;
		int i = 0;

		for (Spider spider : this.mSelectedLevel.spiders) {
			drawHighlightEffect(spider.sprite, i, true, delayTime);
			i++;
		}

		synchronized (this.mSelectedLevel.preys) {
			for (Prey prey : this.mSelectedLevel.preys) {
				Bug bug = (Bug) prey;
				drawHighlightEffect(bug.sprite, i, false, delayTime);
				i++;
			}	
		}

		this.mGameScene.registerUpdateHandler(new TimerHandler((delayTime) + (i * 0.6f), new ITimerCallback() {
			@Override
			public void onTimePassed (final TimerHandler pTimerHandler) {
				mActionPanel.openPanel();
				mGameScene.unregisterUpdateHandler(pTimerHandler);

				// Zooms from the current factor to 1 in 40 steps 10 ms apart, about 0.4 s in all;
				// e.g. from 0.5, each step adds 0.0125. The last call sets exactly 1, whatever
				// float error the steps built up.
				new Thread() {
					public void run() {
						float zoomFactor = mCamera.getZoomFactor();
						float difFactor = (1 - zoomFactor) / 40f;
						for (int i = 0; i < 40; i++) {
							mCamera.setZoomFactor(zoomFactor);
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							zoomFactor += difFactor;
						}
						mCamera.setZoomFactor(1f);
					};
				}.start();	
			}
		}));
	}

	/**
	 * Pitch rises with position; e.g. the fifth highlight (i = 4) plays at rate 1.2. The particles
	 * are centred on the sprite, stop emitting after 0.5 s and are detached after 1 s.
	 */
	private void drawHighlightEffect (final AnimatedSprite sprite, final int i, final boolean isForSpider, float delayTime) {
		this.mGameScene.registerUpdateHandler(new TimerHandler((delayTime) + (i * 0.5f), new ITimerCallback() {
			@Override
			public void onTimePassed (final TimerHandler pTimerHandler) {
				mGameScene.unregisterUpdateHandler(pTimerHandler);
				playSound(1f + (i * 0.05f), "highlight");

				final PointF highlightPoint = new PointF(sprite.getX() + (sprite.getBaseWidth() / 2) - (mTexRegPoint.getWidth() / 2),
						sprite.getY() + (sprite.getBaseHeight() / 2) - (mTexRegPoint.getHeight() / 2));
				
				final HighlightFX highlightFX = new HighlightFX(highlightPoint, mTexRegPoint, isForSpider);
				highlightFX.start();
				mGameScene.getChild(LAYER_BACKGROUND).attachChild(highlightFX.particleSystem);

				mGameScene.registerUpdateHandler(new TimerHandler(0.5f, new ITimerCallback() {
					@Override
					public void onTimePassed (final TimerHandler pTimerHandler) {
						mGameScene.unregisterUpdateHandler(pTimerHandler);
						highlightFX.stop();
					}
				}));

				mGameScene.registerUpdateHandler(new TimerHandler(1f, new ITimerCallback() {
					@Override
					public void onTimePassed (final TimerHandler pTimerHandler) {
						mGameScene.unregisterUpdateHandler(pTimerHandler);
						detachEntity(highlightFX.particleSystem);
					}
				}));
			}
		}));
	}

	@Override
	public boolean onKeyDown (final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.mActionPanel.slidePanel(true);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (GameActivity.hasWon || this.mGameScene == null) {
				return true;
			}

			if (this.mGameScene.getChildScene() != null) {
				final Scene childScene = this.mGameScene.getChildScene();

				if (childScene.getChildScene() == this.mHelpScene || childScene == this.mHelpScene) {
					hideHelpModal();
				} else if (childScene == this.mPauseScene) {
					finishGame(RESULT_OK);
				}				
			} else {
				showPauseModal();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Tears everything down before finishing. The engine gets an empty scene and HUD first, so
	 * nothing draws from the game scene, then the handlers are cleared and the game scene is
	 * emptied and dropped in a runnable posted to it. The modals, the caches and every loaded
	 * texture and font are then released.
	 */
	private void unloadAll() {
		this.mEngine.setScene(new Scene());
		this.mCamera.setHUD(new HUD());
		
		this.mGameScene.clearUpdateHandlers();
		this.mEngine.clearUpdateHandlers();
		this.mGameScene.postRunnable(new Runnable() {
			@Override
			public void run() {
				mGameScene.detachChildren();
				mGameScene.reset();
				mGameScene = null;
				
				mActionPanel = null;
			}
		});

		this.mPauseScene.clearTouchAreas();
		this.mPauseScene.clearUpdateHandlers();
		this.mPauseScene = null;
		
		this.mWinScene.clearTouchAreas();
		this.mWinScene.clearUpdateHandlers();
		this.mWinScene = null;
		
		this.mGameOverScene.clearTouchAreas();
		this.mGameOverScene.clearUpdateHandlers();
		this.mGameOverScene = null;
		
		this.mParallaxBckg.clearParallaxEntity();
		this.mParallaxBckg = null;
		
		this.backgroundCache.clear();
		this.backgroundCache = null;
		
		this.overPatternChache.clear();
		this.overPatternChache = null;

		ITexture[] texturesToUnload = new ITexture[mTexturesLoaded.size()];
		this.mEngine.getTextureManager().unloadTextures(mTexturesLoaded.toArray(texturesToUnload));
		this.mEngine.getFontManager().clear();
		
		this.mTexturesLoaded.clear();
		this.mTexturesLoaded = null;

		this.mCGDetector = null;
		this.mCameraGestureDetector = null;
		this.mPinchZoomDetector = null;
	}

	@Override
	public boolean onSceneTouchEvent (final Scene pScene, final TouchEvent pSceneTouchEvent) {
		if (this.mPinchZoomDetector != null) {
			this.mPinchZoomDetector.onTouchEvent(pSceneTouchEvent);

			if (!this.mPinchZoomDetector.isZooming()) {
				this.mCGDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
			}
		} else {
			this.mCGDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
		}

		if (Spider.MOVING_COUNTER > 0 || GameActivity.hasWon) {
			return true;
		}

		if (this.mActionPanel != null) {
			if (this.mActionPanel.currentAction == ActionPanel.Action.CUT_EDGE) {
				return cutEdge(pSceneTouchEvent);
			} else if (this.mActionPanel.currentAction == ActionPanel.Action.LOCATE_DECOY) {
				return locateDecoy(pSceneTouchEvent);
			} else if (this.mActionPanel.currentAction == ActionPanel.Action.BURN_NODE) {
				return burnNode(pSceneTouchEvent);
			} else if (this.mActionPanel.currentAction == ActionPanel.Action.RESCUE_BUG) {
				return rescueBug(pSceneTouchEvent);
			}
		}

		return true;
	}

	/**
	 * Restores the white tint before dropping the reference; an edge without a sprite is simply
	 * forgotten.
	 */
	public void cancelMarkedEdge () {
		if (this.markedEdge != null && this.markedEdge.sprite != null) {
			this.markedEdge.sprite.setColor(1f, 1f, 1f);
		}

		this.markedEdge = null;
	}

	public void cancelMarkedNode () {
		if (this.markedNode != null && this.markedNode.sprite != null) {
			this.markedNode.sprite.setColor(1f, 1f, 1f);
		}

		this.markedNode = null;
	}

	/**
	 * Down marks the first edge whose rope touches the press square, and moving off it cancels the
	 * mark. Up cuts: it adds the action's points, plays the cut effect, removes the edge, hides
	 * nodes left without neighbours, moves the spiders and calls checkRemaining on the panel. The
	 * effect stops emitting after 0.2 s and is detached after 1 s.
	 */
	private boolean cutEdge (final TouchEvent touchEvent) {
		if (touchEvent.isActionDown()) {
			GameActivity.this.mPressAreaRect.setPosition(touchEvent.getX() - (mPressAreaRect.getWidth() / 2), touchEvent.getY() - (mPressAreaRect.getHeight() / 2));

			for (Edge edge : this.mSelectedLevel.graph.edgeSet()) {
				if (edge.sprite != null && edge.sprite.collidesWith(mPressAreaRect)) {
					edge.sprite.setColor(1f, 0f, 0f);
					this.markedEdge = edge;
					break;
				}
			}
		} else if (touchEvent.isActionMove()) {
			if (this.markedEdge != null) {
				GameActivity.this.mPressAreaRect.setPosition(touchEvent.getX() - (mPressAreaRect.getWidth() / 2), touchEvent.getY() - (mPressAreaRect.getHeight() / 2));

				if (!this.markedEdge.sprite.collidesWith(GameActivity.this.mPressAreaRect)) {
					cancelMarkedEdge();
				}
			}
		} else if (touchEvent.isActionUp()) {
			if (this.markedEdge != null) {
				// Points come from the current action, so each action type can cost a different
				// amount.
				this.mCurrentActionPoints += mActionPanel.currentAction.points;
				playSound("action_cut_edge");
				
				final CutThreadFX cutThreadFX = new CutThreadFX(this.markedEdge.sprite, mTexRegPoint);
				cutThreadFX.start();
				this.mGameScene.getChild(LAYER_BACKGROUND).attachChild(cutThreadFX.particleSystem);

				final Node fromNode = this.mSelectedLevel.graph.getEdgeSource(this.markedEdge);
				final Node toNode = this.mSelectedLevel.graph.getEdgeTarget(this.markedEdge);
				// The edge leaves the graph before moveSpiders, so the spiders' paths no longer
				// use it.
				this.mSelectedLevel.graph.removeEdge(this.markedEdge);

				removeIsolatedNode(fromNode);
				removeIsolatedNode(toNode);

				moveSpiders();

				mActionPanel.checkRemaining();

				this.mGameScene.registerUpdateHandler(new TimerHandler(0.2f, new ITimerCallback() {
					@Override
					public void onTimePassed (final TimerHandler pTimerHandler) {
						mGameScene.unregisterUpdateHandler(pTimerHandler);
						cutThreadFX.stop();
					}
				}));

				this.mGameScene.registerUpdateHandler(new TimerHandler(1f, new ITimerCallback() {
					@Override
					public void onTimePassed (final TimerHandler pTimerHandler) {
						mGameScene.unregisterUpdateHandler(pTimerHandler);
						detachEntity(cutThreadFX.particleSystem);
					}
				}));

				// The rope sprite is detached through the pool, and the mark is cleared without
				// restoring its tint because the sprite is going away.
				detachEntity(this.markedEdge.sprite);
				markedEdge = null;
			}
		}

		return true;
	}

	/**
	 * Down marks the first free node under the press square, while each taken node under it plays
	 * bug_ohoh and the search goes on. Up places a random decoy there as both the node's taker and
	 * a prey, then moves the spiders, which may now go for the decoy.
	 */
	private boolean locateDecoy (final TouchEvent touchEvent) {
		if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
			GameActivity.this.mPressAreaRect.setPosition(touchEvent.getX() - (mPressAreaRect.getWidth() / 2), touchEvent.getY() - (mPressAreaRect.getHeight() / 2));

			for (Node node : this.mSelectedLevel.graph.vertexSet()) {
				if (node.sprite.collidesWith(mPressAreaRect)) {
					if (!node.isTaken()) {
						node.sprite.setColor(1f, 0f, 0f);
						markedNode = node;
						break;
					} else {
						playSound("bug_ohoh");
					}
				}
			}
		} else if (touchEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (markedNode != null) {
				GameActivity.this.mPressAreaRect.setPosition(touchEvent.getX() - (mPressAreaRect.getWidth() / 2), touchEvent.getY() - (mPressAreaRect.getHeight() / 2));

				if (!this.markedNode.sprite.collidesWith(GameActivity.this.mPressAreaRect)) {
					cancelMarkedNode();
				}
			}
		} else if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
			if (markedNode != null) {
				this.mCurrentActionPoints += mActionPanel.currentAction.points;
				playSound("action_locate_decoy");

				// DecoyType.getRandom picks the decoy's look, and its sprite is centred on the
				// node.
				Decoy decoy = new Decoy(markedNode, DecoyType.getRandom());
				markedNode.taker = decoy;
				TextureRegion texReg = decoy.type.textureRegion;
				decoy.sprite = new Sprite(markedNode.x - texReg.getWidth() / 2, markedNode.y - texReg.getHeight() / 2, texReg);

				synchronized (this.mSelectedLevel.preys) {
					this.mSelectedLevel.preys.add(decoy);	
				}

				this.mGameScene.getChild(LAYER_PREY).attachChild(decoy.sprite);

				moveSpiders();

				mActionPanel.checkRemaining();
				cancelMarkedNode();
			}
		}

		return true;
	}

	/**
	 * Up starts a fire path along each edge of the marked node, then removes the node before the
	 * spiders move; in JGraphT that removal also removes its edges. burnedNode lets
	 * updateFirePaths make a bug laugh once the fires are out.
	 */
	private boolean burnNode (final TouchEvent touchEvent) {
		if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
			GameActivity.this.mPressAreaRect.setPosition(touchEvent.getX() - (mPressAreaRect.getWidth() / 2), touchEvent.getY() - (mPressAreaRect.getHeight() / 2));

			for (Node node : this.mSelectedLevel.graph.vertexSet()) {
				if (node.sprite.collidesWith(mPressAreaRect)) {
					if (!node.isTaken()) {
						node.sprite.setColor(1f, 0f, 0f);
						markedNode = node;
						break;
					} else {
						playSound("bug_ohoh");
					}
				}
			}
		} else if (touchEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (markedNode != null) {
				GameActivity.this.mPressAreaRect.setPosition(touchEvent.getX() - (mPressAreaRect.getWidth() / 2), touchEvent.getY() - (mPressAreaRect.getHeight() / 2));

				if (!this.markedNode.sprite.collidesWith(GameActivity.this.mPressAreaRect)) {
					cancelMarkedNode();
				}
			}
		} else if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
			if (markedNode != null) {
				this.mCurrentActionPoints += mActionPanel.currentAction.points;
				playSound("action_burn_node");

				markedNode.touched = true;
				List<Node> nodes = Graphs.neighborListOf(this.mSelectedLevel.graph, this.markedNode);

				for (Node toNode : nodes) {
					Edge edge = this.mSelectedLevel.graph.getEdge(this.markedNode, toNode);
					final FirePathFX firePath = new FirePathFX(this.markedNode, toNode, edge, mTexRegFire);
					mGameScene.getChild(LAYER_BACKGROUND).attachChild(firePath.particleSystem);

					removeIsolatedNode(firePath.toNode);

					synchronized (this.firePaths) {
						this.firePaths.add(firePath);
					}
				}

				this.burnedNode = this.markedNode;
				this.mSelectedLevel.graph.removeVertex(this.markedNode);

				moveSpiders();

				mActionPanel.checkRemaining();
				cancelMarkedNode();
			}
		}

		return true;
	}

	/**
	 * Down marks only a node that holds a bug; every other node under the press square plays
	 * bug_ohoh. Up fades the bug out under a mist effect, frees its node and removes it from preys
	 * before the spiders move; 1 s later the mist stops and the sprite is detached.
	 */
	private boolean rescueBug (final TouchEvent touchEvent) {
		if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
			GameActivity.this.mPressAreaRect.setPosition(touchEvent.getX() - (mPressAreaRect.getWidth() / 2), touchEvent.getY() - (mPressAreaRect.getHeight() / 2));

			for (Node node : this.mSelectedLevel.graph.vertexSet()) {
				if (node.sprite.collidesWith(mPressAreaRect)) {
					if (node.isTaken() && node.taker instanceof Bug) {
						node.sprite.setColor(1f, 0f, 0f);
						markedNode = node;
						break;
					} else {
						playSound("bug_ohoh");
					}
				}
			}
		} else if (touchEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (markedNode != null) {
				GameActivity.this.mPressAreaRect.setPosition(touchEvent.getX() - (mPressAreaRect.getWidth() / 2), touchEvent.getY() - (mPressAreaRect.getHeight() / 2));

				if (!this.markedNode.sprite.collidesWith(GameActivity.this.mPressAreaRect)) {
					cancelMarkedNode();
				}
			}
		} else if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
			if (markedNode != null) {
				this.mCurrentActionPoints += mActionPanel.currentAction.points;
				playSound("action_rescue_bug");
				// The bug is read here, before the node's taker is cleared below.
				final Bug bug = (Bug) markedNode.taker;
				
				final PointF miracleMistPoint = new PointF(markedNode.x - mTexRegPoint.getWidth() / 2, markedNode.y);
				final MiracleMistFX miracleMistFX = new MiracleMistFX(miracleMistPoint, mTexRegPoint);
				miracleMistFX.start();
				this.mGameScene.getChild(LAYER_SPIDER).attachChild(miracleMistFX.particleSystem);
				
				// Standard alpha blending is set so the fade-out shows as growing transparency.
				bug.sprite.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				bug.sprite.registerEntityModifier(new FadeOutModifier(0.5f));
				markedNode.taker = null;
				
				this.mGameScene.registerUpdateHandler(new TimerHandler(1f, new ITimerCallback() {

					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						mGameScene.unregisterUpdateHandler(pTimerHandler);
						miracleMistFX.stop();
						detachEntity(bug.sprite);
					}
				}));
				
				synchronized (this.mSelectedLevel.preys) {
					this.mSelectedLevel.preys.remove(bug);	
				}
				
				moveSpiders();

				mActionPanel.checkRemaining();
				cancelMarkedNode();
			}
		}

		return true;
	}
	
	/**
	 * Three stars at or under the level's minimum points, two up to 30 % over it, otherwise one;
	 * e.g. with a minimum of 10, 10 points give 3 stars, 13 give 2 and 14 give 1.
	 */
	private int getLevelStars () {
		return (this.mCurrentActionPoints <= this.mSelectedLevel.minActionPoints) ? 3 : ((this.mCurrentActionPoints <= (this.mSelectedLevel.minActionPoints * 1.3f)) ? 2 : 1);
	}

	/**
	 * Moves the bug's sprite to the over-bugs layer on the update thread so it flies above the
	 * web. It then plays the happy frames and the flying frames while moving the level width
	 * sideways and 75 dip up over 3.5 s, and is detached at the end. A bug whose type lacks either
	 * frame set stays where it is.
	 */
	private void makeBugFlyAnimation (final Bug bug) {
		this.mGameScene.postRunnable(new Runnable() {
			@Override
			public void run () {
				mGameScene.getChild(LAYER_PREY).detachChild(bug.sprite);
				mGameScene.getChild(LAYER_OVERBUGS).attachChild(bug.sprite);
			}
		});

		HashMap<Integer, Object> happyFlyBehaviorMap = BugBehavior.getHappyFlyFrames(bug.type);
		final HashMap<Integer, Object> flyingBehaviorMap = BugBehavior.getFlyingFrames(bug.type);

		if (happyFlyBehaviorMap.containsKey(BugBehavior.MKEY_FRAME_INDEXES) && flyingBehaviorMap.containsKey(BugBehavior.MKEY_FRAME_INDEXES)) {
			final long[] happyFrameDurations = (long[]) happyFlyBehaviorMap.get(BugBehavior.MKEY_FRAME_DURATIONS);
			final int[] happyFrameIndexes = (int[]) happyFlyBehaviorMap.get(BugBehavior.MKEY_FRAME_INDEXES);
			final int happyFrameRepeat = (Integer) happyFlyBehaviorMap.get(BugBehavior.MKEY_FRAME_REPEAT);

			bug.sprite.animate(happyFrameDurations, happyFrameIndexes, happyFrameRepeat, new AnimatedSprite.IAnimationListener() {
				@Override
				public void onAnimationEnd (final AnimatedSprite pAnimatedSprite) {
					// Half the time a happy sound plays at a slightly raised pitch.
					if (MathUtils.random(0, 1) == 0) {
						playSound(MathUtils.random(1.0f, 1.15f), "bug_iujuuu", "bug_jupeee");
					}

					final long[] flyingFrameDurations = (long[]) flyingBehaviorMap.get(BugBehavior.MKEY_FRAME_DURATIONS);
					final int[] flyingFrameIndexes = (int[]) flyingBehaviorMap.get(BugBehavior.MKEY_FRAME_INDEXES);
					final int flyingFrameRepeat = (Integer) flyingBehaviorMap.get(BugBehavior.MKEY_FRAME_REPEAT);

					pAnimatedSprite.animate(flyingFrameDurations, flyingFrameIndexes, flyingFrameRepeat);

					// A bug facing right flies left; any other orientation flies right.
					float toX = mSelectedLevel.boundMaxX + pAnimatedSprite.getX();

					if (bug.type.orientation == BugType.BugOrientation.RIGHT) {
						toX = pAnimatedSprite.getX() - mSelectedLevel.boundMaxX;
					}

					pAnimatedSprite.registerEntityModifier(new MoveModifier(3.5f, pAnimatedSprite.getX(), toX, pAnimatedSprite.getY(),
							pAnimatedSprite.getY() - Tools.dipToPixel(75), new IEntityModifier.IEntityModifierListener() {
						@Override
						public void onModifierStarted (final IModifier<IEntity> pModifier, final IEntity pItem) { }

						@Override
						public void onModifierFinished (final IModifier<IEntity> pModifier, final IEntity pItem) {
							detachEntity(pAnimatedSprite);
						}
					}));
				}
			});
		}
	}

	/**
	 * The decoy leaves the prey list at once. After 0.75 s it falls, turns 280 degrees toward the
	 * spider's direction about a bottom corner, and fades out over 1.5 s starting 1 s into the
	 * fall. The spider turns angry 1 s after the catch, and the nearest bug laughs 0.75 s after
	 * that.
	 */
	private void getSpiderAngry (final Spider spider, final Decoy decoy) {
		synchronized (this.mSelectedLevel.preys) {
			this.mSelectedLevel.preys.remove(decoy);
		}

		float yMaxBound = this.mSelectedLevel.boundMaxY + (this.mSelectedLevel.boundMaxY * 2.5f);
		float fallToAngle = spider.goToRight() ? 280 : -280;
		float xOffset = spider.goToRight() ? decoy.sprite.getBaseWidth() : 0f;
		float decoyDistanceY = yMaxBound + decoy.sprite.getBaseHeight();
		// The fall covers 3.5 times the level height plus the decoy height; e.g. a height of 480
		// and a 60 px decoy give 1740 px, and 8.7 s.
		float duration = decoyDistanceY / 200f; // Speed of 200pixels per second

		final MoveYModifier moveModifier = new MoveYModifier(duration, decoy.sprite.getY(), decoy.sprite.getY() + decoyDistanceY);
		final RotationAtModifier rotationModifier = new RotationAtModifier(2.6f, 0f, fallToAngle, xOffset, decoy.sprite.getBaseHeight());
		final SequenceEntityModifier seqModifier = new SequenceEntityModifier(new DelayModifier(1f), new FadeOutModifier(1.5f));

		decoy.sprite.registerEntityModifier(new SequenceEntityModifier(
				new DelayModifier(0.75f),
				new ParallelEntityModifier(moveModifier, rotationModifier, seqModifier)));

		this.mGameScene.registerUpdateHandler(new TimerHandler(1f, new ITimerCallback() {
			@Override
			public void onTimePassed (final TimerHandler pTimerHandler) {
				mGameScene.unregisterUpdateHandler(pTimerHandler);
				spider.registerAngryModifier();
				playSound("spider_angry");

				// The nearest bug is measured from the decoy's node at the moment the spider turns
				// angry.
				final Bug nearestBug = getNearestBug(decoy.node);
				if (nearestBug != null) {
					mGameScene.registerUpdateHandler(new TimerHandler(0.75f, new ITimerCallback() {
						@Override
						public void onTimePassed (final TimerHandler pTimerHandler) {
							mGameScene.unregisterUpdateHandler(pTimerHandler);
							nearestBug.makeLaughingAnimation();
							playSound("bug_laugh");
						}
					}));
				}
			}
		}));
	}

	/**
	 * Returns the bug whose node is nearest to the given node in straight-line distance, skipping
	 * preys with no node; it returns null when no bug remains.
	 */
	private Bug getNearestBug (Node node) {
		Bug nearestBug = null;
		float nearestDist = Float.MAX_VALUE, dist;
		synchronized (this.mSelectedLevel.preys) {
			for (Prey prey : this.mSelectedLevel.preys) {
				if (prey instanceof Bug && prey.node != null) {
					dist = MathUtils.distance(prey.node.x, prey.node.y, node.x, node.y);
					if (dist < nearestDist) {
						nearestBug = (Bug) prey;
						nearestDist = dist;
					}	
				}
			}
			return nearestBug;	
		}
	}

	/**
	 * Modes 0 and 1 enable effects; any other value disables them.
	 */
	private void restoreSounds () {
		final SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		int storedGameSounds = prefs.getInt("gameSounds", 0); // 0 = fx + music, 1 = fx, 2 = mutted

		if (storedGameSounds == 0) {
			this.soundsFxEnabled = true;
		} else if (storedGameSounds == 1) {
			this.soundsFxEnabled = true;
		} else {
			this.soundsFxEnabled = false;
		}
	}

	/**
	 * Only mode 0 starts the music.
	 */
	private void restoreMusic () {
		final SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		int storedGameSounds = prefs.getInt("gameSounds", 0); // 0 = fx + music, 1 = fx, 2 = mutted

		if (storedGameSounds == 0 && this.gameMusic != null) {
			this.gameMusic.play();
		}
	}

	/**
	 * The sound sheet has two tiles per mode, released then pressed. Down moves to the pressed
	 * tile; up inside moves on to the next mode's released tile and stores tile / 2; up outside
	 * steps back. E.g. mode 0 on tile 0: down gives 1, up gives 2, and mode 1 is stored; from tile
	 * 4, down gives 5 and up wraps to 0.
	 */
	private void switchSounds (final AnimatedSprite btnSound, final TouchEvent pTouchEvent) {
		int currentTileIndex = btnSound.getCurrentTileIndex();

		if (pTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
			currentTileIndex++;
			btnSound.setCurrentTileIndex(currentTileIndex);
		} else if (pTouchEvent.getAction() == TouchEvent.ACTION_UP) {
			if (btnSound.contains(pTouchEvent.getX(), pTouchEvent.getY())) {
				if (currentTileIndex == 5) {
					currentTileIndex = 0;
				} else {
					currentTileIndex++;
				}
				btnSound.setCurrentTileIndex(currentTileIndex);

				final SharedPreferences prefs = getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("gameSounds", currentTileIndex / 2);
				editor.commit();

				playSound("fx_glup");
				restoreSounds();
			} else {
				currentTileIndex--;
				btnSound.setCurrentTileIndex(currentTileIndex);
			}
		}
	}

	/**
	 * Keys with no loaded sound are ignored.
	 */
	public void playSound (final String soundKey) {
		if (this.soundsFxEnabled) {
			Sound sound = this.soundsMap.get(soundKey);
			if (sound != null) {
				sound.play();
			}
		}
	}

	/**
	 * Picks one of the keys at random, e.g. bug_waw or bug_wow, and plays it at the given rate.
	 */
	public void playSound (final float rate, final String ... soundsKey) {
		if (this.soundsFxEnabled) {
			final int kIndex = MathUtils.random(0, soundsKey.length - 1);
			Sound sound = this.soundsMap.get(soundsKey[kIndex]);

			if (sound != null) {
				sound.setRate(rate);
				sound.play();
			}	
		}
	}

	/**
	 * Only hides the sprite of a node left with no neighbours; the vertex stays in the graph.
	 * Nodes already removed from the graph are skipped.
	 */
	private void removeIsolatedNode (final Node node) {
		if (this.mSelectedLevel.graph.containsVertex(node)) {
			List<Node> nodes = Graphs.neighborListOf(this.mSelectedLevel.graph, node);
			if (nodes.size() == 0) {
				detachEntity(node.sprite);
			}	
		}
	}

	/**
	 * Detaches through a pooled runnable that the update handler runs on its next update, so
	 * timers, modifiers and touches never detach from the entity tree in the middle of its update.
	 */
	public void detachEntity (final IEntity pEntity) {
		final EntityDetachRunnablePoolItem poolItem = this.detachHandler.obtainPoolItem();
		poolItem.setEntity(pEntity);
		this.detachHandler.postPoolItem(poolItem);
	}

	@Override
	protected void onResume () {
		Tools.checkContext();
		super.onResume();
	}

	@Override
	protected void onPause () {
		super.onPause();
		if (this.mGameScene != null && this.mPauseScene != null) {
			showPauseModal();
		}
	}
	
	/**
	 * Adds a banner at the bottom of the game layout, over the render view, and requests an ad. It
	 * is called only in the free version, once the game scene is built.
	 */
	private void putAdds() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_LEFT);
		
		this.adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.gameLayout);
		layout.addView(adView);
		adView.setLayoutParams(params);

		/* Initiate a generic request to load it with an ad */
	    AdRequest request = new AdRequest();
		adView.loadAd(request);
	}
	
	/**
	 * The result is set before unloading and finishing, so the caller receives it.
	 */
	private void finishGame(int resultCode) {
		setResult(resultCode);
		unloadAll();
		finish();
	}
	
	/**
	 * Created with the activity on the main thread, so the dialog and the ad view changes run
	 * there even when a message is sent from the engine thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_GRAPHIC) {
				// arg1 holds the ordinal set in saveGraphicQualityAndShowDialog.
				GraphicQuality gQuality = GraphicQuality.values()[msg.arg1];
				showGraphicQualityDialog(gQuality);
			} else if (msg.what == MSG_AD_VISIVILITY) {
				if (adView != null) {
					adView.setVisibility(msg.arg1);
				}
			}
		};
	};

}
