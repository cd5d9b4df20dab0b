// Stand-in for Minecraft's ItemColor, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** The ARGB tint of one tint layer of a stack; -1 leaves the layer untinted. */
@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
