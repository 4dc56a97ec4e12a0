/*
 * Shows a modal help panel that walks through a fixed set of help entries, each with its own image
 * and text. Before `loadModal`, call `loadTextures` so that every `HelpKeys` entry has its texture
 * region, and assign `mHideCallback`. `loadModal` then builds the dimmed backdrop, the panel, the
 * close and Next buttons and an empty layer for the current entry. `showEffect` chooses the first
 * entry to draw and decides whether Next is active. Next steps through the entries whose static
 * `showed` flag is set, and `refreshHelp` redraws the layer on the engine's update thread.
 */
package com.lordalin.greedyspiders.scenes;

import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.andengine.DPadSprite;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.utils.Constants;
import com.lordalin.greedyspiders.utils.Tools;
import com.lordalin.greedyspiders.views.ActionPanel;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.sprite.BaseSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePack;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackLoader;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackerSource;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.Callback;
import org.anddev.andengine.util.HorizontalAlign;

public class HelpScene extends DPadCameraScene {
	private SceneManager sManager;
	public boolean loaded;
	
	//Help elements
	public enum HelpKeys {		
		/**
		 * Each entry gives the image name inside the help texture pack, the string resource for
		 * its text, the panel action it belongs to (if any), a preference key name, the text's y
		 * offset in pixels (converted from dp when the enum is initialised) and the text size.
		 */
		CUT_EDGE ("helpmodal_cut.png", R.string.helpmodal_cut, 
				ActionPanel.Action.CUT_EDGE, "helpmodalCutEdgeShowed", 
				Tools.dipToPixel(220), FontSize.SMALL),
		
		BURN_NODE ("helpmodal_burn.png", R.string.helpmodal_burn, 
				ActionPanel.Action.BURN_NODE, "helpmodalBurnNodeShowed", 
				Tools.dipToPixel(233), FontSize.LARGE),
				
		LOCATE_DECOY ("helpmodal_decoy.png", R.string.helpmodal_decoy, 
				ActionPanel.Action.LOCATE_DECOY, "helpmodalLocateDecoyShowed", 
				Tools.dipToPixel(217), FontSize.SMALL),
		
		RESCUE_BUG ("helpmodal_miracle.png", R.string.helpmodal_miracle, 
				ActionPanel.Action.RESCUE_BUG, "helpmodalRescueBugShowed", 
				Tools.dipToPixel(230), FontSize.LARGE),
		
		/**
		 * The two spider entries have no panel action and pass null instead.
		 */
		SPIDER_CORN ("helpmodal_spider_corn.png", R.string.helpmodal_spider_corn, 
				null, "helpmodalSpiderCornShowed", 
				Tools.dipToPixel(217), FontSize.SMALL),

		SPIDER_EVIL ("helpmodal_spider_evil.png", R.string.helpmodal_spider_evil, 
				null, "helpmodalSpiderEvilShowed", 
				Tools.dipToPixel(217), FontSize.SMALL);

		/**
		 * Stays null until `loadTextures` looks it up by `mSourceId`.
		 */
		public TextureRegion mTexReg;
		private String mSourceId;
		private int mResStrId;
		public ActionPanel.Action mAction;
		public String mPrefKey;
		public float mYPosition;
		public FontSize mFontSize;
		
		/**
		 * Enum constants are single static instances, so this flag is shared by every `HelpScene`
		 * and lasts as long as the class does; nothing in this file sets it.
		 */
		public boolean showed;

		/**
		 * Help entry
		 * @param pSourceId Source resource identifier
		 */
		private HelpKeys(String pSourceId, int resStrId, 
				ActionPanel.Action action, String prefKey, 
				float yPosition, FontSize fontSize) {
			this.mSourceId = pSourceId;
			this.mResStrId = resStrId;
			this.mAction = action;
			this.mPrefKey = prefKey;
			this.mYPosition = yPosition;
			this.mFontSize = fontSize;
			
			showed = false;
		}
		
		/**
		 * Counts the entries whose flag is set, scanning all of them each time; `showEffect` uses
		 * the count to decide whether Next is useful.
		 */
		public static int countHelpKeysShowed(){
			int count = 0;
			for(HelpKeys hk : HelpKeys.values()){
				if(hk.showed)
					count++;
			}
			return count;
		}
		
	}
	
	//Textures
	private TextureRegion mTexRegHelpModal;
	private TextureRegion mTexRegHelpClose;
	private TextureRegion mTexRegHelpNext;
	
	//Entities
	private Entity mHelpGraphicLayer;
	
	/**
	 * Must be assigned before `loadModal`: the close sprite calls it on touch, and the D-pad grid
	 * captures its value when `loadModal` builds it.
	 */
	public Callback<BaseSprite> mHideCallback;
	/**
	 * Index into `HelpKeys.values()` of the entry currently drawn.
	 */
	private int currentIndex = 0;
	
	private enum FontSize{LARGE, SMALL;}
	
	private Sprite spriteBtnNext;
	
