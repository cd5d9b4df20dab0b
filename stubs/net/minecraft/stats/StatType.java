// Stand-in for Minecraft's StatType, written from the mod's calls; see README.md (stubs/).
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

/** A family of statistics, one per value (e.g. "item used" per item). */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    /** The statistic for the value, made once and kept. */
    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public boolean contains(T value) {
        return stats.containsKey(value);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
