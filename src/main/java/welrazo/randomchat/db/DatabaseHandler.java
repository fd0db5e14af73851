/*
 * Keeps the current conversation's messages in one SQLite table behind a single shared helper.
 * Rows are inserted with a type, content, direction and read status, and media status starts at 0
 * from the column default. Reads return every row in id order, and each status update touches one
 * row by its id. The whole table is wiped when a new partner is matched.
 */
package welrazo.randomchat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The messages of the current conversation. type: 0 text, 1 photo, 2 live-cam photo; message: the
 * text, the partner's file name or the own photo's path; read_status: 0 none, 1 sent, 2 delivered;
 * media_status: 0 uploading, 1 failed, 2 done.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    public static final String TABLE_MESSAGES = "messages";
    public static final String KEY_ID = "_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_INCOMING = "incoming";
    public static final String KEY_READ_STATUS = "read_status";
    public static final String KEY_MEDIA_STATUS = "media_status";

    private static DatabaseHandler sInstance;

    /**
     * Synchronized so two threads cannot each build a helper; the application context keeps the
     * helper from holding on to an activity.
     */
    public static synchronized DatabaseHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHandler(context.getApplicationContext());
        }
        return sInstance;
    }

    private DatabaseHandler(Context context) {
        super(context, "randomchat.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising even after deleteAllMessages, so an old id never names a
        // new row. media_status defaults to 0 because insertMessage never sets it.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TYPE + " INTEGER, " + KEY_MESSAGE + " TEXT, " + KEY_INCOMING + " INTEGER, "
                + KEY_READ_STATUS + " INTEGER, " + KEY_MEDIA_STATUS + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertMessage(int type, String message, int incoming, int readStatus) {
        ContentValues values = new ContentValues();
        values.put(KEY_TYPE, type);
        values.put(KEY_MESSAGE, message);
        values.put(KEY_INCOMING, incoming);
        values.put(KEY_READ_STATUS, readStatus);
        // Returns the new row's id, or -1 if the insert failed.
        return getWritableDatabase().insert(TABLE_MESSAGES, null, values);
    }

    public Cursor selectMessageCursor() {
        // Ordered by _id, which follows insertion order, so the list shows messages oldest first.
        return getReadableDatabase().query(TABLE_MESSAGES, null, null, null, null, null, KEY_ID);
    }

    public void updateMessageReadStatus(long id, int status) {
        update(id, KEY_READ_STATUS, status);
    }

    public void updateMediaStatus(long id, int status) {
        update(id, KEY_MEDIA_STATUS, status);
    }

    private void update(long id, String column, int status) {
        ContentValues values = new ContentValues();
        values.put(column, status);
        getWritableDatabase().update(TABLE_MESSAGES, values, KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }

    public void deleteAllMessages() {
        getWritableDatabase().delete(TABLE_MESSAGES, null, null);
    }
}
