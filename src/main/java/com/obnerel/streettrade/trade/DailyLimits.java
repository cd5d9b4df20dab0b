/*
 * Keeps per-player trading limits as world saved data, held in the overworld's storage so every
 * dimension shares one record. Each player's `Entry` is created lazily by the mutating methods,
 * while the query methods use `players.get` so that a lookup never creates a record. Lab and wash
 * allowances are time buckets: `allowed` turns the ticks since a free-time mark into a budget, and
 * the take methods move the mark forward by the time that amount is worth. Daily counters reset
 * when a new day number arrives, heat decays by half-life from its last write, and firms are keyed
 * by dimension and position with one owner each. Every change calls `setDirty` so it is saved.
 */
package com.obnerel.streettrade.trade;

import com.obnerel.streettrade.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player daily limits: rolling lab and wash allowances, grams shipped and
 * station units bought per day, police heat, and the firms a player has placed.
 *
 * The allowances are rolling buckets: each take moves the player's free-time mark
 * forward by the time it would take to earn that amount at the per-day rate, so
 * unused time refills the bucket only up to what has actually elapsed.
 */
public final class DailyLimits extends SavedData {

    /**
     * Name the data is stored under in the world's data storage.
     */
    public static final String ID = "streettrade_daily_limits";
    /** One Minecraft day, in ticks. */
    private static final long MC_DAY = 24_000L;

    /** One player's allowances, daily counters, heat and firms. */
    private static final class Entry {
        /**
         * Tick from which the lab allowance accrues again; 0 for a new player.
         */
        long labFree;
        long washFree;
        /**
         * Long.MIN_VALUE means no day recorded, and `save` then omits the shipping keys.
         */
        long shipDay = Long.MIN_VALUE;
        long shipGrams;
        double heat;          // police heat, valued as of heatAt
        /**
         * Tick at which `heat` was last written; decay is measured from here.
         */
        long heatAt;
        long stationDay = Long.MIN_VALUE;
        long stationUnits;    // bulk units bought from the station today
        /**
         * Keys come from `key`, so each firm is one dimension-and-position string.
         */
        final Map<String, Integer> firms = new HashMap<>(); // dim|pos -> tier
    }

    private final Map<UUID, Entry> players = new HashMap<>();

