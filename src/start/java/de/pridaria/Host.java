package de.pridaria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import android.os.Messenger;

import de.pridaria.activity.PridariaMapFragment;
import de.pridaria.service.BackgroundLocationService;
import de.pridaria.task.DownloadFilesTask;
import de.pridaria.task.listener.OnTaskCompleteListener;
import de.pridaria.util.FlashlightHelper;
import de.pridaria.util.OverrideUrlWebViewClient;
import de.pridaria.util.SplashScreenManager;
import de.pridaria.widget.PridariaWidgetProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;

import standin.BackendStandIn;

/**
 * The phone the app runs on, as Robolectric stands in for it: location granted and on, a back
 * camera with a flash, NFC card emulation. With the backend stand-in running (in its first state
 * for each test), the app starts as Android starts it: the App (Robolectric has created it), then
 * the launcher activity the manifest names.
 */
public final class Host {

	private Host() {
	}

	public static BackendStandIn prepare() throws Exception {
		startFreshProcess();
		BackendStandIn backend = BackendStandIn.start();
		backend.reset();
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		packageManager.setSystemFeature("android.hardware.nfc.hce", true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		return backend;
	}

	/**
	 * Robolectric runs every test in one JVM, so the state that the app keeps for its process is
	 * set back to what a new process of the app starts with.
	 */
	private static void startFreshProcess() throws Exception {
		// Background work that an earlier test left running ends first.
		final ThreadPoolExecutor backgroundThreads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return backgroundThreads.getActiveCount() == 0 && backgroundThreads.getQueue().isEmpty();
			}
		});
		App.cities = null;
		OverrideUrlWebViewClient.mCurrentLocation = null;
		setStatic(BackgroundLocationService.class, "mLocation", null);
		setStatic(BackgroundLocationService.class, "mLocationRequest", null);
		setStatic(BackgroundLocationService.class, "mClients", new ArrayList<Messenger>());
		setStatic(PridariaMapFragment.class, "cameraPosition", null);
		setStatic(SplashScreenManager.class, "instance", null);
		setStatic(FlashlightHelper.class, "instance", null);
		setStatic(PridariaWidgetProvider.class, "account", null);
		setStatic(DownloadFilesTask.class, "mDownloadFilesTaskInstance", null);
		setStatic(DownloadFilesTask.class, "queueList", new ArrayList<String[]>());
		setStatic(DownloadFilesTask.class, "listenerList", new ArrayList<OnTaskCompleteListener>());
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * A fix from the GPS, as the location hardware reports it.
	 */
	public static void locate(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the launcher activity the manifest names, as the launcher does.
	 */
	public static Activity launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, launcher).setup().get();
	}

	/**
	 * Lets background work post its results to the main thread until the condition holds, at most
	 * ten seconds.
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			mainLooper.idle();
			if (condition.call()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lets start-up work settle: the main thread is idle and background work has had its time.
	 */
	public static void settle() throws Exception {
		final long end = System.currentTimeMillis() + 1500;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}
}
