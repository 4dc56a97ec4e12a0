// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.engine.options;

public enum WakeLockOptions {
	BRIGHT, SCREEN_BRIGHT, SCREEN_DIM, SCREEN_ON
}
