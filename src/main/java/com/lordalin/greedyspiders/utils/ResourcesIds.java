/*
 * Shared string keys that name help-modal texture regions and fonts; each constant's value is
 * identical to its own name.
 */
package com.lordalin.greedyspiders.utils;

public class ResourcesIds {
	
	/******* Texture Regions ********/
	/* HelpModal */
	public static final String TEXTURE_REGION_HELPMODAL_BLACKBOARD = "TEXTURE_REGION_HELPMODAL_BLACKBOARD";
	public static final String TEXTURE_REGION_HELPMODAL_CLOSE = "TEXTURE_REGION_HELPMODAL_CLOSE";
	public static final String TEXTURE_REGION_HELPMODAL_NEXT = "TEXTURE_REGION_HELPMODAL_NEXT";
	
	
	/******* Fonts ********/
	public static final String FONT_OOGIEBOOGIE = "FONT_OOGIEBOOGIE";
	public static final String FONT_GILLSANSC = "FONT_GILLSANSC";
	public static final String FONT_CHALKDUSTER = "FONT_CHALKDUSTER";
}
