// Stand-in for JEI's IFocusGroup, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.recipe;

/** The ingredients the player is looking up. */
public interface IFocusGroup {
}
