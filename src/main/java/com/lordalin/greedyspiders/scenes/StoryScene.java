package com.lordalin.greedyspiders.scenes;

import android.graphics.Color;
import android.view.KeyEvent;

import com.lordalin.greedyspiders.andengine.FadeTransition;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.andengine.SceneState;
import com.lordalin.greedyspiders.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.handler.IUpdateHandler;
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
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePack;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackLoader;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackerSource;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.opengl.util.GLHelper;
import org.anddev.andengine.util.Callback;
import org.anddev.andengine.util.modifier.ease.EaseElasticInOut;
import org.anddev.andengine.util.modifier.ease.EaseElasticOut;
import org.anddev.andengine.util.modifier.ease.EaseExponentialIn;

/**
 * Class that implements the initial story of the game
 *
 * @see SceneState
 */
public class StoryScene extends SceneState {

    /** Cached textures variable */
    private ArrayList<ITexture> mTexturesCache;

    /** Accumulator for add time elapsed among the engine cycles */
    private float mSecondsElapsedAccumulator;
    
    /**  Indicates the step that has completed the story, so it is possible to control
     * the order of transition to move from one image to another. */
    private int storyStep = 0;
    
    /** Level number to load after the story, or null to go back */
    private Integer mLevelNumber = null;
    
    /** Holds the instances of the sounds */
    private HashMap<String,Sound> soundsMap;
    
    /** Holds an instance of the theme music */
    private Music themeMusic;
    
    /** Holds an instance of the ambient music */
    private Music ambientMusic;
    
    /** Set once the story has finished, so a later tap, key or step does not finish it again */
    private boolean mFinished = false;
    
    /** Tracks that onPauseGame paused, and so onResumeGame plays again */
    private boolean themePausedByGame;
    private boolean ambientPausedByGame;
    
    /** Holds the value of the tablet factor */
    private float tabletFactor;
    
    /** Holds the outside frame sprite */
    private Sprite spriteFrameOutside;
    
    /** Level frame sprite */
    private Sprite spriteFrameBar;

    /** Level frame zoom sprite */
    private Sprite spriteFrameBarZoom;
    
    /** Holds the outside frame zoom sprite */
    private Sprite spriteFrameOutsideZoom;
    
    /** Holds the clounds sprite */
    private Sprite spriteClouds;
    
    /** Holds the bugs outside sprite */
    private Sprite spriteBugsOutside;
    
    /** Holds the bubble with music icon */
    private Sprite spriteMusicBubble;
    
    /** Holds the paper sign that says 'Bugs' */
    private Sprite spritePaperSign;
    
    /** Red bug animated sprite face to face */
    private AnimatedSprite spriteRedBug;
    
    /** Burgundy bug animated sprite face to face */
    private AnimatedSprite spriteBurgundyBug;
    
    /** Yellow bug animated sprite face to face */
    private AnimatedSprite spriteYellowBug;
    
    /** Blue bug animated sprite face to face */
    private AnimatedSprite spriteBlueBug;
    
    /** Purple bug animated sprite face to face */
    private AnimatedSprite spritePurpleBug;
    
    /** Guitar spider animated sprite face to face */
    private AnimatedSprite spriteSpiderGuitar;
    
    /** Singer spider animated sprite face to face */
    private AnimatedSprite spriteSpiderSinger;
    
    /** Drummer spider animated sprite face to face */
    private AnimatedSprite spriteSpiderDrummer;
    
    /** Holds the spider bubble with music icon */
    private Sprite spriteSpiderBubble;
    
    /** Holds the ouch bubble */
    private Sprite spriteOuchBubble;
    
    /** Holds the spider web image */
    private Sprite spriteSpiderWeb;
    
    /** Holds the hungry sprite */
    private Sprite spriteHungryBubble;
    
    /** Holds the crash image sprite */
    private Sprite spriteCrash;
    
    /** Holds the title sprite */
    private Sprite spriteTitle;
    
    
    /**
     * Standard constructor of StoryScene class
     *
     * @param pSceneManager instance to the SceneManager
     */
    public StoryScene(SceneManager pSceneManager) {
        super(pSceneManager);
    }
    
    /**
     * Constructor of StoryScene with level number parameter
     *
     * @param pSceneManager instance to the SceneManager
     * @param pLevelNumber level number to load
     */
    public StoryScene(SceneManager pSceneManager, int pLevelNumber) {
        super(pSceneManager);
        mLevelNumber = pLevelNumber;
    }