	/**
	 * Shared by a touch on the Next sprite and by D-pad selection; after moving on it
	 * re-highlights the pad selection when the D-pad is in use.
	 */
	private Callback<BaseSprite> mCallbackBtnNext = new Callback<BaseSprite>() {
		@Override
		public void onCallback(BaseSprite pCallbackValue) {
			//Next help
			moveToNextHelp();
			if(Tools.isUsingDPad)
				remarkPadSelection();
		}
	};

	public HelpScene(SceneManager pSManager, Camera pCamera) {
		super(pCamera);
		this.sManager = pSManager;
		this.loaded = false;
	}

	/**
	 * Takes the three panel regions from resources the scene manager already holds, then loads the
	 * help pack described by `cfg_helpmodal.xml` and stores in every entry the region named by its
	 * source id. Returns the single texture backing that pack.
	 */
	public ITexture[] loadTextures() {
		//Already loaded
		mTexRegHelpModal = 
			(TextureRegion) sManager.getResource("TEXTURE_REGION_HELPMODAL_BLACKBOARD");
		mTexRegHelpClose = 
			(TextureRegion) sManager.getResource("TEXTURE_REGION_HELPMODAL_CLOSE");
		mTexRegHelpNext = 
			(TextureRegion) sManager.getResource("TEXTURE_REGION_HELPMODAL_NEXT");

		TexturePack tpHelp = null;
		try {
			/* Create the texture pack. */
			tpHelp = new TexturePackLoader(sManager, Tools.assetBaseDpi, 
					TexturePackerSource.ASSETS).loadFromAsset(sManager, "cfg_helpmodal.xml");
		} catch (final TexturePackParseException e) {
			e.printStackTrace();
		}
		
		TexturePackTextureRegionLibrary tpHelpLib = tpHelp.getTexturePackTextureRegionLibrary();
		
		//Load textures from library
		for (HelpKeys hk : HelpKeys.values()) {
			hk.mTexReg = tpHelpLib.get(hk.mSourceId);
		}
		
		return new ITexture[] { tpHelp.getTexture() };
	}
	
