/*
 * Stand-in for the Samsung Accessory SDK (not served by any package registry): only the members
 * this app calls. See README, "Stand-ins".
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    /** The accessory framework is there whenever its package is installed, which App checks first. */
    public void initialize(Context context) throws SsdkUnsupportedException {
        // Only a null context throws here; the SDK also rejects unsupported devices.
        if (context == null)
            throw new SsdkUnsupportedException("No context", 0);
    }
}
