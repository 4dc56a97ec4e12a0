package com.lordalin.greedyspiders.utils;

import com.lordalin.greedyspiders.enums.Provider;

/**
 * Build switches.
 */
public class Configuration {

	/**
	 * Store the build targets.
	 */
	public static Provider provider = Provider.ANDROID_MARKET;

	/**
	 * Debug switch: FPS logging, everything unlocked, no hint wait.
	 */
	public static boolean testMode = false;

	/**
	 * Address of the notification server.
	 */
	public static String notificationServerUrl = "http://notify.example/service/notification/index.php";
}
