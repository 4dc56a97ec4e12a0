// Stand-in for AndEngine GLES1's BuildableBitmapTextureAtlas, written for this project: collects
// image sources with their regions; build() lets the builder place them and then moves each region
// to its source's place. Nothing is uploaded.
package org.anddev.andengine.opengl.texture.atlas.bitmap;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.atlas.buildable.builder.ITextureBuilder;
import org.anddev.andengine.opengl.texture.atlas.buildable.builder.ITextureBuilder.TextureAtlasSourcePackingException;
import org.anddev.andengine.opengl.texture.region.BaseTextureRegion;

public class BuildableBitmapTextureAtlas extends Texture {
	private final List<AssetBitmapTextureAtlasSource> mSources = new ArrayList<AssetBitmapTextureAtlasSource>();
	private final List<BaseTextureRegion> mRegions = new ArrayList<BaseTextureRegion>();

	public BuildableBitmapTextureAtlas(final int pWidth, final int pHeight, final TextureOptions pTextureOptions) {
		super(pWidth, pHeight, pTextureOptions);
	}

	/** Registers a source; pRegion (may be null) is moved to the source's place by build(). */
	public void addTextureAtlasSource(final AssetBitmapTextureAtlasSource pSource, final BaseTextureRegion pRegion) {
		this.mSources.add(pSource);
		this.mRegions.add(pRegion);
	}

	public List<AssetBitmapTextureAtlasSource> getTextureAtlasSources() {
		return this.mSources;
	}

	public BuildableBitmapTextureAtlas build(final ITextureBuilder<AssetBitmapTextureAtlasSource, BuildableBitmapTextureAtlas> pTextureBuilder) throws TextureAtlasSourcePackingException {
		pTextureBuilder.pack(this, new ArrayList<AssetBitmapTextureAtlasSource>(this.mSources));
		for (int i = 0; i < this.mSources.size(); i++) {
			final AssetBitmapTextureAtlasSource source = this.mSources.get(i);
			final BaseTextureRegion region = this.mRegions.get(i);
			if (region != null) {
				region.setTexturePosition(source.getTexturePositionX(), source.getTexturePositionY());
			}
		}
		return this;
	}
}
