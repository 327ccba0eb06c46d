// Stand-in for the ad SDK's AdListener: there is no ad network here, so no callback is ever made.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
