/*
 * Maps strain numbers 1 to 127 to RGB item tints. Colours are cached in an array that is rebuilt
 * whenever the level's strain registry instance changes.
 */
package com.obnerel.streettrade.client;

import com.obnerel.streettrade.crop.Strain;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.core.Registry;

/**
 * Strain number to colour, for item tints: layer 1 takes the strain's colour, read live from the
 * strain registry.
 */
public final class StrainColours {

    /** The seed's tint when no strain colour applies. */
    public static final int SEED_BASE = 0x988260;

    /** The buds'. */
    public static final int BUD_BASE = 0xb0d28a;

    private StrainColours() {}

    /** The registry the cache was last filled from. */
    private static Registry<Strain> cachedFor;
    /**
     * Indexed by strain number. Slot 0 is never filled, and -1 marks a number with no strain.
     */
    private static final int[] CACHE = new int[128];

    /** An item tint whose layer 1 takes the strain's colour, or {@code base}. */
    public static ItemColor forItem(int base) {
        // Other layers get -1, meaning no tint. Layer 1 gets full alpha, so 0x12ab34 becomes
        // 0xff12ab34.
        return (stack, layer) -> layer == 1 ? 0xff000000 | colour(Strain.of(stack), base) : -1;
    }

    /** A strain's colour, or {@code base} for anything that is not one. */
    public static int colour(int strain, int base) {
        // Zero, negatives and numbers above 127 fall outside the cache and return base.
        if (strain <= 0 || strain > Strain.MAX_INDEX) return base;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return base;
        Registry<Strain> registry =
                minecraft.level.registryAccess().registry(Strain.KEY).orElse(null);
        if (registry == null) return base;
        // The registry is compared by identity, so a different registry object, as with a new
        // level, triggers a full refill.
        if (registry != cachedFor) {
            Arrays.fill(CACHE, -1);
            for (Strain candidate : registry) {
                if (candidate.index() >= 1 && candidate.index() <= Strain.MAX_INDEX) {
                    CACHE[candidate.index()] = candidate.colour();
                }
            }
            cachedFor = registry;
        }
        int ink = CACHE[strain];
        // Only the low 24 bits are returned.
        return ink == -1 ? base : ink & 0xffffff;
    }
}
