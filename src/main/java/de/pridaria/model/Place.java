/*
 * Marker subtype for one place. It holds the place number, bike count text, bike types, terminal
 * type, an as-of timestamp, flags for spot and bike, and a free-rack count.
 */
package de.pridaria.model;

public class Place extends Marker {
    /**
     * Starting value of freeRacks, meaning no count is known; callers can test getFreeRacks
     * against -1.
     */
    private static int FREE_RACKS_NOT_AVAILABLE = -1;

    private boolean spot;

    private String number;

    /**
     * Kept as text, not a number.
     */
    private String bikes;

    private String bike_types;

    private boolean bike;

    private String terminal_type;

    /**
     * Stored as a long with no unit conversion; getAsOfDate and setAsOfDate pass it through
     * unchanged.
     */
    private long as_of_date;

    private int freeRacks = FREE_RACKS_NOT_AVAILABLE;

    public boolean isSpot() {
        return spot;
    }

    public void setSpot(boolean spot) {
        this.spot = spot;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBikes() {
        return bikes;
    }

    public void setBikes(String bikes) {
        this.bikes = bikes;
    }

    public boolean isBike() {
        return bike;
    }

    public void setBike(boolean bike) {
        this.bike = bike;
    }

    public String getTerminal_type() {
        return terminal_type;
    }

    public void setTerminal_type(String terminal_type) {
        this.terminal_type = terminal_type;
    }

    public long getAsOfDate() {
        return as_of_date;
    }

    public void setAsOfDate(long as_of_date) {
        this.as_of_date = as_of_date;
    }

    public void setFreeRacks(int freeRacks) {
        this.freeRacks = freeRacks;
    }

    public int getFreeRacks() {
        return this.freeRacks;
    }

    public String getBikeTypes() {
        return bike_types;
    }

    public void setBikeTypes(String bike_types) {
        this.bike_types = bike_types;
    }
}
