// Stand-in for AndEngine GLES1's TiledTextureRegion, written for this project (in the patched form
// the game uses: built from a TextureRegion cut into cols x rows tiles). getWidth()/getHeight()
// give one tile's size; the current tile index is kept per instance (clone() copies it).
package org.anddev.andengine.opengl.texture.region;

import org.anddev.andengine.opengl.texture.ITexture;

import android.util.Log;

public class TiledTextureRegion extends BaseTextureRegion implements Cloneable {
	private final int mTileColumns;
	private final int mTileRows;
	private final int mTileCount;
	private final int mTileWidth;
	private final int mTileHeight;
	private int mCurrentTileColumn;
	private int mCurrentTileRow;

	public TiledTextureRegion(final TextureRegion pTextureRegion, final int pTileColumns, final int pTileRows) {
		this(pTextureRegion.getTexture(), pTextureRegion.getTexturePositionX(), pTextureRegion.getTexturePositionY(),
				pTextureRegion.getWidth(), pTextureRegion.getHeight(), pTileColumns, pTileRows, pTextureRegion.getName());
	}

	private TiledTextureRegion(final ITexture pTexture, final int pX, final int pY, final int pWidth, final int pHeight, final int pTileColumns, final int pTileRows, final String pName) {
		super(pTexture, pX, pY, pWidth, pHeight, pName);
		if (pTileColumns <= 0 || pTileRows <= 0) {
			throw new IllegalArgumentException("Tile columns and rows must be positive: " + pTileColumns + "x" + pTileRows + " for " + pName);
		}
		this.mTileColumns = pTileColumns;
		this.mTileRows = pTileRows;
		this.mTileCount = pTileColumns * pTileRows;
		this.mTileWidth = pWidth / pTileColumns;
		this.mTileHeight = pHeight / pTileRows;
	}

	public int getTileCount() { return this.mTileCount; }
	public int getTileColumns() { return this.mTileColumns; }
	public int getTileRows() { return this.mTileRows; }
	public int getTileWidth() { return this.mTileWidth; }
	public int getTileHeight() { return this.mTileHeight; }

	/** One tile's width. */
	@Override public int getWidth() { return this.mTileWidth; }
	/** One tile's height. */
	@Override public int getHeight() { return this.mTileHeight; }

	public int getCurrentTileColumn() { return this.mCurrentTileColumn; }
	public int getCurrentTileRow() { return this.mCurrentTileRow; }

	public int getCurrentTileIndex() {
		return this.mCurrentTileRow * this.mTileColumns + this.mCurrentTileColumn;
	}

	public void setCurrentTileIndex(final int pTileColumn, final int pTileRow) {
		this.mCurrentTileColumn = pTileColumn;
		this.mCurrentTileRow = pTileRow;
	}

	public void setCurrentTileIndex(final int pTileIndex) {
		if (pTileIndex < 0 || pTileIndex >= this.mTileCount) {
			// The engine does not check this either; it would just show texels outside the region.
			Log.w("AndEngine", "Tile index " + pTileIndex + " out of range 0.." + (this.mTileCount - 1) + " of " + this);
		}
		setCurrentTileIndex(pTileIndex % this.mTileColumns, pTileIndex / this.mTileColumns);
	}

	public void nextTile() {
		setCurrentTileIndex((getCurrentTileIndex() + 1) % this.mTileCount);
	}

	/** Texture x of the current tile. */
	public int getTileTexturePositionX() {
		return this.mTexturePositionX + this.mCurrentTileColumn * this.mTileWidth;
	}

	/** Texture y of the current tile. */
	public int getTileTexturePositionY() {
		return this.mTexturePositionY + this.mCurrentTileRow * this.mTileHeight;
	}

	@Override
	public TiledTextureRegion clone() {
		final TiledTextureRegion clone = new TiledTextureRegion(this.mTexture, this.mTexturePositionX, this.mTexturePositionY,
				this.mWidth, this.mHeight, this.mTileColumns, this.mTileRows, this.mName);
		clone.setCurrentTileIndex(this.mCurrentTileColumn, this.mCurrentTileRow);
		return clone;
	}
}
