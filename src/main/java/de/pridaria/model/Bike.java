/*
 * A bike returned by an RFID lookup, carrying its number and its state, both as strings.
 */
package de.pridaria.model;

/**
 * A bike found by its RFID.
 */
public class Bike implements RFIDResponse {

    private String number;

    private String state;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