	/**
	 * Builds the modal once. The backdrop rectangle must be the first child, because `showEffect`
	 * and `hideEffect` reach it through `getChild(0)`.
	 */
	public void loadModal(){
		loaded = true;
		setTouchAreaBindingEnabled(true);
		setBackgroundEnabled(false);
		
		//Background rectangle
		Rectangle rectBckg = 
			new Rectangle(0, 0, sManager.getScreenWidth(), sManager.getScreenHeight());
		// Starts fully transparent; `showEffect` and `hideEffect` animate only its alpha.
		rectBckg.setColor(0, 0, 0, 0);
		attachChild(rectBckg);
		
		//Background
		Sprite spriteModal = new Sprite((sManager.getScreenWidth()/2) - (mTexRegHelpModal.getWidth()/2), (sManager.getScreenHeight()/2) - (mTexRegHelpModal.getHeight()/2),  mTexRegHelpModal);
		//button
		Sprite spriteClose = new Sprite(mTexRegHelpModal.getWidth() - (mTexRegHelpClose.getWidth()) - Tools.dipToPixel(10), Tools.dipToPixel(10), mTexRegHelpClose){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// Tinted yellow while pressed and reset to white on release, so the press is
				// visible.
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN){
					setColor(0.93f, 0.9f, 0.0f);
				}else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP){
					setColor(1.0f, 1.0f, 1.0f);
						// The callback fires only if the release point is still inside the sprite,
						// so dragging off the button cancels it.
						if(contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())){
							mHideCallback.onCallback(this);
						}
				}
				// Every touch event on the button is consumed, including moves and releases
				// outside it.
				return true;
			}
		};
		
		// Being a child of the panel, the close button is placed relative to the panel's top-left
		// corner. For example, a 400 px wide panel, a 40 px button and 10 dp equal to 10 px give x
		// = 400 - 40 - 10 = 350.
		spriteModal.attachChild(spriteClose);

		//Next button
		spriteBtnNext = new Sprite(mTexRegHelpModal.getWidth() - (mTexRegHelpNext.getWidth()/2) - Tools.dipToPixel(35), (mTexRegHelpModal.getHeight()/2) - (mTexRegHelpNext.getHeight()/2) + Tools.dipToPixel(5), mTexRegHelpNext){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN){
					setColor(0.93f, 0.9f, 0.0f);
				}else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP){
					setColor(1.0f, 1.0f, 1.0f);
						if(contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())){
							mCallbackBtnNext.onCallback(this);
						}
				}
				return true;
			}
		};
		
		spriteModal.attachChild(spriteBtnNext);
		
		//Entity container
		mHelpGraphicLayer = new Entity(0,0);
		// Holds only the current entry's image and text; `refreshHelp` empties it before each
		// redraw.
		spriteModal.attachChild(mHelpGraphicLayer);
		
		// Only the close button gets a touch area here; `showEffect` registers the Next button
		// when more than one entry has been shown.
		attachChild(spriteModal);
		
		//Click settings
		registerTouchArea(spriteClose);
        
		spriteModal.registerEntityModifier(new DelayModifier(0.5f));

		//DPad buttons
		DPadSprite[][] dPadSprite = { 
				{ DPadSprite.create(spriteClose, mHideCallback) },
				new DPadSprite[1] };
		
		// Row 0 holds the close button. Row 1 is a single empty slot that `showEffect` fills with
		// Next or clears.
		setDPadButtons(dPadSprite, Constants.SEL_PAD_COLOR);
		
	}
	
	
	/**
	 * Advances `currentIndex`, wrapping from the last entry to 0, and recurses past entries whose
	 * flag is not set until it reaches one that is. Example: with six entries, only 0 and 3 shown,
	 * and the index at 3, it goes 4, 5, 0 and draws entry 0.
	 */
	private void moveToNextHelp(){
		//Get next key
		if(currentIndex + 1 < HelpKeys.values().length){
			currentIndex++;
		}else{
			//Start over
			currentIndex = 0;
		}

		HelpKeys helpKeyToShow = HelpKeys.values()[currentIndex];
		if(helpKeyToShow.showed){
			//Show new index help
			refreshHelp(helpKeyToShow);
		}else{
			//Check next unlocked key
			moveToNextHelp();
		}
	}
	
	/**
	 * The work is posted with `postRunnable` so that detaching and attaching entities happens on
	 * the engine's update thread and not in the touch callback.
	 */
	private void refreshHelp(final HelpKeys helpKey){
		postRunnable(new Runnable() {
			@Override
			public void run() {

				// Removes the previous entry's image and text, so entries never stack.
				mHelpGraphicLayer.detachChildren();

				Font textFont = (Font) sManager.getResource("FONT_CHALKDUSTER");
				
				final float scale;
				// LARGE entries draw text at 90% and SMALL ones at 75%.
				if(helpKey.mFontSize == FontSize.LARGE){
					scale = 0.9f;
				}else{
					scale = 0.75f;
				}
				Sprite spriteHelp = 
						new Sprite(Tools.dipToPixel(25), Tools.dipToPixel(21), helpKey.mTexReg);
				
				mHelpGraphicLayer.attachChild(spriteHelp);
				
				String helpTextStr = sManager.getString(helpKey.mResStrId);
				
				// The text's capacity is exactly the string length, which is enough because this
				// text object is never changed after it is made.
				final ChangeableText helpText = new ChangeableText(0, 0, textFont, helpTextStr, HorizontalAlign.CENTER, helpTextStr.length());
				// With the scale centre at the top-left, the drawn width is `getWidth() * scale`,
				// and the text is centred on that. Example: a 400 px panel and 300 px of text at
				// 0.75 give 225 px, so x = 200 - 112.5 = 87.5.
				helpText.setScaleCenter(0, 0);
				helpText.setScale(scale);
				helpText.setPosition((mTexRegHelpModal.getWidth()/2) - ((helpText.getWidth() * scale)/2), helpKey.mYPosition);

				mHelpGraphicLayer.attachChild(helpText);	
			}
		});
	}

	/**
	 * A null key opens the browsing mode from the first entry; Next is active only if more than
	 * one entry has been shown. A non-null key shows just that entry, fades in the backdrop and
	 * turns Next off.
	 */
	public void showEffect(final HelpKeys helpKey) {

		if(helpKey == null){
			//Show help menu from the first. Register the touch event
			currentIndex = 0;
			refreshHelp(HelpKeys.CUT_EDGE);
			
			// A single shown entry leaves nothing to step to, so Next is hidden and its touch area
			// dropped.
			if(HelpKeys.countHelpKeysShowed() > 1){
				//Register and show "Next" button, dropping any earlier registration first
				unregisterTouchArea(spriteBtnNext);
				registerTouchArea(spriteBtnNext);
				spriteBtnNext.setVisible(true);			
			}else{
				unregisterTouchArea(spriteBtnNext);
				spriteBtnNext.setVisible(false);
			}
			
		}else{
			//Shadow
			Rectangle rectBckg = (Rectangle) getChild(0);
			// This relies on the backdrop being child 0, as `loadModal` attached it.
			rectBckg.setAlpha(0);
			// Fades the backdrop from clear to half-opaque black over 0.5 s.
			rectBckg.registerEntityModifier(new AlphaModifier(0.5f, 0, 0.5f));

			refreshHelp(helpKey);
			
			unregisterTouchArea(spriteBtnNext);
			spriteBtnNext.setVisible(false);
		}
		
		// Keeps the D-pad slot in step with the Next button's visibility, so that a hidden Next
		// cannot be selected with the pad.
		if(!spriteBtnNext.isVisible()){
			setValuePadButton(1, 0, null);
		}else{
			setValuePadButton(1, 0, DPadSprite.create(spriteBtnNext, mCallbackBtnNext));
		}
	}

	/**
	 * Fades the backdrop from 0.5 alpha to clear over 0.3 s; the panel's own hiding is left to the
	 * caller.
	 */
	public void hideEffect() {
		Rectangle rectBckg = (Rectangle) getChild(0);
		rectBckg.setAlpha(0.5f);
		rectBckg.registerEntityModifier(new AlphaModifier(0.3f, 0.5f, 0));
	}

}
