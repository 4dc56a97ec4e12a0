/*
 * A right-hand HUD panel of action buttons that slides in and out behind a flap tab, tracking the
 * selected action and how many uses each action has left. Per-action state (button sprite, count
 * label, remaining uses) lives on the Action enum constants, so every panel shares it and
 * drawPanel resets it for each level. Calls must come in the order constructor, loadTextures,
 * drawPanel(level). After that, setCurrentAction, goToNextAction and checkRemaining change the
 * selection, while slidePanel, openPanel, closePanel and restorePanel move the panel. Sounds and
 * the pause screen go out through the two public callbacks, which must be set before they fire.
 */
package com.lordalin.greedyspiders.views;

import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.model.Level;
import com.lordalin.greedyspiders.scenes.GameScene;
import com.lordalin.greedyspiders.utils.Tools;

import org.anddev.andengine.engine.camera.hud.HUD;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.modifier.PathModifier;
import org.anddev.andengine.entity.modifier.PathModifier.Path;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePack;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackLoader;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackerSource;
import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.Callback;

public class ActionPanel extends HUD {
	
	/**
	 * Each constant carries a points value, the sound key played when it is picked, and per-level
	 * state filled in by loadActions and addActionButton. PAUSE keeps remaining at -1: it is never
	 * decremented and stays selectable.
	 */
	public static enum Action
	{
		CUT_EDGE(1, "menu_cut_edge"), BURN_NODE(2, "menu_burn_node"), LOCATE_DECOY(8, "menu_locate_decoy"), RESCUE_BUG(4, "menu_rescue_bug"), PAUSE(-1, "fx_glup");
		
		public int points;
		public AnimatedSprite spriteBtn;
		public ChangeableText txtRemaining;
		public int remaining;
		private String soundKey;
		
		Action(int pPoints, String soundKey)
		{
			this.points = pPoints;
			this.soundKey = soundKey;
		}
	}
	
	/**
	 * Static, and set by the constructor from 65 dip, which is 130 pixels at density 2.0;
	 * slidePanel uses it as the slide distance.
	 */
	public static int PANEL_WIDTH;
	public Action currentAction;
	public final float fontScale;
	
	private Entity mLayer;
	private Rectangle rectBckg;
	private AnimatedSprite mFlapSprite;
	/**
	 * mFlapOpened is the panel's actual state; mManualFlapOpened is the state the player last
	 * chose by tapping the flap, which restorePanel returns to.
	 */
	private boolean mFlapOpened;
	private boolean mManualFlapOpened;
	private TiledTextureRegion mTexRegBtnCutEdge;
	private TiledTextureRegion mTexRegBtnBurnNode;
	private TiledTextureRegion mTexRegBtnLocateDecoy;
	private TiledTextureRegion mTexRegBtnRescueBug;
	private TiledTextureRegion mTexRegBtnPause;
	private TiledTextureRegion mTexRegFlap;
	private Font mFont;
	private SceneManager sManager;
	private float xPanel;
	private float yPanel;
	public Callback<String> mSoundCallback;
	public Callback<Void> mShowPauseCallback;

