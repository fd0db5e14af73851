/*
 * Runs end-to-end chat scenarios against the server with a scripted stranger. They cover pairing
 * and the title, sending and receiving texts with their receipts, throttling and showing typing,
 * moving on by next or report, ad pacing by strangers and by messages, and leaving by back.
 */
package welrazo.randomchat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import welrazo.randomchat.R;
import welrazo.randomchat.view.fragments.ConversationFragment;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends AppTestBase {

    @Test
    public void pairsWithAStrangerAndShowsTheirAge() throws Exception {
        pair(new Intent(), "31");
        // There are two spaces between the label and the age; with an empty age the title is just
        // "Stranger".
        assertEquals("Stranger  31", activity.getTitle().toString());
        assertEquals(0, rows());
        // A greeting is filled into the field after the match.
        waitFor(() -> ((TextView) activity.findViewById(R.id.et_message)).length() > 0);
    }

    @Test
    public void sendsTextsAndShowsTheirReceipts() throws Exception {
        pair(new Intent(), "31");
        // An empty text sends nothing: the stranger's first message is "hello" and only one row
        // appears.
        send("");
        send("hello");
        JSONObject message = stranger.await("message");
        assertEquals("hello", message.getString("text"));
        assertEquals(1, rows());
        waitFor(() -> text(row(0), R.id.tv_status).equals("Sent"));
        // Sending the received id back as a receipt turns the status from "Sent" to "Read".
        stranger.socket.emit("receipt", new JSONObject().put("messageid", message.get("id")));
        waitFor(() -> text(row(0), R.id.tv_status).equals("Read"));
    }

    @Test
    public void receivesTextsAndSendsAReadReceipt() throws Exception {
        pair(new Intent(), "31");
        stranger.socket.emit("message", new JSONObject().put("text", "hi there").put("id", 41).put("type", 0));
        waitFor(() -> rows() == 1);
        assertEquals("hi there", text(row(0), R.id.tv_message));
        // The receiver sends back two receipts, first of type "sent" and then "delivery", the
        // second carrying id 41.
        assertEquals("sent", stranger.await("receipt").getString("type"));
        JSONObject read = stranger.await("receipt");
        assertEquals("delivery", read.getString("type"));
        assertEquals(41, read.getInt("messageid"));
        assertEquals(1, activity.getPartnerConvoLength());
    }

    @Test
    public void typingIsSentAtMostOnceInTwoSecondsAndShown() throws Exception {
        pair(new Intent(), "31");
        stranger.await("typing"); // the greeting that is filled in
        TextView field = activity.findViewById(R.id.et_message);
        // Three edits come at one instant; after 2.1 s exactly one typing event has arrived, and
        // half a second later no more have.
        field.setText("a");
        field.setText("ab");
        field.setText("abc");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        stranger.await("typing");
        Thread.sleep(500);
        assertTrue(stranger.events.isEmpty());

        stranger.socket.emit("typing");
        waitFor(() -> "Stranger is typing...".equals(activity.getSupportActionBar().getSubtitle()));
    }

    @Test
    public void nextAndReportFindANewStrangerAndCountTowardTheInterstitial() throws Exception {
        pair(new Intent(), "31");
        ConversationFragment first = fragment();
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        confirmDialog();
        stranger.await("left");
        // Set so that the next match is the seventh, which brings the interstitial and resets the
        // counter to 0.
        activity.strangerCounter = 6; // the 7th stranger brings an interstitial
        stranger.find("");
        waitFor(() -> fragment() != first);
        assertEquals("Stranger", activity.getTitle().toString());
        assertEquals(0, activity.strangerCounter);
        waitFor(() -> ShadowLog.getLogsForTag("MaxInterstitialAd").size() == 1);

        ConversationFragment second = fragment();
        shadowOf(activity).clickMenuItem(R.id.menu_report);
        stranger.await("left");
        stranger.find("31");
        waitFor(() -> fragment() != second);
        // Report goes ahead without a confirm dialog, and the match that follows moves the counter
        // from 0 to 1.
        assertEquals(1, activity.strangerCounter);
    }

    @Test
    public void theNineteenthMessageRequestsAnInterstitial() throws Exception {
        pair(new Intent(), "31");
        // The match zeroed the size, so 18 own messages leave it at 18 with no ad; the stranger's
        // message makes 19.
        for (int i = 0; i < 18; i++) send("message " + i);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowLog.getLogsForTag("MaxInterstitialAd").size());
        stranger.socket.emit("message", new JSONObject().put("text", "hi").put("id", 1).put("type", 0));
        waitFor(() -> ShadowLog.getLogsForTag("MaxInterstitialAd").size() == 1);
        assertEquals(0, activity.singleConversationSize);
    }

    @Test
    public void backAsksThenLeavesTheChat() throws Exception {
        pair(new Intent(), "31");
        activity.onBackPressed();
        confirmDialog();
        assertTrue(activity.isFinishing());
        // Destroyed here so the activity's socket disconnects and the stranger sees "left";
        // setting controller to null keeps leave() from destroying it twice.
        controller.pause().stop().destroy();
        controller = null;
        stranger.await("left");
    }
}
