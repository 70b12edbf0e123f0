package app.background;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's details in the "reddymatka_prefs" file.
 */
public final class PrefManager {
    public final SharedPreferences prefs;

    public PrefManager(Context context) {
        this.prefs = context.getSharedPreferences("reddymatka_prefs", Context.MODE_PRIVATE);
    }

    public String getMobile() {
        return prefs.getString("user_mobile", null);
    }

    public String getUserName() {
        return prefs.getString("user_name", null);
    }

    /**
     * Marks the user as logged in. No balance is kept here; screens fetch it from the server.
     */
    public void saveUserData(String name, String mobile, Integer userId, String balance) {
        prefs.edit()
                .putString("user_name", name)
                .putString("user_mobile", mobile)
                .putInt("user_id", userId == null ? 0 : userId)
                .putBoolean("is_logged_in", true)
                .apply();
    }
}
