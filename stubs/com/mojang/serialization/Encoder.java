// Stand-in for DataFixerUpper's Encoder, written from the mod's calls; see README.md (stubs/).
package com.mojang.serialization;

/** Turns values into a data format. */
public interface Encoder<A> {

    /** Encodes {@code input}, merging into {@code prefix} when that is a map (or replacing it when empty). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}
