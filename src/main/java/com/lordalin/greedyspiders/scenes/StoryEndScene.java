/*
 * Plays the end-of-story cutscene. onLoadResources builds the textures, sprites and audio; onLoad
 * then resets the zoom camera and starts the music. An update handler drives a timed sequence.
 * First comes an animated bar scene with musical bugs. After 10 seconds a transition swaps in an
 * outside view with a wanted sign, and after 18 seconds scrolling credits are laid over it. The
 * sprite fields are shared between the loader and the layer builders, so onLoadResources must run
 * before onLoad. The back key releases the audio and pops back through the loading scene with a
 * game-completed result.
 */
package com.lordalin.greedyspiders.scenes;

import android.graphics.Color;
import android.view.KeyEvent;

import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.andengine.FadeTransition;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.andengine.SceneState;
import com.lordalin.greedyspiders.utils.Constants;
import com.lordalin.greedyspiders.utils.TiledPropsUtil;
import com.lordalin.greedyspiders.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.FadeInModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePack;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackLoader;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackerSource;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.opengl.util.GLHelper;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.StringUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseElasticOut;

/**
 * Scene state for the final cutscene; it keeps the loaded textures so onDestroy can unload exactly
 * the ones it loaded.
 */
public class StoryEndScene extends SceneState {

	// ===========================================================
	// Fields
	// ===========================================================

	private ArrayList<ITexture> mTexturesCache;

	/**
	 * The sprites are created once in onLoadResources and positioned, scaled and animated later by
	 * getLayerFrameBar and getLayerOutsideWithWantedSign.
	 */
	private AnimatedSprite spriteBugDrummer;
	private AnimatedSprite spriteBugSinger;
	private AnimatedSprite spriteBugGuitar;
	private Sprite spriteFrameBar;
	private AnimatedSprite spriteRedBug;
	private AnimatedSprite spriteBurgundyBug;
	private AnimatedSprite spriteYellowBug;
	private AnimatedSprite spriteBlueBug;
	private AnimatedSprite spritePurpleBug;
	private Sprite spriteFrameOutsideZoom;
	private Sprite spriteWantedSign;

	// Change scale because story images are designed for larger screens
	private float tabletFactor;

	/**
	 * Built in onLoadResources; it may stay null if creation threw, which is why playMusic and the
	 * pause and resume handlers check it.
	 */
	private Music endMusic;
	/**
	 * Maps a sound key to its Sound; playSound looks sounds up here and finishStory releases every
	 * entry.
	 */
	private HashMap<String, Sound> soundsMap;
	/**
	 * Timeline position: 0 while the bar scene shows, 1 once the outside layer has been handed to
	 * the transition, 2 once the credits are attached.
	 */
	private int storyStep = 0;
	/**
	 * Seconds summed since the timeline handler was registered; it is compared against the 10 and
	 * 18 second marks.
	 */
	private float mSecondsElapsedAccumulator;

	/**
	 * Credits
	 */
	private float mCreditsHeight;

	// ===========================================================
	// Constructors
	// ===========================================================

