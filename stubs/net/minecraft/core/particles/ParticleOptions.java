// Stand-in for Minecraft's ParticleOptions, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core.particles;

/** What a particle looks like; the stand-in draws nothing. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
