/*
 * Creates the one shared preference store at app start, so every screen reaches it through the
 * static field, and installs the emoji set.
 */
package welrazo.randomchat;

import android.app.Application;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

public class RandomClass extends Application {

    public static MySharedPreference mSharedPreference;

    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPreference = new MySharedPreference(this);
        EmojiManager.install(new GoogleEmojiProvider());
    }
}