	public ActionPanel(SceneManager pSManager, int cameraWidth, int cameraHeight)
	{
		this.sManager = pSManager;
		ActionPanel.PANEL_WIDTH = Tools.dipToPixel(65);
		this.fontScale = 0.6f;
		// Left edge of the open panel: with an 800-pixel camera and a 130-pixel panel this is 670.
		// The closed position, xPanel + PANEL_WIDTH, is the camera's right edge.
		this.xPanel = cameraWidth - ActionPanel.PANEL_WIDTH;
		this.yPanel = 0;
		this.mLayer = new Entity(xPanel + ActionPanel.PANEL_WIDTH, yPanel);
		// The layer starts past the right edge, so the panel starts closed.
		this.mFlapOpened = false;
		// Starts true, so restorePanel opens the panel until the player closes it by hand.
		this.mManualFlapOpened = true;
		
		// Returning true marks touches on the panel background as handled.
		rectBckg = new Rectangle(0, 0, ActionPanel.PANEL_WIDTH, cameraHeight) {
			
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				return true;
			}
		};
		
	}

	public ITexture[] loadTextures()
	{
		// The font must already be loaded under this key, since addActionButton sizes the count
		// labels with it.
		mFont = (Font) sManager.getResource("FONT_GILLSANSC");
		
		TexturePack tpActionPanel = null;
		try {
			tpActionPanel = new TexturePackLoader(sManager, Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(sManager, "cfg_action_panel.xml");
		} catch (TexturePackParseException e1) {
			e1.printStackTrace();
		}
		ITexture texActionPanel = tpActionPanel.getTexture();
		TexturePackTextureRegionLibrary tpActionPanelLib = tpActionPanel.getTexturePackTextureRegionLibrary();
		
		// Each button sheet holds three tiles side by side: 0 for available, 1 for selected and 2
		// for used up, as set by resetPanel and setCurrentAction. The flap sheet holds two stacked
		// tiles: 0 while open, 1 while closed.
		mTexRegBtnCutEdge = new TiledTextureRegion(tpActionPanelLib.get("menu_cut_edge.png"), 3, 1);
		mTexRegBtnBurnNode = new TiledTextureRegion(tpActionPanelLib.get("menu_burn_node.png"), 3, 1);
		mTexRegBtnLocateDecoy = new TiledTextureRegion(tpActionPanelLib.get("menu_locate_decoy.png"), 3, 1);
		mTexRegBtnRescueBug = new TiledTextureRegion(tpActionPanelLib.get("menu_rescue_bug.png"), 3, 1);
		mTexRegBtnPause = new TiledTextureRegion(tpActionPanelLib.get("menu_pause.png"), 3, 1);
		mTexRegFlap = new TiledTextureRegion(tpActionPanelLib.get("menu_flap.png"), 1, 2);
		
		return new ITexture[]{texActionPanel};
	}
	
	public void drawPanel(Level level)
	{
		// Clears the children and touch areas left from an earlier level, so redrawing does not
		// stack duplicate buttons.
		mLayer.detachChildren();
		detachChildren();
		clearTouchAreas();
		
		// Counts must be set before the buttons are added, because addActionButton creates a count
		// label only when remaining is not -1.
		loadActions(level);
		
		this.attachChild(mLayer);
		
		rectBckg.setColor(0, 0, 0, 0.3f);
		mLayer.attachChild(rectBckg);
		
		// The flap sits just left of the layer's origin, overlapping it by 0.4 dip, so it stays on
		// screen as a tab while the layer is off the right edge.
		mFlapSprite = new AnimatedSprite(-mTexRegFlap.getTileWidth() + Tools.dipFloatToPixel(0.4f), Tools.dipToPixel(10), mTexRegFlap){
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.isActionDown())
				{
					slidePanel(true);
				}
				return true;
			}
		};
		// Tile 1 matches the closed state the panel starts in.
		mFlapSprite.setCurrentTileIndex(1);
		mLayer.attachChild(mFlapSprite);
		this.registerTouchArea(mFlapSprite);
		

		// Buttons stack 50 dip apart, starting 10 dip down, in the same order as the Action
		// constants.
		addActionButton(Action.CUT_EDGE, Tools.dipToPixel(10), Tools.dipToPixel(10), mTexRegBtnCutEdge);
		addActionButton(Action.BURN_NODE, Tools.dipToPixel(10), Tools.dipToPixel(60), mTexRegBtnBurnNode);
		addActionButton(Action.LOCATE_DECOY, Tools.dipToPixel(10), Tools.dipToPixel(110), mTexRegBtnLocateDecoy);
		addActionButton(Action.RESCUE_BUG, Tools.dipToPixel(10), Tools.dipToPixel(160), mTexRegBtnRescueBug);
		addActionButton(Action.PAUSE, Tools.dipToPixel(10), Tools.dipToPixel(210), mTexRegBtnPause);
		
		// Selects CUT_EDGE silently. If the level gives it no uses, nothing is selected and the
		// empty-action sound plays through mSoundCallback instead.
		setCurrentAction(Action.CUT_EDGE, false);
		
		this.registerTouchArea(rectBckg);
		// With binding on, the move and up events of a touch go to the area that received its down
		// event.
		this.setTouchAreaBindingEnabled(true);
		
	}
	
	private void addActionButton(final Action action, float x, float y, TiledTextureRegion texRegBtn)
	{		
		action.spriteBtn = new AnimatedSprite(x, y, texRegBtn) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN)
				{
					setCurrentAction(action, true);
				}
				return true;
			}
		};
		mLayer.attachChild(action.spriteBtn);
		this.registerTouchArea(action.spriteBtn);

		// PAUSE keeps -1 and gets no label; every other action shows its count, including 0.
		if(action.remaining != -1)
		{
			String actionRemaining = String.valueOf(action.remaining);
			// Places the label at the button's lower right, 13 dip in from the right edge and 6
			// dip above the bottom; the scaled line height is subtracted so the text ends above
			// that point.
			action.txtRemaining = new ChangeableText(texRegBtn.getTileWidth()
					+ x - Tools.dipToPixel(13), texRegBtn.getTileHeight() + y
					- mFont.getLineHeight() * fontScale - Tools.dipToPixel(6),
					mFont, actionRemaining);
			action.txtRemaining.setScale(fontScale);
			mLayer.attachChild(action.txtRemaining);
		}
	}
	
	/**
	 * Every action starts unavailable (0) and PAUSE starts unlimited (-1). The level's
	 * allowedActions map then overrides any action it names, so actions it omits stay at 0.
	 */
	private void loadActions(Level level) {
		Action.CUT_EDGE.remaining = 0;
		Action.LOCATE_DECOY.remaining = 0;
		Action.BURN_NODE.remaining = 0;
		Action.RESCUE_BUG.remaining = 0;
		Action.PAUSE.remaining = -1;
		
		for(Action action : Action.values())
		{
			if(level.allowedActions.containsKey(action))
				action.remaining = level.allowedActions.get(action);
		}
	}

	/**
	 * An action becomes current only if its button is drawn and its count is nonzero; PAUSE, at
	 * -1, qualifies. Choosing an action with no uses leaves the selection unchanged and plays
	 * bug_ohoh even when withSound is false.
	 */
	public void setCurrentAction(Action action, boolean withSound)
	{		
		if(action.spriteBtn != null && action.remaining != 0)
		{
			// resetPanel first restores every button to its available or used-up look; this button
			// is then marked selected with tile 1 and a white count.
			resetPanel();
			action.spriteBtn.setCurrentTileIndex(1);
			currentAction = action;
			if(action.soundKey != null && withSound)
				mSoundCallback.onCallback(action.soundKey);
			if(action.txtRemaining != null)
				action.txtRemaining.setColor(1, 1, 1);
			if(action == Action.PAUSE)
				mShowPauseCallback.onCallback(null);
		}
		else if(action.remaining == 0)
		{
			mSoundCallback.onCallback("bug_ohoh");
		}
	}

	/**
	 * Call after an action is used. Only positive counts are decremented. At zero or below,
	 * including PAUSE's -1, the selection falls back to CUT_EDGE while CUT_EDGE has uses left.
	 */
	public void checkRemaining() {
		if(currentAction.remaining > 0)
		{
			currentAction.remaining--;
			// The label exists here: a positive count means addActionButton saw a value other than
			// -1.
			currentAction.txtRemaining.setText(String.valueOf(currentAction.remaining));
		}
		if(currentAction.remaining <= 0)
		{
			// Marks the exhausted button; an exhausted CUT_EDGE has nothing to fall back to.
			resetPanel();
			if(Action.CUT_EDGE.remaining != 0)
				setCurrentAction(Action.CUT_EDGE, false);
		}
	}

	private void resetPanel()
	{
		for(Action action : Action.values())
		{
			if(action.spriteBtn != null)
			{
				// Used-up actions get tile 2 and black text, available ones get tile 0 and grey
				// text; the caller then highlights the current action.
				if(action.remaining == 0)
					action.spriteBtn.setCurrentTileIndex(2);
				else
					action.spriteBtn.setCurrentTileIndex(0);
			}
				
				if(action.txtRemaining != null)
				{
					if(action.remaining == 0)
						action.txtRemaining.setColor(0, 0, 0);
					else
						action.txtRemaining.setColor(0.5f, 0.5f, 0.5f);
				}
		}
	}

	public void slidePanel(boolean manual){
		// No sliding once the level is won. A manual tap is ignored while the game is paused, but
		// openPanel, closePanel and restorePanel still slide the panel.
		if(mFlapSprite != null && mLayer != null && !GameScene.hasWon)
		{
			if(!manual || !GameScene.paused)
			{
				Path flapPath;
				if(mFlapOpened)
				{
					// Closing moves the layer from xPanel to xPanel + PANEL_WIDTH, for example
					// from 670 to 800, over half a second; opening runs the same path backwards.
					flapPath = new Path(2).to(xPanel, yPanel).to(xPanel + PANEL_WIDTH, yPanel);
					mFlapSprite.setCurrentTileIndex(1);
				}
				else
				{
					flapPath = new Path(2).to(xPanel + PANEL_WIDTH, yPanel).to(xPanel, yPanel);
					mFlapSprite.setCurrentTileIndex(0);
				}
				mLayer.registerEntityModifier(new PathModifier(0.5f, flapPath));
				mFlapOpened = !mFlapOpened;
			}
			// A manual call records the resulting state even when pause blocked the slide, so
			// restorePanel returns to the player's choice.
			if(manual)
				mManualFlapOpened = mFlapOpened;
		}
	}

	public void goToNextAction(boolean pWSound) {
		// Walks forward through the constants in declared order, wrapping from PAUSE to CUT_EDGE.
		// It stops at CUT_EDGE, at any action with uses left, or back at the current action, so
		// the loop always ends. PAUSE, at -1, is skipped unless it is current: from RESCUE_BUG,
		// PAUSE is skipped and CUT_EDGE is chosen.
		Action actions[] = Action.values();
		boolean finish = false;
		int index = currentAction.ordinal();
		while(!finish)
		{
			if(index < actions.length-1)
				index++;
			else
				index = 0;
			//Cut Edge is always selectable.
			if(actions[index] == Action.CUT_EDGE || actions[index].remaining > 0 || actions[index] == currentAction)
			{
				setCurrentAction(actions[index], pWSound);
				finish = true;
			}
		}
	}
	
	public void openPanel()
	{
		// Automatic moves pass manual as false, so the player's choice in mManualFlapOpened is
		// kept.
		if(!mFlapOpened)
			slidePanel(false);
	}
	
	public void closePanel()
	{
		if(mFlapOpened)
			slidePanel(false);
	}

	/**
	 * slidePanel toggles, so this opens the panel only if it is closed at the time of the call; it
	 * reopens a panel the player had left open.
	 */
	public void restorePanel() {
		if(mManualFlapOpened)
			slidePanel(false);
	}


}
