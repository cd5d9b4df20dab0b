// Stand-in for Minecraft's Position, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core;

/** A point with double coordinates. */
public interface Position {
    double x();

    double y();

    double z();
}
