// Stand-in for Minecraft's ClientLevel, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The level as the client sees it. Abstract in the stand-in: the level members it would have to
 * implement belong to the stand-in {@code Level}, and a driver supplies a concrete subclass.
 */
public abstract class ClientLevel extends Level {
    /** A client-side level of the given dimension. */
    protected ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
