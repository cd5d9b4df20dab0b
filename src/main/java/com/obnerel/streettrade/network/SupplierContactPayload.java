/*
 * Client request naming a supplier entity by network id; the server resolves it and calls
 * Supplier.contact, and the handler itself sends nothing back.
 */
package com.obnerel.streettrade.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Asks a supplier for contact. */
public record SupplierContactPayload(int entityId) implements CustomPacketPayload {
    public static final Type<SupplierContactPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("streettrade", "supplier_contact"));

    /**
     * A single VAR_INT. The handler looks the id up in the sending player's current level.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SupplierContactPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SupplierContactPayload::entityId,
            SupplierContactPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
