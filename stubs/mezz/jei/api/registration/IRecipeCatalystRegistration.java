// Stand-in for JEI's IRecipeCatalystRegistration, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.item.ItemStack;

/** Where plugins name the blocks or items that make a category's recipes. */
public interface IRecipeCatalystRegistration {
    void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes);
}
