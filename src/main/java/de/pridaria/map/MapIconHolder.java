/*
 * Holds the drawable resource ids for one icon set (station, empty station, cluster, single bike,
 * cargo station and the 10-inch-terminal variants) plus a marker anchor, and turns ids into map
 * BitmapDescriptors on request. The static factories fill only the slots that the set uses and
 * leave the rest at 0, which marks an unused slot. Each getter passes its id through a
 * per-instance cache, so a descriptor is created once per id and later calls reuse it. An unused
 * slot yields null.
 */
package de.pridaria.map;

import android.support.annotation.DrawableRes;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class MapIconHolder {
    /**
     * Resource ids, where 0 means the set has no icon for that slot.
     */
    private int station;
    private int stationWith10InchTerminal;
    private int cargoStation;
    private int emptyStation;
    private int emptyStationWith10InchTerminal;
    private int cluster;
    private int singleBike;
    /**
     * Anchor fractions, 0.5 on both axes unless withAnchor changes them.
     */
    private float anchorV = 0.5f;
    private float anchorU = 0.5f;

    private MapIconHolder() {
    }

    /**
     * cargoStation is not a parameter here; factories that need it set the field after
     * construction.
     */
    private MapIconHolder(int station, int stationWith10InchTerminal, int emptyStation, int emptyStationWith10InchTerminal, int cluster, int singleBike) {
        this.station = station;
        this.stationWith10InchTerminal = stationWith10InchTerminal;
        this.emptyStation = emptyStation;
        this.emptyStationWith10InchTerminal = emptyStationWith10InchTerminal;
        this.cluster = cluster;
        this.singleBike = singleBike;
    }
    /**
     * Fills the same slots as createOnlyStation: station, empty station and cluster, with the
     * others left at 0.
     */
    public static MapIconHolder createDefault(@DrawableRes int station, @DrawableRes int emptyStation, @DrawableRes int cluster) {
        return new MapIconHolder(station, 0, emptyStation, 0, cluster, 0);
    }

    public static MapIconHolder createWithCargoBikes(@DrawableRes int station, @DrawableRes int emptyStation, @DrawableRes int cluster, @DrawableRes int cargoBike) {
        MapIconHolder mapIconHolder = new MapIconHolder(station, 0, emptyStation, 0, cluster, 0);
        mapIconHolder.cargoStation = cargoBike;
        return mapIconHolder;
    }

    public static MapIconHolder createWith10InchTerminalButNoSingleBike(
            @DrawableRes int station,
            @DrawableRes int stationWith10InchTerminal,
            @DrawableRes int emptyStation,
            @DrawableRes int emptyStationWith10InchTerminal,
            @DrawableRes int cluster) {
        return new MapIconHolder(station, stationWith10InchTerminal, emptyStation, emptyStationWith10InchTerminal, cluster, 0);
    }

    /**
     * Five-argument form that matches the overload below and also sets a cargo-station icon.
     */
    public static MapIconHolder createForFlexzone(@DrawableRes int station, @DrawableRes int emptyStation,
                                                  @DrawableRes int cluster, @DrawableRes int singleBike,
                                                  @DrawableRes int cargoBike) {
        MapIconHolder mapIconHolder = new MapIconHolder(station, 0, emptyStation, 0, cluster, singleBike);
        mapIconHolder.cargoStation = cargoBike;
        return mapIconHolder;
    }

    public static MapIconHolder createForFlexzone(@DrawableRes int station, @DrawableRes int emptyStation, @DrawableRes int cluster, @DrawableRes int singleBike) {
        return new MapIconHolder(station, 0, emptyStation, 0, cluster, singleBike);
    }

    public static MapIconHolder createOnlyStation(@DrawableRes int station, @DrawableRes int emptyStation, @DrawableRes int cluster) {
        return new MapIconHolder(station, 0, emptyStation, 0, cluster, 0);
    }

    public static MapIconHolder createWith10InchTerminal(@DrawableRes int station, @DrawableRes int stationWith10InchTerminal,
            @DrawableRes int emptyStation, @DrawableRes int emptyStationWith10InchTerminal,
            @DrawableRes int cluster, @DrawableRes int singleBike) {
        return new MapIconHolder(station, stationWith10InchTerminal, emptyStation, emptyStationWith10InchTerminal, cluster, singleBike);
    }

    /**
     * Changes and returns this same holder so it can be chained onto a factory call. The argument
     * order is U first, then V.
     */
    public MapIconHolder withAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        return this;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public BitmapDescriptor getStation() {
        return drawableResIdToBitmapDescriptor(station);
    }

    public BitmapDescriptor getEmptyStation() {
        return drawableResIdToBitmapDescriptor(emptyStation);
    }

    public BitmapDescriptor getCargoStation() {
        // Returns the station icon when no cargo icon was set, for example on holders built by
        // createOnlyStation.
        return cargoStation == 0 ? drawableResIdToBitmapDescriptor(station) : drawableResIdToBitmapDescriptor(cargoStation);
    }

    public BitmapDescriptor getEmptyStationWith10InchTerminal() {
        return drawableResIdToBitmapDescriptor(emptyStationWith10InchTerminal);
    }

    public BitmapDescriptor getCluster() {
        return drawableResIdToBitmapDescriptor(cluster);
    }

    public BitmapDescriptor getSingleBike() {
        return drawableResIdToBitmapDescriptor(singleBike);
    }

    public BitmapDescriptor getStationWith10InchTerminal() {
        return drawableResIdToBitmapDescriptor(stationWith10InchTerminal);
    }

    /**
     * Per-holder cache from resource id to descriptor. Because MapIconFactory shares holders, all
     * cities with the same key share this cache too.
     */
    private SparseArray<BitmapDescriptor> imageCache = new SparseArray<>();

    /**
     * Example: getSingleBike on a createOnlyStation holder passes 0. The cache misses, the id > 0
     * check fails and null is returned without caching. A positive id is loaded once with
     * fromResource and appended, so the second call hits the cache.
     */
    private BitmapDescriptor drawableResIdToBitmapDescriptor(@DrawableRes int drawableId) {
        BitmapDescriptor bitmapDescriptor = imageCache.get(drawableId, null);
        if (bitmapDescriptor == null && drawableId > 0) {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(drawableId);
            imageCache.append(drawableId, bitmapDescriptor);
        }

        return bitmapDescriptor;
    }
}
