/*
 * Persists one string, a hash value, under a single key in a private shared preferences file of
 * its own, with static methods to test for, read and save it.
 */
package de.pridaria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class WebsiteHashValueStore {

	private static final String SHARED_PREFERENCES = "shared_preferences_hash_value";
	private static final String KEY_HASH_VALUE = "key_hash_value";

	public static boolean isHashValueAvailable(Context context) {
		boolean isHashValueAvailable = false;
		SharedPreferences sharedPreferences = getPreferences(context);
		if (sharedPreferences != null) {
			isHashValueAvailable = sharedPreferences.contains(KEY_HASH_VALUE);
		}
		return isHashValueAvailable;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	public static String getHashValue(Context context) {
		SharedPreferences sharedPreferences = getPreferences(context);
		String hashValue = null;
		// Checking contains() first makes an absent key yield null rather than the empty default.
		if (sharedPreferences != null && isHashValueAvailable(context)) {
			hashValue = sharedPreferences.getString(KEY_HASH_VALUE, "");
		}
		return hashValue;
	}

	public static void saveHashValue(Context context, String currentHashValue) {
		SharedPreferences sharedPreferences = getPreferences(context);
		// Null or empty input is skipped, so a saved value is never overwritten by an empty one.
		if (sharedPreferences != null && !TextUtils.isEmpty(currentHashValue)) {
			sharedPreferences.edit()
					.putString(KEY_HASH_VALUE, currentHashValue).commit();
		}
	}
}
