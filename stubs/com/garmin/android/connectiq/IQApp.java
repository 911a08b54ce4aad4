/*
 * Stand-in for Garmin's ConnectIQ companion SDK (not served by any package registry): only the
 * members this app calls. See README, "Stand-ins".
 */
package com.garmin.android.connectiq;

public class IQApp {
    private final String applicationId;

    public IQApp(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
