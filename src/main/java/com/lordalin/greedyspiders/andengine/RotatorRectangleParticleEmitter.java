/*
 * Emits particles along a line through a rectangle that is tilted by an angle given in degrees.
 * The stored width and height are the given sizes scaled by the cosine and sine of the stored
 * angle. getPositionOffset draws a random distance within those scaled sides. It then places the
 * particle that distance along the angle's direction, starting from the center minus half the
 * scaled sizes.
 */
package com.lordalin.greedyspiders.andengine;

import org.anddev.andengine.entity.particle.emitter.BaseParticleEmitter;
import org.anddev.andengine.util.MathUtils;

public class RotatorRectangleParticleEmitter extends BaseParticleEmitter {
    // ===========================================================
    // Fields
    // ===========================================================

    protected float mWidth;
    protected float mHeight;
    protected float mWidthHalf;
    protected float mHeightHalf;
    /** angle in radians */
    protected float mRadianAngle;

	// ===========================================================
	// Constructors
	// ===========================================================

	public RotatorRectangleParticleEmitter(final float pCenterX, final float pCenterY, final float pWidth, final float pHeight, float pAngle) {
		super(pCenterX, pCenterY);

		this.setWidth(pWidth);
		this.setHeight(pHeight);
        // Converts degrees to radians. For example, 90 gives 90·2π/360 = π/2 ≈ 1.571.
        this.mRadianAngle = (float) (pAngle * 2 * Math.PI / 360);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	/**
	 * Get the width.
	 * @return the width
	 */
	public float getWidth() {
		return this.mWidth;
	}

	/**
	 * Set the width.
	 * @param pWidth the width to set
	 */
	public void setWidth(final float pWidth) {
        // Scales the width by the cosine of the angle stored at call time. At 60°, a width of 100
        // becomes 50 and its half becomes 25.
        this.mWidth = (float) Math.cos(this.mRadianAngle) * pWidth;
        this.mWidthHalf = (float) Math.cos(this.mRadianAngle) * pWidth * 0.5f;
	}

	/**
	 * Get the height.
	 * @return the height
	 */
	public float getHeight() {
		return this.mHeight;
	}

	/**
	 * Set the height.
	 * @param pHeight the height to set
	 */
	public void setHeight(final float pHeight) {
        // Scales the height by the sine of the stored angle. At 30°, a height of 100 becomes 50
        // and its half becomes 25.
        this.mHeight = (float) Math.sin(this.mRadianAngle) * pHeight;
        this.mHeightHalf = (float) Math.sin(this.mRadianAngle) * pHeight * 0.5f;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void getPositionOffset(final float[] pOffset) {
        // dx and dy are uniform in [0, mWidth) and [0, mHeight). Their hypotenuse d is the
        // distance the particle is placed along the angle.
        float dx = MathUtils.RANDOM.nextFloat() * mWidth;
        float dy = MathUtils.RANDOM.nextFloat() * mHeight;
        float d = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
        // At angle 0, cos is 1 and sin is 0. So x runs up to d past mCenterX − mWidthHalf, and y
        // stays at mCenterY − mHeightHalf.
        pOffset[0] = this.mCenterX - this.mWidthHalf + (float) Math.cos(this.mRadianAngle) * d;
		pOffset[1] = this.mCenterY - this.mHeightHalf + (float) Math.sin(this.mRadianAngle) * d;
	}
}
