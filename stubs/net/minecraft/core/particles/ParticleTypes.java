// Stand-in for Minecraft's ParticleTypes, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The vanilla particle kinds the mod names, registered under their vanilla ids. */
public class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager");
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType END_ROD = register("end_rod");

    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, new SimpleParticleType(false));
    }
}
