package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's AdListener (Google Mobile Ads): the callbacks that an
 * interstitial sends when it closes or cannot load. This build has no ad network.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
