// Stand-in for AndEngine GLES1's BitmapTextureAtlasTextureRegionFactory, written for this project:
// createFromAsset opens the image asset (size from its decoded bounds; a missing or broken file
// throws IllegalArgumentException) and registers it for packing on the buildable atlas.
package org.anddev.andengine.opengl.texture.atlas.bitmap;

import org.anddev.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

import android.content.Context;

public class BitmapTextureAtlasTextureRegionFactory {
	private static boolean sCreateTextureRegionBuffersManaged;

	public static void setCreateTextureRegionBuffersManaged(final boolean pCreateTextureRegionBuffersManaged) {
		sCreateTextureRegionBuffersManaged = pCreateTextureRegionBuffersManaged;
	}

	public static TextureRegion createFromAsset(final BuildableBitmapTextureAtlas pBuildableBitmapTextureAtlas, final Context pContext, final String pAssetPath) {
		final AssetBitmapTextureAtlasSource source = new AssetBitmapTextureAtlasSource(pContext, pAssetPath);
		final TextureRegion region = new TextureRegion(pBuildableBitmapTextureAtlas, 0, 0, source.getWidth(), source.getHeight(), pAssetPath);
		pBuildableBitmapTextureAtlas.addTextureAtlasSource(source, region);
		return region;
	}
}