    /**
     * Always resolved through the overworld, so every dimension reads and writes the same
     * instance.
     */
    public static DailyLimits get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(DailyLimits::new, DailyLimits::load), ID);
    }

    /**
     * Creates the entry on demand; only mutators use this.
     */
    private Entry of(UUID owner) {
        return players.computeIfAbsent(owner, k -> new Entry());
    }

    /** How much of {@code want} the bucket gives at {@code now}, earned at {@code perDay} since the later of {@code free} and {@code from}. */
    private static double allowed(long free, double want, double perDay, long from, long now, long dayTicks) {
        // A non-positive want or rate gives nothing, which also keeps `used` from dividing by
        // zero.
        if (want <= 0.0) return 0.0;
        if (perDay <= 0.0) return 0.0;
        long start = Math.max(free, from);
        // Example: perDay 100, dayTicks 24000, free 0, from 12000, now 18000 gives start 12000 and
        // budget 100 × 6000 / 24000 = 25, so a want of 40 yields 25. A start after `now` gives 0,
        // and dayTicks ≤ 0 is treated as 1.
        double budget = perDay * Math.max(0, now - start) / Math.max(1, dayTicks);
        return Math.min(want, budget);
    }

    /** The free-time mark after taking {@code took} out of a bucket of {@code perDay}. */
    private static long used(long free, double took, double perDay, long from, long dayTicks) {
        long start = Math.max(free, from);
        // Continuing the example, taking 25 gives 12000 + ceil(25 / 100 × 24000) = 18000. It is
        // only called after a positive take, so `perDay` is positive here.
        return start + (long) Math.ceil(took / perDay * Math.max(1, dayTicks));
    }

    // Lab and wash allowances, each measured against the rate per day the caller passes in.

    public double labAllowed(UUID owner, double want, double bestPerDay, long from, long now, long dayTicks) {
        Entry e = players.get(owner);
        return allowed(e == null ? 0L : e.labFree, want, bestPerDay, from, now, dayTicks);
    }

    public double labTake(UUID owner, double want, double bestPerDay, long from, long now, long dayTicks) {
        Entry e = of(owner);
        double took = allowed(e.labFree, want, bestPerDay, from, now, dayTicks);
        if (took > 0.0) {
            // Capping at `now` keeps ceil rounding from pushing the mark past the present, so the
            // next budget starts no later than now.
            e.labFree = Math.min(now, used(e.labFree, took, bestPerDay, from, dayTicks));
            setDirty();
        }
        return took;
    }

    public long washAllowed(UUID owner, long want, long bestPerDay, long from, long now, long dayTicks) {
        Entry e = players.get(owner);
        // Floors to whole units, e.g. a budget of 2.9 gives 2, and `washTake` moves the mark only
        // by the time for 2, so the fraction stays for later.
        return (long) Math.floor(allowed(e == null ? 0L : e.washFree, want, bestPerDay, from, now, dayTicks));
    }

    public long washTake(UUID owner, long want, long bestPerDay, long from, long now, long dayTicks) {
        Entry e = of(owner);
        long took = (long) Math.floor(allowed(e.washFree, want, bestPerDay, from, now, dayTicks));
        if (took > 0) {
            e.washFree = Math.min(now, used(e.washFree, took, bestPerDay, from, dayTicks));
            setDirty();
        }
        return took;
    }

    private static String key(ServerLevel level, BlockPos pos) {
        // Dimension id plus the packed block position, so the same coordinates in two dimensions
        // stay separate.
        return level.dimension().location() + "|" + pos.asLong();
    }

    /** Records the firm at {@code pos} for {@code owner} at {@code tier}, taking it from any other player. */
    public void firm(ServerLevel level, BlockPos pos, UUID owner, int tier) {
        String key = key(level, pos);
        // Strips this position from every other player, so one firm has at most one owner.
        for (var e : players.entrySet()) {
            if (!e.getKey().equals(owner) && e.getValue().firms.remove(key) != null) setDirty();
        }
        Integer before = of(owner).firms.put(key, tier);
        // `before != tier` unboxes the Integer, so this compares values, not references.
        if (before == null || before != tier) setDirty();
    }

    public void removeFirm(ServerLevel level, BlockPos pos) {
        String key = key(level, pos);
        for (Entry e : players.values()) {
            if (e.firms.remove(key) != null) setDirty();
        }
    }

    /** The highest tier among the firms a player has placed, or 0 if none. */
    public int bestFirm(UUID owner) {
        Entry e = players.get(owner);
        // Highest stored tier, 0 when the player has no record or no firms.
        return e == null ? 0 : e.firms.values().stream().mapToInt(Integer::intValue).max().orElse(0);
    }

    public long shippedOn(UUID owner, long day) {
        Entry e = players.get(owner);
        // A count stored for another day reads as 0 without being reset; the reset happens in
        // `shipped`.
        return e != null && e.shipDay == day ? e.shipGrams : 0L;
    }

    public void shipped(UUID owner, long day, long grams) {
        Entry e = of(owner);
        // A new day starts the count from zero, and negative amounts are ignored by the max.
        if (e.shipDay != day) { e.shipDay = day; e.shipGrams = 0L; }
        e.shipGrams += Math.max(0L, grams);
        setDirty();
    }

    public long stationUnitsOn(UUID owner, long day) {
        Entry e = players.get(owner);
        return e != null && e.stationDay == day ? e.stationUnits : 0L;
    }

    public void stationBought(UUID owner, long day, long items) {
        Entry e = of(owner);
        if (e.stationDay != day) { e.stationDay = day; e.stationUnits = 0L; }
        e.stationUnits += Math.max(0L, items);
        setDirty();
    }

    /** Clears the player's station purchases, so the day's count starts again. */
    public void newDay(UUID owner) {
        // Long.MIN_VALUE matches no real day, so the next `stationUnitsOn` reads 0. A player
        // without a record is left uncreated.
        Entry e = players.get(owner);
        if (e != null) {
            e.stationDay = Long.MIN_VALUE;
            e.stationUnits = 0L;
            setDirty();
        }
    }

    /** Current police heat, decayed forward from its last stored value. */
    public double heat(UUID owner, long now) {
        Entry e = players.get(owner);
        // Zero heat needs no decay, and a missing record reads as no heat.
        if (e == null || e.heat <= 0.0) return 0.0;
        double days = Math.max(0, now - e.heatAt) / (double) MC_DAY;
        double halfLife = Math.max(0.01,
                Config.HEAT_HALF_LIFE_DAYS.get());
        // Example: heat 80, two days elapsed, half-life 1 gives 80 × 0.5² = 20. The 0.01 floor
        // keeps the exponent finite, and a `now` before `heatAt` counts as no time passed.
        return e.heat * Math.pow(0.5, days / halfLife);
    }

    /** Adds heat and returns the new value. Clamps to the configured ceiling. */
    public double addHeat(UUID owner, double amount, long now) {
        // Adds to the decayed value, not the stored one, then clamps to 0..HEAT_MAX, so a negative
        // amount can cool a player down but never below zero.
        double next = Math.max(0.0, Math.min(
                Config.HEAT_MAX.get(),
                heat(owner, now) + amount));
        Entry e = of(owner);
        e.heat = next;
        // Resetting the timestamp restarts decay from this new value.
        e.heatAt = now;
        setDirty();
        return next;
    }

    // Persistence.

    public static DailyLimits load(CompoundTag tag, HolderLookup.Provider registries) {
        DailyLimits data = new DailyLimits();
        for (Tag t : tag.getList("Players", Tag.TAG_COMPOUND)) {
            CompoundTag p = (CompoundTag) t;
            // Records without an owner are skipped.
            if (!p.contains("Owner")) continue;
            Entry e = new Entry();
            e.labFree = p.getLong("LabFree");
            e.washFree = p.getLong("WashFree");
            // A missing day reads back as the no-day marker, matching `save`, which omits it.
            e.shipDay = p.contains("ShipDay") ? p.getLong("ShipDay") : Long.MIN_VALUE;
            e.shipGrams = Math.max(0L, p.getLong("ShipGrams"));
            // Missing heat keys read as 0.0/0, a clean record.
            e.heat = Math.max(0.0, p.getDouble("Heat"));
            e.heatAt = p.getLong("HeatAt");
            e.stationDay = p.contains("StationDay") ? p.getLong("StationDay") : Long.MIN_VALUE;
            e.stationUnits = Math.max(0L, p.getLong("StationUnits"));
            for (Tag f : p.getList("Firms", Tag.TAG_COMPOUND)) {
                CompoundTag firm = (CompoundTag) f;
                // Firms without a positive tier are dropped.
                if (firm.getInt("Tier") > 0) e.firms.put(firm.getString("Where"), firm.getInt("Tier"));
            }
            // Loaded last, so a record is added only after all its fields are read.
            data.players.put(NbtUtils.loadUUID(p.get("Owner")), e);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        players.forEach((owner, e) -> {
            CompoundTag p = new CompoundTag();
            p.put("Owner", NbtUtils.createUUID(owner));
            p.putLong("LabFree", e.labFree);
            p.putLong("WashFree", e.washFree);
            // Day counters are written only once a day has been set, and the station counter
            // follows the same rule below.
            if (e.shipDay != Long.MIN_VALUE) {
                p.putLong("ShipDay", e.shipDay);
                p.putLong("ShipGrams", e.shipGrams);
            }
            p.putDouble("Heat", e.heat);
            p.putLong("HeatAt", e.heatAt);
            if (e.stationDay != Long.MIN_VALUE) {
                p.putLong("StationDay", e.stationDay);
                p.putLong("StationUnits", e.stationUnits);
            }
            ListTag firms = new ListTag();
            e.firms.forEach((where, tier) -> {
                CompoundTag firm = new CompoundTag();
                firm.putString("Where", where);
                firm.putInt("Tier", tier);
                firms.add(firm);
            });
            // The firms list is always written, even when empty.
            p.put("Firms", firms);
            list.add(p);
        });
        tag.put("Players", list);
        return tag;
    }
}
