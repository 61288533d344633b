// Stand-in for the ad network's full-screen ad (Google Mobile Ads); this build has no ad network.
package com.google.android.gms.ads;

import android.content.Context;

/** No ad is ever loaded, so none shows. */
public class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return false;
    }

    /** With no ad loaded there is nothing to show: the ad is reported as failed to load. */
    public void show() {
        if (listener != null) {
            listener.onAdFailedToLoad(0);
        }
    }
}
