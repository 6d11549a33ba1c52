/*
 * Stand-in for Google Play services' maps (no served package has this API): the map keeps its
 * markers, ground overlays and polygons and a camera; the visible region follows from the camera
 * and the view's size in Web Mercator with 256 dp tiles. It draws nothing: the user's taps come
 * through the click methods at the end, which do what a tap on the real map does.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final float MAX_ZOOM = 21;
    private static final float MIN_ZOOM = 2;

    private final float density;
    private final List<Marker> markers = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<PolygonOptions> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int width;
    private int height;
    private boolean myLocationEnabled;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;

    GoogleMap(float density) {
        this.density = density;
    }

    /**
     * The first size the view is laid out at ends the map's loading, which reports the camera.
     */
    void setSize(int width, int height) {
        boolean first = this.width == 0 || this.height == 0;
        this.width = width;
        this.height = height;
        if (first && width > 0 && height > 0 && onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay groundOverlay = new GroundOverlay(groundOverlays, options);
        groundOverlays.add(groundOverlay);
        return groundOverlay;
    }

    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        double[] centre = toWorld(camera.target);
        double worldSize = worldSize(camera.zoom);
        double halfWidth = width / 2.0 / worldSize;
        double halfHeight = height / 2.0 / worldSize;
        LatLng southwest = fromWorld(centre[0] - halfWidth, Math.min(1, centre[1] + halfHeight));
        LatLng northeast = fromWorld(centre[0] + halfWidth, Math.max(0, centre[1] - halfHeight));
        if (halfWidth >= 0.5) {
            southwest = new LatLng(southwest.latitude, -180);
            northeast = new LatLng(northeast.latitude, 179.999999);
        }
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            double[] southwest = toWorld(update.bounds.southwest);
            double[] northeast = toWorld(update.bounds.northeast);
            double spanX = Math.abs(northeast[0] - southwest[0]) * 256 * density;
            double spanY = Math.abs(southwest[1] - northeast[1]) * 256 * density;
            double scale = Math.min((width - 2 * update.padding) / spanX, (height - 2 * update.padding) / spanY);
            float zoom = (float) (Math.log(scale) / Math.log(2));
            camera = new CameraPosition(fromWorld((southwest[0] + northeast[0]) / 2, (southwest[1] + northeast[1]) / 2),
                    Float.isNaN(zoom) ? MAX_ZOOM : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        } else {
            camera = new CameraPosition(update.position.target,
                    Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.position.zoom)));
        }
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
    }

    /**
     * The stand-in shows no animation: the camera is where the animation ends.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    private double worldSize(float zoom) {
        return 256 * density * Math.pow(2, zoom);
    }

    /**
     * Web Mercator, as fractions of the world: x from the west, y from the north.
     */
    private static double[] toWorld(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latLng.latitude))));
        return new double[] {(latLng.longitude + 180) / 360,
                0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    private static LatLng fromWorld(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    // What the user sees and taps on the map.

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<>(groundOverlays);
    }

    public List<PolygonOptions> getPolygons() {
        return new ArrayList<>(polygons);
    }

    /**
     * The info window that the last marker tap opened, or null.
     */
    public View getInfoWindow() {
        return infoWindow;
    }

    /**
     * Unless the listener takes the tap, the camera centres on the marker and its info window
     * opens.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
        infoWindow = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (infoWindow == null && infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoContents(marker);
        }
    }

    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * Whether the listener took the tap; otherwise the real map would centre on the user, whose
     * location the stand-in has no source for.
     */
    public boolean clickMyLocationButton() {
        return onMyLocationButtonClickListener != null && onMyLocationButtonClickListener.onMyLocationButtonClick();
    }
}
