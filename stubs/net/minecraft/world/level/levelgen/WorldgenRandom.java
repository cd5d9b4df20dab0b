// Stand-in for Minecraft's WorldgenRandom, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.levelgen;

import java.util.Random;

import net.minecraft.util.RandomSource;

/** The seeded random source of world generation. */
public class WorldgenRandom extends RandomSource.JavaRandom {

    public WorldgenRandom(long seed) {
        super(new Random(seed));
    }

    /** Seeds the source for a chunk's large features (seed mixed with the chunk position). */
    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(seed);
        long a = nextLong();
        long b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ seed);
    }

    @Override
    public RandomSource fork() {
        return new WorldgenRandom(nextLong());
    }
}
