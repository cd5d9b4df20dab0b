// Stand-in for Minecraft's RenderShape, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
