/*
 * Extends UartDevice with an abstract open and redeclares close and registerUartDeviceCallback, so
 * implementers must provide them; the getName default throws RuntimeException.
 */
package com.google.android.things.userdriver.pio;

import android.os.Handler;

import com.google.android.things.pio.UartDevice;
import com.google.android.things.pio.UartDeviceCallback;

public interface UartDeviceDriver extends UartDevice {

    void open();

    @Override
    public default String getName() {
        throw new RuntimeException("Stub!");
    }

    @Override
    void close();

    @Override
    void registerUartDeviceCallback(Handler handler, UartDeviceCallback callback);
}
