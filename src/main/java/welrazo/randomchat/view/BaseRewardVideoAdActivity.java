/*
 * Sets up a Facebook Audience Network interstitial and shows it whenever it has loaded and the
 * activity is in the foreground. setUpAds creates mInterstitialAd and builds loadAdConfig with the
 * listener attached, but this class never starts a load. When a load completes, onAdLoaded shows
 * the ad or, if isPaused is set, leaves it for onResume. onPause and onResume maintain isPaused,
 * and onDestroy destroys the ad.
 */
package welrazo.randomchat.view;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class BaseRewardVideoAdActivity extends AppCompatActivity {
    /**
     * True when an ad loaded while paused; cleared whenever one is shown.
     */
    protected boolean isPendingAd = false;
    protected boolean isPaused = false;
    InterstitialAd mInterstitialAd;

    /**
     * Built in setUpAds; passing it to mInterstitialAd.loadAd routes load results to the listener
     * below.
     */
    InterstitialAd.InterstitialLoadAdConfig loadAdConfig;
    private static final String TAG = "BaseRewardVideoAdActivity";

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Shows an ad that onAdLoaded deferred because the activity was paused; isAdLoaded guards
        // show.
        if (mInterstitialAd != null && mInterstitialAd.isAdLoaded()) {
            mInterstitialAd.show();
            isPendingAd = false;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    public void setUpAds() {
        Log.i("AdIssue","setupAds");
        mInterstitialAd = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {}

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Only logs the error; nothing retries here.
                Log.i("AdIssue","onError "+adError.toString());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (mInterstitialAd.isAdLoaded()) {
                    // Show only in the foreground; otherwise flag it pending for onResume.
                    if (!isPaused) {
                        mInterstitialAd.show();
                        isPendingAd = false;
                    } else {
                        isPendingAd = true;
                    }
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

        loadAdConfig = mInterstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build();


    }



    @Override
    protected void onDestroy() {
        // The null check covers an activity where setUpAds was never called.
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
        }
        super.onDestroy();
    }

}
