// Stand-in for Minecraft's ByteArrayTag, written from the mod's calls; see README.md (stubs/).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** An array of byte values. */
public final class ByteArrayTag implements Tag {
    private static final String PREFIX = "B";
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    /** The backing array (not a copy). */
    public byte[] getAsArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public Tag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag a && Arrays.equals(a.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Elements print without the B suffix that Minecraft's SNBT puts on each byte: {1, 2}
        // gives [B;1,2], not [B;1B,2B].
        return "[" + PREFIX + ";" + Arrays.toString(data).substring(1).replace(" ", "");
    }
}
