// Stand-in for the legacy AdMob SDK's com.google.ads.AdView, written for this project: an empty
// RelativeLayout; loadAd() only remembers the request, no ad is fetched or shown.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
	private final AdSize mAdSize;
	private final String mAdUnitId;
	private AdRequest mLastRequest;

	public AdView(final Activity pActivity, final AdSize pAdSize, final String pAdUnitId) {
		super(pActivity);
		this.mAdSize = pAdSize;
		this.mAdUnitId = pAdUnitId;
	}

	public void loadAd(final AdRequest pAdRequest) {
		this.mLastRequest = pAdRequest;
	}

	public AdSize getAdSize() { return this.mAdSize; }
	public String getAdUnitId() { return this.mAdUnitId; }
	public AdRequest getLastRequest() { return this.mLastRequest; }
}
