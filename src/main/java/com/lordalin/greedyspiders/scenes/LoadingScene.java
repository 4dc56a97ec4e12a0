/*
 * Draws a modal "Loading..." dialog over a 60% black screen. The static `loadTextures` must run
 * first, since it stores the scene manager and dialog texture that `loadModal` reads.
 */
package com.lordalin.greedyspiders.scenes;

import com.lordalin.greedyspiders.andengine.SceneManager;
import com.lordalin.greedyspiders.utils.Tools;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.CameraScene;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.Text;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class LoadingScene extends CameraScene{

	/**
	 * Static, so every instance shares the region and manager set by the last `loadTextures` call.
	 */
	private static TextureRegion mTexRegLoading;
	private static SceneManager sManager;
	
	public LoadingScene(Camera pCamera) {
		super(pCamera);
	}
	
	public static void loadTextures(SceneManager pSManager){
		sManager = pSManager;

		mTexRegLoading = (TextureRegion) sManager.getResource("dialog_loading");
	}

	public void loadModal(){
		
		//Background rectangle
		Rectangle nRect = 
			new Rectangle(0, 0, sManager.getScreenWidth(), sManager.getScreenHeight());
		// 60% black, so the scene beneath stays visible but dimmed.
		nRect.setColor(0, 0, 0, 0.6f);
		
		//Background
		Sprite dialogSprite = 
			new Sprite((sManager.getScreenWidth()/2) - (mTexRegLoading.getWidth()/2), 
					(sManager.getScreenHeight()/2) - (mTexRegLoading.getHeight()/2),  mTexRegLoading);
		
		final String strLoading = "Loading...";
		final Font mFont = (Font) sManager.getResource("FONT_OOGIEBOOGIE");
		// Centred on the dialog using the unscaled string width, 65 dp from the dialog's top.
		final Text loadingText = new Text((dialogSprite.getWidth()/2)-(mFont.getStringWidth(strLoading)/2), Tools.dipToPixel(65), mFont, strLoading);
		loadingText.setScale(0.7f);;
		setBackgroundEnabled(false);
		
		// The rectangle is attached first so the dialog draws over it.
		attachChild(nRect);
		attachChild(dialogSprite);
		
		dialogSprite.attachChild(loadingText);
	}
	
	
}
