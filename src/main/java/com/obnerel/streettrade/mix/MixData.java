/*
 * Holds the ordered effect chain and name carried by one mixed item, with a codec for saved data
 * and a stream codec for network sync.
 */
package com.obnerel.streettrade.mix;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * The state of one mixed item: the ordered effect chain and its name.
 */
public record MixData(List<ResourceLocation> effects, String name) {

    public static final Codec<MixData> CODEC = RecordCodecBuilder.create(i -> i.group(
        ResourceLocation.CODEC.listOf().fieldOf("effects").forGetter(MixData::effects),
        Codec.STRING.optionalFieldOf("name", "").forGetter(MixData::name)
    ).apply(i, MixData::new));

    /**
     * Decoding from the network allows at most Mixing.MAX_EFFECTS effects, whereas CODEC sets no
     * cap, and a missing saved name gets a blank default.
     */
    public static final StreamCodec<ByteBuf, MixData> STREAM_CODEC = StreamCodec.composite(
        ResourceLocation.STREAM_CODEC.apply(ByteBufCodecs.list(Mixing.MAX_EFFECTS)), MixData::effects,
        ByteBufCodecs.STRING_UTF8, MixData::name,
        MixData::new
    );

    public MixData {
        // Makes the list unmodifiable, and rejects a null list or null entries.
        effects = List.copyOf(effects);
    }
}
