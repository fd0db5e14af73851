/*
 * Drives each interstitial ad base through the same pacing script and counts the ads that reach
 * the log under each ad class's tag. Reflection reaches the pacing counters and handler methods
 * declared on each base. The lifecycle is stepped to check that a paused activity requests nothing
 * and that an ad left pending while paused shows on the next resume.
 */
package welrazo.randomchat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AdBasesTest {
    /**
     * Empty subclasses give each base a class that Robolectric can build.
     */
    public static class Facebook extends BaseFacebookAdActivity {
    }

    public static class Google extends BaseGoogleAdActivity {
    }

    public static class MoPub extends BaseMoPubAdActivity {
    }

    public static class RewardVideo extends BaseRewardVideoAdActivity {
    }

    /**
     * Looks on the direct superclass, where the bases declare these members. A name that starts
     * with "handle" and comes with no value calls that no-arg method; otherwise the field is read,
     * after first being set when a value is given.
     */
    private static Object member(Object activity, String name, Object... value) throws Exception {
        Class<?> base = activity.getClass().getSuperclass();
        if (value.length == 0 && name.startsWith("handle")) {
            Method method = base.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(activity);
        }
        Field field = base.getDeclaredField(name);
        field.setAccessible(true);
        if (value.length > 0) field.set(activity, value[0]);
        return field.get(activity);
    }

    private static int shown(String tag) {
        // Runs the queued main-looper tasks first, so an ad shown from a posted task is counted.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(tag).size();
    }

    /** The Nth+1 stranger and the 19th message bring an ad; paused, nothing is requested or reset. */
    private static void checkPacing(Class<? extends AppCompatActivity> type, int every, String tag) throws Exception {
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(type).setup();
        AppCompatActivity activity = controller.get();
        type.getMethod("setUpAds").invoke(activity);
        // With every set to 7, calls 1 to 6 show nothing; the seventh call shows one ad and resets
        // the counter to 0.
        for (int i = 1; i < every; i++) member(activity, "handleStrangerCounterAds");
        assertEquals(0, shown(tag));
        member(activity, "handleStrangerCounterAds");
        assertEquals(1, shown(tag));
        assertEquals(0, member(activity, "strangerCounter"));
        // A size of 19 is enough for the conversation ad, which also resets the size.
        member(activity, "singleConversationSize", 19);
        member(activity, "handleConvosizeAds");
        assertEquals(2, shown(tag));
        assertEquals(0, member(activity, "singleConversationSize"));

        controller.pause();
        // While paused neither call shows an ad or resets a counter: the stranger counter moves
        // from every-1 to every and the size stays 19.
        member(activity, "strangerCounter", every - 1);
        member(activity, "singleConversationSize", 19);
        member(activity, "handleStrangerCounterAds");
        member(activity, "handleConvosizeAds");
        assertEquals(2, shown(tag));
        assertEquals(every, member(activity, "strangerCounter"));
        assertEquals(19, member(activity, "singleConversationSize"));

        controller.resume();
        // This ad is requested while resumed but is not yet shown when the pause comes. It is kept
        // as pending and shows on the next resume as the third ad.
        member(activity, "handleConvosizeAds");
        controller.pause();
        assertEquals(2, shown(tag));
        assertTrue((Boolean) member(activity, "isPendingAd"));
        controller.resume();
        assertEquals(3, shown(tag));
        controller.pause().stop().destroy();
    }

    @Test
    public void appLovinEverySeventhStranger() throws Exception {
        checkPacing(ChatActivity.class, 7, "MaxInterstitialAd");
    }

    @Test
    public void facebookEveryThirteenthStranger() throws Exception {
        checkPacing(Facebook.class, 13, "InterstitialAd");
    }

    @Test
    public void googleEverySixthStranger() throws Exception {
        checkPacing(Google.class, 6, "InterstitialAd");
    }

    @Test
    public void moPubEveryEleventhStranger() throws Exception {
        checkPacing(MoPub.class, 11, "MoPubInterstitial");
    }

    @Test
    public void rewardVideoShowsOnceLoadedOrOnResume() {
        ActivityController<RewardVideo> controller = Robolectric.buildActivity(RewardVideo.class).setup();
        RewardVideo activity = controller.get();
        activity.setUpAds();
        // A load while resumed shows at once; a load while paused waits for the next resume.
        activity.mInterstitialAd.loadAd(activity.loadAdConfig);
        assertEquals(1, shown("InterstitialAd"));
        controller.pause();
        activity.mInterstitialAd.loadAd(activity.loadAdConfig);
        assertEquals(1, shown("InterstitialAd"));
        controller.resume();
        assertEquals(2, shown("InterstitialAd"));
    }

    @Test
    public void destroyWithoutSetUpAdsDoesNotFail() {
        // Destroy has to cope with ads that setUpAds never created.
        Robolectric.buildActivity(Facebook.class).setup().destroy();
        Robolectric.buildActivity(MoPub.class).setup().destroy();
        Robolectric.buildActivity(RewardVideo.class).setup().destroy();
    }
}
