package de.pridaria.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

/**
 * Switches the process default locale and the given context's resource configuration to a new
 * language.
 */
public class LanguageUtils {

	private static final String TAG = LanguageUtils.class.getName();

	/**
	 * Changes the locale used by the app to the given language if it differs
	 * from the current default locale.
	 * 
	 * @return true if language has been changed
	 */
	public static boolean changeLocalLanguage(Context context, String language) {
		Log.d(TAG, "changeLocalLanguage language: " + language);
		boolean hasLanguageChanged = false;

		Locale locale = new Locale(language);

		// Only the language part is compared, so a country or variant difference alone never
		// counts as a change and the method returns false.
		if (locale.getLanguage() != null
				&& !locale.getLanguage().equals(
						Locale.getDefault().getLanguage())) {
			Log.d(TAG, "changeLocalLanguage to the new language: "
					+ language);

			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config,
					context.getResources().getDisplayMetrics());
			hasLanguageChanged = true;
		}
		return hasLanguageChanged;
	}
}
