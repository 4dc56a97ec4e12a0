// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.particle.initializer;

public class ColorInitializer implements IParticleInitializer {
	private final float[] mRange;

	public ColorInitializer(final float pRed, final float pGreen, final float pBlue) {
		this(pRed, pRed, pGreen, pGreen, pBlue, pBlue);
	}

	/** Ranges per channel: min then max for red, green and blue. */
	public ColorInitializer(final float pMinRed, final float pMaxRed, final float pMinGreen, final float pMaxGreen, final float pMinBlue, final float pMaxBlue) {
		this.mRange = new float[] { pMinRed, pMaxRed, pMinGreen, pMaxGreen, pMinBlue, pMaxBlue };
	}

	public float[] getRange() {
		return this.mRange.clone();
	}
}
