/*
 * Closeable contract whose single abstract method, createI2cDevice, maps an int address to an
 * I2cDevice; the open and close defaults throw RuntimeException.
 */
package com.google.android.things.userdriver.pio;

import com.google.android.things.pio.I2cDevice;

import java.io.Closeable;

public interface I2cBusDriver extends Closeable {
    default void open() {
        throw new RuntimeException("Stub!");
    }

    @Override
    default void close() {
        throw new RuntimeException("Stub!");
    }

    I2cDevice createI2cDevice(int address);
}
