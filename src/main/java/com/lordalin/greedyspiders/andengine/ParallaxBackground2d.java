/*
 * Draws a colour background with sprite layers over it, each scrolling by its own share of one
 * shared two-axis offset. Callers add layers with addParallaxEntity and move the offset with
 * offsetParallaxValue. Each onDraw passes the summed offset to every layer in the order they were
 * added, so later layers paint over earlier ones. A layer multiplies the offset by its factors,
 * wraps a repeating axis into one texture size and, on x, repeats its sprite side by side until it
 * reaches the bound.
 */
package com.lordalin.greedyspiders.andengine;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.entity.scene.background.ColorBackground;
import org.anddev.andengine.entity.sprite.Sprite;

/**
 * Background of layers that scroll on both axes, each by its own factors of the accumulated offset.
 */
public class ParallaxBackground2d extends ColorBackground {

	/**
	 * Layers in drawing order. Nothing here removes one.
	 */
	private final ArrayList<ParallaxBackground2dEntity> mParallaxEntities = new ArrayList<ParallaxBackground2dEntity>();
	private float mParallaxValueX;
	private float mParallaxValueY;

	public ParallaxBackground2d(float pRed, float pGreen, float pBlue) {
		super(pRed, pGreen, pBlue);
	}

	/**
	 * The deltas add up across calls and are never reset, so the layers read a running total
	 * rather than a per-frame step.
	 */
	public void offsetParallaxValue(float pDeltaX, float pDeltaY) {
		mParallaxValueX += pDeltaX;
		mParallaxValueY += pDeltaY;
	}

	public void addParallaxEntity(ParallaxBackground2dEntity pEntity) {
		mParallaxEntities.add(pEntity);
	}

	@Override
	public void onDraw(GL10 pGL, Camera pCamera) {
		super.onDraw(pGL, pCamera);
		// The colour fill from super comes first, then the layers go over it.
		for (ParallaxBackground2dEntity entity : mParallaxEntities) {
			entity.onDraw(pGL, pCamera, mParallaxValueX, mParallaxValueY);
		}
	}

	public static class ParallaxBackground2dEntity {
		private final float mFactorX;
		private final float mFactorY;
		private final Sprite mShape;
		private final float mBoundX;
		private final float mBoundY;
		private final int mTextureWidth;
		private final int mTextureHeight;
		private final boolean mRepeatX;
		private final boolean mRepeatY;

		public ParallaxBackground2dEntity(float pFactorX, float pFactorY, Sprite pShape, float pBoundX, float pBoundY,
				int pTextureWidth, int pTextureHeight, boolean pRepeatX, boolean pRepeatY) {
			mFactorX = pFactorX;
			mFactorY = pFactorY;
			mShape = pShape;
			mBoundX = pBoundX;
			mBoundY = pBoundY;
			mTextureWidth = pTextureWidth;
			mTextureHeight = pTextureHeight;
			mRepeatX = pRepeatX;
			mRepeatY = pRepeatY;
		}

		/**
		 * Draws the shape shifted by the offset times the factors. A repeating axis wraps the shift
		 * into one texture size and the x axis tiles the shape up to the bound.
		 */
		public void onDraw(GL10 pGL, Camera pCamera, float pParallaxValueX, float pParallaxValueY) {
			final float baseX = mShape.getInitialX();
			final float baseY = mShape.getInitialY();
			float shiftX = pParallaxValueX * mFactorX;
			float shiftY = pParallaxValueY * mFactorY;
			// Java's % keeps the sign of the dividend, so a wrapped shift stays between minus one
			// texture size and plus one. With width 256, a shift of -300 becomes -44 and 300
			// becomes 44.
			if (mRepeatX && mTextureWidth > 0) {
				shiftX = shiftX % mTextureWidth;
			}
			if (mRepeatY && mTextureHeight > 0) {
				shiftY = shiftY % mTextureHeight;
			}
			// With base 0, shift -150, width 256 and bound 480, copies are drawn at x -150, 106
			// and 362. The loop stops there because 362 + 256 reaches 480. A non-repeating layer,
			// or one whose width is 0, is drawn once.
			for (float x = baseX + shiftX; ; x += mTextureWidth) {
				mShape.setPosition(x, baseY + shiftY);
				mShape.onDraw(pGL, pCamera);
				if (!mRepeatX || mTextureWidth <= 0 || x + mTextureWidth >= mBoundX) break;
			}
			// Each frame takes its base from getInitialX and getInitialY, so leaving the shape at
			// its first tile here does not add the shift twice.
			mShape.setPosition(baseX + shiftX, baseY + shiftY);
		}
	}
}
