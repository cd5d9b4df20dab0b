// Stand-in for Minecraft's Camera, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The viewpoint the level is drawn from. */
public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);

    public Vec3 getPosition() {
        return position;
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }
}
