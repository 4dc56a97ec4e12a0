// Stand-in for the Android License Verification Library's LicenseChecker, written for this
// project: there is no licence server, so every check is refused. checkAccess() records
// NOT_LICENSED in the policy and answers dontAllow(Policy.NOT_LICENSED) later on the main looper
// (as the real library answers asynchronously); allow() is never called.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private final Context mContext;
	private final Policy mPolicy;
	private final String mEncodedPublicKey;

	public LicenseChecker(final Context pContext, final Policy pPolicy, final String pEncodedPublicKey) {
		this.mContext = pContext;
		this.mPolicy = pPolicy;
		this.mEncodedPublicKey = pEncodedPublicKey;
	}

	public synchronized void checkAccess(final LicenseCheckerCallback pCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				LicenseChecker.this.mPolicy.processServerResponse(Policy.NOT_LICENSED);
				pCallback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	public synchronized void onDestroy() {
	}

	public Context getContext() { return this.mContext; }
	public String getEncodedPublicKey() { return this.mEncodedPublicKey; }
}
