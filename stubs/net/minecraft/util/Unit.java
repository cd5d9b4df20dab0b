// Stand-in for Minecraft's Unit, written from the mod's calls; see README.md (stubs/).
package net.minecraft.util;

import com.mojang.serialization.Codec;

/** The one value that says "present" (for marker components). */
public enum Unit {
    INSTANCE;

    /** Encodes as an empty map and always parses to {@link #INSTANCE}. */
    public static final Codec<Unit> CODEC = Codec.unit(INSTANCE);
}
