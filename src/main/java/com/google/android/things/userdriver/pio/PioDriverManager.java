package com.google.android.things.userdriver.pio;

/**
 * Class used to register new peripheral drivers.
 *
 * Call registerXXXXDriver(), with the device that the driver supports, as parameter,
 * to connect a peripheral driver implementation to the PeripheralManager.
 *
 * Call unregisterXXXXDriver() when the implementation should no longer be connected to
 * PeripheralManager.
 */
public class PioDriverManager {

    /**
     * The constructor is package-private, so callers outside the package get the instance through
     * getInstance.
     */
    PioDriverManager() {
        throw new RuntimeException("Stub!");
    }

    public static PioDriverManager getInstance() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Each register call pairs a driver with a device name, and the matching unregister call takes
     * only that name. I2C and SPI register bus drivers that create devices, while GPIO, PWM and
     * UART register the device driver itself.
     */
    public void registerI2cBusDriver(String device, I2cBusDriver driver) {
        throw new RuntimeException("Stub!");
    }

    public void unregisterI2cBusDriver(String device) {
        throw new RuntimeException("Stub!");
    }

    public void registerGpioDriver(String device, GpioDriver driver) {
        throw new RuntimeException("Stub!");
    }

    public void unregisterGpioDriver(String device) {
        throw new RuntimeException("Stub!");
    }

    public void registerPwmDriver(String device, PwmDriver driver) {
        throw new RuntimeException("Stub!");
    }

    public void unregisterPwmDriver(String device) {
        throw new RuntimeException("Stub!");
    }

    public void registerSpiBusDriver(String device, SpiBusDriver driver) {
        throw new RuntimeException("Stub!");
    }

    public void unregisterSpiBusDriver(String device) {
        throw new RuntimeException("Stub!");
    }

    public void registerUartDeviceDriver(String device, UartDeviceDriver driver) {
        throw new RuntimeException("Stub!");
    }

    public void unregisterUartDeviceDriver(String device) {
        throw new RuntimeException("Stub!");
    }
}
