// Stand-in for Minecraft's HitResult, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.phys;

/** Where a ray hit something. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY;
    }
}
