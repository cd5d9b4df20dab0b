// Stand-in for Minecraft's LevelHeightAccessor, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The vertical extent of a level. */
public interface LevelHeightAccessor {

    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }
}