	public StoryEndScene(SceneManager pSmgr) {
		super(pSmgr);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onLoadResources() {
		// Change scale because story images are designed for larger screens
		tabletFactor = 16 / 18f;

		// 1) load texture from asset
		TexturePack texturePackInside = null;
		TexturePack texturePackBugs = null;
		TexturePack texturePackOutsideZoom = null;
		TexturePack texturePackMusicaBugs = null;
		try {
			texturePackInside = new TexturePackLoader(getSmgr(),
					Tools.assetBaseDpi, TexturePackerSource.ASSETS)
					.loadFromAsset(getSmgr(), "cfg_story_inside.xml");
			texturePackBugs = new TexturePackLoader(getSmgr(),
					Tools.assetBaseDpi, TexturePackerSource.ASSETS)
					.loadFromAsset(getSmgr(), "cfg_story_bugs.xml");
			texturePackOutsideZoom = new TexturePackLoader(getSmgr(),
					Tools.assetBaseDpi, TexturePackerSource.ASSETS)
					.loadFromAsset(getSmgr(), "cfg_story_outside_zoom.xml");
			texturePackMusicaBugs = new TexturePackLoader(getSmgr(),
					Tools.assetBaseDpi, TexturePackerSource.ASSETS)
					.loadFromAsset(getSmgr(), "cfg_story_musical_bugs.xml");
		} catch (TexturePackParseException e) {
			e.printStackTrace();
		}

		ITexture textureInside = texturePackInside.getTexture();
		TexturePackTextureRegionLibrary libInside = texturePackInside
				.getTexturePackTextureRegionLibrary();
		ITexture textureBugs = texturePackBugs.getTexture();
		TexturePackTextureRegionLibrary libBugs = texturePackBugs
				.getTexturePackTextureRegionLibrary();
		ITexture textureOutside = texturePackOutsideZoom.getTexture();
		TexturePackTextureRegionLibrary libOutside = texturePackOutsideZoom
				.getTexturePackTextureRegionLibrary();
		ITexture textureMusicalBugs = texturePackMusicaBugs.getTexture();
		TexturePackTextureRegionLibrary libMusicalBugs = texturePackMusicaBugs
				.getTexturePackTextureRegionLibrary();

		// 2) texture region atlas
		TextureRegion pTexRegFrameBar = libInside.get("bar_inside.png");
		// A 3 by 1 grid gives frames 0 to 2, so the frame arrays in getLayerFrameBar may use only
		// those indices for this bug; blue has 4 frames and purple has 2.
		TiledTextureRegion pTexRegRedBug = new TiledTextureRegion(
				libBugs.get("bug_red.png"), 3, 1);
		TiledTextureRegion pTexRegBurgundyBug = new TiledTextureRegion(
				libBugs.get("bug_burgundy.png"), 3, 1);
		TiledTextureRegion pTexRegYellowBug = new TiledTextureRegion(
				libBugs.get("bug_yellow.png"), 3, 1);
		TiledTextureRegion pTexRegBlueBug = new TiledTextureRegion(
				libBugs.get("bug_blue.png"), 4, 1);
		TiledTextureRegion pTexRegPurpleBug = new TiledTextureRegion(
				libBugs.get("bug_purple.png"), 2, 1);
		// The grid for each musical bug comes from TiledPropsUtil under a story_bug key rather
		// than from fixed numbers.
		TiledTextureRegion pTexRegBugGuitar = new TiledTextureRegion(
				libMusicalBugs.get("bug_guitar.png"),
				TiledPropsUtil.getTileColumns("story_bug_guitar"),
				TiledPropsUtil.getTileRows("story_bug_guitar"));
		TiledTextureRegion pTexRegBugSinger = new TiledTextureRegion(
				libMusicalBugs.get("bug_singer.png"),
				TiledPropsUtil.getTileColumns("story_bug_singer"),
				TiledPropsUtil.getTileRows("story_bug_singer"));
		TiledTextureRegion pTexRegBugDrummer = new TiledTextureRegion(
				libMusicalBugs.get("bug_drummer.png"),
				TiledPropsUtil.getTileColumns("story_bug_drummer"),
				TiledPropsUtil.getTileRows("story_bug_drummer"));
		TextureRegion pTexRegFrameOutsideZoom = libOutside
				.get("bar_outside_zoom.png");
		TextureRegion pTexRegWantedSign = libOutside.get("wanted.png");

		// 3) create sprites from texture region atlas
		spriteFrameBar = new Sprite(0, 0, pTexRegFrameBar) {
			@Override
			protected void onManagedDraw(GL10 pGL, Camera pCamera) {
				// Dithering is turned on only while this sprite draws and off again afterwards, so
				// the entities drawn later are unaffected.
				GLHelper.enableDither(pGL);

				super.onManagedDraw(pGL, pCamera);

				GLHelper.disableDither(pGL);
			}
		};

		spriteRedBug = new AnimatedSprite(0, 0, pTexRegRedBug);
		spriteBurgundyBug = new AnimatedSprite(0, 0, pTexRegBurgundyBug);
		spriteYellowBug = new AnimatedSprite(0, 0, pTexRegYellowBug);
		spriteBlueBug = new AnimatedSprite(0, 0, pTexRegBlueBug);
		spritePurpleBug = new AnimatedSprite(0, 0, pTexRegPurpleBug);

		// Musical bugs
		spriteBugGuitar = new AnimatedSprite(0, 0, pTexRegBugGuitar);
		spriteBugSinger = new AnimatedSprite(0, 0, pTexRegBugSinger);
		spriteBugDrummer = new AnimatedSprite(0, 0, pTexRegBugDrummer);

		// Outside
		spriteFrameOutsideZoom = new Sprite(0, 0, pTexRegFrameOutsideZoom) {
			@Override
			protected void onManagedDraw(GL10 pGL, Camera pCamera) {
				GLHelper.enableDither(pGL);

				super.onManagedDraw(pGL, pCamera);

				GLHelper.disableDither(pGL);
			}
		};

		spriteWantedSign = new Sprite(0, 0, pTexRegWantedSign);

		// Both factories resolve the file names below against the mfx/ asset folder.
		MusicFactory.setAssetBasePath("mfx/");
		SoundFactory.setAssetBasePath("mfx/");
		try {
			endMusic = MusicFactory.createMusicFromAsset(getSmgr()
					.getEngine().getMusicManager(), getSmgr(), "music_end.ogg");
			// The map is created inside the same try as the music, after it.
			soundsMap = new HashMap<String, Sound>();
			soundsMap.put(
					"story_end_hammering",
					SoundFactory.createSoundFromAsset(getSmgr().getEngine()
							.getSoundManager(), getSmgr(),
							"story_end_hammering.ogg"));
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// These are cached so unloadResources can later unload the same four textures.
		this.mTexturesCache = new ArrayList<ITexture>();
		this.mTexturesCache.add(textureInside);
		this.mTexturesCache.add(textureBugs);
		this.mTexturesCache.add(textureOutside);
		this.mTexturesCache.add(textureMusicalBugs);

		getSmgr().getEngine()
				.getTextureManager()
				.loadTextures(textureInside, textureBugs, textureOutside,
						textureMusicalBugs);

	}

	@Override
	public void onLoad() {
		// The cast expects the scene manager's camera to be a ZoomCamera. Bounds are off, the view
		// is centred on the screen middle and the zoom is 1, so layers centred with screen-based
		// offsets show in full.
		ZoomCamera zCamera = (ZoomCamera) getSmgr().getCamera();
		zCamera.setBoundsEnabled(false);
		zCamera.setCenter(getSmgr().getScreenWidth() / 2,
				getSmgr().getScreenHeight() / 2);
		zCamera.setZoomFactor(1.0f);

		startStory();
	}

	private void startStory() {
		playMusic(endMusic);

		this.attachChild(getLayerFrameBar());

		// Checked every engine update. The step test makes each stage fire once, and the else-if
		// lets at most one stage advance per frame.
		this.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void reset() {
			}

			@Override
			public void onUpdate(float pSecondsElapsed) {
				mSecondsElapsedAccumulator += pSecondsElapsed;

				// Example: on the first frame past 10 s (say 10.02) the stage is 0, so the
				// transition runs and the stage becomes 1; the first frame past 18 s then attaches
				// the credits.
				if (mSecondsElapsedAccumulator > 10
						&& storyStep == 0) {
					FadeTransition.makeSolidTransition(getSmgr()
							.getEngine(),
							0.3f, StoryEndScene.this,
							getLayerOutsideWithWantedSign(),
							Color.BLACK, null);
					storyStep = 1;
					
				} else if (mSecondsElapsedAccumulator > 18
						&& storyStep == 1) {
					// The credits are attached to the scene itself, so they draw over whatever
					// layer is showing.
					attachChild(getLayerCredits());
					storyStep = 2;
				}
			}
		});
	}

