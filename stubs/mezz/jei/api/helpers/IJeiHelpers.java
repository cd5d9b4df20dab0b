// Stand-in for JEI's IJeiHelpers, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.helpers;

/** Helpers JEI offers plugins. */
public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
