// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util.modifier.ease;

public class EaseBackInOut implements IEaseFunction {
	private static EaseBackInOut INSTANCE;

	private EaseBackInOut() {
	}

	public static EaseBackInOut getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EaseBackInOut();
		}
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		final float p = pDuration <= 0 ? 1 : Math.min(1, Math.max(0, pSecondsElapsed / pDuration));
		final float s = 1.70158f * 1.525f;
		float q = p * 2;
		if (q < 1) {
			return 0.5f * (q * q * ((s + 1) * q - s));
		}
		q -= 2;
		return 0.5f * (q * q * ((s + 1) * q + s) + 2);
	}
}
