/*
 * Single-method callback that is told when a take-off has succeeded.
 */
package com.garrotor.droid.journalcourier.v2;

public interface UrbanAirshipTakeOffListener {
    void takeOffSuccess();
}
