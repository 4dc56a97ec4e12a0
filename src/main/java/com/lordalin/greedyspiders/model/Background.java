package com.lordalin.greedyspiders.model;

import org.anddev.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackerTextureRegion;

/**
 * Acts as the base class for the background scenes. It contains the texture region and
 * other information to draw a scene.
 */
public class Background
{

	public static enum BackgroundType
	{
		STATIC,
		PARALLAX
	}
	
	/**
	 * Defaults to a repeating layer of type PARALLAX.
	 */
	public Background(String resource, float rate)
	{
		resName = resource;
		this.rate = rate;
		repeat = true;
		type = BackgroundType.PARALLAX;
	}
	
	/**
	 * repeat is unboxed into the boolean field, so a null value throws NullPointerException.
	 */
	public Background(String resource, float rate, Boolean repeat, BackgroundType type)
	{
		this.resName = resource;
		this.rate = rate;
		this.repeat = repeat;
		this.type = type;
	}

	public String resName;
	
	public TexturePackerTextureRegion textureRegion;
	
	public float rate;

	public boolean repeat;
	
	public BackgroundType type;
}
