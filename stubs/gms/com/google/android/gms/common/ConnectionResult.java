/*
 * Stand-in for Google Play services (no served package has this API): the result codes of the
 * availability check and of a failed connection.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    /**
     * The stand-in has no resolution to start.
     */
    public boolean hasResolution() {
        return false;
    }
}
