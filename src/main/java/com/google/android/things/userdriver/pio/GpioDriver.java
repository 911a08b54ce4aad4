/*
 * Extends Gpio with an abstract open and redeclares close and callback registration as abstract,
 * so implementers must provide them; the getName default throws RuntimeException.
 */
package com.google.android.things.userdriver.pio;

import android.os.Handler;

import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.GpioCallback;

public interface GpioDriver extends Gpio {

  void open();

  @Override
  public default String getName() {
    throw new RuntimeException("Stub!");
  }

  @Override
  void close();

  @Override
  void registerGpioCallback(Handler handler, GpioCallback callback);

  @Override
  void unregisterGpioCallback(GpioCallback callback);
}
