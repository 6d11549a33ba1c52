/*
 * Tests the map screen that the home screen's map button opens. It shows a loading dialog while
 * station data is read from the stored file or downloaded, fills the static App.cities and draws
 * city markers. Zoomed in, it draws place markers with overlays instead, and it also draws
 * flexzone polygons. Each test launches the home activity in setUp and builds the map from the
 * intent the button starts. Tests wait on App.cities and the markers, which fill in after setup,
 * and those that open the map twice set App.cities to null in between.
 */
package de.pridaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import de.pridaria.App;
import de.pridaria.Host;
import de.pridaria.R;
import de.pridaria.util.AppColorStore;
import de.pridaria.util.TabBarManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PridariaMapFragmentTest {

	/**
	 * Camera target the tests zoom to; the assertions expect Leipzig's places in view around it.
	 */
	private static final LatLng LEIPZIG = new LatLng(51.3410, 12.3785);

	private Application app;
	private HomeWebViewActivity home;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		home = (HomeWebViewActivity) Host.launch();
		Host.settle();
	}

	/** The tab bar's map button, as the user taps it on the home screen. */
	private ActivityController<PridariaMapFragment> mapIntent() {
		// Clicking the real button makes the test use the intent the home screen builds, rather
		// than one made here.
		home.findViewById(R.id.map_menu).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(PridariaMapFragment.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PridariaMapFragment.class, intent);
	}

	private PridariaMapFragment openMap() {
		return mapIntent().setup().get();
	}

	private static GoogleMap googleMap(PridariaMapFragment map) {
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
	}

	private static void waitForMarkers(final GoogleMap googleMap) throws Exception {
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both must hold: the cities loaded and at least one marker drawn, because markers
				// appear only after the data.
				return App.cities != null && !googleMap.getMarkers().isEmpty();
			}
		}));
	}

	/**
	 * Markers keyed by title; where two markers share a title, only the last one is kept.
	 */
	private static Map<String, Marker> markersByTitle(GoogleMap googleMap) {
		Map<String, Marker> markers = new HashMap<>();
		for (Marker marker : googleMap.getMarkers()) {
			markers.put(marker.getTitle(), marker);
		}
		return markers;
	}

	private static int icon(Map<String, Marker> markers, String title) {
		// The drawable resource the marker's icon was created from.
		return markers.get(title).getIcon().getResourceId();
	}

	/**
	 * The looper is drained after start so the loading dialog is showing before the activity is
	 * resumed and checked. The download fills four cities, hides the dialog and writes the stored
	 * file. A later update around the user's location writes its own file, after which the second
	 * city holds four places and there are still four cities.
	 */
	@Test
	public void stationsAreDownloadedWhileTheLoadingDialogShows() throws Exception {
		Host.locate(51.3397, 12.3731);
		ActivityController<PridariaMapFragment> controller = mapIntent().create().start();
		shadowOf(Looper.getMainLooper()).idle();
		PridariaMapFragment map = controller.postCreate(null).resume().visible().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && ShadowDialog.getShownDialogs().contains(loading));

		GoogleMap googleMap = googleMap(map);
		waitForMarkers(googleMap);
		assertEquals(4, App.cities.size());
		assertFalse(loading.isShowing());
		assertTrue(new File(map.getFilesDir(), "pridaria.xml").exists());
		assertEquals("#13#", markersByTitle(googleMap).get("Leipzig").getSnippet());
		// the update around the user keeps only the stations within 50 km
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new File(RuntimeEnvironment.getApplication().getFilesDir(), "pridaria_update.xml").exists();
			}
		}));
		Host.settle();
		assertEquals(4, App.cities.get(1).getPlaceList().size());
		assertEquals(4, App.cities.size());
	}

	/**
	 * A stored file one hour old is read instead of downloading, giving the single city it holds.
	 * At 25 hours the data is downloaded again. A stored file cut short still ends with the
	 * loading dialog hidden and App.cities left null.
	 */
	@Test
	public void storedStationsAreUsedForADayThenFetchedAgain() throws Exception {
		try (FileOutputStream out = app.openFileOutput("pridaria.xml", Context.MODE_PRIVATE)) {
			out.write("<markers><country><city uid=\"9\" name=\"Kept\" lat=\"50\" lng=\"10\" zoom=\"12\"/></country></markers>".getBytes("UTF-8"));
		}
		// The file's age comes from the preference named after the file, not from the file itself.
		app.getSharedPreferences("pridaria", Context.MODE_PRIVATE).edit().putLong("pridaria.xml", System.currentTimeMillis() - 3600000).commit();
		waitForMarkers(googleMap(openMap()));
		assertEquals("Kept", App.cities.valueAt(0).getName());
		assertEquals(1, App.cities.size());

		App.cities = null;
		app.getSharedPreferences("pridaria", Context.MODE_PRIVATE).edit().putLong("pridaria.xml", System.currentTimeMillis() - 25 * 3600000L).commit();
		waitForMarkers(googleMap(openMap()));
		assertEquals(4, App.cities.size());

		// a stored file cut short ends the loading too
		App.cities = null;
		try (FileOutputStream out = app.openFileOutput("pridaria.xml", Context.MODE_PRIVATE)) {
			out.write("<markers><country><city uid=\"9\" name=\"Ke".getBytes("UTF-8"));
		}
		openMap();
		final Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !loading.isShowing();
			}
		}));
		assertNull(App.cities);
	}

	@Test
	public void zoomDecidesBetweenCityAndPlaceMarkers() throws Exception {
		GoogleMap googleMap = googleMap(openMap());
		waitForMarkers(googleMap);
		assertEquals(4, googleMap.getMarkers().size());

		// a tap on a city zooms to the city's zoom, where its places replace the city markers
		googleMap.clickMarker(markersByTitle(googleMap).get("Leipzig"));
		assertEquals(13f, googleMap.getCameraPosition().zoom, 0);
		Map<String, Marker> places = markersByTitle(googleMap);
		assertEquals(4, places.size());
		assertNull(places.get("Leipzig"));
		assertTrue(googleMap.getGroundOverlays().isEmpty());

		// At zoom 14 one place gets a ground overlay at its position, where zoom 13 showed none.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LEIPZIG, 14));
		assertEquals(1, googleMap.getGroundOverlays().size());
		assertEquals(new LatLng(51.3375, 12.3790), googleMap.getGroundOverlays().get(0).getPosition());

		// places that leave the view lose marker and circle
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.3404, 12.3747), 16));
		assertEquals(1, googleMap.getMarkers().size());
		assertEquals("Markt", googleMap.getMarkers().get(0).getTitle());
		assertTrue(googleMap.getGroundOverlays().isEmpty());

		// Zooming out to 10 brings back the four city markers, the distant city included.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LEIPZIG, 10));
		assertEquals(4, googleMap.getMarkers().size());
		assertNotNull(markersByTitle(googleMap).get("Budapest"));
	}

	/**
	 * Each city is zoomed to in turn, and each place's icon resource is checked. The icon depends
	 * on the city's icon set and on the place: active or inactive, single or group, a bike, or a
	 * cargo bike.
	 */
	@Test
	public void markerIconFollowsTheCitysSetAndThePlacesKind() throws Exception {
		GoogleMap googleMap = googleMap(openMap());
		waitForMarkers(googleMap);

		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LEIPZIG, 14));
		Map<String, Marker> leipzig = markersByTitle(googleMap);
		assertEquals(R.drawable.pridaria_icon_single_active, icon(leipzig, "Hauptbahnhof"));
		assertEquals(R.drawable.pridaria_icon_single_inactive, icon(leipzig, "Markt"));
		assertEquals(R.drawable.pridaria_icon_single_bike_active, icon(leipzig, "BIKE 10042"));
		assertEquals(R.drawable.pridaria_icon_single_active, icon(leipzig, "Augustusplatz"));

		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.6600, 9.1793), 14));
		Map<String, Marker> konstanz = markersByTitle(googleMap);
		assertEquals(R.drawable.tink_cargo_bike, icon(konstanz, "Bahnhof Konstanz"));
		assertEquals(R.drawable.pridaria_icon_single_inactive, icon(konstanz, "Hafen"));

		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.4937, 19.0578), 14));
		Map<String, Marker> budapest = markersByTitle(googleMap);
		assertEquals(R.drawable.molbubi_icon_single_active, icon(budapest, "Deak ter"));
		assertEquals(R.drawable.molbubi_icon_group_inactive, icon(budapest, "Kalvin ter"));

		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.0520, 13.7373), 14));
		Map<String, Marker> dresden = markersByTitle(googleMap);
		assertEquals(R.drawable.szbike_icon_single_active, icon(dresden, "Postplatz"));
		assertEquals(R.drawable.szbike_icon_single_bike_active, icon(dresden, "BIKE 20077"));
	}

	/**
	 * Returns null when the view is not visible, so a test can assert that a line is hidden.
	 */
	private static String text(View window, int id) {
		TextView view = (TextView) window.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Without a location the walking-distance line is hidden, and with one it shows minutes.
	 * Counts of 1 use the singular, and a bike's own marker has no free-racks line. Clicking a
	 * place's info window opens its station page in the home activity.
	 */
	@Test
	public void infoWindowDescribesThePlaceAndOpensItsPage() throws Exception {
		PridariaMapFragment map = openMap();
		GoogleMap googleMap = googleMap(map);
		waitForMarkers(googleMap);
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LEIPZIG, 14));

		googleMap.clickMarker(markersByTitle(googleMap).get("Markt"));
		assertNull("no location, no walking minutes", text(googleMap.getInfoWindow(), R.id.textView_distance));

		Host.locate(51.3397, 12.3731);
		googleMap.clickMarker(markersByTitle(googleMap).get("Hauptbahnhof"));
		View window = googleMap.getInfoWindow();
		assertEquals("Hauptbahnhof", text(window, R.id.title));
		assertEquals("5 bikes", text(window, R.id.snippet));
		assertEquals("Station 4001", text(window, R.id.textView_station_id));
		assertEquals("14 min", text(window, R.id.textView_distance));
		assertEquals("3 free racks", text(window, R.id.textView_free_racks));

		Marker augustusplatz = markersByTitle(googleMap).get("Augustusplatz");
		googleMap.clickMarker(augustusplatz);
		assertEquals("1 bike", text(googleMap.getInfoWindow(), R.id.snippet));
		assertEquals("1 free rack", text(googleMap.getInfoWindow(), R.id.textView_free_racks));

		googleMap.clickMarker(markersByTitle(googleMap).get("Markt"));
		assertEquals("10 free racks", text(googleMap.getInfoWindow(), R.id.textView_free_racks));
		googleMap.clickMarker(markersByTitle(googleMap).get("BIKE 10042"));
		assertNull(text(googleMap.getInfoWindow(), R.id.textView_free_racks));

		googleMap.clickInfoWindow(augustusplatz);
		Intent page = shadowOf(map).getNextStartedActivity();
		assertEquals(HomeWebViewActivity.ACTION_LOAD_URL, page.getAction());
		assertEquals("https://webview.bikeshare.example/station/1004", page.getStringExtra("WEB_VIEW_URL"));
	}

	/**
	 * Without a location the button press is not handled. With one, the camera frames both the
	 * user and the nearest station, zoomed past 14.
	 */
	@Test
	public void myLocationButtonFramesUserAndNearestStation() throws Exception {
		GoogleMap googleMap = googleMap(openMap());
		waitForMarkers(googleMap);
		assertFalse("no location", googleMap.clickMyLocationButton());

		Host.locate(51.0540, 13.7300);
		assertTrue(googleMap.clickMyLocationButton());
		LatLngBounds view = googleMap.getProjection().getVisibleRegion().latLngBounds;
		assertTrue(view.contains(new LatLng(51.0540, 13.7300)));
		assertTrue(view.contains(new LatLng(51.0510, 13.7337)));
		assertTrue(googleMap.getCameraPosition().zoom > 14);
	}

	/**
	 * The reload button turns unclickable and runs a 3000 ms animation until the update around the
	 * camera target is done. The update then saves the merged data, which was deleted beforehand
	 * to prove this. Four cities remain, and two markers show near the camera.
	 */
	@Test
	public void reloadButtonUpdatesAroundTheCameraAndSavesTheMerge() throws Exception {
		PridariaMapFragment map = openMap();
		GoogleMap googleMap = googleMap(map);
		waitForMarkers(googleMap);
		final File saved = new File(map.getFilesDir(), "pridaria.xml");
		assertTrue(saved.delete());
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.4937, 19.0578), 12));

		final View reload = map.findViewById(R.id.map_menu);
		reload.performClick();
		assertFalse(reload.isClickable());
		assertEquals(3000, reload.getAnimation().getDuration());

		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reload.isClickable() && saved.exists();
			}
		}));
		assertEquals(4, App.cities.size());
		assertEquals(2, markersByTitle(googleMap).size());
	}

	/**
	 * The first map downloads two flexzones and fills them with #8000A040, whose 0x80 alpha makes
	 * them half transparent. A second map draws them from the cache during setup, so no wait is
	 * needed.
	 */
	@Test
	public void flexzonesAreDrawnHalfTransparentFromDownloadThenCache() throws Exception {
		final GoogleMap first = googleMap(openMap());
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return first.getPolygons().size() == 2;
			}
		}));
		assertEquals(Color.parseColor("#8000A040"), first.getPolygons().get(0).getFillColor());
		assertEquals(new LatLng(51.335, 12.365), first.getPolygons().get(0).getPoints().get(0));

		// drawn from the cache while the map is set up
		assertEquals(2, googleMap(openMap()).getPolygons().size());
	}

	/**
	 * Depth-first search of the view tree for the first ShowcaseView; returns null when there is
	 * none.
	 */
	private static ShowcaseView showcase(View view) {
		if (view instanceof ShowcaseView) {
			return (ShowcaseView) view;
		}
		// The loop condition tests instanceof before the cast, so a leaf view ends the loop at
		// once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ShowcaseView found = showcase(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * On the first opening the reload button animates for 1500 ms, and a showcase appears once the
	 * looper runs. When the map is opened again, neither shows, and the camera position left on
	 * the first map is restored.
	 */
	@Test
	public void firstOpeningShowcasesReloadOnceAndTheCameraIsKept() throws Exception {
		ActivityController<PridariaMapFragment> controller = mapIntent().setup();
		PridariaMapFragment first = controller.get();
		assertEquals(1500, first.findViewById(R.id.map_menu).getAnimation().getDuration());
		shadowOf(Looper.getMainLooper()).idle();
		ShowcaseView showcaseView = showcase(first.getWindow().getDecorView());
		assertNotNull(showcaseView);
		showcaseView.hide();
		googleMap(first).moveCamera(CameraUpdateFactory.newLatLngZoom(LEIPZIG, 12));
		// The first map is paused and stopped before the second opens, so any camera state it
		// saves in those steps is in place.
		controller.pause().stop();

		PridariaMapFragment again = openMap();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(showcase(again.getWindow().getDecorView()));
		assertNull(again.findViewById(R.id.map_menu).getAnimation());
		assertEquals(LEIPZIG, googleMap(again).getCameraPosition().target);
		assertEquals(12f, googleMap(again).getCameraPosition().zoom, 0);
	}

	/**
	 * Tab-bar changes made through TabBarManager and AppColorStore reach an already open map.
	 * Turning the circle off swaps in the second tab bar, in the new colour and with working
	 * buttons, and turning it on brings the first tab bar back.
	 */
	@Test
	public void tabBarBroadcastsChangeTheOpenMap() throws Exception {
		PridariaMapFragment map = openMap();

		TabBarManager.toogleTabBarCircle(app, false);
		AppColorStore.setPrimaryColor(app, "#00ff00");
		// The changes reach the map as broadcasts, so the looper is drained before the views are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(map.findViewById(R.id.tab_bar));
		assertEquals(Color.GREEN, ((ColorDrawable) map.findViewById(R.id.tab_bar_2).getBackground()).getColor());
		assertTrue(map.findViewById(R.id.bar_code_menu_2).hasOnClickListeners());

		TabBarManager.toogleTabBarCircle(app, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(map.findViewById(R.id.tab_bar_2));
		assertTrue(map.findViewById(R.id.tab_bar).isShown());
	}
}
