/*
 * Only the static getInstance is public for obtaining an instance, since the constructor is
 * package-private. Five list getters each return a List of String names. Five open methods each
 * take a String name, plus an int address for the I2C one, and return a Gpio, Pwm, I2cDevice,
 * SpiDevice or UartDevice. Every body here throws RuntimeException.
 */
package com.google.android.things.pio;

import java.util.List;

public class PeripheralManager {
  PeripheralManager() {
    throw new RuntimeException("Stub!");
  }

  public static PeripheralManager getInstance() {
    throw new RuntimeException("Stub!");
  }

  public List<String> getGpioList() {
    throw new RuntimeException("Stub!");
  }

  public List<String> getPwmList() {
    throw new RuntimeException("Stub!");
  }

  public List<String> getI2cBusList() {
    throw new RuntimeException("Stub!");
  }

  public List<String> getSpiBusList() {
    throw new RuntimeException("Stub!");
  }

  public List<String> getUartDeviceList() {
    throw new RuntimeException("Stub!");
  }

  public Gpio openGpio(String name) {
    throw new RuntimeException("Stub!");
  }

  public Pwm openPwm(String name) {
    throw new RuntimeException("Stub!");
  }

  public I2cDevice openI2cDevice(String name, int address) {
    throw new RuntimeException("Stub!");
  }

  public SpiDevice openSpiDevice(String name) {
    throw new RuntimeException("Stub!");
  }

  public UartDevice openUartDevice(String name) {
    throw new RuntimeException("Stub!");
  }
}
