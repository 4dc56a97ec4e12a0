// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.util.modifier.ease;

/** Maps the elapsed part of a duration to the eased progress (0 at the start, 1 at the end). */
public interface IEaseFunction {
	float getPercentage(float pSecondsElapsed, float pDuration);
}
