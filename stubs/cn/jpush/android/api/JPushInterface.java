package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push service's Android SDK (not served by any registry): init registers this
 * device once with a registration id made on the device and kept across restarts.
 */
public class JPushInterface {
    private static final String KEY = "registration_id";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        if (prefs(context).getString(KEY, "").isEmpty()) {
            // This stub makes the id locally; the real SDK gets it from its server.
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs(context).edit().putString(KEY, id).apply();
        }
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY, "");
    }
}
