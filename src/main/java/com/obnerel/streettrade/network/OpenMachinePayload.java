/*
 * Carries one block position from client to server so the server can choose and open the right
 * screen; the codec writes only that position.
 */
package com.obnerel.streettrade.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A StreetTrade block was clicked (machine part or terminal). The server decides what
 * opens: a formed multiblock part opens its controller's machine menu, a terminal opens
 * the order screen, anything else the machine menu at the position itself.
 */
public record OpenMachinePayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<OpenMachinePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("streettrade", "open_machine"));

    /**
     * The single field is encoded with the block position codec; StreetTradeNetwork registers this
     * codec together with TYPE.
     */
    public static final StreamCodec<FriendlyByteBuf, OpenMachinePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenMachinePayload::pos,
            OpenMachinePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
