// Stand-in for the Mobclix SDK's MobclixMMABannerXLAdView, written for this project: the banner
// form of MobclixAdView; shows no ad.
package com.mobclix.android.sdk;

import android.app.Activity;

public class MobclixMMABannerXLAdView extends MobclixAdView {
	public MobclixMMABannerXLAdView(final Activity pActivity) {
		super(pActivity);
	}
}
