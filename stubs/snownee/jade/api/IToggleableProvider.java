// Stand-in for Jade's IToggleableProvider, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api;

/** A provider the player can switch off in Jade's config. */
public interface IToggleableProvider extends IJadeProvider {
    default boolean isRequired() {
        return false;
    }

    default boolean enabledByDefault() {
        return true;
    }
}
