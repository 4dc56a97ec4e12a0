// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util.modifier.ease;

public class EaseElasticOut implements IEaseFunction {
	private static EaseElasticOut INSTANCE;

	private EaseElasticOut() {
	}

	public static EaseElasticOut getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EaseElasticOut();
		}
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		final float p = pDuration <= 0 ? 1 : Math.min(1, Math.max(0, pSecondsElapsed / pDuration));
		if (p == 0 || p == 1) {
			return p;
		}
		final float period = 0.3f;
		final float s = period / 4;
		return (float) (Math.pow(2, -10 * p) * Math.sin((p - s) * 2 * Math.PI / period)) + 1;
	}
}
