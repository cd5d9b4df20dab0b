/*
 * Persists each owner's lab tiers as saved data, always held in the overworld's data storage
 * whichever dimension asks. A lab is keyed by its dimension id plus its packed position. Set
 * records or drops a lab, remove drops it under every owner, and best reports an owner's highest
 * tier. Load and save turn the nested map into a flat list of Owner/Where/Tier compounds and back.
 * Set and remove mark the data dirty so changes get written.
 */
package com.obnerel.streettrade.cellar;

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
 * Saved record of each owner's cellar labs and their tiers, kept in the overworld's data storage
 * and keyed by dimension and position.
 */
public final class CellarLabs extends SavedData {

    public static final String ID = "streettrade_cellar_labs";

    /**
     * No inner map is left empty: remove prunes emptied maps, and set and load add only tiers
     * above 0.
     */
    private final Map<UUID, Map<String, Integer>> labs = new HashMap<>(); // owner → dim|pos → tier

    public static CellarLabs get(ServerLevel level) {
        // Labs in every dimension share this one record; computeIfAbsent either loads the saved
        // tag or builds an empty instance.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(CellarLabs::new, CellarLabs::load), ID);
    }

    private static String key(ServerLevel level, BlockPos pos) {
        // The key is the dimension location, a '|', then BlockPos.asLong, so the same position in
        // two dimensions gives two keys.
        return level.dimension().location() + "|" + pos.asLong();
    }

    /** The tier of the owner's best lab (0 if they have none). */
    public int best(UUID owner) {
        Map<String, Integer> mine = labs.get(owner);
        // An owner with no map gets 0, and orElse(0) also covers an empty map.
        return mine == null ? 0 : mine.values().stream().mapToInt(Integer::intValue).max().orElse(0);
    }

    /** Record a lab at this tier (or drop it, at 0). */
    public void set(ServerLevel level, BlockPos pos, UUID owner, int tier) {
        // Any tier of 0 or less removes the key under every owner, whatever owner is passed.
        if (tier <= 0) {
            remove(level, pos);
            return;
        }
        // Only this owner's map changes; putting an existing key replaces its tier, and the same
        // key under another owner stays.
        labs.computeIfAbsent(owner, k -> new HashMap<>()).put(key(level, pos), tier);
        setDirty();
    }

    public void remove(ServerLevel level, BlockPos pos) {
        String key = key(level, pos);
        // The key is dropped from every owner, and any owner whose map becomes empty is removed;
        // the data is marked dirty even when nothing matched.
        labs.values().removeIf(mine -> {
            mine.remove(key);
            return mine.isEmpty();
        });
        setDirty();
    }

    public static CellarLabs load(CompoundTag tag, HolderLookup.Provider registries) {
        CellarLabs data = new CellarLabs();
        for (Tag t : tag.getList("Labs", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            // Entries with no Owner, or with a Tier of 0 or less, are skipped; a missing Tier
            // reads as 0.
            if (!e.contains("Owner") || e.getInt("Tier") <= 0) continue;
            data.labs.computeIfAbsent(NbtUtils.loadUUID(e.get("Owner")), k -> new HashMap<>())
                    .put(e.getString("Where"), e.getInt("Tier"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Writes one compound per lab, flattening the owner-to-labs nesting.
        labs.forEach((owner, mine) -> mine.forEach((where, tier) -> {
            CompoundTag e = new CompoundTag();
            e.put("Owner", NbtUtils.createUUID(owner));
            e.putString("Where", where);
            e.putInt("Tier", tier);
            list.add(e);
        }));
        tag.put("Labs", list);
        return tag;
    }
}
