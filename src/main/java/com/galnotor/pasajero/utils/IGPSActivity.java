/*
 * Implemented by classes that take position updates as a latitude and longitude pair.
 */
package com.galnotor.pasajero.utils;

public interface IGPSActivity {
  public void posicionActualModificada(double lat, double lon);
}
