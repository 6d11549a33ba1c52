/*
 * Keeps the tab bar icon and a circle setting: loadTabBarIconImage downloads an image on an
 * AsyncTask, re-encodes it as a PNG into a private file, then records the source URL in private
 * shared preferences and broadcasts ACTION_TAB_BAR_HOME_ICON_UPDATE. getTabBarIcon decodes that
 * file or falls back to a bundled drawable. The circle flag is a boolean in the same preferences,
 * written with an ACTION_TAB_BAR_REMOVE_CIRCLE broadcast. Only the download and the file read need
 * the singleton; the preference methods are static.
 */
package de.pridaria.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import de.pridaria.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class TabBarManager {
	public static final String ACTION_TAB_BAR_HOME_ICON_UPDATE = "broadcast.action.TAB_BAR_HOME_ICON_UPDATE";
	public static final String ACTION_TAB_BAR_REMOVE_CIRCLE = "broadcast.action.TAB_BAR_REMOVE_CIRCLE";

	private static final String TAG = "TabBarIconManager";
	private static final String FILE_NAME = "tab_bar_icon";

	private static final String SHARED_PREFERENCES = "shared_preferences_tab_bar_manager";
	private static final String KEY_TAB_BAR_CIRCLE_ENABLED = "key_tab_bar_circle_enabled";
	private static final String KEY_TAB_BAR_ICON_URL = "key_tab_bar_icon_url";

	private static TabBarManager instance = null;

	private TabBarManager() {

	}

	/**
	 * Lazily creates the single instance on first call; an instance is needed because the loader
	 * task is an inner class.
	 */
	public static TabBarManager getInstance() {
		if (instance == null) {
			instance = new TabBarManager();
		}
		return instance;
	}

	private static void setTabBarIconSource(Context context, String iconUrl) {
		SharedPreferences sharedPreferences = getPreferences(context);
		// A null or empty URL is neither stored nor broadcast, so any earlier URL stays in place.
		if (sharedPreferences != null && !TextUtils.isEmpty(iconUrl)) {
			sharedPreferences.edit().putString(KEY_TAB_BAR_ICON_URL, iconUrl)
					.commit();
			// The broadcast follows commit(), which writes synchronously, so receivers reading the
			// URL see the new value.
			sendBroadcastHomeIconUpdate(context);
		}
	}

	public static String getTabBarIconSource(Context context) {
		SharedPreferences sharedPreferences = getPreferences(context);
		String iconUrl = null;
		// Gives null when no URL was ever stored, rather than the empty default.
		if (sharedPreferences != null && isTabBarIconAvailable(context)) {
			iconUrl = sharedPreferences.getString(KEY_TAB_BAR_ICON_URL, "");
		}
		return iconUrl;
	}

	public static boolean isTabBarIconAvailable(Context context) {
		boolean isTabBarIconAvailable = false;
		SharedPreferences sharedPreferences = getPreferences(context);
		if (sharedPreferences != null) {
			isTabBarIconAvailable = sharedPreferences
					.contains(KEY_TAB_BAR_ICON_URL);
		}
		return isTabBarIconAvailable;
	}

	public static void toogleTabBarCircle(Context context,
			boolean isTabBarWithCircleEnabled) {
		SharedPreferences sharedPreferences = getPreferences(context);
		sharedPreferences
				.edit()
				.putBoolean(KEY_TAB_BAR_CIRCLE_ENABLED,
						isTabBarWithCircleEnabled).commit();
		Log.d(TAG, "send broadcast");
		Intent sendIntent = new Intent(ACTION_TAB_BAR_REMOVE_CIRCLE);
		context.sendBroadcast(sendIntent);
	}

	public static boolean isTabBarCircleEnabled(Context context) {
		// Defaults to true: the circle is shown until toogleTabBarCircle stores false.
		boolean isTabBarWithCircleEnabled = true;

		SharedPreferences sharedPreferences = getPreferences(context);
		if (sharedPreferences != null) {
			isTabBarWithCircleEnabled = sharedPreferences.getBoolean(
					KEY_TAB_BAR_CIRCLE_ENABLED, true);
		}

		return isTabBarWithCircleEnabled;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	private static void sendBroadcastHomeIconUpdate(Context context) {
		Intent i = new Intent(ACTION_TAB_BAR_HOME_ICON_UPDATE);
		context.sendBroadcast(i);
	}

	public void loadTabBarIconImage(Context context, String iconUrl) {
		TabBarIconLoaderTask tabBarIconLoaderTask = new TabBarIconLoaderTask(
				context);
		tabBarIconLoaderTask.execute(iconUrl);
	}

	private class TabBarIconLoaderTask extends AsyncTask<String, Void, Void> {
		private final Context context;

		public TabBarIconLoaderTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(String... urls) {
			String iconUrl = urls[0];
			InputStream imageInputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				imageInputStream = new URL(iconUrl).openStream();

				Bitmap tabBarIcon = BitmapFactory
						.decodeStream(imageInputStream);

				fileOutputStream = context.openFileOutput(FILE_NAME,
						Context.MODE_PRIVATE);
				// PNG is lossless, so the quality value 100 has no effect; the file holds the
				// decoded image whatever format was downloaded.
				tabBarIcon.compress(Bitmap.CompressFormat.PNG, 100,
						fileOutputStream);

				// An exception from opening, downloading, decoding or compressing reaches the
				// catch before this line, so the URL is not recorded and no update is broadcast.
				setTabBarIconSource(context, iconUrl);

				fileOutputStream.flush();
				fileOutputStream.close();
				imageInputStream.close();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(fileOutputStream);
				IOUtils.closeQuietly(imageInputStream);
			}
			return null;
		}
	}

	public Bitmap getTabBarIcon(Context context) {
		FileInputStream fileInputStream = null;
		Bitmap tabBarIcon = null;
		try {
			fileInputStream = context.openFileInput(FILE_NAME);
			tabBarIcon = BitmapFactory.decodeStream(fileInputStream);
			fileInputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			tabBarIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.pridaria_logo);
		} catch (IOException e) {
			e.printStackTrace();
			tabBarIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.pridaria_logo);
		} finally {
			IOUtils.closeQuietly(fileInputStream);
		}

		return tabBarIcon;
	}
}
