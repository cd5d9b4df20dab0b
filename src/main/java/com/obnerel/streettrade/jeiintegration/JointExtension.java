/*
 * Shows JointRecipe in JEI's crafting grid as rolling papers in one slot and a rotating set of
 * fillings in the other, with the result slot rotating through each filling rolled. One fillings
 * list feeds both the input and the outputs, so list order ties each filling to its own joint.
 */
package com.obnerel.streettrade.jeiintegration;

import com.obnerel.streettrade.consume.JointRecipe;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.ingredient.ICraftingGridHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.extensions.vanilla.crafting.ICraftingCategoryExtension;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The joint as a grid recipe: papers + a filling -> the rolled joint. */
final class JointExtension implements ICraftingCategoryExtension<JointRecipe> {
    @Override
    public void setRecipe(RecipeHolder<JointRecipe> recipe, IRecipeLayoutBuilder builder,
            ICraftingGridHelper grid, IFocusGroup focuses) {
        // Fillings: the weed bag, hash, and every rollable weed pack.
        List<ItemStack> fillings = new ArrayList<>();
        fillings.add(new ItemStack(ModItems.WEED_BAG.get()));
        fillings.add(new ItemStack(ModItems.HASH.get()));
        // A pack size is left out when it has no weed pack item (null) or when
        // JointRecipe.rollable rejects it; the bag and hash above skip that check.
        for (var size : PackSize.values()) {
            Item pack = ModItems.pack("weed", size);
            if (pack != null && JointRecipe.rollable(new ItemStack(pack))) {
                fillings.add(new ItemStack(pack));
            }
        }
        // Width and height of 0 lay the two inputs out shapeless; inputs.get(1) below is the
        // fillings slot because fillings is the second list.
        var inputs = grid.createAndSetInputs(builder, List.of(
                List.of(new ItemStack(ModItems.ROLLING_PAPERS.get())), fillings), 0, 0);
        // Mapping the same list keeps output i equal to the roll of filling i, which the focus
        // link depends on.
        var output = grid.createAndSetOutputs(builder,
                fillings.stream().map(JointRecipe::roll).toList());
        // Links the filling slot to the output so they cycle together.
        builder.createFocusLink(inputs.get(1), output);
    }
}
