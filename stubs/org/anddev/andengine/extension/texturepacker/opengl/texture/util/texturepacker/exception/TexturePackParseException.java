// Stand-in for the AndEngine GLES1 TexturePacker extension's TexturePackParseException, written for
// this project: thrown when a texture pack XML or its image is missing or malformed.
package org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception;

public class TexturePackParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public TexturePackParseException(final String pMessage) {
		super(pMessage);
	}

	public TexturePackParseException(final Throwable pThrowable) {
		super(pThrowable);
	}

	public TexturePackParseException(final String pMessage, final Throwable pThrowable) {
		super(pMessage, pThrowable);
	}
}
