/*
 * Keeps a downloadable icon for the home tab, cached in a private file with its source URL in
 * separate preferences. loadTabBarIconImage downloads and stores the image on a background task;
 * once the URL is recorded, a broadcast with ACTION_TAB_BAR_HOME_ICON_UPDATE tells receivers to
 * fetch the new image through getTabBarIcon. getTabBarIcon returns the cached image, or the
 * bundled logo when the file is missing.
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

public class TabBarIconManager {
	/**
	 * Broadcast action sent after each stored icon; the intent carries no extras.
	 */
	public static final String ACTION_TAB_BAR_HOME_ICON_UPDATE = "broadcast.action.TAB_BAR_HOME_ICON_UPDATE";

	private static final String FILE_NAME = "tab_bar_icon";
	private static final String SHARED_PREFERENCES = "shared_preferences_tab_bar_icon";
	private static final String KEY_TAB_BAR_ICON_URL = "key_tab_bar_icon_url";
	private static final String TAG = TabBarIconManager.class.getSimpleName();

	private static TabBarIconManager instance = null;

	private TabBarIconManager() {

	}

	public static TabBarIconManager getInstance() {

		if (instance == null) {
			instance = new TabBarIconManager();
		}

		return instance;
	}

	/**
	 * The broadcast goes out only when a non-empty URL is stored, and the loader task calls this
	 * only after the image has been written.
	 */
	private static void setTabBarIconSource(Context context, String url) {

		SharedPreferences preferences = getPreferences(context);
		if (preferences != null && !TextUtils.isEmpty(url)) {
			preferences.edit().putString(KEY_TAB_BAR_ICON_URL, url).commit();
			sendBroadcastHomeIconUpdate(context);
		}
	}

	/**
	 * null until an icon URL has been stored.
	 */
	public static String getTabBarIconSource(Context context) {

		SharedPreferences preferences = getPreferences(context);
		return preferences != null && isTabBarIconAvailable(context) ? preferences
				.getString(KEY_TAB_BAR_ICON_URL, "") : null;
	}

	public static boolean isTabBarIconAvailable(Context context) {

		SharedPreferences preferences = getPreferences(context);
		return preferences != null ? preferences
				.contains(KEY_TAB_BAR_ICON_URL) : false;
	}

	private static SharedPreferences getPreferences(Context context) {

		return context.getSharedPreferences(SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	private static void sendBroadcastHomeIconUpdate(Context context) {

		Intent intent = new Intent(ACTION_TAB_BAR_HOME_ICON_UPDATE);
		context.sendBroadcast(intent);
	}

	/**
	 * Returns at once; completion is signalled only by the broadcast.
	 */
	public void loadTabBarIconImage(Context context, String url) {

		TabBarIconLoaderTask tabBarIconLoaderTask = new TabBarIconLoaderTask(context);
		tabBarIconLoaderTask.execute(url);
	}

	private class TabBarIconLoaderTask extends AsyncTask<String, Void, Void> {

		private final Context context;

		public TabBarIconLoaderTask(Context context) {

			this.context = context;
		}

		@Override
		protected Void doInBackground(String... params) {

			String imageUrl = params[0];
			InputStream is = null;
			FileOutputStream fos = null;

			try {
				is = new URL(imageUrl).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);

				fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

				setTabBarIconSource(context, imageUrl);

				fos.flush();
				fos.close();
				is.close();
			} catch (Exception ex) {
				// A failure before setTabBarIconSource is only logged and sends no broadcast.
				Log.e(TAG, ex.getMessage());
				ex.printStackTrace();
			} finally {
				IOUtils.closeQuietly(fos);
				IOUtils.closeQuietly(is);
			}

			return null;
		}
	}

	/**
	 * Reads the cached file on the calling thread. Before any download succeeds the file is
	 * missing, so the bundled logo is decoded instead.
	 */
	public Bitmap getTabBarIcon(Context context) {

		FileInputStream fis = null;
		Bitmap bitmap = null;

		try {
			fis = context.openFileInput(FILE_NAME);
			bitmap = BitmapFactory.decodeStream(fis);

			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.pridaria_logo);
		} catch (IOException e) {
			e.printStackTrace();

			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.pridaria_logo);
		} finally {
			IOUtils.closeQuietly(fis);
		}

		return bitmap;
	}
}
