// Stand-in for the Android License Verification Library's AESObfuscator, written for this project:
// only holds its arguments; no key is derived and nothing is encrypted.
package com.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
	private final byte[] mSalt;
	private final String mApplicationId;
	private final String mDeviceId;

	public AESObfuscator(final byte[] pSalt, final String pApplicationId, final String pDeviceId) {
		this.mSalt = pSalt;
		this.mApplicationId = pApplicationId;
		this.mDeviceId = pDeviceId;
	}

	public byte[] getSalt() { return this.mSalt; }
	public String getApplicationId() { return this.mApplicationId; }
	public String getDeviceId() { return this.mDeviceId; }
}
