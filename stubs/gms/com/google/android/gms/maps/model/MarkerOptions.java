/*
 * Stand-in for Google Play services' maps (no served package has this API).
 */
package com.google.android.gms.maps.model;

/**
 * Anchor values are stored but never exposed, while Google Play services' MarkerOptions also
 * offers getAnchorU and getAnchorV.
 */
public final class MarkerOptions {

    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private LatLng position;
    private float anchorU = 0.5f;
    private float anchorV = 1f;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }
}
