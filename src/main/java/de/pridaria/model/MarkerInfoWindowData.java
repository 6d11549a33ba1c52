/*
 * Carries the data shown for one map marker (place uid, bike count text, free racks, position,
 * place number) and converts it to and from a JSON string with fixed keys. Setters return this so
 * createFromJson can chain them, and toJsonString writes the same keys back.
 */
package de.pridaria.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkerInfoWindowData {
    private static final String JSON_KEY_PLACE_UID = "placeUid";

    private static final String JSON_KEY_AMOUNT_BIKES = "amountOfBikes";

    private static final String JSON_KEY_FREE_RACKS = "freeRacks";

    private static final String JSON_KEY_LATITUDE = "latitude";

    private static final String JSON_KEY_LONGITUDE = "longitude";

    private static final String JSON_KEY_PLACE_NUMBER = "number";

    /**
     * Sentinel for an unknown free-rack count. isFreeRacksValueAvailable compares against it, so a
     * JSON value of -1 also reads as unavailable.
     */
    private static final int NOT_AVAILABLE = -1;

    private int placeUid = -1;

    private String amountOfBikes = "";

    private int amountFreeRacks = NOT_AVAILABLE;

    /**
     * Null until set. toJsonString reads its fields directly and throws NullPointerException while
     * it is still null.
     */
    private LatLng position;

    private String placeNumber = "";

    /**
     * Setters run in chain order, so a missing or mistyped key stops the chain at that point and
     * leaves later fields at their defaults. Example: JSON without freeRacks keeps placeUid and
     * amountOfBikes, but amountFreeRacks stays -1, position stays null and placeNumber stays
     * empty. The JSONException is only printed, never rethrown.
     */
    public static MarkerInfoWindowData createFromJson(String jsonString) {
        MarkerInfoWindowData markerInfoWindowData = new MarkerInfoWindowData();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            if (jsonObject != null) {
                markerInfoWindowData.setPlaceUid(jsonObject.getInt(JSON_KEY_PLACE_UID))
                        .setAmountOfBikes(jsonObject.getString(JSON_KEY_AMOUNT_BIKES))
                        .setAmountFreeRacks(jsonObject.getInt(JSON_KEY_FREE_RACKS))
                        .setPosition(new LatLng(jsonObject.getDouble(JSON_KEY_LATITUDE), jsonObject.getDouble(JSON_KEY_LONGITUDE)))
                        .setPlaceNumber(jsonObject.getString(JSON_KEY_PLACE_NUMBER));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return markerInfoWindowData;
    }

    public int getPlaceUid() {
        return placeUid;
    }

    public MarkerInfoWindowData setPlaceUid(int placeUid) {
        this.placeUid = placeUid;

        return this;
    }

    public String getAmountOfBikes() {
        return amountOfBikes;
    }

    public MarkerInfoWindowData setAmountOfBikes(String amountOfBikes) {
        this.amountOfBikes = amountOfBikes;

        return this;
    }

    public int getAmountFreeRacks() {
        return amountFreeRacks;
    }

    public MarkerInfoWindowData setAmountFreeRacks(int amountFreeRacks) {
        this.amountFreeRacks = amountFreeRacks;

        return this;
    }

    public boolean isFreeRacksValueAvailable() {
        return amountFreeRacks != NOT_AVAILABLE;
    }

    public LatLng getPosition() {
        return position;
    }

    public MarkerInfoWindowData setPosition(LatLng position) {
        this.position = position;

        return this;
    }

    public String getPlaceNumber() {
        return placeNumber;
    }

    public MarkerInfoWindowData setPlaceNumber(String placeNumber) {
        this.placeNumber = placeNumber;

        return this;
    }

    /**
     * Writes all six keys. A JSONException here is only printed, and the string of whatever was
     * put so far is returned.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(JSON_KEY_PLACE_UID, placeUid);
            jsonObject.put(JSON_KEY_AMOUNT_BIKES, amountOfBikes);
            jsonObject.put(JSON_KEY_FREE_RACKS, amountFreeRacks);
            jsonObject.put(JSON_KEY_LATITUDE, position.latitude);
            jsonObject.put(JSON_KEY_LONGITUDE, position.longitude);
            jsonObject.put(JSON_KEY_PLACE_NUMBER, placeNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
