package com.elnotec.system.core;

/**
 * How near a beacon is, nearest first: a proximity action fires for readings at its proximity or nearer.
 */
public enum Proximity {
    IMMEDIATE, NEAR, FAR, UNKNOWN
}
