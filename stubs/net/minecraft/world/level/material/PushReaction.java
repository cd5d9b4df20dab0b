// Stand-in for Minecraft's PushReaction, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.material;

/** What a piston does to a block: move it, break it, or neither. */
public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY
}
