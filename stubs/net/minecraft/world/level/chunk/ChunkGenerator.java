// Stand-in for Minecraft's ChunkGenerator, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** Makes terrain. No terrain is made here; heights are the bottom of the level. */
public abstract class ChunkGenerator {

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return level.getMinBuildHeight();
    }
}
