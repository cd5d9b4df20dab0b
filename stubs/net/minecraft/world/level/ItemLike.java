// Stand-in for Minecraft's ItemLike, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything with an item form (items and blocks). */
public interface ItemLike {
    Item asItem();
}
