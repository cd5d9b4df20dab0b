// Stand-in for JEI's ICraftingGridHelper, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;

import net.minecraft.world.item.ItemStack;

/** Places crafting-grid inputs and the output slot. */
public interface ICraftingGridHelper {
    /** Input slots for a grid of {@code width} x {@code height}; 0 x 0 means shapeless. */
    List<IRecipeSlotBuilder> createAndSetInputs(IRecipeLayoutBuilder builder, List<List<ItemStack>> inputs,
                                                int width, int height);

    IRecipeSlotBuilder createAndSetOutputs(IRecipeLayoutBuilder builder, List<ItemStack> outputs);
}
