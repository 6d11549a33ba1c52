/*
 * Keeps a home-screen widget listing the user's open rentals. On an update, if the "pridaria"
 * preferences hold a login key, it queues a list download with this provider as listener.
 * workTaskResult then caches the result in a static Account and redraws. Without a key it redraws
 * at once and shows a login prompt. Each redraw picks a full or small layout from the widget's
 * minimum width, makes a tap open WidgetActivity, and fills the text from the cached account.
 * reallyUpdateTheWidget reads the context, manager and ids stored by onUpdate, so it depends on
 * onUpdate having run first.
 */
package de.pridaria.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import de.pridaria.R;
import de.pridaria.activity.WidgetActivity;
import de.pridaria.model.Account;
import de.pridaria.model.Rental;
import de.pridaria.task.BaseTask;
import de.pridaria.task.DownloadFilesTask;
import de.pridaria.task.listener.OnTaskCompleteListener;

public class PridariaWidgetProvider extends AppWidgetProvider implements
		OnTaskCompleteListener {
	private int[] mAppWidgetIds;
	private AppWidgetManager mAppWidgetManager;

	/**
	 * Static, so the last downloaded account is still available when onAppWidgetOptionsChanged
	 * redraws without a new download.
	 */
	private static Account account;

	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		this.mContext = context;
		this.mAppWidgetManager = appWidgetManager;
		this.mAppWidgetIds = appWidgetIds;

		final SharedPreferences preferences = context.getSharedPreferences(
				"pridaria", Context.MODE_PRIVATE);
		final String value = preferences.getString("NB_USER_KEY", null);
		if (value != null) {
			final DownloadFilesTask downloadThread = DownloadFilesTask
					.getInstance(context);

			// The stored login key is inserted into the query, and the "LIST" tag identifies the
			// request in the download queue.
			final String url = String
					.format("https://bikes.example/api/list.xml?apikey=YOUR_API_KEY&loginkey=%s&limit=%d",
							value, 0);

			// The result arrives asynchronously in workTaskResult, which performs the redraw;
			// until then the widget keeps its previous view.
			downloadThread.queueDownload(this, url, "LIST");
		} else {
			reallyUpdateTheWidget();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		// Only this widget is redrawn, using the minimum size read back from the manager.
		Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

		int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

		RemoteViews updateViews = getRemoteViews(context, minWidth, minHeight);

		appWidgetManager.updateAppWidget(appWidgetId, updateViews);

		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
	}

	@SuppressLint("InlinedApi")
	private void reallyUpdateTheWidget() {
		for (int widgetId : mAppWidgetIds) {
			// Defaults used before Jelly Bean, where size options are unavailable; a width of 110
			// gives getCellsForSize 1, so those devices always get the small layout.
			int minWidth = 110;
			int minHeight = 40;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Bundle options = mAppWidgetManager.getAppWidgetOptions(widgetId);

				minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
				minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			}

			RemoteViews updateViews = getRemoteViews(mContext, minWidth,
					minHeight);

			mAppWidgetManager.updateAppWidget(widgetId, updateViews);
		}

	}

	private RemoteViews getRemoteViews(Context context, int minWidth,
			int minHeight) {
		RemoteViews updateViews = null;

		// Two or more cells select the full layout. For example, a width of 180 gives 2 cells,
		// while 110 gives 1 cell and the small layout.
		if (getCellsForSize(minWidth) >= 2) {
			updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);

			final Intent intent = new Intent(context, WidgetActivity.class);
			final PendingIntent pendingIntent = PendingIntent.getActivity(
					context, 0, intent, 0);

			updateViews.setOnClickPendingIntent(R.id.widget_layout,
					pendingIntent);
		} else {
			updateViews = new RemoteViews(context.getPackageName(),
					R.layout.small_widget_layout);

			final Intent intent = new Intent(context, WidgetActivity.class);
			final PendingIntent pendingIntent = PendingIntent.getActivity(
					context, 0, intent, 0);

			updateViews.setOnClickPendingIntent(R.id.widget_small_layout,
					pendingIntent);
		}

		if (updateViews != null) {
			String value = context.getSharedPreferences("pridaria",
					Context.MODE_PRIVATE).getString("NB_USER_KEY", null);

			// No stored key means logged out, so the cached account is cleared and cannot show an
			// earlier user's rentals later.
			if (value == null) {
				account = null;
				updateViews.setTextViewText(R.id.widget_text,
						context.getString(R.string.widget_error_login));
			} else if (account != null && account.getRentalList() != null
					&& account.getRentalList().size() > 0) {
				// A rental counts as current when its end time is 0. Each current rental adds a
				// line "bike (code)" under the heading, and when none are current the no-rentals
				// text is shown instead.
				int count = 0;
				StringBuilder sb = new StringBuilder(
						context.getString(R.string.current_rentals));
				for (Rental rental : account.getRentalList()) {
					if (rental.getEnd_time().intValue() == 0) {
						sb.append("\n" + rental.getBike() + " ("
								+ rental.getCode() + ")");
						count++;
					}
				}
				if (count > 0) {
					updateViews.setTextViewText(R.id.widget_text, sb);
				} else {
					updateViews.setTextViewText(R.id.widget_text,
							context.getString(R.string.no_current_rentals));
				}
			} else {
				// Also reached when the account is null, for example after a download that
				// returned no Account.
				updateViews.setTextViewText(R.id.widget_text,
						context.getString(R.string.no_current_rentals));
			}
		}

		return updateViews;
	}

	/**
	 * 
	 * @param size
	 *            widget size in dp
	 * @return number of cells, counting 70dp per cell minus 30dp padding
	 */
	private static int getCellsForSize(int size) {
		// Finds the smallest n with 70n−30 ≥ size and returns n−1. For size 250 the bounds are
		// 110, 180 and 250, so n stops at 4 and 3 is returned. Any size up to 110, including 0,
		// yields 1.
		int n = 2;
		while (70 * n - 30 < size) {
			++n;
		}
		return n - 1;
	}

	/**
	 * Only workTaskResult updates the widget; the other listener callbacks here do nothing.
	 */
	@Override
	public void onTaskComplete(int requestDataTypeInt, BaseTask task) {
	}

	@Override
	public void workTaskResult(int requestDataTypeInt, Object object) {
		// Any result that is not an Account, including null, clears the cached account; the widget
		// is redrawn in both cases.
		if (object != null && object instanceof Account) {
			account = (Account) object;
		} else {
			account = null;
		}
		reallyUpdateTheWidget();
	}

	@Override
	public void repeatTask(int requestDataTypeInt, Object object) {
	}

	@Override
	public void onCancelled(int tag) {
	}
}
