// Stand-in for the legacy AdMob SDK's com.google.ads.AdRequest, written for this project: an empty
// request.
package com.google.ads;

public class AdRequest {
	public AdRequest() {
	}
}
