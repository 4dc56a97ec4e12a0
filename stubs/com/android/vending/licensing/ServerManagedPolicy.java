// Stand-in for the Android License Verification Library's ServerManagedPolicy, written for this
// project: remembers the last response (in memory only) and allows access only after LICENSED,
// which the stand-in LicenseChecker never reports.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	private final Context mContext;
	private final Obfuscator mObfuscator;
	private int mLastResponse = RETRY;

	public ServerManagedPolicy(final Context pContext, final Obfuscator pObfuscator) {
		this.mContext = pContext;
		this.mObfuscator = pObfuscator;
	}

	@Override
	public synchronized void processServerResponse(final int pResponse) {
		this.mLastResponse = pResponse;
	}

	@Override
	public synchronized boolean allowAccess() {
		return this.mLastResponse == LICENSED;
	}

	public Context getContext() { return this.mContext; }
	public Obfuscator getObfuscator() { return this.mObfuscator; }
}
