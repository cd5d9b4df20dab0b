// Stand-in for Minecraft's BiomeSource, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Gives the biome at a noise cell. */
public abstract class BiomeSource {

    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
