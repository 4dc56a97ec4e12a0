// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.particle.initializer;

public class RotationInitializer implements IParticleInitializer {
	private final float mMinRotation;
	private final float mMaxRotation;

	public RotationInitializer(final float pMinRotation, final float pMaxRotation) {
		this.mMinRotation = pMinRotation;
		this.mMaxRotation = pMaxRotation;
	}

	public float getMinRotation() {
		return this.mMinRotation;
	}

	public float getMaxRotation() {
		return this.mMaxRotation;
	}
}
