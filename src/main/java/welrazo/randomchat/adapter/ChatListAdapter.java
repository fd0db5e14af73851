/*
 * Binds each row of the message cursor to a chat bubble, with the partner's rows at the start and
 * the person's own at the end. A row's type, incoming flag and two status columns decide whether
 * text or a photo shows, what the status line reads, and whether the action button offers a retry
 * for a failed own upload or a report for a partner's photo. Taps go back through the listener
 * with the row's id. The adapter owns the cursor it holds and closes it once a new one replaces
 * it.
 */
package welrazo.randomchat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;

import welrazo.randomchat.R;
import welrazo.randomchat.db.DatabaseHandler;

/**
 * Lists the conversation's messages from the DatabaseHandler cursor: the person's own at the end,
 * the partner's at the start. Own photos show from their file, the partner's from the server.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

    private static final String UPLOADS_URL = "https://ranchat.example:4000/uploads/";
    /**
     * Indexed by read_status: 1 reads "Sent", 2 reads "Read" and 0 shows nothing.
     */
    private static final String[] READ_STATUS = {"", "Sent", "Read"};
    /**
     * Indexed by media_status for own photos that are not yet uploaded: 0 reads "Uploading" and 1
     * reads "Failed". Status 2 never indexes this array, because such rows count as uploaded.
     */
    private static final String[] MEDIA_STATUS = {"Uploading", "Failed"};

    private final Context mContext;
    private final OnChatListAdapterInteractionListener mListener;
    private Cursor mCursor;

    public interface OnChatListAdapterInteractionListener {
        void onRetryUpload(String filePath, long id, int type);
        void onReportImage(long messageId);
    }

    public ChatListAdapter(Context context, Cursor cursor, OnChatListAdapterInteractionListener listener) {
        mContext = context;
        mCursor = cursor;
        mListener = listener;
    }

    /**
     * Passing the same cursor returns at once, so it is not closed while still shown, and a null
     * cursor leaves the list empty. The old cursor is closed only after the list has been told to
     * rebind from the new one.
     */
    public void changeCursor(Cursor cursor) {
        if (cursor == mCursor) return;
        Cursor old = mCursor;
        mCursor = cursor;
        notifyDataSetChanged();
        if (old != null) old.close();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        mCursor.moveToPosition(position);
        final long id = mCursor.getLong(mCursor.getColumnIndexOrThrow(DatabaseHandler.KEY_ID));
        final int type = mCursor.getInt(mCursor.getColumnIndexOrThrow(DatabaseHandler.KEY_TYPE));
        final String message = mCursor.getString(mCursor.getColumnIndexOrThrow(DatabaseHandler.KEY_MESSAGE));
        final boolean incoming = mCursor.getInt(mCursor.getColumnIndexOrThrow(DatabaseHandler.KEY_INCOMING)) == 1;
        int readStatus = mCursor.getInt(mCursor.getColumnIndexOrThrow(DatabaseHandler.KEY_READ_STATUS));
        int mediaStatus = mCursor.getInt(mCursor.getColumnIndexOrThrow(DatabaseHandler.KEY_MEDIA_STATUS));
        // Types 1 and 2 are both photos; for them the message column holds a file name or a path,
        // not text.
        boolean photo = type != 0;

        ((LinearLayout) holder.itemView).setGravity(incoming ? Gravity.START : Gravity.END);
        holder.mTvMessage.setVisibility(photo ? View.GONE : View.VISIBLE);
        holder.mTvMessage.setText(message);
        holder.mIvPhoto.setVisibility(photo ? View.VISIBLE : View.GONE);
        if (photo) {
            if (incoming) {
                Picasso.get().load(UPLOADS_URL + message).into(holder.mIvPhoto);
            } else {
                Picasso.get().load(new File(message)).into(holder.mIvPhoto);
            }
        }
        // Only own photos wait on an upload. For example, an own photo with media_status 1 gives
        // uploaded false, so the status reads "Failed" and the button reads "Retry".
        boolean uploaded = !photo || incoming || mediaStatus == 2;
        holder.mTvStatus.setText(incoming ? "" : uploaded ? READ_STATUS[readStatus] : MEDIA_STATUS[mediaStatus]);

        boolean failed = !uploaded && mediaStatus == 1;
        // Reads as failed || (photo && incoming), so incoming texts and own rows that went through
        // hide the button.
        holder.mBtnAction.setVisibility(failed || photo && incoming ? View.VISIBLE : View.GONE);
        holder.mBtnAction.setText(failed ? R.string.retry : R.string.report);
        // The listener is set again on every bind because holders are reused for other rows; the
        // id and path it captures belong to this row.
        holder.mBtnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (incoming) {
                    mListener.onReportImage(id);
                } else {
                    mListener.onRetryUpload(message, id, type);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTvMessage;
        final ImageView mIvPhoto;
        final TextView mTvStatus;
        final Button mBtnAction;

        ViewHolder(View itemView) {
            super(itemView);
            mTvMessage = itemView.findViewById(R.id.tv_message);
            mIvPhoto = itemView.findViewById(R.id.iv_photo);
            mTvStatus = itemView.findViewById(R.id.tv_status);
            mBtnAction = itemView.findViewById(R.id.btn_action);
        }
    }
}
