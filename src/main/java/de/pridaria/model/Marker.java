/*
 * A named map point with a uid and its coordinates in degrees.
 */
package de.pridaria.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Base of the map objects, a city or a place.
 */
public class Marker implements MarkerInterface {

    private int uid;

    private String name;

    private double lat;

    private double lng;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * Builds a new LatLng on each call from the current fields, so a value set with a setter shows
     * up on the next call.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }
}
