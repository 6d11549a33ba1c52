/*
 * Holds the attributes of a rental element as plain strings, with no parsing of times, flags or
 * IDs. Every attribute is optional, so any that are absent stay null. strict = false lets Simple
 * skip attributes and elements not mapped here. LockCodeRepo uses only the bike name, the lock
 * code and the start place.
 */
package com.zallador.nextbikecardemulation.backend.entity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "rental", strict = false)
public class RentalEntity {

    @Attribute(name = "id", required = false)
    String rentalId;

    @Attribute(name = "bike", required = false)
    String bikeName;

    /**
     * This is the code handed to the caller, and LockCodeRepo caches it as the first part of its
     * stored triple.
     */
    @Attribute(name = "code", required = false)
    String lockCode;

    @Attribute(name = "start_place", required = false)
    String startPlace;

    @Attribute(name = "start_time", required = false)
    String startTime;

    @Attribute(name = "electric_lock", required = false)
    String electricLock;

    @Attribute(name = "gps_tracking", required = false)
    String gpsTracking;

    @Attribute(name = "customer_rfids", required = false)
    String customerRfids;

    public String getRentalId() {
        return rentalId;
    }

    public String getBikeName() {
        return bikeName;
    }

    public String getLockCode() {
        return lockCode;
    }

    public String getStartPlace() {
        return startPlace;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getElectricLock() {
        return electricLock;
    }

    public String getGpsTracking() {
        return gpsTracking;
    }

    public String getCustomerRfids() {
        return customerRfids;
    }
}
