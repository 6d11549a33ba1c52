/*
 * Marker subtype for a city. It adds a zoom level, a SparseArray of Place objects keyed by int,
 * and the mapsIcon key that MapIconFactory.create lowercases to pick the city's icon set.
 */
package de.pridaria.model;

import android.util.SparseArray;

public class City extends Marker{

    private int zoom;
    private SparseArray<Place> placeList;
    private String mapsIcon;

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public SparseArray<Place> getPlaceList() {
        return placeList;
    }

    public void setPlaceList(SparseArray<Place> placeList) {
        this.placeList = placeList;
    }

    public String getMapsIcon() {
        return mapsIcon;
    }

    public void setMapsIcon(String mapsIcon) {
        this.mapsIcon = mapsIcon;
    }
}
