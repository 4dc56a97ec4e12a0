/*
 * Builds and runs the game's menu as one AndEngine scene, with a parallax main menu, a scenario
 * picker, a paged level grid, an options overlay and, in the free version, a promo panel.
 * onLoadResources must run before onLoadScene: it packs the texture atlases and creates the
 * sprites that onLoadScene attaches. After that, touch handlers change menuState, slide panels in
 * and out with MoveXModifier animations, and clear and re-register touch areas for the panel now
 * on screen. Stars come from StarsDBAdapter and level counts from LevelsHandler. Sound, graphic
 * quality and the last level page are kept in the "GreedySpidersPrefs" shared preferences, and
 * screens are launched by handing intents to intentCallback.
 */
package com.lordalin.greedyspiders.andengine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.activities.GameActivity;
import com.lordalin.greedyspiders.activities.MenuActivity;
import com.lordalin.greedyspiders.activities.StoryActivity;
import com.lordalin.greedyspiders.adapters.StarsDBAdapter;
import com.lordalin.greedyspiders.enums.GraphicQuality;
import com.lordalin.greedyspiders.enums.ScenarioName;
import com.lordalin.greedyspiders.model.LevelsHandler;
import com.lordalin.greedyspiders.model.Scenario;
import com.lordalin.greedyspiders.utils.Constants;
import com.lordalin.greedyspiders.utils.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.ColorModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.FadeInModifier;
import org.anddev.andengine.entity.modifier.FadeOutModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.CameraScene;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureBuilder;
import org.anddev.andengine.opengl.texture.atlas.buildable.builder.ITextureBuilder;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.opengl.util.GLHelper;
import org.anddev.andengine.util.Callback;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.LoopModifier;
import org.anddev.andengine.util.modifier.ease.EaseBackInOut;
import org.anddev.andengine.util.modifier.ease.EaseBackOut;
import org.anddev.andengine.util.modifier.ease.EaseExponentialOut;

/**
 * Menu Scene for Greedy Spiders game<br>
 * -> Main Menu<br>
 * -> Options Menu<br>
 * -> Stars Screen<br>
 * -> Levels Screen<br>
 * -> Button sprites<br>
 * -> Touch events<br>
 * 
 */
public class MenuScene extends Scene {

	/**
	 * Distance in pixels that a fling must cover on either axis before flingLevels turns the page.
	 * At 0, any nonzero movement passes.
	 */
	private static final int SWIPE_MIN_DISTANCE = 0;

	
	/**
	 * Possible states the menu can be in.<br>
	 * - MAIN<br>
	 * - SCENARIOS<br>
	 * - LEVELS<br>
	 * - PROMO
	 */
	private enum MenuState {
		/**
		 * Which panel is on screen. selectedBack, onKeyPressed, flingLevels and selectedPromoFull
		 * branch on it to decide which panel slides out and which comes back.
		 */
		MAIN, SCENARIOS, LEVELS, PROMO
	}

	// ========================================================
	// Game engine and mode variables
	// ========================================================

	private Engine mEngine;
	/**
	 * Used to reach assets, resources, the "GreedySpidersPrefs" preferences and to build the
	 * intents handed to intentCallback.
	 */
	private Context mCtx;
	/**
	 * Null until onLoadScene sets MAIN. After that, each panel transition sets it before starting
	 * its animations.
	 */
	private MenuState menuState;

	// ========================================================
	// Music and sounds
	// ========================================================

	public Music themeMusic;
	/**
	 * Sound effects keyed "fx_swish" and "fx_glup"; playSound looks them up by these exact keys.
	 */
	private HashMap<String, Sound> soundsMap;
	/**
	 * Set only by restoreSounds from the "gameSounds" preference: true for settings 0 and 1, false
	 * for 2.
	 */
	private boolean soundsFxEnabled;

	// ========================================================
	// Fonts
	// ========================================================

	private Font mMenuFont;
	/**
	 * Font for texts drawn on the options blackboard. mMenuFont is used for every other text on
	 * the menu panels.
	 */
	private Font mBoardFont;

	// ========================================================
	// Main Menu Texture Regions
	// ========================================================

	private Sprite spriteBkgHills;
	private Sprite spriteBkgTrees;
	private Sprite spriteBkgFront;
	/**
	 * Each main menu button uses a two-tile texture: tile 0 at rest and tile 1 while a finger is
	 * down on it.
	 */
	private TiledSprite spritePlayBtn;
	private TiledSprite spriteOptsBtn;
	private TiledSprite spriteStoryBtn;
	private TiledSprite spriteShareBtn;
	private TiledSprite spriteFacebookBtn;
	/**
	 * Six-tile button. At rest it shows tile setting*2, and setting*2+1 while pressed, for sound
	 * settings 0, 1 and 2.
	 */
	private TiledSprite spriteSoundsBtn;

	// ========================================================
	// Options scene
	// ========================================================

	private CameraScene mOptionsScene;
	/**
	 * The blackboard width is the reference for centring every text on the options overlay,
	 * including the quality label after each change.
	 */
	private TextureRegion mTexRegBlackboard;
	private TextureRegion mTexRegBlackboardClose;
	private TextureRegion mTexRegPrev;
	private TextureRegion mTexRegNext;
	private TextureRegion mTexRegLine;
	private TextureRegion mTexRegBtnBox;
	private TextureRegion mTexRegBtnBoxSmall;
	/**
	 * Shows the current graphic quality. It is re-centred each time its text changes because the
	 * text width varies.
	 */
	private ChangeableText gQualityVarText;
	/**
	 * In-memory copy of the "graphicQuality" preference. loadPrefGQuality fills it and
	 * saveGraphicQuality writes it back.
	 */
	private GraphicQuality gQuality;

	// ========================================================
	// Scenarios and Levels Texture
	// ========================================================
	private double mMinPage;
	/**
	 * Set with mMinPage by loadLevelsScene: the minimum is 1 and the maximum is ceil(levels / 16).
	 * The arrows and page-turn methods compare currentLevelPage against both.
	 */
	private double mMaxPage;
	private TiledSprite spriteBackScenariosBtn;
	private TiledSprite spriteBackLevelsBtn;
	private TiledSprite spriteBackPromoBtn;
	/**
	 * The three panel backgrounds start 50dip past the right edge of the camera. Their initial X
	 * is where they slide back to when leaving the screen.
	 */
	private Sprite spriteOverSkinScenarios;
	private Sprite spriteOverSkinLevels;
	private Sprite spriteOverSkinPromo;
	private Sprite spriteTotalBarScenarios;
	private Sprite spriteTotalBarLevels;
	/**
	 * Show the player's total stars in each panel's top bar, refreshed whenever the panel is
	 * redrawn.
	 */
	private ChangeableText totalStarsScenariosText;
	private ChangeableText totalStarsLevelsText;
	/**
	 * Scenario boxes use tile 0 at rest, 1 while pressed and 2 when locked or limited to the full
	 * version. Each box keeps its Scenario as user data.
	 */
	private TiledSprite spriteBoxTimeToEat;
	private TiledSprite spriteBoxWildHills;
	private TiledSprite spriteBoxDryEscape;
	private TiledSprite spriteBoxScaryCrypts;
	private ChangeableText timeToEatStarsText;
	private ChangeableText wildHillsStarsText;
	private ChangeableText dryEscapeStarsText;
	private ChangeableText scaryCryptsStarsText;
	/**
	 * Level box textures. loadLevelsScene picks one per level from the stars earned and whether
	 * the level is unlocked.
	 */
	private TextureRegion mTexRegBoxLock;
	private TextureRegion mTexRegBoxZeroStar;
	private TextureRegion mTexRegBoxOneStar;
	private TextureRegion mTexRegBoxTwoStar;
	private TextureRegion mTexRegBoxThreeStar;
	private TextureRegion mTexRegArrowLeft;
	private TextureRegion mTexRegArrowRight;
	/**
	 * Holders that are emptied and refilled on every redraw. Stale boxes, arrows and texts drop
	 * out while each panel's background and top bar stay attached.
	 */
	private Entity layerOverSkinScenarios;
	private Entity layerOverSkinLevels;

	// ========================================================
	// Levels screen variables
	// ========================================================

	private HashMap<Integer, Integer> starLevels;
	/**
	 * 1-based page of the level grid. drawLevelsFrame(String) restores it from
	 * "<scenarioKey>_last_page", and startLevel saves it there; starLevels maps level number to
	 * stars and is null when the scenario has no stored entries.
	 */
	private int currentLevelPage = 1;

	// ========================================================
	// Promo Full version Texture
	// ========================================================

	private int mPromoIndex;
	/**
	 * Promo headline that makeFullSceneEffects cycles through the promo_texts array; mPromoIndex
	 * holds the index of the next string to show.
	 */
	private ChangeableText promoFullText;	
	private TiledSprite spritePromoBuyBtn;
	private Sprite spritePromoCorner;
	private TiledSprite spritePromoFullVersionBtn;
	/**
	 * Three sprites stacked at the same spot for each scenario. makeFullSceneEffects fades them in
	 * turn so they seem to cross-fade.
	 */
	private Sprite[] spritesPromoDryEscape;
	private Sprite[] spritesPromoScaryCrypts;

	// ========================================================
	// Handling Touch Events
	// ========================================================

	public Callback<Integer> dialogCallback;


	/**
	 * The scene never starts activities itself: every screen change, share or external view goes
	 * out as an Intent through this callback. dialogCallback is called with 1 for the reset button
	 * and 2 for the "C" button on the options board.
	 */
	public Callback<Intent> intentCallback;
	/**
	 * Detects flings on the level grid. It only sees events because onSceneTouchEvent forwards
	 * each raw MotionEvent to it.
	 */
	private GestureDetector flingDetector;
	/**
	 * Two-step gate for starting a level. The press animation finishing and the finger lifting
	 * inside the box each toggle it, so the level starts on whichever of the two comes second.
	 */
	private boolean goToLevel = false;

	// ========================================================
	// Constructor
	// ========================================================

	public MenuScene(final Engine pEngine, final Context pCtx) {
		// Only stores the engine and context. Resources and sprites are made later in
		// onLoadResources.
		mEngine = pEngine;
		mCtx = pCtx;

		// FlingGesture calls straight back into flingLevels, so fling handling shares this scene's
		// state.
		flingDetector = new GestureDetector(new FlingGesture());
	}

	// ========================================================
	// Load tools
	// ========================================================

	@SuppressWarnings("unchecked")
	public void onLoadResources() {
		// Load music and sounds
		loadSounds();

		// Load fonts
		final BitmapTextureAtlas texMenuFont = new BitmapTextureAtlas(512, 256,
				TextureOptions.BILINEAR);
		// Each font renders into its own atlas. These atlases are loaded directly further down and
		// are not part of buildTextures.
		final BitmapTextureAtlas texBoardFont = new BitmapTextureAtlas(256,
				256, TextureOptions.BILINEAR);
		// Font sizes go through dipToPixel, so text scales with screen density like the sprite
		// positions do.
		mMenuFont = new Font(texMenuFont, Typeface.createFromAsset(mCtx
				.getAssets(), "fonts/oogieboogie.ttf"), Tools.dipToPixel(26),
				true, Color.WHITE);
		mBoardFont = new Font(texBoardFont, Typeface.createFromAsset(mCtx
				.getAssets(), "fonts/chalkduster.ttf"), Tools.dipToPixel(23),
				true, Color.WHITE);

		// The call order below matters. loadResourcesScenarios creates text with mMenuFont, so the
		// fonts are made first. loadResourcesPromoFull reuses textures from sprites created by
		// loadResourcesScenarios, so it must come after it.
		ArrayList<BuildableBitmapTextureAtlas> buildTextures = new ArrayList<BuildableBitmapTextureAtlas>();

		// Create main menu texture
		buildTextures.addAll(Arrays.asList(loadResourcesMainMenu()));

		// Create options texture
		buildTextures.add(loadResourcesOptions());

		// Create scenarios texture
		buildTextures.addAll(Arrays.asList(loadResourcesScenarios()));

		// Create levels texture
		buildTextures.add(loadResourcesLevels());

		// Create promo full version texture
		if (Tools.isFreeVersion(mCtx))
			buildTextures.add(loadResourcesPromoFull());

		// --- Build textures

		try {
			// Each region was only registered on its atlas so far. build packs them with the
			// BlackPawn builder, with no padding between regions.
			for (final BuildableBitmapTextureAtlas buildableTexure : buildTextures) {
				buildableTexure.build(new BlackPawnTextureBuilder<>(0));
			}
		} catch (final ITextureBuilder.TextureAtlasSourcePackingException e) {
			// A packing failure is only printed, and loading goes on with the atlases as they
			// stand.
			e.printStackTrace();
		}

		// --- Load textures

		final ITexture[] texturesToLoad = new ITexture[buildTextures.size()];
		// Upload happens only after every atlas is built, so each region's coordinates are final.
		mEngine.getTextureManager().loadTextures(
				buildTextures.toArray(texturesToLoad));
		mEngine.getTextureManager().loadTextures(texMenuFont, texBoardFont);

		// --- Load fonts

		mEngine.getFontManager().loadFonts(mMenuFont, mBoardFont);
	}

