/*
 * Bridge object exposed to the web page through @JavascriptInterface methods, letting page script
 * read the device location and details, drive the torch, store a login key, customise splash
 * screen, tab bar and primary colour, and hand navigation or form events to a host listener. A
 * location broadcast receiver is registered on construction and keeps the latest Location in a
 * field that getLocation serialises; the owner must call unregisterLocationBroadcastReceiver when
 * done. Calls meant for the listener are dropped when no listener was given.
 */
package de.pridaria.util;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zallador.nextbikecardemulation.data.LoginDataSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides landing_page an access to the android methods.
 */
public class JavaScriptInterface {

    private static final String TAG = "JavaScriptInterface";
    private static final String JSON_LOCATION_LATITUDE = "latitude";
    private static final String JSON_LOCATION_LONGITUDE = "longitude";

    /**
     * Used to register the receiver and to start activities; listener may be null.
     */
    private final Context context;
    private final OnJavaScriptBridgeEventListener listener;
    /**
     * Latest location from the background service broadcasts; null until the first one arrives.
     */
    private Location location;
    private BroadcastReceiver locationBroadcastReceiver;

    public JavaScriptInterface(Context context, OnJavaScriptBridgeEventListener listener) {
        this.context = context;
        this.listener = listener;
        initLocationBroadcastReceiver();
    }

