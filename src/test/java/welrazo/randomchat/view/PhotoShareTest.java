/*
 * Tests photo sharing in chat against the partner socket supplied by AppTestBase. A photo is
 * refused until the partner has sent three messages. A camera photo is written to the Uri the app
 * asks for, uploaded, and sent to the stranger as type 1, or type 2 in live cam. A failed upload
 * offers a retry button, and reporting the partner's photo makes the stranger receive "left".
 */
package welrazo.randomchat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import welrazo.randomchat.R;
import welrazo.randomchat.RandomClass;

@RunWith(RobolectricTestRunner.class)
public class PhotoShareTest extends AppTestBase {

    /**
     * Emits the given number of plain type 0 messages with ids 0 upward, then waits, since they
     * arrive asynchronously, until the list shows that many rows.
     */
    private void partnerWrites(int messages) throws Exception {
        for (int i = 0; i < messages; i++) {
            stranger.socket.emit("message", new JSONObject().put("text", "hi " + i).put("id", i).put("type", 0));
        }
        waitFor(() -> rows() == messages);
    }

    /** Plays the camera app: writes a real JPEG to the output the app asked for and answers OK. */
    private void takePhoto() throws Exception {
        activity.findViewById(R.id.iv_pick_image).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            // A 640x480 all-black JPEG is enough for the upload to carry a real image.
            ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void aPhotoIsRefusedUntilThePartnerWroteThreeMessages() throws Exception {
        pair(new Intent(), "31");
        // Two messages, one short of the three required.
        partnerWrites(2);
        activity.findViewById(R.id.iv_pick_image).performClick();
        assertEquals("It is too early to share picture. Let your chat partner be comfortable with you",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aCameraPhotoIsUploadedAndTheStrangerGetsIt() throws Exception {
        pair(new Intent(), "31");
        // With rows 0 to 2 taken by the partner's messages, the photo becomes row 3.
        partnerWrites(3);
        takePhoto();
        JSONObject message = stranger.await("message");
        assertEquals(1, message.getInt("type"));
        waitFor(() -> text(row(3), R.id.tv_status).equals("Sent"));
        Request request = new Request.Builder().url("https://ranchat.example:4000/uploads/" + message.getString("text")).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            byte[] jpeg = response.body().bytes();
            assertEquals(200, response.code());
            // Checks that the downloaded file begins with the JPEG start-of-image marker, FF D8.
            assertEquals(0xFF, jpeg[0] & 0xFF);
            assertEquals(0xD8, jpeg[1] & 0xFF);
        }
    }

    @Test
    public void aFailedUploadIsRetriedAndALiveCamPhotoGoesAsType2() throws Exception {
        pair(new Intent().putExtra(ChatActivity.LIVE_CAM_STATUS, true), "31");
        partnerWrites(3);
        // The issued token is kept so it can be restored before the retry.
        String token = waitFor(() -> RandomClass.mSharedPreference.getAuthToken());
        // A token that was not issued makes the upload fail, which shows "Failed" and the retry
        // button.
        RandomClass.mSharedPreference.setAuthToken("not-issued");
        takePhoto();
        waitFor(() -> text(row(3), R.id.tv_status).equals("Failed"));
        RandomClass.mSharedPreference.setAuthToken(token);
        View retry = row(3).findViewById(R.id.btn_action);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        // Live cam was set on the intent, so the retried photo is sent as type 2.
        assertEquals(2, stranger.await("message").getInt("type"));
        waitFor(() -> text(row(3), R.id.tv_status).equals("Sent"));
    }

    @Test
    public void reportingThePartnersPhotoReportsTheStranger() throws Exception {
        pair(new Intent(), "31");
        stranger.socket.emit("message", new JSONObject().put("text", "photo.jpg").put("id", 9).put("type", 1));
        waitFor(() -> rows() == 1);
        View report = row(0).findViewById(R.id.btn_action);
        // On a photo from the partner, the action button is labelled Report.
        assertEquals("Report", ((android.widget.Button) report).getText().toString());
        report.performClick();
        stranger.await("left");
    }
}
