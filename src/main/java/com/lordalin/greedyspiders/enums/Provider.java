/*
 * Store providers, each holding one URI for the free edition and one for the full edition. The
 * caller chooses which one to open.
 */
package com.lordalin.greedyspiders.enums;

public enum Provider {
	ANDROID_MARKET			("market://details?id=com.lordalin.greedyspiders.free", "market://details?id=com.lordalin.greedyspiders"),
	AMAZON_APPSTORE			("http://www.amazon.com/gp/mas/dl/android?p=com.lordalin.greedyspiders.free", "http://www.amazon.com/gp/mas/dl/android?p=com.lordalin.greedyspiders"),
	GETJAR					("", "http://getjar.com/greedy-spiders"),
	SAMSUNG					("samsungapps://ProductDetail/com.lordalin.greedyspiders.free", "samsungapps://ProductDetail/com.lordalin.greedyspiders");
	
	/**
	 * Public and non-final, so a reassignment affects every user of the constant.
	 */
	public String uriFree;
	public String uriFull;
	
	Provider(final String pUriFree, final String pUriFull) {
		uriFree = pUriFree;
		uriFull = pUriFull;
	}
}
