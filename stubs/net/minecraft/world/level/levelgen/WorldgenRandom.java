// Stand-in for Minecraft's WorldgenRandom, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.levelgen;

import java.util.Random;

import net.minecraft.util.RandomSource;

/** The seeded random source of world generation. */
public class WorldgenRandom implements net.minecraft.util.RandomSource {

    private final Random random;

    public WorldgenRandom(long seed) {
        this.random = new Random(seed);
    }

    /** Seeds the source for a chunk's large features (seed mixed with the chunk position). */
    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(seed);
        long a = random.nextLong();
        long b = random.nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ seed);
    }

    @Override
    public RandomSource fork() {
        return new WorldgenRandom(random.nextLong());
    }

    @Override
    public void setSeed(long seed) {
        random.setSeed(seed);
    }

    @Override
    public int nextInt() {
        return random.nextInt();
    }

    @Override
    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return random.nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return random.nextBoolean();
    }

    @Override
    public float nextFloat() {
        return random.nextFloat();
    }

    @Override
    public double nextDouble() {
        return random.nextDouble();
    }

    @Override
    public double nextGaussian() {
        return random.nextGaussian();
    }
}
