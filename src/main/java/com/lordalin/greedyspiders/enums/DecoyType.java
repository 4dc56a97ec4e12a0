/*
 * Five decoy kinds, each naming an image resource, with a texture-region slot that is shared by
 * all users of the constant.
 */
package com.lordalin.greedyspiders.enums;

import java.util.Random;

import org.anddev.andengine.opengl.texture.region.TextureRegion;

public enum DecoyType
{
	ONE			("decoy_one.png"),
	TWO			("decoy_two.png"),
	THREE		("decoy_three.png"),
	FOUR		("decoy_four.png"),
	FIVE		("decoy_five.png");
	
	public String resource;
	public TextureRegion textureRegion;
	
	DecoyType(String pResource)
	{
		resource = pResource;
	}
	
	/**
	 * Picks uniformly among all constants, using a fresh Random on each call.
	 */
	public static DecoyType getRandom() {
		final DecoyType[] pTypes = DecoyType.values();
		final int rnd = new Random().nextInt(pTypes.length);
		return pTypes[rnd];
	}
}
