/*
 * Gives the chat tests a live pairing. ChatActivity is built through its lifecycle, a second
 * socket.io client plays the stranger and looks for a match, and the two sides meet on the server.
 * Socket callbacks arrive on other threads, so waitFor keeps advancing the main looper while it
 * polls a condition. The stranger's received events collect in a list that await takes from, and
 * teardown destroys the activity so that its socket disconnects.
 */
package welrazo.randomchat.view;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.squareup.picasso.PicassoProvider;

import io.socket.client.IO;
import io.socket.client.Socket;
import welrazo.randomchat.R;
import welrazo.randomchat.view.fragments.ConversationFragment;

/** Runs ChatActivity against the stub chat server, with a second socket.io client as the stranger. */
public abstract class AppTestBase {
    protected ActivityController<ChatActivity> controller;
    protected ChatActivity activity;
    protected Stranger stranger;

    protected static class Stranger {
        final Socket socket;
        /**
         * Filled from the socket's threads, so it is synchronized; each entry holds the event name
         * and its first argument.
         */
        final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());

        Stranger() throws Exception {
            socket = IO.socket("https://ranchat.example:4000");
            for (String event : new String[]{"matched", "message", "receipt", "typing", "left"}) {
                // An event with no argument stores an empty object, so await still has a non-null
                // value to return.
                socket.on(event, args -> events.add(new Object[]{event, args.length > 0 ? args[0] : new JSONObject()}));
            }
            socket.connect();
        }

        void find(String age) throws Exception {
            socket.emit("find", new JSONObject().put("match_type", "General").put("profile", new JSONObject().put("age", age)));
        }

        JSONObject await(String event) {
            return waitFor(() -> {
                synchronized (events) {
                    for (Object[] e : events) {
                        if (e[0].equals(event)) {
                            // Removes only the first match, so two awaits for "receipt" get the
                            // first receipt and then the second. Returning at once ends the loop
                            // right after the removal.
                            events.remove(e);
                            return (JSONObject) e[1];
                        }
                    }
                }
                return null;
            });
        }
    }

    /** Lets the main looper and the clock run until the condition holds, for at most 15 s. */
    protected static <T> T waitFor(Callable<T> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                // Moves the Robolectric clock 20 ms and runs what is due, including tasks posted
                // from socket threads; the real sleep below gives the network time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                T value = condition.call();
                // Any non-null value except Boolean.FALSE counts as met, so a condition may return
                // either a found object or a flag.
                if (value != null && !Boolean.FALSE.equals(value)) return value;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
        // Never reached, because fail throws.
        return null;
    }

    /** What Android does at the app's start and Robolectric leaves out: the library's provider, a fresh FileProvider. */
    @Before
    public void startProviders() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The cache is static and outlives each test's application, so it is emptied by
        // reflection.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected JSONObject pair(Intent intent, String strangerAge) throws Exception {
        // setup() runs the activity through resume, which already sends the activity's own find.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        activity = controller.get();
        stranger = new Stranger();
        stranger.find(strangerAge);
        JSONObject matched = stranger.await("matched");
        // Waits until the match has replaced the fragment and the new fragment is resumed, so that
        // views like et_message exist.
        waitFor(() -> fragment() != null && fragment().isResumed());
        return matched;
    }

    protected ConversationFragment fragment() {
        return (ConversationFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    protected void send(String text) {
        ((TextView) activity.findViewById(R.id.et_message)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
    }

    protected int rows() {
        return ((RecyclerView) activity.findViewById(R.id.rv_chat)).getAdapter().getItemCount();
    }

    /** The list's row at that position as it is shown. */
    protected View row(int position) {
        RecyclerView list = activity.findViewById(R.id.rv_chat);
        // Binds a fresh holder directly, so the row can be read without the list laying itself
        // out.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    protected String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void leave() {
        // Full teardown runs onDestroy, which disconnects the activity's socket; a test that has
        // already destroyed it sets controller to null.
        if (controller != null) controller.pause().stop().destroy();
        if (stranger != null) stranger.socket.close();
    }
}
