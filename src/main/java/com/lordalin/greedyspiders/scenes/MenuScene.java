/*
 * Builds and runs the game's front-end scene: a wooden sign of buttons over layered background
 * art, a sliding scenarios panel (with a second set of extra scenarios behind a gift box), a paged
 * grid of level boxes, an options blackboard shown as a child scene, and, in the free version, a
 * promo panel. onLoadResources creates the fonts, sounds, texture packs and most sprites, and
 * onLoad attaches them and sets menuState to MAIN. Touches, or DPad keys steering through the
 * dPadSprite grid, call selected* methods that update menuState, slide panels with MoveXModifier
 * and rebuild panel contents in runnables posted to the scene, each rebuild replacing the touch
 * areas and the DPad grid. Stars come from StarsDBAdapter, and the GreedySpidersPrefs shared
 * preferences hold the last level page per scenario, the sound mode, the graphic quality and
 * several flags. Pausing unloads the cached menu textures and resuming reloads them, then reacts
 * to the result code of the scene that returned.
 */
package com.lordalin.greedyspiders.scenes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.adapters.StarsDBAdapter;
import com.lordalin.greedyspiders.andengine.DPadSprite;
import com.lordalin.greedyspiders.andengine.EntityContainer;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.andengine.SceneManager.SoundType;
import com.lordalin.greedyspiders.andengine.SceneManager.StateAction;
import com.lordalin.greedyspiders.andengine.SceneState;
import com.lordalin.greedyspiders.enums.GraphicQuality;
import com.lordalin.greedyspiders.enums.ScenarioName;
import com.lordalin.greedyspiders.model.LevelsHandler;
import com.lordalin.greedyspiders.model.Scenario;
import com.lordalin.greedyspiders.scenes.DialogScene.ButtonAlign;
import com.lordalin.greedyspiders.scenes.DialogScene.DialogButton;
import com.lordalin.greedyspiders.scenes.HelpScene.HelpKeys;
import com.lordalin.greedyspiders.utils.Configuration;
import com.lordalin.greedyspiders.utils.Constants;
import com.lordalin.greedyspiders.utils.NotificationService;
import com.lordalin.greedyspiders.utils.Pair;
import com.lordalin.greedyspiders.utils.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.camera.ZoomCamera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.ColorModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.FadeInModifier;
import org.anddev.andengine.entity.modifier.FadeOutModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier.ILoopEntityModifierListener;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.background.ColorBackground;
import org.anddev.andengine.entity.sprite.BaseSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePack;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackLoader;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackerSource;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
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

public class MenuScene extends SceneState {

    /**
     * Which panel is on screen; selectedBack, onKeyDown, selectedPromoFull and onResumeScene
     * branch on it to pick the slide-out animation and the next state, so each transition method
     * sets it when it starts its animations.
     */
    private MenuState menuState;
    
    // references
    private int currentLevelPage = 1;
    /**
     * Set by whichever half of a level-box tap finishes first, the colour pulse or the touch
     * release inside the box; the second half finds it true, clears it and starts the level.
     */
    private boolean mGoToLevel = false;
    /**
     * Page bounds for currentLevelPage, which is 1-based; loadLevelsScene sets them to 1 and
     * ceil(levels / levelsPerPage), and the page arrows compare against them. They are doubles
     * because the upper one comes straight from Math.ceil.
     */
    private double mMinPage;
    private double mMaxPage;
    // DPAD control
    private DPadSprite[][] dPadSprite = null;
    /**
     * Row and column of the highlighted cell in dPadSprite, the grid of DPad targets that each
     * register* method and loadLevelsScene replace. Rows can differ in length and can hold nulls,
     * which is why several methods bounds-check selI and selJ before using them.
     */
    private int selI;
    private int selJ;
    
    /**
     * Copied from Tools.tabletFactor at load time and multiplied into the dip positions of menu
     * elements; the scenario star texts are also scaled by it.
     */
    private float tabletFactor; 
    
    // fonts
    private Font mOogieboogieFont;
    private Font mChalkdusterFont;

    // sounds
    public Music themeMusic;
    
    // background elements
    private Sprite spriteBkgSign;
    /**
     * Background layers that move by different amounts: selectedPlay, selectedScenario and
     * selectedPromoFull shift hills 40dp and trees 70dp left, and the front layer goes fully off
     * screen when leaving the main menu. selectedBack eases hills and trees back to their initial
     * X, and the front layer too when returning to the main menu.
     */
    private EntityContainer layerBkgTrees;
    private EntityContainer layerBkgFront;
    private Sprite spriteBkgHills;
    // main menu moveable btns
    private TiledSprite spritePlayBtn;
    private TiledSprite spriteOptsBtn;
    private TiledSprite spriteStoryBtn;
    private TiledSprite spritePromo2Btn;
    private TiledSprite spriteFacebookBtn;
    private TiledSprite spriteSoundsBtn;

    // options modal dialog
    private TextureRegion mTexRegBlackboard;
    private TextureRegion mTexRegBlackboardClose;
    private TextureRegion mTexRegNext;
    private TextureRegion mTexRegPrev;
    private TextureRegion mTexRegLine;
    private TextureRegion mTexRegBtnBox;
    private TextureRegion mTexRegBtnBoxSmall;
    /**
     * Shows the current GraphicQuality name on the options board; it is recentred whenever its
     * text changes because its width depends on the string.
     */
    private ChangeableText gQualityVarText;
    private GraphicQuality gQuality;
    /**
     * Options blackboard built once in loadOptionsScene and shown with setChildScene; child 0 must
     * stay the dimming rectangle and child 1 the board, because showOptionsScene fetches them by
     * index.
     */
    private DPadCameraScene mOptionsScene;

    // promo scene
    private Sprite spriteOverSkinPromo;
    private TiledSprite spriteBackPromoBtn;
    /**
     * Three frames per promo scenario, drawn at the same spot and faded in turn by
     * makeFullSceneEffects.
     */
    private Sprite[] spritesPromoDryEscape;
    private Sprite[] spritesPromoScaryCrypts;
    private ChangeableText promoFullText;
    /**
     * Next index into the promo text array; advanced at each loop start of promoFullText's fade
     * and wrapped to 0 after the last entry.
     */
    private int mPromoIndex;

    // scenario scene
    private TiledSprite spriteBackScenariosBtn;
    private Sprite spriteTotalBarScenarios;
    private Sprite spriteOverSkinScenarios;
    private ChangeableText totalStarsScenariosText;
    /**
     * Group entities emptied and refilled by drawScenariosFrame and drawExtraScenariosFrame; both
     * sit on the same scenarios panel, and each rebuild detaches the children of both, so only one
     * set of boxes is present at a time.
     */
    private Entity layerOverSkinScenarios;
    private Entity layerOverSkinPackExt;
    private Sprite spriteBoxTimeToEat;
    private Sprite spriteBoxWildHills;
    private Sprite spriteBoxDryEscape;
    private Sprite spriteBoxScaryCrypts;

    // full scenarios
    private Sprite spriteBoxCandyFeast;
    private Sprite spriteBoxSilentNight;
    private Sprite spriteBoxMixedMeal;
    private Sprite spriteBoxGS2; // Greedy Spiders 2

    // levels scene
    private TiledSprite spriteBackLevelsBtn;
    private Sprite spriteTotalBarLevels;
    private Sprite spriteOverSkinLevels;
    private ChangeableText totalStarsLevelsText;
    private Entity layerOverSkinLevels;
    
    // gift box
    private Sprite spriteBoxCircle;
    /**
     * Stars per level number for the current scenario, from StarsDBAdapter.fetchAllStars. When
     * null, loadLevelsScene skips both star-based unlock steps, so outside test mode and the free
     * limit only level 1 opens.
     */
    private HashMap<Integer, Integer> starLevels;
    private ChangeableText timeToEatStarsText;
    private ChangeableText wildHillsStarsText;
    private ChangeableText dryEscapeStarsText;
    private ChangeableText scaryCryptsStarsText;
    private ChangeableText candyFeastStarsText;
    private ChangeableText silentNightStarsText;
    private ChangeableText mixedMealStarsText;
    private Sprite spritePresentBox;
    private TiledSprite spritePromoBuyBtn;
    private Sprite spritePromoCorner;
    private TiledSprite spritePromoFullVersionBtn;

    // textures loaded
    private TexturePackTextureRegionLibrary mTpGameMenuFrontLib;
    private TexturePackTextureRegionLibrary mTpGameMenuTreesLib;
    private TexturePackTextureRegionLibrary mTpGameMenuScensLib;
    private TexturePackTextureRegionLibrary mTpGameMenuBtnsLib;
    private TexturePackTextureRegionLibrary mTpGameGiftBoxLib;
    private TexturePackTextureRegionLibrary mTpGamePromoLib;
    /**
     * Textures that onPauseScene and onDestroy unload and onResumeScene reloads; the font, options
     * and dialog textures are loaded without being added here, so they stay loaded.
     */
    private ArrayList<ITexture> mTexturesCache;
    
    
    
    /**
     * Only passes the manager up; textures, sounds and sprites are built in onLoadResources and
     * attached in onLoad.
     */
    public MenuScene(SceneManager sceneManager) { 
        super(sceneManager);   
    }

    /**
     * Loads every asset the menu needs before onLoad builds the scene graph. Fonts are created
     * first because loadResourcesScenarios makes its star texts with mOogieboogieFont, and the
     * load* calls below run in an order where later ones reuse regions and sprites made by earlier
     * ones.
     */
    @Override
    public void onLoadResources() {
        
        // load sounds
        tabletFactor = Tools.tabletFactor;
        // Sounds are registered with the scene manager here, the in-game effects included, so
        // other scenes can fetch them by key.
        onLoadSounds();
        mTexturesCache = new ArrayList<ITexture>();
        
        // load fonts
        BitmapTextureAtlas texOogieboogieFont;
        BitmapTextureAtlas texChalkdusterFont;
        BitmapTextureAtlas texGillsanscFont;
        // Each font atlas is sized to the next power of two at or above the dip-scaled size; for
        // example, if 512dp maps to 768 pixels the atlas becomes 1024 wide.
        texOogieboogieFont = new BitmapTextureAtlas(MathUtils
                .nextPowerOfTwo(Tools.dipToPixel(512)), 
                MathUtils.nextPowerOfTwo(Tools.dipToPixel(256)), 
                TextureOptions.BILINEAR);        
        texChalkdusterFont = new BitmapTextureAtlas(
                MathUtils.nextPowerOfTwo(Tools.dipToPixel(256)), 
                MathUtils.nextPowerOfTwo(Tools.dipToPixel(256)), 
                TextureOptions.BILINEAR);           
        texGillsanscFont = new BitmapTextureAtlas(
                MathUtils.nextPowerOfTwo(Tools.dipToPixel(256)), 
                MathUtils.nextPowerOfTwo(Tools.dipToPixel(256)), 
                TextureOptions.BILINEAR);        
        mOogieboogieFont = new Font(texOogieboogieFont, Typeface.createFromAsset(
                getSmgr().getAssets(), "fonts/oogieboogie.ttf"), Tools.dipToPixel(26), 
                true, Color.WHITE);
        // Registered under a string key so other code can look the font up; showOptionsScene reads
        // FONT_CHALKDUSTER back this way.
        getSmgr().addResource("FONT_OOGIEBOOGIE", mOogieboogieFont);
        mChalkdusterFont = new Font(texChalkdusterFont, 
                Typeface.createFromAsset(getSmgr().getAssets(), "fonts/chalkduster.ttf"), 
                Tools.dipToPixel(23), true, Color.WHITE);
        getSmgr().addResource("FONT_CHALKDUSTER", mChalkdusterFont);
        Font mGillsanscFont = new Font(texGillsanscFont, 
                Typeface.createFromAsset(getSmgr().getAssets(), "fonts/gillsansc.ttf"), 
                Tools.dipToPixel(22), true, Color.WHITE);
        getSmgr().addResource("FONT_GILLSANSC", mGillsanscFont);
        
        // Order matters: loadResourcesScenarios takes its back button from mTpGameMenuBtnsLib,
        // which loadResourcesMainMenu sets, and loadResourcesPromoFull reuses the scenarios
        // panel's sprites and reads mTpGamePromoLib.
        loadResourcesMainMenu();
        loadResourcesScenarios();
        loadResourcesLevels();
        loadResourcesOptions();
        loadResourcesGiftBox();

        // The promo panel is built only in the free version; loadResourcesMainMenu has already
        // loaded the promo texture pack it draws from, under the same check.
        if (Tools.isFreeVersion(getSmgr())) {
          loadResourcesPromoFull();  
        }
        
        // Dialog Scene textures
        getSmgr().getEngine().getTextureManager().loadTextures(
                DialogScene.loadTextures(getSmgr()));
        // font textures
        getSmgr().getEngine().getTextureManager().loadTextures(
                texOogieboogieFont,
                texChalkdusterFont,
                texGillsanscFont);    
        // A font needs its atlas loaded in the texture manager and itself loaded in the font
        // manager before its glyphs can be drawn, so both calls are made together.
        getSmgr().getEngine().getFontManager().loadFonts(
                mOogieboogieFont, mChalkdusterFont, mGillsanscFont);
        // Preloads the loading screen's textures along with the menu's own.
        LoadingScene.loadTextures(getSmgr());
        
    }

    /**
     * Builds the main menu: hills, tree and front layers, the sign with its six buttons and, in
     * the free version, the promo corner. All its textures go into mTexturesCache and are loaded
     * together at the end.
     */
    private void loadResourcesMainMenu() {
        TexturePack tpGameMenuFront = null;
        TexturePack tpGameMenuTrees = null;
        TexturePack tpGameMenuBack = null;
        TexturePack tpGameMenuBtns = null;
        TexturePack tpGameTitle = null;
        // atlas creator global packer
        try {
          // Each pack is read from an XML asset at Tools.assetBaseDpi and yields one texture plus
          // a library of named regions that are looked up below.
          tpGameMenuFront = new TexturePackLoader(getSmgr(), 
                  Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(
                  getSmgr(), "cfg_game_menu_front.xml");
          tpGameMenuTrees = new TexturePackLoader(getSmgr(), 
                  Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(
                  getSmgr(), "cfg_game_menu_trees.xml");
          tpGameMenuBack = new TexturePackLoader(getSmgr(), 
                  Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(
                  getSmgr(), "cfg_game_menu_back.xml");
          tpGameMenuBtns = new TexturePackLoader(getSmgr(), 
                  Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(
                  getSmgr(), "cfg_game_menu_btns.xml");
          tpGameTitle = new TexturePackLoader(getSmgr(), 
                  Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(
                  getSmgr(), "cfg_gs_title.xml");
        } catch (TexturePackParseException e) {
            e.printStackTrace();
        }

        // main menu texture regions

        ITexture texGameMenuFront = tpGameMenuFront.getTexture();
        mTpGameMenuFrontLib = tpGameMenuFront.
                getTexturePackTextureRegionLibrary();
        ITexture texGameMenuTrees = tpGameMenuTrees.getTexture();
        mTpGameMenuTreesLib = tpGameMenuTrees.
                getTexturePackTextureRegionLibrary();
        ITexture texGameMenuBack = tpGameMenuBack.getTexture();
        TexturePackTextureRegionLibrary mTpGameMenuBackLib = tpGameMenuBack.
                getTexturePackTextureRegionLibrary();
        ITexture texGameMenuBtns = tpGameMenuBtns.getTexture();
        mTpGameMenuBtnsLib = tpGameMenuBtns.
                getTexturePackTextureRegionLibrary();
        ITexture texGameTitle = tpGameTitle.getTexture();
        TexturePackTextureRegionLibrary tpGameTitleLib = 
                tpGameTitle.getTexturePackTextureRegionLibrary();

        
        TextureRegion mTexRegTitle = tpGameTitleLib.get("greedyspiders.png");
        
        TextureRegion mTexRegBkgSign = mTpGameMenuFrontLib.get("menu_bkg_sign.png");
        TextureRegion mTexRegBkgBush = mTpGameMenuFrontLib.get("menu_bkg_bush.png");
        TextureRegion mTexRegBkgSpider = mTpGameMenuFrontLib.get("menu_bkg_spider.png");
        // Tiled regions split one image into columns by rows: 1 by 2 and 2 by 1 both give a normal
        // tile 0 and a pressed tile 1, which the touch handlers switch between.
        TiledTextureRegion mTexRegPlayBtn = new TiledTextureRegion(
                mTpGameMenuBtnsLib.get("menu_play_btn.png"), 1, 2);
        TiledTextureRegion mTexRegOptsBtn = new TiledTextureRegion(
                mTpGameMenuBtnsLib.get("menu_opts_btn.png"), 1, 2);
        TiledTextureRegion mTexRegStoryBtn = new TiledTextureRegion(
                mTpGameMenuFrontLib.get("menu_story_btn.png"), 2, 1);
        TiledTextureRegion mTexRegPromo2Btn = new TiledTextureRegion(
                mTpGameMenuFrontLib.get("menu_gs2promo_btn.png"), 2, 1);
        TiledTextureRegion mTexRegFacebookBtn = new TiledTextureRegion(
                mTpGameMenuFrontLib.get("menu_facebook_btn.png"), 2, 1);
        // Six tiles, three columns by two rows: indices 0, 2 and 4 are the three sound modes and
        // the odd index after each is that mode's pressed look.
        TiledTextureRegion mTexRegSoundsBtn = new TiledTextureRegion(
                mTpGameMenuFrontLib.get("menu_sound_btn.png"), 3, 2);
       
        TextureRegion mTexRegBkgLTree = mTpGameMenuTreesLib.get("menu_bkg_ltree.png");
        TextureRegion mTexRegBkgRTree = mTpGameMenuTreesLib.get("menu_bkg_rtree.png");
        
        TextureRegion mTexRegBkgHills = mTpGameMenuBackLib.get("menu_bkg_hills.png");
        
        // Centres the hills horizontally, then nudges them 10dp right; for example, an 800-wide
        // screen and 900-wide hills give -50 plus the nudge.
        float hillsX = ((getSmgr().getScreenWidth() - mTexRegBkgHills.getWidth()) / 2)
            + Tools.dipToPixel(10);

        // Turns GL dithering on just for the hills' draw and off again straight after, so the
        // setting does not carry over to the sprites drawn next.
        spriteBkgHills = new Sprite(hillsX, 0, mTexRegBkgHills) {
            @Override
            protected void onManagedDraw(GL10 pGL, Camera pCamera) {
                GLHelper.enableDither(pGL);
                super.onManagedDraw(pGL, pCamera);
                GLHelper.disableDither(pGL);
            }
        };        
        // A full-screen container so both trees move as one; the right tree overhangs the right
        // edge by 70dp and the left tree starts 10dp past the left edge.
        layerBkgTrees = new EntityContainer(0, 0, 
                getSmgr().getScreenWidth(), getSmgr().getScreenHeight());
        layerBkgTrees.attachChild(new Sprite(
                layerBkgTrees.getWidth() - mTexRegBkgRTree.getWidth()
                 + Tools.dipToPixel(70), 0, mTexRegBkgRTree));
layerBkgTrees.attachChild(new Sprite(-Tools.dipToPixel(10), 0, mTexRegBkgLTree));   
      

        // free version
        float xOffsetTitle = 0;
        // In the free version the title moves 30dp further left, away from the top-right corner
        // where spritePromoCorner is placed.
        if (Tools.isFreeVersion(getSmgr())) xOffsetTitle = 30;
        // The layer is as wide as the bush image, so selectedPlay and selectedPromoFull can slide
        // it to -getWidth() and hide it completely.
        layerBkgFront = new EntityContainer(0, 0, 
                mTexRegBkgBush.getWidth(), getSmgr().getScreenHeight());
        layerBkgFront.attachChild(new Sprite(0,
                (getSmgr().getScreenHeight() - mTexRegBkgBush.getHeight()),
                mTexRegBkgBush));
        layerBkgFront.attachChild(new Sprite(0,
                    Tools.dipToPixel(-10),
                mTexRegBkgSpider));
        layerBkgFront.attachChild(new Sprite(getSmgr().getScreenWidth()
                    - mTexRegTitle.getWidth()
                    - Tools.dipToPixel(35 + xOffsetTitle),
                    Tools.dipToPixel(10),
                mTexRegTitle));
        // Anchored 30dp from the right edge and 5dp past the bottom; loadMainMenu attaches the
        // menu buttons to it, so their coordinates are relative to the sign and they move with the
        // front layer.
        spriteBkgSign = new Sprite(
                getSmgr().getScreenWidth() - mTexRegBkgSign.getWidth()
                        - Tools.dipToPixel(30),
                getSmgr().getScreenHeight() - mTexRegBkgSign.getHeight()
                        + Tools.dipToPixel(5),
              mTexRegBkgSign);
layerBkgFront.attachChild(spriteBkgSign);
        // Touch pattern shared by the sign buttons: down shows tile 1, up shows tile 0 again and
        // runs the action only if the finger is still inside; returning true marks the event as
        // handled.
        spritePlayBtn = new TiledSprite(Tools.dipFloatToPixel(32f * tabletFactor),
               Tools.dipFloatToPixel(38f * tabletFactor), mTexRegPlayBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionDown()) {
					setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.isActionUp()) {
					if (contains(pSceneTouchEvent.getX(),
							pSceneTouchEvent.getY())) {
					    // A touch means the user has left DPad mode, so the highlight is cleared
					    // before the action runs and possibly replaces the grid.
					    cancelDPadUse();
						selectedPlay();
					}
					setCurrentTileIndex(0);
				}
				return true;
			};
		};
        spriteOptsBtn = new TiledSprite(Tools.dipFloatToPixel(21f * tabletFactor),
               Tools.dipFloatToPixel(98f * tabletFactor), mTexRegOptsBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					if (contains(pSceneTouchEvent.getX(),
							pSceneTouchEvent.getY())) {
					    cancelDPadUse();
						selectedOptions();
					}
					setCurrentTileIndex(0);
				}
				return true;
			};
		};
        spriteStoryBtn = new TiledSprite(Tools.dipFloatToPixel(19f * tabletFactor),
               Tools.dipFloatToPixel(137f * tabletFactor), mTexRegStoryBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					if (contains(pSceneTouchEvent.getX(),
							pSceneTouchEvent.getY())) {
					    cancelDPadUse();
						selectedStory();
					}
					setCurrentTileIndex(0);
				}
				return true;
			};
		};

