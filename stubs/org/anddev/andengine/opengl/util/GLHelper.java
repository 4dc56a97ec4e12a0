// Stand-in for AndEngine GLES1's GLHelper, written for this project: the GL state calls the game
// makes; they do nothing (there is no GL context, pGL may be null).
package org.anddev.andengine.opengl.util;

import javax.microedition.khronos.opengles.GL10;

public class GLHelper {
	public static void enableDither(final GL10 pGL) {
	}

	public static void disableDither(final GL10 pGL) {
	}

	public static void setModelViewIdentityMatrix(final GL10 pGL) {
	}

	public static void setProjectionIdentityMatrix(final GL10 pGL) {
	}
}
