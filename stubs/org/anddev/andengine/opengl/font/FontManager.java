// Stand-in for AndEngine GLES1's FontManager, written for this project: keeps the list of loaded
// fonts (the real one prepares their glyph textures on the GL thread).
package org.anddev.andengine.opengl.font;

import java.util.ArrayList;
import java.util.List;

public class FontManager {
	private final List<Font> mFontsManaged = new ArrayList<Font>();

	public FontManager() {
	}

	public synchronized void loadFont(final Font pFont) {
		if (pFont == null) {
			throw new IllegalArgumentException("pFont must not be null");
		}
		if (!this.mFontsManaged.contains(pFont)) {
			this.mFontsManaged.add(pFont);
		}
	}

	public synchronized void loadFonts(final Font... pFonts) {
		for (final Font font : pFonts) {
			loadFont(font);
		}
	}

	public synchronized boolean isLoaded(final Font pFont) {
		return this.mFontsManaged.contains(pFont);
	}
}
