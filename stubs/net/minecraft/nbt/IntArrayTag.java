// Stand-in for Minecraft's IntArrayTag, written from the mod's calls; see README.md (stubs/).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** An array of int values. */
public final class IntArrayTag implements Tag {
    private static final String PREFIX = "I";
    /**
     * Minecraft's IntArrayTag is a growable List of IntTag; this stub is no List, and its length
     * is fixed.
     */
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    /** The backing array (not a copy). */
    public int[] getAsArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public Tag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag a && Arrays.equals(a.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return "[" + PREFIX + ";" + Arrays.toString(data).substring(1).replace(" ", "");
    }
}
