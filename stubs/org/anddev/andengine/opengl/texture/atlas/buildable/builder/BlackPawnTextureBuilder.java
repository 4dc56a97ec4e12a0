// Stand-in for AndEngine GLES1's BlackPawnTextureBuilder, written for this project: packs the
// sources of a BuildableBitmapTextureAtlas, largest first, by recursive splitting of free space
// (with pTextureAtlasSourceSpacing pixels between them); fails when one does not fit.
package org.anddev.andengine.opengl.texture.atlas.buildable.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.anddev.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;

public class BlackPawnTextureBuilder<T extends AssetBitmapTextureAtlasSource, A extends BuildableBitmapTextureAtlas> implements ITextureBuilder<T, A> {
	private final int mTextureAtlasSourceSpacing;

	public BlackPawnTextureBuilder(final int pTextureAtlasSourceSpacing) {
		this.mTextureAtlasSourceSpacing = pTextureAtlasSourceSpacing;
	}

	@Override
	public void pack(final A pTextureAtlas, final List<T> pTextureAtlasSources) throws TextureAtlasSourcePackingException {
		final List<T> sorted = new ArrayList<T>(pTextureAtlasSources);
		// Sources are placed largest first, ordered by the longer side and then by area, both
		// descending; AndEngine's BlackPawnTextureBuilder orders them by width and then by height
		// instead, so the two can lay out the same sources differently.
		Collections.sort(sorted, new Comparator<T>() {
			@Override
			public int compare(final T a, final T b) {
				final int c = Integer.compare(Math.max(b.getWidth(), b.getHeight()), Math.max(a.getWidth(), a.getHeight()));
				return c != 0 ? c : Integer.compare(b.getWidth() * b.getHeight(), a.getWidth() * a.getHeight());
			}
		});
		final Node root = new Node(0, 0, pTextureAtlas.getWidth(), pTextureAtlas.getHeight());
		for (final T source : sorted) {
			final Node node = root.insert(source.getWidth() + this.mTextureAtlasSourceSpacing, source.getHeight() + this.mTextureAtlasSourceSpacing, source.getWidth(), source.getHeight());
			if (node == null) {
				throw new TextureAtlasSourcePackingException("Could not pack " + source + " (" + source.getWidth() + "x" + source.getHeight()
						+ ") into " + pTextureAtlas.getWidth() + "x" + pTextureAtlas.getHeight() + " texture atlas.");
			}
			source.setTexturePosition(node.mX, node.mY);
		}
	}

	private static class Node {
		final int mX, mY, mWidth, mHeight;
		Node mChildA, mChildB;
		boolean mUsed;

		Node(final int pX, final int pY, final int pWidth, final int pHeight) {
			this.mX = pX;
			this.mY = pY;
			this.mWidth = pWidth;
			this.mHeight = pHeight;
		}

		/** pW/pH include spacing; a source touching the atlas edge may drop its trailing spacing. */
		Node insert(final int pW, final int pH, final int pMinW, final int pMinH) {
			if (this.mChildA != null) {
				final Node node = this.mChildA.insert(pW, pH, pMinW, pMinH);
				return node != null ? node : this.mChildB.insert(pW, pH, pMinW, pMinH);
			}
			if (this.mUsed || this.mWidth < pMinW || this.mHeight < pMinH) {
				return null;
			}
			final int w = Math.min(pW, this.mWidth);
			final int h = Math.min(pH, this.mHeight);
			if (w == this.mWidth && h == this.mHeight) {
				this.mUsed = true;
				return this;
			}
			if (this.mWidth - w > this.mHeight - h) {
				this.mChildA = new Node(this.mX, this.mY, w, this.mHeight);
				this.mChildB = new Node(this.mX + w, this.mY, this.mWidth - w, this.mHeight);
			} else {
				this.mChildA = new Node(this.mX, this.mY, this.mWidth, h);
				this.mChildB = new Node(this.mX, this.mY + h, this.mWidth, this.mHeight - h);
			}
			return this.mChildA.insert(pW, pH, pMinW, pMinH);
		}
	}
}
