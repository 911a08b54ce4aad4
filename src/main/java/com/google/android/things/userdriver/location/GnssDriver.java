/*
 * Four report methods accept an android Location, a GnssMeasurementsEvent, a String or a
 * GnssStatus, and setStateListener takes a GnssStateListener. Every body here, including the
 * public constructor, throws RuntimeException.
 */
package com.google.android.things.userdriver.location;

import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.os.Handler;

public class GnssDriver {
  public GnssDriver() {
    throw new RuntimeException("Stub!");
  }

  public void reportLocation(Location location) {
    throw new RuntimeException("Stub!");
  }

  public void reportMeasurements(GnssMeasurementsEvent measurements) {
    throw new RuntimeException("Stub!");
  }

  public void reportNmea(String nmea) {
    throw new RuntimeException("Stub!");
  }

  public void reportStatus(GnssStatus status) {
    throw new RuntimeException("Stub!");
  }

  public void setStateListener(GnssStateListener listener) {
    throw new RuntimeException("Stub!");
  }

  /**
   * Overload that also takes an android.os.Handler along with the listener.
   */
  public void setStateListener(GnssStateListener listener, Handler handler) {
    throw new RuntimeException("Stub!");
  }
}
