// Stand-in for AndEngine GLES1's BaseTextureRegion, written for this project: a named rectangle
// (position and size in pixels) on a texture. No texture-coordinate buffers are made.
package org.anddev.andengine.opengl.texture.region;

import org.anddev.andengine.opengl.texture.ITexture;

public abstract class BaseTextureRegion {
	protected final ITexture mTexture;
	protected int mTexturePositionX;
	protected int mTexturePositionY;
	protected int mWidth;
	protected int mHeight;
	protected final String mName;

	public BaseTextureRegion(final ITexture pTexture, final int pTexturePositionX, final int pTexturePositionY, final int pWidth, final int pHeight, final String pName) {
		this.mTexture = pTexture;
		this.mTexturePositionX = pTexturePositionX;
		this.mTexturePositionY = pTexturePositionY;
		this.mWidth = pWidth;
		this.mHeight = pHeight;
		this.mName = pName;
	}

	public ITexture getTexture() { return this.mTexture; }
	public int getTexturePositionX() { return this.mTexturePositionX; }
	public int getTexturePositionY() { return this.mTexturePositionY; }
	public int getWidth() { return this.mWidth; }
	public int getHeight() { return this.mHeight; }
	/** The texture-pack region name (src) or asset path, or null for an anonymous region. */
	public String getName() { return this.mName; }

	public void setTexturePosition(final int pX, final int pY) {
		this.mTexturePositionX = pX;
		this.mTexturePositionY = pY;
	}

	public void setWidth(final int pWidth) { this.mWidth = pWidth; }
	public void setHeight(final int pHeight) { this.mHeight = pHeight; }

	@Override
	public String toString() {
		if (this.mName != null) {
			return this.mName;
		}
		return getClass().getSimpleName() + "[" + this.mTexturePositionX + "," + this.mTexturePositionY + " " + this.mWidth + "x" + this.mHeight + "]";
	}
}
