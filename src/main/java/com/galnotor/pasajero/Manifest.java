/*
 * Holds the app's custom permission name constants, one for receiving maps and one for
 * cloud-to-device messages.
 */
package com.galnotor.pasajero;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    public final static String MAPS_RECEIVE = "com.rivera.pasajero.locationingooglemapv2.permission.MAPS_RECEIVE";
    public final static String C2D_MESSAGE = "com.rivera.pasajero.permission.C2D_MESSAGE";
  }
}
