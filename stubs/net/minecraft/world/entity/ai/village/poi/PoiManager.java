// Stand-in for Minecraft's PoiManager, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Points of interest of a level. No world is generated here, so there are none: every search is empty. */
public class PoiManager {

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, BlockPos pos, int distance, Occupancy occupancy) {
        return Optional.empty();
    }

    public Optional<BlockPos> find(Predicate<Holder<PoiType>> type, Predicate<BlockPos> posFilter, BlockPos pos, int distance,
                                   Occupancy occupancy) {
        return Optional.empty();
    }

    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> type, Predicate<BlockPos> posFilter, BlockPos pos, int distance,
                                    Occupancy occupancy) {
        return Stream.empty();
    }

    public long getCountInRange(Predicate<Holder<PoiType>> type, BlockPos pos, int distance, Occupancy occupancy) {
        return 0L;
    }

    public boolean existsAtPosition(net.minecraft.resources.ResourceKey<PoiType> type, BlockPos pos) {
        return false;
    }

    public enum Occupancy {
        HAS_SPACE, IS_OCCUPIED, ANY
    }
}