	private Entity getLayerFrameBar() {
		// Centres the frame: with an 800 px wide screen and a 600 px wide frame, xoffset is 400 -
		// 300 = 100. The bug positions are relative to this layer, so they are offsets from the
		// frame's top-left corner.
		float xoffset = (getSmgr().getScreenWidth() / 2)
				- (spriteFrameBar.getWidth() / 2);
		float yoffset = (getSmgr().getScreenHeight() / 2)
				- (spriteFrameBar.getHeight() / 2);

		// Change scale because story images are designed for larger screens
		spriteBugDrummer.setScale((float) 0.52);
		spriteBugDrummer.setPosition(
				Tools.dipFloatToPixel(230 * tabletFactor),
				Tools.dipFloatToPixel(93 * tabletFactor));
		// Each duration array must be as long as its frame array, and -1 loops the animation
		// without end. The drummer cycle lasts 6 x 250 = 1500 ms.
		long[] mAnimDrummerFrameDuration = new long[] { 250, 250, 250, 250,
				250, 250 };
		int[] sprintAnimDrummerFrameFrames = new int[] { 0, 1, 0, 1, 2, 1 };
		spriteBugDrummer.animate(mAnimDrummerFrameDuration, sprintAnimDrummerFrameFrames, -1);

		// Change scale because story images are designed for larger screens
		spriteBugGuitar.setScale((float) 0.52);
		spriteBugGuitar.setPosition(
				Tools.dipFloatToPixel(335 * tabletFactor),
				Tools.dipFloatToPixel(90 * tabletFactor));
		// Guitar cycle: eight 150 ms frames alternating 0 and 1, then eight alternating 3 and 2,
		// for 16 x 150 = 2400 ms.
		long[] mAnimBugGuitarFrameDuration = new long[] { 150, 150, 150, 150,
				150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150 };
		int[] sprintAnimBugGuitarFrameFrames = new int[] { 0, 1, 0, 1, 0, 1,
				0, 1, 3, 2, 3, 2, 3, 2, 3, 2 };
		spriteBugGuitar.animate(mAnimBugGuitarFrameDuration,
				sprintAnimBugGuitarFrameFrames, -1);

		// Change scale because story images are designed for larger screens
		spriteBugSinger.setScale((float) 0.52);
		spriteBugSinger.setPosition(
				Tools.dipFloatToPixel(275 * tabletFactor),
				Tools.dipFloatToPixel(73 * tabletFactor));
		// Singer cycle: 4 x 300 + 500 = 1700 ms, ending on a longer frame 2.
		long[] mAnimBugSingerFrameDuration = new long[] { 300, 300, 300, 300,
				500 };
		int[] sprintAnimBugSingerFrameFrames = new int[] { 0, 1, 0, 1, 2 };
		spriteBugSinger.animate(mAnimBugSingerFrameDuration,
				sprintAnimBugSingerFrameFrames, -1);

		spriteYellowBug.setPosition(
				Tools.dipFloatToPixel(260 * tabletFactor),
				Tools.dipFloatToPixel(160 * tabletFactor));
		long[] mAnimYellowBugFrameDuration = new long[] { 320, 150, 320, 150 };
		int[] yellowBugAnimationFrame = new int[] { 0, 1, 2, 1 };
		spriteYellowBug.animate(mAnimYellowBugFrameDuration,
				yellowBugAnimationFrame, -1);

		spriteBlueBug.setPosition(
				Tools.dipFloatToPixel(150 * tabletFactor),
				Tools.dipFloatToPixel(180 * tabletFactor));
		// Blue bug cycle: six 300 ms frames, then 200, 2500 and 200 ms, for 4700 ms in all; frame
		// 3 is held for 2.5 s.
		long[] mAnimBlueBugFrameDuration = new long[] { 300, 300, 300, 300,
				300, 300, 200, 2500, 200 };
		int[] blueBugAnimationFrame = new int[] { 0, 1, 0, 1, 0, 1, 2, 3, 2 };

		spriteBlueBug.animate(mAnimBlueBugFrameDuration, blueBugAnimationFrame,
				-1);

		spriteRedBug.setPosition(Tools.dipFloatToPixel(210 * tabletFactor),
				Tools.dipFloatToPixel(188 * tabletFactor));
		long[] mAnimRedBugFrameDuration = new long[] { 300, 150, 300, 150 };
		int[] redBugAnimationFrame = new int[] { 0, 1, 2, 1 };

		spriteRedBug.animate(mAnimRedBugFrameDuration, redBugAnimationFrame, -1);

		spritePurpleBug.setPosition(
				Tools.dipFloatToPixel(335 * tabletFactor),
				Tools.dipFloatToPixel(175 * tabletFactor));
		// The purple bug shows each of its two frames for 1000 ms, looping.
		spritePurpleBug.animate(1000);

		spriteBurgundyBug.setPosition(
				Tools.dipFloatToPixel(277 * tabletFactor),
				Tools.dipFloatToPixel(190 * tabletFactor));
		long[] mAnimBurgundyBugFrameDuration = new long[] { 300, 100, 300, 100 };
		int[] burgundyBugAnimationFrame = new int[] { 0, 1, 2, 1 };
		spriteBurgundyBug.animate(mAnimBurgundyBugFrameDuration,
				burgundyBugAnimationFrame, -1);

		// Children draw in the order they are attached, so the frame goes first and the bugs
		// appear on top of it.
		Entity layer = new Entity(xoffset, yoffset);
		layer.attachChild(spriteFrameBar);
		layer.attachChild(spriteBugGuitar);
		layer.attachChild(spriteBugDrummer);
		layer.attachChild(spriteBugSinger);
		layer.attachChild(spriteYellowBug);
		layer.attachChild(spriteBlueBug);
		layer.attachChild(spriteRedBug);
		layer.attachChild(spritePurpleBug);
		layer.attachChild(spriteBurgundyBug);

		return layer;
	}

