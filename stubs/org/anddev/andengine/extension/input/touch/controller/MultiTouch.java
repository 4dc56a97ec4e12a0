// Stand-in for the AndEngine GLES1 class of this name, written for this project; it draws nothing.
package org.anddev.andengine.extension.input.touch.controller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class MultiTouch {
	private MultiTouch() {
	}

	/** Multi-pointer MotionEvents exist since Android 2.0 (API 5). */
	public static boolean isSupportedByAndroidVersion() {
		return Build.VERSION.SDK_INT >= 5;
	}

	/** Whether the device reports a multitouch screen. */
	public static boolean isSupported(final Context pContext) {
		return isSupportedByAndroidVersion()
				&& pContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}
}
