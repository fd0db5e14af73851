/*
 * Opens a Socket.IO connection when created, registers listeners for six server events and asks
 * the server for a stranger right away. Each listener hands its event to onSocketEvent, which
 * dispatches by name: a match clears stored messages, resets the counters and puts a new
 * ConversationFragment in the content area, and later messages and receipts go to that fragment.
 * The fragment calls back through the interface methods to send messages, typing signals and
 * receipts, or to skip, report or leave. The counters partnerConvoLength and
 * singleConversationSize are updated on both the incoming and outgoing paths. onDestroy cancels
 * the pending typing reset and closes the socket.
 */
package welrazo.randomchat.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import welrazo.randomchat.RandomClass;
import welrazo.randomchat.db.DatabaseHandler;
import welrazo.randomchat.interfaces.SocketHandler;
import welrazo.randomchat.interfaces.UserInteractionHandler;
import welrazo.randomchat.view.fragments.ConversationFragment;

/**
 * Connects to the chat server, pairs the person with strangers and hosts one ConversationFragment
 * per stranger. Every server event is handled on the UI thread, in the order it came.
 */
public class ChatActivity extends BaseAppLovinAdActivity implements SocketHandler, UserInteractionHandler {
    /**
     * Intent extra keys read each time a ConversationFragment is built; both default to false when
     * absent.
     */
    public static final String LIVE_CAM_STATUS = "live_cam_status";
    public static final String DEVELOPER_MODE = "developer_mode";
    private static final String SERVER_URL = "https://ranchat.example:4000";
    private static final String TAG = "ChatActivity";

    private Socket mSocket;
    private ConversationFragment mConversationFragment;
    private final Handler mHandler = new Handler();
    private final Runnable mClearTypingRunnable = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().setSubtitle(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpAds();
        setTitle("Looking for a stranger...");
        try {
            mSocket = IO.socket(SERVER_URL);
        } catch (URISyntaxException e) {
            // Without a socket the activity cannot work, so a malformed URL fails creation at
            // once.
            throw new IllegalStateException(e);
        }
        // Listeners are attached before connect(), so events sent as soon as the connection opens
        // already have a handler.
        listen("token", "matched", "message", "receipt", "typing", "left");
        mSocket.connect();
        findStranger();
    }

    /**
     * Each listener captures its own event name, so one dispatcher can switch on it; only the
     * first payload argument is passed on, or null when there is none.
     */
    private void listen(String... events) {
        for (final String event : events) {
            mSocket.on(event, new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    // Views and fragments may only be touched on the UI thread, and socket
                    // callbacks come from the library's own thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSocketEvent(event, args.length > 0 ? args[0] : null);
                        }
                    });
                }
            });
        }
    }

    private void onSocketEvent(String event, Object data) {
        Log.i(TAG, "event " + event + " " + data);
        // Events still queued when the activity is closing are dropped, so a late match never
        // commits a fragment to a finishing activity.
        if (isFinishing()) return;
        switch (event) {
            case "token":
                RandomClass.mSharedPreference.setAuthToken(((JSONObject) data).optString("token"));
                break;
            case "matched":
                JSONObject match = (JSONObject) data;
                // A new match starts from an empty message store and zeroed counters, so nothing
                // from the previous stranger carries over.
                DatabaseHandler.getInstance(this).deleteAllMessages();
                partnerConvoLength = 0;
                singleConversationSize = 0;
                handleStrangerCounterAds();
                mConversationFragment = ConversationFragment.newInstance(
                        getIntent().getBooleanExtra(LIVE_CAM_STATUS, false),
                        getIntent().getBooleanExtra(DEVELOPER_MODE, false),
                        match.optString("match_type"), match.optString("partner_profile", "{}"));
                // Committing now, even after state is saved, means the message events that follow
                // already find the new fragment in mConversationFragment.
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, mConversationFragment).commitNowAllowingStateLoss();
                break;
            case "message":
                // A received message counts toward both counters, while sendMessage raises only
                // singleConversationSize, so partnerConvoLength counts just the stranger's
                // messages.
                partnerConvoLength++;
                singleConversationSize++;
                handleConvosizeAds();
                mConversationFragment.handleEventMessage(data.toString());
                break;
            case "receipt":
                mConversationFragment.handleEventReceipt(data.toString());
                break;
            case "typing":
                getSupportActionBar().setSubtitle("Stranger is typing...");
                // Removing before posting keeps at most one pending clear; typing events at 0, 1
                // and 2 seconds keep the subtitle until 5 seconds.
                mHandler.removeCallbacks(mClearTypingRunnable);
                mHandler.postDelayed(mClearTypingRunnable, 3000);
                break;
            case "left":
                Toast.makeText(this, "Stranger has left the chat. Looking for a new one...", Toast.LENGTH_SHORT).show();
                // The old fragment stays on screen until the next matched event replaces it.
                findStranger();
                break;
        }
    }

    private void findStranger() {
        JSONObject find = new JSONObject();
        try {
            // Any positive credit balance asks for a Premium match; zero asks for General.
            find.put("match_type", RandomClass.mSharedPreference.getCredits() > 0 ? "Premium" : "General");
            find.put("profile", new JSONObject().put("age", RandomClass.mSharedPreference.getAge()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even when building the JSON failed, in which case the fields not yet added are
        // missing.
        mSocket.emit("find", find);
    }

    @Override
    public void sendMessage(JSONObject message) {
        mSocket.emit("message", message);
        singleConversationSize++;
        handleConvosizeAds();
    }

    @Override
    public void sendTyping() {
        mSocket.emit("typing");
    }

    @Override
    public void sendReadReceipt(String messageId) {
        try {
            mSocket.emit("receipt", new JSONObject().put("messageid", messageId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateTitle(String title) {
        setTitle(title);
    }

    @Override
    public int getPartnerConvoLength() {
        // Counts only messages received from the current stranger since the last match.
        return partnerConvoLength;
    }

    @Override
    public void onPremiumMatch() {
        // Floors at zero: 1 credit becomes 0, and 0 stays 0, so the next findStranger asks for
        // General.
        RandomClass.mSharedPreference.setCredits(Math.max(0, RandomClass.mSharedPreference.getCredits() - 1));
    }

    @Override
    public void onUserNext() {
        // The server is told the current chat ends, then a new match is requested straight away;
        // onReportUser follows the same order.
        mSocket.emit("next");
        findStranger();
    }

    @Override
    public void onReportUser() {
        mSocket.emit("report");
        findStranger();
    }

    @Override
    public void onUserLeaveChat() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Once a match exists the fragment decides what Back does; before the first match Back
        // closes the activity normally.
        if (mConversationFragment != null) {
            mConversationFragment.handleBackPress();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mConversationFragment != null) {
            mConversationFragment.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the pending runnable stops it from touching the action bar after destruction,
        // and off() removes every listener so no further events reach the UI.
        mHandler.removeCallbacks(mClearTypingRunnable);
        mSocket.disconnect();
        mSocket.off();
        super.onDestroy();
    }
}
