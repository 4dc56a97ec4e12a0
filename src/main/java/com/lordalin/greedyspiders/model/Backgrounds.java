package com.lordalin.greedyspiders.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser-friendly object for loading a parallax scene
 */
public class Backgrounds
{
	/**
	 * Path that defines where to find the assets in disk. 
	 */
	public String resourcePrefix;
	
	/**
	 * Path and name of the scene config
	 */
	public String aConfig;
	
	/**
	 * List of layers found in the scene object.
	 */
	public List<Background> layers = new ArrayList<Background>();

}
