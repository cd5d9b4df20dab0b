// Stand-in for JEI's IExtendableCraftingRecipeCategory, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.recipe.category.extensions.vanilla.crafting;

import net.minecraft.world.item.crafting.CraftingRecipe;

/** The crafting category, which takes layouts for custom crafting recipe classes. */
public interface IExtendableCraftingRecipeCategory {
    <R extends CraftingRecipe> void addExtension(Class<? extends R> recipeClass, ICraftingCategoryExtension<R> extension);
}
