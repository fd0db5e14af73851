// Stand-in for the Unity Ads SDK, which is not served here: only the members the app calls.
// After initialize its one placement reports ready on the main thread; a shown video logs and
// finishes completed.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    private static final String PLACEMENT = "rewardedVideo";
    private static IUnityAdsListener listener;
    private static boolean initialized;

    public static void initialize(Activity activity, String gameId, boolean testMode) {
        initialized = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onUnityAdsReady(PLACEMENT));
    }

    public static void setListener(IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
    }

    public static void removeListener(IUnityAdsListener unityAdsListener) {
        if (listener == unityAdsListener) listener = null;
    }

    public static boolean isReady(String placementId) {
        return initialized && PLACEMENT.equals(placementId);
    }

    public static void show(Activity activity, String placementId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isReady(placementId)) {
                listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId);
                return;
            }
            Log.i("UnityAds", "video shown: " + placementId);
            listener.onUnityAdsStart(placementId);
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }
}
