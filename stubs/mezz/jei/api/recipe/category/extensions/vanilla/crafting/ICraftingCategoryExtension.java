// Stand-in for JEI's ICraftingCategoryExtension, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.recipe.category.extensions.vanilla.crafting;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.ingredient.ICraftingGridHelper;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Lays out one custom crafting recipe class in the crafting category. */
public interface ICraftingCategoryExtension<R extends CraftingRecipe> {
    default void setRecipe(RecipeHolder<R> recipeHolder, IRecipeLayoutBuilder builder,
                           ICraftingGridHelper craftingGridHelper, IFocusGroup focuses) {
    }
}
