/*
 * Shows an AppLovin MAX interstitial after a run of stranger encounters or a long single
 * conversation. setUpAds must run before either handle method, because requestNewInterstitial uses
 * mInterstitialAd without a null check. Both triggers funnel into requestNewInterstitial, and the
 * listener's onAdLoaded shows the ad at once unless the activity is paused. The isPaused flag is
 * set by onPause, cleared by onResume, and read by the listener and both triggers; onResume shows
 * any ad that became ready meanwhile, and onDestroy releases the ad object.
 */
package welrazo.randomchat.view;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

public class BaseAppLovinAdActivity extends AppCompatActivity {
    /**
     * Counts calls to handleStrangerCounterAds since the last request; reset to 0 once it passes
     * MAX_USER_ENCOUNTER_ADS.
     */
    protected int strangerCounter = 0;
    /**
     * This class only reads and resets this value; an ad is requested once it exceeds
     * THRESHOLD_SINGLE_CONVO.
     */
    protected int singleConversationSize = 0;
    protected int convoLength = 0;
    protected int partnerConvoLength = 0;
    /**
     * True when an ad finished loading while paused; cleared whenever an ad is shown.
     */
    protected boolean isPendingAd = false;
    protected boolean isPaused = false;
    /**
     * Null until setUpAds runs.
     */
    MaxInterstitialAd mInterstitialAd;

    /**
     * The comparison is strict, so the counter runs 1 to 7 and the 7th call requests an ad.
     */
    private static final int MAX_USER_ENCOUNTER_ADS = 6;

    private static final int THRESHOLD_SINGLE_CONVO = 18;
    private static final String TAG = "BaseAppLovinAdActivity";

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // onAdLoaded did not show an ad that arrived while paused, so it is shown here on return
        // to the foreground; isReady keeps showAd from running with nothing loaded.
        if (mInterstitialAd != null && mInterstitialAd.isReady()) {
            mInterstitialAd.showAd();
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
        mInterstitialAd = new MaxInterstitialAd( "YOUR_AD_UNIT_ID", this );
        mInterstitialAd.setListener( new MaxAdListener()
        {
            @Override
            public void onAdLoaded(final MaxAd ad)
            {
                Log.i("AdIssue","onAdLoaded");
                if (mInterstitialAd.isReady()) {
                    // Show only in the foreground; otherwise mark it pending and let onResume show
                    // it.
                    if (!isPaused) {
                        mInterstitialAd.showAd();
                        isPendingAd = false;
                    } else {
                        isPendingAd = true;
                    }
                }
            }

            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {

            }

            @Override
            public void onAdDisplayed(final MaxAd ad) {

            }

            @Override
            public void onAdHidden(final MaxAd ad) {
            }

            @Override
            public void onAdClicked(final MaxAd ad) {

            }

            @Override
            public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
            {
                Log.i("AdIssue","onInterstitialFailed "+error.getMessage());
            }
        } );
    }


    protected void handleStrangerCounterAds() {
        strangerCounter++;
        Log.d(TAG,"counter is"+strangerCounter);
        // The counter still advances while paused without being reset, so the first call after
        // resuming with the counter already past the limit requests immediately.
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

        Log.i("AdIssue","request loadAd");
        // The load is posted to the UI thread so the handle methods can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterstitialAd.loadAd();
            }
        });
    }

    protected void handleConvosizeAds() {
        if (isPaused){
            return;
        }
        // For example, a size of 19 fires a request and resets to 0, while 18 does nothing.
        if (singleConversationSize > THRESHOLD_SINGLE_CONVO) {
            singleConversationSize = 0;
            requestNewInterstitial();
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers an activity that never called setUpAds.
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
        }
        super.onDestroy();
    }

}
