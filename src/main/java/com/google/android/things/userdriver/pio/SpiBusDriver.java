/*
 * Implementers supply createSpiDevice from a String name and getChipSelectNames as an array; the
 * open and close defaults throw RuntimeException.
 */
package com.google.android.things.userdriver.pio;

import com.google.android.things.pio.SpiDevice;

import java.io.Closeable;

public interface SpiBusDriver extends Closeable {
    default void open() {
        throw new RuntimeException("Stub!");
    }

    @Override
    default void close() {
        throw new RuntimeException("Stub!");
    }

    SpiDevice createSpiDevice(String name);

    String[] getChipSelectNames();
}
