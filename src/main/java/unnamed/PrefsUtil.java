package unnamed;

import android.content.SharedPreferences;

public class PrefsUtil {
    // The id of the user who signed in, kept under "userId".
    public static String getUserId(SharedPreferences prefs) {
        return prefs.getString("userId", "");
    }
}
