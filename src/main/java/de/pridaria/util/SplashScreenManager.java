/*
 * Caches a splash image on the device and shows it in a full-screen dialog. loadSplashScreenImage
 * downloads an image on a background task, stores it as a PNG in the app's private file and
 * records its source URL in separate preferences; showSplashScreen later builds the dialog from
 * that file, downsampled by calculateInSampleSize. The single instance holds the dialog being
 * shown, and dismissSplashScreen clears it. Until an image has been stored, the dialog shows the
 * layout without a picture.
 */
package de.pridaria.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import de.pridaria.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class SplashScreenManager {

	private static final String FILE_NAME = "splash_screen";
	private static final String SHARED_PREFERENCES = "shared_preferences_splash_screen";
	private static final String KEY_SPLASH_SCREEN_URL = "key_splash_screen_url";
	private static final String TAG = SplashScreenManager.class.getSimpleName();

	private static SplashScreenManager instance = null;
	private final Context context;
	private Dialog splashScreen = null;

	private SplashScreenManager(Context context) {
		this.context = context;
	}

	/**
	 * Not synchronized; the context of the first call is the one kept for the instance's lifetime.
	 */
	public static SplashScreenManager getInstance(Context context) {

		if (instance == null) {
			instance = new SplashScreenManager(context);
		}
		return instance;
	}

	public void showSplashScreen(Context context) {

		// At most one dialog at a time. dismissSplashScreen clears it, and one the user cancelled is
		// no longer showing, so a later call builds a new one.
		if (splashScreen == null || !splashScreen.isShowing()) {
			splashScreen = createSplashScreenDialog(context);
			splashScreen.show();
		}
	}

	private Dialog createSplashScreenDialog(Context context) {

		Dialog dialog = new Dialog(context,
				android.R.style.Theme_Black_NoTitleBar);
		dialog.setContentView(createSplashScreenLayout(context));
		// Outside touches are ignored, so back or dismissSplashScreen close it.
		dialog.setOnCancelListener(null);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	/**
	 * Worked example: a 1600x1200 image with a 400x400 request gives halves 800 and 600; at 1 both
	 * are at least 400, so it doubles to 2; at 2, 600/2 = 300 is below 400, so 2 is returned and
	 * the image decodes at 800x600. If neither side exceeds the request, or half of either side is
	 * already below it, the result stays 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	private View createSplashScreenLayout(Context context) {

		View view = LayoutInflater.from(context).inflate(R.layout.splash, null);
		FileInputStream fis = null;

		try {
			fis = context.openFileInput(FILE_NAME);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass reads only the size into options; no pixels are decoded and the returned
			// bitmap is null.
			options.inJustDecodeBounds = true;
			Bitmap bi = BitmapFactory
					.decodeStream(fis, new Rect(), options);

			fis.close();
			// The first decode consumed the stream, so the file is opened again for the real
			// decode.
			fis = context.openFileInput(FILE_NAME);
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

			bitmapOptions.inDensity = context.getResources()
					.getDisplayMetrics().densityDpi;

			// The 400x400 request sets how far the picture is downsampled.
			bitmapOptions.inSampleSize = calculateInSampleSize(options, 400,
					400);

			// Decode bitmap with inSampleSize set
			bi = BitmapFactory.decodeStream(fis, new Rect(),
					bitmapOptions);

			ImageView imageView = (ImageView) view
					.findViewById(R.id.imageView_splash_screen);
			imageView.setImageBitmap(bi);
			fis.close();

		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// Also closes the stream when a decode threw between the two opens.
			IOUtils.closeQuietly(fis);
		}

		return view;
	}

	public void dismissSplashScreen() {

		// Clearing the field lets the next showSplashScreen build a new dialog.
		if (splashScreen != null && splashScreen.isShowing()) {
			splashScreen.dismiss();
			splashScreen = null;
		}
	}

	private static void setSplashScreenSource(Context context, String url) {

		SharedPreferences preferences = getPreferences(context);
		// An empty URL is never stored, so a present key holds a non-empty URL.
		if (preferences != null && !TextUtils.isEmpty(url)) {
			preferences.edit().putString(KEY_SPLASH_SCREEN_URL, url).commit();
		}
	}

	public static String getSplashScreenSource(Context context) {

		SharedPreferences preferences = getPreferences(context);
		// null until a download has been stored, otherwise the stored URL.
		return preferences != null && isSplashScreenSourceAvailable(context) ? preferences
				.getString(KEY_SPLASH_SCREEN_URL, "") : null;
	}

	public static boolean isSplashScreenSourceAvailable(Context context) {

		SharedPreferences preferences = getPreferences(context);
		return preferences != null ? preferences
				.contains(KEY_SPLASH_SCREEN_URL) : false;
	}

	private static SharedPreferences getPreferences(Context context) {

		return context.getSharedPreferences(SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns at once; the download and file write run on a background thread, and nothing tells
	 * the caller when they finish.
	 */
	public void loadSplashScreenImage(Context context, String url) {

		SplashScreenManager.SplashScreenLoaderTask splashScreenLoaderTask = new SplashScreenManager.SplashScreenLoaderTask(
				context);

		splashScreenLoaderTask.execute(url);
	}

	private class SplashScreenLoaderTask extends AsyncTask<String, Void, Void> {

		private final Context context;

		public SplashScreenLoaderTask(Context context) {

			this.context = context;
		}

		@Override
		protected Void doInBackground(String... params) {

			String imageUrl = params[0];
			InputStream is = null;
			FileOutputStream fos = null;

			try {
				is = new URL(imageUrl).openStream();
				// An undecodable response yields null and is refused before the cached file is
				// opened, so the previous image and its source stay.
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				if (bitmap == null) {
					throw new IOException("Not an image: " + imageUrl);
				}

				// MODE_PRIVATE replaces any earlier file, so each successful load overwrites the
				// cached image.
				fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

				// The source is recorded only after compress returns, so a failure earlier leaves
				// the old URL in place.
				setSplashScreenSource(context, imageUrl);

				fos.flush();
				fos.close();
				is.close();
			} catch (Exception ex) {
				// Any failure is only logged; the task returns null either way.
				Log.e(TAG, "Loading the splash screen failed", ex);
				ex.printStackTrace();
			} finally {
				IOUtils.closeQuietly(fos);
				IOUtils.closeQuietly(is);
			}

			return null;
		}
	}
}
