/*
 * Shows a Facebook Audience Network interstitial after a run of stranger encounters or a long
 * single conversation. setUpAds must run first: it creates mInterstitialAd and builds
 * loadAdConfig, which binds the listener and is reused by every load in requestNewInterstitial.
 * When a load completes, onAdLoaded shows the ad unless isPaused is set, in which case onResume
 * shows it later. onPause and onResume maintain isPaused, both triggers skip requests while it is
 * true, and onDestroy destroys the ad.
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

public class BaseFacebookAdActivity extends AppCompatActivity {
    /**
     * Counts calls to handleStrangerCounterAds since the last request; reset to 0 after passing
     * MAX_USER_ENCOUNTER_ADS.
     */
    protected int strangerCounter = 0;
    /**
     * This class only reads and resets this value, requesting an ad once it exceeds
     * THRESHOLD_SINGLE_CONVO.
     */
    protected int singleConversationSize = 0;
    protected int convoLength = 0;
    protected int partnerConvoLength = 0;
    /**
     * True when an ad loaded while paused; cleared whenever an ad is shown.
     */
    protected boolean isPendingAd = false;
    protected boolean isPaused = false;
    InterstitialAd mInterstitialAd;

    /**
     * Built once in setUpAds with the listener attached, so each loadAd call reports to the same
     * listener.
     */
    InterstitialAd.InterstitialLoadAdConfig loadAdConfig;
    /**
     * The comparison is strict, so the 13th call requests an ad.
     */
    private static final int MAX_USER_ENCOUNTER_ADS = 12;
    private static final int THRESHOLD_SINGLE_CONVO = 18;
    private static final String TAG = "BaseFacebookAdActivity";

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Shows an ad that loaded while paused, because onAdLoaded deferred it; isAdLoaded
        // prevents show with nothing loaded.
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
                // Only logs the error; the next trigger makes a fresh load request.
                Log.i("AdIssue","onError "+adError.toString());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (mInterstitialAd.isAdLoaded()) {
                    // Show only in the foreground; otherwise mark it pending for onResume.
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


    protected void handleStrangerCounterAds() {
        strangerCounter++;
        Log.d(TAG,"counter is"+strangerCounter);
        // The counter keeps counting while paused without a reset, so the first call after
        // resuming with it past 12 requests immediately.
        if(isPaused){
            return;
        }
        if (strangerCounter > MAX_USER_ENCOUNTER_ADS){
            strangerCounter = 0;
            requestNewInterstitial();
        }

    }
    private void requestNewInterstitial() {
        Log.i("AdIssue","requestNewInterstitial");

        // The load is posted to the UI thread so the handle methods may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("AdIssue","request loadAd");
                mInterstitialAd.loadAd(loadAdConfig);
            }
        });
    }

    protected void handleConvosizeAds() {
        if (isPaused){
            return;
        }
        // For example, a size of 19 fires a request and resets to 0, while 18 does not.
        if (singleConversationSize > THRESHOLD_SINGLE_CONVO) {
            singleConversationSize = 0;
            requestNewInterstitial();
        }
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
