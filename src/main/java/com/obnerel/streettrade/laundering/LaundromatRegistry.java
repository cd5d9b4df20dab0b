package com.obnerel.streettrade.laundering;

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
 * Where the placed laundromats stand, per dimension, with the time each
 * was placed. Within {@link #VILLAGE_SPAN} of each other, the earliest
 * placed one takes precedence.
 */
public final class LaundromatRegistry extends SavedData {

    /** Distance within which an earlier laundromat takes precedence. */
    public static final int VILLAGE_SPAN = 128;

    /**
     * Saved-data key under the overworld's storage.
     */
    private static final String ID = "streettrade_laundromats";

    /**
     * Maps the dimension id to the packed block position, and that to the placement game time.
     */
    private final Map<String, Map<Long, Long>> fronts = new HashMap<>();

    public static LaundromatRegistry get(ServerLevel level) {
        // Kept on the overworld, so one registry covers every dimension, split by dimension id.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(LaundromatRegistry::new, LaundromatRegistry::load), ID);
    }

    private Map<Long, Long> in(ServerLevel level) {
        return fronts.computeIfAbsent(level.dimension().location().toString(), d -> new HashMap<>());
    }

    public void register(ServerLevel level, BlockPos pos, long placedAt) {
        in(level).put(pos.asLong(), placedAt);
        setDirty();
    }

    public void unregister(ServerLevel level, BlockPos pos) {
        // The data is marked dirty only if an entry was actually removed.
        if (in(level).remove(pos.asLong()) != null) setDirty();
    }

    /**
     * Whether another laundromat within the span was placed earlier than
     * ({@code pos}, {@code placedAt}). Ties break by the packed position
     * so two simultaneous placements can't both win.
     */
    public boolean olderNear(ServerLevel level, BlockPos pos, long placedAt) {
        for (Map.Entry<Long, Long> entry : in(level).entrySet()) {
            long other = entry.getKey();
            // The laundromat's own entry is never counted against itself.
            if (other == pos.asLong()) continue;
            // The distance check is strict, so a laundromat exactly 128 blocks away doesn't count.
            if (!BlockPos.of(other).closerThan(pos, VILLAGE_SPAN)) continue;
            long otherAt = entry.getValue();
            // Equal times fall back to the smaller packed position. This gives a strict order in
            // which exactly one of two tied fronts wins.
            if (otherAt < placedAt || (otherAt == placedAt && other < pos.asLong())) {
                return true;
            }
        }
        return false;
    }

    private static LaundromatRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        LaundromatRegistry data = new LaundromatRegistry();
        for (Tag t : tag.getList("Fronts", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            // Rebuilds each dimension's map from the flat list written by save.
            data.fronts.computeIfAbsent(entry.getString("Dimension"), d -> new HashMap<>())
                    .put(entry.getLong("Pos"), entry.getLong("PlacedAt"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        fronts.forEach((dimension, positions) -> positions.forEach((pos, at) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("Dimension", dimension);
            entry.putLong("Pos", pos);
            entry.putLong("PlacedAt", at);
            list.add(entry);
        }));
        tag.put("Fronts", list);
        return tag;
    }
}
