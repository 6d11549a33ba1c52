/*
 * Persists the app's primary colour as a hex string in private shared preferences and broadcasts a
 * fixed action whenever a non-empty colour is stored, so receivers can re-read it through
 * getPrimaryColor.
 */
package de.pridaria.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AppColorStore {

    private static final String SHARED_PREFERENCES = "shared_preferences_app_colors";
    private static final String KEY_PRIMARY_COLOR = "key_primary_color";
    private static final String DEFAULT_PRIMARY_COLOR = "#02499b";
    public static final String ACTION_PRIMARY_COLOR_UPDATE = "broadcast.action.TAB_PRIMARY_COLOR_UPDATE";

    public static void setPrimaryColor(Context context, String hexColor) {
        // Null or empty input is ignored: nothing is saved and no broadcast goes out. commit()
        // writes synchronously, so the value is stored before the broadcast is sent.
        if (!TextUtils.isEmpty(hexColor)) {
            getPreferences(context).edit().putString(KEY_PRIMARY_COLOR, hexColor).commit();
            // Send broadcast for any other receiver that needs to update their colors
            Intent intent = new Intent(ACTION_PRIMARY_COLOR_UPDATE);
            context.sendBroadcast(intent);
        }
    }

    public static String getPrimaryColor(Context context) {
        return getPreferences(context).getString(KEY_PRIMARY_COLOR, DEFAULT_PRIMARY_COLOR);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

}
