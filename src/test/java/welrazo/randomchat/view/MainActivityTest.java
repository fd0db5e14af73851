/*
 * Robolectric tests of the home screen's credit rules. A completed rewarded video adds one credit
 * and a skipped one adds none. Starting a chat sends the typed age, and the credit count decides
 * between a Premium and a General match. A Premium match takes its credit only after three seconds
 * of looper time.
 */
package welrazo.randomchat.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import welrazo.randomchat.R;
import welrazo.randomchat.RandomClass;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aCompletedVideoEarnsACreditAndASkippedOneDoesNot() {
        MainActivity main = launch();
        Button watch = main.findViewById(R.id.btn_watch_video);
        // The button is waited on because it becomes enabled only after the posted ready callback
        // has run.
        waitFor(watch::isEnabled);
        watch.performClick();
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.tv_credits).equals("Credits: 1"));
        // Reported directly on the activity after the completed video; the count staying at 1
        // shows a skip earns nothing.
        main.onUnityAdsFinish("rewardedVideo", UnityAds.FinishState.SKIPPED);
        assertEquals(1, RandomClass.mSharedPreference.getCredits());
    }

    @Test
    public void startChatSendsTheAgeAndAPremiumMatchTakesACreditAfterThreeSeconds() throws Exception {
        // Set before launch so the later match is Premium.
        RandomClass.mSharedPreference.setCredits(1);
        MainActivity main = launch();
        ((EditText) main.findViewById(R.id.et_age)).setText("27");
        main.findViewById(R.id.btn_start_chat).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());

        assertEquals("27", pair(chat, "31").getJSONObject("partner_profile").getString("age"));
        assertEquals("Premium", fragment().getArguments().getString("match_type"));
        // Still 1 just after matching; idling three seconds runs the delayed charge, taking it
        // from 1 to 0.
        assertEquals(1, RandomClass.mSharedPreference.getCredits());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, RandomClass.mSharedPreference.getCredits());
    }

    @Test
    public void withoutCreditsTheMatchIsGeneral() throws Exception {
        pair(new Intent(), "31");
        assertEquals("General", fragment().getArguments().getString("match_type"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // No credits are set in this test, and the count is still 0 after three seconds.
        assertEquals(0, RandomClass.mSharedPreference.getCredits());
    }
}
