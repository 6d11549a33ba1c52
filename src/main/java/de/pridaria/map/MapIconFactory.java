/*
 * Maps a city's mapsIcon key to a MapIconHolder with that city's marker drawables, and renders one
 * shared radius-circle image. The constructor fills a lookup table keyed by lowercase strings,
 * with the empty-string key as the fallback set. create lowercases the city's key and returns the
 * matching holder, or the fallback when the key is missing or unknown. Holders are shared, so
 * every city with the same key gets the same instance and its image cache. The circle is built on
 * the first getRadiusCircle call and reused afterwards.
 */
package de.pridaria.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import de.pridaria.R;
import de.pridaria.model.City;
import de.pridaria.util.Utils;

import java.util.HashMap;

public class MapIconFactory {

    /**
     * Lookup from lowercase icon key to holder. Every key is lowercase so that create's
     * toLowerCase lookup can match it, and the empty key must stay present because create falls
     * back to it.
     */
    HashMap<String, MapIconHolder> holderMap = new HashMap<>();

    /**
     * Cached radius-circle image, null until getRadiusCircle first runs.
     */
    BitmapDescriptor circle = null;


    public MapIconFactory() {
        // Fallback entry for cities without a usable icon key. Removing it would make create
        // return null for those cities.
        holderMap.put("", MapIconHolder.createForFlexzone(R.drawable.pridaria_icon_single_active, R.drawable.pridaria_icon_single_inactive,
                R.drawable.pridaria_icon_group_active, R.drawable.pridaria_icon_single_bike_active)
                .withAnchor(0.5f, 0.9f)
        );

        holderMap.put("tink", MapIconHolder.createWithCargoBikes(R.drawable.pridaria_icon_single_active, R.drawable.pridaria_icon_single_inactive,
                R.drawable.pridaria_icon_group_active, R.drawable.tink_cargo_bike)
                .withAnchor(0.5f, 0.9f));

        holderMap.put("bike_s", MapIconHolder.createOnlyStation(R.drawable.szczecin_single_active, R.drawable.szczecin_single_inactive,
                R.drawable.szczecin_group_active)
                .withAnchor(0.5f, 0.9f));

        holderMap.put("bubi", MapIconHolder.createWith10InchTerminalButNoSingleBike(
                R.drawable.molbubi_icon_single_active,
                R.drawable.molbubi_icon_single_active,
                R.drawable.molbubi_icon_group_inactive,
                R.drawable.molbubi_icon_group_inactive,
                R.drawable.molbubi_icon_group_active)
                .withAnchor(0.5f, 0.9f)
        );

        holderMap.put("szbike", MapIconHolder.createForFlexzone(
                R.drawable.szbike_icon_single_active,
                R.drawable.pridaria_icon_single_inactive,
                R.drawable.szbike_icon_group_active,
                R.drawable.szbike_icon_single_bike_active)
                .withAnchor(0.5f, 0.9f)
        );

        holderMap.put("metroradruhr", MapIconHolder.createOnlyStation(
                R.drawable.metropolrad_icon_single_active,
                R.drawable.metropolrad_icon_single_inactive,
                R.drawable.metropolrad_icon_group_active)
                .withAnchor(0.5f, 0.9f)
        );

        // Without withAnchor, this holder and the next one keep the default anchor of 0.5 on both
        // axes.
        holderMap.put("usedomrad", MapIconHolder.createOnlyStation(
                R.drawable.usedom_icon_single_active,
                R.drawable.usedom_icon_single_inactive,
                R.drawable.usedom_icon_group_active)
        );

        holderMap.put("veturilo", MapIconHolder.createOnlyStation(
                R.drawable.veturilo_icon_single_active,
                R.drawable.veturilo_icon_single_inactive,
                R.drawable.veturilo_icon_group_active)
        );

        holderMap.put("norisbike", MapIconHolder.createForFlexzone(
                R.drawable.norisbike_icon_single_active,
                R.drawable.pridaria_icon_single_inactive,
                R.drawable.norisbike_icon_group_active,
                R.drawable.norisbike_icon_single_bike_active)
                .withAnchor(0.5f, 0.9f));

        holderMap.put("exeter", MapIconHolder.createDefault(
                R.drawable.exeter_station,
                R.drawable.exeter_station_empty,
                R.drawable.exeter_cluster)
        );
    }

    /**
     * Example: a mapsIcon of "BIKE_S" is lowercased to "bike_s" and matches. An unknown key, a
     * null mapsIcon or a null city name yields the empty-key holder.
     */
    public MapIconHolder create(City city) {
        if (city == null || city.getName() == null || city.getMapsIcon() == null
                || !holderMap.containsKey(city.getMapsIcon().toLowerCase())) {
            return holderMap.get("");
        } else {
            return holderMap.get(city.getMapsIcon().toLowerCase());
        }
    }

    /**
     * Only the context from the first call is used. Later calls return the cached descriptor
     * whatever context they pass.
     */
    public BitmapDescriptor getRadiusCircle(Context context) {
        if (circle == null) {
            circle = getBitmapDescriptor(context, R.drawable.circle);
        }
        return circle;
    }

    /**
     * Draws the drawable into a square ARGB_8888 bitmap whose side is the value 150 passed through
     * Utils.convertDpToPixel. The bounds are set before draw so the drawable fills the whole
     * bitmap.
     */
    private BitmapDescriptor getBitmapDescriptor(Context context, int id) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, id);
        int h = (int) Utils.convertDpToPixel(150);
        int w = (int) Utils.convertDpToPixel(150);
        vectorDrawable.setBounds(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bm);
    }
}
