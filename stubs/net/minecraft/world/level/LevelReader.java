// Stand-in for Minecraft's LevelReader, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

/** Read access to a level: blocks, heights, sky, biomes and registries. */
public interface LevelReader extends BlockGetter {

    boolean isClientSide();

    RegistryAccess registryAccess();

    Holder<Biome> getBiome(BlockPos pos);

    /** The y of the first free block above the top block of the column for that heightmap. */
    int getHeight(Heightmap.Types type, int x, int z);

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default int getSeaLevel() {
        return 63;
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** Whether nothing above the position stops sky light: a scan of the column up to the top. */
    default boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            BlockPos above = new BlockPos(pos.getX(), y, pos.getZ());
            if (!getBlockState(above).propagatesSkylightDown(this, above)) return false;
        }
        return true;
    }

    /**
     * Light level at a position. No light engine runs here: sky light is 15 where the sky is
     * seen (less the darkening) and block light is the brightest emission at or next to it.
     */
    default int getRawBrightness(BlockPos pos, int skyDarken) {
        int sky = canSeeSky(pos) ? Math.max(0, 15 - skyDarken) : 0;
        int block = getLightEmission(pos);
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            block = Math.max(block, getLightEmission(pos.relative(d)) - 1);
        }
        return Math.max(sky, block);
    }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        return getRawBrightness(pos, 0);
    }

    default boolean hasChunkAt(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    default boolean hasChunkAt(int x, int z) {
        return true;
    }

    default boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }
}
