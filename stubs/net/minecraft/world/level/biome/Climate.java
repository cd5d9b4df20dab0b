// Stand-in for Minecraft's Climate, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.biome;

/** Climate noise; not sampled here. */
public class Climate {

    /** Samples climate noise at a position; nothing is sampled here. */
    public interface Sampler {
    }
}
