/*
 * Client request carrying one order-terminal action, the terminal's position and two integer
 * arguments; StreetTradeNetwork passes it unchanged to TerminalShop.handle on the server thread.
 */
package com.obnerel.streettrade.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** One action from the order terminal's screen. */
public record TerminalActionPayload(BlockPos pos, int action, int entry, int units) implements CustomPacketPayload {
    /**
     * Values for action. The codec sends any int, so a receiver also sees values other than these
     * three, unchanged.
     */
    public static final int REFRESH = 0;
    public static final int ORDER = 1;
    public static final int TAKE = 2;

    public static final Type<TerminalActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("streettrade", "terminal_action"));

    /**
     * Writes the position first, then action, entry and units as VAR_INT, in record order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalActionPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, TerminalActionPayload::pos,
            ByteBufCodecs.VAR_INT, TerminalActionPayload::action,
            ByteBufCodecs.VAR_INT, TerminalActionPayload::entry,
            ByteBufCodecs.VAR_INT, TerminalActionPayload::units,
            TerminalActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
