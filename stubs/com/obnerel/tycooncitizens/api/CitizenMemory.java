// Stand-in for the citizens mod's per-player memory, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycooncitizens.api;

import net.minecraft.nbt.CompoundTag;

/** What a citizen remembers of one player: named counters, saved with the citizen. */
public final class CitizenMemory {

    private final CompoundTag counters;

    /** Wraps the citizen's live counter tag for the player. */
    public CitizenMemory(CompoundTag counters) {
        this.counters = counters;
    }

    /** Adds to a counter; returns its new value. */
    public int add(String key, int amount) {
        int now = counters.getInt(key) + amount;
        counters.putInt(key, now);
        return now;
    }

    /** A counter's value (0 when never counted). */
    public int get(String key) {
        return counters.getInt(key);
    }
}