        spritePromo2Btn = new TiledSprite(Tools.dipFloatToPixel(60f * tabletFactor),
               Tools.dipFloatToPixel(142f * tabletFactor), mTexRegPromo2Btn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
					setCurrentTileIndex(1);
				} else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
					if (contains(pSceneTouchEvent.getX(),
							pSceneTouchEvent.getY())) {
					    cancelDPadUse();
						selectedPromo2();
					}
					setCurrentTileIndex(0);
				}
				return true;
			};
		};

        spriteFacebookBtn = new TiledSprite(Tools.dipFloatToPixel(108f * tabletFactor),
                Tools.dipFloatToPixel(155f * tabletFactor), mTexRegFacebookBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
		        if (pSceneTouchEvent.isActionDown()) {
		            setCurrentTileIndex(1);
		        } else if (pSceneTouchEvent.isActionUp()) {
		            if (contains(pSceneTouchEvent.getX(),
							pSceneTouchEvent.getY())) {
		                cancelDPadUse();
		                selectedFacebook();
		            }
			        setCurrentTileIndex(0);
		        }
				return true;
			};
		};

        // The sound button keeps its mode in the tile index, so its pressed look is the current
        // index + 1 instead of a fixed tile 1.
        spriteSoundsBtn = new TiledSprite(Tools.dipFloatToPixel(10f * tabletFactor),
                Tools.dipFloatToPixel(195f * tabletFactor), mTexRegSoundsBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
		        if (pSceneTouchEvent.isActionDown()) {
		            setCurrentTileIndex(getCurrentTileIndex() + 1);
		        } else if (pSceneTouchEvent.isActionUp()) {
		            if (contains(pSceneTouchEvent.getX(),
							pSceneTouchEvent.getY())) {
		                cancelDPadUse();
		                // The switch callback receives the odd pressed index here and moves to the
		                // next mode's even tile; for example, at mode 0 a press shows tile 1 and
		                // the callback turns 1 into 2.
		                mCallbackBtnSwitchSound.onCallback(this);
		            } else {
			            // A release outside the button undoes the +1, so the current mode's tile
			            // shows again.
			            setCurrentTileIndex(getCurrentTileIndex() - 1);
		            }
		        }
		        return true;
			};
		};
        // Sets the tile to the stored sound mode before the button is first shown.
        refreshMusicButton();
        
        
        // free version promo sprites 
        if (Tools.isFreeVersion(getSmgr())) {
            // Promo art is loaded only in the free version; mTpGamePromoLib is read again by
            // loadResourcesPromoFull, which onLoadResources calls under the same check.
            TexturePack tpGamePromo = null;
            try {
                tpGamePromo = new TexturePackLoader(getSmgr(), 
                        Tools.assetBaseDpi, TexturePackerSource.ASSETS).
                        loadFromAsset(getSmgr(), "cfg_game_menu_promo.xml");
            } catch (TexturePackParseException e) {
                e.printStackTrace();
            }
    
            ITexture texGamePromo = tpGamePromo.getTexture();
            mTpGamePromoLib = tpGamePromo.
                    getTexturePackTextureRegionLibrary();
    
            TextureRegion mTexRegPromoCorner = mTpGamePromoLib.
                    get("promo_menu_corner.png");
            TiledTextureRegion mTexRegPromoFullVersion = new TiledTextureRegion(
                    mTpGamePromoLib.get("promo_full_version.png"), 2, 1);
            
            // Sits flush with the top-right corner; the full-version button is its child, so
            // hiding the corner in selectedPromoFull also stops the button from being drawn.
            spritePromoCorner = new Sprite(
                    getSmgr().getScreenWidth() - mTexRegPromoCorner.getWidth(),
                    0, mTexRegPromoCorner);
            spritePromoFullVersionBtn = new TiledSprite(
                   Tools.dipToPixel(55f * tabletFactor),
                   Tools.dipToPixel(2f * tabletFactor),
                   mTexRegPromoFullVersion) {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                        float pTouchAreaLocalX, float pTouchAreaLocalY) {
                    if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                        setCurrentTileIndex(1);
                    } else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                        if (contains(pSceneTouchEvent.getX(),
                                pSceneTouchEvent.getY()) && isVisible()) {
                            selectedPromoFull();
                        }
                        setCurrentTileIndex(0);
                    }
                    return true;
                };
            };
            spritePromoCorner.attachChild(spritePromoFullVersionBtn);
            mTexturesCache.add(texGamePromo);
            getSmgr().getEngine().getTextureManager().loadTexture(texGamePromo);
        }
        
        
        // These five textures are unloaded on pause and reloaded on resume through mTexturesCache.
        mTexturesCache.add(texGameMenuFront);
        mTexturesCache.add(texGameMenuTrees);
        mTexturesCache.add(texGameMenuBack);
        mTexturesCache.add(texGameMenuBtns);
        mTexturesCache.add(texGameTitle);
        getSmgr().getEngine().getTextureManager().loadTextures(
                texGameMenuFront, texGameMenuTrees, texGameMenuBack,
                texGameMenuBtns, texGameTitle);

    }

    /**
     * Loads the blackboard, arrows, title line and button-box regions that loadOptionsScene lays
     * out; this texture is not added to mTexturesCache, so it stays loaded across pauses.
     */
    private void loadResourcesOptions() {
        // atlas creator global packer
        TexturePack tpOptionsModal = null;
        try {
            tpOptionsModal = new TexturePackLoader(getSmgr(), 
                    Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(
                    getSmgr(), "cfg_options_modal.xml");
        } catch (TexturePackParseException e1) {
            e1.printStackTrace();
        }

        ITexture texOptionsModal = tpOptionsModal.getTexture();
        TexturePackTextureRegionLibrary tpOptionsModalLib = tpOptionsModal.
                getTexturePackTextureRegionLibrary();
        
        // config window
        mTexRegBlackboard = tpOptionsModalLib.get("modalbb_bckg.png");
        mTexRegBlackboardClose = tpOptionsModalLib.get("modalbb_close.png");
        mTexRegPrev = tpOptionsModalLib.get("modalbb_prev.png");
        mTexRegNext = tpOptionsModalLib.get("modalbb_next.png");
        mTexRegLine = tpOptionsModalLib.get("opts_title_line.png");
        mTexRegBtnBox = tpOptionsModalLib.get("opts_btnbox.png");
        mTexRegBtnBoxSmall = tpOptionsModalLib.get("opts_btnbox_small.png");
        // Also published under HELPMODAL keys so other code can fetch the same blackboard, close
        // and next art from the scene manager.
        getSmgr().addResource("TEXTURE_REGION_HELPMODAL_BLACKBOARD", mTexRegBlackboard);
        getSmgr().addResource("TEXTURE_REGION_HELPMODAL_CLOSE", mTexRegBlackboardClose);
        getSmgr().addResource("TEXTURE_REGION_HELPMODAL_NEXT", mTexRegNext);
        getSmgr().getEngine().getTextureManager().loadTexture(texOptionsModal);

    }

    /**
     * Builds both sliding panels, their back buttons and star totals, the seven scenario boxes and
     * the GS2 box; the boxes are attached to a panel layer later by loadScenariosScene or
     * loadExtraScenariosScene.
     */
    private void loadResourcesScenarios() {
        // atlas creator global packer
        TexturePack tpGameMenuScens = null;
        TexturePack tpGameMenuBoxes = null;
        try {
            tpGameMenuScens = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, 
                    TexturePackerSource.ASSETS).loadFromAsset(getSmgr(), 
                    "cfg_game_menu_scenarios.xml");
            tpGameMenuBoxes = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, 
                    TexturePackerSource.ASSETS).loadFromAsset(getSmgr(), 
                    "cfg_game_menu_scenboxes.xml");
        } catch (TexturePackParseException e1) {
            e1.printStackTrace();
        }

        ITexture texGameMenuScens = tpGameMenuScens.getTexture();
        mTpGameMenuScensLib = tpGameMenuScens.getTexturePackTextureRegionLibrary();
        ITexture texGameMenuBoxes = tpGameMenuBoxes.getTexture();
        TexturePackTextureRegionLibrary mTpGameMenuBoxesLib = tpGameMenuBoxes.
                getTexturePackTextureRegionLibrary();

        // box regions
        TextureRegion mTexRegOverSkin = mTpGameMenuScensLib.get("menu_over_skin.png");
        TextureRegion mTexRegTotalBar = mTpGameMenuScensLib.get("menu_total_bar.png");
        // Taken from the buttons pack, so loadResourcesMainMenu must already have run.
        TiledTextureRegion mTexRegBackBtn = new TiledTextureRegion(
                mTpGameMenuBtnsLib.get("menu_back_btn.png"), 1, 2); 
        TextureRegion mTexRegMenuBox = mTpGameMenuBoxesLib.get("menu_box.png");
  
        // sprites entities
        float yOffsetSkin = (getSmgr().getScreenHeight() / 2 -
                mTexRegOverSkin.getHeight() / 2);
        // Starts 50dp past the right edge; that start is its initial X, which selectedBack and
        // onResumeScene use to park it off screen again.
        spriteOverSkinScenarios = new Sprite(getSmgr().getScreenWidth()
                + Tools.dipFloatToPixel(50f),
                yOffsetSkin, mTexRegOverSkin) {
            @Override
            protected void onManagedDraw(GL10 pGL, Camera pCamera) {
                GLHelper.enableDither(pGL);
                super.onManagedDraw(pGL, pCamera);
                GLHelper.disableDither(pGL);
            }
        };
        // Shares the scenarios panel's art and starting point; its layer holds the level grid.
        spriteOverSkinLevels = new Sprite(
                getSmgr().getScreenWidth() + Tools.dipFloatToPixel(50f),
                yOffsetSkin, mTexRegOverSkin) {
            @Override
            protected void onManagedDraw(GL10 pGL, Camera pCamera) {
                GLHelper.enableDither(pGL);
                super.onManagedDraw(pGL, pCamera);
                GLHelper.disableDither(pGL);
            }
        };
        // Plain entities used as groups, so a panel's contents can be removed with a single
        // detachChildren call.
        layerOverSkinScenarios = new Entity(0, 0);
        layerOverSkinPackExt = new Entity(0, 0);
        layerOverSkinLevels = new Entity(0, 0);
        // Both back buttons call selectedBack, which decides from menuState where to go.
        spriteBackScenariosBtn = new TiledSprite(Tools.dipFloatToPixel(25f * tabletFactor),
                Tools.dipFloatToPixel(7f * tabletFactor), mTexRegBackBtn) {
                    @Override
                    public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                            float pTouchAreaLocalX, float pTouchAreaLocalY) {
                        if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                            setCurrentTileIndex(1);
                        } else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                            if (contains(pSceneTouchEvent.getX(),
                                            pSceneTouchEvent.getY())) {
                                cancelDPadUse();
                                selectedBack();
                            }
                            setCurrentTileIndex(0);
                        }
                        return true;
                    };
                };
        spriteBackLevelsBtn = new TiledSprite(Tools.dipFloatToPixel(28f * tabletFactor),
                Tools.dipFloatToPixel(7f * tabletFactor), mTexRegBackBtn) {
                    @Override
                    public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                            float pTouchAreaLocalX, float pTouchAreaLocalY) {
                        if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                            setCurrentTileIndex(1);
                        } else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                            if (contains(pSceneTouchEvent.getX(),
                                            pSceneTouchEvent.getY())) {
                                cancelDPadUse();
                                selectedBack();
                            }
                            setCurrentTileIndex(0);
                        }
                        return true;
                    };
                };
        spriteTotalBarScenarios = new Sprite(Tools.dipFloatToPixel(23f * tabletFactor),
                Tools.dipFloatToPixel(45f * tabletFactor), mTexRegTotalBar);
        spriteTotalBarLevels = new Sprite(Tools.dipFloatToPixel(23f * tabletFactor),
                Tools.dipToPixel(45f * tabletFactor), mTexRegTotalBar);

        // The total-stars text sits at 230dp on the bar in the free version and 290dp in the full
        // one.
        float totalStarsTextX;
        if (Tools.isFreeVersion(getSmgr())) {
            totalStarsTextX = Tools.dipFloatToPixel(230f * tabletFactor);
        } else {
            totalStarsTextX = Tools.dipFloatToPixel(290f * tabletFactor);
        }
        

        
        // ChangeableText reserves room for at most 20 characters at creation, so the formatted
        // total_stars string has to fit in that.
        totalStarsScenariosText = 
            new ChangeableText(totalStarsTextX,
            Tools.dipFloatToPixel(1), mOogieboogieFont, "", 20);
        totalStarsLevelsText = 
            new ChangeableText(totalStarsTextX,
            Tools.dipFloatToPixel(1), mOogieboogieFont, "", 20);
        
        // menu box (time to eat)
        spriteBoxTimeToEat = new Sprite(
                Tools.dipFloatToPixel(28f * tabletFactor),
                Tools.dipFloatToPixel(95f * tabletFactor),
                mTexRegMenuBox.clone()) {

            // Touches go to clickedScenario, which reads the Scenario stored in this box's user
            // data; with no Scenario it returns false and the touch is not consumed.
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                cancelDPadUse();
                return clickedScenario(this, pSceneTouchEvent);
            }

        };
        // The icon is centred with the Time To Eat box's width, which holds for every box cloned
        // from the same menu_box region.
        spriteBoxTimeToEat.attachChild(
                new Sprite(spriteBoxTimeToEat.getWidth() / 2 - 
                        mTpGameMenuBoxesLib.get("menu_box_tte.png").getWidth() / 2,
                        Tools.dipFloatToPixel(13),
                        mTpGameMenuBoxesLib.get("menu_box_tte.png"))
        );
        // x is 0 for now; attachScenarioBox centres the text once it knows the string.
        timeToEatStarsText = new ChangeableText(0, Tools.dipFloatToPixel(55f * tabletFactor),
            mOogieboogieFont, "", 15);
        timeToEatStarsText.setScale(tabletFactor);
        spriteBoxTimeToEat.attachChild(timeToEatStarsText);

        // menu box (wild hills)
        spriteBoxWildHills = new Sprite(
                Tools.dipFloatToPixel(266f * tabletFactor),
                Tools.dipFloatToPixel(95f * tabletFactor),
                mTexRegMenuBox.clone()) {

            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                cancelDPadUse();
                return clickedScenario(this, pSceneTouchEvent);
            }

        };
        spriteBoxWildHills.attachChild(
                new Sprite(spriteBoxTimeToEat.getWidth() / 2 - 
                        mTpGameMenuBoxesLib.get("menu_box_wh.png").getWidth() / 2,
                        Tools.dipFloatToPixel(13),
                        mTpGameMenuBoxesLib.get("menu_box_wh.png"))
        );
        wildHillsStarsText = new ChangeableText(0, Tools.dipToPixel(55f * tabletFactor),
            mOogieboogieFont, "", 15);
        wildHillsStarsText.setScale(tabletFactor);
        spriteBoxWildHills.attachChild(wildHillsStarsText);

        // menu box (dry escape)
        spriteBoxDryEscape = new Sprite(
                Tools.dipFloatToPixel(28f * tabletFactor),
                Tools.dipFloatToPixel(200f * tabletFactor),
                mTexRegMenuBox.clone()) {

            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                cancelDPadUse();
                return clickedScenario(this, pSceneTouchEvent);
            }

        };
        spriteBoxDryEscape.attachChild(
                new Sprite(spriteBoxTimeToEat.getWidth() / 2 - 
                        mTpGameMenuBoxesLib.get("menu_box_de.png").getWidth() / 2 ,
                        Tools.dipFloatToPixel(13),
                        mTpGameMenuBoxesLib.get("menu_box_de.png"))
        );
        dryEscapeStarsText = new ChangeableText(0, Tools.dipToPixel(55f * tabletFactor),
            mOogieboogieFont, "", 15);
        dryEscapeStarsText.setScale(tabletFactor);
        spriteBoxDryEscape.attachChild(dryEscapeStarsText);

        // menu box (scary crypts)
        spriteBoxScaryCrypts = new Sprite(
                Tools.dipFloatToPixel(266f * tabletFactor),
                Tools.dipFloatToPixel(200f * tabletFactor),
                mTexRegMenuBox.clone()) {

            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                cancelDPadUse();
                return clickedScenario(this, pSceneTouchEvent);
            }

        };
        spriteBoxScaryCrypts.attachChild(
                new Sprite(spriteBoxTimeToEat.getWidth() / 2 - 
                        mTpGameMenuBoxesLib.get("menu_box_sc.png").getWidth() / 2 ,
                        Tools.dipFloatToPixel(13),
                        mTpGameMenuBoxesLib.get("menu_box_sc.png"))
        );
        scaryCryptsStarsText = new ChangeableText(0, Tools.dipToPixel(55f * tabletFactor),
            mOogieboogieFont, "", 15);
        scaryCryptsStarsText.setScale(tabletFactor);
        spriteBoxScaryCrypts.attachChild(scaryCryptsStarsText);

        // The extra-scenario boxes reuse the four grid positions of the first set; the two sets do
        // not overlap on screen because their layers are filled one at a time.
        spriteBoxCandyFeast = new Sprite(Tools.dipFloatToPixel(28f * tabletFactor),
                Tools.dipFloatToPixel(95f * tabletFactor),
                mTexRegMenuBox.clone()) {

            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                cancelDPadUse();
                return clickedScenario(this, pSceneTouchEvent);
            }

        };
        spriteBoxCandyFeast.attachChild(
                new Sprite(spriteBoxCandyFeast.getWidth() / 2 - 
                        mTpGameMenuBoxesLib.get("menu_box_cf.png").getWidth() / 2 ,
                        Tools.dipFloatToPixel(13),
                        mTpGameMenuBoxesLib.get("menu_box_cf.png"))
        );
        candyFeastStarsText = new ChangeableText(0, Tools.dipToPixel(55f * tabletFactor),
            mOogieboogieFont, "", 15);
        candyFeastStarsText.setScale(tabletFactor);
        spriteBoxCandyFeast.attachChild(candyFeastStarsText);

        spriteBoxSilentNight = new Sprite(Tools.dipFloatToPixel(266f * tabletFactor),
                Tools.dipFloatToPixel(95f * tabletFactor),
                mTexRegMenuBox.clone()) {

            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                cancelDPadUse();
                return clickedScenario(this, pSceneTouchEvent);
            }

        };
        spriteBoxSilentNight.attachChild(
                new Sprite(spriteBoxSilentNight.getWidth() / 2 - 
                        mTpGameMenuBoxesLib.get("menu_box_sn.png").getWidth() / 2,
                        Tools.dipFloatToPixel(13),
                        mTpGameMenuBoxesLib.get("menu_box_sn.png"))
        );
        silentNightStarsText = new ChangeableText(0, Tools.dipToPixel(55f * tabletFactor),
            mOogieboogieFont, "", 15);
        silentNightStarsText.setScale(tabletFactor);
        spriteBoxSilentNight.attachChild(silentNightStarsText);

        spriteBoxMixedMeal = new Sprite(Tools.dipFloatToPixel(28f * tabletFactor),
                Tools.dipFloatToPixel(200f * tabletFactor),
                mTexRegMenuBox.clone()) {

            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                cancelDPadUse();
                return clickedScenario(this, pSceneTouchEvent);
            }

        };
        spriteBoxMixedMeal.attachChild(
                new Sprite(spriteBoxMixedMeal.getWidth() / 2 - 
                        mTpGameMenuBoxesLib.get("menu_box_mm.png").getWidth() / 2,
                        Tools.dipFloatToPixel(13),
                        mTpGameMenuBoxesLib.get("menu_box_mm.png"))
        );
        mixedMealStarsText = new ChangeableText(0, Tools.dipToPixel(55f * tabletFactor),
            mOogieboogieFont, "", 15);
        mixedMealStarsText.setScale(tabletFactor);
        spriteBoxMixedMeal.attachChild(mixedMealStarsText);
        
        // Built from its own promo art rather than a cloned menu box, and opens an external view
        // intent instead of a scenario, so it carries no Scenario in its user data.
        spriteBoxGS2 = new Sprite(Tools.dipFloatToPixel(266f * tabletFactor),
                Tools.dipFloatToPixel(200f * tabletFactor),
                mTpGameMenuBoxesLib.get("menu_box_promo_gs2.png")) {
            
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                // Tinted while pressed and reset to white on release, whether or not the release
                // was inside.
                if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                    setColor(0.75f, 0.8f, 0.8f);
                } else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                    if (contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Tools.getUriForGS2(getSmgr()));
                        getSmgr().startActivity(intent);
                    }
                    setColor(1f, 1f, 1f);
                }
                return true;
            }

        };

        mTexturesCache.add(texGameMenuScens);
        mTexturesCache.add(texGameMenuBoxes);
        getSmgr().getEngine().getTextureManager().loadTextures(
                texGameMenuScens, texGameMenuBoxes);

    }

    private void loadResourcesLevels() {
    }

    /**
     * Builds the free version's promo panel as a copy of the scenarios panel (same skin, total bar
     * and back-button art) with a buy button, teaser art and rotating text. It reads
     * mTpGamePromoLib and the scenarios sprites, so both earlier loaders must have run.
     */
    private void loadResourcesPromoFull() {
        TextureRegion mTexRegPromoEvil;
        TextureRegion mTexRegPromoDecoy;
        TiledTextureRegion mTexRegPromoBuyNow;
        TextureRegion mTexRegPromoDryEscape0;
        TextureRegion mTexRegPromoDryEscape1;
        TextureRegion mTexRegPromoDryEscape2;
        TextureRegion mTexRegPromoScaryCrypts0;
        TextureRegion mTexRegPromoScaryCrypts1;
        TextureRegion mTexRegPromoScaryCrypts2;
        Sprite spritePromoEvil;
        Sprite spritePromoDecoy;
        Sprite spriteTotalBarPromo;
        
        mTexRegPromoEvil = mTpGamePromoLib.get("promo_evil.png");
        mTexRegPromoDecoy = mTpGamePromoLib.get("promo_decoy.png");
        mTexRegPromoBuyNow = new TiledTextureRegion(
                mTpGamePromoLib.get("promo_buy_now.png"), 2, 1);
        mTexRegPromoDryEscape0 = mTpGamePromoLib.get("promo_dry_escape_0.png");
        mTexRegPromoDryEscape1 = mTpGamePromoLib.get("promo_dry_escape_1.png");
        mTexRegPromoDryEscape2 = mTpGamePromoLib.get("promo_dry_escape_2.png");
        mTexRegPromoScaryCrypts0 = mTpGamePromoLib.get("promo_scary_crypts_0.png");
        mTexRegPromoScaryCrypts1 = mTpGamePromoLib.get("promo_scary_crypts_1.png");
        mTexRegPromoScaryCrypts2 = mTpGamePromoLib.get("promo_scary_crypts_2.png");

        // promo sprites
        spritePromoEvil = new Sprite(
                Tools.dipToPixel(35f * tabletFactor),
                Tools.dipToPixel(250f * tabletFactor),
                mTexRegPromoEvil);
        spritePromoDecoy = new Sprite(
                Tools.dipToPixel(415f * tabletFactor),
                Tools.dipToPixel(250f * tabletFactor),
                mTexRegPromoDecoy);
        // Centred horizontally on the panel using the width of one tile, not of the whole two-tile
        // region.
        spritePromoBuyBtn = new TiledSprite(
                spriteOverSkinScenarios.getWidth() / 2 - 
                        mTexRegPromoBuyNow.getTileWidth() / 2,
                Tools.dipFloatToPixel(265f * tabletFactor),
                mTexRegPromoBuyNow){
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                    setCurrentTileIndex(1);
                } else {
                    if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                        if (contains(pSceneTouchEvent.getX(),
                                        pSceneTouchEvent.getY())) {
                            // Opens Configuration.provider.uriFull in a view intent through
                            // openMarketActivity.
                            openMarketActivity(Uri.parse(Configuration.provider.uriFull));
                        }
                        setCurrentTileIndex(0);
                    }
                }
                return true;
            }
        };
        
        float yOffsetSkin = (getSmgr().getScreenHeight() / 2 -
                spriteOverSkinScenarios.getHeight() / 2);
        // Starts 50dp past the right edge like the other panels, so selectedBack can send it back
        // to its initial X.
        spriteOverSkinPromo = new Sprite(
                getSmgr().getScreenWidth() + Tools.dipToPixel(50),
                yOffsetSkin,
                spriteOverSkinScenarios.getTextureRegion()) {
            @Override
            protected void onManagedDraw(GL10 pGL, Camera pCamera) {
                GLHelper.enableDither(pGL);
                super.onManagedDraw(pGL, pCamera);
                GLHelper.disableDither(pGL);
            }            
        };
        spriteTotalBarPromo = new Sprite(Tools.dipFloatToPixel(23f * tabletFactor),
                Tools.dipFloatToPixel(45f * tabletFactor), 
                spriteTotalBarScenarios.getTextureRegion());
        spriteBackPromoBtn = new TiledSprite(Tools.dipFloatToPixel(25f * tabletFactor),
                Tools.dipFloatToPixel(7f * tabletFactor), 
                spriteBackScenariosBtn.getTextureRegion()) {
                    @Override
                    public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                            float pTouchAreaLocalX, float pTouchAreaLocalY) {
                        if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                            setCurrentTileIndex(1);
                        } else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                            if (contains(pSceneTouchEvent.getX(),
                                            pSceneTouchEvent.getY())) {
                                cancelDPadUse();
                                selectedBack();
                            }
                            setCurrentTileIndex(0);
                        }
                        return true;
                    };
                };
        // Anchored at 450dp on the bar; makeFullSceneEffects subtracts each text's width from this
        // initial X, so every text ends at that point.
        promoFullText = new ChangeableText(Tools.dipFloatToPixel(450f * tabletFactor),
                Tools.dipFloatToPixel(1f * tabletFactor),
                mOogieboogieFont, "", 20);
        // All three frames of a set share one position; only their alpha changes over time.
        spritesPromoDryEscape = new Sprite[] {
                new Sprite(
                        Tools.dipFloatToPixel(35f * tabletFactor),
                        Tools.dipFloatToPixel(92f * tabletFactor),
                        mTexRegPromoDryEscape0),
                new Sprite(
                        Tools.dipFloatToPixel(35f * tabletFactor),
                        Tools.dipFloatToPixel(92f * tabletFactor),
                        mTexRegPromoDryEscape1),
                new Sprite(
                        Tools.dipFloatToPixel(35f * tabletFactor),
                        Tools.dipFloatToPixel(92f * tabletFactor),
                        mTexRegPromoDryEscape2)   
        };
        spritesPromoScaryCrypts = new Sprite[] {
                new Sprite(
                        Tools.dipFloatToPixel(265f * tabletFactor),
                        Tools.dipFloatToPixel(92f * tabletFactor),
                        mTexRegPromoScaryCrypts0),
                new Sprite(
                        Tools.dipFloatToPixel(265f * tabletFactor),
                        Tools.dipFloatToPixel(92f * tabletFactor),
                        mTexRegPromoScaryCrypts1),
                new Sprite(
                        Tools.dipFloatToPixel(265f * tabletFactor),
                        Tools.dipFloatToPixel(92f * tabletFactor),
                        mTexRegPromoScaryCrypts2)   
        };
        // Source-alpha blending on each frame, so the alpha value that the fades animate controls
        // how much of the frame shows.
        spritesPromoDryEscape[0].setBlendFunction(
                GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        spritesPromoDryEscape[1].setBlendFunction(
                GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        spritesPromoDryEscape[2].setBlendFunction(
                GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        spritesPromoScaryCrypts[0].setBlendFunction(
                GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        spritesPromoScaryCrypts[1].setBlendFunction(
                GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        spritesPromoScaryCrypts[2].setBlendFunction(
                GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // attaches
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
        
        // The rotating text and back button sit on the promo total bar, matching the layout of the
        // scenarios panel's bar.
        spriteTotalBarPromo.attachChild(promoFullText);
        spriteTotalBarPromo.attachChild(spriteBackPromoBtn);
    }

    
    /**
     * Loads the gift-box circle that opens the extra scenarios, plus the art that addPackExtArts
     * places under the extra scenarios' level grids.
     */
    private void loadResourcesGiftBox() {
        // atlas creator global packer
        TexturePack tpGiftBox = null;
        try {
            tpGiftBox = new TexturePackLoader(getSmgr(), Tools.assetBaseDpi, 
                    TexturePackerSource.ASSETS).loadFromAsset(getSmgr(), 
                    "cfg_game_menu_giftbox.xml");
        } catch (TexturePackParseException e1) {
            e1.printStackTrace();
        }
        ITexture texGiftBox = tpGiftBox.getTexture();
        mTpGameGiftBoxLib = tpGiftBox.getTexturePackTextureRegionLibrary();
        
        TextureRegion mTexRegBoxCircle = mTpGameGiftBoxLib.get(
                "present_box_circle.png");
        TextureRegion mTexRegPresentBox = mTpGameGiftBoxLib.get(
                "present_box.png");
        // Touches are handled by clickedGiftBox; the present attached below becomes child 0, which
        // clickedGiftBox pulses.
        spriteBoxCircle = new Sprite(Tools.dipFloatToPixel(220f * tabletFactor),
                Tools.dipFloatToPixel(150f * tabletFactor),
                mTexRegBoxCircle) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                return clickedGiftBox(this, pSceneTouchEvent);
            }
        };
        // Centred inside the circle, then offset by 1dp on each axis.
        spritePresentBox = new Sprite(
                mTexRegBoxCircle.getWidth() / 2 - mTexRegPresentBox.getWidth() / 2
                    + Tools.dipFloatToPixel(1),
                mTexRegBoxCircle.getHeight() / 2 - mTexRegPresentBox.getHeight() / 2
                    + Tools.dipFloatToPixel(1),
                mTexRegPresentBox);
        spriteBoxCircle.attachChild(spritePresentBox);
        mTexturesCache.add(texGiftBox);
        getSmgr().getEngine().getTextureManager().loadTexture(texGiftBox);
    }

    /**
     * From here on both factories read from the mfx/ asset folder; the menu set is loaded before
     * the game set.
     */
    private void onLoadSounds() {
        MusicFactory.setAssetBasePath("mfx/");
        SoundFactory.setAssetBasePath("mfx/");
        onLoadMenuSounds();
        onLoadGameSounds();
    }

    /**
     * Theme music is kept in themeMusic instead of the resource map; the two menu effects are
     * registered by the keys that playSound reads back.
     */
    private void onLoadMenuSounds() {
    	try {
            themeMusic = MusicFactory.createMusicFromAsset(
                    getSmgr().getMusicManager(), getSmgr(), "music_theme.ogg");
            // Looping, so restoreMusic only has to call play and the track runs until it is
            // paused.
            themeMusic.setLooping(true);
            getSmgr().addResource("fx_swish", SoundFactory.createSoundFromAsset(
                   getSmgr().getSoundManager(), getSmgr(), "fx_swish.ogg"));
            getSmgr().addResource("fx_glup", SoundFactory.createSoundFromAsset(
                   getSmgr().getSoundManager(), getSmgr(), "fx_glup.ogg"));
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }

    /**
     * Registers the in-game effects with the scene manager by key; an IOException on any file
     * skips the rest of this block.
     */
    private void onLoadGameSounds() {
        try {
       
            getSmgr().addResource("game_over", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "game_over.ogg"));
            getSmgr().addResource("menu_cut_edge", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "menu_cut_edge.ogg"));
            getSmgr().addResource("menu_burn_node", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "menu_burn_node.ogg"));
            getSmgr().addResource("menu_locate_decoy", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "menu_locate_decoy.ogg"));
            getSmgr().addResource("menu_rescue_bug", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "menu_rescue_bug.ogg"));
            getSmgr().addResource("action_cut_edge", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "action_cut_edge.ogg"));
            getSmgr().addResource("action_burn_node", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "action_burn_node.ogg"));
            getSmgr().addResource("action_locate_decoy", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "action_locate_decoy.ogg"));
            getSmgr().addResource("action_rescue_bug", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "action_rescue_bug.ogg"));
            getSmgr().addResource("action_pause_restart", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "action_pause_restart.ogg"));
            getSmgr().addResource("spider_walk", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "spider_walk.ogg"));
            getSmgr().addResource("spider_licking", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "spider_licking.ogg"));
            getSmgr().addResource("spider_angry", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "spider_angry.ogg"));
            getSmgr().addResource("bug_flapping", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "bug_flapping.ogg"));
            
            // short
            getSmgr().addResource("bug_scream", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "bug_scream.ogg"));
            getSmgr().addResource("bug_laugh", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "bug_laugh.ogg"));
            getSmgr().addResource("bug_iujuuu", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "bug_iujuuu.ogg"));
            getSmgr().addResource("bug_jupeee", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "bug_jupeee.ogg"));
            getSmgr().addResource("bug_ohoh", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "bug_ohoh.ogg"));
            getSmgr().addResource("bug_waw", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "bug_waw.ogg"));
            getSmgr().addResource("bug_wow", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "bug_wow.ogg"));
            
            getSmgr().addResource("highlight", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "highlight.ogg"));  
            getSmgr().addResource("fx_yeah", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "fx_yeah.ogg"));
            getSmgr().addResource("fx_aleluya", SoundFactory.createSoundFromAsset(
                    getSmgr().getSoundManager(), getSmgr(), "fx_aleluya.ogg"));

            
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }


    /**
     * Builds the scene graph from the loaded resources, attaches both panels off screen, sets the
     * main state, starts music and may show the rating dialog.
     */
    @Override
    public void onLoad() {
      
        // With binding on, a touch that went down on an area keeps going to that area after moving
        // off it, so the buttons still get the up event and can test contains.
        setTouchAreaBindingEnabled(true);
        // The colour is parsed once and each channel is divided by 255 to get the 0..1 floats that
        // ColorBackground takes.
        int bckgColor = Color.parseColor("#18231C");

        setBackground(new ColorBackground(
                Color.red(bckgColor) / 255f,
                Color.green(bckgColor) / 255f,
                Color.blue(bckgColor) / 255f));
        
        // Main menu first, then the options child scene, which is built here but not shown.
        loadMainMenu();
        loadOptionsScene();
        
        // scenario scene
        attachChild(spriteOverSkinScenarios);
        // The back button and total text hang off the total bar, which hangs off the panel, so
        // they slide with it.
        spriteTotalBarScenarios.attachChild(spriteBackScenariosBtn);
        spriteTotalBarScenarios.attachChild(totalStarsScenariosText);
        spriteOverSkinScenarios.attachChild(spriteTotalBarScenarios);
        spriteOverSkinScenarios.attachChild(layerOverSkinScenarios);
        spriteOverSkinScenarios.attachChild(layerOverSkinPackExt);
        // levels scene
        attachChild(spriteOverSkinLevels);
        spriteTotalBarLevels.attachChild(spriteBackLevelsBtn);
        spriteTotalBarLevels.attachChild(totalStarsLevelsText);
        spriteOverSkinLevels.attachChild(spriteTotalBarLevels);
        spriteOverSkinLevels.attachChild(layerOverSkinLevels);

        // The free version adds the promo panel and corner; the full version calls
        // importStarsFromFree instead.
        if (Tools.isFreeVersion(getSmgr())) {
            attachChild(spriteOverSkinPromo);
            attachChild(spritePromoCorner);
        } else {
            importStarsFromFree();
        }
        
        // Both panels are still off screen at this point, so MAIN matches what is visible.
        menuState = MenuState.MAIN;
        
        restoreMusic();

        // Runs on each onLoad, which is where launches of the menu are counted.
        checkNotificationMessages();
    }
    
    
    /**
     * Registers the sign buttons and rebuilds the DPad grid for the main menu.
     */
    private void registerTouchAreasMainMenu() {
        registerTouchArea(spritePlayBtn);
        registerTouchArea(spriteOptsBtn);
        registerTouchArea(spriteStoryBtn);
        registerTouchArea(spritePromo2Btn);
        registerTouchArea(spriteFacebookBtn);
        registerTouchArea(spriteSoundsBtn);
        if (Tools.isFreeVersion(getSmgr())) {
            registerTouchArea(spritePromoFullVersionBtn);
        }
        
        
        // Rows: Play, Options, then Story, promo and fan-page buttons side by side, then the sound
        // button, which shares mCallbackBtnSwitchSound with its touch handler.
        dPadSprite = new DPadSprite[][]{
                {
                    DPadSprite.create(spritePlayBtn, new Callback<BaseSprite>() {                        
                        @Override
                        public void onCallback(BaseSprite pCallbackValue) {
                            selectedPlay();
                        }
                    })
                },
                {
                    DPadSprite.create(spriteOptsBtn, new Callback<BaseSprite>() {                        
                        @Override
                        public void onCallback(BaseSprite pCallbackValue) {
                            selectedOptions();
                        }
                    })
                },
                {
                    DPadSprite.create(spriteStoryBtn, new Callback<BaseSprite>() {                        
                        @Override
                        public void onCallback(BaseSprite pCallbackValue) {
                            selectedStory();
                        }
                    }),
                    DPadSprite.create(spritePromo2Btn, new Callback<BaseSprite>() {                        
                        @Override
                        public void onCallback(BaseSprite pCallbackValue) {
                            selectedPromo2();
                        }
                    }),
                    DPadSprite.create(spriteFacebookBtn, new Callback<BaseSprite>() {                        
                        @Override
                        public void onCallback(BaseSprite pCallbackValue) {
                            selectedFacebook();
                        }
                    })
                },
                {
                    DPadSprite.create(spriteSoundsBtn, mCallbackBtnSwitchSound)
                }
                
        };
        
        // Starts on Play; the highlight is drawn only if the user is already steering with the
        // DPad.
        selI = 0;
        selJ = 0;
        
        if (Tools.isUsingDPad) {
            Tools.setColor(dPadSprite[selI][selJ].mSprite, Constants.SEL_PAD_COLOR);
        }
    }
    
    
    /**
     * Registers the back button, the gift box and the four first-set boxes; the grid puts back on
     * top and the gift box alone in a row between the two rows of boxes.
     */
    private void registerTouchAreasScenarios() {
        registerTouchArea(spriteBackScenariosBtn);
        registerTouchArea(spriteBoxCircle);
        registerTouchArea(spriteBoxTimeToEat);
        registerTouchArea(spriteBoxWildHills);
        registerTouchArea(spriteBoxDryEscape);
        registerTouchArea(spriteBoxScaryCrypts);
        if (Tools.isFreeVersion(getSmgr())) {
            registerTouchArea(spritePromoFullVersionBtn);
        }
        
        // DPad activation reads the Scenario that attachScenarioBox stored in the box and goes
        // through selectedScenario, as a touch does.
        Callback<BaseSprite> mScenarioCallback = new Callback<BaseSprite>() {                        
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                Scenario scenario = (Scenario) pCallbackValue.getUserData();
                selectedScenario(scenario);
            }
        };
        
        dPadSprite = new DPadSprite[][]{
                {
                    // back button
                    DPadSprite.create(spriteBackScenariosBtn, new Callback<BaseSprite>() {                        
                        @Override
                        public void onCallback(BaseSprite pCallbackValue) {
                            selectedBack();
                        }
                    })
                },
                {
                    DPadSprite.create(spriteBoxTimeToEat, mScenarioCallback),
                    DPadSprite.create(spriteBoxWildHills, mScenarioCallback)
                },
                {
                    DPadSprite.create(spriteBoxCircle, mCallbackGiftBox)
                },
                {
                    DPadSprite.create(spriteBoxDryEscape, mScenarioCallback),
                    DPadSprite.create(spriteBoxScaryCrypts, mScenarioCallback)
                }
        };
        
        // Starts on row 1, column 0: the first scenario box rather than back.
        selI = 1;
        selJ = 0;
        if (Tools.isUsingDPad) {
            Tools.setColor(dPadSprite[selI][selJ].mSprite, Constants.SEL_PAD_COLOR);
        }
    }
    
    
    /**
     * The extra-scenarios panel. Its grid has row 0 back, row 1 the Candy Feast and Silent
     * Night boxes, and row 2 the Mixed Meal and GS2 boxes. The selection starts on Candy Feast.
     */
    private void registerTouchAreasExtraScenarios() {
        registerTouchArea(spriteBackScenariosBtn);
        registerTouchArea(spriteBoxCandyFeast);
        registerTouchArea(spriteBoxSilentNight);
        registerTouchArea(spriteBoxMixedMeal);
        registerTouchArea(spriteBoxGS2);
        
        if (Tools.isFreeVersion(getSmgr())) {
            registerTouchArea(spritePromoFullVersionBtn);
        }
        
        Callback<BaseSprite> mScenarioCallback = new Callback<BaseSprite>() {                        
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                Scenario scenario = (Scenario) pCallbackValue.getUserData();
                selectedScenario(scenario);
            }
        };
        
        dPadSprite = new DPadSprite[][]{
                {
                    // back button
                    DPadSprite.create(spriteBackScenariosBtn, new Callback<BaseSprite>() {                        
                        @Override
                        public void onCallback(BaseSprite pCallbackValue) {
                            selectedBack();
                        }
                    })
                },
                {
                    DPadSprite.create(spriteBoxCandyFeast, mScenarioCallback),
                    DPadSprite.create(spriteBoxSilentNight, mScenarioCallback)
                },
                {
                    DPadSprite.create(spriteBoxMixedMeal, mScenarioCallback),
                    DPadSprite.create(spriteBoxGS2, new Callback<BaseSprite>() {
                        @Override
                        public void onCallback(BaseSprite pCallbackValue) {
                            selectedPromo2();
                        }
                    })
                }
        };
        
        selI = 1;
        selJ = 0;
        if (Tools.isUsingDPad) {
            Tools.setColor(dPadSprite[selI][selJ].mSprite, Constants.SEL_PAD_COLOR);
        }
    }
    
    /**
     * Registers only back and buy; the selection starts on buy.
     */
    private void registerTouchAreasPromo() {
        registerTouchArea(spriteBackPromoBtn);
        registerTouchArea(spritePromoBuyBtn);
        
        dPadSprite = new DPadSprite[][]{
                {
                    // back button
                    DPadSprite.create(spriteBackPromoBtn, new Callback<BaseSprite>() {                        
                        @Override
                        public void onCallback(BaseSprite pCallbackValue) {
                            selectedBack();
                        }
                    })
                },
                {
                    DPadSprite.create(spritePromoBuyBtn, new Callback<BaseSprite>() {                        
                        @Override
                        public void onCallback(BaseSprite pCallbackValue) {
                            openMarketActivity(Uri.parse(Configuration.provider.uriFull));
                        }
                    })
                }
        };
        
        selI = 1;
        selJ = 0;
        if (Tools.isUsingDPad) {
            Tools.setColor(dPadSprite[selI][selJ].mSprite, Constants.SEL_PAD_COLOR);
        }
    }
    

    /**
     * Attaches the background layers from back to front, puts the buttons on the sign and
     * registers their touch areas.
     */
    private void loadMainMenu() {
attachChild(spriteBkgHills);
attachChild(layerBkgTrees);
attachChild(layerBkgFront);
        spriteBkgSign.attachChild(spritePlayBtn);
        spriteBkgSign.attachChild(spriteOptsBtn);
        spriteBkgSign.attachChild(spriteStoryBtn);
        spriteBkgSign.attachChild(spritePromo2Btn);
        spriteBkgSign.attachChild(spriteFacebookBtn);
        spriteBkgSign.attachChild(spriteSoundsBtn);

        registerTouchAreasMainMenu();
    }

    /**
     * Refreshes the four first-set boxes from the stars database and recomputes their locks; runs
     * inside a posted runnable after the layers were emptied.
     */
    private void loadScenariosScene() {
        
        // The total is read once and shared by all four boxes and the header text.
        int totalStars = StarsDBAdapter.getInstance(getSmgr()).getTotalStars();
        totalStarsScenariosText.setText(getSmgr().getString(R.string.total_stars, totalStars));
        attachScenarioBox(layerOverSkinScenarios, spriteBoxTimeToEat, timeToEatStarsText, 
                ScenarioName.TIME_TO_EAT.getKey(), totalStars);
        attachScenarioBox(layerOverSkinScenarios, spriteBoxWildHills, wildHillsStarsText, 
                ScenarioName.WILD_HILLS.getKey(), totalStars);
        attachScenarioBox(layerOverSkinScenarios, spriteBoxDryEscape, dryEscapeStarsText, 
                ScenarioName.DRY_ESCAPE.getKey(), totalStars);
        attachScenarioBox(layerOverSkinScenarios, spriteBoxScaryCrypts, scaryCryptsStarsText, 
                ScenarioName.SCARY_CRYPTS.getKey(), totalStars);
        // The gift box is attached after the boxes, so it is drawn on top of them.
        layerOverSkinScenarios.attachChild(spriteBoxCircle);
        registerTouchAreasScenarios();
    }
    
    /**
     * Same as loadScenariosScene for the three extra boxes plus the GS2 box, which has no lock
     * state; the total text keeps the value loadScenariosScene last set.
     */
    private void loadExtraScenariosScene() {
        
        int totalStars = StarsDBAdapter.getInstance(getSmgr()).getTotalStars();
        attachScenarioBox(layerOverSkinPackExt, spriteBoxCandyFeast, candyFeastStarsText, 
                ScenarioName.CANDY_FEAST.getKey(), totalStars);
        attachScenarioBox(layerOverSkinPackExt, spriteBoxSilentNight, silentNightStarsText, 
                ScenarioName.SILENT_NIGHT.getKey(), totalStars);
        attachScenarioBox(layerOverSkinPackExt, spriteBoxMixedMeal, mixedMealStarsText, 
                ScenarioName.MIXED_MEAL.getKey(), totalStars);
        layerOverSkinPackExt.attachChild(spriteBoxGS2);
        
        
        registerTouchAreasExtraScenarios();
    }

    /**
     * Looks up the scenario, stores it in the box's user data, decides its lock and label, centres
     * the label and attaches the box; an unknown key leaves the box detached with null user data.
     */
    private void attachScenarioBox(Entity pLayer, Sprite scenarioSprite, 
            ChangeableText scenarioText, String scenarioKey, int totalStars) {
        float scenarioTextX;
        String scenarioStarsString;
        Scenario scenario = LevelsHandler.getScenario(scenarioKey);
        scenarioSprite.setUserData(scenario);
        if (scenario != null) {
            // Locked while the player's total is below the scenario's unlock cost; for example,
            // starsToUnlock 30 with 25 total gives 5 > 0, so it is locked. Test mode unlocks every
            // scenario.
            if (!Configuration.testMode) {
                scenario.isLocked = scenario.starsToUnlock - totalStars > 0;
            } else {
                scenario.isLocked = false;
            }
            // In the free version Dry Escape and Scary Crypts show the full-version label whatever
            // the star count, and selectedScenario sends them to the promo panel.
            if (Tools.isFreeVersion(getSmgr()) && (ScenarioName.DRY_ESCAPE.getKey().equals(scenarioKey)
                        || ScenarioName.SCARY_CRYPTS.getKey().equals(scenarioKey))) {
                scenarioSprite.setColor(1f, 1f, 1f, 1f);
                scenarioStarsString = getSmgr().getString(R.string.in_full_version);
            } else if (scenario.isLocked) {
                // Locked boxes stay fully opaque and show how many stars are still missing,
                // starsToUnlock - totalStars.
                scenarioSprite.setColor(1f, 1f, 1f, 1f);
                scenarioStarsString = getSmgr().getString(R.string.locked_scene_pattern, 
                        scenario.starsToUnlock - totalStars);
            } else {
                // Unlocked boxes are drawn at 0.4 alpha; clickedScenario returns them to this same
                // alpha after a press.
                scenarioSprite.setColor(1f, 1f, 1f, 0.4f);
                
                int scenarioStars = StarsDBAdapter.
                        getInstance(getSmgr()).
                        getStarsInScenario(scenarioKey);
                // Three stars per level is the maximum; for example, 20 levels give 60.
                int scenarioMaxStars = LevelsHandler.
                        getNumberLevelsInScenario(scenarioKey) * 3;
                
                scenarioStarsString = getSmgr().getString(R.string.unlocked_scene_pattern, 
                        scenarioStars, scenarioMaxStars);
            }
            // Centres the label using the box's base width and the font's width of the final
            // string.
            scenarioTextX = scenarioSprite.getBaseWidth() / 2 
                - mOogieboogieFont.getStringWidth(scenarioStarsString) / 2;
            scenarioText.setPosition(
                    scenarioTextX, 
                    scenarioText.getY());
            scenarioText.setText(scenarioStarsString);
            pLayer.attachChild(scenarioSprite);
        }
    }

    /**
     * Reads the stored quality name, falling back to HIGH when nothing is stored; valueOf needs
     * the stored string to match a constant name.
     */
    private void loadPrefGQuality() {
        // graphic quality load
        String storedGraphicQuality = getSmgr().getSharedPreferences("GreedySpidersPrefs", 
                Context.MODE_PRIVATE).getString("graphicQuality", null);   
        if (storedGraphicQuality != null) {
            gQuality = GraphicQuality.valueOf(storedGraphicQuality);
        } else {
            gQuality = GraphicQuality.HIGH;
        }
    }
    
    /**
     * Builds the options child scene once: a transparent full-screen rectangle, then the
     * blackboard with title, graphic-quality selector and two button boxes, then a three-row DPad
     * grid. Each button's touch handler and its DPad entry run the same callback.
     */
    private void loadOptionsScene() {
        mOptionsScene = new DPadCameraScene(getSmgr().getCamera());
        mOptionsScene.setTouchAreaBindingEnabled(true);
        mOptionsScene.setBackgroundEnabled(false);
        
        // Starts fully transparent; showOptionsScene fades it to half alpha to dim the menu
        // behind.
        Rectangle rectBckg = new Rectangle(0f, 0f, getSmgr().getScreenWidth(), getSmgr().getScreenHeight());
        rectBckg.setColor(0f, 0f, 0f, 0f);
        
        // graphic quality load
        loadPrefGQuality();
        
        // Centred on screen; every other options element is its child, so the positions below are
        // relative to the board.
        Sprite spriteBlackboard = new Sprite(
                getSmgr().getScreenWidth() / 2 - mTexRegBlackboard.getWidth() / 2, 
                getSmgr().getScreenHeight() / 2 - mTexRegBlackboard.getHeight() / 2, 
                mTexRegBlackboard);
        
        Callback<BaseSprite> callbackBtnClose = new Callback<BaseSprite>() {
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                playSound("fx_glup");
                hideOptionsScene();
            }
        };
        
        // Placed 10dp in from the board's top-right corner.
        Sprite spriteClose = new Sprite(
                mTexRegBlackboard.getWidth() - mTexRegBlackboardClose.getWidth()
                - Tools.dipToPixel(10), 
                Tools.dipToPixel(10), mTexRegBlackboardClose) {
            public boolean onAreaTouched(org.anddev.andengine.input.touch.TouchEvent pSceneTouchEvent, 
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                // A press tints the sprite yellow; the release restores white and, if still
                // inside, clears any DPad highlight in the options scene before running the
                // callback the DPad entry also uses.
                if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                    setColor(.93f, .90f, 0);
                } else {
                    if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                        setColor(1, 1, 1);
                        if (contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                            mOptionsScene.cancelPadSelection();
                            callbackBtnClose.onCallback(this);
                        }
                    }
                }
                return true;
            };
        };
        spriteBlackboard.attachChild(spriteClose);
        mOptionsScene.registerTouchArea(spriteClose);

        String strOptions = getSmgr().getString(R.string.options).
                toUpperCase();
        Text optionsText = new Text(
                mTexRegBlackboard.getWidth() /2 - 
                    mChalkdusterFont.getStringWidth(strOptions) / 2,
                Tools.dipToPixel(32), mChalkdusterFont, strOptions);
        spriteBlackboard.attachChild(optionsText);
        Sprite spriteLine = new Sprite(mTexRegBlackboard.getWidth() / 2 -
                mTexRegLine.getWidth() / 2,
                Tools.dipToPixel(70),
                mTexRegLine);
        spriteBlackboard.attachChild(spriteLine);

        String strGQuality = getSmgr().getString(R.string.graphic_quality);
        Text gQualityText = new Text(
                mTexRegBlackboard.getWidth() /2 - 
                mChalkdusterFont.getStringWidth(strGQuality) / 2,
                Tools.dipToPixel(85), mChalkdusterFont, strGQuality,
                HorizontalAlign.CENTER);
        spriteBlackboard.attachChild(gQualityText);
        // Room for 10 characters; centred with the Chalkduster width of the current quality name.
        gQualityVarText = new ChangeableText(
                mTexRegBlackboard.getWidth() /2 - 
                    mChalkdusterFont.getStringWidth(gQuality.toString()) / 2,
                Tools.dipToPixel(133), mChalkdusterFont, gQuality.toString(),
                10);
        spriteBlackboard.attachChild(gQualityVarText);
        
        // Steps the quality back; in DPad mode the options selection is marked again afterwards.
        Callback<BaseSprite> callbackBtnPrev = new Callback<BaseSprite>() {
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                prevGraphicQuality(gQualityVarText);
                if (Tools.isUsingDPad) {
                    mOptionsScene.remarkPadSelection();
                }
            }
        };
        
        Sprite spritePrev = new Sprite(Tools.dipToPixel(70), 
                Tools.dipToPixel(115), mTexRegPrev) {
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, 
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                    setColor(.93f, .90f, 0);
                } else {
                    if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                        setColor(1, 1, 1);
                        if (contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                            mOptionsScene.cancelPadSelection();
                            callbackBtnPrev.onCallback(this);
                        }
                    }
                }
                return true;
            };
        };
        // Both arrows are drawn at 80% size.
        spritePrev.setScale(0.8f);
        spriteBlackboard.attachChild(spritePrev);
        mOptionsScene.registerTouchArea(spritePrev);

        Callback<BaseSprite> callbackBtnNext = new Callback<BaseSprite>() {
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                nextGraphicQuality(gQualityVarText);
                if (Tools.isUsingDPad) {
                    mOptionsScene.remarkPadSelection();
                }
            }
        };
        
        Sprite spriteNext = new Sprite(Tools.dipToPixel(275), Tools.dipToPixel(115), 
                mTexRegNext) {
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, 
                    float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                    setColor(.93f, .90f, 0);
                } else {
                    if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                        setColor(1, 1, 1);
                        if (contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                            mOptionsScene.cancelPadSelection();
                            callbackBtnNext.onCallback(this);
                        }
                    }
                }
                return true;
            };
        };
        spriteNext.setScale(0.8f);
        spriteBlackboard.attachChild(spriteNext);
        mOptionsScene.registerTouchArea(spriteNext);
        
        // The reset label is centred over the box by adding the box's left edge to half the box
        // width.
        float btnBoxX = Tools.dipToPixel(60);
        String strResetGame = getSmgr().getString(R.string.reset_game);
        Text resetGameText = new Text(
                mTexRegBtnBox.getWidth() / 2 + btnBoxX - 
                    mChalkdusterFont.getStringWidth(strResetGame) / 2,
                Tools.dipToPixel(210), mChalkdusterFont, strResetGame);
        spriteBlackboard.attachChild(resetGameText);
        Callback<BaseSprite> callbackBtnBox = new Callback<BaseSprite>() {
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                showResetDialog();
            }
        };
        Sprite spriteBtnBox = new Sprite(btnBoxX,
                Tools.dipToPixel(200), mTexRegBtnBox) {
            public boolean onAreaTouched(org.anddev.andengine.input.touch.TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                    setColor(.93f, .90f, 0);
                    resetGameText.setColor(.93f, .90f, 0);
                } else {
                    if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                        setColor(1, 1, 1);
                        resetGameText.setColor(1, 1, 1);
                        if (contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                            mOptionsScene.cancelPadSelection();
                            callbackBtnBox.onCallback(this);
                        }
                    }
                }
                return true;
            };
        };
        spriteBlackboard.attachChild(spriteBtnBox);
        mOptionsScene.registerTouchArea(spriteBtnBox);
        
        float btnBoxSmallX = Tools.dipToPixel(280);
        // Same centring for the one-letter label on the small box, which opens showCRDialog.
        final Text crText = new Text(
                mTexRegBtnBoxSmall.getWidth() / 2 + btnBoxSmallX - 
                    mChalkdusterFont.getStringWidth("C") / 2,
                Tools.dipToPixel(210), mChalkdusterFont, "C");
        spriteBlackboard.attachChild(crText);
        Callback<BaseSprite> callbackBtnBoxSmall = new Callback<BaseSprite>() {
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                showCRDialog();
            }
        };
        Sprite spriteBtnBoxSmall = new Sprite(btnBoxSmallX,
                Tools.dipToPixel(200), mTexRegBtnBoxSmall) {
            public boolean onAreaTouched(org.anddev.andengine.input.touch.TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                    setColor(.93f, .90f, 0);
                    crText.setColor(.93f, .90f, 0);
                } else {
                    if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                        setColor(1, 1, 1);
                        crText.setColor(1, 1, 1);
                        if (contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                            mOptionsScene.cancelPadSelection();
                            callbackBtnBoxSmall.onCallback(this);
                        }
                    }
                }
                return true;
            };
        };
        spriteBlackboard.attachChild(spriteBtnBoxSmall);
        mOptionsScene.registerTouchArea(spriteBtnBoxSmall);
        
        
        // Rectangle first and board second: showOptionsScene fetches them as child 0 and child 1.
        mOptionsScene.attachChild(rectBckg);
        mOptionsScene.attachChild(spriteBlackboard);
        
        // A local grid for the options scene only, leaving the menu's dPadSprite field as it was:
        // row 0 close, row 1 previous and next, row 2 the two button boxes.
        DPadSprite[][] dPadSprite = new DPadSprite[3][];
        
        dPadSprite[0] = new DPadSprite[] {
                DPadSprite.create(spriteClose, callbackBtnClose)
        };
        dPadSprite[1] = new DPadSprite[] {
                DPadSprite.create(spritePrev, callbackBtnPrev),
                DPadSprite.create(spriteNext, callbackBtnNext)
        };
        dPadSprite[2] = new DPadSprite[] {
                DPadSprite.create(spriteBtnBox, callbackBtnBox),
                DPadSprite.create(spriteBtnBoxSmall, callbackBtnBoxSmall)
        };
        
        mOptionsScene.setDPadButtons(dPadSprite, Constants.SEL_PAD_COLOR);
    }
    

    /**
     * Re-reads the stored quality, recentres its text, then attaches the options scene and fades
     * the dimming rectangle to 0.5 and the board to 1 over 0.25 s.
     */
    private void showOptionsScene() {
        if (mOptionsScene != null) {
            Font boardFont = (Font) getSmgr().getResource("FONT_CHALKDUSTER");
            loadPrefGQuality();
            gQualityVarText.setText(gQuality.toString());
            gQualityVarText.setPosition(
                    mTexRegBlackboard.getWidth() /2 - 
                        boardFont.getStringWidth(gQuality.toString()) / 2,
                    gQualityVarText.getInitialY());
            
            // Index lookups depend on loadOptionsScene attaching the rectangle before the board.
            Rectangle rectBckg = ((Rectangle) mOptionsScene.getChild(0));
            Sprite spriteBlackboard = ((Sprite) mOptionsScene.getChild(1));
            
            rectBckg.setAlpha(0);
            spriteBlackboard.setAlpha(0);
            // The flags are draw, update and touch modality: the menu keeps drawing underneath
            // while its updates and touches are held back by the child.
            setChildScene(mOptionsScene, false, true, true);
            rectBckg.registerEntityModifier(new AlphaModifier(0.25f, 0, 0.5f));
            spriteBlackboard.registerEntityModifier(new AlphaModifier(0.25f, 0, 1f));
            if (Tools.isUsingDPad) {
                // In DPad mode the close button at row 0, column 0 starts highlighted.
                mOptionsScene.markPadSelection(0, 0, Constants.SEL_PAD_COLOR);
            }
        }
    }

    /**
     * Clears whatever child scene is attached; onKeyDown calls this on Back for dialogs too. It
     * then restores the menu grid's highlight: opaque white when not
     * in DPad mode, or the selection colour otherwise.
     */
    private void hideOptionsScene() {
        // The bounds check covers a grid replaced with fewer rows or columns than the stored
        // selection.
        if (dPadSprite != null && selI < dPadSprite.length
                && selJ < dPadSprite[selI].length) {
            if (!Tools.isUsingDPad) {
                Tools.setColor(dPadSprite[selI][selJ].mSprite, Color.WHITE);
            } else {
                Tools.setColor(dPadSprite[selI][selJ].mSprite,
                        Constants.SEL_PAD_COLOR);
            }
        }
        clearChildScene(); 
    }

    /**
     * Steps forward and wraps from the last constant to the first, then recentres the text,
     * updates it and saves; for example, with three constants ordinal 2 goes to 0.
     */
    private void nextGraphicQuality(ChangeableText gQualityVarText) {
        int i = 0;
        if (gQuality.ordinal() < GraphicQuality.values().length - 1) {
            i = gQuality.ordinal() + 1;
        }
        gQuality = GraphicQuality.values()[i];
        gQualityVarText.setPosition(
                mTexRegBlackboard.getWidth() /2 - 
                mChalkdusterFont.getStringWidth(gQuality.toString()) / 2,
                gQualityVarText.getInitialY());
        gQualityVarText.setText(gQuality.toString());
        saveGraphicQuality();
    }

    /**
     * Steps backward and wraps from the first constant to the last: ordinal 0 goes to
     * values().length - 1.
     */
    private void prevGraphicQuality(ChangeableText gQualityVarText) {
        int i = GraphicQuality.values().length - 1;
        if (gQuality.ordinal() > 0) {
            i = gQuality.ordinal() - 1;
        }
        gQuality = GraphicQuality.values()[i];
        gQualityVarText.setPosition(
                mTexRegBlackboard.getWidth() /2 - 
                mChalkdusterFont.getStringWidth(gQuality.toString()) / 2,
                gQualityVarText.getInitialY());
        gQualityVarText.setText(gQuality.toString());
        saveGraphicQuality();
    }
    
    /**
     * commit writes synchronously, so the choice is stored before this method returns.
     */
    private void saveGraphicQuality() {
        SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("graphicQuality", gQuality.toString());
        editor.commit();            
    }

    /**
     * Play: switches to SCENARIOS, posts the panel rebuild and slides the layers: hills 40dp and
     * trees 70dp left over 1.2 s, the front layer with the sign fully off the left edge, and the
     * scenarios panel from the right to the centre after 0.1 s.
     */
    private void selectedPlay() {
        menuState = MenuState.SCENARIOS;
        drawScenariosFrame();
        // Clearing first stops any slide still running from an earlier transition, so each new
        // MoveXModifier starts from the current X with nothing competing.
        spriteBkgHills.clearEntityModifiers();
        layerBkgTrees.clearEntityModifiers();
        layerBkgFront.clearEntityModifiers();
        spriteOverSkinScenarios.clearEntityModifiers();
        
        spriteBkgHills.registerEntityModifier(new MoveXModifier(1.2f,
                spriteBkgHills.getX(), spriteBkgHills.getInitialX()
                - Tools.dipToPixel(40), EaseExponentialOut
                .getInstance()));
        layerBkgTrees.registerEntityModifier(new MoveXModifier(1.2f,
                layerBkgTrees.getX(), layerBkgTrees.getInitialX()
                        - Tools.dipToPixel(70), EaseExponentialOut
                        .getInstance()));
        layerBkgFront.registerEntityModifier(new MoveXModifier(1.2f,
                layerBkgFront.getX(), -layerBkgFront.getWidth(),
                EaseExponentialOut.getInstance()));
        // Centre X of the panel; for example, an 800-wide screen and a 600-wide panel give 100.
        float overSkinX = (getSmgr().getScreenWidth() - 
                spriteOverSkinScenarios.getWidth()) / 2;
        spriteOverSkinScenarios.registerEntityModifier(
            new SequenceEntityModifier(
                new DelayModifier(0.1f),
                new MoveXModifier(1f,
                    spriteOverSkinScenarios.getX(), overSkinX,
                    EaseExponentialOut.getInstance())));
        // Swish at normal rate; selectedBack plays it at 0.7.
        playSound("fx_swish", 1f);
    }

    private void selectedOptions() {
        playSound("fx_glup");
        showOptionsScene();
    }
    
    /**
     * Music is paused before StoryScene is pushed; onResumeScene starts it again through
     * restoreMusic.
     */
    private void selectedStory() {
        playSound("fx_glup");
        pauseMusic();
        getSmgr().showLoadingScene(this, new StoryScene(getSmgr()), 
                StateAction.PUSH);
    }
    /**
     * Opens the link from Tools.getUriForGS2 in an external activity.
     */
    private void selectedPromo2() {
        playSound("fx_glup");
        Intent intent = new Intent(Intent.ACTION_VIEW, Tools.getUriForGS2(getSmgr()));
        getSmgr().startActivity(intent);
    }
    private void selectedFacebook() {
        playSound("fx_glup");
        goToFacebook();
    }

    /**
     * Down plays a quick grow-and-shrink pulse on the present (child 0); up inside the circle runs
     * mCallbackGiftBox. Returns true for every action, so the circle keeps the touch.
     */
    private boolean clickedGiftBox(Sprite giftBoxCircle, TouchEvent pSceneTouchEvent) {
        if (pSceneTouchEvent.isActionDown()) {
            giftBoxCircle.getChild(0).registerEntityModifier(new SequenceEntityModifier(
                    new ScaleModifier(0.2f, 1, 1.2f, EaseBackOut.getInstance()),
                    new ScaleModifier(0.2f, 1.2f, 1f, EaseBackOut.getInstance())));
        } else if (pSceneTouchEvent.isActionUp()) {
            if (giftBoxCircle.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                cancelDPadUse();
                mCallbackGiftBox.onCallback(giftBoxCircle);
            }
        }
        return true;
    }
    
    /**
     * Opens the extra scenarios when the gift is unlocked; otherwise shows a dialog whose like
     * button opens the fan page, records the fan flag and then opens the extras.
     */
    private final Callback<BaseSprite> mCallbackGiftBox = new Callback<BaseSprite>() {

        @Override
        public void onCallback(BaseSprite pCallbackValue) {
            StarsDBAdapter starsDBAdapter = StarsDBAdapter.getInstance(getSmgr());
            int totalStars = starsDBAdapter.getTotalStars();
            SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs",
                    Context.MODE_PRIVATE);

            boolean isFacebookFan = prefs.getBoolean("facebookFan", false);
            // Locked below 100 total stars unless the fan flag is set; for example, 80 stars gives
            // 100 - 80 = 20 > 0, so locked, while 100 or more unlocks it.
            boolean isGiftLocked = 100 - totalStars > 0 && !isFacebookFan;
            if (Configuration.testMode) {
                isGiftLocked = false;
            }
            if (!isGiftLocked) {
                menuState = MenuState.EXTRA_SCENARIOS;
                drawExtraScenariosFrame();
            } else {
                // The dialog runs as a child scene; cancel and the last showDialog argument both
                // just close it.
                final DialogScene mDialogScene = new DialogScene(getSmgr().getCamera());
                Callback<BaseSprite> closeCallback = new Callback<BaseSprite>() {
                    @Override
                    public void onCallback(BaseSprite pCallbackValue) {
                        mDialogScene.closeMenuScene();
                    }
                };
                mDialogScene.showDialog(
                        getSmgr().getString(R.string.gift_header),
                        getSmgr().getString(R.string.gift_body),
                        new DialogButton[] {
                            new DialogButton(getSmgr().getString(R.string.gift_like), ButtonAlign.LEFT, 
                                    new Callback<BaseSprite>() {
                                        @Override
                                        public void onCallback(BaseSprite pCallbackValue) {
                                            goToFacebook();
                                            makeFacebookFan();
                                            mDialogScene.closeMenuScene();
                                            // The extras open right after the page is launched and
                                            // the flag is saved.
                                            menuState = MenuState.EXTRA_SCENARIOS;
                                            drawExtraScenariosFrame();
                                        }
                                    }),
                            new DialogButton(getSmgr().getString(R.string.cancel), ButtonAlign.RIGHT,
                                    closeCallback)
                    },
                    true,
                    closeCallback);
                setChildScene(mDialogScene, false, true, true);
            }
        }
    };
    
    /**
     * A press tints unlocked boxes red; a release inside calls selectedScenario whatever the lock,
     * and an unlocked box goes back to 0.4 alpha.
     */
    private boolean clickedScenario(Sprite scenarioBox, TouchEvent pSceneTouchEvent) {
        Scenario scenario = (Scenario) scenarioBox.getUserData();
        // A box without a Scenario returns false, leaving the touch unhandled.
        if (scenario == null) return false;
        if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
            if (!scenario.isLocked) {
                scenarioBox.setColor(0.75f, 0, 0);
            }
        } else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
            if (scenarioBox.contains(pSceneTouchEvent.getX(), 
                    pSceneTouchEvent.getY())) {
                cancelDPadUse();
                selectedScenario(scenario);
            }
            if (!scenario.isLocked) {
                scenarioBox.setColor(1f, 1f, 1f, 0.4f);
            }
        }
        return true;
    }

    /**
     * Free-version promo scenarios go to the promo panel; an unlocked one switches to LEVELS,
     * slides the scenarios panel off the left and the levels panel in from the right, and draws
     * its grid. A locked scenario in the full version does nothing here.
     */
    private void selectedScenario(Scenario scenario) {
        if (Tools.isFreeVersion(getSmgr()) && (ScenarioName.DRY_ESCAPE.getKey().equals(scenario.key)
                    || ScenarioName.SCARY_CRYPTS.getKey().equals(scenario.key))) {
            selectedPromoFull();
        } else if (!scenario.isLocked) {
            menuState = MenuState.LEVELS;
            float overSkinX = (getSmgr().getScreenWidth() - 
                    spriteOverSkinScenarios.getWidth()) / 2;
            // Hills and trees go on from where the Play slide has them, as selectedPlay does.
            spriteBkgHills.clearEntityModifiers();
            layerBkgTrees.clearEntityModifiers();
            spriteBkgHills.registerEntityModifier(new MoveXModifier(1.2f,
                    spriteBkgHills.getX(), spriteBkgHills.
                    getInitialX() - Tools.dipToPixel(40), 
                    EaseExponentialOut.getInstance()));
            layerBkgTrees.registerEntityModifier(new MoveXModifier(1.2f,
                    layerBkgTrees.getX(), layerBkgTrees.
                    getInitialX() - Tools.dipToPixel(70), 
                    EaseExponentialOut.getInstance()));
            // The scenarios panel leaves to the left, which is why selectedBack brings it back
            // from -getBaseWidth().
            spriteOverSkinScenarios.clearEntityModifiers();
            spriteOverSkinScenarios.registerEntityModifier(
                    new MoveXModifier(1.2f,
                        spriteOverSkinScenarios.getX(), 
                        -spriteOverSkinScenarios.getBaseWidth(), 
                        EaseExponentialOut.getInstance()));
            
            // The levels panel enters after 0.1 s, the same centre target as the scenarios panel
            // had.
            spriteOverSkinLevels.clearEntityModifiers();
            spriteOverSkinLevels.registerEntityModifier(
                new SequenceEntityModifier(
                    new DelayModifier(0.1f),
                    new MoveXModifier(1f,
                        spriteOverSkinLevels.getX(), overSkinX,
                        EaseExponentialOut.getInstance())));
            drawLevelsFrame(scenario.key);
            playSound("fx_swish", 1f);
        }
    }
    
    /**
     * The rebuild is posted to run on the engine's update pass instead of inside the touch or key
     * handler that triggered it, so the entity tree and touch areas are not changed while they are
     * being walked.
     */
    private void drawScenariosFrame() {
        this.postRunnable(new Runnable() {
            @Override
            public void run() {
                layerOverSkinScenarios.detachChildren();
                layerOverSkinPackExt.detachChildren();
                clearTouchAreas();
                loadScenariosScene();
            }
        });
    }
    
    /**
     * Same as drawScenariosFrame but fills the extra-scenarios layer; both layers are emptied so
     * that only one set of boxes remains.
     */
    private void drawExtraScenariosFrame() {
        this.postRunnable(new Runnable() {
            @Override
            public void run() {
                layerOverSkinScenarios.detachChildren();
                layerOverSkinPackExt.detachChildren();
                clearTouchAreas();
                loadExtraScenariosScene();
            }
        });
    }

    /**
     * Sets the current scenario, loads its stars and restores the last page viewed, clamped to the
     * page count, before posting the rebuild.
     */
    private void drawLevelsFrame(String scenarioKey) {
        LevelsHandler.setCurrentScenario(scenarioKey);
        
        double maxLevels = LevelsHandler.getNumberLevelsInCurrentScenario();
        // For example, 25 levels at 16 per page gives ceil(1.5625) = 2 pages.
        double maxPage = Math.ceil(maxLevels / Tools.getLevelsPerPage(scenarioKey));
        starLevels = StarsDBAdapter.getInstance(getSmgr()).fetchAllStars().get(scenarioKey);

        SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs",
                Context.MODE_PRIVATE);
        // The page that startLevel saved, defaulting to 1; a stored 3 with only 2 pages becomes 2.
        currentLevelPage = prefs.getInt(scenarioKey + "_last_page", 1);
        
        if (currentLevelPage > maxPage) {
            currentLevelPage = (int) maxPage;
        }
        
        drawLevelsFrame();
    }

    private void drawLevelsFrame() {
        this.postRunnable(new Runnable() {
            @Override
            public void run() {
                layerOverSkinLevels.detachChildren();
                clearTouchAreas();
                loadLevelsScene();
            }
        });
    }

    /**
     * Builds one page of level boxes and the two page arrows on layerOverSkinLevels, plus a DPad
     * grid that mirrors the six-wide layout. Unlocking walks levels in order with lastLevelStars
     * as a budget: a played level sets it to its stars when that exceeds the budget minus one,
     * otherwise spends one, and an unplayed level opens while the budget is positive and spends
     * one, so three stars open up to three following unplayed levels.
     */
    private void loadLevelsScene() {
        int levelsPerPage = Tools.getLevelsPerPage(LevelsHandler.currentKeyScenario);

        boolean isPackExtension = Tools.isPackExtension();
        Scenario scenario = LevelsHandler.getScenario(LevelsHandler.currentKeyScenario);
        float xOffset = Tools.dipFloatToPixel(43 * tabletFactor), 
        yOffset = Tools.dipFloatToPixel(95 * tabletFactor);
        double maxLevels = LevelsHandler.getNumberLevelsInCurrentScenario();
        // First level number on the page; for example, page 2 at 16 per page starts at 17.
        int iLevelNumber = (currentLevelPage - 1) * levelsPerPage + 1;
        mMinPage = 1;
        mMaxPage = Math.ceil(maxLevels / levelsPerPage);
        
        int i = 0, j = 0, arrowLeftCell, arrowRightCell;
        float xBox, yBox;
        int lastLevelStars = 0;
        int index = 0;
        registerTouchArea(spriteBackLevelsBtn);
        if (Tools.isFreeVersion(getSmgr())) {
            registerTouchArea(spritePromoFullVersionBtn);
        }
        int totalStars = StarsDBAdapter.getInstance(getSmgr()).getTotalStars();
        totalStarsLevelsText.setText(getSmgr().getString(R.string.total_stars,  totalStars));
        
        // Vertical dp offset of the arrows in the grid; pack extensions put their arrow cells in
        // the second grid row rather than the third, so the arrows sit higher.
        int yArrows;
        if (!isPackExtension) {
            yArrows = 147;
        } else {
            yArrows = 75;
        }
        
        // A press plays a pulse and a release inside goes to the previous page; the arrow becomes
        // a touch area only when a previous page exists.
        Sprite spriteArrowLeft = new Sprite(xOffset, 
                Tools.dipFloatToPixel(yArrows * tabletFactor) + yOffset, 
                mTpGameMenuScensLib.get("arrow_left.png")) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                    registerEntityModifier(new SequenceEntityModifier(
                            new ScaleModifier(0.2f, 1, 1.2f, EaseBackOut.getInstance()),
                            new ScaleModifier(0.2f, 1.2f, 1f, EaseBackOut.getInstance())));
                } else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                    if (contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                        cancelDPadUse();
                        selectedPrevLevelPage();
                    }
                }
                return true;
            }
        };
        layerOverSkinLevels.attachChild(spriteArrowLeft);
        
        Sprite spriteArrowRight = new Sprite(
                xOffset + Tools.dipFloatToPixel(390 * tabletFactor), 
                Tools.dipFloatToPixel(yArrows * tabletFactor) + yOffset, 
                mTpGameMenuScensLib.get("arrow_right.png")) {
            @Override
            public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
                    registerEntityModifier(new SequenceEntityModifier(
                            new ScaleModifier(0.2f, 1, 1.2f, EaseBackOut.getInstance()),
                            new ScaleModifier(0.2f, 1.2f, 1f, EaseBackOut.getInstance())));
                } else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
                    if (contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                        cancelDPadUse();
                        selectedNextLevelPage();
                    }
                }
                return true;
            }

        };
        layerOverSkinLevels.attachChild(spriteArrowRight);
        
        // On the first or last page the matching arrow is dimmed to 0.3 alpha and unregistered, so
        // taps on it are ignored.
        if (currentLevelPage == mMinPage) {
            spriteArrowLeft.setAlpha(0.3f);
            unregisterTouchArea(spriteArrowLeft);
        } else {
            spriteArrowLeft.setAlpha(1f);
            registerTouchArea(spriteArrowLeft);
        }
        
        if (currentLevelPage == mMaxPage) {
            spriteArrowRight.setAlpha(0.3f);
            unregisterTouchArea(spriteArrowRight);
        } else {
            spriteArrowRight.setAlpha(1f);
            registerTouchArea(spriteArrowRight);
        }
        
        // Seeds lastLevelStars from the three levels just before this page so the budget carries
        // across pages, counting missing entries as 0; for example, a page starting at 17 reads
        // levels 14, 15 and 16.
        if (starLevels != null) {
            for (int k = 3; k > 0; k--) {
                Integer ls = starLevels.get(iLevelNumber - k);
                int levelStars = (ls != null) ? ls : 0;
                if (levelStars > lastLevelStars - 1) {
                    lastLevelStars = levelStars;
                } else {
                    lastLevelStars--;
                }
            }
        }
        
        // dPad update
        if (!isPackExtension) {
            // Cell indices in the row-major six-wide grid where the arrows sit; level boxes skip
            // these cells, which is why the loop allows levelsPerPage + 2 cells. 12 and 17 are the
            // ends of the third row, 6 and 11 of the second.
            arrowLeftCell = 12;
            arrowRightCell = 17;
        } else {
            arrowLeftCell = 6;
            arrowRightCell = 11;
        }
        // Clears the old highlight before the grid it points into is replaced.
        if (this.dPadSprite != null && selI < this.dPadSprite.length
               &&  selJ < this.dPadSprite[selI].length) {
               Tools.setColor(this.dPadSprite[selI][selJ].mSprite, Color.WHITE);
        }

        // Box rows plus row 0 for back; for example, 16 per page gives ceil(16 / 6) = 3 box rows,
        // 4 rows in all, which holds 16 boxes and 2 arrows in 18 cells.
        int rows = (int) Math.ceil((double) levelsPerPage / 6);
        this.dPadSprite = new DPadSprite[rows + 1][];
        
        DPadSprite dPadBack = DPadSprite.create(spriteBackLevelsBtn, new Callback<BaseSprite>() {
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                selectedBack();
            }
        });
        // Back fills the first two columns of row 0 and the other four are null.
        this.dPadSprite[0] = new DPadSprite[] {
            dPadBack,
            dPadBack,
            null,
            null,
            null,
            null
        };
        for (int k = 1; k < rows + 1; k++) {
            this.dPadSprite[k] = new DPadSprite[6];
        }
        // Maps a cell index to the grid: row index / 6 + 1, where the +1 skips the back row, and
        // column index % 6; for example, 17 gives row 3, column 5.
        this.dPadSprite[arrowLeftCell / 6 + 1][arrowLeftCell % 6] =
                DPadSprite.create(spriteArrowLeft,
                        new Callback<BaseSprite>() {                        
                    @Override
                    public void onCallback(BaseSprite pCallbackValue) {
                        selectedPrevLevelPage();
                    }
                }, Color.GRAY);
        this.dPadSprite[arrowRightCell / 6 + 1][arrowRightCell % 6] =
            DPadSprite.create(spriteArrowRight,
                new Callback<BaseSprite>() {                        
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                selectedNextLevelPage();
            }
                }, Color.GRAY);
        // end dPad update
        
        final Callback<BaseSprite> mLevelCallback = new Callback<BaseSprite>() {
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                startLevel(pCallbackValue);
            }
        };
        
        // Walks cells until the scenario runs out of levels or the page's cells are used; i and j,
        // the column and row, advance for the arrow cells as well.
        for (; iLevelNumber <= maxLevels && index < levelsPerPage + 2; index++) {
            if (index != arrowLeftCell && index != arrowRightCell) {
                LevelBoxState lBoxState; 
            // In test mode boxes default to unlocked; the branches below can still change the
            // state.
            if (!Configuration.testMode) {
                lBoxState = LevelBoxState.LOCKED;
            } else {
                lBoxState = LevelBoxState.UNLOCKED;
            }
            TextureRegion texRegBoxStar = mTpGameMenuScensLib.get("level_box_lock.png");

            // A saved entry means the level was played: it is unlocked, gets star art for 1 to 3
            // stars, and updates the budget.
            if (starLevels != null && starLevels.containsKey(iLevelNumber)) {
                lBoxState = LevelBoxState.UNLOCKED;
                final int levelStars = starLevels.get(iLevelNumber);
                switch(levelStars) {
                case 1: texRegBoxStar = mTpGameMenuScensLib.get("level_box_onestar.png"); break;
                case 2: texRegBoxStar = mTpGameMenuScensLib.get("level_box_twostar.png"); break;
                case 3: texRegBoxStar = mTpGameMenuScensLib.get("level_box_threestar.png"); break;
                }
                if (levelStars > lastLevelStars - 1) {
                    lastLevelStars = levelStars;
                } else {
                    lastLevelStars--;
                }
            } else if (scenario.freeLimit > 0
                        && iLevelNumber > scenario.freeLimit
                        && Tools.isFreeVersion(getSmgr())) {
                // Past the scenario's free limit in the free version the box is LOCKED_FULL, with
                // its own lock art for each of the three extra scenarios; its user data stays -1,
                // so a tap opens the promo.
                lBoxState = LevelBoxState.LOCKED_FULL;
                if (ScenarioName.CANDY_FEAST.getKey().equals(scenario.key)) {
                    texRegBoxStar = mTpGameMenuScensLib.get("level_box_lock_hw.png");
                } else if (ScenarioName.SILENT_NIGHT.getKey().equals(scenario.key)) {
                    texRegBoxStar = mTpGameMenuScensLib.get("level_box_lock_xmas.png");
                } else if (ScenarioName.MIXED_MEAL.getKey().equals(scenario.key)) {
                    texRegBoxStar = mTpGameMenuScensLib.get("level_box_lock_mm.png");
                }
            } else if (lastLevelStars > 0 || iLevelNumber == 1) {
                // Unplayed but within the budget, or level 1: it opens with zero-star art and
                // spends one from the budget.
                lBoxState = LevelBoxState.UNLOCKED;
                texRegBoxStar = mTpGameMenuScensLib.get("level_box_zerostar.png");
                lastLevelStars--;
            }
            
            // Each column adds the box width plus 15dp and each row the box height plus 10dp, both
            // scaled by tabletFactor.
            xBox = xOffset + i * (texRegBoxStar.getWidth() + Tools.dipFloatToPixel(15 * tabletFactor));
            yBox = yOffset + j * (texRegBoxStar.getHeight() + Tools.dipFloatToPixel(10 * tabletFactor));
            Sprite spriteBoxStar = new Sprite(xBox, yBox, texRegBoxStar) {
                @Override
                public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                    return selectedLevelBox(this, pSceneTouchEvent);
                }

            };
            layerOverSkinLevels.attachChild(spriteBoxStar);
            // LOCKED boxes get no touch area and no user data; the -1 set here is replaced by the
            // level number for unlocked boxes, so only LOCKED_FULL boxes keep it.
            if (lBoxState != LevelBoxState.LOCKED) {
                registerTouchArea(spriteBoxStar);
                spriteBoxStar.setUserData(-1); // sentinel: opens the full version promo
            } 
            // The number text becomes the box's last child, which selectedLevelBox scales during a
            // press.
            if (lBoxState == LevelBoxState.UNLOCKED) {
                        float xFont = spriteBoxStar.getWidth() / 2 - 
                                mOogieboogieFont.getStringWidth(
                                        String.valueOf(iLevelNumber)) / 2;
                                Text levelNumberText = new Text(xFont, 
                                        0,  mOogieboogieFont, 
                                                String.valueOf(iLevelNumber));
                                levelNumberText.setScale(1.2f);
                spriteBoxStar.attachChild(levelNumberText);
                spriteBoxStar.setUserData(iLevelNumber);
            }
                
                iLevelNumber++;
                
                // Locked boxes also get a grid cell, with a null callback; unlocked and
                // LOCKED_FULL cells use mLevelCallback and highlight in grey.
                this.dPadSprite[j + 1][i] = 
                            DPadSprite.create(spriteBoxStar, 
                                    (lBoxState != LevelBoxState.LOCKED) ? mLevelCallback : null, 
                                            Color.GRAY);

            }
            
            // next cell, wrapping to the next row
            i++;
            // Every sixth cell starts a new row.
            if (i % 6 == 0) {
                j++;
                i = 0;
            }
        }
        
        // pack extensions extra art
        if (isPackExtension) {
            addPackExtArts();
        }
        
        // The selection starts on the first box and, in DPad mode, is highlighted in grey like the
        // other cells of this grid.
        selI = 1;
        selJ = 0;
        if (Tools.isUsingDPad) {
            Tools.setColor(this.dPadSprite[selI][selJ].mSprite, Color.GRAY);
        }
    }


    /**
     * Adds decorative art below the grid for the three extra scenarios, positioned from the bottom
     * of the levels panel; other scenarios get none.
     */
    private void addPackExtArts() {
        Sprite spriteBat;
        Sprite spriteBatEyes;
        Sprite spriteSanta;
        Sprite spriteWok;
        if (ScenarioName.CANDY_FEAST.getKey().equals(LevelsHandler.currentKeyScenario)) {
            TextureRegion mTexRegBat = mTpGameGiftBoxLib.get("halloween_bat.png");
            TextureRegion mTexRegBatEyes = mTpGameGiftBoxLib.get("halloween_bat_eyes.png");
            spriteBat = new Sprite(
                        spriteOverSkinLevels.getWidth() / 2 - mTexRegBat.getWidth() / 2, 
                        spriteOverSkinLevels.getHeight() - mTexRegBat.getHeight() 
                            - Tools.dipToPixel(50 * tabletFactor), 
                            mTexRegBat);
            spriteBatEyes = new Sprite(
                        spriteOverSkinLevels.getWidth() / 2 - mTexRegBatEyes.getWidth() / 2, 
                        spriteOverSkinLevels.getHeight() - mTexRegBatEyes.getHeight() 
                            - Tools.dipToPixel(50 * tabletFactor), 
                            mTexRegBatEyes);
            layerOverSkinLevels.attachChild(spriteBat);
            layerOverSkinLevels.attachChild(spriteBatEyes);
            spriteBatEyes.setAlpha(0);
            // The bat's eyes blink twice every 6 s: a 5 s pause, then twice a 0.15 s fade in, 0.2
            // s hold and 0.15 s fade out.
            spriteBatEyes.registerEntityModifier(new LoopEntityModifier(
                    new SequenceEntityModifier(
                        new DelayModifier(5),
                            new FadeInModifier(0.15f),
                            new DelayModifier(0.2f),
                            new FadeOutModifier(0.15f),
                            new FadeInModifier(0.15f),
                            new DelayModifier(0.2f),
                            new FadeOutModifier(0.15f)
                    )));
        } else if (ScenarioName.SILENT_NIGHT.getKey().equals(LevelsHandler.currentKeyScenario)) {
            TextureRegion mTexRegSanta = mTpGameGiftBoxLib.get("santa_claus.png");
            spriteSanta = new Sprite(
                        spriteOverSkinLevels.getWidth() / 2 - mTexRegSanta.getWidth() / 2
                            - Tools.dipToPixel(25), 
                        spriteOverSkinLevels.getHeight() - mTexRegSanta.getHeight() 
                            - Tools.dipToPixel(55 * tabletFactor), 
                            mTexRegSanta);
            layerOverSkinLevels.attachChild(spriteSanta);
        } else if (ScenarioName.MIXED_MEAL.getKey().equals(LevelsHandler.currentKeyScenario)) {
            TextureRegion mTexRegWok = mTpGameGiftBoxLib.get("wok_bugs.png");
            spriteWok = new Sprite(
                        spriteOverSkinLevels.getWidth() / 2 - mTexRegWok.getWidth() / 2
                            + Tools.dipToPixel(10), 
                        spriteOverSkinLevels.getHeight() - mTexRegWok.getHeight() 
                            - Tools.dipToPixel(50 * tabletFactor), 
                            mTexRegWok);
            layerOverSkinLevels.attachChild(spriteWok);
        }
    }

    
    /**
     * A level starts only once both the 1 s colour pulse (white to red and back) has finished and
     * the finger has lifted inside; mGoToLevel records whichever came first. Moving outside
     * cancels the pulse and the pending start.
     */
    private boolean selectedLevelBox(final Sprite spriteBox, TouchEvent pSceneTouchEvent) {
        if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
            spriteBox.registerEntityModifier(new SequenceEntityModifier(
               new IEntityModifierListener() {
                   @Override
                   public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) { }
                   @Override
                   public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                       if (mGoToLevel) {
                           mGoToLevel = false;
                           startLevel(pItem);
                       } else {
                           mGoToLevel = true;
                       }
                   }
               },
                       new ColorModifier(0.5f, 1, 1, 1, 0, 1, 0),
                       new ColorModifier(0.5f, 1, 1, 0, 1, 0, 1)));                    
                    // The last child is the level number text when there is one.
                    if (spriteBox.getLastChild() != null) {
                        spriteBox.getLastChild().
                        registerEntityModifier(new SequenceEntityModifier(
                                new ScaleModifier(0.5f, 0.95f, 1.5f, EaseBackInOut.getInstance()),
                                new ScaleModifier(0.5f, 1.5f, 1.0f, EaseBackInOut.getInstance())));
                    }
        } else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_MOVE) {
            // Leaving the box mid-press cancels the animations and restores colour and scale.
            if (!spriteBox.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                spriteBox.clearEntityModifiers();
                spriteBox.setColor(1f, 1f, 1f);
                if (spriteBox.getLastChild() != null) {
                    spriteBox.getLastChild().clearEntityModifiers();
                    spriteBox.getLastChild().setScale(1f);
                }
                mGoToLevel = false;
            }
        } else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP) {
            // A release inside either starts the level, if the pulse has already finished, or sets
            // the flag for the pulse's finish listener.
            if (spriteBox.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
                if (mGoToLevel) {
                    mGoToLevel = false;
                    startLevel(spriteBox);
                } else {
                    mGoToLevel = true;
                }
            } else {
                mGoToLevel = false;
            }
        }
        return true;
    }

    /**
     * Back: leaves the current panel according to menuState and animates toward the previous one.
     * Touch areas are cleared first, and each of the four non-main states then either registers
     * the main menu again or posts a rebuild that registers new areas.
     */
    private void selectedBack() {

        clearTouchAreas();
        spriteBkgHills.clearEntityModifiers();
        layerBkgTrees.clearEntityModifiers();
        layerBkgFront.clearEntityModifiers();
        // Going from the extra scenarios back to the first set happens inside the same panel, so
        // nothing slides.
        if (menuState == MenuState.EXTRA_SCENARIOS) {
            menuState = MenuState.SCENARIOS;
            drawScenariosFrame();
        } else {
            spriteBkgHills.registerEntityModifier(new MoveXModifier(1.2f,
                    spriteBkgHills.getX(), spriteBkgHills.getInitialX(),
                    EaseExponentialOut.getInstance()));
            layerBkgTrees.registerEntityModifier(new MoveXModifier(1.2f,
                    layerBkgTrees.getX(), layerBkgTrees.getInitialX(),
                    EaseExponentialOut.getInstance()));

            if (menuState == MenuState.SCENARIOS) {
                menuState = MenuState.MAIN;
                spriteOverSkinScenarios.clearEntityModifiers();
                spriteOverSkinScenarios.registerEntityModifier(
                    new MoveXModifier(1f,
                            spriteOverSkinScenarios.getX(), 
                            spriteOverSkinScenarios.getInitialX(),
                            EaseExponentialOut.getInstance()));
                layerBkgFront.registerEntityModifier(
                    new SequenceEntityModifier(
                        new DelayModifier(0.2f),
                        new MoveXModifier(1f,
                            layerBkgFront.getX(), layerBkgFront.getInitialX(),
                            EaseExponentialOut.getInstance())));
                registerTouchAreasMainMenu();
            } else if  (menuState == MenuState.LEVELS) {
                // From levels: the levels panel returns off the right, the scenarios panel comes
                // back from the left after 0.2 s, and the matching set of boxes is rebuilt.
                float overSkinX = (getSmgr().getScreenWidth() - 
                        spriteOverSkinScenarios.getWidth()) / 2;
                spriteOverSkinLevels.clearEntityModifiers();
                spriteOverSkinLevels.registerEntityModifier(
                    new MoveXModifier(1f,
                            spriteOverSkinLevels.getX(), 
                            spriteOverSkinLevels.getInitialX(),
                            EaseExponentialOut.getInstance()));
                spriteOverSkinScenarios.clearEntityModifiers();
                spriteOverSkinScenarios.registerEntityModifier(
                    new SequenceEntityModifier(
                        new DelayModifier(0.2f),
                        new MoveXModifier(1f,
                            -spriteOverSkinScenarios.getBaseWidth(), overSkinX,
                            EaseExponentialOut.getInstance())));
                // is pack extension
                if (!Tools.isPackExtension()) {
                    menuState = MenuState.SCENARIOS;
                    drawScenariosFrame();
                } else {
                    menuState = MenuState.EXTRA_SCENARIOS;
                    drawExtraScenariosFrame();
                }
            } else if (menuState == MenuState.PROMO) {
                // From the promo: the corner shows again, the promo panel returns off the right
                // and the front layer comes back after 0.2 s.
                menuState = MenuState.MAIN;
                spritePromoCorner.setVisible(true);
                spriteOverSkinPromo.clearEntityModifiers();
                spriteOverSkinPromo.registerEntityModifier(
                    new MoveXModifier(1f,
                            spriteOverSkinPromo.getX(), 
                            spriteOverSkinPromo.getInitialX(),
                            EaseExponentialOut.getInstance()));
                layerBkgFront.registerEntityModifier(
                        new SequenceEntityModifier(
                            new DelayModifier(0.2f),
                            new MoveXModifier(1f,
                                layerBkgFront.getX(), layerBkgFront.getInitialX(),
                                EaseExponentialOut.getInstance())));
                registerTouchAreasMainMenu();
            }
            // A slower swish for going back; the rate stays set on the shared sound.
            playSound("fx_swish",0.7f);
        }

    }
    
    /**
     * User data -1 opens the promo; a level number of 0 or more saves the current page for this
     * scenario and pushes GameScene through the loading scene.
     */
    private void startLevel(IEntity pItem) {
        int levelNumber = (Integer) pItem.getUserData();
        if (levelNumber == -1) {
            selectedPromoFull();
        } else if (levelNumber >= 0) {
            pauseMusic();
            SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs",
                    Context.MODE_PRIVATE);
            Editor editor = prefs.edit();
            // drawLevelsFrame(String) reads this key back to reopen the same page.
            editor.putInt(LevelsHandler.currentKeyScenario + "_last_page", currentLevelPage);
            editor.commit();
            
            getSmgr().showLoadingScene(this, new GameScene(getSmgr(), levelNumber), 
                        StateAction.PUSH);
        }
    }

    /**
     * Guarded by mMinPage because the arrow's DPad cell stays in the grid even when the arrow is
     * dimmed.
     */
    private void selectedPrevLevelPage() {
        if (currentLevelPage > mMinPage) {
            playSound("fx_glup");
            // current level page
            currentLevelPage--;
            drawLevelsFrame();
        }
    }
    
    private void selectedNextLevelPage() {
        if (currentLevelPage < mMaxPage) {
            playSound("fx_glup");
            // current level page
            currentLevelPage++;
            drawLevelsFrame();
        }
    }

    /**
     * Switches to the promo panel from any state: restarts its animations, swaps in the promo's
     * touch areas and DPad grid, hides the corner, slides out whatever was showing according to
     * the previous state, and slides the promo panel in.
     */
    private void selectedPromoFull() {

        MenuState prevMenuState = menuState;
        menuState = MenuState.PROMO;
        makeFullSceneEffects();
        
        clearTouchAreas();
        registerTouchAreasPromo();
        
        spritePromoCorner.setVisible(false);
        
        spriteBkgHills.clearEntityModifiers();
        layerBkgTrees.clearEntityModifiers();
        spriteOverSkinPromo.clearEntityModifiers();
        spriteBkgHills.registerEntityModifier(new MoveXModifier(1.2f,
                spriteBkgHills.getX(), spriteBkgHills.
                getInitialX() - Tools.dipToPixel(40), 
                EaseExponentialOut.getInstance()));
        layerBkgTrees.registerEntityModifier(new MoveXModifier(1.2f,
                layerBkgTrees.getX(), layerBkgTrees.
                getInitialX() - Tools.dipToPixel(70), 
                EaseExponentialOut.getInstance()));
        // Only the element that was visible has to leave; from MAIN that is the front layer with
        // the sign.
        if (prevMenuState == MenuState.MAIN) {
            layerBkgFront.clearEntityModifiers();
            layerBkgFront.registerEntityModifier(new MoveXModifier(1.2f,
                    layerBkgFront.getX(), -layerBkgFront.getWidth(),
                    EaseExponentialOut.getInstance()));
        } else if (prevMenuState == MenuState.SCENARIOS 
                || prevMenuState == MenuState.EXTRA_SCENARIOS) {
            spriteOverSkinScenarios.clearEntityModifiers();
            spriteOverSkinScenarios.registerEntityModifier(
                    new MoveXModifier(1.2f,
                        spriteOverSkinScenarios.getX(), 
                        -spriteOverSkinScenarios.getBaseWidth(), 
                        EaseExponentialOut.getInstance()));


        } else if (prevMenuState == MenuState.LEVELS) {
            spriteOverSkinLevels.clearEntityModifiers();
            spriteOverSkinLevels.registerEntityModifier(
                    new MoveXModifier(1.2f,
                        spriteOverSkinLevels.getX(), 
                        -spriteOverSkinLevels.getBaseWidth(), 
                        EaseExponentialOut.getInstance()));
        } 
        
         // Centre target for the promo panel, reached after a 0.1 s delay.
         float overSkinX = (getSmgr().getScreenWidth() - 
                spriteOverSkinPromo.getWidth()) / 2;
         spriteOverSkinPromo.registerEntityModifier(
                 new SequenceEntityModifier(
                    new DelayModifier(0.1f),
                    new MoveXModifier(1f,
                        spriteOverSkinPromo.getX(), overSkinX,
                        EaseExponentialOut.getInstance())));
         
                playSound("fx_swish", 1f);
    }

    /**
     * Restarts the promo animations each time the panel opens: the rotating texts and the
     * staggered frame fades.
     */
    private void makeFullSceneEffects() {
        mPromoIndex = 0;
        final String[] promos = 
                getSmgr().getResources().getStringArray(R.array.promo_texts);
        promoFullText.clearEntityModifiers();
        // Loops forever (-1): 0.5 s fade in, 3 s hold, 0.5 s fade out, with the next text set at
        // the start of each 4 s loop.
        promoFullText.registerEntityModifier(
                new LoopEntityModifier(
                    new SequenceEntityModifier(
                        new FadeInModifier(0.5f),
                        new DelayModifier(3),
                        new FadeOutModifier(0.5f)),
                    -1,
                    new ILoopEntityModifierListener() {
                        @Override
                        public void onLoopStarted(LoopModifier<IEntity> pLoopModifier,
                                int pLoop, int pLoopCount) {
                            String nText = promos[mPromoIndex++];
                            promoFullText.setText(nText);
                            // Places the text so its right end stays at the initial X; for
                            // example, initial X 450 and width 120 put it at 330.
                            promoFullText.setPosition(
                                    promoFullText.getInitialX() - 
                                    mOogieboogieFont.getStringWidth(nText),
                                    promoFullText.getInitialY());
                            if (mPromoIndex >= promos.length) {
                                mPromoIndex = 0;
                            }
                        }
                        @Override
                        public void onLoopFinished(LoopModifier<IEntity> pLoopModifier,
                                int pLoop, int pLoopCount) { }
                    }));
        
        // Frames start hidden; the loops below fade them in one after another.
        spritesPromoDryEscape[0].setAlpha(0f);
        spritesPromoDryEscape[1].setAlpha(0f);
        spritesPromoDryEscape[2].setAlpha(0f);
        spritesPromoDryEscape[0].clearEntityModifiers();
        // Each frame loop lasts 12.5 s, offset by 4 s: frame 0 shows from 0 s, frame 1 from 4 s
        // and frame 2 from 8 s, each visible for 4.5 s including its fades.
        spritesPromoDryEscape[0].registerEntityModifier(
                new LoopEntityModifier(
                    new SequenceEntityModifier(
                        new FadeInModifier(0.5f),
                        new DelayModifier(3.5f),
                        new FadeOutModifier(0.5f),
                        new DelayModifier(8f))));
        spritesPromoDryEscape[1].clearEntityModifiers();
        spritesPromoDryEscape[1].registerEntityModifier(
                new LoopEntityModifier(
                new SequenceEntityModifier(
                    new DelayModifier(4f),
                    new FadeInModifier(0.5f),
                    new DelayModifier(3.5f),
                    new FadeOutModifier(0.5f),
                    new DelayModifier(4f))));
        spritesPromoDryEscape[2].clearEntityModifiers();
        spritesPromoDryEscape[2].registerEntityModifier(
                new LoopEntityModifier(
                    new SequenceEntityModifier(
                        new DelayModifier(8f),
                        new FadeInModifier(0.5f),
                        new DelayModifier(3.5f),
                        new FadeOutModifier(0.5f))));
        
        spritesPromoScaryCrypts[0].setAlpha(0f);
        spritesPromoScaryCrypts[1].setAlpha(0f);
        spritesPromoScaryCrypts[2].setAlpha(0f);
        spritesPromoScaryCrypts[0].clearEntityModifiers();
        // Same staggered timing as the Dry Escape frames, so both sets change together.
        spritesPromoScaryCrypts[0].registerEntityModifier(
                new LoopEntityModifier(
                    new SequenceEntityModifier(
                        new FadeInModifier(0.5f),
                        new DelayModifier(3.5f),
                        new FadeOutModifier(0.5f),
                        new DelayModifier(8f))));
        spritesPromoScaryCrypts[1].clearEntityModifiers();
        spritesPromoScaryCrypts[1].registerEntityModifier(
                new LoopEntityModifier(
                new SequenceEntityModifier(
                    new DelayModifier(4f),
                    new FadeInModifier(0.5f),
                    new DelayModifier(3.5f),
                    new FadeOutModifier(0.5f),
                    new DelayModifier(4f))));
        spritesPromoScaryCrypts[2].clearEntityModifiers();
        spritesPromoScaryCrypts[2].registerEntityModifier(
                new LoopEntityModifier(
                    new SequenceEntityModifier(
                        new DelayModifier(8f),
                        new FadeInModifier(0.5f),
                        new DelayModifier(3.5f),
                        new FadeOutModifier(0.5f))));
       
        
    }

    /**
     * Advances the sound mode: even tiles are modes and odd tiles their pressed look. A touch
     * arrives with the odd pressed index and adds 1, a DPad press arrives with the even index and
     * adds 2, and 4 or 5 wraps to 0; for example, tile 2 pressed is 3, becomes 4, and is saved as
     * mode 2.
     */
    private Callback<BaseSprite> mCallbackBtnSwitchSound = new Callback<BaseSprite>() {
        @Override
        public void onCallback(BaseSprite pCallbackValue) {
            TiledSprite btnSound = (TiledSprite)pCallbackValue;
            int currentTileIndex = btnSound.getCurrentTileIndex();
            if (currentTileIndex == 4 || currentTileIndex == 5) {
                currentTileIndex = 0;
            } else {
                if (currentTileIndex % 2 == 0) {
                    currentTileIndex += 2;
                } else {
                    currentTileIndex++;
                }
            }
            btnSound.setCurrentTileIndex(currentTileIndex);
            // update the preferences
            SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs", 
                    Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = prefs.edit();
            // The mode is stored as tile / 2, the inverse of refreshMusicButton's mode * 2.
            editor.putInt("gameSounds", currentTileIndex / 2);
            editor.commit();
            playSound("fx_glup");
            // The sound config is restored before restoreMusic checks getSoundType, so the music
            // follows the new setting.
            getSmgr().restoreSoundsConfig();
            restoreMusic();
            // In DPad mode the selection colour is applied again to the current cell.
            if (Tools.isUsingDPad) {
                Tools.setColor(dPadSprite[selI][selJ].mSprite, Constants.SEL_PAD_COLOR);
            }
        }
    };

    /**
     * Sets the tile from the stored mode: modes 0, 1 and 2 map to tiles 0, 2 and 4.
     */
    private void refreshMusicButton() {
        SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs",
                Context.MODE_PRIVATE);
        int storedGameSounds = prefs.getInt("gameSounds", 0);
        spriteSoundsBtn.setCurrentTileIndex(storedGameSounds * 2);
    }
    
    /* ***********************************************************************
     *
     * Background Music
     *
     ************************************************************************/

    public void restoreMusic() {
        // Music plays at half volume only under SoundType.ALL; in any other mode it is paused if
        // playing.
        if (themeMusic != null) {
            if (getSmgr().getSoundType() == SoundType.ALL) {
                themeMusic.setVolume(0.5f);
                themeMusic.play();
            } else {
                if (themeMusic.isPlaying()) {
                    themeMusic.pause();
                }
            }
        }
    }

    /* ***********************************************************************
     *
     * Sounds (fx)
     *
     ************************************************************************/

    
    private void playSound(String soundKey) {
        // Effects play in every mode except NONE; the key must have been registered in
        // onLoadSounds.
        if (getSmgr().getSoundType() != SoundType.NONE) {
            Sound sound = (Sound)getSmgr().getResource(soundKey);
            sound.play();
        }
    }

    private void playSound(String soundKey, float rate) {
        if (getSmgr().getSoundType() != SoundType.NONE) {
            Sound sound = (Sound)getSmgr().getResource(soundKey);
            // The rate is set on the shared Sound object, so later plays of the same key use it
            // too.
            sound.setRate(rate);
            sound.play();
        }
    }

    
    /**
     * Starts an ACTION_VIEW activity for the given uri.
     */
    private void openMarketActivity(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getSmgr().startActivity(intent);
    }
    
    /**
     * Deletes all saved stars, each scenario's saved page, the help flags and lastTipNumber; other
     * preferences such as sound mode, graphic quality and the fan flag are kept.
     */
    private void resetGame() {
        // stars
        StarsDBAdapter.getInstance(getSmgr()).deleteAll();
        // preferences
        SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = prefs.edit();
        for (ScenarioName scenarioName: ScenarioName.values()) {
            editorPrefs.remove(scenarioName.getKey() + "_last_page");
        }
        for (HelpKeys helpKey: HelpKeys.values()) {
            editorPrefs.remove(helpKey.mPrefKey);
        }
        editorPrefs.remove("lastTipNumber");
        editorPrefs.commit();
    }
    
    /**
     * Increments and stores counterPlayed on each menu load; every third load shows the rating
     * dialog until the user answers yes or no, otherwise the count is passed to
     * NotificationService. For example, a stored 2 becomes 3, and 3 % 3 == 0 shows the dialog.
     */
    private void checkNotificationMessages() {
        SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs",
                Context.MODE_PRIVATE);
        boolean showRateMessage = prefs.getBoolean("showRateMessage", true);
        int counter = prefs.getInt("counterPlayed", 0);
        Editor editor = prefs.edit();
        editor.putInt("counterPlayed", ++counter).commit();
        if (counter % 3 == 0 && showRateMessage) {
            showRateMessage();
        } else {
            NotificationService.runNotificationService(counter, getSmgr());
        }
        
    }
    
    /**
     * Rating dialog: yes opens the store link for this version and stops future prompts, no only
     * stops them, and later just closes it so it can return on a later third load.
     */
    private void showRateMessage() {
        final SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs",
                Context.MODE_PRIVATE);

        final DialogScene mDialogScene = new DialogScene(getSmgr().getCamera());
        Callback<BaseSprite> laterCallback = new Callback<BaseSprite>() {
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                mDialogScene.closeMenuScene();
            }
        };
        mDialogScene.showDialog(
                getSmgr().getString(R.string.rate_title),
                getSmgr().getString(R.string.rate_message),
                new DialogButton[] {
                    new DialogButton(getSmgr().getString(R.string.rate_yes), ButtonAlign.LEFT, 
                            new Callback<BaseSprite>() {
                                @Override
                                public void onCallback(BaseSprite pCallbackValue) {
                                    String s = Tools.isFreeVersion(getSmgr())? Configuration.provider.uriFree: Configuration.provider.uriFull;
                                    openMarketActivity(Uri.parse(s));
                                    prefs.edit().putBoolean("showRateMessage", false).commit();
                                    mDialogScene.closeMenuScene();
                                }
                            }),
                    new DialogButton(getSmgr().getString(R.string.rate_no), ButtonAlign.CENTER,
                            new Callback<BaseSprite>() {
                                @Override
                                public void onCallback(BaseSprite pCallbackValue) {
                                    prefs.edit().putBoolean("showRateMessage", false).commit();
                                    mDialogScene.closeMenuScene();
                                }
                            }),
                    new DialogButton(getSmgr().getString(R.string.rate_later), ButtonAlign.RIGHT,
                            laterCallback)
            },
            true,
            laterCallback);
        setChildScene(mDialogScene, false, true, true);
        
        if (Tools.isUsingDPad) {
            // In DPad mode the highlight starts at row 1, column 0 of the dialog's grid.
            mDialogScene.markPadSelection(1, 0, DialogScene.PAD_SEL_COLOR);
        }
    }
    
    /**
     * The confirmation replaces the options scene as the child; yes resets the data, and both
     * answers attach the options scene again.
     */
    private void showResetDialog() {
        Callback<BaseSprite> closeCallback = new Callback<BaseSprite>() {
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                setChildScene(mOptionsScene, false, true, true);
            }
        };
        final DialogScene mDialogScene = new DialogScene(getSmgr().getEngine().getCamera());        
        mDialogScene.showDialog(
                getSmgr().getString(R.string.reset_game),
                getSmgr().getString(R.string.confirm_reset_game),
                new DialogButton[] {
                    new DialogButton(getSmgr().getString(R.string.yes), ButtonAlign.LEFT,
                            new Callback<BaseSprite>() {
                                @Override
                                public void onCallback(BaseSprite pCallbackValue) {
                                    resetGame();
                                    setChildScene(mOptionsScene, false, true, true);
                                }
                            }),
                    new DialogButton(getSmgr().getString(R.string.no), ButtonAlign.RIGHT,
                            closeCallback)
            },
            true,
            closeCallback
        );        
        setChildScene(mDialogScene, false, true, true);
        if (Tools.isUsingDPad) {
            mDialogScene.markPadSelection(1, 0, DialogScene.PAD_SEL_COLOR);
        }
        
        
    }

    /**
     * Uses a native AlertDialog, which has to be built and shown on the Android UI thread, hence
     * runOnUiThread; the OK button has nothing to do beyond closing the dialog.
     */
    private void showCRDialog() {
        getSmgr().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getSmgr());
                // inflate the dialog layout
                View layout = View.inflate(getSmgr(), R.layout.cr_dialog, null);
                builder.setView(layout);
                builder.setTitle(getSmgr().getString(R.string.copyright_title));
                builder.setPositiveButton(getSmgr().getString(R.string.ok), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
                AlertDialog alert = builder.create();
                final TextView crText = (TextView) layout.findViewById(R.id.cr_text);
                crText.setText(getSmgr().getString(R.string.cr_text));
                alert.show();
            }
        });
    }
    
    /**
     * Quit confirmation; yes kills the process through finishGame, no closes the dialog.
     */
    private void showQuitDialog() {
        final DialogScene mDialogScene = new DialogScene(getSmgr().getEngine().getCamera());
        Callback<BaseSprite> exitNoCallback = new Callback<BaseSprite>() {
            @Override
            public void onCallback(BaseSprite pCallbackValue) {
                mDialogScene.closeMenuScene();
            }
        };
        mDialogScene.showDialog(
                getSmgr().getString(R.string.quit),
                getSmgr().getString(R.string.quit_message),
                new DialogButton[] {
                    new DialogButton(getSmgr().getString(R.string.yes), ButtonAlign.LEFT,
                            new Callback<BaseSprite>() {
                                @Override
                                public void onCallback(BaseSprite pCallbackValue) {
                                    MenuScene.finishGame();
                                }
                            }),
                    new DialogButton(getSmgr().getString(R.string.no), ButtonAlign.RIGHT,
                            exitNoCallback)
            },
            true,
            exitNoCallback);        
        setChildScene(mDialogScene, false, true, true);
        if (Tools.isUsingDPad) {
            mDialogScene.markPadSelection(1, 0, DialogScene.PAD_SEL_COLOR);
        }
    }

    /**
     * Back closes any child scene first, then steps back from a sub-panel, or asks to quit on the
     * main menu. Menu opens the options when nothing is on top. Other keys go to the child scene
     * if there is one, else to DPad navigation.
     */
    @Override
    public Boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getChildScene() != null) {
                hideOptionsScene();
            } else {
                // unmarkDPad runs first so the old highlight does not stay on a sprite of the
                // panel being left.
                if (menuState == MenuState.SCENARIOS 
                        || menuState == MenuState.EXTRA_SCENARIOS
                        || menuState == MenuState.LEVELS
                        || menuState == MenuState.PROMO) {
                    unmarkDPad();
                    selectedBack();
                } else {
                    showQuitDialog();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && getChildScene() == null) {
            showOptionsScene();
            return true;
        } else {
            // Only DialogScene and DPadCameraScene children are forwarded keys; other child types
            // get none.
            if (getChildScene() != null) {
                if (getChildScene() instanceof DialogScene) {
                    DialogScene pDialogScene = (DialogScene) getChildScene();
                    pDialogScene.onKeyDown(keyCode, event);
                } else if (getChildScene() instanceof DPadCameraScene) {
                    DPadCameraScene dPadCameraScene = (DPadCameraScene) getChildScene();
                    dPadCameraScene.onKeyDown(keyCode, event);
                }
            } else {
                if (Tools.isUsingDPad(keyCode)) {
                    resolveDPad(keyCode);
                }
            }
        }
        // Back and Menu return true above; every other key returns null here.
        return null;
    }

    @Override
    public Boolean onKeyUp(int keyCode, KeyEvent event) {
        return null;
    }

    /**
     * The first DPad key while in touch mode only switches to DPad mode and highlights the current
     * cell without moving. Later keys clear the highlight, get a new cell from
     * Tools.moveIntoMatrix and highlight it with the cell's own colour, or the default colour when
     * the cell holds Integer.MAX_VALUE.
     */
    private void resolveDPad(int keyCode) {
        if (Tools.isUsingDPad) {
            Tools.setColor(dPadSprite[selI][selJ].mSprite, Color.WHITE);

            Pair<Integer, Integer> p = Tools.moveIntoMatrix(keyCode, dPadSprite, selI, selJ);

            // Center leaves the stored selection where it was, so no new highlight is applied
            // here.
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                selI = p.first;
                selJ = p.second;
                Tools.setColor(dPadSprite[selI][selJ].mSprite,
                        (dPadSprite[selI][selJ].mSelColor != Integer.MAX_VALUE)? 
                                dPadSprite[selI][selJ].mSelColor : 
                                    Constants.SEL_PAD_COLOR);
            }
        } else {
            Tools.isUsingDPad = true;
            Tools.setColor(dPadSprite[selI][selJ].mSprite,
                    (dPadSprite[selI][selJ].mSelColor != Integer.MAX_VALUE)? 
                            dPadSprite[selI][selJ].mSelColor : 
                                Constants.SEL_PAD_COLOR);
        }
    }
    
    /**
     * Whitens the current cell, with the same bounds check as hideOptionsScene.
     */
    private void unmarkDPad() {
        if (dPadSprite != null && selI < dPadSprite.length
                && selJ < dPadSprite[selI].length) {
            Tools.setColor(dPadSprite[selI][selJ].mSprite, Color.WHITE);
        }
    }
    
    /**
     * Called before touch actions so the DPad highlight disappears and a later DPad key starts
     * again through resolveDPad's first-key branch.
     */
    private void cancelDPadUse() {
        if (Tools.isUsingDPad) {
            if (dPadSprite != null && selI < dPadSprite.length
                    && selJ < dPadSprite[selI].length) {
                Tools.setColor(dPadSprite[selI][selJ].mSprite, Color.WHITE);
            }
        }
        Tools.isUsingDPad = false;
    }

    /**
     * Opens the fan page in an external activity.
     */
    private void goToFacebook() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);  
        myIntent.setData(Uri.parse("http://fanpage.example"));
        getSmgr().startActivity(myIntent);
    }

    /**
     * Stores the fan flag that mCallbackGiftBox checks to open the gift box without 100 stars.
     */
    private void makeFacebookFan() {
        SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = prefs.edit();
        editorPrefs.putBoolean("facebookFan", true);
        editorPrefs.commit();
    }

    /**
     * Full version only: when there are no stars yet and no import was attempted, copies rows of
     * scenario key, level and star count from a content provider into StarsDBAdapter.
     */
    private void importStarsFromFree() {
        // Column positions follow the order of the projection passed to query.
        final int COL_SK = 0;
        final int COL_LE = 1;
        final int COL_ST = 2;
        Cursor levelsCursor = null;
        
        SharedPreferences prefs = getSmgr().getSharedPreferences("GreedySpidersPrefs",
                Context.MODE_PRIVATE);
        boolean starsImported = prefs.getBoolean("starsImported", false);

        StarsDBAdapter starsAdapter = StarsDBAdapter.getInstance(getSmgr());
        int totalStars = starsAdapter.getTotalStars();
        if (totalStars <= 0 && !starsImported) {
            try {
                Uri contentUri = Uri.parse("content://com.lordalin.greedyspiders.free/levels");
                levelsCursor = getSmgr().getContentResolver().
                        query(contentUri, new String[] { "scenario_key", "level", "star" },
                                null, null, null);
                // A null cursor or an empty result copies nothing.
                if (levelsCursor != null && levelsCursor.moveToFirst()) {
                    do {
                        String scenarioKey = levelsCursor.getString(COL_SK);
                        int level = levelsCursor.getInt(COL_LE);
                        int stars = levelsCursor.getInt(COL_ST);
                        starsAdapter.saveStar(scenarioKey, level, stars);
                    } while (levelsCursor.moveToNext());
                }
            } finally {
                 // The flag is written in finally, so an import that fails or finds nothing is not
                 // tried again.
                 prefs.edit().putBoolean("starsImported", true).commit();
                if (levelsCursor != null) {
                    levelsCursor.close();
                }
            }
        }
    }

    /**
     * Unloads exactly the textures listed in mTexturesCache.
     */
    private void unloadResources() {
        ITexture[] texturesLoaded = new ITexture[mTexturesCache.size()];
        getSmgr().getEngine().getTextureManager().unloadTextures(
                        mTexturesCache.toArray(texturesLoaded));  
    }
    
    private void pauseMusic() {
        if (themeMusic != null && themeMusic.isPlaying()) {
            themeMusic.pause();
        }
    }
    /**
     * The scene is covered by another: the music pauses and the cached textures are freed.
     */
    @Override
    public void onPauseScene() {
        super.onPauseScene();
        pauseMusic();
        unloadResources();
    }

    /**
     * Reloads the cached textures, restarts music if the sound mode allows it, and puts the shared
     * zoom camera back to unbounded, screen-centred and zoom 1.
     */
    @Override
    public void onResumeScene() {
        super.onResumeScene();
        ITexture[] texturesLoaded = new ITexture[mTexturesCache.size()];
        getSmgr().getEngine().getTextureManager().loadTextures(
                        mTexturesCache.toArray(texturesLoaded));    
        restoreMusic();

        ZoomCamera zCamera = ((ZoomCamera) getSmgr().getCamera());
        zCamera.setBoundsEnabled(false);
        zCamera.setCenter(getSmgr().getScreenWidth() / 2, getSmgr().getScreenHeight() / 2);
        zCamera.setZoomFactor(1f);
    }

    /**
     * Reacts to the result code of the scene that returned: an unlock jumps to the scenarios
     * panel, game completion goes to the main menu in the full version or the promo in the free
     * one, and otherwise an open levels panel is redrawn with the new stars.
     */
    @Override
    public void onResumeScene(int resultCode) {
        super.onResumeScene(resultCode);

        if (resultCode == Constants.RESULT_SCENARIO_UNLOCK) {
            menuState = MenuState.SCENARIOS;
            // Positions are set directly here, without animation.
            spriteOverSkinLevels.setPosition(
                spriteOverSkinLevels.getInitialX(),
                spriteOverSkinLevels.getInitialY());
            float overSkinX = (getSmgr().getScreenWidth() - 
                    spriteOverSkinScenarios.getWidth()) / 2;
            spriteOverSkinScenarios.setPosition(
                    overSkinX, spriteOverSkinScenarios.getInitialY());
            drawScenariosFrame();
        } else if (resultCode == Constants.RESULT_GAME_COMPLETED) {
            // Resets every panel to its start position so the main menu shows at once.
            if (!Tools.isFreeVersion(getSmgr())) {
                menuState = MenuState.MAIN;
                spriteOverSkinScenarios.setPosition(
                    spriteOverSkinScenarios.getInitialX(),
                    spriteOverSkinScenarios.getInitialY());
                spriteOverSkinLevels.setPosition(
                    spriteOverSkinLevels.getInitialX(),
                    spriteOverSkinLevels.getInitialY());
                layerBkgFront.setPosition(
                    layerBkgFront.getInitialX(),
                    layerBkgFront.getInitialY());
                registerTouchAreasMainMenu();
            } else {
                selectedPromoFull();
            }
        } else if (menuState == MenuState.LEVELS) {
            drawLevelsFrame(LevelsHandler.currentKeyScenario);
        }
        
        // The sound button is refreshed in every case, after the mode may have changed elsewhere.
        refreshMusicButton();
    }
    
    /**
     * Ends the app by killing its own process.
     */
    public static void finishGame() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    
    /**
     * Only pauses the music; textures stay loaded, unlike in onPauseScene.
     */
    @Override
    public void onPauseGame() {
        pauseMusic();
    }

    @Override
    public void onResumeGame() {
        restoreMusic();
    }    

    /**
     * Detaches the scene and unloads the cached textures; fonts and other textures not in
     * mTexturesCache stay loaded.
     */
    @Override
    public void onDestroy() {
        getSmgr().detachEntity(this);
        unloadResources();
    }

    /**
     * The menu's panels; PROMO is entered only through selectedPromoFull, and selectedBack maps
     * each of the other non-main states to the panel before it.
     */
    private enum MenuState {
        MAIN,
        SCENARIOS,
        EXTRA_SCENARIOS,
        LEVELS,
        PROMO
    };
    
    /**
     * LOCKED boxes get no touch area, LOCKED_FULL boxes open the promo, and UNLOCKED boxes start
     * their level.
     */
    private enum LevelBoxState {
        UNLOCKED,
        LOCKED,
        LOCKED_FULL
    };
    
}
