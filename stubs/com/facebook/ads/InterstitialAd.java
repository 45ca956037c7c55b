// Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt here):
// it never loads an ad, so isAdLoaded stays false and nothing shows.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    /**
     * Ignored; the real SDK reports loadAd outcomes here.
     */
    public void setAdListener(InterstitialAdListener listener) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }
}