	private Entity getLayerOutsideWithWantedSign() {
		float xoffset = (getSmgr().getScreenWidth() / 2)
				- (spriteFrameOutsideZoom.getWidth() / 2);
		float yoffset = (getSmgr().getScreenHeight() / 2)
				- (spriteFrameOutsideZoom.getHeight() / 2);

		// Animate wanted sign
		spriteWantedSign.setBlendFunction(GL10.GL_SRC_ALPHA,
				GL10.GL_ONE_MINUS_SRC_ALPHA);
		spriteWantedSign.setAlpha(0);
		spriteWantedSign.setPosition(
				Tools.dipFloatToPixel(230 * tabletFactor),
				Tools.dipFloatToPixel(125 * tabletFactor));
		// Timeline: wait 2 s, then at the same time scale from 0.8 to 1 over 3 s with an elastic
		// ease and fade in over 2 s. The hammering sound plays as the fade starts, so it lines up
		// with the sign appearing.
		spriteWantedSign.registerEntityModifier(new SequenceEntityModifier(
				new DelayModifier(2f), new ParallelEntityModifier(
						new ScaleModifier(3f, 0.8f, 1f,
								EaseElasticOut.getInstance()),
						new FadeInModifier(2,
								new IEntityModifier.IEntityModifierListener() {
									@Override
									public
									void onModifierStarted(
											IModifier<IEntity> pModifier,
											IEntity pItem) {
										playSound("story_end_hammering");
									}

									@Override
									public
									void onModifierFinished(
											IModifier<IEntity> pModifier,
											IEntity pItem) {
									}
								}))));

		// The frame is attached before the sign so the sign draws above it.
		Entity layer = new Entity(xoffset, yoffset);
		layer.attachChild(spriteFrameOutsideZoom);
		layer.attachChild(spriteWantedSign);

		return layer;
	}

