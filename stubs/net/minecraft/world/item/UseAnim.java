// Stand-in for Minecraft's UseAnim, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item;

public enum UseAnim {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH
}
