package de.pridaria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;

import standin.BackendStandIn;

/**
 * The phone the app runs on, as Robolectric stands in for it: Google Play services installed,
 * location granted and on, a back camera with a flash, NFC card emulation. With the backend
 * stand-in running, the app starts as Android starts it: the App (Robolectric has created it),
 * then the launcher activity the manifest names.
 */
public final class Host {

	private Host() {
	}

	public static BackendStandIn prepare() throws Exception {
		BackendStandIn backend = BackendStandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		packageManager.installPackage(newPackage("com.google.android.gms"));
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

	private static android.content.pm.PackageInfo newPackage(String packageName) {
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		return info;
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
