// Stand-in for JEI's RecipeIngredientRole, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.recipe;

/** What an ingredient slot is in a recipe. */
public enum RecipeIngredientRole {
    INPUT,
    OUTPUT,
    CATALYST,
    RENDER_ONLY
}
