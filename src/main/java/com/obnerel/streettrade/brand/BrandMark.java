package com.obnerel.streettrade.brand;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The brand mark: who stamped this piece, and what colour they say it is.
 *
 * @param name   the owner's trade name, capped at MAX_NAME. Empty is a legal mark like any other.
 * @param colour the owner's pick from the vanilla dye palette (0-15).
 * @param owner  the player whose reputation the mark carries, or NOBODY.
 *
 * Immutable: callers rebuild the mark to change a field.
 */
public record BrandMark(String name, int colour, UUID owner) {
    /**
     * Field names are the stored keys; renaming one stops existing stacks from decoding.
     */
    public static final Codec<BrandMark> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(BrandMark::name),
            Codec.intRange(0, 15).fieldOf("colour").forGetter(BrandMark::colour),
            UUIDUtil.CODEC.fieldOf("owner").forGetter(BrandMark::owner)
    ).apply(i, BrandMark::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, BrandMark> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, BrandMark::name,
            ByteBufCodecs.VAR_INT, BrandMark::colour,
            UUIDUtil.STREAM_CODEC, BrandMark::owner,
            BrandMark::new
    );

    /** Longest trade name kept. */
    public static final int MAX_NAME = 24;

    /** All-zero owner: a mark that names nobody. */
    public static final UUID NOBODY = new UUID(0, 0);

    /** Caps the name at MAX_NAME and clamps the colour to the dye palette, so decoded marks are trimmed rather than rejected. */
    public BrandMark {
        // The cap counts UTF-16 chars, so a surrogate pair at position 24 can be split.
        name = name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name;
        // This clamp runs after decoding too, so the stream codec's unranged VAR_INT still yields
        // 0 to 15, while the NBT codec rejects out-of-range values before reaching here.
        colour = Math.max(0, Math.min(15, colour));
    }
}
