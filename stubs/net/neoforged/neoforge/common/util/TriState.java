// Stand-in for NeoForge's TriState, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.common.util;

/** Yes, no, or leave it to the default. */
public enum TriState {
    TRUE,
    DEFAULT,
    FALSE;

    public boolean isTrue() {
        return this == TRUE;
    }

    public boolean isDefault() {
        return this == DEFAULT;
    }

    public boolean isFalse() {
        return this == FALSE;
    }
}
