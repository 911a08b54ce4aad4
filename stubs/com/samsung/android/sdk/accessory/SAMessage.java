/*
 * Stand-in for the Samsung Accessory SDK (not served by any package registry): only the members
 * this app calls. See README, "Stand-ins".
 */
package com.samsung.android.sdk.accessory;

public class SAMessage {
}
