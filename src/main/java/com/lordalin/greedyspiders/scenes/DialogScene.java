/*
 * Builds a modal dialog on a menu scene: a dimming full-screen overlay, a centred panel with
 * header and message, an optional close button and a row of action buttons, reachable by touch or
 * D-pad. loadTextures must run first, because it stores the scene manager and texture regions in
 * static fields that showDialog reads. showDialog also builds a two-row grid for pad navigation,
 * with the close button in row 0 and the action buttons in row 1, and onKeyDown moves a highlight
 * cursor over that grid. Touch and pad share the static Tools.isUsingDPad flag, and selecting any
 * item by touch clears the pad highlight.
 */
package com.lordalin.greedyspiders.scenes;

import android.graphics.Color;
import android.view.KeyEvent;

import com.lordalin.greedyspiders.andengine.DPadSprite;
import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.utils.Pair;
import com.lordalin.greedyspiders.utils.Tools;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.menu.MenuScene;
import org.anddev.andengine.entity.scene.menu.item.AnimatedSpriteMenuItem;
import org.anddev.andengine.entity.scene.menu.item.IMenuItem;
import org.anddev.andengine.entity.sprite.BaseSprite;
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
import org.anddev.andengine.util.Callback;

public class DialogScene extends MenuScene {
	/**
	 * Action buttons take IDs from 1 up, so an ID minus one indexes the button array.
	 */
	private final static int BTN_CLOSE_ID = 0;
	/**
	 * Pad cursor highlight used when a cell's mSelColor is Integer.MAX_VALUE.
	 */
	public final static int PAD_SEL_COLOR = Color.parseColor("#8B8B83");
	
	private static TextureRegion mTexRegBckg;
	private static TiledTextureRegion mTexRegBtn;
	private static TiledTextureRegion mTexRegClose;
	private static SceneManager sManager;
	private Callback<BaseSprite> mCloseCallback;
	private DPadSprite[][] mDPadButtons;
	private int mSelI;
	private int mSelJ;

	public enum ButtonAlign {
		LEFT, CENTER, RIGHT
	};
	
	/**
	 * One action button: its label, its place along the panel's bottom edge, and an optional
	 * callback run on click or pad selection.
	 */
	public static class DialogButton {
		public String text;
		public ButtonAlign align;
		public Callback<BaseSprite> callback;
		
		public DialogButton(String pText, ButtonAlign pAlign) {
			text = pText;
			align = pAlign;
		}
		
		public DialogButton(String pText, ButtonAlign pAlign, Callback<BaseSprite> pCallback) {
			this(pText, pAlign);
			callback = pCallback;
		}
	}
	
	public DialogScene(Camera pCamera) {
		super(pCamera);
	}
	
	/**
	 * Stores the manager statically and reads the dialog texture pack. It splits the button and
	 * close images into two side-by-side tiles, tile 0 for normal and tile 1 for selected, and
	 * registers the loading image with the manager under dialog_loading.
	 */
	public static ITexture[] loadTextures(SceneManager pSManager) {
		sManager = pSManager;
		TexturePack tpCommonDialog = null;
		try {
			tpCommonDialog = new TexturePackLoader(sManager, Tools.assetBaseDpi, TexturePackerSource.ASSETS).loadFromAsset(sManager, "cfg_common_dialog.xml");
		} catch (final TexturePackParseException e1) {
			e1.printStackTrace();
		}
		
		
		ITexture texCommonDialog = tpCommonDialog.getTexture();
		TexturePackTextureRegionLibrary tpCommonDialogLib = tpCommonDialog.getTexturePackTextureRegionLibrary();
		
		mTexRegBckg = tpCommonDialogLib.get("genericdialog_bkg.png");
		mTexRegBtn = new TiledTextureRegion(tpCommonDialogLib.get("genericdialog_btn.png"), 2, 1);
		mTexRegClose = new TiledTextureRegion(tpCommonDialogLib.get("genericdialog_close.png"), 2, 1);
		sManager.addResource("dialog_loading", tpCommonDialogLib.get("dialog_loading.png"));
		
		return new ITexture[] {
			texCommonDialog
		};
	}
	
	public void showDialog(String pHeader , String pMessage, final DialogButton[] pDialogButtons) {
		showDialog(pHeader, pMessage, pDialogButtons, false, null);
	}
	