    private void initLocationBroadcastReceiver() {
        // Only broadcasts with the location-update action and a location extra replace the stored
        // location.
        locationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && "de.pridaria.service.BackgroundLocationService.ACTION_LOCATION_UPDATE".equals(intent.getAction())) {
                    if (intent.hasExtra("de.pridaria.service.BackgroundLocationService.Location")) {
                        updateLocation(intent.getExtras().getParcelable("de.pridaria.service.BackgroundLocationService.Location"));
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("de.pridaria.service.BackgroundLocationService.ACTION_LOCATION_UPDATE");
        // Registered on a plain context, so the receiver stays active until
        // unregisterLocationBroadcastReceiver is called.
        context.registerReceiver(locationBroadcastReceiver, intentFilter);
    }

    /**
     * Call this when the screen that holds the bridge is destroyed.
     */
    public void unregisterLocationBroadcastReceiver() {
        // The receiver is registered only in the constructor, so a second call makes the platform
        // throw IllegalArgumentException.
        context.unregisterReceiver(locationBroadcastReceiver);
    }

    private void updateLocation(Object argument) {
        // The instanceof check means a null or non-Location extra leaves the last location in
        // place.
        if (argument instanceof Location) {
            this.location = (Location) argument;
        }
    }

    /**
     * Output has the shape {"latitude":52.5,"longitude":13.4}; a JSON error leaves an empty or
     * partial object instead of failing.
     */
    private String getLocationAsJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            if(location != null) {
                jsonObject.put(JSON_LOCATION_LATITUDE, location.getLatitude());
                jsonObject.put(JSON_LOCATION_LONGITUDE, location.getLongitude());
            } else { // no location known yet: report 0, 0
                jsonObject.put(JSON_LOCATION_LATITUDE, 0);
                jsonObject.put(JSON_LOCATION_LONGITUDE, 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public String getLocation() {
        return getLocationAsJson();
    }

    /**
     *  Toggles flashlight on / off.
     */
    @JavascriptInterface
    public boolean toggleFlashlight() {
        // Returns the torch state after toggling, or false when the device has no camera flash;
        // below Honeycomb startFlashlight leaves it off.
        boolean isFlashlightOn = false;

        if(FlashlightHelper.getInstance().isFlashLightAvailable(context)) {
            if (!FlashlightHelper.getInstance().isFlashlightOn()) {
                FlashlightHelper.getInstance().startFlashlight();
            } else {
                FlashlightHelper.getInstance().stopFlashlight();
            }
            isFlashlightOn = FlashlightHelper.getInstance().isFlashlightOn();
        }

        return isFlashlightOn;
    }

    /**
     * Provides device information for landing_page to display.
     */
    @JavascriptInterface
    public String getDeviceInformation() {
        // Build fields give the device identity; the WebView package version is added only when
        // that package is installed, otherwise those keys are omitted and an error is logged.
        JSONObject deviceInfoObject = new JSONObject();
        try {
            deviceInfoObject.put("type", "android");
            deviceInfoObject.put("device", Build.DEVICE);
            deviceInfoObject.put("brand", Build.BRAND);
            deviceInfoObject.put("manufacturer", Build.MANUFACTURER);
            deviceInfoObject.put("model", Build.MODEL);
            deviceInfoObject.put("sdk-version", Build.VERSION.SDK_INT);
            
            PackageManager pm = context.getPackageManager();
            try {
                String packageName = "com.google.android.webview";
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                String versionName = pi.versionName;
                int versionCode = pi.versionCode;
                deviceInfoObject.put("webview-versionname", versionName);
                deviceInfoObject.put("webview-versioncode", versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Android System WebView is not found");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceInfoObject.toString();
    }

    /**
     * Stores the login key sent by the web page.
     */
    @JavascriptInterface
    public void setLoginKey(String loginKey) {

        // A new LoginDataSource is created for each call.
        LoginDataSource loginDataSource = new LoginDataSource(context);
        loginDataSource.setLoginKey(loginKey);

    }

    /**
     * Method to open the android play store.
     */
    @JavascriptInterface
    public void openPridariaAppInStore() {
        try {
            // Try the play store app first
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.pridaria"));
            // Starting an activity from a non-activity context needs NEW_TASK. If no app handles
            // the store scheme, the same listing opens as a web page.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch(ActivityNotFoundException  anfe) {
            // Otherwise open the store page in a browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.pridaria"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Lets the landing page dismiss the splash screen.
     */
    @JavascriptInterface
    public void dismissSplashScreen() {
        // Delegates to the SplashScreenManager singleton for this bridge's context.
        SplashScreenManager.getInstance(context).dismissSplashScreen();
    }

    @JavascriptInterface
    public void setSplashScreen(String imageUrl) {
        // The image is loaded only when the URL is non-empty and either no splash source is stored
        // yet or the stored one differs, so repeated calls with the same URL do nothing.
        if (!TextUtils.isEmpty(imageUrl)) {
            if (!SplashScreenManager.isSplashScreenSourceAvailable(context) ||
                    !imageUrl.equals(SplashScreenManager.getSplashScreenSource(context))) {
                SplashScreenManager.getInstance(context).loadSplashScreenImage(context, imageUrl);
            }
        }
    }

    @JavascriptInterface
    public void setPrimaryColor(String hexColor) {
        // Empty colours are ignored by AppColorStore; others are saved and broadcast.
        AppColorStore.setPrimaryColor(context, hexColor);
    }

    @JavascriptInterface
    public void setTabBarHomeIcon(String iconUrl) {
        // Same rule as the splash screen: reload only when no icon is stored or its source URL
        // changed.
        if (!TextUtils.isEmpty(iconUrl)) {
            if (!TabBarManager.isTabBarIconAvailable(context) ||
                    !TabBarManager.getTabBarIconSource(context).equals(iconUrl)) {
                TabBarManager.getInstance().loadTabBarIconImage(context, iconUrl);
            }
        }
    }

    @JavascriptInterface
    public void gotoQrCode() {
        if (listener != null) {
            listener.onOpenQrCodeScannerEvent();
        }
    }

    @JavascriptInterface
    public void gotoMap() {
        if (listener != null) {
            listener.onShowMapEvent();
        }
    }

    @JavascriptInterface
    public void uploadErrorReportImage(String errorReportId) {
        if (listener != null) {
            listener.onUploadErrorReportImage(errorReportId);
        }
    }

    @JavascriptInterface
    public void toggleTabbarKnubbel(int removeCircle) {
        // Any non-zero value turns circle drawing on; 0 turns it off.
        boolean drawCircleOnTabBar = removeCircle != 0;
        TabBarManager.toogleTabBarCircle(context, drawCircleOnTabBar);
    }

    @JavascriptInterface
    public void toggleTabBar(int visible) {
        // Only exactly 1 shows the tab bar; 0, 2 or -1 all hide it.
        boolean tabBarVisible = visible == 1;
        if (listener != null) {
            listener.onToggleTabBarEvent(tabBarVisible);
        }
    }

    @JavascriptInterface
    public void sendPaymentForm(String json) {
        if (listener != null) {
            // The JSON string is passed through unparsed.
            listener.onPaymentFormReceived(json);
        }
    }

    @JavascriptInterface
    public void setNativeLanguage(String language) {
        if (listener != null) {
            // The language string is forwarded unchanged to the listener.
            listener.onLanguageChanged(language);
        }
    }

    public interface OnJavaScriptBridgeEventListener {
        void onOpenQrCodeScannerEvent();
        void onShowMapEvent();
        void onUploadErrorReportImage(String errorReportId);
        void onToggleTabBarEvent(boolean visible);
        void onPaymentFormReceived(String json);
        void onLanguageChanged(String language);
    }
}
