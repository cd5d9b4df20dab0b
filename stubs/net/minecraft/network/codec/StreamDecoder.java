// Stand-in for Minecraft's StreamDecoder, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
