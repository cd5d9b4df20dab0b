// Stand-in for JEI's IRecipeSlotsView, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.gui.ingredient;

/** The slots of a laid-out recipe, as drawn. */
public interface IRecipeSlotsView {
}
