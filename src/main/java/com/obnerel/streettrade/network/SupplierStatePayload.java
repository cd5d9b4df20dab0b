/*
 * Server-to-client snapshot of a supplier window, decoded on the client and passed to
 * ClientPayloads.supplierState. The hand-written codec writes nine fields in a fixed order, with
 * the offers as a length-prefixed list of Line entries. result travels as a plain int, which
 * resultEnum maps back to a Result.
 */
package com.obnerel.streettrade.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The supplier window's content — offers, contact state and the last result — as a snapshot. */
public record SupplierStatePayload(
        int entityId,
        Component name,
        int supplierType,
        boolean contact,
        int level,
        long spent,
        long cash,
        List<Line> offers,
        int result // ordinal of Result; 0 NONE
) implements CustomPacketPayload {
    public static final Type<SupplierStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("streettrade", "supplier_state"));

    /**
     * One offer row: its price, remaining count and whether it is unlocked, encoded in that order.
     */
    public record Line(long price, int remaining, boolean unlocked) {
        public static final StreamCodec<ByteBuf, Line> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, Line::price,
                ByteBufCodecs.VAR_INT, Line::remaining,
                ByteBufCodecs.BOOL, Line::unlocked,
                Line::new);
    }

    /**
     * The ordinals are sent as result, so inserting or reordering constants changes what each sent
     * value means; NONE must stay at ordinal 0.
     */
    public enum Result {NONE, BOUGHT, NO_CASH, LIMIT, LOCKED, BURNED, TOO_FAR,
        CONTACT_SENT, CONTACT_KNOWN, CONTACT_FAILED}

    private static final StreamCodec<ByteBuf, List<Line>> LINES =
            Line.STREAM_CODEC.apply(ByteBufCodecs.list());

    /**
     * The encoder and decoder must list the fields in the same order. The decoder relies on Java
     * evaluating constructor arguments left to right, which follows the record's component order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SupplierStatePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.entityId());
                ComponentSerialization.STREAM_CODEC.encode(buf, p.name());
                ByteBufCodecs.VAR_INT.encode(buf, p.supplierType());
                ByteBufCodecs.BOOL.encode(buf, p.contact());
                ByteBufCodecs.VAR_INT.encode(buf, p.level());
                ByteBufCodecs.VAR_LONG.encode(buf, p.spent());
                ByteBufCodecs.VAR_LONG.encode(buf, p.cash());
                LINES.encode(buf, p.offers());
                ByteBufCodecs.VAR_INT.encode(buf, p.result());
            },
            buf -> new SupplierStatePayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ComponentSerialization.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    LINES.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf)));

    /**
     * Out-of-range ordinals fall back to NONE instead of throwing. With ten constants, 4 gives
     * LOCKED, while 10 and -1 both give NONE.
     */
    public Result resultEnum() {
        return result >= 0 && result < Result.values().length ? Result.values()[result] : Result.NONE;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
