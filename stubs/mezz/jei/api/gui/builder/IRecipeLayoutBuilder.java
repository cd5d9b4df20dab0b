// Stand-in for JEI's IRecipeLayoutBuilder, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

/** Lays out a recipe's slots. */
public interface IRecipeLayoutBuilder {
    /** A slot at (x, y) inside the category. */
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);

    /** Links slots so that focusing one ingredient cycles the others to match. */
    void createFocusLink(IIngredientAcceptor<?>... slots);
}
