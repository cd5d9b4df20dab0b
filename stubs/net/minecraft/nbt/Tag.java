// Stand-in for Minecraft's Tag, written from the mod's calls; see README.md (stubs/).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One NBT value; the id constants name the kinds. */
public interface Tag {
    int OBJECT_HEADER = 8;
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    /** Matches any numeric kind in {@link CompoundTag#contains(String, int)}. */
    int TAG_ANY_NUMERIC = 99;

    /** The kind id (one of the TAG_ constants). */
    byte getId();

    /** A deep copy (immutable kinds return themselves). */
    Tag copy();

    /** The value as text (SNBT-like for collections). */
    default String getAsString() {
        return toString();
    }

    /** Writes the payload (without id or name) in the binary NBT layout. */
    void write(DataOutput out) throws IOException;
}
