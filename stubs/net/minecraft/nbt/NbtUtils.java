// Stand-in for Minecraft's NbtUtils, written from the mod's calls; see README.md (stubs/).
package net.minecraft.nbt;

import java.util.UUID;

/** UUID helpers for NBT. */
public final class NbtUtils {
    private NbtUtils() {
    }

    /** The id as an int array of four (most significant first). */
    public static IntArrayTag createUUID(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** Reads an id written by {@link #createUUID}. */
    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.size() != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + tag);
        }
        int[] v = a.getAsArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }
}
