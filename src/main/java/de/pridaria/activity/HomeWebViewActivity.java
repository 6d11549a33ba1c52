/*
 * Home screen that loads the service's pages in a WebView and reacts to what the page asks for.
 * onCreate builds the tab bar, sets up the WebView with its client and JavaScript bridge, and then
 * requests the website's hash value. Only after that request succeeds or fails does the first URL
 * load, with the current location appended. Bridge callbacks arrive off the UI thread, so each one
 * is posted to it. A camera picture requested by the page comes back through onActivityResult and
 * is uploaded under the error report id that was stored before the camera started.
 */
package de.pridaria.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import de.pridaria.R;
import de.pridaria.task.ImageUploaderTask;
import de.pridaria.task.WebsiteHashValueRequest;
import de.pridaria.util.CacheManager;
import de.pridaria.util.CommonHelper;
import de.pridaria.util.GeneralActivityMethods;
import de.pridaria.util.JavaScriptInterface;
import de.pridaria.util.LanguageUtils;
import de.pridaria.util.OverrideUrlWebViewClient;
import de.pridaria.util.PaymentFormDialogManager;
import de.pridaria.util.SplashScreenManager;
import de.pridaria.util.TabBarManager;
import de.pridaria.util.WebsiteHashValueStore;

/**
 * Home screen: shows the service's web pages, whose JavaScript reaches the app through the
 * JavaScriptInterface, with the tab bar below them.
 */
