/*
 * Stand-in for Garmin's ConnectIQ companion SDK (not served by any package registry): only the
 * members this app calls. See README, "Stand-ins".
 */
package com.garmin.android.connectiq;

public class IQDevice {
    public enum IQDeviceStatus { NOT_PAIRED, NOT_CONNECTED, CONNECTED, UNKNOWN }

    private final long deviceIdentifier;
    private final String friendlyName;

    public IQDevice(long deviceIdentifier, String friendlyName) {
        this.deviceIdentifier = deviceIdentifier;
        this.friendlyName = friendlyName;
    }

    public long getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
