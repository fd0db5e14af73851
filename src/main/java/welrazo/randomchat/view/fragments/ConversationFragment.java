/*
 * Shows one anonymous chat with a matched partner, keeping every message as a row in the local
 * database behind DatabaseHandler and redrawing the list by swapping in a fresh cursor after each
 * insert or status change. Outgoing text and uploaded images go out through the host activity's
 * SocketHandler. Incoming messages and receipts come in through the public handleEvent methods.
 * Camera photos are written to a cache file, compressed and posted as multipart on an AsyncTask,
 * and the file name in the server's reply is then sent over the socket. The host must implement
 * UserInteractionHandler and SocketHandler, which onAttach stores before onViewCreated uses them.
 */
package welrazo.randomchat.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import welrazo.randomchat.R;
import welrazo.randomchat.RandomClass;
import welrazo.randomchat.adapter.ChatListAdapter;
import welrazo.randomchat.db.DatabaseHandler;
import welrazo.randomchat.interfaces.SocketHandler;
import welrazo.randomchat.interfaces.UserInteractionHandler;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationFragment extends Fragment implements ChatListAdapter.OnChatListAdapterInteractionListener {

    private static final String TAG = "ConversationFragment";
    /**
     * Compared case-insensitively with the match_type argument; only a premium match schedules
     * mCreditDeductionRunnable.
     */
    private static final  String MATCH_TYPE_PREMIUM = "Premium"; // for premium users
    private static final  String MATCH_TYPE_GENERAL = "General"; // for free users

    private ChatListAdapter mChatListAdapter;
    private RecyclerView mRvChats;
    private Cursor mCursor;
    private Handler mHandler;
    private UserInteractionHandler mListener;
    private ImageView mIvPickImage;
    private Button mBtnSend;
    private EmojiEditText mEtMessage;
    private String currentPhotoPath;
    private ImageButton mBtnEmoji;
    private EmojiPopup emojiPopup;
    /**
     * Throttle flag for typing notices: false while a typing runnable is pending, set back to true
     * when that runnable runs.
     */
    private boolean isReady = true;
    private static final String LIVE_CAM_PARAM = "live_cam_status";
    private static final String DEVELOPER_MODE_PARAM = "developer_mode";
    private static final String MATCH_TYPE = "match_type";
    private static final String PARTNER_PROFILE = "partner_profile";
    private JSONObject partnerProfile;
    private boolean liveCameraStatus;
    private boolean isDeveloperMode;
    private String matchType;

    SocketHandler mSocketHandler;

    /**
     * Packs the four values into the arguments Bundle so they survive fragment re-creation;
     * partnerProfile is a JSON string that onCreate parses back into an object.
     */
    public static  ConversationFragment newInstance(boolean liveCamStatus, boolean isDeveloperMode, String matchType, String partnerProfile){
        ConversationFragment conversationFragment = new ConversationFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(LIVE_CAM_PARAM, liveCamStatus);
        bundle.putBoolean(DEVELOPER_MODE_PARAM, isDeveloperMode);
        bundle.putString(MATCH_TYPE, matchType);
        bundle.putString(PARTNER_PROFILE, partnerProfile);
        conversationFragment.setArguments(bundle);
        return  conversationFragment;
    }

    public ConversationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no arguments were set, the flags stay false and matchType and partnerProfile stay
        // null.
        if(getArguments() != null){
            liveCameraStatus = getArguments().getBoolean(LIVE_CAM_PARAM);
            isDeveloperMode = getArguments().getBoolean(DEVELOPER_MODE_PARAM);
            matchType = getArguments().getString(MATCH_TYPE);
            try {
                // A malformed profile string is only logged, leaving partnerProfile null.
                partnerProfile = new JSONObject(getArguments().getString(PARTNER_PROFILE));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code for the camera capture started in callPickImage.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 301;
    private static final int EASY_IMAGE = 202;
    private static final int PICK_IMAGE = 201;
    /**
     * Set to true once a capture is launched and passed to newImageUpload, where it helps decide
     * between message types 1 and 2.
     */
    private boolean isCamera = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_conversation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String title = "Stranger";
        // The title gets the partner's age appended, for example "Stranger  25" with two spaces;
        // if the profile has no integer "age", the title stays "Stranger".
        try {
            title = "Stranger" + "  " + partnerProfile.getInt("age");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // mListener was set in onAttach, which runs before the view is created.
        mListener.updateTitle(title);
        mEtMessage = view.findViewById(R.id.et_message);
        // Together with the callback below, this blocks long-press selection and the copy/paste
        // bar on the message field.
        mEtMessage.setLongClickable(false);
        // Disable the text selection action mode (copy/paste) on the message field
        mEtMessage.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        mBtnSend = view.findViewById(R.id.btn_send);

        mIvPickImage = view.findViewById(R.id.iv_pick_image);

        mIvPickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() == null) return;
                // Photo sharing is allowed only once getPartnerConvoLength() reaches 3 or more. At
                // 0, 1 or 2 the user gets a toast instead.
                if(((UserInteractionHandler) getActivity()).getPartnerConvoLength() > 2){
                    callPickImage();
                }else{
                    Toast.makeText(getActivity(), "It is too early to share picture. Let your chat partner be comfortable with you", Toast.LENGTH_SHORT).show();
                }

            }
        });


        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(mEtMessage.getText() == null)return;

                // Rejects an empty field and any text whose first character is a newline. For
                // example, "\nhi" is dropped, while "hi\n" is sent.
                if( mEtMessage.getText().toString().equals("") || mEtMessage.getText().toString().indexOf("\n") == 0){
                    return;
                }
                String message = mEtMessage.getText().toString();
                JSONObject jsonObject = new JSONObject();
                try {
                    // The row is inserted first so that its database id can go out with the socket
                    // message, and receipts for that id can later update the row's status.
                    long id = DatabaseHandler.getInstance(getActivity()).insertMessage(0, message, 0, 0);
                    Log.i(TAG, "return id is :" + id);
                    jsonObject.put("text", message);
                    jsonObject.put("id", id);
                    jsonObject.put("type", 0); // text message type is 0
                    mSocketHandler.sendMessage(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Re-querying and calling changeCursor is how the new row reaches the adapter; no
                // item-level notify is used.
                mCursor = DatabaseHandler.getInstance(getActivity()).selectMessageCursor();
                mChatListAdapter.changeCursor(mCursor);
                try {
                    // With an empty cursor the target position would be -1; the catch keeps an
                    // IllegalArgumentException from the scroll inside this handler.
                    mRvChats.smoothScrollToPosition(mCursor.getCount() - 1);
                }catch (IllegalArgumentException ex){
                    ex.printStackTrace();
                }
                // Clearing the field also fires onTextChanged, which shows the image button again.
                mEtMessage.setText("");
            }
        });
        mHandler = new Handler();
        if(matchType != null) {
            // The activity's onPremiumMatch runs 3 seconds after the view is created, unless
            // onDestroy removes the callback first.
            if (matchType.equalsIgnoreCase(MATCH_TYPE_PREMIUM)) { // premium match: notify the activity after a delay
                mHandler.postDelayed(mCreditDeductionRunnable, 3000);
            }
        }
        mEtMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first change posts one typing notice 2000 ms later, and changes made before
                // it runs post nothing more. Steady typing therefore sends at most one notice
                // every 2 seconds.
                if(isReady) {
                    isReady = false;
                    mHandler.postDelayed(mTypingStateRunnable, 2000);
                }
                // The image button and the send button compete for space: the image button is
                // shown only while the field is empty.
                if(s.toString().length() > 0){
                    mIvPickImage.setVisibility(View.GONE);
                }else{
                    mIvPickImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mRvChats = view.findViewById(R.id.rv_chat);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps the newest messages at the bottom and in view when the list
        // is shorter than the screen.
        linearLayoutManager.setStackFromEnd(true);
        mRvChats.setLayoutManager(linearLayoutManager);
        mRvChats.setItemAnimator(new DefaultItemAnimator());
        mCursor = DatabaseHandler.getInstance(getActivity()).selectMessageCursor();
        mChatListAdapter = new ChatListAdapter(getActivity(),mCursor, this);
        mRvChats.setAdapter(mChatListAdapter);
        // The adapter already received this cursor in its constructor, so this second call passes
        // the same cursor again.
        mChatListAdapter.changeCursor(mCursor);

        // The popup is anchored to the fragment's root view and types into mEtMessage; the emoji
        // button toggles it, and tapping the field closes it.
        emojiPopup = EmojiPopup.Builder.fromRootView(view).build(mEtMessage);
        mBtnEmoji = view.findViewById(R.id.btn_emoji);
        mBtnEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiPopup.toggle();
            }
        });
        mEtMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiPopup.dismiss();
            }
        });
        // Posted instead of run inline, so the focus, prefill and keyboard request happen after
        // the current pass of the main message queue.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Random r = new Random();
                // nextInt's bound is the array length, 11, so position is one of 0 to 10.
                int position = r.nextInt(DEFAULT_MESSAGES.length);
                mEtMessage.requestFocus();
                mEtMessage.setText(DEFAULT_MESSAGES[position]);
                // Places the cursor after the greeting so the user can keep typing. This prefill
                // also triggers the first typing notice through the TextWatcher.
                mEtMessage.setSelection(DEFAULT_MESSAGES[position].length());
                showSoftInput(mEtMessage);
            }
        });
    }

    /**
     * Despite its name, this opens the camera rather than a gallery. The camera writes straight
     * into a new cache file, and the result comes back through handleActivityResult.
     */
    private void callPickImage(){
            Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app gets a content URI from the FileProvider authority, not a file
                // path; the authority string must match the provider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(getContext(),
                        "welrazo.randomchat.fileprovider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Set only after the file exists, so a failed createImageFile leaves isCamera
                // unchanged and starts no activity.
                isCamera = true;
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        }

    }

    /**
     * Creates a uniquely named temp*.jpg in the "private" folder under the cache directory,
     * creating the folder first if needed. It records the path in currentPhotoPath, which
     * handleActivityResult later reads.
     */
    private File createImageFile() throws IOException {
        File file = new File(getContext().getCacheDir(), "private");
        if(!file.exists()){
            file.mkdirs();
        }
        // Create an image file name

        File image = File.createTempFile("temp",".jpg", file);

        // Keep the path for uploading once the capture returns
        currentPhotoPath = image.getAbsolutePath();
        Log.i(TAG, "absolute " + currentPhotoPath);
        return image;
    }
    private void showSoftInput(View view) {
        // Returns without requesting the keyboard if the fragment is detached or the activity is
        // finishing.
        if(getActivity() == null || getActivity().isFinishing()) return;
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.chat_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // "Next" goes through a confirmation dialog; "Report" goes straight to the listener.
        // Either way the item is then passed on to super.
        switch (item.getItemId()){
            case R.id.menu_next:
                handleNextPress();
                break;
            case R.id.menu_report:
                mListener.onReportUser();
                break;
        }
        return super.onOptionsItemSelected(item);
}

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is cast to SocketHandler without a type check, while UserInteractionHandler
        // is checked, and a host that lacks it makes attachment fail with a RuntimeException.
        mSocketHandler = (SocketHandler) getActivity();
        if(context instanceof UserInteractionHandler) {
            mListener = (UserInteractionHandler) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement UserInteractionHandler");
        }
    }
    /**
     * Checks both the activity and isAdded so that a callback running after the fragment leaves
     * does not reach a dead host.
     */
    Runnable mCreditDeductionRunnable = new Runnable() {
        @Override
        public void run() {
            if(getActivity() == null || getActivity().isFinishing()) return;
            if(!isAdded()) return;
            ((UserInteractionHandler)getActivity()).onPremiumMatch();
        }
    };
    /**
     * Re-opens the throttle before sending, so the next text change can schedule another notice.
     */
    Runnable mTypingStateRunnable = new Runnable() {
        @Override
        public void run() {
            isReady = true;
            mSocketHandler.sendTyping();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(emojiPopup != null){
            emojiPopup.dismiss();
        }
        // Removes the pending premium callback so onPremiumMatch does not fire after the fragment
        // is destroyed. The typing runnable is not removed here.
        if(mCreditDeductionRunnable != null)mHandler.removeCallbacks(mCreditDeductionRunnable);
    }

    /**
     * True when there is no result intent or it carries neither a data URI nor clip data.
     */
    private  static boolean isPhoto(Intent intent) {
        return intent == null || intent.getData() == null && intent.getClipData() == null;
    }
    /**
     * Public with the onActivityResult signature so the host can forward results to it. On
     * RESULT_OK it uploads the file at currentPhotoPath, whatever the request code, and logs any
     * exception, including one from a null path.
     */
    public void handleActivityResult(int reqCode, int resultCode, Intent intent){
        Log.i(TAG, "onActivityResult()>> called "+reqCode);
       if(resultCode == Activity.RESULT_OK){
           try {
               newImageUpload(new File(currentPhotoPath), isCamera);
           }catch (Exception ex){
               ex.printStackTrace();
           }
       }
    }

    /**
     * Takes the raw socket payload with "text", "type" and "id". The database insert and list
     * refresh are posted to the UI thread, and the read receipt is sent from the calling thread.
     */
    public void handleEventMessage(String message){
        try {
            JSONObject jsonObject = new JSONObject(message);
            Log.i(TAG,  "message" + jsonObject.getString("text"));
            String msg = jsonObject.getString("text");
            int type = jsonObject.getInt("type");
            if(getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null) {
                            // Stores the incoming message with 1 as the third argument, where the
                            // send path uses 0. The type comes from the payload (0 text, 1 or 2
                            // image).
                            DatabaseHandler.getInstance(getActivity()).insertMessage(type, msg, 1, 0);
                            mCursor = DatabaseHandler.getInstance(getActivity()).selectMessageCursor();

                            mChatListAdapter.changeCursor(mCursor);
                            try {
                                mRvChats.smoothScrollToPosition(mCursor.getCount() - 1);
                            }catch (IllegalArgumentException ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
            // The receipt is sent even when the activity is finishing and the message was not
            // stored.
            if(mSocketHandler != null)
            mSocketHandler.sendReadReceipt(jsonObject.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void handleEventReceipt(String receipt){
        try {
            JSONObject jsonObject = new JSONObject(receipt);
            int messageId = jsonObject.getInt("messageid");
            String type = jsonObject.getString("type");
            // Maps the receipt type to a status: "sent" gives 1, "delivery" gives 2, and any other
            // value gives 0.
            int status = 0;
            if(type.equals("sent")){
                status = 1;
            }else if(type.equals("delivery")){
                status = 2;
            }
            // The database update runs on the calling thread; only the cursor swap is posted to
            // the UI thread.
            DatabaseHandler.getInstance(getActivity()).updateMessageReadStatus(messageId, status);
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCursor = DatabaseHandler.getInstance(getActivity()).selectMessageCursor();
                        mChatListAdapter.changeCursor(mCursor);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before leaving. On "yes" the host's onUserLeaveChat runs. Any exception from building
     * or showing the dialog, such as a detached fragment, is only logged.
     */
    public void handleBackPress(){
        try {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Leave?")
                    .setMessage("Are you sure you want Leave chat?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            if(getActivity() != null) {
                                ((UserInteractionHandler) getActivity()).onUserLeaveChat();
                                dialog.dismiss();
                            }
                        }

                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public void handleNextPress() {
        // Hides the keyboard first so it does not stay open behind the confirmation dialog.
        hideSoftInput();
        new AlertDialog.Builder(getActivity())
                .setTitle("Next Stranger?")
                .setMessage("Are you sure you want Leave this chat & connect to new stranger?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {

                        // onUserNext is skipped if the activity is gone or finishing, but the
                        // dialog is still dismissed.
                        if(getActivity() != null && !getActivity().isFinishing()) {
                            ((UserInteractionHandler) getActivity()).onUserNext();
                        }
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }
    private void hideSoftInput() {
        // Uses the focused view's window token; if nothing has focus, nothing is hidden.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Greeting pool for the random prefill in onViewCreated; its 11 entries set the bound passed
     * to nextInt.
     */
    private static final String DEFAULT_MESSAGES[] =
            {"Hii \uD83D\uDE42","How are you? \uD83D\uDE42" ,"Hey! What's up?", "Hello", "Hii stranger", "Hey ya!", "Want to chat?", "Who's there?", "Hello there", "Hiii \uD83D\uDE42", "Heyyy \uD83D\uDE42"};

    /**
     * Called from the adapter for a failed image. It resets the media status to 0 before
     * re-uploading the same file with the original id and type, and passes false so the list does
     * not jump to the end.
     */
    @Override
    public void onRetryUpload(String filePath, long id, int type) {

        DatabaseHandler.getInstance(getActivity()).updateMediaStatus(id,0);
        Log.i(TAG, "retrying  "+ id);
        new ImageUploadTask(new File(filePath), id, type, false).execute();
    }
    @Override
    public void onReportImage(long messageId) {
        // The message id is not used; reporting an image reports the whole user.
        mListener.onReportUser();
    }

    /**
     * Each task uploads one image for one existing database row. The constructor runs on the
     * caller's thread and refreshes the list so the row shows right away; doInBackground
     * compresses, uploads and then announces the image; onPostExecute redraws the list with the
     * final status.
     */
    private class ImageUploadTask extends AsyncTask<Uri, Void, Void>{
        File mImageFile;
        long messageId = 0;
        int mType;
        public ImageUploadTask(File file, long id, int type, boolean scrollToLast) {
            mImageFile = file;
            messageId = id;
            mType = type;
            mCursor = DatabaseHandler.getInstance(getActivity()).selectMessageCursor();
            mChatListAdapter.changeCursor(mCursor);
            if(scrollToLast)mRvChats.smoothScrollToPosition(mCursor.getCount()-1);
        }

        @Override
        protected Void doInBackground(Uri... uris) {
            try {
                // Compression at quality 50 happens before the upload, so the retry path
                // recompresses the original file each time.
                File compressedFile = new Compressor(getActivity()).setQuality(50).compressToFile(mImageFile);
                String response =  request(compressedFile, messageId);
                // Status 2 is written as soon as the HTTP call succeeds. It is overwritten with 1
                // below if the reply is not the expected JSON.
                DatabaseHandler.getInstance(getActivity()).updateMediaStatus(messageId,2); // Upload OK.
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The socket message carries the server's "messageid" and "filename", not the
                    // local path that is stored in the row.
                    long id  = jsonObject.getInt("messageid");
                    Log.i(TAG, "upload response it is " + id);
                    String fileName = jsonObject.getString("filename");
                    JSONObject newJSONObject = new JSONObject();
                    try {
                        newJSONObject.put("text", fileName);
                        newJSONObject.put("id", id);
                        newJSONObject.put("type", mType);

                        mSocketHandler.sendMessage(newJSONObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DatabaseHandler.getInstance(getActivity()).updateMediaStatus(messageId,1); // Upload failed
                }

            }catch (IOException ex){
                ex.printStackTrace();
                // A non-2xx reply reaches this catch through the IOException thrown by request(),
                // marking the row as failed so the retry path can be offered.
                DatabaseHandler.getInstance(getActivity()).updateMediaStatus(messageId,1); // Upload failed
            }catch (Exception ex){
                ex.printStackTrace();
                DatabaseHandler.getInstance(getActivity()).updateMediaStatus(messageId,1); // Upload failed
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);
            try {
                mCursor = DatabaseHandler.getInstance(getActivity()).selectMessageCursor();
                mChatListAdapter.changeCursor(mCursor);
            }catch (IllegalArgumentException ex){
                ex.printStackTrace();
            }
        }
    }

    private static final String imageUploadUrl  = "https://ranchat.example:4000/api/post/add";
    /**
     * Chooses the message type and stores a placeholder row whose text is the local file path,
     * then starts the upload. For example, with live camera on and a camera capture the type is 2;
     * otherwise it is 1; developer mode forces 2 in all cases.
     */
    private void newImageUpload(File file, boolean isCamera) {
        int type = 1;
        if(liveCameraStatus && isCamera){
            type = 2; // 2 for live cam
        }
        if(isDeveloperMode) type = 2; // for testing
        long id = DatabaseHandler.getInstance(getActivity()).insertMessage(type,file.getAbsolutePath(),0, 0);
        Log.i(TAG, "initially it is " + id);
        new ImageUploadTask(file, id, type, true).execute();

    }
    public String request(File file, long messageId) throws IOException {
        // A new client is built for each call, with connect and read timeouts of 60 seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();


        RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), file);


        // The form carries the stored auth token, the local message id and the image. The image
        // part is sent with a fixed file name and an image/jpeg type.
        RequestBody multipartBody = new MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("token", RandomClass.mSharedPreference.getAuthToken())
                .addFormDataPart("messageid", String.valueOf(messageId))
                .addFormDataPart("post_image", "xyz.png", fileBody).build();


        Request request = new Request.Builder()
                .url(imageUploadUrl)
                .post(multipartBody)
                .build();

        // execute() blocks until the reply arrives; in this class request is called only from
        // doInBackground, off the main thread.
        Response response = client.newCall(request).execute();
        System.out.println("response is" + response.code());
        // The response is closed before throwing, so a failed call does not keep the connection
        // open.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        Headers responseHeaders = response.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
            System.out.println(
                    responseHeaders.name(i) + ": " + responseHeaders.value(i));
        }

        // Reads the whole body as a string for the caller to parse as JSON; reading it also
        // consumes the body.
        return response.body().string();

    }







}
