// Stand-in for Minecraft's RandomState, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The noise state of world generation; none runs here. */
public class RandomState {

    private final Climate.Sampler sampler = new Climate.Sampler() {
    };

    public Climate.Sampler sampler() {
        return sampler;
    }
}
