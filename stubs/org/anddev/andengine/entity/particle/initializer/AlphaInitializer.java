// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.particle.initializer;

public class AlphaInitializer implements IParticleInitializer {
	private final float mMinAlpha;
	private final float mMaxAlpha;

	public AlphaInitializer(final float pAlpha) {
		this(pAlpha, pAlpha);
	}

	public AlphaInitializer(final float pMinAlpha, final float pMaxAlpha) {
		this.mMinAlpha = pMinAlpha;
		this.mMaxAlpha = pMaxAlpha;
	}

	public float getMinAlpha() {
		return this.mMinAlpha;
	}

	public float getMaxAlpha() {
		return this.mMaxAlpha;
	}
}
