// Stand-in for the money mod's purse balance component, written from the mod's calls; see README.md (stubs/).
package com.obnerel.money.cash;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * What a purse holds, in cents, kept on the purse stack as a data component.
 *
 * @param clean clean cents
 * @param dirty dirty cents
 */
public record PurseContents(long clean, long dirty) {

    public static final PurseContents EMPTY = new PurseContents(0L, 0L);

    public static final Codec<PurseContents> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.optionalFieldOf("clean", 0L).forGetter(PurseContents::clean),
            Codec.LONG.optionalFieldOf("dirty", 0L).forGetter(PurseContents::dirty)
    ).apply(i, PurseContents::new));

    public long total() {
        return clean + dirty;
    }
}
