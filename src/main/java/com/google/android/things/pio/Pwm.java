/*
 * Closeable contract that sets a frequency in hertz and a duty cycle percentage, both as doubles,
 * plus an enabled flag.
 */
package com.google.android.things.pio;

import java.io.Closeable;

public interface Pwm extends Closeable {
  public default String getName() {
    throw new RuntimeException("Stub!");
  }

  void setPwmFrequencyHz(double frequencyHz);

  void setPwmDutyCycle(double dutyCyclePercentage);

  void setEnabled(boolean enabled);

  @Override
  void close();
}
