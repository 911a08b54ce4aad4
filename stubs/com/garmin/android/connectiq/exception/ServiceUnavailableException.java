/*
 * Stand-in for Garmin's ConnectIQ companion SDK (not served by any package registry): only the
 * members this app calls. See README, "Stand-ins".
 */
package com.garmin.android.connectiq.exception;

public class ServiceUnavailableException extends Exception {
    public ServiceUnavailableException(String message) {
        super(message);
    }
}
