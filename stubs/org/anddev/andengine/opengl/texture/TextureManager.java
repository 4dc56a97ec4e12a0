// Stand-in for AndEngine GLES1's TextureManager, written for this project: keeps the set of managed
// textures and marks them loaded/unloaded at once (the real one uploads them on the GL thread).
package org.anddev.andengine.opengl.texture;

import java.util.LinkedHashSet;
import java.util.Set;

public class TextureManager {
	private final Set<ITexture> mTexturesManaged = new LinkedHashSet<ITexture>();

	public TextureManager() {
	}

	/** @return true if the texture was not managed before. */
	public synchronized boolean loadTexture(final ITexture pTexture) {
		if (pTexture == null) {
			throw new IllegalArgumentException("pTexture must not be null");
		}
		pTexture.setLoadedToHardware(true);
		return this.mTexturesManaged.add(pTexture);
	}

	public synchronized void loadTextures(final ITexture... pTextures) {
		for (final ITexture texture : pTextures) {
			loadTexture(texture);
		}
	}

	/** @return true if the texture was managed. */
	public synchronized boolean unloadTexture(final ITexture pTexture) {
		if (pTexture == null) {
			throw new IllegalArgumentException("pTexture must not be null");
		}
		final boolean managed = this.mTexturesManaged.remove(pTexture);
		if (managed) {
			pTexture.setLoadedToHardware(false);
		}
		return managed;
	}

	public synchronized void unloadTextures(final ITexture... pTextures) {
		for (final ITexture texture : pTextures) {
			unloadTexture(texture);
		}
	}
}
