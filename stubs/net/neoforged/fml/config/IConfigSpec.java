// Stand-in for NeoForge's IConfigSpec, written from the mod's calls; see README.md (stubs/).
package net.neoforged.fml.config;

/** A config specification a mod registers with its container. */
public interface IConfigSpec {
    /** Whether values were loaded into this spec (otherwise reads give the defaults). */
    boolean isLoaded();

    /** Loads the values (here: marks them loaded; unset values keep their defaults). */
    void load();
}
