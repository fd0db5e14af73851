/*
 * Shows a Google Mobile Ads interstitial after a run of stranger encounters or a long single
 * conversation. setUpAds must run first: it creates mInterstitialAd with the ad unit from a string
 * resource and attaches a listener. Both triggers call requestNewInterstitial, which builds a
 * fresh AdRequest on the UI thread for each load. onAdLoaded shows the ad unless the activity is
 * paused, and onResume shows a ready ad on return; isPaused, maintained by onPause and onResume,
 * also blocks new requests.
 */
package welrazo.randomchat.view;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import welrazo.randomchat.R;

public class BaseGoogleAdActivity extends AppCompatActivity {
    /**
     * Counts calls to handleStrangerCounterAds since the last request; reset to 0 once past
     * MAX_USER_ENCOUNTER_ADS.
     */
    protected int strangerCounter = 0;
    /**
     * This class only reads and resets this value, requesting an ad when it exceeds
     * THRESHOLD_SINGLE_CONVO.
     */
    protected int singleConversationSize = 0;
    protected int convoLength = 0;
    /**
     * True when an ad loaded while paused; cleared whenever one is shown.
     */
    protected boolean isPendingAd = false;
    protected boolean isPaused = false;
    InterstitialAd mInterstitialAd;

    /**
     * The comparison is strict, so the 6th call requests an ad.
     */
    private static final int MAX_USER_ENCOUNTER_ADS = 5;
    private static final int THRESHOLD_SINGLE_CONVO = 18;
    private static final String TAG = "BaseGoogleAdActivity";

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Shows an ad that onAdLoaded deferred because the activity was paused; isLoaded guards
        // show.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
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
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.int_ad_unit_id_home));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int code) {
                super.onAdFailedToLoad(code);
                // Only logs the error code; there is no retry, and the next trigger starts a new
                // request.
                Log.i("AdIssue","onAdFailedToLoad "+code);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i("AdIssue","onAdLoaded");
                if (mInterstitialAd.isLoaded()) {
                    // Show only in the foreground; otherwise mark it pending and let onResume
                    // display it.
                    if (!isPaused) {
                        mInterstitialAd.show();
                        isPendingAd = false;
                    } else {
                        isPendingAd = true;
                    }
                }
            }
        });



    }


    protected void handleStrangerCounterAds() {
        strangerCounter++;
        Log.d(TAG,"counter is"+strangerCounter);
        // Counting continues while paused without a reset, so the first call after resuming with
        // the counter past 5 requests immediately.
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

        // Building the request and loading run on the UI thread, so the handle methods can be
        // called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                Log.i("AdIssue","request loadAd");

                mInterstitialAd.loadAd(adRequest);
            }
        });
    }

    protected void handleConvosizeAds() {
        if (isPaused){
            return;
        }
        // For example, a size of 19 fires a request and resets to 0, while 18 waits.
        if (singleConversationSize > THRESHOLD_SINGLE_CONVO) {
            singleConversationSize = 0;
            requestNewInterstitial();
        }
    }

}
