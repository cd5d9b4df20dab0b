/*
 * Bit flags for a consumer's visible tells, combined with bitwise OR into one int mask, as Ware
 * does for shrooms with PUPILS and TRIP.
 */
package com.obnerel.streettrade.consume;

/** What is visibly off about a consumer, as a bitmask of these flags. */
public final class Looks {

    public static final int RED_EYES = 1;
    public static final int PUPILS = 1 << 1;
    public static final int NOSE = 1 << 2;
    public static final int SWEAT = 1 << 3;
    public static final int TRIP = 1 << 4;
    public static final int EYE_RINGS = 1 << 5;
    public static final int PALE = 1 << 6;
    public static final int DECAY = 1 << 7;

    private Looks() {}
}
