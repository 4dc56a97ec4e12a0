package com.lordalin.greedyspiders.utils;

import android.app.Activity;
import android.graphics.Color;

public class Constants {

	/**
	 * Salt of the licence obfuscator.
	 */
	public static final byte[] SALT = new byte[] { 46, -65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89 };

	/**
	 * Default colour of a selected D-pad item.
	 */
	public static final int SEL_PAD_COLOR = Color.parseColor("#FFFF88");

	// Result codes a scene hands back to the menu when it pops
	public static final int RESULT_OK = Activity.RESULT_OK;
	public static final int RESULT_GAME_COMPLETED = Activity.RESULT_FIRST_USER;
	public static final int RESULT_SCENARIO_UNLOCK = Activity.RESULT_FIRST_USER + 1;
}
