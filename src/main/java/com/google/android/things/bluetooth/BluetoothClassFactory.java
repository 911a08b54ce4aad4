/*
 * Two static build overloads yield an android BluetoothClass, one from two ints and one from a
 * byte array; every body here throws RuntimeException.
 */
package com.google.android.things.bluetooth;

import android.bluetooth.BluetoothClass;

public class BluetoothClassFactory {

  public BluetoothClassFactory() {
    throw new RuntimeException("Stub!");
  }

  public static BluetoothClass build(int majorDeviceClass, int serviceClass) {
    throw new RuntimeException("Stub!");
  }

  public static BluetoothClass build(byte[] classOfDeviceBytes) {
    throw new RuntimeException("Stub!");
  }
}
