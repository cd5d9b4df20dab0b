/*
 * Keeps two per-player tables in the overworld's saved data: each supplier's recorded spend, and
 * the units taken in the current refresh window. get loads or creates the single instance, and
 * save and load store both tables under UUID-string keys. Package code calls stock first, which
 * clears usage once the window has moved on, and then uses take. take does not mark the data
 * dirty, so callers follow it with changed() or the counts may not be saved. credit and stock call
 * setDirty themselves.
 */
package com.obnerel.streettrade.supplier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player supplier standing and stock usage, saved with the overworld.
 */
public final class TerminalAccounts extends SavedData {

    public static final String ID = "streettrade_order_terminal";

    /**
     * Maps a player to type.key() and then to that supplier's Relationship.
     */
    private final Map<UUID, Map<String, Relationship>> accounts = new HashMap<>();

    /** Per-player units taken in the current refresh period. */
    public static final class Stock {
        /**
         * The MIN_VALUE sentinel never equals a real slot, so the first roll always resets.
         */
        long slot = Long.MIN_VALUE;
        long at;
        final Map<String, int[]> used = new HashMap<>();

        int used(SupplierType type, int offer) {
            int[] u = used.get(type.key());
            // Unknown types, short arrays and out-of-range indexes all read as 0.
            return u != null && offer >= 0 && offer < u.length ? u[offer] : 0;
        }

        void take(SupplierType type, int offer, int units) {
            int[] u = used.get(type.key());
            // The array grows to at least the offer list's size, and copyOf fills the new entries
            // with zeros; the offer index must not be negative.
            if (u == null || u.length <= offer)
                used.put(type.key(),
                        u = java.util.Arrays.copyOf(u != null ? u : new int[0],
                                Math.max(offer + 1, SupplierCatalog.offers(type).size())));
            // Negative units are treated as 0, so usage never goes down here.
            u[offer] += Math.max(0, units);
        }

        boolean roll(long slotNow, long periodStart, long now, long period) {
            // Counts are kept only while the slot matches and less than one period has passed
            // since at. With period 24_000, at 0 and now 30_000, the counts reset even in the same
            // slot.
            if (slot == slotNow && now - at < period) return false;
            at = periodStart;
            slot = slotNow;
            used.clear();
            return true;
        }

        /** When the stock next refills. */
        long nextFill(long periodStart, long period) {
            // The earlier of periodStart and at, plus one period.
            return Math.min(periodStart, at) + period;
        }
    }

    private final Map<UUID, Stock> stocks = new HashMap<>();

    Stock stock(UUID player, long slot, long periodStart, long now, long period) {
        Stock s = stocks.computeIfAbsent(player, p -> new Stock());
        // Only a reset marks the data dirty.
        if (s.roll(slot, periodStart, now, period)) setDirty();
        return s;
    }

    public static TerminalAccounts get(ServerLevel level) {
        // Always reads the overworld's storage, whatever level is passed in, so every dimension
        // shares one record.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(TerminalAccounts::new, TerminalAccounts::load), ID);
    }

    /**
     * Creates empty entries as a side effect; level and spent read without creating them.
     */
    public Relationship of(UUID player, SupplierType type) {
        return accounts.computeIfAbsent(player, p -> new HashMap<>())
                .computeIfAbsent(type.key(), t -> new Relationship());
    }

    /** Read-only standing, without creating an empty account. */
    public int level(UUID player, SupplierType type) {
        var mine = accounts.get(player);
        var r = mine == null ? null : mine.get(type.key());
        return r == null ? 0 : r.level();
    }

    public long spent(UUID player, SupplierType type) {
        var mine = accounts.get(player);
        var r = mine == null ? null : mine.get(type.key());
        return r == null ? 0 : r.spent;
    }

    /** Adds to what the player has spent with a supplier. */
    public void credit(UUID player, SupplierType type, long cents) {
        // Negative amounts are ignored.
        of(player, type).spent += Math.max(0, cents);
        setDirty();
    }

    void changed() {
        setDirty();
    }

    public static TerminalAccounts load(CompoundTag tag, HolderLookup.Provider registries) {
        TerminalAccounts data = new TerminalAccounts();
        // A missing tag reads as empty, which leaves the data empty.
        CompoundTag all = tag.getCompound("Accounts");
        for (String key : all.getAllKeys()) {
            UUID player;
            try {
                player = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                continue; // skip keys that are not player ids
            }
            CompoundTag mine = all.getCompound(key);
            Map<String, Relationship> map = new HashMap<>();
            for (String type : mine.getAllKeys())
                map.put(type, Relationship.load(mine.getCompound(type)));
            data.accounts.put(player, map);
        }
        CompoundTag stock = tag.getCompound("Stock");
        for (String key : stock.getAllKeys()) {
            UUID player;
            try {
                player = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                continue;
            }
            CompoundTag t = stock.getCompound(key);
            Stock s = new Stock();
            // A missing Slot falls back to the sentinel, so the next roll resets.
            s.slot = t.contains("Slot") ? t.getLong("Slot") : Long.MIN_VALUE;
            s.at = t.getLong("At");
            CompoundTag used = t.getCompound("Used");
            // Stored arrays may be shorter than the current offer lists; used and take handle
            // that.
            for (String type : used.getAllKeys()) s.used.put(type, used.getIntArray(type));
            data.stocks.put(player, s);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        accounts.forEach((player, mine) -> {
            CompoundTag t = new CompoundTag();
            mine.forEach((type, r) -> t.put(type, r.save()));
            all.put(player.toString(), t);
        });
        tag.put("Accounts", all);
        CompoundTag stock = new CompoundTag();
        stocks.forEach((player, s) -> {
            CompoundTag t = new CompoundTag();
            // The sentinel is written as it is and read back unchanged.
            t.putLong("Slot", s.slot);
            t.putLong("At", s.at);
            CompoundTag used = new CompoundTag();
            s.used.forEach((type, u) -> used.putIntArray(type, u));
            t.put("Used", used);
            stock.put(player.toString(), t);
        });
        tag.put("Stock", stock);
        return tag;
    }
}
