/*
 * Places the app widget through Robolectric's widget manager and waits for its text to reach each
 * expected state as the login data and widget size change. The login key is written to the app's
 * shared preferences, and App.updateWidget requests a refresh, so the widget text follows the key.
 * A tap goes through WidgetActivity, which forwards to the rental page and closes.
 */
package de.pridaria.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.pridaria.App;
import de.pridaria.Host;
import de.pridaria.R;
import de.pridaria.activity.HomeWebViewActivity;
import de.pridaria.activity.WidgetActivity;

import java.net.URL;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PridariaWidgetProviderTest {

	private Application app;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	private void logIn(String loginKey) {
		// commit writes synchronously, so the key is stored before the widget is created or
		// refreshed.
		app.getSharedPreferences("pridaria", Context.MODE_PRIVATE).edit().putString("NB_USER_KEY", loginKey).commit();
	}

	private String textOf(int widgetId) {
		// Reads the text from the view that the widget manager currently holds for this widget.
		return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_text)).getText().toString();
	}

	private void waitForText(final int widgetId, final String text) throws Exception {
		// Fails the test unless Host.waitFor reports that the widget text became equal to the
		// expected text.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(textOf(widgetId));
			}
		}));
	}

	@Test
	public void placedWidgetShowsTheOpenRentalsAndATapOpensTheRentalPage() throws Exception {
		// Opens a rental for this key and board computer with a direct request before logging in,
		// so the widget has a rental to list; the response body is not used.
		IOUtils.toString(new URL("https://api.pridaria.net/api2/rent.xml?apikey=k&loginkey=key-anna&boardcomputer=259"), "UTF-8");
		logIn("key-anna");

		int widgetId = widgets.createWidget(PridariaWidgetProvider.class, R.layout.small_widget_layout);

		waitForText(widgetId, "Current rentals:\n10002 (2580)");
		assertNotNull(widgets.getViewFor(widgetId).findViewById(R.id.widget_small_layout));
		// The tap must go through WidgetActivity, which starts the rental-page load and then
		// finishes itself.
		widgets.getViewFor(widgetId).performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetActivity.class.getName(), tap.getComponent().getClassName());

		WidgetActivity widgetActivity = Robolectric.buildActivity(WidgetActivity.class, tap).setup().get();
		Intent rentals = shadowOf(widgetActivity).getNextStartedActivity();
		assertEquals(HomeWebViewActivity.ACTION_LOAD_RENTAL_PAGE, rentals.getAction());
		assertTrue(widgetActivity.isFinishing());
	}

	@Test
	public void widgetShowsLogInPromptOrNoRentalsAndFollowsItsWidth() throws Exception {
		int widgetId = widgets.createWidget(PridariaWidgetProvider.class, R.layout.small_widget_layout);
		waitForText(widgetId, "Please log in");

		logIn("key-cleo");
		// After the key changes, the test requests the refresh explicitly.
		App.updateWidget();
		waitForText(widgetId, "No current rentals");

		Bundle wide = new Bundle();
		// A minimum width of 250 must switch the widget to its wide layout, which is recognised by
		// its widget_layout view; the text must stay the same in that layout.
		wide.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
		AppWidgetManager.getInstance(app).updateAppWidgetOptions(widgetId, wide);
		App.updateWidget();
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return widgets.getViewFor(widgetId).findViewById(R.id.widget_layout) != null;
			}
		}));
		waitForText(widgetId, "No current rentals");
	}
}
