// Stand-in for the AndEngine GLES1 TexturePacker extension's TexturePackerTextureRegion, written for
// this project: a TextureRegion of a pack with its id, src name, rotated/trimmed flags and the
// placement in the untrimmed source image (srcx/srcy/srcwidth/srcheight).
package org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import org.anddev.andengine.opengl.texture.ITexture;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

/**
 * getSource() returns the name given to TextureRegion, and clone() rebuilds the region from its
 * current texture position and size plus every pack field.
 */
public class TexturePackerTextureRegion extends TextureRegion {
	private final int mID;
	private final boolean mRotated;
	private final boolean mTrimmed;
	private final int mSourceX;
	private final int mSourceY;
	private final int mSourceWidth;
	private final int mSourceHeight;

	public TexturePackerTextureRegion(final ITexture pTexture, final int pX, final int pY, final int pWidth, final int pHeight, final int pID, final String pSource,
			final boolean pRotated, final boolean pTrimmed, final int pSourceX, final int pSourceY, final int pSourceWidth, final int pSourceHeight) {
		super(pTexture, pX, pY, pWidth, pHeight, pSource);
		this.mID = pID;
		this.mRotated = pRotated;
		this.mTrimmed = pTrimmed;
		this.mSourceX = pSourceX;
		this.mSourceY = pSourceY;
		this.mSourceWidth = pSourceWidth;
		this.mSourceHeight = pSourceHeight;
	}

	public int getID() { return this.mID; }
	public String getSource() { return this.mName; }
	public boolean isRotated() { return this.mRotated; }
	public boolean isTrimmed() { return this.mTrimmed; }
	public int getSourceX() { return this.mSourceX; }
	public int getSourceY() { return this.mSourceY; }
	public int getSourceWidth() { return this.mSourceWidth; }
	public int getSourceHeight() { return this.mSourceHeight; }

	@Override
	public TexturePackerTextureRegion clone() {
		return new TexturePackerTextureRegion(this.mTexture, this.mTexturePositionX, this.mTexturePositionY, this.mWidth, this.mHeight, this.mID, this.mName,
				this.mRotated, this.mTrimmed, this.mSourceX, this.mSourceY, this.mSourceWidth, this.mSourceHeight);
	}
}
