// Stand-in for Minecraft's StreamEncoder, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.codec;

/** Writes a value to a buffer. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
