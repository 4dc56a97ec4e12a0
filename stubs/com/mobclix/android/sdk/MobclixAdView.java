// Stand-in for the Mobclix SDK's MobclixAdView, written for this project: an empty RelativeLayout
// that shows no ad.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.widget.RelativeLayout;

public class MobclixAdView extends RelativeLayout {
	private boolean mShouldRotate = true;

	public MobclixAdView(final Activity pActivity) {
		super(pActivity);
	}

	public void setShouldRotate(final boolean pShouldRotate) {
		this.mShouldRotate = pShouldRotate;
	}

	public boolean getShouldRotate() {
		return this.mShouldRotate;
	}
}
