// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.particle.initializer;

/**
 * Only stores the acceleration range, with Y defaulting to Earth gravity; AndEngine's class
 * applies that acceleration to each particle it initializes.
 */
public class GravityInitializer implements IParticleInitializer {
	public static final float GRAVITY_EARTH = 9.80665f;

	private float mMinAccelerationX;
	private float mMaxAccelerationX;
	private float mMinAccelerationY = GRAVITY_EARTH;
	private float mMaxAccelerationY = GRAVITY_EARTH;

	public GravityInitializer() {
	}

	public void setAccelerationX(final float pAccelerationX) {
		setAccelerationX(pAccelerationX, pAccelerationX);
	}

	public void setAccelerationX(final float pMinAccelerationX, final float pMaxAccelerationX) {
		this.mMinAccelerationX = pMinAccelerationX;
		this.mMaxAccelerationX = pMaxAccelerationX;
	}

	public void setAccelerationY(final float pAccelerationY) {
		setAccelerationY(pAccelerationY, pAccelerationY);
	}

	public void setAccelerationY(final float pMinAccelerationY, final float pMaxAccelerationY) {
		this.mMinAccelerationY = pMinAccelerationY;
		this.mMaxAccelerationY = pMaxAccelerationY;
	}

	public float[] getAccelerationRange() {
		return new float[] { this.mMinAccelerationX, this.mMaxAccelerationX, this.mMinAccelerationY, this.mMaxAccelerationY };
	}
}
