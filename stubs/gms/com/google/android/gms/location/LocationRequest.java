/*
 * Stand-in for Google Play services' fused location (no served package has this API): what a
 * client asks of the location updates.
 */
package com.google.android.gms.location;

import android.os.SystemClock;

/**
 * Stores the settings without Play services' checks, which reject a negative interval; priority
 * and fastest interval have no getter and are never read.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = PRIORITY_HIGH_ACCURACY;
    private long interval = 3600000;
    private long fastestInterval = 600000;
    private long expirationTime = Long.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /**
     * From now, in elapsed real time.
     */
    public LocationRequest setExpirationDuration(long millis) {
        long now = SystemClock.elapsedRealtime();
        expirationTime = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
        return this;
    }

    public LocationRequest setExpirationTime(long millis) {
        expirationTime = millis;
        return this;
    }

    public long getExpirationTime() {
        return expirationTime;
    }
}
