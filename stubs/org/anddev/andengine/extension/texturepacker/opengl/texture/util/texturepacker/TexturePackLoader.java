// Stand-in for the AndEngine GLES1 TexturePacker extension's TexturePackLoader, written for this
// project (in the patched form the game uses: Context, asset base path, TexturePackerSource).
// loadFromAsset parses the pack XML (<texture> root with <textureregion> children, every attribute
// required) from assetBasePath + name, opens the image named by "file" from the same base path and
// decodes its bounds (it must be a power of two in both directions and hold every region). Any
// missing or malformed part throws TexturePackParseException. Nothing is uploaded.
package org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

/**
 * loadFromAsset opens the pack stream, uses the loader's own Context when none is passed, and
 * hands the parser to parse, which accepts only a depth-1 <texture> and depth-2 <textureregion>
 * elements. parseTexture checks every attribute. For bitmap packs it then reads the real image
 * size, logging but accepting a mismatch with the declared size; other types only check that the
 * image opens and keep the declared size. Each region needs a new id and a new src, and must fit
 * the texture (or fit with width and height swapped when rotated) before it enters the library.
 * Once opened, the stream is closed whether parsing succeeds or throws.
 */
public class TexturePackLoader {
	private static final List<String> TYPES = Arrays.asList("bitmap", "pvr", "pvrgz", "pvrccz");
	private static final List<String> BITMAP_PIXELFORMATS = Arrays.asList("RGBA_8888", "RGBA_4444", "RGB_565", "A_8");
	private static final List<String> MIN_FILTERS = Arrays.asList("nearest", "linear", "linear_mipmap_linear", "linear_mipmap_nearest", "nearest_mipmap_linear", "nearest_mipmap_nearest");
	private static final List<String> MAG_FILTERS = Arrays.asList("nearest", "linear");
	private static final List<String> WRAPS = Arrays.asList("clamp", "clamp_to_edge", "repeat");

	private final Context mContext;
	private final String mAssetBasePath;
	private final TexturePackerSource mTexturePackerSource;

	public TexturePackLoader(final Context pContext, final String pAssetBasePath, final TexturePackerSource pTexturePackerSource) {
		this.mContext = pContext;
		this.mAssetBasePath = pAssetBasePath != null ? pAssetBasePath : "";
		this.mTexturePackerSource = pTexturePackerSource;
	}

	public TexturePackerSource getTexturePackerSource() {
		return this.mTexturePackerSource;
	}

