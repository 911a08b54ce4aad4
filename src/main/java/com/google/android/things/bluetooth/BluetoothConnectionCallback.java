/*
 * Callback interface whose four default methods each receive the BluetoothDevice involved, plus
 * either ConnectionParams or an int result code; every default body throws RuntimeException, so an
 * implementer must override each one it expects to be called.
 */
package com.google.android.things.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothConnectionCallback {
  default void onConnectionRequested(
      final BluetoothDevice device, final ConnectionParams connectionParams) {
    throw new RuntimeException("Stub!");
  }
  default void onConnectionRequestCancelled(
      final BluetoothDevice device, final int resultCode) {
    throw new RuntimeException("Stub!");
  }
  default void onConnected(final  BluetoothDevice device, final int resultCode) {
    throw new RuntimeException("Stub!");
  }
  default void onDisconnected(final  BluetoothDevice device, final int resultCode) {
    throw new RuntimeException("Stub!");
  }
}
