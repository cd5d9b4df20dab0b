// Stand-in for Minecraft's Heightmap, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/** Heightmap kinds; a level's getHeight scans its stored blocks with the kind's test. */
public class Heightmap {

    public enum Types implements net.minecraft.util.StringRepresentable {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", s -> !s.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", s -> !s.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", BlockState::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", BlockState::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES", s -> s.blocksMotion() || !s.getFluidState().isEmpty());

        private final String serializationKey;
        private final Predicate<BlockState> isOpaque;

        Types(String serializationKey, Predicate<BlockState> isOpaque) {
            this.serializationKey = serializationKey;
            this.isOpaque = isOpaque;
        }

        /** Whether a block counts as the top of a column for this kind. */
        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }

        public String getSerializationKey() {
            return serializationKey;
        }

        public String getSerializedName() {
            return serializationKey;
        }
    }
}
