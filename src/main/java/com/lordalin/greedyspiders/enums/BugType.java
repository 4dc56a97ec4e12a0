/*
 * Seven bug kinds, each naming a config file, a texture property, a facing direction and an
 * optional costume image, which is null for bugs without one. The texture-region fields are not
 * set here. Enum constants are singletons, so whatever is assigned to them is shared by every user
 * of that type.
 */
package com.lordalin.greedyspiders.enums;

import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public enum BugType
{
	GREENIE 	("cfg_bug_greenie.xml", "bug_greenie", BugOrientation.RIGHT, null),
	WHOPHANT	("cfg_bug_whophant.xml", "bug_whophant", BugOrientation.LEFT, "whophant_hat.png"),
	BEE 		("cfg_bug_bee.xml", "bug_bee", BugOrientation.LEFT, "bee_hat.png"),
	GRUBIE 		("cfg_bug_grubie.xml", "bug_grubie", BugOrientation.RIGHT, null),
	HERNETER 	("cfg_bug_herneter.xml", "bug_herneter", BugOrientation.RIGHT, null),
	CREEPY 		("cfg_bug_creepy.xml", "bug_creepy", BugOrientation.LEFT, null),
	WORMY 		("cfg_bug_wormy.xml", "bug_wormy", BugOrientation.RIGHT, "wormy_hat.png");
	
	public enum BugOrientation { LEFT, RIGHT }
	
	public String aConfig;
	public String tPropName;
	public String costumeName;
	public BugOrientation orientation;
	
	public TiledTextureRegion textureRegion;
	public TextureRegion customeTexReg;
	
	BugType(String pAConfig, String pTPropName, BugOrientation pOrientation, String pCosName)
	{
		aConfig = pAConfig;
		tPropName = pTPropName;
		orientation = pOrientation;
		costumeName = pCosName;
	}
}
