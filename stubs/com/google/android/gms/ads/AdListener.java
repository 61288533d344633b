// Stand-in for the ad network's AdListener (Google Mobile Ads); this build has no ad network.
package com.google.android.gms.ads;

/** The callbacks that an interstitial sends when it closes or cannot load. */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
