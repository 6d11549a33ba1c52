/*
 * Maps the root pridaria element of the rent and return responses: optional version and
 * server_time attributes and one optional rental child, which LockCodeRepo reads through
 * getRental.
 */
package com.zallador.nextbikecardemulation.backend.entity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "pridaria")
public class PridaRiaRentalEntity {

    @Attribute(name = "version", required = false)
    String version;

    @Attribute(name = "server_time", required = false)
    String serverTime;

    /**
     * Stays null when the response carries no rental element.
     */
    @Element(name = "rental", required = false)
    RentalEntity rental;

    public RentalEntity getRental() {
        return rental;
    }

    public String getServerTime() {
        return serverTime;
    }

    public String getVersion() {
        return version;
    }

}
