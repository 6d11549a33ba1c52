package de.pridaria;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import de.pridaria.model.City;
import de.pridaria.task.RegisterGCMTask;
import de.pridaria.widget.PridariaWidgetProvider;

import timber.log.Timber;

/**
 * Holds the state the screens share: the stations, the user's login key and the push id.
 */
public class App extends Application {

	/** Stations by city uid; null until the station file was parsed. */
	public static SparseArray<City> cities;

	/** Login key of the user, null while nobody is logged in. */
	public static String mUserKey;

	/** Push registration id, null until registered. */
	public static String mRegID;

	public static int mVersionCode;

	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		Timber.plant(new Timber.DebugTree());

		try {
			mVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Timber.e(e, "own package not found");
		}

		SharedPreferences prefs = getSharedPreferences("pridaria", Context.MODE_PRIVATE);
		mUserKey = prefs.getString("NB_USER_KEY", null);

		// A stored registration is used while it was made by this version and the server still
		// holds it; otherwise the app registers again.
		if (prefs.getInt("appVersion", Integer.MIN_VALUE) == mVersionCode
				&& prefs.getLong("onServerExpirationTimeMs", 0) > System.currentTimeMillis()) {
			mRegID = prefs.getString("registration_id", null);
		} else {
			mRegID = null;
			new RegisterGCMTask(this).execute();
		}
	}

	/**
	 * Has the widget provider update every placed widget.
	 */
	public static void updateWidget() {
		int[] appWidgetIds = AppWidgetManager.getInstance(mContext).getAppWidgetIds(
				new ComponentName(mContext, PridariaWidgetProvider.class));
		Intent intent = new Intent(mContext, PridariaWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		mContext.sendBroadcast(intent);
	}
}
