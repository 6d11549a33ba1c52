/*
 * Plain data holder for one rental: its id, the bike, a code, start and end places, start and end
 * times and two prices. All fields are boxed Integers, so each stays null until its setter runs,
 * and unboxing an unset getter result throws NullPointerException.
 */
package de.pridaria.model;

public class Rental {
    private Integer id;
    private Integer bike;
    private Integer code;
    private Integer start_place;
    private Integer end_place;
    /**
     * Times are stored as Integer values, with no unit or epoch applied here.
     */
    private Integer start_time;
    private Integer end_time;
    /**
     * Prices are plain Integers, with no currency or scale applied in this class.
     */
    private Integer price;
    private Integer price_service;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getBike() {
        return bike;
    }

    public void setBike(Integer bike) {
        this.bike = bike;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Integer getStart_place() {
        return start_place;
    }

    public void setStart_place(Integer start_place) {
        this.start_place = start_place;
    }

    public Integer getEnd_place() {
        return end_place;
    }

    public void setEnd_place(Integer end_place) {
        this.end_place = end_place;
    }

    public Integer getStart_time() {
        return start_time;
    }

    public void setStart_time(Integer start_time) {
        this.start_time = start_time;
    }

    public Integer getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Integer end_time) {
        this.end_time = end_time;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price){
        this.price = price;
    }

    public Integer getPrice_service() {
        return price_service;
    }

    public void setPrice_service(Integer price_service) {
        this.price_service = price_service;
    }
}
