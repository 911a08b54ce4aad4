/*
 * Stand-in for the Samsung Accessory SDK (not served by any package registry): only the members
 * this app calls. See README, "Stand-ins".
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
