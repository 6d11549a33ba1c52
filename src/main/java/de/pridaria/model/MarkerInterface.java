package de.pridaria.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Shared by map objects identified by an integer uid, each carrying a name and a
 * latitude/longitude position.
 */
public interface MarkerInterface {

    /** Returns uid of object */
    public int getUid();

    /** Sets Uid of object */
    public void setUid(int uid);

    /** Returns name of object */
    public String getName();

    /** Sets name of object */
    public void setName(String name);

    /** Returns latitude*/
    public double getLat();

    /** Sets latitude */
    public void setLat(double lat);

    /** Returns longitude */
    public double getLng();

    /** Sets longitude */
    public void setLng(double lng);

    /** Returns LatLng */
    public LatLng getLatLng();
}
