/*
 * Three spider kinds, each naming a config file and texture property. They have public slots for
 * the body texture and two blink frames, none of them set here.
 */
package com.lordalin.greedyspiders.enums;

import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public enum SpiderType
{
	BLACK_WIDOW 	("cfg_spider_black_widow.xml", "spider_black_widow"),
	CORN			("cfg_spider_corn.xml", "spider_corn"),
	EVIL 			("cfg_spider_evil.xml", "spider_evil");
	
	public String aConfig;
	public String tPropName;
	public TiledTextureRegion texRegSpider;
	public TextureRegion texRegBlink0;
	public TextureRegion texRegBlink1;
	
	SpiderType(String pAConfig, String pTPropName) 
	{
		aConfig = pAConfig;
		tPropName = pTPropName;
	}
}
