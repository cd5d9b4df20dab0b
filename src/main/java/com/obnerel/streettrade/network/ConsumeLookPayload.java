/*
 * Carries an entity id and an integer of flags from server to client, and is registered in
 * StreetTradeNetwork so the client hands it to ClientPayloads.consumeLook on the main thread.
 */
package com.obnerel.streettrade.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sent to clients with an entity id and feedback flags for a consume look. */
public record ConsumeLookPayload(int entityId, int flags)
        implements CustomPacketPayload {

    public static final Type<ConsumeLookPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("streettrade",
                    "consume_look"));

    /**
     * Writes entityId then flags as VarInts and reads them back in that order. Negative ints
     * always take five bytes.
     */
    public static final StreamCodec<ByteBuf, ConsumeLookPayload> STREAM_CODEC = StreamCodec
            .composite(ByteBufCodecs.VAR_INT,
                    ConsumeLookPayload::entityId,
                    ByteBufCodecs.VAR_INT, ConsumeLookPayload::flags,
                    ConsumeLookPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