	/**
	 * Each call attaches a new overlay, panel, texts and menu items, and nothing here removes ones
	 * from an earlier call. The selection cursor is not reset either, but a dialog with no close
	 * button moves it to the action row.
	 */
	public void showDialog(String pHeader , String pMessage, final DialogButton[] pDialogButtons, boolean pCancelable, Callback<BaseSprite> pCloseCallback) {
		Font mFont = (Font) sManager.getResource("FONT_OOGIEBOOGIE");
		mCloseCallback = pCloseCallback;
				
		//set no background panel
		setBackgroundEnabled(false);
		setOnMenuItemClickListener(new IOnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClicked(MenuScene pMenuScene,
					IMenuItem pMenuItem, float pMenuItemLocalX,
					float pMenuItemLocalY) {
				
				// With action buttons at IDs 1..n, clicking ID 2 runs pDialogButtons[1].callback;
				// for the close button i is -1 and goes unused.
				final int i = pMenuItem.getID() - 1;
				
				//close button ID = 0
				if (pMenuItem.getID() == BTN_CLOSE_ID) {
					closeDialog();
				}
				else if (pDialogButtons[i].callback != null) 
					pDialogButtons[i].callback.onCallback(null);
					
				return false;
			}
		});
		
		//add transparent background
		Rectangle rectBckg = new Rectangle(0, 0, sManager.getScreenWidth(), sManager.getScreenHeight());
		// The overlay is screen-sized, so this centring works out to (0, 0): on an 800-wide
		// screen, 800/2 - 800/2 = 0.
		rectBckg.setPosition(sManager.getScreenWidth() / 2 - rectBckg.getWidth() / 2,
				sManager.getScreenHeight() / 2 - rectBckg.getHeight() / 2);
		rectBckg.setColor(0, 0, 0, 0.5f);
		
		//attach transparent background to this one
		attachChild(rectBckg);
		
		//add dialog background
		Sprite spriteDialogBckg = new Sprite(
			sManager.getScreenWidth() / 2 - mTexRegBckg.getWidth() / 2,
			sManager.getScreenHeight() / 2 - mTexRegBckg.getHeight() / 2,
			mTexRegBckg);
		// The panel is centred on screen; on an 800-wide screen with a 600-wide texture, x = 400 -
		// 300 = 100.
		attachChild(spriteDialogBckg);
		
		AnimatedSpriteMenuItem closeBtn = null;
		
		//is dialog cancelable?
		if (pCancelable) {
			//add close button if necessary
			closeBtn = new AnimatedSpriteMenuItem(BTN_CLOSE_ID, mTexRegClose) {
				@Override
				public void onSelected() {
					// Touch selection ends pad navigation: the scene's cancelPadSelection whitens
					// the pad cursor and clears Tools.isUsingDPad, then tile 1 shows the pressed
					// look.
					cancelPadSelection();
					setCurrentTileIndex(1);
				};
				@Override
				public void onUnselected() {
					setCurrentTileIndex(0);
				};
			};
			
			//add to menu
			closeBtn.setPosition(
				spriteDialogBckg.getX() + spriteDialogBckg.getWidth() - mTexRegClose.getTileWidth() - Tools.dipToPixel(35),
				spriteDialogBckg.getY() + Tools.dipToPixel(35));		
			// The close button sits 35 dp in from the panel's top-right corner, and its ID 0
			// routes clicks to closeDialog.
			addMenuItem(closeBtn);
		}
		
		//add generic header text
		Text headerText = new Text(Tools.dipToPixel(40), Tools.dipToPixel(25), mFont , pHeader);
		// Attached to the panel, so the header's coordinates are relative to the panel's top-left
		// corner.
		spriteDialogBckg.attachChild(headerText);
		
		//add text message shadow (same as the regular message but scaled, black and with a
		//little x and y offset)
		final Text msgTextShadow = new Text(Tools.dipToPixel(38), Tools.dipToPixel(77), mFont, pMessage);
		// Scaling around the top-left corner keeps the shadow's offset from the message fixed at 2
		// dp left and 2 dp down, since both texts use scale 0.8.
		msgTextShadow.setScaleCenter(0, 0);
		msgTextShadow.setScale(0.8f); 
		msgTextShadow.setColor(0, 0, 0);
		spriteDialogBckg.attachChild(msgTextShadow);
	
		//add text message
		final Text msgText = new Text(Tools.dipToPixel(40), Tools.dipToPixel(75), mFont, pMessage);
		msgText.setScaleCenter(0, 0);
		msgText.setScale(0.8f);
		spriteDialogBckg.attachChild(msgText);
		
		//instantiate DPAD; without a close button its cell stays empty and the cursor starts on
		//the first action button
		mDPadButtons = new DPadSprite[][] {
			{ closeBtn != null ? DPadSprite.create(closeBtn, mCloseCallback) : null }, 
			new DPadSprite[pDialogButtons.length]	
		};
		if (closeBtn == null) mSelI = 1;
		
