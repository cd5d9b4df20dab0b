// Stand-in for JEI's IJeiRuntime, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.runtime;

/** JEI's live state, handed to plugins once it is up. */
public interface IJeiRuntime {
    IIngredientManager getIngredientManager();
}
