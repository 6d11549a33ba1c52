/*
 * Data holder for a named, colored zone whose outline is an ordered list of LatLng points built up
 * through addCoordinate.
 */
package de.pridaria.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Flexzone {

    private String name;
    private String color;
    /**
     * Final and created in the constructor, so it is never null. getCoordinates returns this live
     * list, so changes callers make to it show up here.
     */
    private final List<LatLng> coordinates;

    public Flexzone() {
        coordinates = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<LatLng> getCoordinates() {
        return coordinates;
    }

    /**
     * Null coordinates are skipped, so this method never adds null to the list.
     */
    public void addCoordinate(LatLng coordinate) {
        if (coordinates != null && coordinate != null) {
            coordinates.add(coordinate);
        }
    }

    /**
     * Static fixed outline of 14 points, separate from any instance's list; addCoordinate never
     * touches it.
     */
    public static final LatLng szbike_dresdenFlex[] = {
        new LatLng(51.064753,13.740399),
        new LatLng(51.061624,13.734906),
        new LatLng(51.059682,13.729413),
        new LatLng(51.054233,13.722461),
        new LatLng(51.051536,13.720401),
        new LatLng(51.049351,13.720616),
        new LatLng(51.046113,13.722203),
        new LatLng(51.040933,13.734949),
        new LatLng(51.045925,13.741494),
        new LatLng(51.046896,13.743682),
        new LatLng(51.052508,13.747802),
        new LatLng(51.057255,13.746686),
        new LatLng(51.062164,13.746128),
        new LatLng(51.063729,13.746901),
};


}
