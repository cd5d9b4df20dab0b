package com.obnerel.streettrade.police;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World data: which players the police already know. A known player is searched at hand
 * range even with nothing in hand.
 *
 * <p>Stored per player with an expiry time, so names fade.
 */
public final class Informants extends SavedData {
    /**
     * The key under which this data is stored in the overworld's data storage.
     */
    private static final String ID = "streettrade_informants";

    /**
     * Maps a player to the game time at which they stop being known. Expired entries are only
     * ignored, never removed.
     */
    private final Map<UUID, Long> known = new HashMap<>();

    public static Informants get(ServerLevel level) {
        // This is always read from the overworld, so every dimension shares one set of informants.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(Informants::new, Informants::load), ID);
    }

    public boolean isKnown(UUID player, long now) {
        Long until = known.get(player);
        // The expiry is exclusive: at now == until the player is no longer known.
        return until != null && now < until;
    }

    /** Mark someone as known until the given game time, keeping any later expiry. */
    public void name(UUID player, long until) {
        // Naming a player again never shortens an existing expiry.
        known.merge(player, until, Math::max);
        setDirty();
    }

    private static Informants load(CompoundTag tag, HolderLookup.Provider registries) {
        Informants data = new Informants();
        for (Tag t : tag.getList("Known", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            // Entries without a player UUID are skipped. A missing "Until" loads as 0, which means
            // already expired.
            if (entry.hasUUID("Player")) {
                data.known.put(entry.getUUID("Player"), entry.getLong("Until"));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        known.forEach((player, until) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", player);
            entry.putLong("Until", until);
            list.add(entry);
        });
        tag.put("Known", list);
        return tag;
    }
}
