// Stand-in for the AndEngine GLES1 TexturePacker extension's TexturePackTextureRegionLibrary,
// written for this project: the regions of one pack by id and by src name; get() gives null for an
// unknown key.
package org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TexturePackTextureRegionLibrary {
	private final Map<Integer, TexturePackerTextureRegion> mIDMapping = new HashMap<Integer, TexturePackerTextureRegion>();
	private final Map<String, TexturePackerTextureRegion> mSourceMapping = new LinkedHashMap<String, TexturePackerTextureRegion>();

	public void put(final TexturePackerTextureRegion pTextureRegion) {
		this.mIDMapping.put(pTextureRegion.getID(), pTextureRegion);
		this.mSourceMapping.put(pTextureRegion.getSource(), pTextureRegion);
	}

	public TexturePackerTextureRegion get(final int pID) {
		return this.mIDMapping.get(pID);
	}

	public TexturePackerTextureRegion get(final String pSource) {
		return this.mSourceMapping.get(pSource);
	}

	public Map<String, TexturePackerTextureRegion> getSourceMapping() {
		return this.mSourceMapping;
	}
}
