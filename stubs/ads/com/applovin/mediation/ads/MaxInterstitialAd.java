// Stand-in for an ad SDK that is not served here: only the members the app calls. A load reports
// loaded on the main thread; a show logs that the ad showed and uses it up.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            listener.onAdLoaded(new MaxAd() {
            });
        });
    }

    public void showAd() {
        if (ready) Log.i("MaxInterstitialAd", "ad shown: " + adUnitId);
        ready = false;
    }

    public void destroy() {
        ready = false;
    }
}
