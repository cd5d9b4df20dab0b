/*
 * Client request to buy units of one offer from a supplier entity, which it names by network
 * entity id; StreetTradeNetwork passes it to Supplier.buy on the server.
 */
package com.obnerel.streettrade.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Buy units of a listed offer, chosen in the supplier window. */
public record SupplierBuyPayload(int entityId, int offer, int units) implements CustomPacketPayload {
    public static final Type<SupplierBuyPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("streettrade", "supplier_buy"));

    /**
     * All three ints are written as VAR_INT in record order; reordering these lines changes the
     * wire format for both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SupplierBuyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SupplierBuyPayload::entityId,
            ByteBufCodecs.VAR_INT, SupplierBuyPayload::offer,
            ByteBufCodecs.VAR_INT, SupplierBuyPayload::units,
            SupplierBuyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
