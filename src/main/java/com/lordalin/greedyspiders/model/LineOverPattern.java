/*
 * Tiles one texture along a horizontal or vertical line, producing a SpriteBatch that covers a
 * range of coordinates plus extra tiles at each end. The public textureRegion has to be assigned
 * before generateLayer is called. The offset rate shifts every tile by that fraction of a tile,
 * and the alignment decides which side of the line the tiles sit on.
 */
package com.lordalin.greedyspiders.model;

import org.anddev.andengine.entity.sprite.batch.SpriteBatch;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class LineOverPattern {

	public enum Orientation {
		HORIZONTAL, VERTICAL;
	}
	
	public enum Align {
		LEFT, RIGHT, CENTER, TOP, BOTTOM;
	}

	public TextureRegion textureRegion;

	private String mResName;
	private float mPosition;
	public Orientation mOrientation;
	private Align mAlign;
	private float mOffsetRate;

	public LineOverPattern(String pResName, Orientation pOrientation,
			float pPosition, Align pAlign, float pOffsetRate) {
		mResName = pResName;
		mPosition = pPosition;
		mOrientation = pOrientation;
		mAlign = pAlign;
		mOffsetRate = pOffsetRate;
	}

	public String getResourceName() {
		return mResName;
	}

	/**
	 * A null orientation matches neither branch and returns null.
	 */
	public SpriteBatch generateLayer(float pMinBound, float pMaxBound) {

		if (mOrientation == Orientation.HORIZONTAL) {
			return generateHorizontalLayer(pMinBound, pMaxBound);
		} else if (mOrientation == Orientation.VERTICAL) {
			return generateVerticalLayer(pMinBound, pMaxBound);
		}

		return null;
	}

	public SpriteBatch generateHorizontalLayer(float pMinBound, float pMaxBound) {
		// The shift applied to every tile is mOffsetRate times the tile width.
		float distOffset = textureRegion.getWidth() * mOffsetRate;
		// By default the tiles are centered on the line. TOP puts them above it and BOTTOM below
		// it; any other Align value keeps them centered.
		float yAlign = -textureRegion.getHeight() / 2;

		if (mAlign == Align.TOP) {
			yAlign = -textureRegion.getHeight();
		} else if (mAlign == Align.BOTTOM) {
			yAlign = 0;
		}

		// Example: tile width 100, bounds 0 to 250 and offset rate 0.5 give begin = 0 - 1 = -1 and
		// end = 3 + 1 = 4. That makes 5 tiles, drawn at x = -50, 50, 150, 250 and 350.
		final double begin = Math.floor(pMinBound / textureRegion.getWidth())
				- Math.ceil(mOffsetRate);
		final double end = Math.ceil(pMaxBound / textureRegion.getWidth())
				+ Math.ceil(mOffsetRate);
		// The capacity equals the number of loop passes, because begin and end are both whole
		// numbers.
		final int capacity = (int) (end - begin);

		SpriteBatch spriteBatch = new SpriteBatch(textureRegion.getTexture(),
				capacity);
		for (int i = (int) begin; i < end; i++) {
			spriteBatch.draw(textureRegion, i * textureRegion.getWidth()
					+ distOffset, yAlign, textureRegion.getWidth(),
					textureRegion.getHeight(), 1.0f, 1.0f);
		}
		// Tiles drawn into the batch take effect only once submit() is called.
		spriteBatch.submit();
		// Tiles are drawn at y = yAlign, so this moves the whole row onto the line at mPosition.
		spriteBatch.setPosition(0, mPosition);

		return spriteBatch;
	}

	private SpriteBatch generateVerticalLayer(float pMinBound, float pMaxBound) {
		float distOffset = textureRegion.getHeight() * mOffsetRate;
		// Mirrors the horizontal layout: LEFT puts tiles left of the line, RIGHT puts them right
		// of it, and any other Align value centers them.
		float xAlign = -textureRegion.getWidth() / 2;

		if (mAlign == Align.LEFT) {
			xAlign = -textureRegion.getWidth();
		} else if (mAlign == Align.RIGHT) {
			xAlign = 0;
		}

		final double begin = Math.floor(pMinBound / textureRegion.getHeight())
				- Math.ceil(mOffsetRate);
		final double end = Math.ceil(pMaxBound / textureRegion.getHeight())
				+ Math.ceil(mOffsetRate);
		final int capacity = (int) (end - begin);

		SpriteBatch spriteBatch = new SpriteBatch(textureRegion.getTexture(),
				capacity);
		for (int i = (int) begin; i < end; i++) {
			spriteBatch.draw(textureRegion, xAlign, i
					* textureRegion.getHeight() + distOffset,
					textureRegion.getWidth(), textureRegion.getHeight(), 1.0f,
					1.0f);
		}
		spriteBatch.submit();
		// Moves the whole column so the line sits at x = mPosition.
		spriteBatch.setPosition(mPosition, 0);

		return spriteBatch;
	}
}
