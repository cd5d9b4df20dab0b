/*
 * Keeps one heat value per village in the overworld's saved data, keyed by the bell position
 * packed into a long. Each entry holds the value last written and the game time it was written.
 * Reads decay that value by the configured half-life, and add writes the decayed value plus the
 * amount with the current time, so decay restarts from each write.
 */
package com.obnerel.streettrade.police;

import com.obnerel.streettrade.Config;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Police heat, per village, keyed by the village bell.
 *
 * Stored as a pair - the last value and the game time it was set - and cooled with a
 * configurable half-life when read. Entries below {@link #FORGET_BELOW} are not saved.
 */
public final class VillageHeat extends SavedData {
    private static final String ID = "streettrade_village_heat";
    private static final long DAY = 24_000L;

    private static final double FORGET_BELOW = 0.01;

    private record Entry(double heat, long at) {}

    /** Village bell -> heat. */
    private final Map<Long, Entry> villages = new HashMap<>();

    /**
     * Always uses the overworld's storage, so callers in any dimension share the same instance.
     */
    public static VillageHeat get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(VillageHeat::new, VillageHeat::load), ID);
    }

    public double heat(ServerLevel level, BlockPos village) {
        Entry entry = villages.get(village.asLong());
        if (entry == null) {
            return 0;
        }
        return cooled(entry, level.getGameTime());
    }

    /** Add heat, returning the new value. */
    public double add(ServerLevel level, BlockPos village, double amount) {
        long now = level.getGameTime();
        double current = heat(level, village);
        // Clamped to between zero and the configured maximum, so a negative amount lowers heat but
        // never below zero: current 3.0 plus -5 gives 0.
        double next = Math.max(0, Math.min(Config.HEAT_MAX.getAsDouble(), current + amount));
        villages.put(village.asLong(), new Entry(next, now));
        setDirty();
        return next;
    }

    private static double cooled(Entry entry, long now) {
        // A stamp later than now counts as zero elapsed time, so reading never raises heat. For
        // example, 48,000 ticks is 2 days; with a 2-day half-life a heat of 8 reads as 4.
        double days = Math.max(0, now - entry.at()) / (double) DAY;
        // Floored at 0.01 days, so a zero or negative setting never divides by zero.
        double halfLife = Math.max(FORGET_BELOW, Config.HEAT_HALF_LIFE_DAYS.getAsDouble());
        return entry.heat() * Math.pow(0.5, days / halfLife);
    }

    private static VillageHeat load(CompoundTag tag, HolderLookup.Provider registries) {
        VillageHeat heat = new VillageHeat();
        for (Tag t : tag.getList("Villages", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            heat.villages.put(entry.getLong("Pos"), new Entry(entry.getDouble("Heat"), entry.getLong("At")));
        }
        return heat;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        villages.forEach((pos, entry) -> {
            // Tests the stored value, not the decayed one.
            if (entry.heat() < FORGET_BELOW) {
                return;
            }
            CompoundTag out = new CompoundTag();
            out.putLong("Pos", pos);
            out.putDouble("Heat", entry.heat());
            out.putLong("At", entry.at());
            list.add(out);
        });
        tag.put("Villages", list);
        return tag;
    }
}
