/*
 * Lists the drug groups that addiction and the last use are tracked by. The ordinal indexes the
 * in-memory arrays of ConsumeState; key names a group in saved data, so it must never change.
 */
package com.obnerel.streettrade.consume;

import java.util.Locale;

/** The groups a ware belongs to for addiction. */
public enum Group {
    CANNABIS,
    PSYCHEDELICS,
    SYNTHETICS,
    COCAINE;

    /** The lower-case name under which the group's values are saved. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
