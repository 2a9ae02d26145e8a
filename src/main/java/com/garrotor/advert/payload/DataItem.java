package com.garrotor.advert.payload;

/**
 * One collected payload item; serialised to JSON as it is.
 */
public abstract class DataItem {
}
