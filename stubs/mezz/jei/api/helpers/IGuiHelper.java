// Stand-in for JEI's IGuiHelper, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.world.item.ItemStack;

/** Makes drawables for recipe categories. */
public interface IGuiHelper {
    /** A 16 x 16 drawable of an item stack. */
    IDrawable createDrawableItemStack(ItemStack stack);

    /** The standard 18 x 18 slot background. */
    IDrawable getSlotDrawable();
}
