package com.lordalin.greedyspiders.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class will load and provide the Properties of the tiles.
 *
 */
public class TiledPropsUtil {

	/* Properties instance */
	private static Properties props;
	
	/**
	 * Load the properties of the Tiled.
	 * @param pCtx - Context instance.
	 */
	public static void loadProps(Context pCtx) {
		
		props = new Properties();
		
		try {
			InputStream isConf = pCtx.getAssets().open(Tools.assetBaseDpi + "conf_tiled.properties");
			
			props.load(isConf);
			isConf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Return the columns number of the tile.
	 * @param pPropName - Name of the tile.
	 * @return Columns number of the tile.
	 */
	public static int getTileColumns(String pPropName) {
		String prop = props.getProperty(pPropName + "_columns");
		return Integer.valueOf(prop.trim());
	}

	/**
	 * Return the rows number of the tile.
	 * @param pPropName - Name of the tile.
	 * @return Rows number of the tile.
	 */
	public static int getTileRows(String pPropName) {
		String prop = props.getProperty(pPropName + "_rows");
		return Integer.valueOf(prop.trim());
	}
	
}
