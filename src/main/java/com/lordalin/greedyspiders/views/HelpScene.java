package com.lordalin.greedyspiders.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.lordalin.greedyspiders.R;
import com.lordalin.greedyspiders.activities.GameActivity;
import com.lordalin.greedyspiders.utils.Tools;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.modifier.AlphaModifier;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.CameraScene;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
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
import org.anddev.andengine.util.Callback;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.MathUtils;

/**
 * Help panel when the actions are selected.
 */
public class HelpScene extends CameraScene
{
  public boolean loaded;
  
  
  private Context ctx;
  
  // TEXTURES
  
  private TextureRegion mTexRegHelpModal;
  private TextureRegion mTexRegHelpClose;
  private TextureRegion mTexRegHelpNext;
  
  
  // FONT
  
  public Font mBoardFontLarge;
  public Font mBoardFontSmall;
  
  private enum FontSize
  { LARGE, SMALL };
  
  // SPRITES
  
  private Sprite spriteBtnNext;
  
  
  // SCENE ELEMENTS
  
  private Entity mHelpGraphicLayer;
  
  
  // BUTTON ACTION
  
  public Callback<Void> mHideCallback;
  
  
  // INDEX
  
  private int currentIndex = 0;
 
  
  /* ============================================================================================ *
   * KEYS
   */
  public enum HelpKeys {
    CUT_EDGE(R.drawable.helpmodal_cut,
        R.string.helpmodal_cut,
        ActionPanel.Action.CUT_EDGE,
        "helpmodalCutEdgeShowed",
        Tools.dipToPixel(215),
        FontSize.SMALL
        ),
    BURN_NODE(R.drawable.helpmodal_burn,
        R.string.helpmodal_burn, 
        ActionPanel.Action.BURN_NODE,
        "helpmodalBurnNodeShowed",
        Tools.dipToPixel(225),
        FontSize.LARGE
        ),
    LOCATE_DECOY(R.drawable.helpmodal_decoy,
        R.string.helpmodal_decoy, 
        ActionPanel.Action.LOCATE_DECOY,
        "helpmodalLocateDecoyShowed",
        Tools.dipToPixel(210),
        FontSize.SMALL
        ),
    RESCUE_BUG(R.drawable.helpmodal_miracle,
        R.string.helpmodal_miracle, 
        ActionPanel.Action.RESCUE_BUG,
        "helpmodalRescueBugShowed",
        Tools.dipToPixel(225),
        FontSize.LARGE
        ),
    SPIDER_CORN(R.drawable.helpmodal_spider_corn,
        R.string.helpmodal_spider_corn, 
        null,
        "helpmodalSpiderCornShowed",
        Tools.dipToPixel(212),
        FontSize.SMALL
        ),
    SPIDER_EVIL(R.drawable.helpmodal_spider_evil,
        R.string.helpmodal_spider_evil, 
        null,
        "helpmodalSpiderEvilShowed",
        Tools.dipToPixel(212),
        FontSize.SMALL
        )
    ;
    
    private int mResDrawId;
    private int mResStrId;
    public TextureRegion mTexReg;
    /**
     * This is null for the spider keys, which are not linked to an action.
     */
    public ActionPanel.Action mAction;
    public String mPrefKey;
    /**
     * This starts false for every key; countHelpKeysShowed and the Next logic rely on it.
     */
    public boolean showed;
    /**
     * This is in pixels, already converted from dip, and is measured from the top of the modal.
     */
    public float mYPosition;
    public FontSize mFontSize;
    
    HelpKeys (int resDrawId, int resStrId, ActionPanel.Action action, String prefKey, float yPosition, FontSize fontSize)
    {
      mResDrawId = resDrawId;
      mResStrId = resStrId;
      mAction = action;
      mPrefKey = prefKey;
      mYPosition = yPosition;
      mFontSize = fontSize;
      showed = false;
    }
    
    /**
     * Count how many keys have their associated help already showed
     * @return the number of keys whose help was showed
     */
    public static int countHelpKeysShowed()
    {
      int c = 0;
      for (HelpKeys helpKeys : HelpKeys.values())
        if (helpKeys.showed)
          c++;
      
      return c;
    }
  };
  
  /* ============================================================================================ *
   * CONSTRUCTOR
   */
  public HelpScene(Context pCtx, Camera pCamera)
  {
    super(pCamera);
    ctx = pCtx;
    loaded = false;
  }

