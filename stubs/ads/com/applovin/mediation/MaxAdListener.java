// Stand-in for an ad SDK that is not served here: only the members the app calls. A load reports
// loaded on the main thread; a show logs that the ad showed and uses it up.
package com.applovin.mediation;

public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);
    void onAdLoadFailed(String adUnitId, MaxError error);
    void onAdDisplayed(MaxAd ad);
    void onAdHidden(MaxAd ad);
    void onAdClicked(MaxAd ad);
    void onAdDisplayFailed(MaxAd ad, MaxError error);
}
