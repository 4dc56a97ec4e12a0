// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.entity.particle.modifier;

public class ScaleModifier implements IParticleModifier {
	private final float[] mValues;

	public ScaleModifier(final float pFromScale, final float pToScale, final float pFromTime, final float pToTime) {
		this.mValues = new float[] { pFromScale, pToScale, pFromTime, pToTime };
	}

	/** fromScale, toScale, fromTime, toTime. */
	public float[] getValues() {
		return this.mValues.clone();
	}
}
