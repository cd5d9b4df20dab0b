// Stand-in for JEI's IRecipeSlotBuilder, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.gui.builder;

/** One slot being laid out. */
public interface IRecipeSlotBuilder extends IIngredientAcceptor<IRecipeSlotBuilder> {
}
