/*
 * Runs the app under Robolectric as an interactive console session. A daemon thread reads standard
 * input into a queue. The test thread advances the main looper in 50 ms steps, tears down a
 * finished chat screen and resumes home, prints the screen when its text changes, and hands at
 * most one queued line per pass to act. The fields home, chat, shown and toast are shared between
 * run, act and show, and chat being non-null is what marks the chat screen as the one on top.
 */
package welrazo.randomchat.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import welrazo.randomchat.R;

/**
 * Not a test: the host behind the README's start command. It runs the app from MainActivity under
 * Robolectric, does what the person types on standard input and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /**
     * Filled by the reader thread and drained by run on the test thread; the blocking queue makes
     * that hand-off thread-safe.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private ActivityController<MainActivity> home;
    /**
     * Null while the home screen is on top; act and show both pick the top activity by this test.
     */
    private ActivityController<ChatActivity> chat;
    /**
     * Last screen text printed; it starts empty, so the first render, which always begins with "==
     * ", is printed.
     */
    private String shown = "";
    /**
     * Compared by identity, so a new toast is printed even if its text matches the previous one.
     */
    private Toast toast;

    @Test
    public void run() throws Exception {
        // Sets up Picasso's provider before any screen is built, so it exists when the activities
        // first use it.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                // readLine returns null at end of input, which ends the loop.
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
            }
            // End of input and read errors both enqueue /quit, so run leaves its loop instead of
            // polling forever.
            lines.add("/quit");
        });
        // A daemon thread cannot keep the JVM alive while it is blocked in readLine after run has
        // returned.
        reader.setDaemon(true);
        reader.start();
        System.out.println("A line is sent as a message (on the home screen it is your age). "
                + "Words: /watch /start /next /report /back /yes /no /emoji /photo FILE /quit");
        home = Robolectric.buildActivity(MainActivity.class).setup();
        while (!home.get().isFinishing()) {
            // Runs main-looper tasks that fall due in the next 50 ms, such as posted ad callbacks
            // and delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A chat that finished is destroyed in lifecycle order, and home is then restarted and
            // resumed as if it were returned to.
            if (chat != null && chat.get().isFinishing()) {
                chat.pause().stop().destroy();
                chat = null;
                home.restart().resume();
            }
            show();
            // Waits at most 50 ms, so the looper keeps advancing when nothing is typed; null means
            // no input.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if ("/quit".equals(line)) break;
            try {
                if (line != null) act(line, chat != null ? chat.get() : home.get());
            } catch (RuntimeException e) {
                System.out.println("(not on this screen: " + line + ")");
            }
        }
        if (chat != null) chat.pause().stop().destroy();
    }

    private void act(String line, AppCompatActivity top) throws Exception {
        // The limit of 2 splits only at the first space, so "/photo my pic.jpg" keeps "my pic.jpg"
        // whole as words[1].
        String[] words = line.split(" ", 2);
        switch (words[0]) {
            case "/watch": top.findViewById(R.id.btn_watch_video).performClick(); break;
            case "/start":
                top.findViewById(R.id.btn_start_chat).performClick();
                // Under Robolectric the click only records the intent, so home is paused and
                // stopped here and ChatActivity is built from that recorded intent.
                home.pause().stop();
                chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(top).getNextStartedActivity()).setup();
                break;
            case "/next": shadowOf(top).clickMenuItem(R.id.menu_next); break;
            case "/report": shadowOf(top).clickMenuItem(R.id.menu_report); break;
            case "/back": top.onBackPressed(); break;
            // The latest dialog is cast to AlertDialog; with no dialog this throws, and run
            // reports the line as not on this screen.
            case "/yes": case "/no":
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(words[0].equals("/yes")
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "/emoji": top.findViewById(R.id.btn_emoji).performClick(); break;
            case "/photo":
                top.findViewById(R.id.iv_pick_image).performClick();
                ShadowActivity.IntentForResult camera = shadowOf(top).getNextStartedActivityForResult();
                // Null when the app started no activity for a result.
                if (camera == null) break; // refused: the toast says why
                // The app names the Uri the camera must write to; the file's bytes are copied
                // there before the OK result is delivered for the same intent.
                Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream out = top.getContentResolver().openOutputStream(output)) {
                    Files.copy(Paths.get(words[1]), out);
                }
                shadowOf(top).receiveResult(camera.intent, Activity.RESULT_OK, null);
                break;
            // Any other line fills the age field on home, or fills the message field and clicks
            // send in chat.
            default:
                if (chat == null) {
                    ((TextView) top.findViewById(R.id.et_age)).setText(line);
                } else {
                    ((TextView) top.findViewById(R.id.et_message)).setText(line);
                    top.findViewById(R.id.btn_send).performClick();
                }
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void show() {
        AppCompatActivity top = chat != null ? chat.get() : home.get();
        View window = top.getWindow().getDecorView();
        CharSequence subtitle = top.getSupportActionBar().getSubtitle();
        // For example, title "Chat" with no subtitle gives "== Chat".
        StringBuilder screen = new StringBuilder("== " + top.getTitle() + (subtitle != null ? " (" + subtitle + ")" : ""));
        if (chat == null) {
            screen.append("\n").append(text(window, R.id.tv_credits)).append("   age: ").append(text(window, R.id.et_age))
                    .append(top.findViewById(R.id.btn_watch_video).isEnabled() ? "   /watch video" : "");
        }
        // Only the chat screen has this list; on home it is null and the loop is skipped.
        RecyclerView list = top.findViewById(R.id.rv_chat);
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            // Each pass binds every row into a fresh holder of view type 0, reading row text
            // without relying on the list's own layout.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            View action = row.itemView.findViewById(R.id.btn_action);
            boolean photo = row.itemView.findViewById(R.id.iv_photo).getVisibility() == View.VISIBLE;
            // A row whose gravity has the END bit set, such as END|CENTER_VERTICAL, is printed as
            // "you: ".
            screen.append("\n").append((((LinearLayout) row.itemView).getGravity() & Gravity.END) == Gravity.END ? "you: " : "stranger: ")
                    .append(photo ? "[photo]" : text(row.itemView, R.id.tv_message)).append("  ").append(text(row.itemView, R.id.tv_status))
                    .append(action.getVisibility() == View.VISIBLE ? "  [" + text(row.itemView, R.id.btn_action) + "]" : "");
        }
        if (list != null) screen.append("\n  field: ").append(text(window, R.id.et_message));
        // The latest dialog stays reachable after it is dismissed, so isShowing decides whether
        // its message and choices are printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("\n  ").append(text(dialog.getWindow().getDecorView(), android.R.id.message)).append(" /yes /no");
        }
        // Prints only when the text differs from the last print, so an unchanged screen is not
        // repeated every 50 ms.
        if (!screen.toString().equals(shown)) System.out.println(shown = screen.toString());
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
