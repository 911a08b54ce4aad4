/*
 * Stand-in for Garmin's ConnectIQ companion SDK (not served by any package registry): only the
 * members this app calls. See README, "Stand-ins".
 */
package com.garmin.android.connectiq;

public class IQApp {
    /**
     * Ignores the id, which the SDK's IQApp keeps.
     */
    public IQApp(String applicationId) {
    }
}
