package de.pridaria.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import de.pridaria.R;
import de.pridaria.util.CommonHelper;
import de.pridaria.util.GeneralActivityMethods;
import de.pridaria.util.JavaScriptInterface;
import de.pridaria.util.OverrideUrlWebViewClient;
import de.pridaria.util.TabBarManager;

/**
 * Home screen: shows the service's web pages, whose JavaScript reaches the app through the
 * JavaScriptInterface, with the tab bar below them.
 */
public class HomeWebViewActivity extends BaseActivity implements JavaScriptInterface.OnJavaScriptBridgeEventListener {

	public static final String ACTION_LOAD_URL = "de.pridaria.activity.HomeWebViewActivity.ACTION_LOAD_URL";
	public static final String ACTION_LOAD_RENTAL_PAGE = "de.pridaria.activity.HomeWebViewActivity.ACTION_LOAD_RENTAL_PAGE";
	public static final String EXTRA_WEB_VIEW_URL = "WEB_VIEW_URL";

	/** Name under which the page's JavaScript finds the bridge. */
	private static final String JAVASCRIPT_BRIDGE_NAME = "Android";

	private WebView mWebView;

	private OverrideUrlWebViewClient mWebViewClient;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBroadcastReceivers();
		setContentView(R.layout.home);

		updateTabBarLayout();
		setTabBarBackgroundColor();
		setTabBarHomeIcon();
		GeneralActivityMethods.setOnClickMenuListener(this, TabBarManager.isTabBarCircleEnabled(getApplicationContext()));

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebViewClient = new OverrideUrlWebViewClient(getApplicationContext(), this, false);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.addJavascriptInterface(new JavaScriptInterface(getApplicationContext(), this), JAVASCRIPT_BRIDGE_NAME);

		loadUrl(getUrlToLoad(getIntent()));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		loadUrl(getUrlToLoad(intent));
	}

	/**
	 * The URL an intent asks for; the rental page and a plain start show the home page.
	 */
	private String getUrlToLoad(Intent intent) {
		if (ACTION_LOAD_URL.equals(intent.getAction()) && intent.hasExtra(EXTRA_WEB_VIEW_URL)) {
			return intent.getStringExtra(EXTRA_WEB_VIEW_URL);
		}
		return getString(R.string.home_url);
	}

	private void loadUrl(String url) {
		mWebView.loadUrl(CommonHelper.addLocationToUrl(url, mCurrentLocation));
	}

	@Override
	public void locationChanged(Location location) {
		OverrideUrlWebViewClient.mCurrentLocation = location;
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GeneralActivityMethods.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		mWebViewClient.onActivityDestroy();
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
	public void onUploadErrorReportImage(String errorReportId) {
	}

	@Override
	public void onToggleTabBarEvent(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.menu).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onPaymentFormReceived(String json) {
	}

	@Override
	public void onLanguageChanged(String language) {
	}
}
