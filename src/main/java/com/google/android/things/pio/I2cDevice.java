/*
 * Closeable contract with buffer read and write taking an explicit length, the same per int
 * register, and byte or short register accessors.
 */
package com.google.android.things.pio;

import java.io.Closeable;

public interface I2cDevice extends Closeable {
  default public String getName() {
    throw new RuntimeException("Stub!");
  }

  void read(byte[] buffer, int length);

  void write(byte[] buffer, int length);

  void readRegBuffer(int reg, byte[] buffer, int length);

  void writeRegBuffer(int reg, byte[] buffer, int length);

  byte readRegByte(int reg);

  short readRegWord(int reg);

  void writeRegByte(int reg, byte datum);

  void writeRegWord(int reg, short datum);

  /**
   * Redeclared without a throws clause, so callers need not catch IOException.
   */
  @Override
  void close();
}
