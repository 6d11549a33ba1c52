/*
 * Shows the places held in App.cities on a Google map: one cluster marker per city below one zoom
 * level, and markers for the places in the visible region at or above it, with ground-overlay
 * circles for bike places at closer zoom and optional flexzone polygons. setUpMapIfNeeded runs on
 * resume, queues downloads, places the camera and registers listeners; from then on every camera
 * change calls addMarkerToMap, which brings the three SparseArrays in line with the current zoom
 * and viewport. A finished request 5 reaches onTaskComplete, which clears every marker and
 * rebuilds them from the new data. Marker snippets carry data between paths: a city marker holds
 * its target zoom between '#' signs, and a place marker holds JSON that the info-window adapter
 * and click listeners read back.
 */
package de.pridaria.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import de.pridaria.App;
import de.pridaria.R;
import de.pridaria.map.MapIconFactory;
import de.pridaria.map.MapIconHolder;
import de.pridaria.model.City;
import de.pridaria.model.Flexzone;
import de.pridaria.model.MarkerInfoWindowData;
import de.pridaria.model.Place;
import de.pridaria.task.BaseTask;
import de.pridaria.task.DownloadFilesTask;
import de.pridaria.task.FlexzoneLoaderTask;
import de.pridaria.task.listener.OnTaskCompleteListener;
import de.pridaria.util.AppColorStore;
import de.pridaria.util.CommonHelper;
import de.pridaria.util.GeneralActivityMethods;
import de.pridaria.util.TabBarManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PridariaMapFragment extends BaseActivity implements OnTaskCompleteListener, FlexzoneLoaderTask.OnFlexzoneLoaderListener {

	private static final String TAG = "PridariaMapFragment";

	/**
	 * Below zoom 11 only city markers are shown; at 11 or more only place markers are shown.
	 * Example: at zoom 10.9 the city marker appears, and at 11.0 it is replaced by place markers.
	 */
	private static final float ZOOM_LEVEL_TO_SWITCH = 11f;

	/**
	 * At zoom 14 or more, bike places also get a circle overlay; below it, every circle is
	 * removed.
	 */
	private static final float ZOOM_LEVEL_TO_ADD_LAYERS = 14f;

	/**
	 * Static, so the position saved in onStop outlives this activity instance and is restored by
	 * the next one in setUpMapIfNeeded.
	 */
	private static CameraPosition cameraPosition = null;

	/**
	 * Camera bounds padding, 75 dp converted to pixels in setUpMapIfNeeded; on a screen with
	 * density 2.0 this is 150 px.
	 */
	private static int paddingInPixels = 0;

	/** Dialog für Refresh ... */
	private ProgressDialog dialog;

	private GoogleMap mMap;

	/**
	 * Place markers on the map, keyed by place uid. addMarkerToMap adds a marker only for a uid
	 * missing here, so each marker removed from the map must also be removed from this array, or
	 * it would never be drawn again.
	 */
	private final SparseArray<Marker> markerPlaceArray = new SparseArray<>();

	/**
	 * City cluster markers, keyed by city uid and present only below ZOOM_LEVEL_TO_SWITCH.
	 */
	private final SparseArray<Marker> markerCityArray = new SparseArray<>();

	/**
	 * Circle overlays, keyed by the same place uid as markerPlaceArray, so a circle can be removed
	 * together with its place marker.
	 */
	private final SparseArray<GroundOverlay> circlePlaceArray = new SparseArray<>();

	/**
	 * When true, the next request 5 completion or zoomToNearestStation call moves the camera to
	 * the nearest place instead of redrawing markers; both paths reset it to false.
	 */
	private boolean zoomToStation = false;

	private MapIconFactory mapIconFactory = new MapIconFactory();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Broadcast receivers are registered before the layout is set; onDestroy unregisters them
		// before calling super.
		super.onCreate(savedInstanceState);
		initBroadcastReceivers();
		setContentView(R.layout.maps);

		updateTabBarLayout();

		setTabBarBackgroundColor();
		setTabBarHomeIcon();

		GeneralActivityMethods.setOnClickMenuListener(this, TabBarManager.isTabBarCircleEnabled(getApplicationContext()));

		// The reload button has one of two ids, chosen by whether the circular tab bar is enabled;
		// every later lookup of this button has to use the same test.
		ImageView imV = (ImageView) findViewById(TabBarManager.isTabBarCircleEnabled(getApplicationContext()) ? R.id.map_menu : R.id.map_menu_2);
		imV.setImageResource(R.drawable.reload_active);

		// The tutorial runs only on API 11 or higher, and only while the "hasShot1" flag in the
		// "showcase_internal" preferences is still false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !getSharedPreferences("showcase_internal", Context.MODE_PRIVATE).getBoolean("hasShot1", false)) {
			// Pulses the button from 1x to 2x about its own centre, reversing every 1500 ms and
			// repeating until the repeat count is set back to 0.
			ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, .5f,
					Animation.RELATIVE_TO_SELF, .5f);
			scaleAnimation.setRepeatCount(Animation.INFINITE);
			scaleAnimation.setDuration(1500);
			scaleAnimation.setRepeatMode(Animation.REVERSE);
			imV.setAnimation(scaleAnimation);

			final ShowcaseView showcaseView = new ShowcaseView.Builder(this, true).setTarget(new ViewTarget(imV))
					.setContentTitle(getString(R.string.map_update_title)).setContentText(getString(R.string.map_update_text))
					.hideOnTouchOutside().setStyle(R.style.ShowcaseView_Pridaria).singleShot(1).build();

			showcaseView.setOnShowcaseEventListener(new OnShowcaseEventListener() {

				@Override
				public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

				}

				@Override
				public void onShowcaseViewShow(ShowcaseView showcaseView) {

				}

				@Override
				public void onShowcaseViewHide(ShowcaseView showcaseView) {

					// The duration test picks out the 1500 ms tutorial pulse, so another animation
					// on the button is left alone; a repeat count of 0 lets the current cycle
					// finish and then stop.
					View map_menu_button = findViewById(TabBarManager.isTabBarCircleEnabled(getApplicationContext()) ? R.id.map_menu
							: R.id.map_menu_2);

					if (map_menu_button != null && map_menu_button.getAnimation() != null
							&& map_menu_button.getAnimation().getDuration() == 1500) {
						map_menu_button.getAnimation().setRepeatCount(0);
					}

				}

				@Override
				public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

				}

			});
		}

	}

	@Override
	protected void onDestroy() {
		// Receivers are unregistered before the base class is torn down, in the reverse order of
		// onCreate.
		unregisterBroadcastReceiver();
		super.onDestroy();
	}

	/**
	 * Brings the map in line with the current zoom and viewport. Example at zoom 12.5: circles are
	 * removed (below 14) and city markers are removed (not below 11); then each place inside the
	 * visible bounds gets a marker if its uid is missing from markerPlaceArray, and each place
	 * outside loses its marker and circle. At zoom 9, place markers are removed and each city gets
	 * one cluster marker. The method does nothing until App.cities has entries and the map exists.
	 */
	private void addMarkerToMap() {

		if (App.cities != null && App.cities.size() > 0 && mMap != null) {
			if (mMap.getCameraPosition().zoom < ZOOM_LEVEL_TO_ADD_LAYERS && circlePlaceArray.size() > 0) {
				for (int i = 0; i < circlePlaceArray.size(); i++) {
					circlePlaceArray.valueAt(i).remove();
				}
				circlePlaceArray.clear();
			}

			if (mMap.getCameraPosition().zoom < ZOOM_LEVEL_TO_SWITCH) {
				if (markerPlaceArray.size() > 0) {
					for (int i = 0; i < markerPlaceArray.size(); i++) {
						markerPlaceArray.valueAt(i).remove();
					}
					markerPlaceArray.clear();
				}
			} else {
				if (markerCityArray.size() > 0) {
					for (int i = 0; i < markerCityArray.size(); i++) {
						markerCityArray.valueAt(i).remove();
					}
					markerCityArray.clear();
				}
			}

			Marker marker = null;

			// The visible bounds are read once and used for every place in this pass.
			LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;

			for (int i = 0; i < App.cities.size(); i++) {
				City city = App.cities.valueAt(i);
				if (city == null) {
					// A null city entry ends the whole pass, so the cities after it are not
					// processed this time.
					return;
				}

				// The icon set is built per city, so places in different cities can use different
				// icons and anchors.
				final MapIconHolder mapIconHolder = mapIconFactory.create(city);

				final BitmapDescriptor empty_station_marker = mapIconHolder.getEmptyStation();
				final BitmapDescriptor bike_station_marker = mapIconHolder.getStation();
				final BitmapDescriptor bike_cluster_marker = mapIconHolder.getCluster();
				final BitmapDescriptor empty_station_10inch_marker = mapIconHolder.getEmptyStationWith10InchTerminal();
				final BitmapDescriptor bike_station_10inch_marker = mapIconHolder.getStationWith10InchTerminal();
				final BitmapDescriptor single_bike_marker = mapIconHolder.getSingleBike();
				final BitmapDescriptor cargo_bike_marker = mapIconHolder.getCargoStation();
				float anchorU = mapIconHolder.getAnchorU();
				float anchorV = mapIconHolder.getAnchorV();

				if (mMap.getCameraPosition().zoom < ZOOM_LEVEL_TO_SWITCH) {

					if (markerCityArray.get(city.getUid()) == null) {
						// City markers are centred on their position, and the snippet "#<zoom>#"
						// is parsed later by MarkerClickListener. Example: a city zoom of 13 gives
						// "#13#".
						marker = mMap.addMarker(createMarker(bike_cluster_marker, city.getName(), city.getLatLng(),
								"#" + city.getZoom() + "#", 0.5f, 0.5f));

						markerCityArray.put(city.getUid(), marker);
					}

				} else {

					for (int j = 0; j < city.getPlaceList().size(); j++) {

						Place place = city.getPlaceList().valueAt(j);

						if (latLngBounds.contains(place.getLatLng())) {

							if (markerPlaceArray.get(place.getUid()) == null) {

								final BitmapDescriptor markerBitmap;

								// Icons are chosen in this order: the single-bike icon for bike
								// places when the holder has one; the cargo icon when the
								// bike-type text contains the key "28" or "29" in quotes followed
								// by a colon; the empty-station icon when the bike count is "0";
								// otherwise the station icon. The 10-inch variants replace the
								// last two when the terminal type matches "10inch" ignoring case
								// and the holder provides that icon.
								if (single_bike_marker != null && place.isBike()) {
									markerBitmap = single_bike_marker;

								} else if (place.getBikeTypes() != null && (place.getBikeTypes().contains("\"28\":") || place.getBikeTypes().contains("\"29\":"))) {
										markerBitmap = cargo_bike_marker;
								} else if (place.getBikes().equals("0")) {
									if (empty_station_10inch_marker != null
											&& "10inch".equalsIgnoreCase(place.getTerminal_type())) {
										markerBitmap = empty_station_10inch_marker;
									} else {
										markerBitmap = empty_station_marker;
									}
								} else {
									if (bike_station_10inch_marker != null
											&& "10inch".equalsIgnoreCase(place.getTerminal_type())) {
										markerBitmap = bike_station_10inch_marker;
									} else {
										markerBitmap = bike_station_marker;
									}
								}

								// These values go into the snippet as JSON, so the info window and
								// the click handler can show the counts and open the station page
								// without another lookup.
								MarkerInfoWindowData markerInfoWindowData = new MarkerInfoWindowData()
										.setPlaceUid(place.getUid())
										.setAmountOfBikes(place.getBikes())
										.setPlaceNumber(place.getNumber())
										.setAmountFreeRacks(place.getFreeRacks())
										.setPosition(place.getLatLng());

								// Place markers use the anchor point from the city's icon holder,
								// not the centre.
								marker = mMap.addMarker(createMarker(markerBitmap, place.getName(), place.getLatLng(),
										markerInfoWindowData.toJsonString(), anchorU, anchorV));

								markerPlaceArray.put(place.getUid(), marker);
							}

							if (place != null && place.isBike()
									&& mMap.getCameraPosition().zoom >= ZOOM_LEVEL_TO_ADD_LAYERS
									&& circlePlaceArray.get(place.getUid()) == null) {

								// The overlay image is 50 metres wide around the place position,
								// so it scales with the map instead of keeping a fixed size on
								// screen.
								GroundOverlay circle = mMap.addGroundOverlay(new GroundOverlayOptions()
										.image(mapIconFactory.getRadiusCircle(PridariaMapFragment.this))
										.position(place.getLatLng(), 50));
								circlePlaceArray.put(place.getUid(), circle);
							}

						} else {
							// A place that left the viewport loses its marker, and with it its
							// circle, so off-screen places are drawn again only when they come
							// back into view.
							marker = markerPlaceArray.get(place.getUid());
							if (marker != null) {
								marker.remove();
								markerPlaceArray.delete(place.getUid());
								GroundOverlay circle = circlePlaceArray.get(place.getUid());
								if (circle != null) {
									circle.remove();
									circlePlaceArray.remove(place.getUid());
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results are handled by the shared helper, the same as in other activities.
		GeneralActivityMethods.onActivityResult(this, requestCode, resultCode, intent);
	}

	@Override
	public synchronized void onTaskComplete(int taskRequest, BaseTask task) {

		if (taskRequest == 5 && mMap != null) {

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			if (zoomToStation) {
				zoomToStation = false;
				zoomToNearestStation();
			} else {

				// addMarkerToMap skips any uid already in the arrays, so every marker and circle
				// is removed first; without this, markers built from the old data, with old bike
				// counts and icons, would stay.
				if (markerPlaceArray.size() > 0) {
					for (int i = 0; i < markerPlaceArray.size(); i++) {
						markerPlaceArray.valueAt(i).remove();
					}
					markerPlaceArray.clear();
				}

				if (circlePlaceArray.size() > 0) {
					for (int i = 0; i < circlePlaceArray.size(); i++) {
						circlePlaceArray.valueAt(i).remove();
					}
					circlePlaceArray.clear();
				}

				if (markerCityArray.size() > 0) {
					for (int i = 0; i < markerCityArray.size(); i++) {
						markerCityArray.valueAt(i).remove();
					}
					markerCityArray.clear();
				}

				addMarkerToMap();
				View map_menu_button = findViewById(TabBarManager.isTabBarCircleEnabled(getApplicationContext()) ? R.id.map_menu
						: R.id.map_menu_2);

				// Only an animation lasting 3000 ms has its repetition stopped here; the 1500 ms
				// tutorial pulse from onCreate is stopped by the showcase hide handler.
				if (map_menu_button != null && map_menu_button.getAnimation() != null
						&& map_menu_button.getAnimation().getDuration() == 3000L) {
					map_menu_button.getAnimation().setRepeatCount(0);
				}
				// The reload button becomes clickable again once the new markers are drawn.
				findViewById(TabBarManager.isTabBarCircleEnabled(getApplicationContext()) ? R.id.map_menu : R.id.map_menu_2)
						.setClickable(true);

			}

		} else if (task != null) {
			GeneralActivityMethods.onTaskComplete(taskRequest, this, this, task);
		}
	}

	/**
	 * Frames the user and the nearest place together in one camera view. Without station data it
	 * shows the loading dialog, queues the "MAP" download and returns false. Otherwise it scans
	 * every place of every city, keeps the shortest Location.distanceBetween result, and returns
	 * true if it found a place. The result is returned as the my-location button click result, so
	 * true consumes the click and false leaves the map's default action.
	 */
	private boolean zoomToNearestStation() {
		if (App.cities == null) {

			if (dialog == null || !dialog.isShowing()) {
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.loading_stations));
				dialog.show();
			}

			DownloadFilesTask downloadFilesTask = DownloadFilesTask.getInstance(getApplicationContext());
			downloadFilesTask.queueDownload(this, getString(R.string.map_url), "MAP");
		} else if (mCurrentLocation != null && mMap != null) {

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			Place place = null;
			// Starting from Float.MAX_VALUE means the first place measured always becomes the
			// first candidate.
			float distanceMin = Float.MAX_VALUE;
			if (App.cities != null) {
				for (int i = 0; i < App.cities.size(); i++) {
					City city = App.cities.valueAt(i);

					for (int j = 0; j < city.getPlaceList().size(); j++) {
						Place p = city.getPlaceList().valueAt(j);

						// distanceBetween writes the distance in metres into element 0 of the
						// array.
						final float[] floats = new float[1];
						Location.distanceBetween(p.getLat(), p.getLng(), mCurrentLocation.getLatitude(),
								mCurrentLocation.getLongitude(), floats);
						if (floats[0] < distanceMin) {
							place = p;
							distanceMin = floats[0];
						}
					}
				}
			}
			if (place != null) {

				// The bounds hold just two points, the user and the nearest place, and the padding
				// keeps both clear of the screen edges.
				final LatLngBounds latLngBounds = new LatLngBounds.Builder()
						.include(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
						.include(place.getLatLng()).build();

				if (zoomToStation) {

					// Bounds can only be applied once the map view has been laid out.
					final View mapView = getSupportFragmentManager().findFragmentById(R.id.mapview).getView();
					if (mapView.getViewTreeObserver().isAlive()) {
						mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressLint("NewApi")
							// We check which build version we are using.
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								// The listener removes itself first, so the camera moves only on
								// the first layout pass; API levels below 16 only have the older
								// method name.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
									mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								} else {
									mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								}
								mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, paddingInPixels));
							}

						});
					}

					zoomToStation = false;
				} else {
					// When the map has already been laid out, the camera is animated at once.
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, paddingInPixels));
				}
				return true;
			}
		}
		return false;
	}

	private MarkerOptions createMarker(BitmapDescriptor icon, String title, LatLng position, String msg, float anchorU, float anchorV) {
		MarkerOptions marker = null;
		// Returns null when the title is null or empty or the position is null, so places or
		// cities without a name produce no marker options.
		if (title != null && title.length() != 0 && position != null) {
			marker = new MarkerOptions().icon(icon).title(title).position(position).snippet(msg).anchor(anchorU, anchorV);
		}
		return marker;
	}

	@Override
	public void workTaskResult(int taskRequest, Object data) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, but setUpMapIfNeeded does its work only while mMap is still null.
		setUpMapIfNeeded();
	}

	@Override
	protected void onStop() {
		if (mMap != null) {
			// Saved here so setUpMapIfNeeded can restore this view instead of zooming to the
			// nearest place when the map is built again.
			cameraPosition = mMap.getCameraPosition();
		}

		super.onStop();
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {

			// Without any station data the full station list is requested under the "MAP" tag
			// while a loading dialog is shown; onTaskComplete dismisses it later.
			if (App.cities == null) {

				if (dialog == null || !dialog.isShowing()) {
					dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.loading_stations));
					dialog.show();
				}

				DownloadFilesTask downloadFilesTask = DownloadFilesTask.getInstance(getApplicationContext());
				downloadFilesTask.queueDownload(this, getString(R.string.map_url), "MAP");
			}

			if (checkPlayServices()) {

				mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();

				// Check if we were successful in obtaining the map.
				if (mMap != null) {

					// If enabling the location layer throws a SecurityException, the UI settings
					// below are skipped as well, because they are in the same try block.
					try {
						mMap.setMyLocationEnabled(true);
						UiSettings uiSettings = mMap.getUiSettings();
						if (uiSettings != null) {
                            uiSettings.setRotateGesturesEnabled(false);
                            uiSettings.setTiltGesturesEnabled(false);
                            uiSettings.setMapToolbarEnabled(true);
							uiSettings.setZoomControlsEnabled(true);
						}
					} catch (SecurityException e) {
					}

					paddingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources()
							.getDisplayMetrics());

					// A saved camera position wins over a move to the nearest place; clearing
					// zoomToStation also stops a later request 5 completion from moving the
					// camera.
					if (cameraPosition != null) {
						mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						zoomToStation = false;
					} else if (mCurrentLocation != null) {
						// Bounds can only be applied once the map view has been laid out.
						final View mapView = getSupportFragmentManager().findFragmentById(R.id.mapview).getView();
						if (mapView.getViewTreeObserver().isAlive()) {
							mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
								@SuppressLint("NewApi")
								// We check which build version we are using.
								@SuppressWarnings("deprecation")
								@Override
								public void onGlobalLayout() {
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									} else {
										mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									}
									// zoomToNearestStation runs only after the map view has been
									// laid out, since bounds-based camera updates need the view's
									// size.
									zoomToNearestStation();
								}

							});
						}
					}

					// When a location is known, a second download is queued under the "UPDATE"
					// tag, for places around the user with distance 50000 and limit
					// Integer.MAX_VALUE (2147483647).
					if (mCurrentLocation != null) {
						DownloadFilesTask downloadFilesTask = DownloadFilesTask.getInstance(getApplicationContext());
						String url = CommonHelper.addLocationToUrl(getString(R.string.map_url), mCurrentLocation)
								+ "&distance=50000&limit=" + Integer.MAX_VALUE;
						downloadFilesTask.queueDownload(this, url, "UPDATE");
					}

					// Flexzones are loaded only when the app name does not contain this literal
					// text, ignoring case.
					Pattern p = Pattern.compile("bubi", Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
					Matcher m = p.matcher(getString(R.string.app_name));

					if (!m.find()) {
						loadAndAddFlexzonesToMap();
					}

					// Each camera change rebuilds markers for the new zoom and viewport, and this
					// listener is what drives addMarkerToMap while the user pans and zooms.
					mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

						@Override
						public void onCameraChange(CameraPosition cameraPosition) {
							addMarkerToMap();
						}

					});

					mMap.setOnMyLocationButtonClickListener(new LocationButtonClickListener());
					mMap.setOnInfoWindowClickListener(new InfoWindowClickListener());
					mMap.setInfoWindowAdapter(new InfoWindowAdapter(getLayoutInflater()));
					mMap.setOnMarkerClickListener(new MarkerClickListener());
				}
			}
		}
	}

	private void loadAndAddFlexzonesToMap() {
		// Cached flexzones are drawn at once; otherwise the loader task runs and calls back
		// onLoadingFlexzonesSucces.
		if (FlexzoneLoaderTask.areCachedFlexzonesAvailable(getApplicationContext())) {
			addFlexzonesToMap(FlexzoneLoaderTask.getFlexzonesFromCachedFlexzonJsonData(getApplicationContext()));
		} else {
			FlexzoneLoaderTask flexzoneLoaderTask = new FlexzoneLoaderTask(getApplicationContext(), this);
			flexzoneLoaderTask.execute();
		}
	}

	private void addFlexzonesToMap(List<Flexzone> flexzones) {

		// Either input may be missing: the loader callback can arrive before the map exists, and
		// the cache read may give null.
		if (flexzones == null || mMap == null) {
			return;
		}

		for (Flexzone flexzone : flexzones) {
			PolygonOptions rectOptions = new PolygonOptions();

			rectOptions.addAll(flexzone.getCoordinates());
			rectOptions.strokeWidth(1);
			Log.d(TAG, "color with alpha: " + getColorWithAlpha(flexzone.getColor()));
			// Each zone is drawn with a 1 px outline and a half-transparent fill.
			rectOptions.fillColor(Color.parseColor(getColorWithAlpha(flexzone.getColor())));
			mMap.addPolygon(rectOptions);
		}
	}

	private String getColorWithAlpha(String color) {
		// Puts the alpha byte 0x80 (128 of 255) before the RGB digits for Color.parseColor's
		// #AARRGGBB format. Example: "#FF0000" becomes "#80FF0000", and "00FF00" becomes
		// "#8000FF00".
		return "#80" + color.replace("#", "");
	}

	@Override
	public void locationChanged(Location location) {

	}

	/**
	 * Returns the map centre as a Location with the provider name "CameraPosition", or null while
	 * the map is not set up.
	 */
	public Location getCameraLocation() {
		Location mapCenter = null;

		if (mMap != null) {
			mapCenter = new Location("CameraPosition");
			mapCenter.setLatitude(mMap.getCameraPosition().target.latitude);
			mapCenter.setLongitude(mMap.getCameraPosition().target.longitude);
		}
		return mapCenter;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public class LocationButtonClickListener implements GoogleMap.OnMyLocationButtonClickListener {

		@Override
		public boolean onMyLocationButtonClick() {
			return zoomToNearestStation();
		}

	}

	public class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {

		@Override
		public void onInfoWindowClick(Marker marker) {
			try {
				// Station pages open only at zoom 11 or more, where the visible markers are place
				// markers with JSON snippets.
				if (mMap.getCameraPosition().zoom >= ZOOM_LEVEL_TO_SWITCH && marker != null
						&& marker.getSnippet() != null) {

					MarkerInfoWindowData markerInfoWindowData = MarkerInfoWindowData.createFromJson(marker.getSnippet());

					int uid = markerInfoWindowData.getPlaceUid();

					// An empty station URL resource turns the feature off; otherwise the place uid
					// is appended to the home URL plus the station path.
					if (!TextUtils.isEmpty(getString(R.string.bike_station_url))) {
						String webViewUrl = getString(R.string.home_url) + getString(R.string.bike_station_url)
								+ uid;

						Intent nextActivityIntent = new Intent(getApplicationContext(), HomeWebViewActivity.class);
						nextActivityIntent.setAction("de.pridaria.activity.HomeWebViewActivity.ACTION_LOAD_URL");
						nextActivityIntent.putExtra("WEB_VIEW_URL", webViewUrl);
						startActivity(nextActivityIntent);
						// A transition of 0, 0 makes the web view appear without animation.
						overridePendingTransition(0, 0);
					}
				}
			} catch (NumberFormatException e) {
			}
		}
	}

	public class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * Upper limit in minutes; longer walks are shown as the "over 60 min" text instead of a
		 * number.
		 */
		private static final int MAX_DISTANCE = 60;

		private LayoutInflater inflater = null;

		public InfoWindowAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		/**
		 * Turns the straight-line distance into walking minutes at 60 metres per minute. Example:
		 * 900 m gives 15.0, shown as "15 min"; 3600 m gives exactly 60, still shown as "60 min";
		 * 4000 m gives about 66.7, which is over the limit. Callers must make sure
		 * mCurrentLocation is not null, as setDistanceData does.
		 */
		private String computeDistance(LatLng stationPosition) {
			final float[] floats = new float[1];
			Location.distanceBetween(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(),
					stationPosition.latitude, stationPosition.longitude, floats);
			float distanceInMeter = floats[0];
			// minutes at 60 meters per minute
			float distanceInMinutes = distanceInMeter / 60f;
			if (distanceInMinutes > MAX_DISTANCE) {
				return getString(R.string.map_window_info_station_distance_over_60_min);
			} else {
				return String.format("%d min", Math.round(distanceInMinutes));
			}
		}

		@Override
		public View getInfoContents(Marker marker) {
			// getInfoWindow always returns a view, so the map uses that whole custom window and
			// does not ask for contents here.
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			View v = inflater.inflate(R.layout.popup, null);

			// If the snippet gives no data, the popup is returned as inflated, with no fields
			// filled in.
			MarkerInfoWindowData markerInfoWindowData = MarkerInfoWindowData.createFromJson(marker.getSnippet());

			if (markerInfoWindowData != null) {

				TextView textViewTitle = (TextView) v.findViewById(R.id.title);
				TextView textViewAmountOfBikes = (TextView) v.findViewById(R.id.snippet);
				TextView textViewAmountFreeRacks = (TextView) v.findViewById(R.id.textView_free_racks);
				TextView textViewStationId = (TextView) v.findViewById(R.id.textView_station_id);
				TextView textViewDistance = (TextView) v.findViewById(R.id.textView_distance);
				View distanceBackground = v.findViewById(R.id.map_marker_info_window_background);

				textViewTitle.setText(marker.getTitle());

				// Only the exact text "1" picks the singular string; any other count, including
				// "0", gets the plural.
				textViewAmountOfBikes.setText(markerInfoWindowData.getAmountOfBikes().equals("1")
						?
				getString(R.string.map_window_info_station_bike, markerInfoWindowData.getAmountOfBikes())
				:
				getString(R.string.map_window_info_station_bikes, markerInfoWindowData.getAmountOfBikes()));

				textViewStationId.setText(getString(R.string.map_window_info_station_id,
						markerInfoWindowData.getPlaceNumber()));

				setDistanceData(textViewDistance, markerInfoWindowData);

				updateBackgroundColorForDistanceContainer(distanceBackground);

				setFreeRacksData(textViewAmountFreeRacks, markerInfoWindowData);
			}
			return v;
		}

		private void setDistanceData(TextView textViewDistance, MarkerInfoWindowData markerInfoWindowData) {
			// Without a known location the distance field is hidden rather than left empty.
			if (mCurrentLocation != null) {

				String distance = computeDistance(markerInfoWindowData.getPosition());
				textViewDistance.setText(distance);
			} else {
				textViewDistance.setVisibility(View.GONE);
			}
		}

		private void updateBackgroundColorForDistanceContainer(View distanceBackground) {
			// Only a GradientDrawable background is recoloured, to the app's primary color.
			if (distanceBackground != null && distanceBackground.getBackground() instanceof GradientDrawable) {
				((GradientDrawable) distanceBackground.getBackground()).setColor(Color.parseColor(AppColorStore
						.getPrimaryColor(PridariaMapFragment.this)));
			}
		}

		private void setFreeRacksData(TextView textViewAmountFreeRacks, MarkerInfoWindowData markerInfoWindowData) {
			if (markerInfoWindowData.isFreeRacksValueAvailable()) {
				// Only a count of exactly 1 gets the singular string, so 0 free racks uses the
				// plural. Without a free-rack value the field is hidden.
				textViewAmountFreeRacks.setText(markerInfoWindowData.getAmountFreeRacks() != 1 ?
						getString(R.string.map_window_info_station_free_racks,
								markerInfoWindowData.getAmountFreeRacks())
						:
						getString(R.string.map_window_info_station_free_rack,
								markerInfoWindowData.getAmountFreeRacks()));
				textViewAmountFreeRacks.setVisibility(View.VISIBLE);
			} else {
				textViewAmountFreeRacks.setVisibility(View.GONE);
			}
		}

	}

	public class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

		@Override
		public boolean onMarkerClick(Marker marker) {

			// Snippets containing '#' are city markers. The text between the first and last '#' is
			// the target zoom. Example: "#13#" gives substring(1, 3) = "13", and the camera zooms
			// to 13 on the marker.
			if (marker.getSnippet() != null && marker.getSnippet().indexOf("#") > -1) { // city
				if (mMap.getCameraPosition().zoom < ZOOM_LEVEL_TO_SWITCH) {
					try {
						int zoom = Integer.parseInt(marker.getSnippet().substring(marker.getSnippet().indexOf("#") + 1,
								marker.getSnippet().lastIndexOf("#")));

						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));

						// Returning true consumes the click, so no info window opens and the map
						// makes no default camera move; returning false keeps the default
						// behaviour.
						return true;
					} catch (NumberFormatException e) {
					}
				}
			}

			return false;
		}

	}

	@Override
	public void repeatTask(int taskType, Object object) {

	}

	@Override
	public void onCancelled(int taskType) {
		// A station download that failed ends the wait as a finished one does: the loading dialog
		// closes and the reload button works again, with the stations the map already has.
		onTaskComplete(taskType, null);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving the screen shows no transition animation.
		overridePendingTransition(0,0);
	}

	@Override
	public void onLoadingFlexzonesSucces(List<Flexzone> flexzones) {
		// The loader can finish after the map was lost or with no data; in either case nothing is
		// drawn.
		if (flexzones != null && mMap != null) {
			Log.d(TAG, "onLoadingFlexzonesSucces");
			addFlexzonesToMap(flexzones);
		}
	}

	@Override
	public void onLoadingFlexzonesFailed() {

	}
}
