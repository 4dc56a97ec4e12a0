// Stand-in for AndEngine GLES1's ITexture, written for this project: a texture's size, options and
// whether the TextureManager has (pretend-)uploaded it. Nothing is sent to a GPU.
package org.anddev.andengine.opengl.texture;

public interface ITexture {
	int getWidth();
	int getHeight();
	TextureOptions getTextureOptions();
	boolean isLoadedToHardware();
	void setLoadedToHardware(boolean pLoadedToHardware);
}
