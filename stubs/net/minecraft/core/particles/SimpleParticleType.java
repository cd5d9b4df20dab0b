// Stand-in for Minecraft's SimpleParticleType, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core.particles;

/** A particle kind without options: it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
