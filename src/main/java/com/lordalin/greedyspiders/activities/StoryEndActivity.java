/*
 * Plays the story's ending as an AndEngine activity in landscape. It opens on a bar scene with an
 * animated band of bugs. After 10 seconds it hands over to an outside scene where a sign scales
 * and fades in with a hammering sound. At 18 seconds it lays scrolling credits over a darkening
 * rectangle. onLoadEngine sizes the camera to the display, onLoadResources builds every atlas,
 * sprite, font and sound that the layer builders later read, and onLoadComplete starts the music
 * and registers the timer that moves storyStep forward. The back key queues unloadAll, which frees
 * the textures listed in mTexturesLoaded.
 */
package com.lordalin.greedyspiders.activities;

import android.graphics.Color;
import android.graphics.Typeface;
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
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureBuilder;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.opengl.util.GLHelper;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.StringUtils;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.ease.EaseElasticOut;

public class StoryEndActivity extends BaseGameActivity {
	
	// ===========================================================
	// Constants
	// ===========================================================
	
	private static int CAMERA_WIDTH;
	private static int CAMERA_HEIGHT;
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	// Overall informations
	private float mSecondsElapsedAccumulator;
	/**
	 * Set in onLoadResources and started in onLoadComplete; if loading throws, it is left unset,
	 * because the exception is only printed.
	 */
	private Music endMusic;
	/**
	 * Maps a key to a loaded Sound; playSound looks entries up by the same key string.
	 */
	private HashMap<String, Sound> soundsMap;
	/**
	 * 0 means the bar scene is showing, 1 means the outside scene was requested, 2 means the
	 * credits are attached; the update handler only moves it forward, so each step fires once.
	 */
	private int storyStep = 0;
	
	// Camera
	private Camera mCamera;
	
	// Scene
	private Scene mScene;
	
	// Sprites
	private Sprite spriteFrameBar;
	/**
	 * Created once in onLoadResources and positioned and animated in getLayerFrameBar, so that
	 * method must run after resources are loaded.
	 */
	private AnimatedSprite spriteRedBug;
	private AnimatedSprite spriteBurgundyBug;
	private AnimatedSprite spriteYellowBug;
	private AnimatedSprite spriteBlueBug;
	private AnimatedSprite spritePurpleBug;
	private AnimatedSprite spriteBugGuitar;
	private AnimatedSprite spriteBugSinger;
	private AnimatedSprite spriteBugDrummer;
	/**
	 * Both come from the same atlas and are placed by getLayerOutsideWithWantedSign relative to
	 * this frame's width.
	 */
	private Sprite spriteFrameOutsideZoom;
	private Sprite spriteWantedSign;
	
	// Resources
	private ArrayList<ITexture> mTexturesLoaded;
	/**
	 * White body font used by getCreditsText for line heights and widths.
	 */
	private Font mCreditsFont;
	/**
	 * Gray header font; only its string widths are used for layout.
	 */
	private Font mHeaderFont;
	
	// Credits displayed
	private float mCreditsHeight;
	
	// ===========================================================
	// Methods for/from Super interface
	// ===========================================================
	
	@Override
	public Engine onLoadEngine() {
		// The camera covers the full display in pixels, so an 800x480 display gives an 800x480
		// camera, and the ratio policy keeps that aspect.
		Display display = getWindowManager().getDefaultDisplay();
		CAMERA_WIDTH = display.getWidth();
		CAMERA_HEIGHT = display.getHeight();
		
		// Must be set before onLoadResources creates any region, since it affects the regions
		// created after it.
		BitmapTextureAtlasTextureRegionFactory.setCreateTextureRegionBuffersManaged(true);
		mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		EngineOptions engineOpts = new EngineOptions(true, EngineOptions.ScreenOrientation.LANDSCAPE, new RatioResolutionPolicy(CAMERA_WIDTH, CAMERA_HEIGHT), mCamera).setNeedsMusic(true).setNeedsSound(true);
		engineOpts.getRenderOptions().disableExtensionVertexBufferObjects();
		// Touch events are delivered on the update thread, the same thread that runs the story
		// handler and unloadAll's runnable.
		engineOpts.getTouchOptions().enableRunOnUpdateThread();
		
		return new Engine(engineOpts);
	}
	
