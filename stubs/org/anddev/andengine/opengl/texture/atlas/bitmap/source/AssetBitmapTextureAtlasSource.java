// Stand-in for AndEngine GLES1's AssetBitmapTextureAtlasSource, written for this project: an image
// asset whose size is read (decode bounds only) when it is created; a missing or undecodable file
// fails there with an IllegalArgumentException. Its position on the atlas is set by packing.
package org.anddev.andengine.opengl.texture.atlas.bitmap.source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.BitmapFactory;

public class AssetBitmapTextureAtlasSource {
	private final String mAssetPath;
	private final int mWidth;
	private final int mHeight;
	private int mTexturePositionX;
	private int mTexturePositionY;

	public AssetBitmapTextureAtlasSource(final Context pContext, final String pAssetPath) {
		this.mAssetPath = pAssetPath;
		final int[] size;
		try {
			size = readImageSize(pContext, pAssetPath);
		} catch (final IOException e) {
			throw new IllegalArgumentException("Failed loading Bitmap in AssetBitmapTextureAtlasSource. AssetPath: " + pAssetPath, e);
		}
		this.mWidth = size[0];
		this.mHeight = size[1];
	}

	/**
	 * Opens an image asset and decodes its bounds. Throws IOException when the asset is missing or is
	 * not a decodable image (a .png name must also carry the PNG signature).
	 */
	public static int[] readImageSize(final Context pContext, final String pAssetPath) throws IOException {
		final byte[] data;
		final InputStream in = pContext.getAssets().open(pAssetPath);
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			data = out.toByteArray();
		} finally {
			in.close();
		}
		if (pAssetPath.toLowerCase().endsWith(".png")) {
			final byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
			for (int i = 0; i < signature.length; i++) {
				if (data.length <= i || data[i] != signature[i]) {
					throw new IOException("Not a PNG image: " + pAssetPath);
				}
			}
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Could not decode image: " + pAssetPath);
		}
		return new int[] {options.outWidth, options.outHeight};
	}

	public String getAssetPath() { return this.mAssetPath; }
	public int getWidth() { return this.mWidth; }
	public int getHeight() { return this.mHeight; }
	public int getTexturePositionX() { return this.mTexturePositionX; }
	public int getTexturePositionY() { return this.mTexturePositionY; }

	public void setTexturePosition(final int pX, final int pY) {
		this.mTexturePositionX = pX;
		this.mTexturePositionY = pY;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + this.mAssetPath + ")";
	}
}