		//action buttons
		int index = 1;
		for (DialogButton dialogButton : pDialogButtons) {
			float xp = spriteDialogBckg.getX();
			// All action buttons share one row, its bottom 22 dp above the panel's bottom edge;
			// alignment only changes x.
			float yp = spriteDialogBckg.getY() + spriteDialogBckg.getHeight() - mTexRegBtn.getTileHeight() - Tools.dipToPixel(22);
					
			// CENTER on a panel at x 100 that is 600 wide, with a 200-wide tile, gives 100 + 300 -
			// 100 = 300; LEFT and RIGHT keep 32 dp from the panel's sides.
			if (dialogButton.align == ButtonAlign.LEFT)
				xp += Tools.dipToPixel(32);
			else if (dialogButton.align == ButtonAlign.RIGHT)
				xp += spriteDialogBckg.getWidth() - mTexRegBtn.getTileWidth() - Tools.dipToPixel(32);
			else if (dialogButton.align == ButtonAlign.CENTER)
				xp += spriteDialogBckg.getWidth() / 2 - mTexRegBtn.getTileWidth() / 2;
			
			// Each button is built on its own clone of the button region rather than the static
			// one.
			AnimatedSpriteMenuItem spriteBtn = new AnimatedSpriteMenuItem(index, mTexRegBtn.clone()) {
				@Override
				public void onSelected() {
					// Same touch handling as the close button.
					cancelPadSelection();
					setCurrentTileIndex(1);
				};
				@Override
				public void onUnselected() {
					setCurrentTileIndex(0);
				};
			};
			spriteBtn.setPosition(xp, yp);
			
			//add text shadow
			Text textShadow = new Text(
				mTexRegBtn.getTileWidth() / 2 - mFont.getStringWidth(dialogButton.text) / 2 - Tools.dipToPixel(2),
				mTexRegBtn.getTileHeight() / 2 - mFont.getLineHeight() / 2 + Tools.dipToPixel(2),
				mFont, dialogButton.text);
			textShadow.setColor(0, 0, 0);
			spriteBtn.attachChild(textShadow);

			//add button text
			spriteBtn.attachChild(new Text(
				mTexRegBtn.getTileWidth() / 2 - mFont.getStringWidth(dialogButton.text) / 2,
				mTexRegBtn.getTileHeight() / 2 - mFont.getLineHeight() / 2,
				mFont , dialogButton.text));
		
			// The pad cell carries the button's own callback, while the same sprite is also added
			// as a menu item for touch.
			mDPadButtons[1][index - 1] = DPadSprite.create(spriteBtn, dialogButton.callback);
			addMenuItem(spriteBtn);
			++index;
		
		}
	}
	
	//mark pad selection for key navigation
	public void markPadSelection(int pSelI, int pSelJ, int pColor) {
		if (mDPadButtons != null) {
			mSelI = pSelI;
			mSelJ = pSelJ;

			// The cursor is recorded first, so onKeyDown and cancelPadSelection act on this cell;
			// the cell must be non-null, and row 0 holds null when there is no close button.
			Tools.setColor(mDPadButtons[mSelI][mSelJ].mSprite, pColor);
		}
	}
	
	//cancel pad selection
	public void cancelPadSelection() {
		// The bounds check keeps this usable when the cursor lies outside the current grid; the
		// pad flag is cleared regardless.
		if (mDPadButtons != null && mSelI < mDPadButtons.length && mSelJ < mDPadButtons[mSelI].length)
			Tools.setColor(mDPadButtons[mSelI][mSelJ].mSprite, Color.WHITE);
		Tools.isUsingDPad = false;
	}
	
	public Boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mDPadButtons != null) {
			//key pressed while the user is already navigating with the pad?
			if (Tools.isUsingDPad) {
				// The old cell goes back to white first; on a center press no new highlight
				// follows, so the cursor stays put and unhighlighted.
				mDPadButtons[mSelI][mSelJ].mSprite.setColor(1, 1, 1);
				Pair<Integer, Integer> p = Tools.moveIntoMatrix(keyCode, mDPadButtons, mSelI, mSelJ);
				
				if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
					mSelI = p.first;
					mSelJ = p.second;
					
					int selColor = mDPadButtons[mSelI][mSelJ].mSelColor != Integer.MAX_VALUE ? mDPadButtons[mSelI][mSelJ].mSelColor : PAD_SEL_COLOR;
					Tools.setColor(mDPadButtons[mSelI][mSelJ].mSprite, selColor);
				}
			}
			else {
				// The first key press only switches pad mode on and highlights the current cell;
				// it neither moves nor activates anything.
				Tools.isUsingDPad = true;

				int selColor = mDPadButtons[mSelI][mSelJ].mSelColor != Integer.MAX_VALUE ? mDPadButtons[mSelI][mSelJ].mSelColor : PAD_SEL_COLOR;
				Tools.setColor(mDPadButtons[mSelI][mSelJ].mSprite, selColor);
			}
		}
			
		// Every key is reported as handled, whether or not a grid exists.
		return true;
	}
	
	/**
	 * Only runs the close callback given to showDialog, if any; it detaches nothing from the scene
	 * itself.
	 */
	public void closeDialog() {
		if (mCloseCallback != null)
			mCloseCallback.onCallback(null);
	}
}
