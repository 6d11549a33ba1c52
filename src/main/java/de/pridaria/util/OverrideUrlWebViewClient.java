/*
 * Routes the WebView's navigation and watches finished pages to keep the app's login state in step
 * with its cookies. shouldOverrideUrlLoading handles each link: one prefix is dropped, phone links
 * open the dialer, PDFs and foreign hosts open in an outside app, and the rest are reloaded here
 * with the current location attached, with a logout URL first clearing the session. onPageFinished
 * reads the login cookie once a home page loads and refreshes the widget on lookup pages; the user
 * key lives in App.mUserKey and in the "pridaria" preferences. Load errors other than 401 blank
 * the view and show a dialog that onActivityDestroy dismisses.
 */
package de.pridaria.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.pridaria.App;
import de.pridaria.R;
import de.pridaria.model.WebViewError;
import de.pridaria.task.BaseTask;
import de.pridaria.task.DownloadFilesTask;
import de.pridaria.task.listener.OnTaskCompleteListener;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OverrideUrlWebViewClient extends WebViewClient implements
		OnTaskCompleteListener {
	private static final String TAG = OverrideUrlWebViewClient.class
			.getSimpleName();

	/**
	 * Both references are weak, so each use calls get() again and skips the step or takes a
	 * fallback when it returns null.
	 */
	private final WeakReference<Activity> activityWeakRef;
	private final WeakReference<Context> contextWeakRef;
	/**
	 * The last error dialog shown, kept so onActivityDestroy can dismiss it.
	 */
	private Dialog dialog;

	/**
	 * Shared by every instance and passed to CommonHelper.addLocationToUrl with each URL this
	 * client loads; nothing here assigns it.
	 */
	public static Location mCurrentLocation;

	public OverrideUrlWebViewClient(Context context, Activity activity,
			boolean isShowSplash) {
		this.activityWeakRef = new WeakReference<Activity>(activity);
		this.contextWeakRef = new WeakReference<Context>(context);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The checks run in order and the first match wins; every branch returns true, so the
		// WebView never loads the link on its own.
		Uri mUri = Uri.parse(url);

		// Links with this prefix are consumed without any load.
		if (url.startsWith("wvjbscheme://__WVJB_QUEUE_MESSAGE__")) {
			return true;

		} else if (activityWeakRef.get() != null
				&& "tel".equalsIgnoreCase(mUri.getScheme())) {
			// ACTION_DIAL only fills the number into the dialer; the user still places the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, mUri);
			activityWeakRef.get().startActivity(intent);
			return true;
		} else if (activityWeakRef.get() != null
				&& "mailto".equalsIgnoreCase(mUri.getScheme())) {
			Log.d(TAG, "mUri.getScheme(): " + mUri.getScheme());

			return true;
		} else if (activityWeakRef.get() != null
				&& mUri != null
				&& mUri.getHost() != null
				&& (mUri.getLastPathSegment() != null
				&& mUri.getLastPathSegment().endsWith(".pdf")
				|| !mUri.getHost().equalsIgnoreCase("short.example")
				&& !mUri.getHost().equalsIgnoreCase("bikeshare.example")
				&& !mUri.getHost().equalsIgnoreCase("my.bikeshare.example")
				&& !mUri.getHost().equalsIgnoreCase("api.bikeshare.example")
				&& !mUri.getHost().equalsIgnoreCase("templates.bikeshare.example")
				&& !mUri.getHost().equalsIgnoreCase("iframe.bikeshare.example")
				&& !mUri.getHost().equalsIgnoreCase("otp.bikeshare.example")
				&& !mUri.getHost().equalsIgnoreCase("webview.bikeshare.example"))

		) {
			// present in the default mobile browser (outside of the app)
			Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
			// Reached when the last path segment ends in ".pdf", whatever the host, or when the
			// host is none of the listed ones; && binds tighter than ||, so a PDF on a listed host
			// also lands here. A link with no host skips this branch.
			activityWeakRef.get().startActivity(intent);
			return true;
		} else {
			if (contextWeakRef.get() != null) {
				// LITERAL makes the resource string plain text, so find() is a case-insensitive
				// substring test rather than a regex.
				Pattern logoutPattern = Pattern.compile(contextWeakRef.get().getString(R.string.logout_url_pattern), Pattern.CASE_INSENSITIVE
						| Pattern.LITERAL);
				Matcher m = logoutPattern.matcher(url);
				if (m.find()) {
					// The session is cleared before the home URL is requested.
					logoutUser();
					view.loadUrl(CommonHelper.addLocationToUrl(contextWeakRef.get().getString(R.string.home_url),mCurrentLocation));
				} else {
					view.loadUrl(CommonHelper.addLocationToUrl(url, mCurrentLocation));
				}
			} else {
				// Without a context the logout check is skipped, since logoutUser needs the
				// context for the preferences.
				view.loadUrl(CommonHelper.addLocationToUrl(url, mCurrentLocation));
			}

			// The load above replaces the link's own, so the WebView does not load the link too.
			return true;
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		CookieSyncManager.getInstance().sync();

		// Both checks can run in one call: if loginUser sets the key here, the lookup check below
		// already sees it.
		if (TextUtils.isEmpty(App.mUserKey) && contextWeakRef.get() != null) {
			Pattern homePattern = Pattern.compile(contextWeakRef.get().getString(R.string.home_url_pattern),
					Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
			Matcher m = homePattern.matcher(url);
			if (m.find()) {
				loginUser(url);
			}
		}

		if (!TextUtils.isEmpty(App.mUserKey) && contextWeakRef.get() != null) {
			Pattern pattern = Pattern.compile(contextWeakRef.get().getString(R.string.lookup_url_pattern),
					Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
			Matcher m = pattern.matcher(url);
			if (m.find()) {
				App.updateWidget();
			}
		}
		super.onPageFinished(view, url);
	}

	/**
	 * Example: cookies "sid=1; DLKEY=abc" split into "sid=1" and " DLKEY=abc"; the second name
	 * contains dlkey ignoring case, so "abc" becomes the key. An entry whose value holds another
	 * '=' splits into more than two parts and is skipped, and only the first match counts.
	 */
	private void loginUser(String url) {
		String cookies = getCookies(url);

		Pattern dlkeyPattern = Pattern.compile("dlkey", Pattern.CASE_INSENSITIVE
				| Pattern.LITERAL);

		// getCookie may return null, which isEmpty also rejects; a cookie string without dlkey
		// anywhere stops here.
		if (TextUtils.isEmpty(cookies) || !dlkeyPattern.matcher(cookies).find()) {
			return;
		}
		String[] cookie = cookies.split(";");

		for (int i = 0; i < cookie.length; i++) {
			String[] valueKey = cookie[i].split("=");
			if (valueKey.length == 2 && dlkeyPattern.matcher(valueKey[0]).find()) {
				App.mUserKey = valueKey[1];
				// Relies on the caller's check that the context is present.
				SharedPreferences prefs = contextWeakRef.get().getSharedPreferences("pridaria", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("NB_USER_KEY", valueKey[1]);
				editor.commit();
				// Registration is queued only when a registration id is already known.
				if (!TextUtils.isEmpty(App.mRegID)) {
					DownloadFilesTask downloadFilesTask = DownloadFilesTask.getInstance(contextWeakRef.get());
					String registerURL = String.format(
							"https://bikeshare.example/api/addAppMessageId.xml?apikey=YOUR_API_KEY&loginkey=%s&type=android&message_id=%s",
							App.mUserKey, App.mRegID);
					downloadFilesTask.queueDownload(registerURL, "REGISTER");


				}

				App.updateWidget();
				break;
			}
		}

	}

	/**
	 * Like loginUser, relies on the caller having checked the context. Removing all cookies also
	 * drops the dlkey cookie, so the next home page does not log the user back in.
	 */
	private void logoutUser() {
		CookieManager.getInstance().removeAllCookie();
		App.mUserKey = null;
		SharedPreferences prefs = contextWeakRef.get().getSharedPreferences("pridaria", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("NB_USER_KEY");
		editor.commit();
		App.updateWidget();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// 401 is left to the default handling; every other code replaces the page.
		if (errorCode == 401) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		} else {
			view.stopLoading();
			view.loadUrl("about:blank");
			// With no live activity, no dialog is shown and the view just stays blank.
			if (activityWeakRef.get() != null
					&& !activityWeakRef.get().isFinishing()) {
				WebViewError webViewError = new WebViewError(view, failingUrl);
				// Passes this client and the WebViewError along; repeatTask reloads the failing
				// URL from such an error into the same view.
				dialog = DialogCreator.createDialog(activityWeakRef.get(),
						2,
						4, this,
						webViewError);
				dialog.show();
			}
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		super.onReceivedSslError(view, handler, error);

	}

	@Override
	public void onTaskComplete(int taskId, BaseTask task) {

	}

	@Override
	public void workTaskResult(int taskId, Object object) {

	}

	@Override
	public void repeatTask(int taskType, Object data) {
		// data must be a WebViewError, otherwise the cast throws ClassCastException.
		WebViewError webViewError = (WebViewError) data;
		webViewError.getView().loadUrl(webViewError.getFailingUrl());

	}

	@Override
	public void onCancelled(int taskId) {
	}

	/**
	 * Call from the activity's teardown so the error dialog does not outlive it.
	 */
	public void onActivityDestroy() {

		if (dialog != null) {
			dialog.dismiss();
		}

	}

	/**
	 * Returns the cookie string for the URL, or null when none is held.
	 */
	public String getCookies(String siteName) {
		CookieManager cookieManager = CookieManager.getInstance();
		return cookieManager.getCookie(siteName);
	}
}
