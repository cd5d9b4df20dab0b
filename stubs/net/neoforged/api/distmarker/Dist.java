// Stand-in for NeoForge's Dist, written from the mod's calls; see README.md (stubs/).
package net.neoforged.api.distmarker;

/** The physical side a program runs on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
