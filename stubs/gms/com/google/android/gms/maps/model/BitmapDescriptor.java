/*
 * Stand-in for Google Play services' maps (no served package has this API): an image for a marker
 * or an overlay, from a drawable resource or a bitmap; the stand-in draws neither.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * 0 for an image made from a bitmap.
     */
    public int getResourceId() {
        return resourceId;
    }
}