	public TexturePack loadFromAsset(final Context pContext, final String pAssetPath) throws TexturePackParseException {
		final String path = this.mAssetBasePath + pAssetPath;
		final Context context = pContext != null ? pContext : this.mContext;
		final InputStream in;
		try {
			in = context.getAssets().open(path);
		} catch (final IOException e) {
			throw new TexturePackParseException("Could not open texture pack: " + path, e);
		}
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			return parse(context, path, parser);
		} catch (final XmlPullParserException e) {
			throw new TexturePackParseException("Malformed texture pack XML: " + path, e);
		} catch (final IOException e) {
			throw new TexturePackParseException("Could not read texture pack: " + path, e);
		} finally {
			try {
				in.close();
			} catch (final IOException e) {
				// ignored
			}
		}
	}

	private TexturePack parse(final Context pContext, final String pPath, final XmlPullParser pParser) throws XmlPullParserException, IOException, TexturePackParseException {
		PackTexture texture = null;
		TexturePackTextureRegionLibrary library = null;
		final Set<Integer> ids = new HashSet<Integer>();
		for (int event = pParser.next(); event != XmlPullParser.END_DOCUMENT; event = pParser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = pParser.getName();
			final int depth = pParser.getDepth();
			if ("texture".equals(name) && depth == 1) {
				texture = parseTexture(pContext, pPath, pParser);
				library = new TexturePackTextureRegionLibrary();
			} else if ("textureregion".equals(name) && depth == 2) {
				final TexturePackerTextureRegion region = new TexturePackerTextureRegion(texture,
						intAttr(pPath, pParser, "x", 0), intAttr(pPath, pParser, "y", 0),
						intAttr(pPath, pParser, "width", 1), intAttr(pPath, pParser, "height", 1),
						intAttr(pPath, pParser, "id", 0), attr(pPath, pParser, "src"),
						boolAttr(pPath, pParser, "rotated"), boolAttr(pPath, pParser, "trimmed"),
						intAttr(pPath, pParser, "srcx", Integer.MIN_VALUE), intAttr(pPath, pParser, "srcy", Integer.MIN_VALUE),
						intAttr(pPath, pParser, "srcwidth", 0), intAttr(pPath, pParser, "srcheight", 0));
				if (!ids.add(region.getID()) || library.get(region.getSource()) != null) {
					throw new TexturePackParseException("Duplicate textureregion id " + region.getID() + " or src '" + region.getSource() + "' in " + pPath);
				}
				final int w = region.getWidth(), h = region.getHeight();
				final boolean fits = fits(texture, region.getTexturePositionX(), region.getTexturePositionY(), w, h)
						|| (region.isRotated() && fits(texture, region.getTexturePositionX(), region.getTexturePositionY(), h, w));
				if (!fits) {
					throw new TexturePackParseException("textureregion '" + region.getSource() + "' (" + region.getTexturePositionX() + "," + region.getTexturePositionY()
							+ " " + w + "x" + h + ") lies outside the " + texture.getWidth() + "x" + texture.getHeight() + " texture in " + pPath);
				}
				library.put(region);
			} else {
				throw new TexturePackParseException("Unexpected element <" + name + "> at depth " + depth + " in " + pPath);
			}
		}
		if (texture == null) {
			throw new TexturePackParseException("No <texture> element in " + pPath);
		}
		return new TexturePack(texture, library);
	}

	private PackTexture parseTexture(final Context pContext, final String pPath, final XmlPullParser pParser) throws TexturePackParseException {
		attr(pPath, pParser, "version");
		final String file = attr(pPath, pParser, "file");
		final int width = intAttr(pPath, pParser, "width", 1);
		final int height = intAttr(pPath, pParser, "height", 1);
		final String type = oneOf(pPath, pParser, "type", TYPES);
		if ("bitmap".equals(type)) {
			oneOf(pPath, pParser, "pixelformat", BITMAP_PIXELFORMATS);
		} else {
			attr(pPath, pParser, "pixelformat");
		}
		final String minFilter = oneOf(pPath, pParser, "minfilter", MIN_FILTERS);
		final String magFilter = oneOf(pPath, pParser, "magfilter", MAG_FILTERS);
		final String wrapS = oneOf(pPath, pParser, "wraps", WRAPS);
		final String wrapT = oneOf(pPath, pParser, "wrapt", WRAPS);
		final boolean premultiplyAlpha = boolAttr(pPath, pParser, "premultiplyalpha");

		final String imagePath = this.mAssetBasePath + file;
		int imageWidth = width, imageHeight = height;
		try {
			if ("bitmap".equals(type)) {
				final int[] size = AssetBitmapTextureAtlasSource.readImageSize(pContext, imagePath);
				imageWidth = size[0];
				imageHeight = size[1];
				if (imageWidth != width || imageHeight != height) {
					Log.w("AndEngine", "Texture pack " + pPath + " declares " + width + "x" + height + " but " + imagePath + " is " + imageWidth + "x" + imageHeight);
				}
			} else {
				pContext.getAssets().open(imagePath).close();
			}
		} catch (final IOException e) {
			throw new TexturePackParseException("Could not load texture pack image " + imagePath + " of " + pPath, e);
		}
		if (!Texture.isPowerOfTwo(imageWidth) || !Texture.isPowerOfTwo(imageHeight)) {
			throw new TexturePackParseException("Texture pack image " + imagePath + " is " + imageWidth + "x" + imageHeight + ", not a power of two in both directions");
		}
		final TextureOptions options = new TextureOptions(glFilter(minFilter), glFilter(magFilter), glWrap(wrapS), glWrap(wrapT), premultiplyAlpha);
		return new PackTexture(imagePath, imageWidth, imageHeight, options);
	}

	private static boolean fits(final PackTexture pTexture, final int pX, final int pY, final int pW, final int pH) {
		return pX + pW <= pTexture.getWidth() && pY + pH <= pTexture.getHeight();
	}

	private static String attr(final String pPath, final XmlPullParser pParser, final String pName) throws TexturePackParseException {
		final String value = pParser.getAttributeValue(null, pName);
		if (value == null) {
			throw new TexturePackParseException("Missing attribute '" + pName + "' on <" + pParser.getName() + "> in " + pPath);
		}
		return value;
	}

	private static int intAttr(final String pPath, final XmlPullParser pParser, final String pName, final int pMin) throws TexturePackParseException {
		final String value = attr(pPath, pParser, pName);
		try {
			final int result = Integer.parseInt(value.trim());
			if (result < pMin) {
				throw new TexturePackParseException("Attribute '" + pName + "' on <" + pParser.getName() + "> must be at least " + pMin + ", was " + value + " in " + pPath);
			}
			return result;
		} catch (final NumberFormatException e) {
			throw new TexturePackParseException("Attribute '" + pName + "' on <" + pParser.getName() + "> is not an integer: '" + value + "' in " + pPath, e);
		}
	}

	private static boolean boolAttr(final String pPath, final XmlPullParser pParser, final String pName) throws TexturePackParseException {
		return Boolean.parseBoolean(oneOf(pPath, pParser, pName, Arrays.asList("true", "false")));
	}

	private static String oneOf(final String pPath, final XmlPullParser pParser, final String pName, final List<String> pAllowed) throws TexturePackParseException {
		final String value = attr(pPath, pParser, pName);
		if (!pAllowed.contains(value)) {
			throw new TexturePackParseException("Unexpected " + pName + " '" + value + "' on <" + pParser.getName() + "> in " + pPath + ", expected one of " + pAllowed);
		}
		return value;
	}

	private static int glFilter(final String pFilter) {
		switch (pFilter) {
			case "nearest": return GL10.GL_NEAREST;
			case "linear": return GL10.GL_LINEAR;
			case "linear_mipmap_linear": return GL10.GL_LINEAR_MIPMAP_LINEAR;
			case "linear_mipmap_nearest": return GL10.GL_LINEAR_MIPMAP_NEAREST;
			case "nearest_mipmap_linear": return GL10.GL_NEAREST_MIPMAP_LINEAR;
			default: return GL10.GL_NEAREST_MIPMAP_NEAREST;
		}
	}

	private static int glWrap(final String pWrap) {
		return "repeat".equals(pWrap) ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE;
	}

	/** The texture of one pack: its image asset, size and options. */
	public static class PackTexture extends Texture {
		private final String mAssetPath;

		PackTexture(final String pAssetPath, final int pWidth, final int pHeight, final TextureOptions pTextureOptions) {
			super(pWidth, pHeight, pTextureOptions);
			this.mAssetPath = pAssetPath;
		}

		public String getAssetPath() {
			return this.mAssetPath;
		}

		@Override
		public String toString() {
			return "TexturePack texture " + this.mAssetPath + " [" + getWidth() + "x" + getHeight() + "]";
		}
	}
}
