// Stand-in for Jade's IWailaPlugin, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api;

/** A Jade plugin; found through {@link WailaPlugin}. */
public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
