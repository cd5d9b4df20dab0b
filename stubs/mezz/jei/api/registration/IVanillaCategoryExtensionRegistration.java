// Stand-in for JEI's IVanillaCategoryExtensionRegistration, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.registration;

import mezz.jei.api.recipe.category.extensions.vanilla.crafting.IExtendableCraftingRecipeCategory;

/** Where plugins extend the built-in categories. */
public interface IVanillaCategoryExtensionRegistration {
    IExtendableCraftingRecipeCategory getCraftingCategory();
}
