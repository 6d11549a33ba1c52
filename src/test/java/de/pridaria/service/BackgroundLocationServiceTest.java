/*
 * Checks that a location fix reaches the static location field and a location-update broadcast
 * while the home activity is running. It then checks that, once the activity is paused and
 * stopped, a new fix produces neither.
 */
package de.pridaria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import de.pridaria.Host;
import de.pridaria.activity.HomeWebViewActivity;
import de.pridaria.util.OverrideUrlWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationServiceTest {

	private static int locationBroadcasts(Application app) {
		int count = 0;
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			count += BackgroundLocationService.ACTION_LOCATION_UPDATE.equals(broadcast.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void fixReachesTheBoundScreenAndTheBroadcastWhileAScreenIsBound() throws Exception {
		Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<HomeWebViewActivity> home = Robolectric.buildActivity(HomeWebViewActivity.class).setup();
		Host.settle();

		// Delivers a fix through Host while the activity is bound; the asserts below compare
		// coordinates exactly, with a delta of 0.
		Host.locate(51.34, 12.37);

		Location location = OverrideUrlWebViewClient.mCurrentLocation;
		assertEquals(51.34, location.getLatitude(), 0);
		assertEquals(12.37, location.getLongitude(), 0);
		// The most recent broadcast must carry the same location that the field holds.
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(location, broadcast.getParcelableExtra(BackgroundLocationService.INTENT_KEY_EXTRA_LOCATION));

		home.pause().stop();
		Host.settle();
		int before = locationBroadcasts(app);
		// The field is static and outlives the first fix, so it is cleared here; a non-null value
		// afterwards would show that a fix still got through.
		OverrideUrlWebViewClient.mCurrentLocation = null;
		Host.locate(51.35, 12.38);
		assertEquals("no screen bound, the service is gone", before, locationBroadcasts(app));
		assertNull(OverrideUrlWebViewClient.mCurrentLocation);
	}
}
