// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util.modifier.ease;

public class EaseElasticInOut implements IEaseFunction {
	private static EaseElasticInOut INSTANCE;

	private EaseElasticInOut() {
	}

	public static EaseElasticInOut getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EaseElasticInOut();
		}
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		// Progress is clamped to 0..1, and a zero or negative duration counts as done; AndEngine's
		// version does neither.
		final float p = pDuration <= 0 ? 1 : Math.min(1, Math.max(0, pSecondsElapsed / pDuration));
		if (p == 0 || p == 1) {
			return p;
		}
		final float period = 0.3f * 1.5f;
		final float s = period / 4;
		final float q = p * 2 - 1;
		if (q < 0) {
			return (float) (-0.5 * Math.pow(2, 10 * q) * Math.sin((q - s) * 2 * Math.PI / period));
		}
		return (float) (0.5 * Math.pow(2, -10 * q) * Math.sin((q - s) * 2 * Math.PI / period)) + 1;
	}
}
