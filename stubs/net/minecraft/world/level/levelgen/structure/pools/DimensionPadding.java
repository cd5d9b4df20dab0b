// Stand-in for Minecraft's DimensionPadding, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.levelgen.structure.pools;

/** Blocks a jigsaw structure keeps clear of the level's bottom and top. */
public record DimensionPadding(int bottom, int top) {
    public static final DimensionPadding ZERO = new DimensionPadding(0, 0);
}
