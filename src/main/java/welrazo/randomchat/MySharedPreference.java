package welrazo.randomchat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app keeps between runs: the chat server's auth token, the credits earned and the
 * person's age, which strangers see as the profile.
 */
public class MySharedPreference {
    private static final String AUTH_TOKEN = "auth_token";
    private static final String CREDITS = "credits";
    private static final String AGE = "age";
    private final SharedPreferences mPreferences;

    public MySharedPreference(Context context) {
        mPreferences = context.getSharedPreferences("randomchat", Context.MODE_PRIVATE);
    }

    public String getAuthToken() {
        return mPreferences.getString(AUTH_TOKEN, "");
    }

    public void setAuthToken(String token) {
        mPreferences.edit().putString(AUTH_TOKEN, token).apply();
    }

    public int getCredits() {
        return mPreferences.getInt(CREDITS, 0);
    }

    public void setCredits(int credits) {
        mPreferences.edit().putInt(CREDITS, credits).apply();
    }

    public String getAge() {
        return mPreferences.getString(AGE, "");
    }

    public void setAge(String age) {
        mPreferences.edit().putString(AGE, age).apply();
    }
}