public class HomeWebViewActivity extends BaseActivity implements JavaScriptInterface.OnJavaScriptBridgeEventListener,
		WebsiteHashValueRequest.OnFinishedListener, ImageUploaderTask.OnImageUploaderTaskFinished {

	/**
	 * With EXTRA_WEB_VIEW_URL, this action loads the given URL instead of the home page.
	 */
	public static final String ACTION_LOAD_URL = "de.pridaria.activity.HomeWebViewActivity.ACTION_LOAD_URL";
	public static final String ACTION_LOAD_RENTAL_PAGE = "de.pridaria.activity.HomeWebViewActivity.ACTION_LOAD_RENTAL_PAGE";
	public static final String EXTRA_WEB_VIEW_URL = "WEB_VIEW_URL";

	/** Name under which the page's JavaScript finds the bridge. */
	private static final String JAVASCRIPT_BRIDGE_NAME = "Android";

	/**
	 * Keeps the camera's result apart from the request codes handled by
	 * GeneralActivityMethods.onActivityResult.
	 */
	private static final int REQUEST_CODE_ERROR_REPORT_IMAGE = 2001;

	private WebView mWebView;

	private OverrideUrlWebViewClient mWebViewClient;

	private JavaScriptInterface mJavaScriptInterface;

	/** Error report whose picture the camera is taking. */
	private String mErrorReportId;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregisterBroadcastReceiver in onDestroy.
		initBroadcastReceivers();
		setContentView(R.layout.home);

		// Must run first, because the colour, icon and click listener steps look up views in the
		// tab bar it inflates.
		updateTabBarLayout();
		setTabBarBackgroundColor();
		setTabBarHomeIcon();
		GeneralActivityMethods.setOnClickMenuListener(this, TabBarManager.isTabBarCircleEnabled(getApplicationContext()));

		// The WebViewClient syncs the cookies through it.
		CookieSyncManager.createInstance(this);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebViewClient = new OverrideUrlWebViewClient(getApplicationContext(), this, false);
		mWebView.setWebViewClient(mWebViewClient);
		mJavaScriptInterface = new JavaScriptInterface(getApplicationContext(), this);
		mWebView.addJavascriptInterface(mJavaScriptInterface, JAVASCRIPT_BRIDGE_NAME);

		if (SplashScreenManager.isSplashScreenSourceAvailable(this)) {
			SplashScreenManager.getInstance(getApplicationContext()).showSplashScreen(this);
		}

		// The page loads once the backend has told whether the website was redeployed.
		new WebsiteHashValueRequest(this, this).execute();
	}

	@Override
	public void onHashValueLoadingSuccess(String hashValue) {
		// A changed hash clears both the WebView cache and the app's CacheManager before storing
		// it. On a first run the stored value is null, so equals returns false and the caches are
		// cleared.
		if (!hashValue.equals(WebsiteHashValueStore.getHashValue(this))) {
			mWebView.clearCache(true);
			CacheManager.clearCache(this, null);
			WebsiteHashValueStore.saveHashValue(this, hashValue);
		}
		loadUrl(getUrlToLoad(getIntent()));
	}

	@Override
	public void onHashValueLoadingError() {
		// On failure the page still loads, with the caches left as they are.
		loadUrl(getUrlToLoad(getIntent()));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that a hash callback arriving later loads this URL and not
		// the old one.
		setIntent(intent);
		loadUrl(getUrlToLoad(intent));
	}

	/**
	 * The URL an intent asks for; the rental page and a plain start show the home page.
	 */
	private String getUrlToLoad(Intent intent) {
		// Any other action, including ACTION_LOAD_RENTAL_PAGE, or a missing extra, falls back to
		// the home URL.
		if (ACTION_LOAD_URL.equals(intent.getAction()) && intent.hasExtra(EXTRA_WEB_VIEW_URL)) {
			return intent.getStringExtra(EXTRA_WEB_VIEW_URL);
		}
		return getString(R.string.home_url);
	}

	private void loadUrl(String url) {
		// Before the first fix mCurrentLocation is null and the URL loads unchanged. With a fix,
		// "home?a=1" becomes "home?a=1&lat=52.5&lng=13.4".
		mWebView.loadUrl(CommonHelper.addLocationToUrl(url, mCurrentLocation));
	}

	@Override
	public void locationChanged(Location location) {
		// Only hands the fix to the WebViewClient's shared field; the current page is not
		// reloaded.
		OverrideUrlWebViewClient.mCurrentLocation = location;
	}

	@Override
	public void onBackPressed() {
		// Back steps through the WebView history first and leaves the activity only when there is
		// none.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_ERROR_REPORT_IMAGE) {
			if (resultCode == RESULT_OK && data != null) {
				// The camera returns its picture as a Bitmap in the "data" extra, and
				// mErrorReportId was set before the camera was started.
				new ImageUploaderTask(this, mErrorReportId, this).execute((Bitmap) data.getParcelableExtra("data"));
			}
		} else {
			GeneralActivityMethods.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void onErrorReportImageUploadSuccess() {
		Toast.makeText(this, R.string.upload_success, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onErrorReportImageUploadFailed() {
		Toast.makeText(this, R.string.upload_failed, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		// Releases what the client and the bridge hold before the base receiver is removed and the
		// activity is destroyed.
		mWebViewClient.onActivityDestroy();
		mJavaScriptInterface.unregisterLocationBroadcastReceiver();
		unregisterBroadcastReceiver();
		super.onDestroy();
	}

	// Bridge events arrive on the page's JavaScript thread.

	@Override
	public void onOpenQrCodeScannerEvent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GeneralActivityMethods.startQRCodeScanner(HomeWebViewActivity.this);
			}
		});
	}

	@Override
	public void onShowMapEvent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GeneralActivityMethods.openMap(HomeWebViewActivity.this);
			}
		});
	}

	@Override
	public void onUploadErrorReportImage(final String errorReportId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mErrorReportId = errorReportId;
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_ERROR_REPORT_IMAGE);
			}
		});
	}

	@Override
	public void onToggleTabBarEvent(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The inflated tab bar carries R.id.menu, so this hides or shows the whole bar.
				findViewById(R.id.menu).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onPaymentFormReceived(final String json) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PaymentFormDialogManager.getDialog(HomeWebViewActivity.this, json, null).show();
			}
		});
	}

	@Override
	public void onLanguageChanged(final String language) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (LanguageUtils.changeLocalLanguage(HomeWebViewActivity.this, language)) {
					// The activity is recreated only when changeLocalLanguage reports a change, so
					// the same language does not cause a reload.
					recreate();
				}
			}
		});
	}
}
