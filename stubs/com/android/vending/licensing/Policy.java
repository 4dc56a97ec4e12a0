// Stand-in for the Android License Verification Library's Policy, written for this project: the
// response codes and the allowAccess() question.
package com.android.vending.licensing;

public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;

	/** Records a server response code (LICENSED, NOT_LICENSED or RETRY). */
	void processServerResponse(int pResponse);

	boolean allowAccess();
}
