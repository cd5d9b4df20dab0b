package com.obnerel.streettrade.cover;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** Registry of cover shops, stored with the overworld and keyed per dimension. Entries carry
    the owner, the placement time and the villager count of the shop's village. */
public final class CoverShopRegistry extends SavedData {

    /** Radius within which two cover shops count as being in the same village. */
    public static final int VILLAGE_SPAN = 128;

    private static final String ID = "streettrade_cover_shops";

    /** @param owner UUID of the owning player, or null when the shop has no owner. */
    public record Entry(@Nullable UUID owner, long placedAt, int villagers) {}

    /** One registered shop: its position and record. */
    public record Shop(BlockPos pos, Entry entry) {}

    /**
     * Outer key is the dimension id, inner key is BlockPos.asLong(), so one entry per block
     * position per dimension.
     */
    private final Map<String, Map<Long, Entry>> shops = new HashMap<>();

    public static CoverShopRegistry get(ServerLevel level) {
        // The registry always lives in the overworld's data storage, so every dimension's shops
        // share one file; the dimension id string keys the inner map.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(CoverShopRegistry::new, CoverShopRegistry::load), ID);
    }

    private Map<Long, Entry> in(ServerLevel level) {
        // Creates the dimension's map on first access, so even read-only lookups leave an empty
        // map behind.
        return shops.computeIfAbsent(level.dimension().location().toString(), d -> new HashMap<>());
    }

    /** Adds or refreshes one shop's record, keeping any previously counted villagers. */
    public void register(ServerLevel level, BlockPos pos, @Nullable UUID owner, long placedAt) {
        Entry old = in(level).get(pos.asLong());
        // Re-registering the same position replaces owner and placement time but carries the old
        // villager count over; a new position starts at 0.
        in(level).put(pos.asLong(), new Entry(owner, placedAt, old == null ? 0 : old.villagers()));
        setDirty();
    }

    public void unregister(ServerLevel level, BlockPos pos) {
        if (in(level).remove(pos.asLong()) != null) setDirty();
    }

    /** Records how many villagers inhabit a registered shop's village. */
    public void setVillagers(ServerLevel level, BlockPos pos, int villagers) {
        Entry old = in(level).get(pos.asLong());
        // Unregistered positions are ignored, and an unchanged count skips setDirty so the file is
        // not rewritten needlessly.
        if (old == null || old.villagers() == villagers) return;
        in(level).put(pos.asLong(), new Entry(old.owner(), old.placedAt(), villagers));
        setDirty();
    }

    @Nullable
    public Entry entry(ServerLevel level, BlockPos pos) {
        return in(level).get(pos.asLong());
    }

    /** Whether another shop in the same dimension lies within {@link #VILLAGE_SPAN} and was
        placed earlier than the given record (block position breaks placement-tick ties, so
        exactly one tied shop sees {@code true} toward the other). */
    public boolean olderNear(ServerLevel level, BlockPos pos, long placedAt) {
        for (Map.Entry<Long, Entry> entry : in(level).entrySet()) {
            long other = entry.getKey();
            // The queried shop itself is skipped, so a lone shop never counts as older than
            // itself.
            if (other == pos.asLong()) continue;
            if (!BlockPos.of(other).closerThan(pos, VILLAGE_SPAN)) continue;
            long otherAt = entry.getValue().placedAt();
            // Earlier placement wins; on equal ticks the smaller packed position wins, so of two
            // tied shops only one reports an older neighbour.
            if (otherAt < placedAt || (otherAt == placedAt && other < pos.asLong())) return true;
        }
        return false;
    }

    /** Snapshot of the shops a player owns in one dimension. */
    public List<Shop> ownedBy(ServerLevel level, UUID owner) {
        List<Shop> found = new ArrayList<>();
        for (Map.Entry<Long, Entry> entry : in(level).entrySet()) {
            // Calling equals on the given owner makes unowned entries, whose owner is null, never
            // match.
            if (owner.equals(entry.getValue().owner())) {
                found.add(new Shop(BlockPos.of(entry.getKey()), entry.getValue()));
            }
        }
        // A fresh list each call, so callers may modify it without touching the registry.
        return found;
    }

    private static CoverShopRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        CoverShopRegistry data = new CoverShopRegistry();
        // Non-compound list members are skipped.
        for (Tag t : tag.getList("Shops", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            data.shops.computeIfAbsent(entry.getString("Dimension"), d -> new HashMap<>())
                    .put(entry.getLong("Pos"), new Entry(
                            entry.hasUUID("Owner") ? entry.getUUID("Owner") : null,
                            entry.getLong("PlacedAt"),
                            entry.getInt("Villagers")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Entries are flattened into one list, each tagged with its dimension, so load can rebuild
        // the nested maps.
        shops.forEach((dimension, positions) -> positions.forEach((pos, entry) -> {
            CompoundTag out = new CompoundTag();
            out.putString("Dimension", dimension);
            out.putLong("Pos", pos);
            if (entry.owner() != null) out.putUUID("Owner", entry.owner());
            out.putLong("PlacedAt", entry.placedAt());
            out.putInt("Villagers", entry.villagers());
            list.add(out);
        }));
        tag.put("Shops", list);
        return tag;
    }
}