	/**
	 * Method that encapsulates credits text
	 * 
	 * @return (Entity) layer of credits
	 */
	private Entity getLayerCredits() {
		// Scroll speed in pixels per second; it sets the duration of the MoveYModifier below.
		float velocityCredits = 60.0f;

		Entity entity = new Entity();

		// First we create the rectangle that will be the black background of
		// credits
		final Rectangle rect = new Rectangle(0, 0, getSmgr()
				.getScreenWidth(), getSmgr().getScreenHeight());
		// The rectangle starts as fully transparent black, then its alpha rises from 0 to 0.8 over
		// 1 s, dimming the scene behind the credits.
		rect.setColor(0, 0, 0, 0);
		entity.attachChild(rect);
		rect.registerEntityModifier(new AlphaModifier(1, 0, 0.8f));

		// Then we create the text itself putting it on the bottom of the screen
		// (out of the screen) and making it move until it's on top of the
		// screen
		final Entity txtEntity = getCreditsText();
		txtEntity.setPosition(0, getSmgr().getScreenHeight());
		// Duration is distance over speed. With a 480 px screen and 1200 px of credits, the block
		// moves from y=480 to y=-1200 in 1680 / 60 = 28 s, so its last line leaves through the
		// top.
		txtEntity.registerEntityModifier(new MoveYModifier(
				(mCreditsHeight + getSmgr().getScreenHeight())
						/ velocityCredits, getSmgr().getScreenHeight(),
				-mCreditsHeight));
		entity.attachChild(txtEntity);

		return entity;
	}

