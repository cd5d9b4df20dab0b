// Stand-in for Minecraft's PoiManager, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/**
 * Points of interest of a level, recorded as their blocks are set and removed. A search finds the
 * points of the asked types within the distance (straight-line, in blocks) of a position. No mob
 * claims a point here (mobs have no brains), so every point has space and none is occupied.
 */
public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> points = new HashMap<>();

    /** Records a point of interest of that type at the position. */
    public void add(BlockPos pos, Holder<PoiType> type) {
        points.put(pos.immutable(), type);
    }

    /** Forgets the point of interest at the position, if any. */
    public void remove(BlockPos pos) {
        points.remove(pos);
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, BlockPos pos, int distance, Occupancy occupancy) {
        return findAll(type, p -> true, pos, distance, occupancy).min(Comparator.comparingDouble(p -> p.distSqr(pos)));
    }

    public Optional<BlockPos> find(Predicate<Holder<PoiType>> type, Predicate<BlockPos> posFilter, BlockPos pos, int distance,
                                   Occupancy occupancy) {
        return findAll(type, posFilter, pos, distance, occupancy).findFirst();
    }

    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> type, Predicate<BlockPos> posFilter, BlockPos pos, int distance,
                                    Occupancy occupancy) {
        double max = (double) distance * distance;
        return points.entrySet().stream()
                .filter(e -> type.test(e.getValue()) && occupancy != Occupancy.IS_OCCUPIED && e.getKey().distSqr(pos) <= max)
                .map(Map.Entry::getKey)
                .filter(posFilter);
    }

    public long getCountInRange(Predicate<Holder<PoiType>> type, BlockPos pos, int distance, Occupancy occupancy) {
        return findAll(type, p -> true, pos, distance, occupancy).count();
    }

    public boolean existsAtPosition(net.minecraft.resources.ResourceKey<PoiType> type, BlockPos pos) {
        Holder<PoiType> at = points.get(pos);
        return at != null && at.is(type);
    }

    public enum Occupancy {
        HAS_SPACE, IS_OCCUPIED, ANY
    }
}
