/*
 * Implementers must supply onUartDeviceDataAvailable, which returns a boolean; the default
 * onUartDeviceError throws RuntimeException.
 */
package com.google.android.things.pio;

public interface UartDeviceCallback {
  boolean onUartDeviceDataAvailable(UartDevice uart);

  default void onUartDeviceError(UartDevice uart, int error) {
    throw new RuntimeException("Stub!");
  }
}
