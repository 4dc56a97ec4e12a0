// Stand-in for AndEngine GLES1's Texture, written for this project: common state of a texture
// (power-of-two size, options, loaded flag). Nothing is drawn or uploaded.
package org.anddev.andengine.opengl.texture;

/**
 * Rejects a width or height that is not a positive power of two, e.g. 48 (48 & 47 = 32), and turns
 * null options into DEFAULT.
 */
public abstract class Texture implements ITexture {
	private final int mWidth;
	private final int mHeight;
	private final TextureOptions mTextureOptions;
	private boolean mLoadedToHardware;

	protected Texture(final int pWidth, final int pHeight, final TextureOptions pTextureOptions) {
		if (!isPowerOfTwo(pWidth) || !isPowerOfTwo(pHeight)) {
			throw new IllegalArgumentException("Texture size must be a power of two: " + pWidth + "x" + pHeight);
		}
		this.mWidth = pWidth;
		this.mHeight = pHeight;
		this.mTextureOptions = pTextureOptions != null ? pTextureOptions : TextureOptions.DEFAULT;
	}

	public static boolean isPowerOfTwo(final int pValue) {
		return pValue > 0 && (pValue & (pValue - 1)) == 0;
	}

	@Override public int getWidth() { return this.mWidth; }
	@Override public int getHeight() { return this.mHeight; }
	@Override public TextureOptions getTextureOptions() { return this.mTextureOptions; }
	@Override public boolean isLoadedToHardware() { return this.mLoadedToHardware; }
	@Override public void setLoadedToHardware(final boolean pLoadedToHardware) { this.mLoadedToHardware = pLoadedToHardware; }

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + this.mWidth + "x" + this.mHeight + "]";
	}
}