  /* ============================================================================================ *
   * TEXTURES
   */
  public ITexture[] loadTextures()
  {
    // Font
    
    BitmapTextureAtlas mTextureFontLarge  = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR);
    BitmapTextureAtlas mTextureFontSmall  = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR);
    mBoardFontLarge = new Font(mTextureFontLarge, Typeface.createFromAsset(ctx.getAssets(),
        "fonts/chalkduster.ttf"), Tools.dipToPixel(22), true, Color.WHITE);
    mBoardFontSmall = new Font(mTextureFontSmall, Typeface.createFromAsset(ctx.getAssets(),
        "fonts/chalkduster.ttf"), Tools.dipToPixel(18), true, Color.WHITE);
    
    // Help Modal control texture
    
    BuildableBitmapTextureAtlas buildTexHelpModal = new BuildableBitmapTextureAtlas(
        MathUtils.nextPowerOfTwo(Tools.dipToPixel(500)), 
        MathUtils.nextPowerOfTwo(Tools.dipToPixel(320)),
        TextureOptions.DEFAULT);
    mTexRegHelpModal = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexHelpModal, ctx, R.drawable.helpmodal_blackboard);
    mTexRegHelpClose = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexHelpModal, ctx, R.drawable.helpmodal_close);
    mTexRegHelpNext = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexHelpModal, ctx, R.drawable.helpmodal_next);
    
    // Help Keys textures
    
    BuildableBitmapTextureAtlas buildTexHelpKeys = new BuildableBitmapTextureAtlas(
        MathUtils.nextPowerOfTwo(Tools.dipToPixel(800)), 
        MathUtils.nextPowerOfTwo(Tools.dipToPixel(630)),
        TextureOptions.DEFAULT);
    
    // For each help keys, we create its associated texture region, which will be the image for the
    // key action source
    for (HelpKeys helpKey : HelpKeys.values())
      helpKey.mTexReg = BitmapTextureAtlasTextureRegionFactory.createFromResource(buildTexHelpKeys, ctx, helpKey.mResDrawId);
    
    try {
      // Regions are packed with no spacing between them. A packing failure is only printed, and
      // loading continues.
      buildTexHelpModal.build(new BlackPawnTextureBuilder<>(0));
      buildTexHelpKeys.build(new BlackPawnTextureBuilder<>(0));
    } 
    catch (ITextureBuilder.TextureAtlasSourcePackingException e) { e.printStackTrace(); }
    
    // The caller must load all four textures, including the two font atlases, before the fonts or
    // regions are drawn.
    return new ITexture[]{mTextureFontLarge, mTextureFontSmall, buildTexHelpModal, buildTexHelpKeys};
  }
  
  
  /* ============================================================================================ *
   * MODAL
   */
  public void loadModal()
  {
    /*  The global call is
     *                  
     *               modal                   <---- Btn-close   <--- Btn-next
     *                 |
     *      <-------------------->
     *     /                       \
     * img-key                   helptext     
     * RefId           img + RefId Str
     */
    
    this.loaded = true;
    
    // With binding on, move and up events go to the sprite that got the down event, so the
    // highlight is reset even if the finger slides off.
    this.setTouchAreaBindingEnabled(true);
    this.setBackgroundEnabled(false);
    
    // background
    
    Rectangle rectBckg = new Rectangle(0, 0, GameActivity.CAMERA_WIDTH, GameActivity.CAMERA_HEIGHT);
    // The backdrop starts black and fully transparent; showEffect fades its alpha in.
    rectBckg.setColor(0,0,0,0);
    this.attachChild(rectBckg);
    
    // root modal control
    
    Sprite spriteModal = new Sprite(GameActivity.CAMERA_WIDTH/2 - mTexRegHelpModal.getWidth()/2, 
        GameActivity.CAMERA_HEIGHT/2 - mTexRegHelpModal.getHeight()/2, mTexRegHelpModal);
    
    // button close
    
    Sprite spriteClose = new Sprite(
        + mTexRegHelpModal.getWidth() - mTexRegHelpClose.getWidth()/2 - Tools.dipToPixel(40),
        Tools.dipToPixel(5), mTexRegHelpClose)
    {
      @Override
      public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY)
      {
        if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN)
        {
          this.setColor(0.93f, 0.90f, 0);
        }
        else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP)
        {
          this.setColor(1, 1, 1);
          // The action fires only if the finger is released inside the button; sliding off cancels
          // it.
          if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY()))
            mHideCallback.onCallback(null);
        }

        // Every event is consumed, so touches on the button do not reach elements below it.
        return true;
      }
    };
    // As a child of the modal, the button's position above is relative to the modal's top-left
    // corner, not the screen.
    spriteModal.attachChild(spriteClose);
    
    // button next
    
    spriteBtnNext = new Sprite(
        mTexRegHelpModal.getWidth() - mTexRegHelpNext.getWidth()/2 - Tools.dipToPixel(35),
        mTexRegHelpModal.getHeight()/2 - mTexRegHelpNext.getHeight()/2 + Tools.dipToPixel(10),
        mTexRegHelpNext)
    {
      @Override
      public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY)
      {
        if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN)
        {
          this.setColor(0.93f, 0.90f, 0);
        }
        else if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP)
        {
          this.setColor(1, 1, 1);
          if (this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY()))
            moveToNextHelp();
        }

        return true;
      }
    };
    spriteModal.attachChild(spriteBtnNext);
    
    // graphic layer. This will contain the image corresponding to the help clicked
    
    mHelpGraphicLayer = new Entity(0,0);
    spriteModal.attachChild(mHelpGraphicLayer);
    
    attachChild(spriteModal);
    
    // Only Close is registered here; Next is registered or removed by showEffect.
    registerTouchArea(spriteClose);
    
    spriteModal.registerEntityModifier(new DelayModifier(0.5f));
  }
 /**
   * Change the help images and text on the Help Modal
   */
  private void moveToNextHelp()
  {
    // Select the next help thanks to currentIndex
    // If the index passes the last key, go back to the first one (zero)
    
    if (currentIndex+1 < HelpKeys.values().length)
      currentIndex++;
    else
      currentIndex = 0;
    
    // The search only ends on a key whose showed flag is set, so at least one key must be showed
    // before Next can be pressed; showEffect registers Next only when more than one key has been
    // showed.
    HelpKeys helpKeyToShow = HelpKeys.values()[currentIndex];
    
    // If the current help to show was already showed, then call refresh.
    // Otherwise, increase index to get the next one.
    
    if (helpKeyToShow.showed)
      refreshHelp(helpKeyToShow);
    else
      moveToNextHelp();
  }
  
  /**
   * By using a Runnable(), then we can call this method from a non main thread.
   */
  private void refreshHelp(final HelpKeys helpKey)
  {
    // Scene changes run through postRunnable on the engine's update thread, so this can be called
    // from touch callbacks.
    postRunnable(new Runnable()
    {
      @Override
      public void run()
      {
        // Removes the previous image and text so only one help is shown at a time.
        mHelpGraphicLayer.detachChildren();

        Font font = helpKey.mFontSize == FontSize.LARGE ? mBoardFontLarge : mBoardFontSmall;
        
        Sprite spriteHelp = new Sprite(Tools.dipToPixel(25), Tools.dipToPixel(15), helpKey.mTexReg);
        mHelpGraphicLayer.attachChild(spriteHelp);

        String helpTextStr = ctx.getString(helpKey.mResStrId);
        
        // The capacity equals the current string length, so this text object cannot later hold a
        // longer string.
        ChangeableText helpText = new ChangeableText(0, 0, font, helpTextStr, HorizontalAlign.CENTER, helpTextStr.length());
        // Centred horizontally in the modal; the y value comes from the key, e.g. 215 dip for
        // CUT_EDGE.
        helpText.setPosition(
            mTexRegHelpModal.getWidth() / 2 - helpText.getWidth() / 2,
            helpKey.mYPosition);
        mHelpGraphicLayer.attachChild(helpText);
      }
    });
  }
  
  /**
   * Change the help images and text on the Help Modal.
   * 
   * @param helpKey
   *          if = null, it means the user clicked directly on the '?' button. Therefore, we will show the first
   *          help. Otherwise, we must show that specific help, without the 'Next' button.
   */
  public void showEffect(HelpKeys helpKey)
  {
    // If the user did a click on the '?' we will show the first help.
    // Otherwise, show the help passed as argument.
    
    if (helpKey == null)
    {
      // Resetting to 0 makes the first press of Next search from index 1 onwards.
      currentIndex = 0;
      refreshHelp(HelpKeys.CUT_EDGE);
      
      // With zero or one help showed there is nothing else to cycle to, so the Next button is
      // hidden and its touch area removed.
      if (HelpKeys.countHelpKeysShowed() > 1)
      {
        // Any earlier registration is dropped first, so one unregister always removes Next.
        unregisterTouchArea(spriteBtnNext);
        registerTouchArea(spriteBtnNext);
        spriteBtnNext.setVisible(true);
      }
      else
      {
        unregisterTouchArea(spriteBtnNext);
        spriteBtnNext.setVisible(false);
      }
    }
    else
    {
      // Fade the background in up to 50% opaque
      
      Rectangle rectBckg = (Rectangle) getChild(0);
      // getChild(0) is the backdrop only because loadModal attaches it before anything else;
      // attaching another child first would break this cast.
      rectBckg.setAlpha(0.0f);
      // Fades the backdrop from transparent to half-opaque black over 0.5 s. This happens only
      // when a specific help is opened, not for the '?' button.
      rectBckg.registerEntityModifier(new AlphaModifier(0.5f, 0.0f, 0.50f));
      
      refreshHelp(helpKey);
      
      // Remove button 'Next'
      
      unregisterTouchArea(spriteBtnNext);
      spriteBtnNext.setVisible(false);
    }
  }
  
  /**
   * Hide the help
   */
  public void hideEffect()
  {
    Rectangle rectBckg = (Rectangle) getChild(0);
    rectBckg.setAlpha(0.50f);
    // Fades from half-opaque back to transparent over 0.3 s.
    rectBckg.registerEntityModifier(new AlphaModifier(0.3f, 0.50f, 0.0f));
  }
}
