/*
 * Two-valued choice of source for TexturePacker data: ASSETS or RESOURCES.
 */
package org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

public enum TexturePackerSource {
	ASSETS,RESOURCES;
}
