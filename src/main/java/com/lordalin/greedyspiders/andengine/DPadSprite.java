package com.lordalin.greedyspiders.andengine;

import org.anddev.andengine.entity.sprite.BaseSprite;
import org.anddev.andengine.util.Callback;

/**
 * BaseSprite Container for DPad
 *
 */
public class DPadSprite {
	/**
	 * Fields are public and set only by the create methods.
	 */
	public BaseSprite mSprite;
	public Callback<BaseSprite> mCallback;
	public int mSelColor;

	/**
	 * Creates a DPadSprite
	 * @param pSprite
	 * @param pCallback
	 * @return
	 */
	public static DPadSprite create(BaseSprite pSprite, Callback<BaseSprite> pCallback) {
		DPadSprite padSpriteContainer = new DPadSprite();
		padSpriteContainer.mSprite = pSprite;
		padSpriteContainer.mCallback = pCallback;
		// Same as the three-argument create with pSelColor set to Integer.MAX_VALUE.
		padSpriteContainer.mSelColor = Integer.MAX_VALUE;
		return padSpriteContainer;
	}
	
	/**
	 * Creates a DPadSprite
	 * @param pSprite
	 * @param pCallback
	 * @param pSelColor
	 * @return
	 */
	public static DPadSprite create(BaseSprite pSprite, Callback<BaseSprite> pCallback, int pSelColor) {
		DPadSprite padSpriteContainer = new DPadSprite();
		padSpriteContainer.mSprite = pSprite;
		padSpriteContainer.mCallback = pCallback;
		padSpriteContainer.mSelColor = pSelColor;
		return padSpriteContainer;
	}
}