	/**
	 * @description Loads the BitmapTextRegions for the main menu and return
	 *              them.
	 */
	private BuildableBitmapTextureAtlas[] loadResourcesMainMenu() {
		// Atlas sides are rounded up to a power of two after the density conversion. For example,
		// a side of 945 pixels becomes 1024 and one of 600 pixels stays at 1024 too.
		BuildableBitmapTextureAtlas buildMenuTextureOne = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(630)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(640)));
		BuildableBitmapTextureAtlas buildMenuTextureTwo = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(600)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(400)));

		// Hills and trees go on atlas one. The foreground and all button tiles share atlas two.
		TextureRegion mTexRegBkgHills = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildMenuTextureOne, mCtx,
						R.drawable.menu_bkg_hills);
		TextureRegion mTexRegBkgTrees = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildMenuTextureOne, mCtx,
						R.drawable.menu_bkg_trees);
		TextureRegion mTexRegBkgFront = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildMenuTextureTwo, mCtx,
						R.drawable.menu_bkg_front);

		// createTiledFromResource with 2 columns and 1 row splits the image into the rest and
		// pressed tiles.
		TiledTextureRegion mTexRegPlayBtn = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildMenuTextureTwo, mCtx,
						R.drawable.menu_play_btn, 2, 1);
		TiledTextureRegion mTexRegOptsBtn = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildMenuTextureTwo, mCtx,
						R.drawable.menu_opts_btn, 2, 1);
		TiledTextureRegion mTexRegStoryBtn = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildMenuTextureTwo, mCtx,
						R.drawable.menu_story_btn, 2, 1);
		TiledTextureRegion mTexRegShareBtn = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildMenuTextureTwo, mCtx,
						R.drawable.menu_share_btn, 2, 1);
		TiledTextureRegion mTexRegFacebookBtn = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildMenuTextureTwo, mCtx,
						R.drawable.menu_facebook_btn, 2, 1);
		// Six columns give the rest and pressed tiles for each of the three sound settings.
		TiledTextureRegion mTexRegSoundsBtn = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildMenuTextureTwo, mCtx,
						R.drawable.menu_sound_btn, 6, 1);

		// Create sprites

		float hillsX = (MenuActivity.CAMERA_WIDTH - mTexRegBkgHills.getWidth()) / 2 + Tools.dipToPixel(10);
		// The hills are centred on the camera, then shifted 10dip right. selectPlay and
		// selectedBack move them relative to this initial X.
		spriteBkgHills = new Sprite(hillsX, 0, mTexRegBkgHills) {
			@Override
			protected void onManagedDraw(GL10 pGL, Camera pCamera) {
				// Dithering is switched on only for this sprite's draw and off again, so it does
				// not carry over to entities drawn after it.
				GLHelper.enableDither(pGL);
				super.onManagedDraw(pGL, pCamera);
				GLHelper.disableDither(pGL);
			}
		};

		// The trees get a larger offset (30dip) than the hills, and later slide farther too (70dip
		// against 40dip), which gives the layers different depths.
		float treesX = (MenuActivity.CAMERA_WIDTH - mTexRegBkgTrees.getWidth()) / 2 + Tools.dipToPixel(30);
		spriteBkgTrees = new Sprite(treesX,	0, mTexRegBkgTrees);

		float frontX = (MenuActivity.CAMERA_WIDTH - mTexRegBkgFront.getWidth()) / 2;
		spriteBkgFront = new Sprite(frontX, 0, mTexRegBkgFront);
		
		// Shared button pattern: down shows the pressed tile, and up restores tile 0 and acts only
		// if the release point is still inside. Returning true always consumes the touch.
		spritePlayBtn = new TiledSprite(Tools.dipToPixel(370), Tools.dipToPixel(110), mTexRegPlayBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						// Playing the swish sound and drawing the scenario panel both happen
						// inside selectedPlay.
						selectedPlay();
					}
					this.setCurrentTileIndex(0);
				}
				return true;
			}
		};
		spriteOptsBtn = new TiledSprite(Tools.dipToPixel(355), Tools.dipToPixel(175), mTexRegOptsBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						playSound("fx_glup");
						// Shows the options overlay as a child scene over the main menu.
						showOptionsScene();
					}
					this.setCurrentTileIndex(0);
				}
				return true;
			}
		};
		spriteStoryBtn = new TiledSprite(Tools.dipToPixel(347), Tools.dipToPixel(215), mTexRegStoryBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						playSound("fx_glup");
						// Opens the story screen without a level number. startLevel sends one when
						// the story comes before level 1.
						intentCallback.onCallback(new Intent(mCtx, StoryActivity.class));
					}
					this.setCurrentTileIndex(0);
				}
				return true;
			}
		};
		spriteShareBtn = new TiledSprite(Tools.dipToPixel(390), Tools.dipToPixel(222), mTexRegShareBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						playSound("fx_glup");
						// Shares the game through a send intent built from string resources and an
						// HTML asset.
						sendEmail();
					}
					this.setCurrentTileIndex(0);
				}
				return true;
			}
		};
		spriteFacebookBtn = new TiledSprite(Tools.dipToPixel(440), Tools.dipToPixel(235), mTexRegFacebookBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// isActionDown and isActionUp test the same actions as the getAction comparisons
				// used by the other buttons.
				if (pSceneTouchEvent.isActionDown()) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.isActionUp()) {
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						playSound("fx_glup");
						// Hands a view intent for a fixed address to intentCallback.
						Intent myIntent = new Intent(Intent.ACTION_VIEW);
						myIntent.setData(Uri.parse("http://social.example"));
						intentCallback.onCallback(myIntent);
					}
					this.setCurrentTileIndex(0);
				}
				return true;
			}
		};
		spriteSoundsBtn = new TiledSprite(Tools.dipToPixel(335), Tools.dipToPixel(275), mTexRegSoundsBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// The tile is read first because both branches move it relative to the one on
				// screen when the event arrives.
				int currentTileIndex = this.getCurrentTileIndex();
				if (pSceneTouchEvent.isActionDown()) {
					// A press moves from the rest tile (even) to its pressed tile (odd).
					currentTileIndex++;
					this.setCurrentTileIndex(currentTileIndex);
				} else if (pSceneTouchEvent.isActionUp()) {
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						// On release the pressed tile (1, 3 or 5) moves to the next setting's rest
						// tile. For example, 1 becomes 2, 3 becomes 4, and 5 wraps to 0, so the
						// settings cycle 0, 1, 2, 0.
						if (currentTileIndex == 5) {
							currentTileIndex = 0;
						} else {
							currentTileIndex++;
						}
						this.setCurrentTileIndex(currentTileIndex);

						SharedPreferences prefs = mCtx.getSharedPreferences(
								"GreedySpidersPrefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// The setting is the rest tile divided by two. Tile 4, for example, stores
						// setting 2, which restoreMusic treats as music off and restoreSounds as
						// effects off.
						editor.putInt("gameSounds", currentTileIndex / 2);
						editor.commit();
						playSound("fx_glup");
						// The new setting takes effect at once: music plays only for 0, and
						// effects play for 0 and 1.
						restoreMusic();
						restoreSounds();
					} else {
						// A release outside the button undoes the press by going back from the
						// pressed tile to the rest tile.
						currentTileIndex--;
						this.setCurrentTileIndex(currentTileIndex);
					}
				}
				return true;
			}
		};

		// Needs spriteSoundsBtn to exist. Because it also calls restoreSounds, soundsFxEnabled is
		// set from the preference from here on.
		refreshMusicButton();

		// Free version

		if (Tools.isFreeVersion(mCtx)) {
			// Promo images are looked up by name at runtime through getIdentifier rather than
			// through R constants.
			TextureRegion mTexRegPromoCorner = BitmapTextureAtlasTextureRegionFactory
					.createFromResource(buildMenuTextureTwo, mCtx, mCtx
							.getResources().getIdentifier("promo_menu_corner",
									"drawable", mCtx.getPackageName()));
			TiledTextureRegion mTexRegPromoFullVersion = BitmapTextureAtlasTextureRegionFactory
					.createTiledFromResource(buildMenuTextureTwo, mCtx, mCtx
							.getResources().getIdentifier("promo_full_version",
									"drawable", mCtx.getPackageName()), 2, 1);
			// The corner is anchored to the top-right of the camera by subtracting its width.
			spritePromoCorner = new Sprite(MenuActivity.CAMERA_WIDTH
					- mTexRegPromoCorner.getWidth(), 0, mTexRegPromoCorner);
			spritePromoFullVersionBtn = new TiledSprite(Tools.dipToPixel(51), Tools.dipToPixel(2),
					mTexRegPromoFullVersion) {
				@Override
				public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
						float pTouchAreaLocalX, float pTouchAreaLocalY) {
					if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
						this.setCurrentTileIndex(1);
					} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
						if (this.contains(pSceneTouchEvent.getX(),
								pSceneTouchEvent.getY()) && this.isVisible()) {
							selectedPromoFull();
						}
						this.setCurrentTileIndex(0);
					}
					return true;
				}
			};

			// As a child of the corner, the button is drawn with the corner. When
			// selectedPromoFull hides the corner, the button is hidden too.
			spritePromoCorner.attachChild(spritePromoFullVersionBtn);
		}

		// Return texures for build
		return new BuildableBitmapTextureAtlas[] { buildMenuTextureOne, buildMenuTextureTwo };
	}
	
	/**
	 * Builds an ACTION_SEND intent with the subject from resources and the body read from an HTML
	 * asset. Any exception while reading is swallowed, so the intent is still sent with whatever
	 * body was obtained before the failure.
	 */
	private void sendEmail() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/html");
		i.putExtra(Intent.EXTRA_SUBJECT, mCtx.getString(R.string.share_subject));
		String html = "";
		try {
			InputStream is = mCtx.getAssets().open("html/share_body.html");
			html = Tools.convertStreamToString(is);
			// fromHtml parses the markup, and toString keeps only its plain text.
			html = Html.fromHtml(html).toString();
		} catch (Exception e) { }
		i.putExtra(Intent.EXTRA_TEXT, html);
	    intentCallback.onCallback(i);
	}

	/**
	 * Loads the BitmapTextRegions for the options menu and return them.
	 */
	private BuildableBitmapTextureAtlas loadResourcesOptions() {
		// One atlas holds every image of the options blackboard: the board, close, prev/next
		// arrows, title line and the two button boxes.
		BuildableBitmapTextureAtlas buildOptsTexture = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(500)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(320)));

		mTexRegBlackboard = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildOptsTexture, mCtx,
						R.drawable.helpmodal_blackboard);
		mTexRegBlackboardClose = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildOptsTexture, mCtx,
						R.drawable.helpmodal_close);
		mTexRegPrev = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildOptsTexture, mCtx,
						R.drawable.helpmodal_prev);
		mTexRegNext = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildOptsTexture, mCtx,
						R.drawable.helpmodal_next);
		mTexRegLine = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildOptsTexture, mCtx,
						R.drawable.opts_title_line);
		mTexRegBtnBox = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildOptsTexture, mCtx,
						R.drawable.opts_btnbox);
		mTexRegBtnBoxSmall = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildOptsTexture, mCtx,
						R.drawable.opts_btnbox_small);

		// Return texures for build
		return buildOptsTexture;
	}

	/**
	 * Loads the BitmapTextRegions for the scenarios screen and return them.
	 */
	private BuildableBitmapTextureAtlas[] loadResourcesScenarios() {
		// Atlas one holds the shared panel background, total bar and back button. Atlas two holds
		// the four scenario boxes.
		BuildableBitmapTextureAtlas buildScenTextureOne = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(650)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(500)));
		BuildableBitmapTextureAtlas buildScenTextureTwo = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(500)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(620)));
		
		TextureRegion mTexRegOverSkin = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildScenTextureOne, mCtx,
						R.drawable.menu_over_skin);
		TextureRegion mTexRegTotalBar = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildScenTextureOne, mCtx,
						R.drawable.menu_total_bar);
		TiledTextureRegion mTexRegBackBtn = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildScenTextureOne, mCtx,
						R.drawable.menu_back_btn, 2, 1);

		// Time To Eat is split into 2 vertical tiles and the other three boxes into 3. Tile 2 is
		// the locked look that attachScenarioBox and clickedScenario set.
		TiledTextureRegion mTexRegBoxTimeToEat = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildScenTextureTwo, mCtx,
						R.drawable.menu_box_time_to_eat, 1, 2);
		TiledTextureRegion mTexRegBoxWildHills = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildScenTextureTwo, mCtx,
						R.drawable.menu_box_wild_hills, 1, 3);
		TiledTextureRegion mTexRegBoxDryEscape = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildScenTextureTwo, mCtx,
						R.drawable.menu_box_dry_escape, 1, 3);
		TiledTextureRegion mTexRegBoxScaryCrypts = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildScenTextureTwo, mCtx,
						R.drawable.menu_box_scary_crypts, 1, 3);

		// Create over skin sprites, back button and total bar

		// Scenes
		spriteOverSkinScenarios = new Sprite(MenuActivity.CAMERA_WIDTH + Tools.dipToPixel(50), 0,
				mTexRegOverSkin) {
			@Override
			protected void onManagedDraw(GL10 pGL, Camera pCamera) {
				GLHelper.enableDither(pGL);
				super.onManagedDraw(pGL, pCamera);
				GLHelper.disableDither(pGL);
			}
		};

		// Levels
		spriteOverSkinLevels = new Sprite(MenuActivity.CAMERA_WIDTH + Tools.dipToPixel(50),	0, mTexRegOverSkin) {
			@Override
			protected void onManagedDraw(GL10 pGL, Camera pCamera) {
				GLHelper.enableDither(pGL);
				super.onManagedDraw(pGL, pCamera);
				GLHelper.disableDither(pGL);
			}
		};

		// Create over skin sub layers

		layerOverSkinScenarios = new Entity(0, 0);
		// Entities at (0,0) inside each panel, so their children are placed in panel coordinates.
		layerOverSkinLevels = new Entity(0, 0);

		// Back buttons
		spriteBackScenariosBtn = new TiledSprite(Tools.dipFloatToPixel(25), Tools.dipFloatToPixel(1), mTexRegBackBtn) {
			// Goes back one step; selectedBack decides where to by reading menuState.
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						selectedBack();
					}
					this.setCurrentTileIndex(0);
				}
				return true;
			}
		};
		// Separate back button for the levels panel, since a sprite can be attached to only one
		// parent.
		spriteBackLevelsBtn = new TiledSprite(Tools.dipFloatToPixel(25), Tools.dipFloatToPixel(1), mTexRegBackBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						selectedBack();
					}
					this.setCurrentTileIndex(0);
				}
				return true;
			}
		};

		// Total bars
		spriteTotalBarScenarios = new Sprite(Tools.dipFloatToPixel(47.3f),
				Tools.dipToPixel(37.3f), mTexRegTotalBar);
		// The total bar sits near the panel's top-left. Its children (back button and star text)
		// are placed relative to it.
		spriteTotalBarLevels = new Sprite(Tools.dipFloatToPixel(47.3f),
				Tools.dipToPixel(37.3f), mTexRegTotalBar);

		float totalStarsTextX;
		// In the free version the star total starts farther left (230dip instead of 290dip).
		if (Tools.isFreeVersion(mCtx)) {
			totalStarsTextX = Tools.dipFloatToPixel(230);
		} else {
			totalStarsTextX = Tools.dipFloatToPixel(290);
		}

		// The last argument is the text's character capacity. setText later changes the content
		// within that limit.
		totalStarsScenariosText = new ChangeableText(totalStarsTextX, Tools.dipFloatToPixel(1), mMenuFont, "", 20);
		totalStarsLevelsText = new ChangeableText(totalStarsTextX, Tools.dipFloatToPixel(1), mMenuFont, "", 20);

		// Scenario boxes

		float starsX = 52.6f;

		// Time to eat box
		spriteBoxTimeToEat = new TiledSprite(Tools.dipFloatToPixel(starsX), Tools.dipFloatToPixel(80), mTexRegBoxTimeToEat) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// The box's own touch logic is in clickedScenario, which reads the Scenario that
				// attachScenarioBox stored as user data.
				return clickedScenario(this, pSceneTouchEvent);
			}
		};
		// Star line placed 55dip below the box top. attachScenarioBox sets its X each time to
		// centre the current text.
		timeToEatStarsText = new ChangeableText(0, Tools.dipToPixel(55), mMenuFont, "", 15);
		spriteBoxTimeToEat.attachChild(timeToEatStarsText);

		// Wild hills box
		spriteBoxWildHills = new TiledSprite(Tools.dipFloatToPixel(288), Tools.dipFloatToPixel(80), mTexRegBoxWildHills) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				return clickedScenario(this, pSceneTouchEvent);
			}
		};
		wildHillsStarsText = new ChangeableText(0, Tools.dipToPixel(55), mMenuFont, "", 15);
		spriteBoxWildHills.attachChild(wildHillsStarsText);

		// Dry escape box
		spriteBoxDryEscape = new TiledSprite(Tools.dipFloatToPixel(starsX), Tools.dipFloatToPixel(182),	mTexRegBoxDryEscape) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				return clickedScenario(this, pSceneTouchEvent);
			}
		};
		dryEscapeStarsText = new ChangeableText(0, Tools.dipToPixel(55), mMenuFont, "", 15);
		spriteBoxDryEscape.attachChild(dryEscapeStarsText);

		// Scary crypts box
		spriteBoxScaryCrypts = new TiledSprite(Tools.dipFloatToPixel(288), Tools.dipFloatToPixel(182),	mTexRegBoxScaryCrypts) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				return clickedScenario(this, pSceneTouchEvent);
			}
		};
		scaryCryptsStarsText = new ChangeableText(0,  Tools.dipToPixel(55), mMenuFont, "", 15);
		spriteBoxScaryCrypts.attachChild(scaryCryptsStarsText);
		
		// Return texures for build
		return new BuildableBitmapTextureAtlas[] {buildScenTextureOne, buildScenTextureTwo};
	}

	/**
	 * Loads the BitmapTextRegions for the levels screen and return them.
	 */
	private BuildableBitmapTextureAtlas loadResourcesLevels() {
		// Unlike the other atlases, this one uses bilinear filtering.
		BuildableBitmapTextureAtlas buildLevelTexture = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(250)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(150)), TextureOptions.BILINEAR);

		mTexRegBoxLock = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildLevelTexture, mCtx,
						R.drawable.level_box_lock);
		mTexRegBoxZeroStar = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildLevelTexture, mCtx,
						R.drawable.level_box_zerostar);
		mTexRegBoxOneStar = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildLevelTexture, mCtx,
						R.drawable.level_box_onestar);
		mTexRegBoxTwoStar = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildLevelTexture, mCtx,
						R.drawable.level_box_twostar);
		mTexRegBoxThreeStar = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildLevelTexture, mCtx,
						R.drawable.level_box_threestar);
		mTexRegArrowLeft = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildLevelTexture, mCtx,
						R.drawable.arrow_left);
		mTexRegArrowRight = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildLevelTexture, mCtx,
						R.drawable.arrow_right);

		// Return texures for build
		return buildLevelTexture;
	}

	/**
	 * Loads the BitmapTextRegions for the promo full version screen and return them.
	 */
	private BuildableBitmapTextureAtlas loadResourcesPromoFull() {
		// Promo atlas: the two feature images, the buy button and the three frames for each
		// scenario's promo animation.
		BuildableBitmapTextureAtlas buildPromoTexture = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(512)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(512)));

		TextureRegion mTexRegPromoEvil = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildPromoTexture, mCtx, mCtx
						.getResources().getIdentifier("promo_evil",
								"drawable", mCtx.getPackageName()));
		TextureRegion mTexRegPromoDecoy = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildPromoTexture, mCtx, mCtx
						.getResources().getIdentifier("promo_decoy",
								"drawable", mCtx.getPackageName()));
		// The buy button splits vertically into rest and pressed tiles.
		TiledTextureRegion mTexRegPromoBuyNow = BitmapTextureAtlasTextureRegionFactory
				.createTiledFromResource(buildPromoTexture, mCtx, mCtx
						.getResources().getIdentifier("promo_buy_now",
								"drawable", mCtx.getPackageName()), 1, 2);

		TextureRegion mTexRegPromoDryEscape0 = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildPromoTexture, mCtx, mCtx
						.getResources().getIdentifier("promo_dry_escape_0",
								"drawable", mCtx.getPackageName()));
		TextureRegion mTexRegPromoDryEscape1 = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildPromoTexture, mCtx, mCtx
						.getResources().getIdentifier("promo_dry_escape_1",
								"drawable", mCtx.getPackageName()));
		TextureRegion mTexRegPromoDryEscape2 = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildPromoTexture, mCtx, mCtx
						.getResources().getIdentifier("promo_dry_escape_2",
								"drawable", mCtx.getPackageName()));
		TextureRegion mTexRegPromoScaryCrypts0 = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildPromoTexture, mCtx, mCtx
						.getResources().getIdentifier("promo_scary_crypts_0",
								"drawable", mCtx.getPackageName()));
		TextureRegion mTexRegPromoScaryCrypts1 = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildPromoTexture, mCtx, mCtx
						.getResources().getIdentifier("promo_scary_crypts_1",
								"drawable", mCtx.getPackageName()));
		TextureRegion mTexRegPromoScaryCrypts2 = BitmapTextureAtlasTextureRegionFactory
				.createFromResource(buildPromoTexture, mCtx, mCtx
						.getResources().getIdentifier("promo_scary_crypts_2",
								"drawable", mCtx.getPackageName()));

		// Create sprites
		Sprite spritePromoEvil = new Sprite(Tools.dipToPixel(60), Tools.dipToPixel(230),
				mTexRegPromoEvil);
		Sprite spritePromoDecoy = new Sprite(Tools.dipToPixel(440),	Tools.dipToPixel(230), mTexRegPromoDecoy);
		// Centred horizontally on the panel, using the scenarios panel width, since the promo
		// panel shares its texture.
		spritePromoBuyBtn = new TiledSprite(					spriteOverSkinScenarios.getWidth() / 2
						- mTexRegPromoBuyNow.getWidth() / 2, Tools.dipToPixel(245),
						mTexRegPromoBuyNow) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						goToMarket();
					}
					this.setCurrentTileIndex(0);
				}
				return true;
			}
		};
		// Reuses the scenarios panel's texture region, so it depends on loadResourcesScenarios
		// having created spriteOverSkinScenarios first.
		spriteOverSkinPromo = new Sprite(MenuActivity.CAMERA_WIDTH + Tools.dipToPixel(50),	0, spriteOverSkinScenarios.getTextureRegion()) {
			@Override
			protected void onManagedDraw(GL10 pGL, Camera pCamera) {
				GLHelper.enableDither(pGL);
				super.onManagedDraw(pGL, pCamera);
				GLHelper.disableDither(pGL);
			}
		};
		// The total bar and back button textures are borrowed from the scenario sprites the same
		// way.
		Sprite spriteTotalBarPromo = new Sprite(Tools.dipFloatToPixel(47.3f),
				Tools.dipToPixel(37.3f), spriteTotalBarScenarios.getTextureRegion());
		spriteBackPromoBtn = new TiledSprite(Tools.dipFloatToPixel(25), Tools.dipFloatToPixel(1), spriteBackScenariosBtn.getTextureRegion()) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
						selectedBack();
					}
					this.setCurrentTileIndex(0);
				}
				return true;
			}
		};
		// X = 450dip works as a right edge, because makeFullSceneEffects places each string at
		// this initial X minus its width.
		promoFullText = new ChangeableText(Tools.dipFloatToPixel(450), Tools.dipFloatToPixel(1), mMenuFont, "", 20);
		// The three frames of each set share one position, so only their alpha decides which frame
		// is seen.
		spritesPromoDryEscape = new Sprite[] {
				new Sprite(Tools.dipToPixel(70), Tools.dipToPixel(85), mTexRegPromoDryEscape0),
				new Sprite(Tools.dipToPixel(70), Tools.dipToPixel(85), mTexRegPromoDryEscape1),
				new Sprite(Tools.dipToPixel(70), Tools.dipToPixel(85), mTexRegPromoDryEscape2) };
		spritesPromoScaryCrypts = new Sprite[] {
				new Sprite(Tools.dipToPixel(300), Tools.dipToPixel(85), mTexRegPromoScaryCrypts0),
				new Sprite(Tools.dipToPixel(300), Tools.dipToPixel(85), mTexRegPromoScaryCrypts1),
				new Sprite(Tools.dipToPixel(300), Tools.dipToPixel(85), mTexRegPromoScaryCrypts2) };

		// Standard alpha blending makes the fade modifiers on these frames visible as partial
		// transparency.
		spritesPromoDryEscape[0].setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		spritesPromoDryEscape[1].setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		spritesPromoDryEscape[2].setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		spritesPromoScaryCrypts[0].setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		spritesPromoScaryCrypts[1].setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		spritesPromoScaryCrypts[2].setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// Attach childs
		spriteOverSkinPromo.attachChild(spritePromoEvil);
		spriteOverSkinPromo.attachChild(spritePromoDecoy);
		spriteOverSkinPromo.attachChild(spritePromoBuyBtn);
		spriteOverSkinPromo.attachChild(spriteTotalBarPromo);
		spriteOverSkinPromo.attachChild(spritesPromoDryEscape[0]);
		spriteOverSkinPromo.attachChild(spritesPromoDryEscape[1]);
		spriteOverSkinPromo.attachChild(spritesPromoDryEscape[2]);
		spriteOverSkinPromo.attachChild(spritesPromoScaryCrypts[0]);
		spriteOverSkinPromo.attachChild(spritesPromoScaryCrypts[1]);
		spriteOverSkinPromo.attachChild(spritesPromoScaryCrypts[2]);
		// The headline and back button are children of the promo total bar, so they move with the
		// promo panel.
		spriteTotalBarPromo.attachChild(promoFullText);
		spriteTotalBarPromo.attachChild(spriteBackPromoBtn);

		// Return texures for build
		return buildPromoTexture;
	}

	/**
	 * @description Loads music and sounds
	 */
	private void loadSounds() {
		// Both factories resolve asset names under "mfx/".
		MusicFactory.setAssetBasePath("mfx/");
		SoundFactory.setAssetBasePath("mfx/");
		try {
			// Creating the music can throw IllegalStateException or IOException; both are only
			// printed.
			themeMusic = MusicFactory.createMusicFromAsset(mEngine
					.getMusicManager(), mCtx, "music_theme.ogg");
		} catch (final IllegalStateException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		// Turns on looping for the theme, then fills the sound map; an IOException on a sound
		// skips the effects not yet added.
		try {
			themeMusic.setLooping(true);

			soundsMap = new HashMap<String, Sound>();
			soundsMap.put("fx_swish", SoundFactory.createSoundFromAsset(mEngine
					.getSoundManager(), mCtx, "fx_swish.ogg"));
			soundsMap.put("fx_glup", SoundFactory.createSoundFromAsset(mEngine
					.getSoundManager(), mCtx, "fx_glup.ogg"));

		} catch (final IOException e) {
			// Sound effects that failed to load are left out
		}
	}

	/**
	 * @description Registers main menu touch areas
	 */
	private void registerTouchAreasMainMenu() {
		// Main menu touch areas. The free-version promo button is registered as well, so it stays
		// usable on top of the menu.
		registerTouchArea(spritePlayBtn);
		registerTouchArea(spriteOptsBtn);
		registerTouchArea(spriteStoryBtn);
		registerTouchArea(spriteShareBtn);
		registerTouchArea(spriteFacebookBtn);
		registerTouchArea(spriteSoundsBtn);

		if (Tools.isFreeVersion(mCtx))
			registerTouchArea(spritePromoFullVersionBtn);
	}

	/**
	 * @description Registers scenarios touch areas
	 */
	private void registerTouchAreasScenarios() {
		// Also registers the levels panel's back button, next to the scenario boxes. The
		// free-version promo button stays touchable here too.
		registerTouchArea(spriteBackScenariosBtn);
		registerTouchArea(spriteBackLevelsBtn);
		registerTouchArea(spriteBoxTimeToEat);
		registerTouchArea(spriteBoxWildHills);
		registerTouchArea(spriteBoxDryEscape);
		registerTouchArea(spriteBoxScaryCrypts);

		if (Tools.isFreeVersion(mCtx))
			registerTouchArea(spritePromoFullVersionBtn);
	}
	
	/**
	 * @description Registers promo full touch areas
	 */
	private void registerTouchAreasPromo() {
		// Only two touch areas on the promo panel, because selectedPromoFull clears all others
		// first.
		registerTouchArea(spriteBackPromoBtn);
		registerTouchArea(spritePromoBuyBtn);
	}
	
	/**
	 * @description Loads the main menu scene
	 */
	private void loadMainMenu() {
		// Registers the touch areas first, then builds the tree: the buttons are children of the
		// foreground sprite, so they slide with it.
		registerTouchAreasMainMenu();

		// Attach childs
		attachChild(spriteBkgHills);
		attachChild(spriteBkgTrees);
		attachChild(spriteBkgFront);
		spriteBkgFront.attachChild(spritePlayBtn);
		spriteBkgFront.attachChild(spriteOptsBtn);
		spriteBkgFront.attachChild(spriteStoryBtn);
		spriteBkgFront.attachChild(spriteShareBtn);
		spriteBkgFront.attachChild(spriteFacebookBtn);
		spriteBkgFront.attachChild(spriteSoundsBtn);
	}

	/**
	 * @description Loads the main scenarios scene
	 */
	private void loadScenariosScene() {
		registerTouchAreasScenarios();

		// The total is read fresh from the stars database each time the panel is redrawn.
		int totalStars = StarsDBAdapter.getInstance(mCtx).getTotalStars();
		totalStarsScenariosText.setText(mCtx.getString(R.string.total_stars,
				totalStars));

		// Attach childs for each scenarios
		attachScenarioBox(spriteBoxTimeToEat, timeToEatStarsText,
				ScenarioName.TIME_TO_EAT.getKey());
		attachScenarioBox(spriteBoxWildHills, wildHillsStarsText,
				ScenarioName.WILD_HILLS.getKey());
		attachScenarioBox(spriteBoxDryEscape, dryEscapeStarsText,
				ScenarioName.DRY_ESCAPE.getKey());
		attachScenarioBox(spriteBoxScaryCrypts, scaryCryptsStarsText,
				ScenarioName.SCARY_CRYPTS.getKey());
	}

	/**
	 * @description Attaches a scenario box to the sprite sent.
	 * @param scenarioSprite
	 * @param scenarioText
	 * @param scenarioKey
	 */
	private void attachScenarioBox(TiledSprite scenarioSprite,
			ChangeableText scenarioText, String scenarioKey) {
		// If the key has no scenario, the box gets null user data and is not attached to the
		// panel.
		Scenario scenario = LevelsHandler.getScenario(scenarioKey);

		// Store the scenario on the sprite
		scenarioSprite.setUserData(scenario);

		if (scenario != null) {
			int totalStars = StarsDBAdapter.getInstance(mCtx).getTotalStars();
			// A scenario is locked while the player has fewer stars than starsToUnlock. For
			// example, 20 needed with 14 held is locked and shows 6 missing; at 20 or more it is
			// open.
			scenario.isLocked = ((scenario.starsToUnlock - totalStars) > 0);
			String scenarioStarsString;

			// In the free version, Dry Escape and Scary Crypts always show the locked tile and the
			// full-version text, whatever the star count.
			if (Tools.isFreeVersion(mCtx)
					&& (ScenarioName.DRY_ESCAPE.getKey().equals(scenarioKey) || ScenarioName.SCARY_CRYPTS
							.getKey().equals(scenarioKey))) {
				scenarioSprite.setCurrentTileIndex(2);
				scenarioStarsString = mCtx.getString(R.string.in_full_version);
			} else if (scenario.isLocked) {
				scenarioSprite.setCurrentTileIndex(2);
				scenarioStarsString = mCtx.getString(R.string.locked_scene_pattern, scenario.starsToUnlock
						- totalStars);
			} else {
				scenarioSprite.setCurrentTileIndex(0);

				int scenarioStars = StarsDBAdapter.getInstance(mCtx)
						.getStarsInScenario(scenarioKey);
				// Each level gives at most 3 stars. For example, a 16-level scenario shows a
				// maximum of 48.
				int scenarioMaxStars = LevelsHandler
						.getNumberLevelsInScenario(scenarioKey) * 3;
				scenarioStarsString = mCtx.getString(R.string.unlocked_scene_pattern, scenarioStars,
						scenarioMaxStars);
			}

			// The star line is centred under the box: half the box's base width minus half the
			// string width.
			float scenarioTextX = scenarioSprite.getBaseWidth() / 2
					- mMenuFont.getStringWidth(scenarioStarsString) / 2;
			scenarioText.setPosition(scenarioTextX, scenarioText.getY());
			scenarioText.setText(scenarioStarsString);
			// Attached to the layer that drawScenariosFrame empties before each redraw.
			layerOverSkinScenarios.attachChild(scenarioSprite);
		}
	}

	/**
	 * @description Play button click action
	 */
	private void selectedPlay() {
		// The state is set before drawing, so touch handlers that run during the slide already see
		// SCENARIOS.
		menuState = MenuState.SCENARIOS;
		// The boxes are rebuilt in a posted runnable, so they appear on the next scene update.
		drawScenariosFrame();

		// Clearing running slides first keeps an earlier transition from moving the sprites
		// against the new one.
		spriteBkgHills.clearEntityModifiers();
		spriteBkgTrees.clearEntityModifiers();
		spriteBkgFront.clearEntityModifiers();
		spriteOverSkinScenarios.clearEntityModifiers();

		// Parallax: in 1.2 s the hills move 40dip and the trees 70dip left of their start, from
		// wherever they are now.
		spriteBkgHills.registerEntityModifier(new MoveXModifier(1.2f,
				spriteBkgHills.getX(), spriteBkgHills.getInitialX()
						- Tools.dipToPixel(40), EaseExponentialOut.getInstance()));
		spriteBkgTrees.registerEntityModifier(new MoveXModifier(1.2f,
				spriteBkgTrees.getX(), spriteBkgTrees.getInitialX()
						- Tools.dipToPixel(70), EaseExponentialOut.getInstance()));
		// The foreground, carrying the main buttons, slides completely off the left edge.
		spriteBkgFront.registerEntityModifier(new MoveXModifier(1.2f,
				spriteBkgFront.getX(), -spriteBkgFront.getBaseWidth(),
				EaseExponentialOut.getInstance()));

		// Target X centres the panel on the camera. It waits 0.1 s, then slides in from its
		// current position.
		final float overSkinX = (MenuActivity.CAMERA_WIDTH - spriteOverSkinScenarios
				.getWidth()) / 2;
		spriteOverSkinScenarios
				.registerEntityModifier(new SequenceEntityModifier(
						new DelayModifier(0.1f), new MoveXModifier(1f,
								spriteOverSkinScenarios.getX(), overSkinX,
								EaseExponentialOut.getInstance())));

		// Forward transitions play the swish at normal rate. selectedBack plays it at 0.7.
		playSound("fx_swish", 1.0f);
	}

	/**
	 * @description Back button click action
	 */
	private void selectedBack() {
		// Every touch area is dropped. Each branch below re-registers the set for the panel it
		// returns to.
		clearTouchAreas();

		spriteBkgHills.clearEntityModifiers();
		spriteBkgTrees.clearEntityModifiers();
		spriteBkgFront.clearEntityModifiers();

		// The hills and trees return to their initial X from any state.
		spriteBkgHills
				.registerEntityModifier(new MoveXModifier(1.2f, spriteBkgHills
						.getX(), spriteBkgHills.getInitialX(),
						EaseExponentialOut.getInstance()));
		spriteBkgTrees
				.registerEntityModifier(new MoveXModifier(1.2f, spriteBkgTrees
						.getX(), spriteBkgTrees.getInitialX(),
						EaseExponentialOut.getInstance()));

		// From the scenarios panel: the panel slides back off to the right and, after 0.2 s, the
		// foreground slides back in.
		if (menuState == MenuState.SCENARIOS) {
			menuState = MenuState.MAIN;

			spriteOverSkinScenarios.clearEntityModifiers();
			spriteOverSkinScenarios
					.registerEntityModifier(new MoveXModifier(
							1f, spriteOverSkinScenarios.getX(),
							spriteOverSkinScenarios.getInitialX(),
							EaseExponentialOut.getInstance()));

			spriteBkgFront.registerEntityModifier(new SequenceEntityModifier(
					new DelayModifier(0.2f), 
					new MoveXModifier(1f, spriteBkgFront.getX(),
							spriteBkgFront.getInitialX(),
							EaseExponentialOut.getInstance())));

			// The main buttons can be touched again at once, while the foreground is still sliding
			// in.
			registerTouchAreasMainMenu();
		} else if (menuState == MenuState.LEVELS) {
			// From the levels panel: the levels panel slides out to the right, and the scenarios
			// panel comes back in from the left.
			menuState = MenuState.SCENARIOS;

			final float overSkinX = (MenuActivity.CAMERA_WIDTH - spriteOverSkinScenarios
					.getWidth()) / 2;

			spriteOverSkinLevels
					.clearEntityModifiers();
			spriteOverSkinLevels
					.registerEntityModifier(new MoveXModifier(
							1f, spriteOverSkinLevels.getX(),
							spriteOverSkinLevels.getInitialX(),
							EaseExponentialOut.getInstance()));
			spriteOverSkinScenarios.clearEntityModifiers();
			// The slide starts from one panel-width left of the camera, not from the panel's
			// current X, so it always enters from the left.
			spriteOverSkinScenarios
					.registerEntityModifier(new SequenceEntityModifier(
							new DelayModifier(0.2f),
							new MoveXModifier(1f,
									-spriteOverSkinScenarios.getBaseWidth(),
									overSkinX, EaseExponentialOut.getInstance())));

			// Re-registers the scenario touch areas cleared above and refreshes the star counts.
			drawScenariosFrame();
		} else if (menuState == MenuState.PROMO) {
			menuState = MenuState.MAIN;

			// From the promo panel: the corner reappears, the promo panel slides back to the right
			// and the foreground returns.
			spritePromoCorner.setVisible(true);
			spriteOverSkinPromo.clearEntityModifiers();
			spriteOverSkinPromo
					.registerEntityModifier(new MoveXModifier(
							1f, spriteOverSkinPromo.getX(),
							spriteOverSkinPromo.getInitialX(),
							EaseExponentialOut.getInstance()));

			spriteBkgFront.registerEntityModifier(new SequenceEntityModifier(
					new DelayModifier(0.2f), 
					new MoveXModifier(1f, spriteBkgFront.getX(),
							spriteBkgFront.getInitialX(),
							EaseExponentialOut.getInstance())));

			registerTouchAreasMainMenu();
		}

		// A lower rate marks backward moves.
		playSound("fx_swish", 0.7f);
	}

	/**
	 * @description Updates the music button sprite
	 */
	private void refreshMusicButton() {
		// The stored setting (default 0) times two is the button's rest tile.
		SharedPreferences prefs = mCtx.getSharedPreferences(
				"GreedySpidersPrefs", Context.MODE_PRIVATE);
		int storedGameSounds = prefs.getInt("gameSounds", 0);
		spriteSoundsBtn.setCurrentTileIndex(storedGameSounds * 2);
		// Keeps soundsFxEnabled in step with the same preference.
		restoreSounds();
	}

	/**
	 * @description Load graphic quality preferences and sets to variable
	 */
	private void loadPrefGQuality() {
		SharedPreferences prefs = mCtx.getSharedPreferences(
				"GreedySpidersPrefs", Context.MODE_PRIVATE);
		// The stored text is turned back into a constant with valueOf, so it must match a
		// GraphicQuality name.
		String storedGraphicQuality = prefs.getString("graphicQuality", null);
		if (storedGraphicQuality != null) {
			gQuality = GraphicQuality.valueOf(storedGraphicQuality);
		} else {
			// HIGH is used when nothing has been saved yet.
			gQuality = GraphicQuality.HIGH;
		}
	}

	/**
	 * @description Methods to load the options scene
	 */
	private void loadOptionsScene() {
		// Create new layer
		mOptionsScene = new CameraScene(mEngine.getCamera());
		// The overlay is its own CameraScene, with its own touch areas and no background, so the
		// menu behind stays visible.
		mOptionsScene.setTouchAreaBindingEnabled(true);
		mOptionsScene.setBackgroundEnabled(false);

		// Create layers background
		Rectangle rectBckg = new Rectangle(0, 0, MenuActivity.CAMERA_WIDTH,	MenuActivity.CAMERA_HEIGHT);
		// Full-screen dimming rectangle. It starts fully transparent, and showOptionsScene fades
		// it to half black.
		rectBckg.setColor(0, 0, 0, 0);

		// Load graphic quality preferences
		loadPrefGQuality();

		// Create layers
		final Sprite spriteBlackboard = new Sprite(MenuActivity.CAMERA_WIDTH / 2
						- mTexRegBlackboard.getWidth() / 2, MenuActivity.CAMERA_HEIGHT / 2
						- mTexRegBlackboard.getHeight() / 2, mTexRegBlackboard);
		// Alpha blending lets the board fade in from alpha 0.
		spriteBlackboard.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// Create close button
		final Sprite spriteClose = new Sprite(mTexRegBlackboard.getWidth()
				- mTexRegBlackboardClose.getWidth() / 2 - Tools.dipToPixel(40), Tools.dipToPixel(5),
				mTexRegBlackboardClose) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// Board controls show press feedback with a yellow tint instead of a second tile,
				// and reset to white on release.
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setColor(0.93f, 0.9f, 0f);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					this.setColor(1, 1, 1);
					if (contains(pSceneTouchEvent.getX(),
							pSceneTouchEvent.getY())) {
						playSound("fx_glup");
						hideOptionsScene();
					}
				}
				return true;
			}
		};
		spriteBlackboard.attachChild(spriteClose);
		// Registered on mOptionsScene, not on the menu, so these controls only react while the
		// overlay is shown.
		mOptionsScene.registerTouchArea(spriteClose);

		// Attach text variables
		String strOptions = mCtx.getString(R.string.options).toUpperCase();
		// The title and other labels are centred with the board's width and the string width in
		// the board font.
		final Text optionsText = new Text(mTexRegBlackboard.getWidth() / 2
				- mBoardFont.getStringWidth(strOptions.toString()) / 2,
				Tools.dipToPixel(20), mBoardFont, strOptions);
		spriteBlackboard.attachChild(optionsText);

		final Sprite spriteLine = new Sprite(mTexRegBlackboard.getWidth() / 2
				- mTexRegLine.getWidth() / 2, Tools.dipToPixel(60), mTexRegLine);
		spriteBlackboard.attachChild(spriteLine);

		String strGQuality = mCtx.getString(R.string.graphic_quality);
		final Text gQualityText = new Text(mTexRegBlackboard.getWidth() / 2
				- mBoardFont.getStringWidth(strGQuality.toString()) / 2,
				Tools.dipToPixel(90), mBoardFont, strGQuality,
				HorizontalAlign.CENTER);
		spriteBlackboard.attachChild(gQualityText);

		// Capacity 10 characters, for the quality name shown between the two arrows.
		gQualityVarText = new ChangeableText(mTexRegBlackboard
				.getWidth()
				/ 2
				- mBoardFont.getStringWidth(gQuality.toString()) / 2,
				Tools.dipToPixel(135), mBoardFont, gQuality.toString(), 10);
		spriteBlackboard.attachChild(gQualityVarText);

		// The prev and next arrows step through GraphicQuality values, both wrapping at the ends.
		Sprite spritePrev = new Sprite(Tools.dipToPixel(70), Tools.dipToPixel(112), mTexRegPrev) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setColor(0.93f, 0.9f, 0f);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					this.setColor(1, 1, 1);
					if (contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						prevGraphicQuality(gQualityVarText);
					}
				}
				return true;
			}
		};
		// The arrows are drawn at 80% of their texture size.
		spritePrev.setScale(0.8f);
		spriteBlackboard.attachChild(spritePrev);
		mOptionsScene.registerTouchArea(spritePrev);

		Sprite spriteNext = new Sprite(Tools.dipToPixel(260), Tools.dipToPixel(112), mTexRegNext) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setColor(0.93f, 0.9f, 0f);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					this.setColor(1, 1, 1);
					if (contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						nextGraphicQuality(gQualityVarText);
					}
				}
				return true;
			}
		};
		spriteNext.setScale(0.8f);
		spriteBlackboard.attachChild(spriteNext);
		mOptionsScene.registerTouchArea(spriteNext);

		// Create reset game button
		float btnBoxX = Tools.dipToPixel(70);
		// The reset label is centred on the button box, which starts 70dip from the board's left.
		String strResetGame = mCtx.getString(R.string.reset_game);
		final Text resetGameText = new Text(mTexRegBtnBox.getWidth() / 2 + btnBoxX
				- mBoardFont.getStringWidth(strResetGame.toString()) / 2,
				Tools.dipToPixel(205), mBoardFont, strResetGame);
		spriteBlackboard.attachChild(resetGameText);

		final Sprite spriteBtnBox = new Sprite(btnBoxX, Tools.dipToPixel(195), mTexRegBtnBox) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setColor(0.93f, 0.9f, 0f);
					resetGameText.setColor(0.93f, 0.9f, 0f);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					this.setColor(1, 1, 1);
					resetGameText.setColor(1, 1, 1);
					if (contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						// The reset is not done here: dialogCallback gets code 1 and handles it
						// elsewhere.
						dialogCallback.onCallback(1);
					}
				}
				return true;
			}
		};
		spriteBlackboard.attachChild(spriteBtnBox);
		mOptionsScene.registerTouchArea(spriteBtnBox);

		// Create C.R. button
		float btnBoxSmallX = Tools.dipToPixel(270);
		// Single-letter label centred on the small box that starts 270dip from the board's left.
		final Text crText = new Text(mTexRegBtnBoxSmall.getWidth() / 2 + btnBoxSmallX
				- mBoardFont.getStringWidth("C".toString()) / 2,
				Tools.dipToPixel(205), mBoardFont, "C");
		spriteBlackboard.attachChild(crText);

		final Sprite spriteBtnBoxSmall = new Sprite(btnBoxSmallX,
				Tools.dipToPixel(195), mTexRegBtnBoxSmall) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.setColor(0.93f, 0.9f, 0f);
					crText.setColor(0.93f, 0.9f, 0f);
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					this.setColor(1, 1, 1);
					crText.setColor(1, 1, 1);
					if (contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						// Code 2 goes to dialogCallback for the small button.
						dialogCallback.onCallback(2);
					}
				}
				return true;
			}
		};
		spriteBlackboard.attachChild(spriteBtnBoxSmall);
		mOptionsScene.registerTouchArea(spriteBtnBoxSmall);

		// Attach childs to layer
		mOptionsScene.attachChild(rectBckg);
		// Order matters: showOptionsScene reads the rectangle as child 0 and the blackboard as
		// child 1.
		mOptionsScene.attachChild(spriteBlackboard);
	}

	/**
	 * Does nothing until loadOptionsScene has built the overlay. Opens it with a fade, after
	 * refreshing the quality shown.
	 */
	private void showOptionsScene() {
		if (mOptionsScene != null) {
			// The preference is reloaded each time, so the label matches the stored quality even
			// if it changed outside the overlay.
			loadPrefGQuality();
			gQualityVarText.setText(gQuality.toString());
			gQualityVarText.setPosition(mTexRegBlackboard
					.getWidth()
					/ 2
					- mBoardFont.getStringWidth(gQuality.toString()) / 2,
					gQualityVarText.getInitialY());

			// The children are read by index, which relies on the attach order in
			// loadOptionsScene.
			Rectangle rectBckg = (Rectangle) mOptionsScene.getChild(0);
			Sprite spriteBlackboard = (Sprite) mOptionsScene.getChild(1);

			rectBckg.setAlpha(0.0f);
			spriteBlackboard.setAlpha(0.0f);
			// The last three flags make the child scene modal for update and touch but not for
			// drawing, so the menu keeps drawing underneath while input goes to the overlay.
			setChildScene(mOptionsScene, false, true, true);

			// Over 0.25 s the rectangle fades to 50% so the menu shows through, while the board
			// becomes fully opaque.
			rectBckg.registerEntityModifier(new AlphaModifier(0.25f, 0.0f,
					0.5f));
			spriteBlackboard.registerEntityModifier(new AlphaModifier(0.25f,
					0.0f, 1.0f));
		}
	}

	private void hideOptionsScene() {
		// Closing simply removes the child scene, so touches go back to the menu's own areas.
		clearChildScene();
	}

	/**
	 * @description Sets next graphic quality beginning from the current
	 * @param gQualityVarText
	 */
	private void nextGraphicQuality(final ChangeableText gQualityVarText) {
		// Next value, wrapping to the first after the last. With three values, ordinal 2 goes to
		// 0.
		int index = 0;
		if (gQuality.ordinal() < GraphicQuality.values().length - 1) {
			index = gQuality.ordinal() + 1;
		}
		gQuality = GraphicQuality.values()[index];
		gQualityVarText.setPosition(mTexRegBlackboard.getWidth() / 2
				- mBoardFont.getStringWidth(gQuality.toString()) / 2,
				gQualityVarText.getInitialY());
		gQualityVarText.setText(gQuality.toString());
		saveGraphicQuality();
	}

	/**
	 * @description Sets previous graphic quality beginning from the current
	 * @param gQualityVarText
	 */
	private void prevGraphicQuality(final ChangeableText gQualityVarText) {
		// Previous value, wrapping to the last from the first. With three values, ordinal 0 goes
		// to 2.
		int index = GraphicQuality.values().length - 1;
		if (gQuality.ordinal() > 0) {
			index = gQuality.ordinal() - 1;
		}
		gQuality = GraphicQuality.values()[index];
		gQualityVarText.setPosition(mTexRegBlackboard.getWidth() / 2
				- mBoardFont.getStringWidth(gQuality.toString()) / 2,
				gQualityVarText.getInitialY());
		gQualityVarText.setText(gQuality.toString());
		saveGraphicQuality();
	}

	/**
	 * Every arrow tap commits the new value at once, so there is no separate confirm step.
	 */
	private void saveGraphicQuality() {
		SharedPreferences prefs = mCtx.getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("graphicQuality", gQuality.toString());
		editor.commit();
	}

	/**
	 * Back closes the overlay or goes back one panel; Menu opens the overlay. Returns false when
	 * the scene handled the key and null when it did nothing with it.
	 */
	public Boolean onKeyPressed(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open overlay takes priority, so Back closes it before any panel transition.
			if (this.getChildScene() != null) {
				hideOptionsScene();
				return false;
			} else if (menuState == MenuState.SCENARIOS
					|| menuState == MenuState.LEVELS
					|| menuState == MenuState.PROMO) 
			{
				selectedBack();
				return false;
			}
				
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu only opens the overlay when no child scene is already shown.
			if (this.getChildScene() == null) {
				showOptionsScene();
				return false;
			}
		}

		// Back on the main panel and Menu with the overlay open fall through to here.
		return null;
	}

	/**
	 * @description Event for recharge different stuff when returns to the menu
	 * @param resultCode
	 */
	public void onActivityResult(int resultCode) {

		// After a scenario unlock the scenarios panel is placed centred at once, with no
		// animation, and the levels panel goes back off-screen, before the boxes are redrawn.
		if (resultCode == Constants.RESULT_SCENARIO_UNLOCK) {
			menuState = MenuState.SCENARIOS;

			spriteOverSkinLevels.setPosition(spriteOverSkinLevels
					.getInitialX(), spriteOverSkinLevels
					.getInitialY());
			final float overSkinX = (MenuActivity.CAMERA_WIDTH - spriteOverSkinScenarios
					.getWidth()) / 2;
			spriteOverSkinScenarios.setPosition(overSkinX,
					spriteOverSkinScenarios.getInitialY());

			drawScenariosFrame();
		}

		else if (resultCode == Constants.RESULT_GAME_COMPLETED) {
			// The full version goes straight back to the main menu by resetting the panel
			// positions. The free version opens the promo panel instead.
			if (!Tools.isFreeVersion(mCtx)) {
				menuState = MenuState.MAIN;

				spriteOverSkinScenarios.setPosition(spriteOverSkinScenarios
						.getInitialX(), spriteOverSkinScenarios
						.getInitialY());

				spriteOverSkinLevels.setPosition(spriteOverSkinLevels
						.getInitialX(), spriteOverSkinLevels.getInitialY());
				spriteBkgFront.setPosition(spriteBkgFront.getInitialX(),
						spriteBkgFront.getInitialY());

				registerTouchAreasMainMenu();
			} else {
				selectedPromoFull();
			}
		} else if (menuState == MenuState.LEVELS) {
			// Any other result while on the levels panel redraws the grid, so stars won in the
			// game show up.
			drawLevelsFrame(LevelsHandler.currentKeyScenario);
		}

		// Update the music button
		refreshMusicButton();
	}

	/**
	 * @description Methods to load the scenarios screen and it its levels
	 * @param scenarioBox
	 * @param pSceneTouchEvent
	 */
	private boolean clickedScenario(TiledSprite scenarioBox,
			TouchEvent pSceneTouchEvent) {
		// Variables
		Scenario scenario = (Scenario) scenarioBox.getUserData();
		// Returns true when the touch is handled. It returns false for a scenario locked by stars,
		// so the touch is not consumed by the box.
		boolean result;

		// Full-version scenarios in the free build react with the pressed tile, and open the promo
		// on a release inside.
		if (Tools.isFreeVersion(mCtx)
				&& (ScenarioName.DRY_ESCAPE.getKey().equals(scenario.key) || ScenarioName.SCARY_CRYPTS
						.getKey().equals(scenario.key))) {
			if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
				scenarioBox.setCurrentTileIndex(1);
			} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
				if (scenarioBox.contains(pSceneTouchEvent.getX(),
						pSceneTouchEvent.getY())) {
					selectedPromoFull();
				}
				// The box returns to tile 2, its locked look, instead of tile 0.
				scenarioBox.setCurrentTileIndex(2);
			}

			result = true;
		} else if (scenario.isLocked) {
			// Locked scenarios give no press feedback.
			result = false;
		} else {
			if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
				scenarioBox.setCurrentTileIndex(1);
			} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
				if (scenarioBox.contains(pSceneTouchEvent.getX(),
						pSceneTouchEvent.getY()))
					selectedScenario(scenario);

				scenarioBox.setCurrentTileIndex(0);
			}

			result = true;
		}

		return result;
	}

	/**
	 * @description Selected the scenario passed as parameter
	 * @param scenario
	 */
	private void selectedScenario(Scenario scenario) {
		// Change menu state
		menuState = MenuState.LEVELS;

		// The levels panel will slide to this centred X after 0.1 s, while the scenarios panel
		// leaves off the left edge.
		final float overSkinX = (MenuActivity.CAMERA_WIDTH - spriteOverSkinScenarios
				.getWidth()) / 2;
		spriteBkgHills.registerEntityModifier(new MoveXModifier(1.2f,
				spriteBkgHills.getInitialX(), spriteBkgHills
						.getInitialX()
						- Tools.dipToPixel(40), EaseExponentialOut.getInstance()));
		spriteBkgTrees.registerEntityModifier(new MoveXModifier(1.2f,
				spriteBkgTrees.getInitialX(), spriteBkgTrees
						.getInitialX()
						- Tools.dipToPixel(70), EaseExponentialOut.getInstance()));
		spriteOverSkinScenarios.clearEntityModifiers();
		spriteOverSkinScenarios.registerEntityModifier(new MoveXModifier(1.2f,
				spriteOverSkinScenarios.getX(), -spriteOverSkinScenarios.getBaseWidth(),
				EaseExponentialOut.getInstance()));
		spriteOverSkinLevels
				.clearEntityModifiers();
		spriteOverSkinLevels.registerEntityModifier(new SequenceEntityModifier(
				new DelayModifier(0.1f), new MoveXModifier(1f,
						spriteOverSkinLevels.getX(), overSkinX,
						EaseExponentialOut.getInstance())));

		// Loads the saved page and star data for this scenario, then redraws the grid.
		drawLevelsFrame(scenario.key);

		playSound("fx_swish", 1.0f);
	}

	/**
	 * @description Draws the scenarios layer
	 */
	private void drawScenariosFrame() {

		// The detach, clear and reload are posted so they run on the next scene update and not
		// during the touch dispatch that called this.
		postRunnable(new Runnable() {
			@Override
			public void run() {
				// Detach sub layers
				layerOverSkinScenarios.detachChildren();

				// clear touch areas
				clearTouchAreas();

				// Draw scenarios
				loadScenariosScene();
			}
		});
	}

	/**
	 * @description Draws the Levels layer
	 */
	@SuppressWarnings("unchecked")
	private void drawLevelsFrame(final String scenarioKey) {
		// Get number of maximum levels to show
		LevelsHandler.setCurrentScenario(scenarioKey);

		// The grid holds 16 levels per page, so 40 levels give ceil(2.5) = 3 pages.
		double maxPages = Math.ceil(LevelsHandler
				.getNumberLevelsInCurrentScenario() / 16.0);

		// Get stars in this scenario
		starLevels = (HashMap<Integer, Integer>) StarsDBAdapter.getInstance(mCtx).fetchAllStars().get(scenarioKey);

		// Load last level page played
		SharedPreferences prefs = mCtx.getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		// Reopens the page last used in this scenario, starting at page 1.
		currentLevelPage = prefs.getInt(scenarioKey + "_last_page", 1);

		// Clamp to the last page if exceeded
		if (currentLevelPage > maxPages) {
			// A saved page beyond the current count is lowered to the last page. For example, a
			// saved 4 with 3 pages shows page 3.
			currentLevelPage = (int) maxPages;
		}

		// The overload with no arguments posts the actual redraw.
		drawLevelsFrame();
	}

	/**
	 * @description Draws the Levels layer
	 */
	private void drawLevelsFrame() {
		// Same deferral as drawScenariosFrame. Page turns also come through here.
		postRunnable(new Runnable() {
			@Override
			public void run() {
				// Detach sub layers
				layerOverSkinLevels.detachChildren();

				// clear touch areas
				clearTouchAreas();

				// Draw levels
				loadLevelsScene();
			}
		});
	}

	/**
	 * @description Load the number levels page depending on the variable
	 *              'currentLevelPage'
	 */
	private void loadLevelsScene() {
		// Variables

		float xOffset = Tools.dipToPixel(90);
		// Grid origin inside the levels panel, 90dip from its left and top.
		float yOffset = Tools.dipToPixel(90);

		double maxLevels = LevelsHandler.getNumberLevelsInCurrentScenario();

		// First level on the page. For example, page 2 starts at (2-1)*16+1 = 17.
		int iLevelNumber = ((currentLevelPage - 1) * 16) + 1;
		mMinPage = 1;
		mMaxPage = Math.ceil(maxLevels / 16.0);

		// i is the column (0 to 5), j the row, and index the slot (0 to 17) that decides which
		// cells stay empty.
		int i = 0;
		int j = 0;
		int index = 0;

		// Register touch areas
		registerTouchArea(spriteBackLevelsBtn);

		// Every touch area was cleared by the posted runnable, so the back button and free-version
		// promo button are registered again.
		if (Tools.isFreeVersion(mCtx))
			registerTouchArea(spritePromoFullVersionBtn);

		// Attach total stars text
		int totalStars = StarsDBAdapter.getInstance(mCtx).getTotalStars();
		totalStarsLevelsText.setText(mCtx.getString(R.string.total_stars, totalStars));

		// Attach arrows
		Sprite spriteArrowLeft = new Sprite(xOffset, Tools.dipToPixel(122) + yOffset, mTexRegArrowLeft) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					// A press gives a short 1.0 to 1.2 to 1.0 scale pulse. The page turns only on
					// a release inside.
					this.registerEntityModifier(new SequenceEntityModifier(
							new ScaleModifier(0.2f, 1.0f, 1.2f, EaseBackOut
									.getInstance()), new ScaleModifier(0.2f,
									1.2f, 1.0f, EaseBackOut.getInstance())));
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						selectedPrevLevelPage();
					}
				}
				return true;
			}
		};
		layerOverSkinLevels.attachChild(spriteArrowLeft);

		// The right arrow sits 336dip right of the left one, at the same height.
		Sprite spriteArrowRight = new Sprite(Tools.dipToPixel(336) + xOffset,
				Tools.dipToPixel(122) + yOffset, mTexRegArrowRight) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
					this.registerEntityModifier(new SequenceEntityModifier(
							new ScaleModifier(0.2f, 1.0f, 1.2f, EaseBackOut
									.getInstance()), new ScaleModifier(0.2f,
									1.2f, 1.0f, EaseBackOut.getInstance())));
				} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
					if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
							.getY())) {
						selectedNextLevelPage();
					}
				}
				return true;
			}
		};
		layerOverSkinLevels.attachChild(spriteArrowRight);

		// Enable or disable the arrows
		if (currentLevelPage == mMinPage) {
			// On the first page the left arrow is dimmed to 30% and its touch area removed. The
			// right arrow is handled the same way on the last page.
			spriteArrowLeft.setAlpha(0.3f);
			unregisterTouchArea(spriteArrowLeft);
		} else {
			spriteArrowLeft.setAlpha(1.0f);
			registerTouchArea(spriteArrowLeft);
		}
		if (currentLevelPage == mMaxPage) {
			spriteArrowRight.setAlpha(0.3f);
			unregisterTouchArea(spriteArrowRight);
		} else {
			spriteArrowRight.setAlpha(1.0f);
			registerTouchArea(spriteArrowRight);
		}

		// Variables control
		int lastLevelStars = 0;

		// Unlock credit: a level earning N stars unlocks up to N following levels. The three
		// levels before this page seed the credit, so unlocks carry across page boundaries;
		// numbers below 1 find no stars and count as 0.
		if (starLevels != null) {
			for (int k = 3; k > 0; k--) {
				Integer ls = starLevels.get(iLevelNumber - k);
				int levelStars = ls != null ? ls.intValue() : 0;
				// An equal or higher star count replaces the credit; a lower one uses up one step.
				// For example, credit 3 followed by a 1-star level leaves 2.
				if (levelStars > lastLevelStars - 1) {
					lastLevelStars = levelStars;
				} else {
					lastLevelStars--;
				}
			}
		}

		// Stops at the scenario's last level or after 18 slots. Slots 12 and 17 are skipped, so a
		// page holds 6+6+4 = 16 levels.
		while (iLevelNumber <= maxLevels && index < 18) {

			// Slots 12 and 17 stay empty
			if (index != 12 && index != 17) {

				// Variables
				boolean unlocked = false;
				// A level with no stars and no remaining credit keeps the lock texture and gets no
				// touch area.
				TextureRegion texRegBoxStar = mTexRegBoxLock;

				// Assign the current texture depending on stars
				if (starLevels != null && starLevels.containsKey(iLevelNumber)) {
					// Level already played
					unlocked = true;

					// Get number of stars
					int levelStars = starLevels.get(iLevelNumber).intValue();

					// Asign texture box star
					switch (levelStars) {
					case 1: {
						texRegBoxStar = mTexRegBoxOneStar;
						break;
					}
					case 2: {
						texRegBoxStar = mTexRegBoxTwoStar;
						break;
					}
					case 3: {
						texRegBoxStar = mTexRegBoxThreeStar;
						break;
					}
					default:
						break;
					}
					// Played levels update the credit with the same rule as the seeding loop
					// above.
					if (levelStars > lastLevelStars - 1) {
						lastLevelStars = levelStars;
					} else {
						lastLevelStars--;
					}
				} else if (lastLevelStars > 0 || iLevelNumber == 1) {
					// Level not played but unlocked by the previous levels
					// No stars
					unlocked = true;
					texRegBoxStar = mTexRegBoxZeroStar;
					// An unplayed but unlocked level uses one step. For example, level 1 at 3
					// stars opens levels 2, 3 and 4, and level 5 stays locked.
					lastLevelStars--;
				}

				// Attach box stars
				// Calculate position depending the row and column

				float xBox = xOffset + (texRegBoxStar.getWidth() + Tools.dipToPixel(15)) * i;
				// Cells are spaced by the box size plus gaps of 15dip across and 10dip down.
				// Column 2, row 1 lies 2*(w+15) right and 1*(h+10) below the origin.
				float yBox = yOffset + (texRegBoxStar.getHeight() + Tools.dipToPixel(10)) * j;

				// Attach level box
				Sprite spriteBoxStar = new Sprite(xBox, yBox, texRegBoxStar) {
					@Override
					public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
							float pTouchAreaLocalX, float pTouchAreaLocalY) {
						return selectedLevelBox(this, pSceneTouchEvent);
					}
				};
				// startLevel reads the level number from the user data.
				spriteBoxStar.setUserData(iLevelNumber);
				layerOverSkinLevels.attachChild(spriteBoxStar);

				// Only unlocked boxes become touchable and get a number text. selectedLevelBox
				// relies on that text being the box's last child.
				if (unlocked) {
					// Attach touch area
					registerTouchArea(spriteBoxStar);

					// Calculate font position
					float xFont = spriteBoxStar.getWidth() / 2
							- mMenuFont.getStringWidth(String
									.valueOf(iLevelNumber)) / 2;
					Text levelNumberText = new Text(xFont, Tools
							.dipToPixel(-2), mMenuFont, String
							.valueOf(iLevelNumber));
					spriteBoxStar.attachChild(levelNumberText);
				}

				// The level number only advances on filled slots. The two empty slots do not use
				// up a level.
				iLevelNumber++;
			}
			i++;
			// After every sixth slot the column goes back to 0 and the row goes down by one.
			if (i % 6 == 0) {
				i = 0;
				j++;
			}
			index++;
		}
	}

	/**
	 * @description Method for to load the purchase full version scenario
	 */
	private void selectedPromoFull() {
		// Change menu state
		MenuState prevMenuState = menuState;
		// The previous state is kept so the right panel can be slid away below.
		menuState = MenuState.PROMO;
		makeFullSceneEffects();
		// Only the promo panel's back and buy buttons stay touchable.
		clearTouchAreas();
		registerTouchAreasPromo();

		// The corner and its full-version button are hidden while the promo panel is shown.
		// selectedBack shows them again.
		spritePromoCorner.setVisible(false);

		spriteBkgHills.clearEntityModifiers();
		spriteBkgTrees.clearEntityModifiers();
		spriteOverSkinPromo.clearEntityModifiers();

		spriteBkgHills.registerEntityModifier(new MoveXModifier(1.2f,
				spriteBkgHills.getX(), spriteBkgHills.getInitialX()
						- Tools.dipToPixel(40), EaseExponentialOut.getInstance()));
		spriteBkgTrees.registerEntityModifier(new MoveXModifier(1.2f,
				spriteBkgTrees.getX(), spriteBkgTrees.getInitialX()
						- Tools.dipToPixel(70), EaseExponentialOut.getInstance()));

		// Whichever panel was on screen slides off the left edge; the hills and trees shift as for
		// the other forward moves.
		if (prevMenuState == MenuState.MAIN) {
			spriteBkgFront.clearEntityModifiers();	
			spriteBkgFront.registerEntityModifier(new MoveXModifier(1.2f, spriteBkgFront.getX(),
					-spriteBkgFront.getBaseWidth(), EaseExponentialOut.getInstance()));
		} else if (prevMenuState == MenuState.SCENARIOS) {
			spriteOverSkinScenarios.clearEntityModifiers();
			spriteOverSkinScenarios.registerEntityModifier(new MoveXModifier(1.2f, spriteOverSkinScenarios.getX(),
					-spriteOverSkinScenarios.getBaseWidth(), EaseExponentialOut.getInstance()));
		} else if (prevMenuState == MenuState.LEVELS) {
			spriteOverSkinLevels.clearEntityModifiers();
			spriteOverSkinLevels.registerEntityModifier(new MoveXModifier(1.2f, spriteOverSkinLevels.getX(),
					-spriteOverSkinLevels.getBaseWidth(), EaseExponentialOut.getInstance()));
		}

		// The promo panel waits 0.1 s, then slides to the centre of the camera.
		final float overSkinX = (MenuActivity.CAMERA_WIDTH - spriteOverSkinPromo.getWidth()) / 2;
		spriteOverSkinPromo.registerEntityModifier(new SequenceEntityModifier(
				new DelayModifier(0.1f), new MoveXModifier(1f,
						spriteOverSkinPromo.getX(), overSkinX,
						EaseExponentialOut.getInstance())));

		playSound("fx_swish", 1.0f);
	}

	/**
	 * @description Method for to load the effects for the purchase full version scenario
	 */
	private void makeFullSceneEffects() {
		// Show promo texts
		mPromoIndex = 0;
		final String[] promos = mCtx.getResources().getStringArray(R.array.promo_texts);
		// Restarts the headline cycle from the first string each time the promo opens.
		promoFullText.clearEntityModifiers();
		promoFullText
				.registerEntityModifier(new LoopEntityModifier(
						new SequenceEntityModifier(new FadeInModifier(0.5f),
								new DelayModifier(3f), new FadeOutModifier(0.5f)),
						-1, new LoopEntityModifier.ILoopEntityModifierListener() {
							@Override
							public void onLoopStarted(
									final LoopModifier<IEntity> pLoopModifier,
									final int pLoop, final int pLoopCount) {
								// At the start of each 4 s loop (0.5 s fade in, 3 s hold, 0.5 s
								// fade out) the next string is shown. The -1 loop count repeats it
								// without end.
								final String nText = promos[mPromoIndex++];
								promoFullText.setText(nText);
								// X is the initial X minus the text width, so strings of any
								// length end at the same right edge.
								promoFullText
										.setPosition(promoFullText
												.getInitialX()
												- mMenuFont
														.getStringWidth(nText),
												promoFullText.getInitialY());

								// Wraps the index after the last string, so the cycle repeats.
								if (mPromoIndex >= promos.length) {
									mPromoIndex = 0;
								}
							}

							@Override
							public void onLoopFinished(
									final LoopModifier<IEntity> pLoopModifier,
									final int pLoop, final int pLoopCount) {
							}
						}));

		// Dry Escape nightmare Effects
		spritesPromoDryEscape[0].setAlpha(0f);
		spritesPromoDryEscape[1].setAlpha(0f);
		spritesPromoDryEscape[2].setAlpha(0f);

		// Each frame loops over 12.5 s (for example 0.5+3.5+0.5+8). The start delays of 0, 4 and 8
		// s make frames 0, 1 and 2 appear in turn, each for about 4.5 s.
		spritesPromoDryEscape[0].clearEntityModifiers();
		spritesPromoDryEscape[0]
				.registerEntityModifier(new LoopEntityModifier(
						new SequenceEntityModifier(
								new FadeInModifier(0.5f), 
								new DelayModifier(3.5f), 
								new FadeOutModifier(0.5f),
								new DelayModifier(8.0f)))
				);

		spritesPromoDryEscape[1].clearEntityModifiers();
		spritesPromoDryEscape[1]
				.registerEntityModifier(new LoopEntityModifier(
						new SequenceEntityModifier(
								new DelayModifier(4.0f), 
								new FadeInModifier(0.5f), 
								new DelayModifier(3.5f), 
								new FadeOutModifier(0.5f),
								new DelayModifier(4.0f)))
				);

		spritesPromoDryEscape[2].clearEntityModifiers();
		spritesPromoDryEscape[2]
				.registerEntityModifier(new LoopEntityModifier(
						new SequenceEntityModifier(
								new DelayModifier(8.0f),
								new FadeInModifier(0.5f), 
								new DelayModifier(3.5f), 
								new FadeOutModifier(0.5f)))
				);

		// Scary Crypts nightmare Effects
		spritesPromoScaryCrypts[0].setAlpha(0f);
		spritesPromoScaryCrypts[1].setAlpha(0f);
		spritesPromoScaryCrypts[2].setAlpha(0f);

		// Scary Crypts uses the same staggered 12.5 s timing as Dry Escape, so both sets change
		// frames together.
		spritesPromoScaryCrypts[0].clearEntityModifiers();
		spritesPromoScaryCrypts[0].registerEntityModifier(new LoopEntityModifier(
				new SequenceEntityModifier(
						new FadeInModifier(0.5f), 
						new DelayModifier(3.5f), 
						new FadeOutModifier(0.5f), 
						new DelayModifier(8.0f))));

		spritesPromoScaryCrypts[1].clearEntityModifiers();
		spritesPromoScaryCrypts[1].registerEntityModifier(new LoopEntityModifier(
				new SequenceEntityModifier(
						new DelayModifier(4.0f), 
						new FadeInModifier(0.5f), 
						new DelayModifier(3.5f), 
						new FadeOutModifier(0.5f), 
						new DelayModifier(4.0f))));

		spritesPromoScaryCrypts[2].clearEntityModifiers();
		spritesPromoScaryCrypts[2].registerEntityModifier(new LoopEntityModifier(
				new SequenceEntityModifier(
						new DelayModifier(8.0f), 
						new FadeInModifier(0.5f), 
						new DelayModifier(3.5f), 
						new FadeOutModifier(0.5f))));
	}

	/**
	 * @description Selects an individual level depending on the level box
	 *              clicked as parameter
	 * @param spriteBox
	 */
	private boolean selectedLevelBox(final Sprite spriteBox,
			final TouchEvent pSceneTouchEvent) {
		// A press runs a 1 s press animation: the box tints red and back, and its number grows to
		// 1.5 and back. When that finishes it toggles goToLevel, just like a release inside does.
		if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
			spriteBox
					.registerEntityModifier(new SequenceEntityModifier(
							new IEntityModifier.IEntityModifierListener() {
								@Override
								public void onModifierStarted(
										final IModifier<IEntity> pModifier,
										final IEntity pItem) {
								}

								@Override
								public void onModifierFinished(
										final IModifier<IEntity> pModifier,
										final IEntity pItem) {
									// If the finger was already lifted inside, the flag is set and
									// the finished animation starts the level. Otherwise it sets
									// the flag for the coming release.
									if (goToLevel) {
										goToLevel = false;
										startLevel(pItem);
									} else {
										goToLevel = true;
									}
								}
							}, new ColorModifier(0.5f, 1, 1, 1, 0, 1, 0),
							new ColorModifier(0.5f, 1, 1, 0, 1, 0, 1)));

			// The last child is the level number text, attached in loadLevelsScene only to
			// unlocked boxes.
			spriteBox
					.getLastChild()
					.registerEntityModifier(
							new SequenceEntityModifier(
									new ScaleModifier(0.5f, 0.95f, 1.5f,
											EaseBackInOut.getInstance()),
									new ScaleModifier(0.5f, 1.5f, 1,
											EaseBackInOut.getInstance())));
		} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_MOVE) {
			// Dragging off the box cancels the animation, restores colour and scale, and resets
			// the gate, so no level starts.
			if (!spriteBox.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
					.getY())) {
				spriteBox.clearEntityModifiers();
				spriteBox.getLastChild().clearEntityModifiers();

				spriteBox.setColor(1, 1, 1);
				spriteBox.getLastChild().setScale(1);
				goToLevel = false;
			}
		} else if (pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP) {
			if (spriteBox.contains(pSceneTouchEvent.getX(), pSceneTouchEvent
					.getY())) {
				// A release inside either starts the level, if the animation already finished, or
				// arms the gate for it. A release outside resets the gate.
				if (goToLevel) {
					goToLevel = false;
					startLevel(spriteBox);
				} else {
					goToLevel = true;
				}
			} else {
				goToLevel = false;
			}
		}

		return true;
	}

	/**
	 * @description Starts the level passed as parameter
	 * @param pItem
	 */
	private void startLevel(IEntity pItem) {
		// Save current levels page
		SharedPreferences prefs = mCtx.getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The page is saved under the scenario's key, so the grid reopens on this page after the
		// game.
		editor.putInt(LevelsHandler.currentKeyScenario + "_last_page",
				currentLevelPage);
		editor.commit();

		// Start game
		int levelNumber = (Integer) pItem.getUserData();

		// Start story if the chosen level is the first from Time to eat
		if (ScenarioName.TIME_TO_EAT.toString().toLowerCase().equals(LevelsHandler.currentKeyScenario) && levelNumber == 1) {
			// The first level of Time To Eat opens the story screen with the level number. Every
			// other level opens the game screen directly.
			Intent i = new Intent(mCtx, StoryActivity.class);
			i.putExtra("levelNumber", levelNumber);
			intentCallback.onCallback(i);
		} else {
			Intent i = new Intent(mCtx, GameActivity.class);
			i.putExtra("levelNumber", levelNumber);
			intentCallback.onCallback(i);
		}
	}

	/**
	 * @description Shows the previous levels page
	 */
	private void selectedPrevLevelPage() {
		// Checking against mMinPage keeps arrows and flings from turning below page 1. Redrawing
		// the page goes through the posted drawLevelsFrame.
		if (this.currentLevelPage > mMinPage) {
			playSound("fx_glup");
			currentLevelPage--;
			drawLevelsFrame();
		}
	}

	/**
	 * @description Shows the next levels page
	 */
	private void selectedNextLevelPage() {
		// The upper bound mMaxPage works the same way, so a fling on the last page does nothing.
		if (currentLevelPage < mMaxPage) {
			playSound("fx_glup");
			currentLevelPage++;
			drawLevelsFrame();
		}
	}

	public void onLoadComplete() {
	}

	/**
	 * Must run after onLoadResources, because it attaches the sprites built there and creates the
	 * options overlay from the loaded regions.
	 */
	public void onLoadScene() {
		// Allow touch
		setTouchAreaBindingEnabled(true);

		// Load main menu
		loadMainMenu();

		// Load options menu
		loadOptionsScene();

		// Load over skin scenarios scene
		attachChild(spriteOverSkinScenarios);
		// Panels are assembled as background, then top bar with back button and star total, then
		// the holder filled on each redraw.
		spriteTotalBarScenarios.attachChild(spriteBackScenariosBtn);
		spriteTotalBarScenarios.attachChild(totalStarsScenariosText);
		spriteOverSkinScenarios.attachChild(spriteTotalBarScenarios);
		spriteOverSkinScenarios.attachChild(layerOverSkinScenarios);

		// Load over skin levels scene
		attachChild(spriteOverSkinLevels);
		spriteTotalBarLevels.attachChild(spriteBackLevelsBtn);
		spriteTotalBarLevels.attachChild(totalStarsLevelsText);
		spriteOverSkinLevels.attachChild(spriteTotalBarLevels);
		spriteOverSkinLevels.attachChild(layerOverSkinLevels);

		// Free version
		if (Tools.isFreeVersion(mCtx)) {
			// The promo panel and corner are attached last, so they draw above the other panels.
			attachChild(spriteOverSkinPromo);
			attachChild(spritePromoCorner);
		}

		// Set menu state
		menuState = MenuState.MAIN;
	}

	@Override
	public boolean onSceneTouchEvent(TouchEvent pSceneTouchEvent) {
		// Every raw event goes to the fling detector first. Normal touch-area dispatch still runs
		// afterwards on the same event.
		flingDetector.onTouchEvent(pSceneTouchEvent.getMotionEvent());
		return super.onSceneTouchEvent(pSceneTouchEvent);
	}

	private boolean flingLevels(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// Acts only on the levels panel. A rightward fling (positive X velocity) goes to the
		// previous page, anything else to the next. Returns true when it turned, or tried to turn,
		// a page.
		boolean result = false;
		if (menuState != MenuState.LEVELS) {
			result = false;
		} else if (e1 != null && e2 != null) {
			boolean fling = false;

			// Movement on either axis counts, so a mostly vertical fling also turns the page, with
			// direction taken from X velocity alone.
			if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE) {
				fling = true;
			}
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE) {
				fling = true;
			}
			if (fling) {
				if (velocityX > 0) {
					selectedPrevLevelPage();
				} else {
					selectedNextLevelPage();
				}
				result = true;
			}
		}

		return result;
	}

	/**
	 * @description Restores music and sound effects from the user options.
	 */
	public void restoreMusicAndSounds() {
		// Public entry so the host can apply both preferences together.
		restoreMusic();
		restoreSounds();
	}

	/**
	 * @description Plays or pauses the music depending on the user options.
	 */
	public void restoreMusic() {
		// Does nothing if the theme failed to load.
		if (themeMusic != null) {
			SharedPreferences prefs = mCtx.getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
			int storedGameSounds = prefs.getInt("gameSounds", 0);

			// Setting 0 plays the theme at half volume. Settings 1 and 2 pause it if it is
			// playing.
			if (storedGameSounds == 0) {
				themeMusic.setVolume(0.5f);
				themeMusic.play();
			} else {
				if (themeMusic.isPlaying())
					themeMusic.pause();
			}
		}
	}

	/**
	 * Maps the stored sound setting to soundsFxEnabled: effects are on for 0 and 1 and off for 2.
	 */
	private void restoreSounds() {
		SharedPreferences prefs = mCtx.getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
		int storedGameSounds = prefs.getInt("gameSounds", 0);

		if (storedGameSounds == 0) {
			soundsFxEnabled = true;
		} else if (storedGameSounds == 1) {
			soundsFxEnabled = true;
		} else {
			soundsFxEnabled = false;
		}
	}

	/**
	 * Plays the named effect only while effects are enabled. The key must be one of those put into
	 * soundsMap by loadSounds.
	 */
	public void playSound(final String soundKey) {
		if (soundsFxEnabled) {
			soundsMap.get(soundKey).play();
		}
	}

	/**
	 * Same check, but the rate is set before playing. It stays set on that Sound for later plays,
	 * until another call changes it.
	 */
	public void playSound(final String soundKey, float rate) {
		if (soundsFxEnabled) {
			Sound sound = soundsMap.get(soundKey);
			sound.setRate(rate);
			sound.play();
		}
	}

	/**
	 * @description Go to market with Intent
	 */
	private void goToMarket() {
		// Hands a market view intent for the game's package to intentCallback.
		Uri uri = Uri.parse(
				"market://details?id=com.lordalin.greedyspiders");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intentCallback.onCallback(intent);
	}

	/**
	 * Only onFling is overridden. It returns flingLevels' answer, so other gestures keep the
	 * default listener behaviour.
	 */
	public class FlingGesture extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return flingLevels(e1, e2, velocityX, velocityY);
		}
	}
}
