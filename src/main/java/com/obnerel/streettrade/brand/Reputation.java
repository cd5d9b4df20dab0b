package com.obnerel.streettrade.brand;

import com.obnerel.streettrade.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Reputation per mark owner and per village, kept as saved data on the overworld.
 * <p>
 * Values are clamped to [0, REP_MAX]; an entry that falls to zero is dropped.
 */
public final class Reputation extends SavedData {
    public static final String ID = "streettrade_reputation";

    /** owner -> village -> reputation. */
    private final Map<UUID, Map<Long, Integer>> owners = new HashMap<>();

    public static Reputation get(ServerLevel level) {
        // All dimensions share the overworld's storage, so a sale settled in any level reads and
        // writes the same table.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(Reputation::new, Reputation::load), ID);
    }

    /** 0 for anyone the village has no history with.*/
    public int of(UUID owner, long village) {
        Map<Long, Integer> mine = owners.get(owner);
        return mine == null ? 0 : mine.getOrDefault(village, 0);
    }

    /**
     * The owner's highest reputation across all villages (0 for none). */
    public int best(UUID owner) {
        Map<Long, Integer> mine = owners.get(owner);
        return mine == null ? 0 : mine.values().stream().mapToInt(Integer::intValue).max().orElse(0);
    }

    /** Adds (or, negative, removes) reputation. Clamped to [0, REP_MAX]; a result of zero drops the entry.
     *
     * @return the new value.
     */
    public int add(UUID owner, long village, int delta) {
        // The sum can exceed int range for extreme deltas, wrapping before the clamp.
        int next = Math.max(0, Math.min(Config.REP_MAX.get(), of(owner, village) + delta));
        // Dropping zero entries keeps "no history" and "reputation 0" identical, since of() reads
        // both as 0.
        if (next == 0) {
            Map<Long, Integer> mine = owners.get(owner);
            if (mine != null) {
                mine.remove(village);
                // Empty inner maps are removed as well, so best() and save() never see an owner
                // with no villages.
                if (mine.isEmpty()) owners.remove(owner);
            }
        } else {
            owners.computeIfAbsent(owner, k -> new HashMap<>()).put(village, next);
        }
        // Marked dirty even when the value is unchanged, for example when adding at the cap.
        setDirty();
        return next;
    }

    public static Reputation load(CompoundTag tag, HolderLookup.Provider registries) {
        Reputation rep = new Reputation();
        // List elements of any type other than compound are not returned, which makes the cast
        // safe.
        for (Tag t : tag.getList("Owners", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            // entries without an owner are skipped.
            if (!entry.contains("Owner")) continue;
            UUID owner = NbtUtils.loadUUID(entry.get("Owner"));
            Map<Long, Integer> mine = new HashMap<>();
            for (Tag v : entry.getList("Villages", Tag.TAG_COMPOUND)) {
                CompoundTag village = (CompoundTag) v;
                int value = village.getInt("Rep");
                // Non-positive stored values are dropped on load, keeping the invariant that every
                // kept entry is above zero. Values above REP_MAX are kept until the next add
                // clamps them.
                if (value > 0) mine.put(village.getLong("Pos"), value);
            }
            // Owners left with no villages are not stored, matching what add maintains.
            if (!mine.isEmpty()) rep.owners.put(owner, mine);
        }
        return rep;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        owners.forEach((owner, villages) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Owner", NbtUtils.createUUID(owner));
            ListTag out = new ListTag();
            villages.forEach((pos, value) -> {
                CompoundTag village = new CompoundTag();
                village.putLong("Pos", pos);
                village.putInt("Rep", value);
                out.add(village);
            });
            entry.put("Villages", out);
            list.add(entry);
        });
        tag.put("Owners", list);
        return tag;
    }
}
