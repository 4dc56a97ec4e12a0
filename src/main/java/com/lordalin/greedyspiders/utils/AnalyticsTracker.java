package com.lordalin.greedyspiders.utils;

import android.content.Context;
import android.util.Log;

/**
 * No analytics service is named anywhere, so each page view and event goes to Android's log.
 */
public class AnalyticsTracker {

	private static final String TAG = "AnalyticsTracker";
	private static AnalyticsTracker instance;

	public static synchronized AnalyticsTracker getInstance(Context pContext) {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	public void trackPageView(String pPage) {
		Log.i(TAG, "page " + pPage);
	}

	public void trackEvent(String pCategory, String pAction, String pLabel) {
		Log.i(TAG, "event " + pCategory + "/" + pAction + "/" + pLabel);
	}
}
