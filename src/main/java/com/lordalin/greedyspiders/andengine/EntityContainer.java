package com.lordalin.greedyspiders.andengine;

import org.anddev.andengine.entity.Entity;

/**
 * Entity with a fixed size, grouping sprites that move as one layer.
 */
public class EntityContainer extends Entity {

	private final float mWidth;
	private final float mHeight;

	public EntityContainer(float pX, float pY, float pWidth, float pHeight) {
		super(pX, pY);
		mWidth = pWidth;
		mHeight = pHeight;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}
}
