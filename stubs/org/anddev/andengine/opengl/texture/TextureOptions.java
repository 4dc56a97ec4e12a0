// Stand-in for AndEngine GLES1's TextureOptions, written for this project: the filter/wrap settings
// a texture is created with. They are only held; nothing is sent to OpenGL.
package org.anddev.andengine.opengl.texture;

import javax.microedition.khronos.opengles.GL10;

public class TextureOptions {
	public static final TextureOptions NEAREST = new TextureOptions(GL10.GL_NEAREST, GL10.GL_NEAREST, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE, false);
	public static final TextureOptions BILINEAR = new TextureOptions(GL10.GL_LINEAR, GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE, false);
	public static final TextureOptions DEFAULT = NEAREST;

	public final int mMinFilter;
	public final int mMagFilter;
	public final int mWrapS;
	public final int mWrapT;
	public final boolean mPreMultipyAlpha;

	public TextureOptions(final int pMinFilter, final int pMagFilter, final int pWrapS, final int pWrapT, final boolean pPreMultiplyAlpha) {
		this.mMinFilter = pMinFilter;
		this.mMagFilter = pMagFilter;
		this.mWrapS = pWrapS;
		this.mWrapT = pWrapT;
		this.mPreMultipyAlpha = pPreMultiplyAlpha;
	}
}
