/*
 * Holds the app's custom permission name as a string constant.
 */
package com.garrotor.droid.journalcourier;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE = "com.garrotor.droid.journalcourier.permission.C2D_MESSAGE";
  }
}
