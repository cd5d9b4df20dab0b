// Stand-in for Minecraft's CollisionContext, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.phys.shapes;

/** Who asks for a shape; the stand-in carries no details. */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() {
        return EMPTY;
    }
}
