/*
 * A world-wide saved record of which supplier-type starter gifts each player has already claimed.
 * It is always stored with the overworld's data, whichever level is passed in, so every dimension
 * shares one map from player UUID to the set of supplier type keys. claim adds a key and marks the
 * data dirty only when the key is new. It saves as a compound keyed by UUID strings, each holding
 * a list of type keys.
 */
package com.obnerel.streettrade.supplier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Records which players already received each supplier type's starter gift.
 *
 * <p>One gift per player per supplier type, world-wide, stored with the
 * overworld's data.
 */
public final class StarterGifts extends SavedData {

    private static final String ID = "streettrade_starters";

    /**
     * Types are recorded by their key string, the same key used in supplier role ids.
     */
    private final Map<UUID, Set<String>> given = new HashMap<>();

    public static StarterGifts get(ServerLevel level) {
        // computeIfAbsent either loads the stored tag through load or starts an empty record with
        // the constructor.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(StarterGifts::new, StarterGifts::load), ID);
    }

    /** True only the first time this player claims this supplier type's gift. */
    public boolean claim(UUID player, SupplierType type) {
        // Set.add returns false for a key already present, so a repeated claim changes nothing and
        // leaves the data clean.
        boolean fresh = given.computeIfAbsent(player, k -> new HashSet<>()).add(type.key());
        if (fresh) {
            setDirty();
        }
        return fresh;
    }

    public boolean has(UUID player, SupplierType type) {
        Set<String> types = given.get(player);
        return types != null && types.contains(type.key());
    }

    private static StarterGifts load(CompoundTag tag, HolderLookup.Provider registries) {
        StarterGifts data = new StarterGifts();
        CompoundTag all = tag.getCompound("Given");
        for (String key : all.getAllKeys()) {
            UUID player;
            try {
                // Entries whose key does not parse as a UUID are skipped rather than failing the
                // whole load.
                player = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                continue;
            }
            Set<String> types = new HashSet<>();
            // Only string elements are read; a list stored under another element type yields
            // nothing.
            for (Tag t : all.getList(key, Tag.TAG_STRING)) {
                types.add(t.getAsString());
            }
            data.given.put(player, types);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The whole map is rewritten on every save.
        CompoundTag all = new CompoundTag();
        given.forEach((player, types) -> {
            ListTag list = new ListTag();
            types.forEach(t -> list.add(StringTag.valueOf(t)));
            all.put(player.toString(), list);
        });
        tag.put("Given", all);
        return tag;
    }
}
