/*
 * Shows the stored credit count and age and lets the person watch a rewarded video, which earns
 * one credit per reward. Starting the chat saves the typed age first; the chat sends that age as
 * the profile, and a premium match there may spend a credit.
 */
package welrazo.randomchat.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import welrazo.randomchat.R;
import welrazo.randomchat.RandomClass;

/**
 * The home screen: the credits earned by watching rewarded videos, the person's age and the way
 * into the chat.
 */
public class MainActivity extends BaseUnityRewardVideoAdActivity {
    private TextView mTvCredits;
    private EditText mEtAge;
    private Button mBtnWatchVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTvCredits = findViewById(R.id.tv_credits);
        mEtAge = findViewById(R.id.et_age);
        // Prefills the age saved at the last start.
        mEtAge.setText(RandomClass.mSharedPreference.getAge());
        mBtnWatchVideo = findViewById(R.id.btn_watch_video);
        mBtnWatchVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAd();
            }
        });
        findViewById(R.id.btn_start_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The age is stored before the chat opens because ChatActivity reads it from the
                // preferences when it searches for a partner.
                RandomClass.mSharedPreference.setAge(mEtAge.getText().toString());
                startActivity(new Intent(MainActivity.this, ChatActivity.class));
            }
        });
        setUpAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, since a premium match in the chat may have spent a credit.
        showCredits();
    }

    private void showCredits() {
        mTvCredits.setText("Credits: " + RandomClass.mSharedPreference.getCredits());
    }

    @Override
    void onReadyToWatch() {
        mBtnWatchVideo.setEnabled(true);
    }

    @Override
    void onRewardEarned() {
        RandomClass.mSharedPreference.setCredits(RandomClass.mSharedPreference.getCredits() + 1);
        showCredits();
    }
}
