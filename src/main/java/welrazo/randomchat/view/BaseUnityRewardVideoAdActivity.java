/*
 * Wraps Unity Ads rewarded video as an abstract activity that reports readiness and completed
 * views to subclasses through two hooks. setUpAds initializes the SDK once per instance and
 * registers this activity as the listener. The SDK then calls onUnityAdsReady, which invokes
 * onReadyToWatch, and loadAd shows the placement. A view that finishes with COMPLETED calls
 * onRewardEarned, while skipped or errored views are only logged. onDestroy removes the listener.
 */
package welrazo.randomchat.view;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public abstract class BaseUnityRewardVideoAdActivity extends AppCompatActivity implements IUnityAdsListener {
    protected boolean isPendingAd = false;
    protected boolean isPaused = false;

    private static final String TAG = "BaseUnityRewardVideoAdActivity";
    private static final String unityGameID = "YOUR_UNITY_GAME_ID";
    private static final String placementID = "rewardedVideo";

    /**
     * Passed to UnityAds.initialize; false requests live rather than test ads.
     */
    private boolean testMode = false;
    /**
     * Guards setUpAds so repeated calls on one instance do not initialize and register again.
     */
    private boolean isInitialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops the SDK from calling back into a destroyed activity.
        UnityAds.removeListener(this);
    }

    public void setUpAds() {
        Log.i("AdIssue","setupAds");
        if(!isInitialized){
            isInitialized = true;
            UnityAds.initialize(this, unityGameID, testMode);
            UnityAds.setListener(this);
        }


    }

    /**
     * Despite its name, this method shows the ad rather than loading it; calling isAdReady first
     * tells whether the placement can be shown.
     */
    public void loadAd() {
        UnityAds.show(this, placementID);
    }

    protected boolean isAdReady() {
        return UnityAds.isReady(placementID);
    }

    @Override
    public void onUnityAdsReady(String s) {
        Log.i(TAG,"onUnityAdsReady");
        onReadyToWatch();
    }

    @Override
    public void onUnityAdsStart(String s) {

    }

    @Override
    public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
        // Only a fully watched video earns the reward; SKIPPED or ERROR is logged and ignored.
        if(finishState == UnityAds.FinishState.COMPLETED){
            Log.i(TAG,"onUnityAdsFinish "+s);
            onRewardEarned();
        }else{
            Log.i(TAG,"finished with "+finishState);
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

    }

    /**
     * Subclass hook invoked each time the SDK reports a placement ready.
     */
    abstract void onReadyToWatch();
    /**
     * Subclass hook invoked only when a video finishes with COMPLETED.
     */
    abstract void onRewardEarned();
}
