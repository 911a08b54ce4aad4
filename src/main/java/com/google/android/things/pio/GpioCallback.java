/*
 * Implementers must supply onGpioEdge, which returns a boolean; the default onGpioError throws
 * RuntimeException.
 */
package com.google.android.things.pio;

public interface GpioCallback {
  boolean onGpioEdge(Gpio gpio);

  default void onGpioError(Gpio gpio, int error) {
    throw new RuntimeException("Stub!");
  }
}
