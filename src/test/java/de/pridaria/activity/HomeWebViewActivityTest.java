/*
 * Exercises the home screen's WebView activity. It covers URL routing, load-error handling, log-in
 * from the dlkey cookie, log-out, cache clearing on a new website deploy, and the JavaScript
 * bridge registered as "Android". Bridge calls are made from a separate thread, after which the
 * main looper is drained, so work the bridge posts to the UI thread has run before the asserts.
 * launchAndLoad waits until the WebView has loaded a first URL. tearDown restores the two things
 * some tests change: the default locale and the splash screen.
 */
package de.pridaria.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallador.nextbikecardemulation.data.LoginDataSource;

import de.pridaria.App;
import de.pridaria.Host;
import de.pridaria.R;
import de.pridaria.service.BackgroundLocationService;
import de.pridaria.util.JavaScriptInterface;
import de.pridaria.util.SplashScreenManager;
import de.pridaria.util.TabBarManager;
import de.pridaria.util.WebsiteHashValueStore;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeWebViewActivityTest {

	/**
	 * The tests expect pages under this base to load inside the app, while other links leave it.
	 */
	private static final String HOME = "https://webview.bikeshare.example/";
	private static final String IMAGE = "https://api.bikeshare.example/images/placeholder.png";

	private BackendStandIn backend;
	private Application app;

	@Before
	public void setUp() throws Exception {
		backend = Host.prepare();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Locale.setDefault(Locale.US);
		SplashScreenManager.getInstance(app).dismissSplashScreen();
	}

	private static WebView webView(HomeWebViewActivity home) {
		return (WebView) home.findViewById(R.id.webview);
	}

	/**
	 * The last URL the shadow WebView was told to load; it is null until the first load, which
	 * launchAndLoad waits for.
	 */
	private static String loaded(HomeWebViewActivity home) {
		return shadowOf(webView(home)).getLastLoadedUrl();
	}

	private static JavaScriptInterface bridge(HomeWebViewActivity home) {
		// The object the activity registered under the JavaScript name "Android", cast so tests
		// can call its methods directly.
		return (JavaScriptInterface) shadowOf(webView(home)).getJavascriptInterface("Android");
	}

	private static WebViewClient client(HomeWebViewActivity home) {
		return shadowOf(webView(home)).getWebViewClient();
	}

	private static HomeWebViewActivity launchAndLoad() throws Exception {
		final HomeWebViewActivity home = (HomeWebViewActivity) Host.launch();
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loaded(home) != null;
			}
		}));
		return home;
	}

	/** A bridge call, made as the page makes it: off the UI thread. */
	private static void fromPage(Runnable call) throws InterruptedException {
		Thread page = new Thread(call);
		page.start();
		page.join();
		// join() lets the call finish before the looper is drained, so anything it posted to the
		// main thread runs here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String fetch(String url) throws Exception {
		return IOUtils.toString(new URL(url), "UTF-8");
	}

	/**
	 * The home page is the first URL loaded, and the tab bar shows with click handlers on its
	 * three buttons.
	 */
	@Test
	public void launcherShowsHomePageAndTabBar() throws Exception {
		HomeWebViewActivity home = launchAndLoad();

		assertEquals(HOME, loaded(home));
		assertTrue(home.findViewById(R.id.tab_bar).isShown());
		assertTrue(home.findViewById(R.id.home_menu).hasOnClickListeners());
		assertTrue(home.findViewById(R.id.map_menu).hasOnClickListeners());
		assertTrue(home.findViewById(R.id.bar_code_menu).hasOnClickListeners());
	}

	/**
	 * tel: links open the dialer, and both PDFs under HOME and links to other hosts leave the app
	 * through an intent. Other pages under HOME load in the WebView with the user's position
	 * appended. Each of these cases returns true.
	 */
	@Test
	public void linksAreRoutedInOrOutOfTheApp() throws Exception {
		HomeWebViewActivity home = launchAndLoad();
		Host.locate(51.34, 12.37);
		WebView web = webView(home);
		ShadowActivity shadow = shadowOf(home);

		assertTrue(client(home).shouldOverrideUrlLoading(web, "tel:+49341123"));
		assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
		assertTrue(client(home).shouldOverrideUrlLoading(web, HOME + "terms.pdf"));
		assertEquals(Uri.parse(HOME + "terms.pdf"), shadow.getNextStartedActivity().getData());
		assertTrue(client(home).shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
		assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());

		assertTrue("the WebView does not load the link a second time", client(home).shouldOverrideUrlLoading(web, HOME + "account"));
		// The query comes from Host.locate(51.34, 12.37) above: lat=51.34 and lng=12.37.
		assertEquals(HOME + "account?lat=51.34&lng=12.37", loaded(home));
	}

	/**
	 * Loading the logout page clears the user key in memory, in preferences and in the cookie,
	 * then loads a page under HOME other than the logout page.
	 */
	@Test
	public void logoutPageLogsOutAndLoadsHome() throws Exception {
		HomeWebViewActivity home = launchAndLoad();
		App.mUserKey = "key-anna";
		app.getSharedPreferences("pridaria", Context.MODE_PRIVATE).edit().putString("NB_USER_KEY", "key-anna").commit();
		CookieManager.getInstance().setCookie(HOME, "dlkey=key-anna");

		client(home).shouldOverrideUrlLoading(webView(home), HOME + "logout");

		assertNull(App.mUserKey);
		assertFalse(app.getSharedPreferences("pridaria", Context.MODE_PRIVATE).contains("NB_USER_KEY"));
		assertNull(CookieManager.getInstance().getCookie(HOME));
		assertTrue(loaded(home).startsWith(HOME) && !loaded(home).contains("logout"));
	}

	/**
	 * A load error loads about:blank and shows a retry dialog, whose positive button reloads the
	 * URL that failed. Afterwards, with two history entries, the first back press calls goBack
	 * once and the second finishes the activity.
	 */
	@Test
	public void loadErrorBlanksThePageAndOkRetries() throws Exception {
		HomeWebViewActivity home = launchAndLoad();

		client(home).onReceivedError(webView(home), WebViewClient.ERROR_HOST_LOOKUP, "no host", HOME + "rentals");

		assertEquals("about:blank", loaded(home));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drained so the reload the button triggers has run before the URL is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HOME + "rentals", loaded(home));

		shadowOf(webView(home)).pushEntryToHistory(HOME);
		shadowOf(webView(home)).pushEntryToHistory(HOME + "rentals");
		home.onBackPressed();
		assertEquals(1, shadowOf(webView(home)).getGoBackInvocations());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	/**
	 * onPageFinished for HOME logs in only when a dlkey cookie is set. The key then goes to
	 * App.mUserKey and preferences, the push id is sent to the backend for that key, and a widget
	 * update is the latest broadcast. The page's setLoginKey also reaches LoginDataSource.
	 */
	@Test
	public void finishedHomePageWithCookieLogsInAndSendsPushId() throws Exception {
		final HomeWebViewActivity home = launchAndLoad();
		// Waits for the push registration first, so there is an id to send once the log-in
		// happens.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return App.mRegID != null;
			}
		}));

		client(home).onPageFinished(webView(home), HOME);
		assertNull("no dlkey cookie, no log-in", App.mUserKey);

		CookieManager.getInstance().setCookie(HOME, "dlkey=key-anna");
		client(home).onPageFinished(webView(home), HOME);

		assertEquals("key-anna", App.mUserKey);
		assertEquals("key-anna", app.getSharedPreferences("pridaria", Context.MODE_PRIVATE).getString("NB_USER_KEY", null));
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return App.mRegID.equals(backend.pushIdOf("key-anna"));
			}
		}));
		// Takes the last broadcast only, so the one sent by the log-in is the one checked.
		Intent widgetUpdate = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetUpdate.getAction());

		fromPage(new Runnable() {
			@Override
			public void run() {
				bridge(home).setLoginKey("key-ben");
			}
		});
		assertEquals("key-ben", new LoginDataSource(app).getLoginKey());
	}

	/**
	 * A stored hash that differs from the one deploy.xml publishes makes the launch do three
	 * things. It deletes the file put in the cache directory, clears the WebView cache and stores
	 * the published hash, and still loads HOME.
	 */
	@Test
	public void redeployedWebsiteClearsTheCaches() throws Exception {
		WebsiteHashValueStore.saveHashValue(app, "old");
		File cached = new File(app.getCacheDir(), "page.html");
		assertTrue(cached.createNewFile());

		HomeWebViewActivity home = launchAndLoad();

		assertFalse(cached.exists());
		assertTrue(shadowOf(webView(home)).wasClearCacheCalled());
		// The published file quotes the hash, so finding the stored value in quotes shows the
		// launch saved the new one.
		assertTrue(fetch(HOME + "deploy.xml").contains("\"" + WebsiteHashValueStore.getHashValue(app) + "\""));
		assertEquals(HOME, loaded(home));
	}

	@Test
	public void unchangedWebsiteKeepsTheCaches() throws Exception {
		String deploy = fetch(HOME + "deploy.xml");
		// Takes the text between the first and last double quote of deploy.xml as the published
		// hash, the same span the redeploy test looks for.
		WebsiteHashValueStore.saveHashValue(app, deploy.substring(deploy.indexOf('"') + 1, deploy.lastIndexOf('"')));
		File cached = new File(app.getCacheDir(), "page.html");
		assertTrue(cached.createNewFile());

		HomeWebViewActivity home = launchAndLoad();

		assertTrue(cached.exists());
		assertFalse(shadowOf(webView(home)).wasClearCacheCalled());
		assertEquals(HOME, loaded(home));
	}

	/**
	 * The page's setSplashScreen stores an image source, which becomes available only after a
	 * wait. The next launch then shows a dialog with that image at once, and the page's
	 * dismissSplashScreen hides it.
	 */
	@Test
	public void keptSplashScreenShowsAtStartUntilThePageDismissesIt() throws Exception {
		final HomeWebViewActivity first = launchAndLoad();
		fromPage(new Runnable() {
			@Override
			public void run() {
				bridge(first).setSplashScreen(IMAGE);
			}
		});
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SplashScreenManager.isSplashScreenSourceAvailable(first);
			}
		}));

		// Uses Host.launch rather than launchAndLoad, because the splash dialog is checked right
		// after launch, before any wait for a load.
		final HomeWebViewActivity home = (HomeWebViewActivity) Host.launch();
		android.app.Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertNotNull(((ImageView) splash.findViewById(R.id.imageView_splash_screen)).getDrawable());

		fromPage(new Runnable() {
			@Override
			public void run() {
				bridge(home).dismissSplashScreen();
			}
		});
		assertFalse(splash.isShowing());
	}

	/**
	 * setPrimaryColor colours the tab bar, and setTabBarHomeIcon puts a 64-pixel-wide bitmap from
	 * the URL on the home button and records the source in TabBarManager. toggleTabbarKnubbel(0)
	 * swaps in the second tab bar, which keeps the colour and the click handlers. toggleTabBar(0)
	 * then hides the menu.
	 */
	@Test
	public void pageSetsTheTabBar() throws Exception {
		final HomeWebViewActivity home = launchAndLoad();
		fromPage(new Runnable() {
			@Override
			public void run() {
				bridge(home).setPrimaryColor("#ff0000");
				bridge(home).setTabBarHomeIcon(IMAGE);
			}
		});
		assertEquals(Color.RED, ((ColorDrawable) home.findViewById(R.id.tab_bar).getBackground()).getColor());
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((BitmapDrawable) ((ImageView) home.findViewById(R.id.home_menu)).getDrawable()).getBitmap().getWidth() == 64;
			}
		}));
		assertEquals(IMAGE, TabBarManager.getTabBarIconSource(home));

		fromPage(new Runnable() {
			@Override
			public void run() {
				bridge(home).toggleTabbarKnubbel(0);
			}
		});
		assertNull(home.findViewById(R.id.tab_bar));
		assertTrue(home.findViewById(R.id.tab_bar_2).isShown());
		assertTrue(home.findViewById(R.id.map_menu_2).hasOnClickListeners());
		assertEquals(Color.RED, ((ColorDrawable) home.findViewById(R.id.tab_bar_2).getBackground()).getColor());

		fromPage(new Runnable() {
			@Override
			public void run() {
				bridge(home).toggleTabBar(0);
			}
		});
		assertEquals(View.GONE, home.findViewById(R.id.menu).getVisibility());
	}

	/**
	 * gotoQrCode starts the scanner for a result with request code 51234, and gotoMap starts the
	 * map activity.
	 */
	@Test
	public void pageOpensScannerAndMap() throws Exception {
		final HomeWebViewActivity home = launchAndLoad();
		fromPage(new Runnable() {
			@Override
			public void run() {
				bridge(home).gotoQrCode();
			}
		});
		ShadowActivity.IntentForResult scanner = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(QRCodeScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
		assertEquals(51234, scanner.requestCode);

		fromPage(new Runnable() {
			@Override
			public void run() {
				bridge(home).gotoMap();
			}
		});
		assertEquals(PridariaMapFragment.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opaque pixels drawn from a Random seeded with 7, so every run gives the same image. OR-ing
	 * in 0xff000000 sets alpha to 255. Random data compresses poorly as PNG, so the size chosen
	 * drives the size of the upload.
	 */
	private static Bitmap noise(int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Random random = new Random(7);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				bitmap.setPixel(x, y, random.nextInt() | 0xff000000);
			}
		}
		return bitmap;
	}

	/**
	 * Has the bridge start the camera for an error report and checks that an image-capture intent
	 * was started for a result. It then returns the given bitmap in the "data" extra, where a
	 * camera thumbnail comes back.
	 */
	private void takePhotoFor(final HomeWebViewActivity home, final String errorReportId, Bitmap photo) throws Exception {
		fromPage(new Runnable() {
			@Override
			public void run() {
				bridge(home).uploadErrorReportImage(errorReportId);
			}
		});
		ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(home).receiveResult(camera.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("data", photo));
	}

	/**
	 * A 32-pixel photo reaches the backend as PNG, its first four bytes being the PNG signature,
	 * and a toast says it was sent. For a 700-pixel noise photo the backend stores nothing and the
	 * failure toast shows.
	 */
	@Test
	public void errorReportPhotoIsUploadedOrTheFailureTold() throws Exception {
		HomeWebViewActivity home = launchAndLoad();

		takePhotoFor(home, "42", noise(32));
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "The picture was sent.".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(backend.pictureOf("42"), 4));

		takePhotoFor(home, "43", noise(700));
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "The picture could not be sent.".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		assertNull(backend.pictureOf("43"));
	}

	/**
	 * The dialog's WebView must load exactly this markup as its data.
	 */
	private static final String PAYMENT_FORM = "<form action=\"https://pay.example/\" style=\"color:#333\"><input name=\"iban\"></form>";

	/**
	 * sendPaymentForm shows an alert titled Payment whose view is a WebView loaded with the form,
	 * and the alert's negative button closes it.
	 */
	@Test
	public void paymentFormShowsUntilCancelled() throws Exception {
		final HomeWebViewActivity home = launchAndLoad();
		fromPage(new Runnable() {
			@Override
			public void run() {
				bridge(home).sendPaymentForm(PAYMENT_FORM);
			}
		});

		AlertDialog payment = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(payment.isShowing());
		assertEquals("Payment", shadowOf(payment).getTitle());
		WebView form = (WebView) shadowOf(payment).getView();
		assertEquals(PAYMENT_FORM, shadowOf(form).getLastLoadDataWithBaseURL().data);
		payment.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(payment.isShowing());
	}

	/**
	 * setNativeLanguage recreates the screen. The new activity is taken from the lifecycle monitor
	 * as the resumed one, and its scan button reads "Scannen" instead of "Scan".
	 */
	@Test
	public void nativeLanguageSwitchesTheScreen() throws Exception {
		final HomeWebViewActivity home = launchAndLoad();
		assertEquals("Scan", ((TextView) home.findViewById(R.id.bar_code_menu)).getText().toString());

		fromPage(new Runnable() {
			@Override
			public void run() {
				bridge(home).setNativeLanguage("de");
			}
		});

		HomeWebViewActivity recreated = (HomeWebViewActivity) ActivityLifecycleMonitorRegistry.getInstance()
				.getActivitiesInStage(Stage.RESUMED).iterator().next();
		assertEquals("Scannen", ((TextView) recreated.findViewById(R.id.bar_code_menu)).getText().toString());
		// only the new screen's bridge still listens for locations
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(BackgroundLocationService.ACTION_LOCATION_UPDATE)).size());
	}

	/**
	 * getLocation returns the position set by Host.locate as JSON, and getDeviceInformation
	 * reports type "android". toggleFlashlight returns the new state, on and then off, and
	 * openPridariaAppInStore starts a view intent for the store page.
	 */
	@Test
	public void bridgeAnswersLocationDeviceFlashlightAndStore() throws Exception {
		HomeWebViewActivity home = launchAndLoad();
		Host.locate(51.34, 12.37);
		JavaScriptInterface bridge = bridge(home);

		JSONObject location = new JSONObject(bridge.getLocation());
		assertEquals(51.34, location.getDouble("latitude"), 1e-9);
		assertEquals(12.37, location.getDouble("longitude"), 1e-9);
		assertEquals("android", new JSONObject(bridge.getDeviceInformation()).getString("type"));

		assertTrue(bridge.toggleFlashlight());
		assertFalse(bridge.toggleFlashlight());

		// With checkActivities on, starting an intent that no activity resolves throws, so a
		// browser is registered for the store URL first.
		shadowOf(app).checkActivities(true);
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.pridaria"));
		ResolveInfo browserApp = new ResolveInfo();
		browserApp.activityInfo = new android.content.pm.ActivityInfo();
		browserApp.activityInfo.packageName = "com.android.browser";
		browserApp.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, browserApp);
		bridge.openPridariaAppInStore();
		assertEquals(browser.getData(), shadowOf(app).getNextStartedActivity().getData());
	}
}
