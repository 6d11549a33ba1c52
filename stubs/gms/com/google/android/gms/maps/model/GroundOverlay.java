/*
 * Stand-in for Google Play services' maps (no served package has this API): an image on the
 * ground that the map keeps until it is removed.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {

    private final Collection<GroundOverlay> map;
    private final GroundOverlayOptions options;

    public GroundOverlay(Collection<GroundOverlay> map, GroundOverlayOptions options) {
        if (options.getImage() == null || options.getLocation() == null) {
            throw new IllegalArgumentException("image and position must be set");
        }
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getLocation();
    }

    public void remove() {
        map.remove(this);
    }
}
