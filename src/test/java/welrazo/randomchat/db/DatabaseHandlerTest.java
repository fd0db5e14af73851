/*
 * Checks on the shared helper that rows come back in insert order with their own content, that
 * each status update lands only on its own row, and that clearing empties the table.
 */
package welrazo.randomchat.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    @Test
    public void storesMessagesInOrderAndUpdatesTheRowById() {
        DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // The helper is a singleton, so the table is cleared first to start from zero rows.
        db.deleteAllMessages();
        long text = db.insertMessage(0, "hello", 0, 0);
        long photo = db.insertMessage(1, "/cache/private/a.jpg", 0, 0);
        long incoming = db.insertMessage(0, "hi", 1, 0);

        db.updateMessageReadStatus(text, 2);
        db.updateMediaStatus(photo, 1);

        try (Cursor c = db.selectMessageCursor()) {
            assertEquals(3, c.getCount());
            // Each entry lists id, incoming, read_status and media_status. The text row's read
            // status 2 and the photo's media status 1 come from the updates; every other status
            // stays 0, the media ones by the column default.
            int[][] expected = {{(int) text, 0, 2, 0}, {(int) photo, 0, 0, 1}, {(int) incoming, 1, 0, 0}};
            String[] messages = {"hello", "/cache/private/a.jpg", "hi"};
            for (int i = 0; i < 3; i++) {
                c.moveToPosition(i);
                assertEquals(expected[i][0], c.getLong(c.getColumnIndexOrThrow(DatabaseHandler.KEY_ID)));
                assertEquals(messages[i], c.getString(c.getColumnIndexOrThrow(DatabaseHandler.KEY_MESSAGE)));
                assertEquals(expected[i][1], c.getInt(c.getColumnIndexOrThrow(DatabaseHandler.KEY_INCOMING)));
                assertEquals(expected[i][2], c.getInt(c.getColumnIndexOrThrow(DatabaseHandler.KEY_READ_STATUS)));
                assertEquals(expected[i][3], c.getInt(c.getColumnIndexOrThrow(DatabaseHandler.KEY_MEDIA_STATUS)));
            }
        }
        db.deleteAllMessages();
        try (Cursor c = db.selectMessageCursor()) {
            assertEquals(0, c.getCount());
        }
    }
}