	/**
	 * Auxiliar method for credits. Returns text to scroll according to strings
	 * XML file
	 * 
	 * @return (Entity) entity that contains text to scroll
	 */
	private Entity getCreditsText() {
		// The font comes from the scene manager's resources by key. Resetting the height here
		// keeps repeated calls from adding to a previous total.
		final Font mFont = (Font) getSmgr().getResource("FONT_GILLSANSC");
		mCreditsHeight = 0;
		final float paragraphPadding = Tools.dipToPixel(55f);

		// Attach block
		Entity entity = new Entity();

		final String[] creditsHeaders = getSmgr().getResources()
				.getStringArray(R.array.credits_headers);
		final String[] creditsBodies = getSmgr().getResources()
				.getStringArray(R.array.credits_bodies);

		// Headers and bodies are paired by index; entries past the shorter array are ignored.
		final int minNumByCategory = Math.min(creditsHeaders.length,
				creditsBodies.length);
		for (int i = 0; i < minNumByCategory; i++) {
			// Text headers
			if (!"".equals(creditsHeaders[i])) {
				// Right-aligns the header so it ends 10 dip left of the screen centre: x = centre
				// - text width - 10 dip.
				final Text txtHeader = new Text(
						(getSmgr().getScreenWidth() / 2)
								- mFont.getStringWidth(creditsHeaders[i])
								- Tools.dipToPixel(10f), mCreditsHeight,
						mFont, creditsHeaders[i]);
				txtHeader.setColor(0.6f, 0.6f, 0.6f);
				entity.attachChild(txtHeader);
			}

			// Text names. Adjust position according to headers
			if (!"".equals(creditsBodies[i])) {
				// Get larger line
				final String largeLine = Tools.getMaxLengthInArray(
						StringUtils.split(creditsBodies[i], '\n'));
				float xText;
				HorizontalAlign hAlign = HorizontalAlign.LEFT;
				// With no header the body is centred on the screen using CENTER alignment.
				// Otherwise it starts 10 dip right of the centre, left-aligned, opposite its
				// header.
				if ("".equals(creditsHeaders[i])) {
					xText = ((getSmgr().getScreenWidth() / 2) - (mFont
							.getStringWidth(largeLine) / 2));
					hAlign = HorizontalAlign.CENTER;
				} else {
					xText = (getSmgr().getScreenWidth() / 2)
							+ Tools.dipToPixel(10f);
				}
				final Text txtBody = new Text(xText, mCreditsHeight,
						mFont, creditsBodies[i], hAlign);
				entity.attachChild(txtBody);
				// Increment credits
				mCreditsHeight += (mFont.getLineHeight() * (StringUtils
						.countOccurrences(creditsBodies[i], '\n') + 1));
			}
			// Constant padding between paragraphs
			mCreditsHeight += paragraphPadding;
		}

		return entity;
	}

	/**
	 * Skips playback when creation of the music failed and left it null.
	 */
	private void playMusic(Music music) {
		if (music != null) {
			music.play();
		}
	}

	/**
	 * An unknown key, or a key whose sound is null, is ignored; soundsMap itself must already
	 * exist.
	 */
	public void playSound(String soundKey) {
		Sound sound = soundsMap.get(soundKey);
		if (sound != null) {
			sound.play();
		}
	}

	@Override
	public Boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled; for any other key the method returns null instead of true.
		Boolean processed = null;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finishStory();
			processed = true;
			break;
		}

		return processed;
	}

	@Override
	public Boolean onKeyUp(int keyCode, KeyEvent event) {
		return null;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void finishStory() {
		// The music and each sound are released before the scene is popped, so nothing keeps
		// playing after the cutscene.
		getSmgr().getMusicManager().release(endMusic);
		for (String key : soundsMap.keySet()) {
			getSmgr().getSoundManager().release(soundsMap.get(key));
		}

		// Pops this state through the loading scene and passes the game-completed result code.
		getSmgr().showLoadingScene(this, null, SceneManager.StateAction.POP, Constants.RESULT_GAME_COMPLETED);
	}

	private void unloadResources() {
		// The array is sized to the cache, so toArray fills it in place with the cached textures.
		ITexture[] texturesToUnload = new ITexture[this.mTexturesCache.size()];
		getSmgr().getEngine().getTextureManager()
				.unloadTextures(this.mTexturesCache.toArray(texturesToUnload));
	}

	@Override
	public void onPauseGame() {
		// Pauses only music that is actually playing.
		if (endMusic != null && endMusic.isPlaying()) {
			endMusic.pause();
		}
	}

	@Override
	public void onResumeGame() {
		if (endMusic != null) {
			// Resuming calls play again on the existing music object.
			playMusic(endMusic);
		}
	}

	@Override
	public void onDestroy() {
		// The scene is detached before its textures are unloaded.
		getSmgr().detachEntity(this);
		
		unloadResources();
	}
}
