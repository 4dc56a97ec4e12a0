// Stand-in for AndEngine GLES1's ITextureBuilder, written for this project: places the sources of a
// buildable atlas, or throws TextureAtlasSourcePackingException when they do not fit.
package org.anddev.andengine.opengl.texture.atlas.buildable.builder;

import java.util.List;

public interface ITextureBuilder<T, A> {
	void pack(A pTextureAtlas, List<T> pTextureAtlasSources) throws TextureAtlasSourcePackingException;

	public static class TextureAtlasSourcePackingException extends Exception {
		private static final long serialVersionUID = 1L;

		public TextureAtlasSourcePackingException(final String pMessage) {
			super(pMessage);
		}
	}
}
