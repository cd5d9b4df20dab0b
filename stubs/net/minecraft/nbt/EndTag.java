// Stand-in for Minecraft's EndTag, written from the mod's calls; see README.md (stubs/).
package net.minecraft.nbt;

import java.io.DataOutput;

/** The empty tag (ends a compound in the binary form; the "no value" of {@link NbtOps}). */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) {
    }

    @Override
    public String toString() {
        return "END";
    }
}