	@Override
	public void onLoadResources() {
		// Fonts
		BitmapTextureAtlas texHeaderFont = new BitmapTextureAtlas(512, 256, TextureOptions.BILINEAR);
		// Each font gets its own 512x256 atlas; both atlases are added to mTexturesLoaded so that
		// unloadAll frees them.
		mHeaderFont = new Font(texHeaderFont, Typeface.createFromAsset(this.getAssets(), "fonts/gillsansc.ttf"), Tools.dipFloatToPixel(22.0f), true, Color.GRAY);
		BitmapTextureAtlas texCreditsFont = new BitmapTextureAtlas(512, 256, TextureOptions.BILINEAR);
		mCreditsFont = new Font(texCreditsFont, Typeface.createFromAsset(this.getAssets(), "fonts/gillsansc.ttf"), Tools.dipFloatToPixel(22.0f), true, Color.WHITE);
		
		// Texture atlas
		BuildableBitmapTextureAtlas buildTexFrameBar = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(600)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(320)), TextureOptions.DEFAULT);
		// Sizes are rounded up with nextPowerOfTwo; for example, a pixel width of 900 becomes a
		// 1024-wide atlas. The band sprites drawn at 0.52 scale come from the only BILINEAR bitmap
		// atlas.
		BuildableBitmapTextureAtlas buildTexBugs = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(512)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(512)), TextureOptions.DEFAULT);
		BuildableBitmapTextureAtlas buildTexMusicalBugs = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(512)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(512)), TextureOptions.BILINEAR);
		BuildableBitmapTextureAtlas buildTexFrameOneZoom = new BuildableBitmapTextureAtlas(MathUtils.nextPowerOfTwo(Tools.dipToPixel(600)), MathUtils.nextPowerOfTwo(Tools.dipToPixel(512)), TextureOptions.DEFAULT);
		
		// Lists every texture passed to loadTextures below; a new atlas must be added both here
		// and there, or unloadAll will not free it.
		mTexturesLoaded = new ArrayList<ITexture>();
		mTexturesLoaded.add(buildTexFrameBar);
		mTexturesLoaded.add(buildTexBugs);
		mTexturesLoaded.add(buildTexMusicalBugs);
		mTexturesLoaded.add(buildTexFrameOneZoom);
		mTexturesLoaded.add(texHeaderFont);
		mTexturesLoaded.add(texCreditsFont);
		
		// Textures
		TextureRegion mTexRegFrameBar = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexFrameBar, this, R.drawable.story_bar);
		// The column count sets the number of frames: red, burgundy and yellow have 3, blue has 4
		// and purple has 2. The frame indices in getLayerFrameBar must stay below these counts.
		TiledTextureRegion mTexRegRedBug = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexBugs, this, R.drawable.story_red_bug, 3, 1);
		TiledTextureRegion mTexRegBurgundyBug = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexBugs, this, R.drawable.story_burgundy_bug, 3, 1);
		TiledTextureRegion mTexRegYellowBug = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexBugs, this, R.drawable.story_yellow_bug, 3, 1);
		TiledTextureRegion mTexRegBlueBug = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexBugs, this, R.drawable.story_blue_bug, 4, 1);
		TiledTextureRegion mTexRegPurpleBug = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexBugs, this, R.drawable.story_purple_bug, 2, 1);
		
		TiledTextureRegion mTexRegBugGuitar = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexMusicalBugs, this, R.drawable.story_bug_guitar, 4, 1);
		TiledTextureRegion mTexRegBugSinger = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexMusicalBugs, this, R.drawable.story_bug_singer, 3, 1);
		TiledTextureRegion mTexRegBugDrummer = BitmapTextureAtlasTextureRegionFactory.createTiledFromResource(buildTexMusicalBugs, this, R.drawable.story_bug_drummer, 3, 1);
		
		TextureRegion mTexRegFrameOutsideZoom = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexFrameOneZoom, this, R.drawable.story_outside_zoom);
		TextureRegion mTexRegWantedSign = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexFrameOneZoom, this, R.drawable.story_wanted);
		
		// Sprites
		spriteFrameBar = new Sprite(0, 0, mTexRegFrameBar){
			// Turns dithering on only while this sprite draws and off again afterwards, so the
			// sprites drawn after it are unaffected.
			@Override
			protected void onManagedDraw(GL10 pGL, Camera pCamera) {
				GLHelper.enableDither(pGL);
				super.onManagedDraw(pGL, pCamera);
				GLHelper.disableDither(pGL);
			}
		};
		spriteRedBug = new AnimatedSprite(0, 0, mTexRegRedBug);
		spriteBurgundyBug = new AnimatedSprite(0, 0, mTexRegBurgundyBug);
		spriteYellowBug = new AnimatedSprite(0, 0, mTexRegYellowBug);
		spriteBlueBug = new AnimatedSprite(0, 0, mTexRegBlueBug);
		spritePurpleBug = new AnimatedSprite(0, 0, mTexRegPurpleBug);
		
		spriteBugGuitar = new AnimatedSprite(0, 0, mTexRegBugGuitar);
		spriteBugSinger = new AnimatedSprite(0, 0, mTexRegBugSinger);
		spriteBugDrummer = new AnimatedSprite(0, 0, mTexRegBugDrummer);
		
		spriteFrameOutsideZoom = new Sprite(0, 0, mTexRegFrameOutsideZoom){
			// Same dither bracketing as the bar frame, applied to the outside background.
			@Override
			protected void onManagedDraw(GL10 pGL, Camera pCamera) {
				GLHelper.enableDither(pGL);
				super.onManagedDraw(pGL, pCamera);
				GLHelper.disableDither(pGL);
			}
		};
		spriteWantedSign = new Sprite(0, 0, mTexRegWantedSign);
		
		// Build atlases, load music and sounds
		MusicFactory.setAssetBasePath("mfx/");
		// Asset names below resolve under mfx/, for example mfx/music_end.ogg.
		SoundFactory.setAssetBasePath("mfx/");
		// Atlases must be built, packing their regions with zero padding, before loadTextures
		// uploads them. Any exception from building or from loading audio is printed, and loading
		// carries on.
		try {
			buildTexFrameBar.build(new BlackPawnTextureBuilder<>(0));
			buildTexBugs.build(new BlackPawnTextureBuilder<>(0));
			buildTexMusicalBugs.build(new BlackPawnTextureBuilder<>(0));
			buildTexFrameOneZoom.build(new BlackPawnTextureBuilder<>(0));
			
			// The music and sound managers exist because the engine options call setNeedsMusic and
			// setNeedsSound.
			endMusic = MusicFactory.createMusicFromAsset(this.mEngine.getMusicManager(), this, "music_end.ogg");
			
			soundsMap = new HashMap<String, Sound>();
			// The key matches the string that the sign's fade-in listener passes to playSound.
			soundsMap.put("story_end_hammering", SoundFactory.createSoundFromAsset(this.mEngine.getSoundManager(), this, "story_end_hammering.ogg"));
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Load resources
		this.getEngine().getTextureManager().loadTextures(buildTexFrameBar, buildTexBugs, buildTexMusicalBugs, buildTexFrameOneZoom, texHeaderFont, texCreditsFont);
		this.getEngine().getFontManager().loadFonts(mHeaderFont, mCreditsFont);
	}
	
	@Override
	public Scene onLoadScene() {
		mScene = new Scene();
		// The first scene holds only the bar layer; the other layers are built later, when the
		// timer reaches them.
		mScene.attachChild(getLayerFrameBar());
		
		return mScene;
	}
	
	@Override
	public void onLoadComplete() {
		playMusic(endMusic);
		
		// Storyline sequences
		this.mEngine.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void reset() { }
			
			@Override
			public void onUpdate(float pSecondsElapsed) {
				// Sums frame times since registration; at 60 updates per second, about 600 updates
				// pass before the 10-second mark.
				StoryEndActivity.this.mSecondsElapsedAccumulator += pSecondsElapsed;
				// The outside layer is built at this moment, so the sign's 2-second delay counts
				// from here. Setting storyStep to 1 stops this branch from running on later
				// frames.
				if (StoryEndActivity.this.mSecondsElapsedAccumulator>10 && StoryEndActivity.this.storyStep == 0){
					FadeTransition.makeSolidTransition(StoryEndActivity.this.mEngine, 0.3f, StoryEndActivity.this.mScene, getLayerOutsideWithWantedSign(), Color.BLACK, null);
					StoryEndActivity.this.storyStep = 1;
				}else if (StoryEndActivity.this.mSecondsElapsedAccumulator>18 && StoryEndActivity.this.storyStep == 1){
					StoryEndActivity.this.mScene.attachChild(getLayerCredits());
					StoryEndActivity.this.storyStep = 2;
				}
			}
		});
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	private Entity getLayerFrameBar() {
		Entity layer = new Entity();
		// CAMERA_WIDTH / 2 is integer division before the float subtraction; with an 800-wide
		// camera and a 600-wide frame, xoffset is 100.
		float xoffset = CAMERA_WIDTH / 2 - spriteFrameBar.getWidth() / 2;
		
		spriteFrameBar.setPosition(xoffset, 0);
		
		// The band is drawn at 0.52 scale. Every bug position adds xoffset, so the bugs move with
		// the centered frame.
		spriteBugDrummer.setScale(0.52f);
		spriteBugDrummer.setPosition(Tools.dipToPixel(185) + xoffset, Tools.dipToPixel(69));
		// The durations and frame arrays have equal lengths, and -1 loops forever; six frames of
		// 250 ms give a 1.5 s drummer cycle.
		spriteBugDrummer.animate(new long[]{250, 250, 250, 250, 250, 250}, new int[]{0, 1, 0, 1, 2, 1}, -1);
		spriteBugGuitar.setScale(0.52f);
		spriteBugGuitar.setPosition(Tools.dipToPixel(300) + xoffset, Tools.dipToPixel(65));
		// Sixteen frames of 150 ms give a 2.4 s cycle: four bars of frames 0/1, then four of
		// frames 3/2.
		spriteBugGuitar.animate(new long[]{150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150, 150}, new int[]{0, 1, 0, 1, 0, 1, 0, 1, 3, 2, 3, 2, 3, 2, 3, 2}, -1);
		spriteBugSinger.setScale(0.52f);
		spriteBugSinger.setPosition(Tools.dipToPixel(233) + xoffset, Tools.dipToPixel(48));
		spriteBugSinger.animate(new long[]{300, 300, 300, 300, 500}, new int[]{0, 1, 0, 1, 2}, -1);
		spriteYellowBug.setPosition(Tools.dipToPixel(265) + xoffset, Tools.dipToPixel(145));
		spriteYellowBug.animate(new long[]{320, 150, 320, 150}, new int[]{0, 1, 2, 1}, -1);
		spriteBlueBug.setPosition(Tools.dipToPixel(80) + xoffset, Tools.dipToPixel(165));
		// The cycle is six 300 ms frames, then 200 + 2500 + 200 ms on frames 2, 3 and 2, for 4.7 s
		// in total.
		spriteBlueBug.animate(new long[]{300, 300, 300, 300, 300, 300, 200, 2500, 200}, new int[]{0, 1, 0, 1, 0, 1, 2, 3, 2}, -1);
		spriteRedBug.setPosition(Tools.dipToPixel(150) + xoffset, Tools.dipToPixel(173));
		spriteRedBug.animate(new long[]{300, 150, 300, 150}, new int[]{0, 1, 2, 1}, -1);
		spritePurpleBug.setPosition(Tools.dipToPixel(295) + xoffset, Tools.dipToPixel(160));
		// Cycles the purple bug's two tiles, each shown for 1000 ms.
		spritePurpleBug.animate(1000);
		spriteBurgundyBug.setPosition(Tools.dipToPixel(227) + xoffset, Tools.dipToPixel(175));
		spriteBurgundyBug.animate(new long[]{300, 100, 300, 100}, new int[]{0, 1, 2, 1}, -1);
		
		// Attach order is draw order, so the frame goes first and every bug draws over it.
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
		Entity layer = new Entity();
		float xoffset = CAMERA_WIDTH / 2 - spriteFrameOutsideZoom.getWidth() / 2;
		
		spriteFrameOutsideZoom.setPosition(xoffset, 0);
		// Alpha blending lets setAlpha(0) hide the sign until the FadeInModifier raises its alpha.
		spriteWantedSign.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		spriteWantedSign.setAlpha(0);
		spriteWantedSign.setPosition(Tools.dipToPixel(153) + xoffset, Tools.dipToPixel(100));
		// Waits 2 s, then runs two modifiers in parallel: a scale from 0.8 to 1.0 over 3 s with
		// elastic easing, and a 2 s fade-in. The listener plays the hammering sound when the fade
		// starts.
		spriteWantedSign.registerEntityModifier(new SequenceEntityModifier(
				new DelayModifier(2.0f),
				new ParallelEntityModifier(
						new ScaleModifier(3.0f, 0.8f, 1.0f, EaseElasticOut.getInstance()),
						new FadeInModifier(2.0f, new IEntityModifier.IEntityModifierListener() {
							@Override
							public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
								playSound("story_end_hammering");
							}
							@Override public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) { }
						})
				)
		));
		
		layer.attachChild(spriteFrameOutsideZoom);
		layer.attachChild(spriteWantedSign);
		
		return layer;
	}
	
	private Entity getLayerCredits() {
		// Scroll speed in pixels per second.
		float velocityCredits = 60;
		Entity entity = new Entity();
		
		// Dark background fading in
		Rectangle rect = new Rectangle(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		// Starts as fully transparent black; the AlphaModifier raises it to 0.8 over 1 second.
		rect.setColor(0, 0, 0, 0);
		entity.attachChild(rect);
		rect.registerEntityModifier(new AlphaModifier(1, 0f, 0.8f));
		
		// Scrolling text
		Entity txtEntity = this.getCreditsText();
		// getCreditsText sets mCreditsHeight, so it must run before the MoveYModifier reads that
		// value. The duration is distance divided by speed: with 1200 px of credits and a 480 px
		// screen, (1200+480)/60 = 28 s, ending with the last line just above the top.
		txtEntity.setPosition(0, CAMERA_HEIGHT);
		txtEntity.registerEntityModifier(new MoveYModifier((mCreditsHeight + CAMERA_HEIGHT) / velocityCredits, CAMERA_HEIGHT, (-mCreditsHeight)));
		entity.attachChild(txtEntity);
		
		return entity;
	}
	
	private Entity getCreditsText() {
		// Reset because each call rebuilds the credits; within the loop it holds the y of the next
		// paragraph.
		mCreditsHeight = 0;
		float paragraphPadding = Tools.dipToPixel(55);
		Entity entity = new Entity();
		
		Text txtHeader = null;
		Text txtBody = null;
		
		String[] headers = getResources().getStringArray(R.array.credits_headers);
		String[] bodies = getResources().getStringArray(R.array.credits_bodies);
		
		// Headers and bodies are paired by index; extra entries in the longer array are ignored.
		int min = Math.min(headers.length, bodies.length);
		for (int i=0; i<min; i++) {
			if (!"".equals(headers[i])) {
				// Right-aligns the header so that it ends 10 dip-scaled units left of the screen
				// center.
				txtHeader = new Text(CAMERA_WIDTH / 2 - mHeaderFont.getStringWidth(headers[i]) - Tools.dipToPixel(10), mCreditsHeight, mHeaderFont, headers[i]);
				entity.attachChild(txtHeader);
			}
			if (!"".equals(bodies[i])) {
				// The widest line gives the block width used for centering.
				String largeLine = Tools.getMaxLengthInArray(StringUtils.split(bodies[i], '\n'));
				HorizontalAlign hAlign = HorizontalAlign.LEFT;
				float xText;
				// A body without a header is centered as a block with centered lines; otherwise it
				// starts just right of center and is left-aligned.
				if ("".equals(headers[i])) {
					xText = CAMERA_WIDTH / 2 - mCreditsFont.getStringWidth(largeLine) / 2;
					hAlign = HorizontalAlign.CENTER;
				} else {
					xText = CAMERA_WIDTH / 2 + Tools.dipToPixel(10);
				}
				txtBody = new Text(xText, mCreditsHeight, mCreditsFont, bodies[i], hAlign);
				entity.attachChild(txtBody);
				
				// Adds one line height per line; the body "A\nB\nC" has two newlines and adds
				// three line heights.
				mCreditsHeight += mCreditsFont.getLineHeight() * (StringUtils.countOccurrences(bodies[i], '\n') + 1);
			}
			// Padding is added after each pair, even when both its header and body are empty.
			mCreditsHeight += paragraphPadding;
		}
		
		return entity;
	}
	
	private void playMusic(Music music) {
		music.play();
	}
	
	public void playSound(String soundKey) {
		// A key that is not in soundsMap makes get return null, and the play call then throws
		// NullPointerException.
		soundsMap.get(soundKey).play();
	}
	
	private void unloadAll() {
		// Queued on the scene so that detaching and unloading run during its update, not in the
		// key handler.
		mScene.postRunnable(new Runnable() {
			@Override
			public void run() {
				mScene.detachChildren();
				
				// Textures
				ITexture[] texturesToUnload = new ITexture[mTexturesLoaded.size()];
				mEngine.getTextureManager().unloadTextures(mTexturesLoaded.toArray(texturesToUnload));
				mEngine.getFontManager().clear();
				texturesToUnload = null;
			}
		});
	}
	
	// ===========================================================
	// Override methods
	// ===========================================================
	
	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pEvent) {
		// Unloading is only queued, and the key event still goes to super, so the default back
		// handling follows.
		if(pKeyCode == KeyEvent.KEYCODE_BACK) {
			this.unloadAll();
		}
		return super.onKeyDown(pKeyCode, pEvent);
	}
	
	@Override
	protected void onResume() {
		Tools.checkContext();
		super.onResume();
	}
}