    @Override
    public void onLoadResources() {
    	// This factor scales every dip coordinate and offset used by the story.
    	tabletFactor = 0.8888889f;
    	
    	/** Assets loading part */
    	TexturePack tpOutside = null;
    	TexturePack tpOutsideZoom = null;
    	TexturePack tpInside = null;
    	TexturePack tpInsideZoom = null;
    	TexturePack tpBugs = null;
    	TexturePack tpSpiders = null;
    	TexturePack tpGameTitle = null;
    	
    	try {
			tpOutside = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(getSmgr(), "cfg_story_outside.xml");
	    	tpOutsideZoom = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(getSmgr(), "cfg_story_outside_zoom.xml");
	    	tpInside = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(getSmgr(), "cfg_story_inside.xml");
	    	tpInsideZoom = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(getSmgr(), "cfg_story_inside_zoom.xml");
	    	tpBugs = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(getSmgr(), "cfg_story_bugs.xml");
	    	tpSpiders = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(getSmgr(), "cfg_story_spiders.xml");
	    	tpGameTitle = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(getSmgr(), "cfg_gs_title.xml");
		} catch (TexturePackParseException e) {
			e.printStackTrace();
		}

		ITexture texOutside = tpOutside.getTexture();
		TexturePackTextureRegionLibrary tpOutsideLib = tpOutside.getTexturePackTextureRegionLibrary();
		
		ITexture texOutsideZoom = tpOutsideZoom.getTexture();
		TexturePackTextureRegionLibrary tpOutsideZoomLib = tpOutsideZoom.getTexturePackTextureRegionLibrary();
		
		ITexture texInside = tpInside.getTexture();
		TexturePackTextureRegionLibrary tpInsideLib = tpInside.getTexturePackTextureRegionLibrary();
		
		ITexture texInsideZoom = tpInsideZoom.getTexture();
		TexturePackTextureRegionLibrary tpInsideZoomLib = tpInsideZoom.getTexturePackTextureRegionLibrary();
		
		ITexture texBugs = tpBugs.getTexture();
		TexturePackTextureRegionLibrary tpBugsLib = tpBugs.getTexturePackTextureRegionLibrary();
		
		ITexture texSpiders = tpSpiders.getTexture();
		TexturePackTextureRegionLibrary tpSpidersLib = tpSpiders.getTexturePackTextureRegionLibrary();
		
		ITexture texGameTitle = tpGameTitle.getTexture();
		TexturePackTextureRegionLibrary tpGameTitleLib = tpGameTitle.getTexturePackTextureRegionLibrary();
		
		/** Load the outside texture regions */
		TextureRegion mTexRegFrameOutside = tpOutsideLib.get("bar_outside.png");
		TextureRegion mTexRegClouds = tpOutsideLib.get("clouds.png");
		TextureRegion mTexRegBugsOutside = tpOutsideLib.get("bugs.png");
		TextureRegion mTexRegMusicBubble = tpOutsideLib.get("bubble_music.png");
		
		/** Load the outside zoom texture regions */
		TextureRegion mTexRegFrameOutsideZoom = tpOutsideZoomLib.get("bar_outside_zoom.png");
		TextureRegion mTexRegPaperSign = tpOutsideZoomLib.get("bugs_tape.png");
		
		/** Load the inside texture regions */
		TextureRegion mTexRegFrameBar = tpInsideLib.get("bar_inside.png");
		
		/** Load the inside zoom texture regions */
		TextureRegion mTexRegFrameBarZoom = tpInsideZoomLib.get("bar_inside_zoom.png");
		TextureRegion mTexRegHungryBubble = tpInsideZoomLib.get("bubble_plan.png");
		
		/** Load the bugs texture regions */
		TiledTextureRegion mTexRegRedBug = new TiledTextureRegion(tpBugsLib.get("bug_red.png"),3,1);
		TiledTextureRegion mTexRegBurgundyBug = new TiledTextureRegion(tpBugsLib.get("bug_burgundy.png"),3,1);
		TiledTextureRegion mTexRegYellowBug = new TiledTextureRegion(tpBugsLib.get("bug_yellow.png"),3,1);
		TiledTextureRegion mTexRegBlueBug = new TiledTextureRegion(tpBugsLib.get("bug_blue.png"),4,1);
		TiledTextureRegion mTexRegPurpleBug = new TiledTextureRegion(tpBugsLib.get("bug_purple.png"),2,1);
		
		/** Load the spiders texture regions */
		TiledTextureRegion mTexRegSpiderGuitar = new TiledTextureRegion(tpSpidersLib.get("spider_guitar.png"),3,1);
		TiledTextureRegion mTexRegSpiderSinger = new TiledTextureRegion(tpSpidersLib.get("spider_singer.png"),3,1);
		TiledTextureRegion mTexRegSpiderDrummer = new TiledTextureRegion(tpSpidersLib.get("spider_drummer.png"),3,1);
		TextureRegion mTexRegSpiderWeb = tpInsideLib.get("spider_web.png");
		TextureRegion mTexRegSpiderBubble = tpInsideLib.get("bubble_spider.png");
		TextureRegion mTexRegOuchBubble = tpInsideLib.get("bubble_ups.png");
		TextureRegion mTexRegCrash = tpInsideLib.get("crash.png");
		
		/** Load the title texture region */
		TextureRegion mTexRegTitle = tpGameTitleLib.get("greedyspiders.png");

        /** Outside layer */
        spriteFrameOutside = new Sprite(0, 0, mTexRegFrameOutside ) {
            @Override
            protected void onInitDraw(GL10 pGL) {
                super.onInitDraw(pGL);
                // Dithering is turned on when this background frame is drawn.
                GLHelper.enableDither(pGL);
            }
        };
        // The clouds start 40 dip x tabletFactor above the top of the layer.
        spriteClouds = new Sprite(0, Tools.dipFloatToPixel(-40 * tabletFactor), mTexRegClouds);
        spriteBugsOutside = new Sprite(0, 0, mTexRegBugsOutside);
        spriteMusicBubble = new Sprite(0, 0, mTexRegMusicBubble);
        
        /** Outside zoom layer */
        spriteFrameOutsideZoom = new Sprite(0, 0, mTexRegFrameOutsideZoom);
        spritePaperSign = new Sprite(0, 0, mTexRegPaperSign);
        
        /** Inside layer */
        spriteFrameBar = new Sprite(0, 0, mTexRegFrameBar );
        spriteRedBug = new AnimatedSprite(0, 0, mTexRegRedBug );
        spriteBurgundyBug = new AnimatedSprite(0, 0, mTexRegBurgundyBug );
        spriteYellowBug = new AnimatedSprite(0, 0, mTexRegYellowBug );
        spriteBlueBug = new AnimatedSprite(0, 0, mTexRegBlueBug );
        spritePurpleBug = new AnimatedSprite(0, 0, mTexRegPurpleBug );
        
        /** Inside Zoom layer */
        spriteFrameBarZoom = new Sprite(0, 0, mTexRegFrameBarZoom );
        spriteSpiderGuitar = new AnimatedSprite(0, 0, mTexRegSpiderGuitar);
        spriteSpiderSinger = new AnimatedSprite(0, 0, mTexRegSpiderSinger);
        spriteSpiderDrummer = new AnimatedSprite(0, 0, mTexRegSpiderDrummer);
        spriteHungryBubble = new Sprite(0, 0, mTexRegHungryBubble);
        spriteSpiderWeb = new Sprite(0, 0, mTexRegSpiderWeb);
        spriteSpiderBubble = new Sprite(0, 0, mTexRegSpiderBubble);
        spriteOuchBubble = new Sprite(0, 0, mTexRegOuchBubble);
        spriteCrash = new Sprite(0, 0, mTexRegCrash);
        
        /** Title layer */
        spriteTitle = new Sprite(0, 0, mTexRegTitle);

        // Standard alpha blending is needed for the alpha fades on this bubble to show as
        // translucency.
        spriteHungryBubble.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        
        /** Load audio resources */
        MusicFactory.setAssetBasePath("mfx/");
        SoundFactory.setAssetBasePath("mfx/");

        /** Load Music and Sound tracks */
        try {
			themeMusic = MusicFactory.createMusicFromAsset(getSmgr().getEngine().getMusicManager(), getSmgr(), "music_theme.ogg");
			ambientMusic = MusicFactory.createMusicFromAsset(getSmgr().getEngine().getMusicManager(), getSmgr(), "ambient_night.ogg");
			// Sounds are stored under their asset names, without the extension, which are the keys
			// passed to playSound.
			soundsMap = new HashMap<String,Sound>();
			soundsMap.put("story_short_circuit", SoundFactory.createSoundFromAsset(getSmgr().getEngine().getSoundManager(), getSmgr(), "story_short_circuit.ogg"));
			soundsMap.put("story_bugs_tape", SoundFactory.createSoundFromAsset(getSmgr().getEngine().getSoundManager(), getSmgr(), "story_bugs_tape.ogg"));
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		/** Cache the textures */
		mTexturesCache = new ArrayList<ITexture>();
		// Every texture loaded below is also listed here, so that unloadResources frees the same
		// set.
		mTexturesCache.add(texOutside);
		mTexturesCache.add(texOutsideZoom);
		mTexturesCache.add(texInside);
		mTexturesCache.add(texInsideZoom);
		mTexturesCache.add(texBugs);
		mTexturesCache.add(texSpiders);
		mTexturesCache.add(texGameTitle);
                
        // All seven packs are handed to the texture manager in a single call.
        getSmgr().getEngine().getTextureManager().loadTextures(texOutside, texOutsideZoom, texInside,
        		texInsideZoom, texBugs, texSpiders, texGameTitle);
    }

    @Override
    public void onLoad() {
    	/** Start story action */
    	startStory();
    }
    
    
    /**
     * Registers the update handler that plays the story step by step.
     */
    public void startStory() {
    	/** Register the triggers to start animation by steps */
    	registerUpdateHandler(new IUpdateHandler() {
    		
            public void onUpdate(float pSecondsElapsed) {
            	// The time is counted from the moment the handler is registered in onLoad and is
            	// never reset; the thresholds below are seconds on that clock.
            	mSecondsElapsedAccumulator += pSecondsElapsed;
            	
            	// Each branch tests both the elapsed time and the current step, so every step
            	// fires exactly once and in order. At most one step runs per frame, so after a
            	// long frame the following steps fire on the next frames instead of being skipped.
            	if(mSecondsElapsedAccumulator > 1.0f && storyStep == 0) { /** Create the outside layer with covered bug */
            		getLayerOutside();
                    playMusic(themeMusic, 0.2f);
                    playMusic(ambientMusic);
            		storyStep = 1;
            	} else if(mSecondsElapsedAccumulator > 7.0f && storyStep == 1) { /** Cross effect between images of the outside with and without covered bug */
            		// A music track stays null if loading it threw, so every use of it is guarded.
            		if(themeMusic != null) {
            			themeMusic.setVolume(0.55f);
            		}
            		FadeTransition.makeSolidTransition(
                    		getSmgr().getEngine(),
                            0.3f, 
                            StoryScene.this, 
                            getLayerOutsideWithBugsSign(), 
                            Color.BLACK, null);
            		storyStep = 2;
            	} else if(mSecondsElapsedAccumulator > 12.50 && storyStep == 2) { /** Show inside bars with the bugs walking */
            		if(ambientMusic != null) {
            			ambientMusic.pause();
            		}
            		if(themeMusic != null) {
            			themeMusic.setVolume(1);
            		}
            		
            		FadeTransition.makeSolidTransition(
                    		getSmgr().getEngine(),
                            0.3f, 
                            StoryScene.this, 
                            getLayerFrameBar(), 
                            Color.BLACK, new Callback<Void>() {
            							@Override
            							public void onCallback(Void pCallbackValue) {
            								// This runs only after the transition has finished,
            								// and it positions and starts the animations of the
            								// sprites in the new layer.
            								getLayerFrameBarCallback();
            							}
                            		}
                    	);
            		storyStep = 3;
            	} else if(mSecondsElapsedAccumulator > 17.50 && storyStep == 3) { /** Pan and zoom */
            		FadeTransition.makeSolidTransition(
                    		getSmgr().getEngine(),
                            0.3f, 
                            StoryScene.this, 
                            getLayerFrameBarZoom(), 
                            Color.BLACK, new Callback<Void>() {
            							@Override
            							public void onCallback(Void pCallbackValue) {
            								getLayerFrameBarZoomCallback();
            							}
                            		}
                    	);
            		storyStep = 4;
            	} else if(mSecondsElapsedAccumulator > 25.50 && storyStep == 4) { /** Inside bars with the bugs walking */
            		FadeTransition.makeSolidTransition(
                    		getSmgr().getEngine(),
                            0.3f, 
                            StoryScene.this, 
                            getLayerFrameBar(), 
                            Color.BLACK, new Callback<Void>() {
            							@Override
            							public void onCallback(Void pCallbackValue) {
            								getLayerFrameBarCallback();
            							}
                            		}
                    	);
            		// This reuses the wide bar layer, and its callback sets the spiders back to
            		// scale 0.52.
            		storyStep = 5;
            	} else if(mSecondsElapsedAccumulator > 28.00 && storyStep == 5) { /** Show bubbles with the bugs in face to face position */
            		showBugsBubbles();
            		storyStep = 6;
            	} else if(mSecondsElapsedAccumulator > 31.50 && storyStep == 6) { /** Show spider web */
            		showSpiderWeb();
            		storyStep = 7;
            	} else if(mSecondsElapsedAccumulator > 32.21 && storyStep == 7) { /** Short-circuit sound and blinking lights */
            		playSound("story_short_circuit");
            		blinkLights();
            		storyStep = 8;
            	} else if(mSecondsElapsedAccumulator > 34.00 && storyStep == 8) { /** Show crash*/
            		if(themeMusic != null) {
            			themeMusic.stop();
            		}
            		showCrash();
            		storyStep = 9;
            	} else if(mSecondsElapsedAccumulator > 34.60 && storyStep == 9) { /** Cross effect between images of the outside with and without covered spiders */
            		// This starts the ambient track again after it was paused at step 2.
            		playMusic(ambientMusic);
            		if(themeMusic != null) {
            			themeMusic.setVolume(0.55f);
            		}
            		FadeTransition.makeSolidTransition(
                    		getSmgr().getEngine(),
                            0.3f, 
                            StoryScene.this, 
                            getLayerOutsideWithSpidersSign(), 
                            Color.BLACK, null);
            		storyStep = 10;
            	} else if(mSecondsElapsedAccumulator > 36.40 && storyStep == 10) { /** Play the bugs tape sound */
					playSound("story_bugs_tape");
            		storyStep = 11;
            	} else if(mSecondsElapsedAccumulator > 38.00 && storyStep == 11) { /** Raise the theme music and lower the ambient music */
            		if(themeMusic != null) {
            			themeMusic.setVolume(1);
            		}
            		if(ambientMusic != null) {
            			ambientMusic.setVolume(0.15f);
            		}
            		storyStep = 12;
            	} else if(mSecondsElapsedAccumulator > 39.50 && storyStep == 12) { /** Final outside bar with the game title */
            		FadeTransition.makeSolidTransition(
                    		getSmgr().getEngine(),
                            0.3f, 
                            StoryScene.this, 
                            getLayerFinalOutside(), 
                            Color.BLACK, new Callback<Void>() {
        							@Override
        							public void onCallback(Void pCallbackValue) {
        								getLayerFinalOutsideCallback();
        							}
                            		}
                    	);
            		storyStep = 13;
            	} else if(mSecondsElapsedAccumulator > 49.00 && storyStep == 13) { /** Finish the story */
            		finishStory();
            		// Step 14 matches no branch, so from here on the handler only keeps adding up
            		// time.
            		storyStep = 14;
            	}
            }
            
            // Time and step live in the scene's fields, so there is nothing to reset here.
            public void reset() {
            }
        });
    }
    
    /**
     * Create the outside layer. Here the bugs are outside and no spider is visible.
     */
    private void getLayerOutside() {
        // The layer is centered on the screen. When the frame is wider than the screen the offset
        // turns negative and both sides are cropped evenly; a 960 px frame on an 800 px screen
        // gives -80.
        float xoffset = getSmgr().getScreenWidth()/2 - spriteFrameOutside.getWidth()/2;
        float yoffset = getSmgr().getScreenHeight()/2 - spriteFrameOutside.getHeight()/2;

        // Every dip coordinate is multiplied by tabletFactor before it is converted to pixels; for
        // example 360 x 0.8888889 = 320 dip and 225 x 0.8888889 = 200 dip.
        spriteBugsOutside.setPosition(Tools.dipFloatToPixel(360*tabletFactor), Tools.dipFloatToPixel(225*tabletFactor));
        // Alpha starts at 0, and the bubble fades in over 0.5 s after a 3 s delay.
        spriteMusicBubble.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        spriteMusicBubble.setAlpha(0f);
        spriteMusicBubble.setPosition(Tools.dipFloatToPixel(382*tabletFactor), Tools.dipFloatToPixel(176*tabletFactor));
        
        // The clouds are a child of the layer, so this 15 s slide from 100 dip x tabletFactor to 0
        // is measured relative to the layer.
        spriteClouds.registerEntityModifier(new MoveXModifier(15f, Tools.dipFloatToPixel(100*tabletFactor), 0));
        
        spriteMusicBubble.registerEntityModifier(
    		new SequenceEntityModifier(
				new DelayModifier(3),
				new FadeInModifier(0.5f)
			)
    	);
        
        // These sprites are shared between several layers; the parent is cleared so the same
        // instance can be attached to the new layer entity built below.
        spriteFrameOutside.setParent(null);
        spriteClouds.setParent(null);
        spriteBugsOutside.setParent(null);
        spriteMusicBubble.setParent(null);
        
        Entity layerFrameOutside = new Entity(xoffset, yoffset);
        layerFrameOutside.attachChild(spriteFrameOutside);
        layerFrameOutside.attachChild(spriteClouds);
        layerFrameOutside.attachChild(spriteBugsOutside);
        layerFrameOutside.attachChild(spriteMusicBubble);
        
        this.attachChild(layerFrameOutside);
    }
    
    
    /**
     * Get and setup the layer of the outside with the bugs sign. Here the bugs
     * are not walking.
     * 
     * @return	Entity container with the layer sprite
     */
    private Entity getLayerOutsideWithBugsSign() {
        float xoffset = getSmgr().getScreenWidth()/2 - spriteFrameOutsideZoom.getWidth()/2;
        float yoffset = getSmgr().getScreenHeight()/2 - spriteFrameOutsideZoom.getHeight()/2;

        spritePaperSign.setPosition(Tools.dipFloatToPixel(244*tabletFactor), Tools.dipFloatToPixel(195*tabletFactor));
        
        spriteFrameOutsideZoom.setParent(null);
        spritePaperSign.setParent(null);
        
        Entity layerOutsideZoom = new Entity(xoffset, yoffset);
        layerOutsideZoom.attachChild(spriteFrameOutsideZoom);
        layerOutsideZoom.attachChild(spritePaperSign);
    	
		return layerOutsideZoom;
	}
    
    
    /**
     * Create the inside layer with the spiders and the bugs.
     */
    private Entity getLayerFrameBar() {
        float xoffset = getSmgr().getScreenWidth()/2 - spriteFrameBar.getWidth()/2;
        float yoffset = getSmgr().getScreenHeight()/2 - spriteFrameBar.getHeight()/2;
        
        spriteFrameBar.setParent(null);
        spriteSpiderGuitar.setParent(null);
        spriteSpiderDrummer.setParent(null);
        spriteSpiderSinger.setParent(null);
        spriteYellowBug.setParent(null);
        spriteBlueBug.setParent(null);
        spriteRedBug.setParent(null);
        spritePurpleBug.setParent(null);
        spriteBurgundyBug.setParent(null);
        
        Entity layerFrameBar = new Entity(xoffset, yoffset);
        layerFrameBar.attachChild(spriteFrameBar);
        layerFrameBar.attachChild(spriteSpiderGuitar);
        layerFrameBar.attachChild(spriteSpiderDrummer);
        layerFrameBar.attachChild(spriteSpiderSinger);
        layerFrameBar.attachChild(spriteYellowBug);
        layerFrameBar.attachChild(spriteBlueBug);
        layerFrameBar.attachChild(spriteRedBug);
        layerFrameBar.attachChild(spritePurpleBug);
        layerFrameBar.attachChild(spriteBurgundyBug);
        
        return layerFrameBar;
    }
    
    /**
     * Callback to populate and setup all the elements after transition is done.
     */
    private void getLayerFrameBarCallback() {
        /** Setup the guitar spider to rock! */
        spriteSpiderGuitar.setScale(0.52f);
        spriteSpiderGuitar.setPosition(Tools.dipFloatToPixel(205*tabletFactor), Tools.dipFloatToPixel(95*tabletFactor));
        // Frames 0,1,2,1 at 150 ms each give a 600 ms loop; -1 repeats it without end.
        spriteSpiderGuitar.animate(new long[] { 150, 150, 150, 150 }, new int[]{0,1,2,1}, -1);
        
        /** Setup the drummer spider to rock! */
        spriteSpiderDrummer.setScale(0.52f);
        spriteSpiderDrummer.setPosition(Tools.dipFloatToPixel(330*tabletFactor), Tools.dipFloatToPixel(95*tabletFactor));
        spriteSpiderDrummer.animate(new long[] { 250, 250, 250, 250 }, new int[]{0,1,2,1}, -1);

        /** Setup the singer spider to rock! */
        spriteSpiderSinger.setScale(0.52f);
        spriteSpiderSinger.setPosition(Tools.dipFloatToPixel(265*tabletFactor), Tools.dipFloatToPixel(75*tabletFactor));
        // Four 300 ms frames plus one 500 ms frame make a 1700 ms cycle.
        spriteSpiderSinger.animate(new long[] { 300, 300, 300, 300, 500 }, new int[]{0,1,0,1,2}, -1);
        
        /** Setup the bugs */
        spriteYellowBug.setPosition(Tools.dipFloatToPixel(265*tabletFactor), Tools.dipFloatToPixel(172*tabletFactor));
        spriteYellowBug.animate(new long[] { 320, 150, 320, 150 }, new int[]{0,1,2,1}, -1);

        spriteBlueBug.setPosition(Tools.dipFloatToPixel(305*tabletFactor), Tools.dipFloatToPixel(180*tabletFactor));
        // The blue bug's frame list holds nine durations for nine frames, one cycle of 6 x 300 +
        // 200 + 2500 + 200 = 4700 ms, and it uses all four tiles. The two arrays must keep the
        // same length.
        spriteBlueBug.animate(new long[] { 300, 300, 300, 300, 300, 300, 200, 2500, 200 }, new int[]{0,1,0,1,0,1,2,3,2}, -1);
        spriteRedBug.setPosition(Tools.dipFloatToPixel(140*tabletFactor), Tools.dipFloatToPixel(188*tabletFactor));
        spriteRedBug.animate(new long[] { 300, 150, 300, 150 }, new int[]{0,1,2,1}, -1);

        spritePurpleBug.setPosition(Tools.dipFloatToPixel(205*tabletFactor), Tools.dipFloatToPixel(188*tabletFactor));
        // Each of the purple bug's two tiles is shown for 1000 ms.
        spritePurpleBug.animate(1000);

        spriteBurgundyBug.setPosition(Tools.dipFloatToPixel(350*tabletFactor), Tools.dipFloatToPixel(198*tabletFactor));
        spriteBurgundyBug.animate(new long[] { 300, 100, 300, 100 }, new int[]{0,1,2,1}, -1);
    }
    
    /**
     * Create the inside layer with zoom. Here the spiders are rocking.
     */
    private Entity getLayerFrameBarZoom() {
        float xoffset = getSmgr().getScreenWidth()/2 - spriteFrameBarZoom.getWidth()/2;
        float yoffset = getSmgr().getScreenHeight()/2 - spriteFrameBarZoom.getHeight()/2;
        
        spriteFrameBarZoom.setParent(null);
        spriteSpiderDrummer.setParent(null);
        spriteSpiderGuitar.setParent(null);
        spriteSpiderSinger.setParent(null);
        spriteHungryBubble.setParent(null);
        
        Entity layerFrameBarZoom = new Entity(xoffset, yoffset);
        layerFrameBarZoom.attachChild(spriteFrameBarZoom);
        layerFrameBarZoom.attachChild(spriteSpiderGuitar);
        layerFrameBarZoom.attachChild(spriteSpiderDrummer);
        layerFrameBarZoom.attachChild(spriteSpiderSinger);
        layerFrameBarZoom.attachChild(spriteHungryBubble);
        
        // The bubble is hidden while it is being built, so it does not show during the transition;
        // the callback fades it in later.
        spriteHungryBubble.setAlpha(0f);
        
        return layerFrameBarZoom;
    }

    
    /**
     * Callback to populate and setup all the elements after transition is done.
     */
    private void getLayerFrameBarZoomCallback() {
        /** Setup the guitar spider to rock! */
        spriteSpiderGuitar.setScale(1);
        spriteSpiderGuitar.setPosition(Tools.dipFloatToPixel(160*tabletFactor), Tools.dipFloatToPixel(165*tabletFactor));
        spriteSpiderGuitar.animate(new long[] { 150, 150, 150, 150 }, new int[]{0,1,2,1}, -1);

        /** Setup the drummer spider to rock! */
        spriteSpiderDrummer.setScale(1);
        spriteSpiderDrummer.setPosition(Tools.dipFloatToPixel(380*tabletFactor), Tools.dipFloatToPixel(165*tabletFactor));
        spriteSpiderDrummer.animate(new long[] { 250, 250, 250, 250 }, new int[]{0,1,2,1}, -1);

        /** Setup the singer spider to rock! */
        spriteSpiderSinger.setScale(1);
        spriteSpiderSinger.setPosition(Tools.dipFloatToPixel(270*tabletFactor), Tools.dipFloatToPixel(140*tabletFactor));
        spriteSpiderSinger.animate(new long[] { 300, 300, 300, 300, 500 }, new int[]{0,1,0,1,2}, -1);
        
        /** Fade in the hungry bubble */
        spriteHungryBubble.setPosition(Tools.dipFloatToPixel(170*tabletFactor), Tools.dipFloatToPixel(50*tabletFactor));
        spriteHungryBubble.registerEntityModifier(
            		new SequenceEntityModifier(
    				new DelayModifier(1.6f),
    				new FadeInModifier(1f)
    			)
        	);
    }
    
    /** Show bubbles with message for the bugs */
    private void showBugsBubbles() {
    	float xoffset = getSmgr().getScreenWidth()/2 - spriteFrameBar.getWidth()/2;
        float yoffset = getSmgr().getScreenHeight()/2 - spriteFrameBar.getHeight()/2;
        
        /** Show the Spider with music left bubble */
        spriteSpiderBubble.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // The bubbles are attached to the scene itself rather than to the bar layer, so the bar
        // layer's centering offset is added here to line them up with the sprites inside that
        // layer.
        spriteSpiderBubble.setPosition(Tools.dipFloatToPixel(165*tabletFactor)+xoffset, Tools.dipFloatToPixel(125*tabletFactor)+yoffset);
        spriteSpiderBubble.registerEntityModifier(
    		new SequenceEntityModifier(
				new FadeInModifier(0.5f),
				new DelayModifier(1.5f),
				new FadeOutModifier(0.5f)
			)
    	);
        
        /** Show the Ouch! right bubble */
        spriteOuchBubble.setAlpha(0f);
        spriteOuchBubble.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        spriteOuchBubble.setPosition(Tools.dipFloatToPixel(145*tabletFactor)+xoffset, Tools.dipFloatToPixel(120*tabletFactor)+yoffset);
        spriteOuchBubble.registerEntityModifier(
    		new SequenceEntityModifier(
				new DelayModifier(2.2f),
				new FadeInModifier(0.5f),
				new DelayModifier(1.5f),
				new FadeOutModifier(0.5f)
			)
    	);

        // Red and purple stop on their current tile and stay still while the bubbles are shown.
        spriteRedBug.stopAnimation();
        spritePurpleBug.stopAnimation();
        
        spriteSpiderBubble.setParent(null);
        spriteOuchBubble.setParent(null);
        
    	this.attachChild(spriteSpiderBubble);
    	this.attachChild(spriteOuchBubble);
    }
    
    /** Drop spider web from the top of the screen */
    private void showSpiderWeb() {
		float pX = getSmgr().getScreenWidth()/2 - spriteSpiderWeb.getBaseWidth()/2;
		// Starting at minus the height puts the web fully above the screen. It drops 17 dip x
		// tabletFactor into view with an elastic ease, holds for 0.5 s, then falls to 180 dip x
		// tabletFactor, for 2.5 s in all.
		float pY = -spriteSpiderWeb.getBaseHeight();
		float pShowedY = pY + Tools.dipFloatToPixel(17*tabletFactor);
		
		spriteSpiderWeb.setPosition(pX, pY);
		spriteSpiderWeb.registerEntityModifier(
			new SequenceEntityModifier(
				new MoveYModifier(0.8f, pY, pShowedY, EaseElasticInOut.getInstance()),
				new DelayModifier(0.5f),
				new MoveYModifier(1.2f, pShowedY, Tools.dipFloatToPixel(180*tabletFactor), EaseExponentialIn.getInstance())
			)
		);
		
		this.attachChild(spriteSpiderWeb);
	}

    /** Blinking from dark to view and freeze at the final */
    private void blinkLights() {
    	Rectangle lightRect = new Rectangle(0, 0, getSmgr().getScreenWidth(), getSmgr().getScreenHeight());
    	lightRect.setColor(0, 0, 0);
    	
    	// This full-screen black rectangle flickers, then ends at alpha 1 and stays dark. It runs
    	// 7 x 0.05 s of fades plus 1.3 s of delays, 1.65 s in all, so it starts at about 32.21 s
    	// and goes dark at about 33.86 s, just before step 8.
    	lightRect.registerEntityModifier(
			new SequenceEntityModifier(
				new AlphaModifier(0.050f, 0f, 0.8f),
				new AlphaModifier(0.050f, 0.8f, 0f),
				new DelayModifier(0.300f),
				new AlphaModifier(0.050f, 0f, 0.8f),
				new DelayModifier(0.500f),
				new AlphaModifier(0.050f, 0.8f, 0),
				new AlphaModifier(0.050f, 0f, 0.8f),
				new AlphaModifier(0.050f, 0.8f, 0),
				new DelayModifier(0.500f),
				new AlphaModifier(0.050f, 0f, 1)
			)
		);
    	this.attachChild(lightRect);
	}
    
    /** Show the crash image */
    private void showCrash() {
    	spriteCrash.setPosition(
			getSmgr().getScreenWidth()/2 - spriteCrash.getWidth()/2, 
			getSmgr().getScreenHeight()/2 - spriteCrash.getHeight()/2
		);
    	// The crash image is attached after the black rectangle from blinkLights, so it is drawn
    	// on top of it.
    	this.attachChild(spriteCrash);
	}

    /**
    * Get and setup the layer of the outside with the spiders sign. Here the bugs
    * are not walking.
    * 
    * @return	Entity container with the layer sprite
    */
	private Entity getLayerOutsideWithSpidersSign() {
		Entity layerOutsideZoom = getLayerOutsideWithBugsSign();
		// Index 1 holds the paper sign only because getLayerOutsideWithBugsSign attaches the frame
		// first and the sign second; changing that attach order breaks this cast.
		Sprite paperSign = (Sprite) layerOutsideZoom.getChild(1);

    	paperSign.registerEntityModifier(
			new SequenceEntityModifier(
				new DelayModifier(1.8f),
				new RotationAtModifier(2.5f, 0, -80, paperSign.getWidth(), 0, EaseElasticOut.getInstance())
			)
		);
    	
		return layerOutsideZoom;
	}

	/** Create the final outside layer with the clouds and the game title */
	private Entity getLayerFinalOutside() {
	    float xoffset = getSmgr().getScreenWidth()/2 - spriteFrameOutside.getWidth()/2;
        // The frame itself is placed here because the entity below has no offset.
        float yoffset = getSmgr().getScreenHeight()/2 - spriteFrameOutside.getHeight()/2;
        
        spriteFrameOutside.setPosition(xoffset, yoffset);
        spriteFrameOutside.setParent(null);
        spriteClouds.setParent(null);
        spriteTitle.setParent(null);
        
        // Unlike the other layers, this entity sits at the origin, so the frame sprite is offset
        // on its own and the clouds and title are placed in screen coordinates.
        Entity layerFinalOutside = new Entity();
        layerFinalOutside.attachChild(spriteFrameOutside);
        layerFinalOutside.attachChild(spriteClouds);
        layerFinalOutside.attachChild(spriteTitle);
        
        return layerFinalOutside;
	}

	/** Callback to populate and setup all the elements after transition is done. */
    private void getLayerFinalOutsideCallback() {
		// The clouds drift from 50 to -220 dip x tabletFactor over 35 s, longer than the 9.5 s
		// left before step 13 ends the story.
		spriteClouds.registerEntityModifier(new MoveXModifier(35f, Tools.dipFloatToPixel(50*tabletFactor), Tools.dipFloatToPixel(-220*tabletFactor)));
		
		spriteTitle.setPosition(
			getSmgr().getScreenWidth()/2 - spriteTitle.getWidth()/2, 
			Tools.dipFloatToPixel(110*tabletFactor)
		);
		// Scale and alpha start at 0 so the title is invisible during the 2 s delay; it then grows
		// and fades in together over 3 s.
		spriteTitle.setScale(0f);
		spriteTitle.setAlpha(0f);
		
		spriteTitle.registerEntityModifier(
			new SequenceEntityModifier(
				new DelayModifier(2.0f),
				new ParallelEntityModifier(
					new ScaleModifier(3.0f, 0f, 1f, EaseElasticOut.getInstance()), 
					new AlphaModifier(3.0f, 0 ,1)
				)
			)
		);
		
	}
    
    /**
     * Plays a melodic soundtrack
     *
     * @param music instance of the music that will be played
     */
    private void playMusic(Music music) {
        // Music plays only when the sound type is ALL, while playSound below plays for any type
        // other than NONE, so there is a setting in which sound effects play and music does not.
        if ((getSmgr().getSoundType() == SceneManager.SoundType.ALL) && (music != null)) {
            music.play();
        }
    }
    
    /**
     * Plays a melodic soundtrack
     *
     * @param music instance of the music that will be played
     * @param pVolume volume of the music that will be played
     */
    private void playMusic(Music music, float pVolume) {
        if ((getSmgr().getSoundType() == SceneManager.SoundType.ALL) && (music != null)) {
        	music.setVolume(pVolume);
            music.play();
        }
    }
    
    /**
     * Play a new sound
     *
     * @param assetName The key of the sound
     */
    public void playSound(String assetName) {
        if (getSmgr().getSoundType() != SceneManager.SoundType.NONE) {
        	Sound s = soundsMap.get(assetName);
        	// An unknown key, or a sound that failed to load, is ignored.
        	if(s != null) {
        		s.play();
        	}
        }
    }
    
    @Override
    public boolean onSceneTouchEvent(final TouchEvent pSceneTouchEvent) {
        if (pSceneTouchEvent.isActionUp()) {
        	finishStory();
        }
        return super.onSceneTouchEvent(pSceneTouchEvent);
    }
    
    @Override
    public Boolean onKeyDown(final int pKeyCode, final KeyEvent pEvent) {
        Boolean returnaValue = null;
        // Back and D-pad center both skip the story and report the key as handled; every other key
        // returns null.
        switch (pKeyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                finishStory();
                returnaValue = true;
                break;
        }
        return returnaValue;
    }

    @Override
    public Boolean onKeyUp(final int pKeyCode, final KeyEvent pEvent) {
        return null;
    }

    /** Finishes the story and goes to the specified scene */
	private void finishStory() {
		if(mFinished) return;
		mFinished = true;
		// Both music tracks and every sound are released before leaving this scene.
		getSmgr().getMusicManager().release(ambientMusic);
		getSmgr().getMusicManager().release(themeMusic);

        for (final String key : soundsMap.keySet()) {
        	getSmgr().getSoundManager().release(soundsMap.get(key));
        }
		
		// The level number is null only when the one-argument constructor was used; the scene is
		// then popped, otherwise it is replaced by the game scene for that level.
		if(mLevelNumber == null) {
			/** Launch the menu */
            getSmgr().showLoadingScene(StoryScene.this, null, SceneManager.StateAction.POP);
		} else {
			/** Launch the game */
	        getSmgr().showLoadingScene(
	            StoryScene.this, 
	            new GameScene(getSmgr(), mLevelNumber),
	            SceneManager.StateAction.CHANGE
	        );
		}
        
	}
	
    @Override
    public void onPauseGame() {
        // Only a track that is actually playing is paused.
        themePausedByGame = themeMusic != null && themeMusic.isPlaying();
        if(themePausedByGame) {
            themeMusic.pause();
        }
        ambientPausedByGame = ambientMusic != null && ambientMusic.isPlaying();
        if(ambientPausedByGame) {
            ambientMusic.pause();
        }
    }
    
    @Override
    public void onResumeGame() {
        // Only a track that onPauseGame paused plays again, so one that the story paused or
        // stopped stays silent. playMusic checks the sound setting again, so a resume never
        // starts music when the setting is not ALL.
        if (themePausedByGame) {
            playMusic(themeMusic);
        }
        if (ambientPausedByGame) {
            playMusic(ambientMusic);
        }
    }

    /** Unload the resources from memory */
    private void unloadResources() {
    	// The array is sized to match the list, so toArray fills it in place.
    	ITexture[] texturesToUnload = new ITexture[mTexturesCache.size()];
    	getSmgr().getEngine().getTextureManager().unloadTextures(mTexturesCache.toArray(texturesToUnload));
    }
    
    @Override
    public void onDestroy() {		
		/** Detach the scene */
        getSmgr().detachEntity(this);
        unloadResources();
    }

}
