// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.particle.modifier;

public class AlphaModifier implements IParticleModifier {
	private final float[] mValues;

	public AlphaModifier(final float pFromAlpha, final float pToAlpha, final float pFromTime, final float pToTime) {
		this.mValues = new float[] { pFromAlpha, pToAlpha, pFromTime, pToTime };
	}

	/** fromAlpha, toAlpha, fromTime, toTime. */
	public float[] getValues() {
		return this.mValues.clone();
	}
}
