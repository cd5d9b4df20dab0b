/*
 * Lists the states a machine view can report, and turns one into translated status-line text with
 * a minutes argument where one applies.
 */
package com.obnerel.streettrade.machine;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * What a {@link MachineView} reports the machine as doing, for the status line of the machine screen.
 */
public enum MachineStatus {
    /**
     * The menu syncs ordinal(), so the order of these constants is the id sent to the client.
     */
    WAITING,
    MISSING,
    NEEDS_ROOF,
    READY,
    RUNNING,        // message carries a minutes count
    OUTPUT_FULL,
    NOT_FORMED,
    CURING,         // message carries a minutes count
    NO_POWER,
    WRONG_WARE,
    NO_FUNDS,
    BLOCKED,
    PAUSED,
    DAY_LIMIT,
    NO_WATER,
    NO_POWER_NO_WATER;

    public static MachineStatus byId(int id) {
        MachineStatus[] all = values();
        // Out-of-range ids, e.g. -1 or one past the last constant, fall back to WAITING rather
        // than throwing.
        return id >= 0 && id < all.length ? all[id] : WAITING;
    }

    /** The line's text. {@code minutes} only matters while {@code RUNNING}/{@code CURING}. */
    public Component text(int minutes) {
        // The key ends in the lowercased constant name, e.g. NO_POWER_NO_WATER gives
        // screen.streettrade.status.no_power_no_water.
        String key = "screen.streettrade.status." + name().toLowerCase(Locale.ROOT);
        if (this != RUNNING && this != CURING) return Component.translatable(key);
        return Component.translatable(key, minutes);
    }
}
