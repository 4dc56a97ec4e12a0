// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util.modifier.ease;

public class EaseExponentialIn implements IEaseFunction {
	private static EaseExponentialIn INSTANCE;

	private EaseExponentialIn() {
	}

	public static EaseExponentialIn getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EaseExponentialIn();
		}
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		final float p = pDuration <= 0 ? 1 : Math.min(1, Math.max(0, pSecondsElapsed / pDuration));
		return p == 0 ? 0 : (float) Math.pow(2, 10 * (p - 1));
	}
}
