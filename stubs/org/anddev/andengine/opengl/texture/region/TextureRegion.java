// Stand-in for AndEngine GLES1's TextureRegion, written for this project: a single-image region of
// a texture; clone() gives an independent copy.
package org.anddev.andengine.opengl.texture.region;

import org.anddev.andengine.opengl.texture.ITexture;

public class TextureRegion extends BaseTextureRegion implements Cloneable {
	public TextureRegion(final ITexture pTexture, final int pTexturePositionX, final int pTexturePositionY, final int pWidth, final int pHeight) {
		this(pTexture, pTexturePositionX, pTexturePositionY, pWidth, pHeight, null);
	}

	public TextureRegion(final ITexture pTexture, final int pTexturePositionX, final int pTexturePositionY, final int pWidth, final int pHeight, final String pName) {
		super(pTexture, pTexturePositionX, pTexturePositionY, pWidth, pHeight, pName);
	}

	@Override
	public TextureRegion clone() {
		return new TextureRegion(this.mTexture, this.mTexturePositionX, this.mTexturePositionY, this.mWidth, this.mHeight, this.mName);
	}
}
