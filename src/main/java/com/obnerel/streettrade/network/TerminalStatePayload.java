/*
 * Bundles everything the order-terminal screen shows into one client-bound packet: a block
 * position, cash, lab tier, three size-capped lists of nested records, a result code and two more
 * ints. Each nested record has its own composite codec, which the top-level codec wraps as a
 * bounded list. The top-level codec writes all fields in a fixed order that decoding must mirror
 * exactly. The result travels as a raw int and is turned back into an Outcome by ordinal in
 * outcome().
 */
package com.obnerel.streettrade.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The terminal GUI state: the player's cash and lab tier, their supplier
 *  accounts, the order lines, the parcels and the result of their last action. */
public record TerminalStatePayload(BlockPos pos, long cash, int labTier,
                                   List<TerminalStatePayload.Account> suppliers,
                                   List<TerminalStatePayload.Line> lines,
                                   List<TerminalStatePayload.Parcel> parcels, int result, int entry,
                                   int restockTicks) implements CustomPacketPayload {

    /**
     * Encoded as VAR_INT, VAR_LONG and BOOL in declaration order. It needs only a plain ByteBuf,
     * so it can be nested in any buffer type.
     */
    public record Account(int level, long spent, boolean open) {
        static final StreamCodec<ByteBuf, Account> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Account::level,
                ByteBufCodecs.VAR_LONG, Account::spent,
                ByteBufCodecs.BOOL, Account::open, Account::new);
    }

    public record Line(long price, int remaining, int stock, int state) {
        static final StreamCodec<ByteBuf, Line> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, Line::price,
                ByteBufCodecs.VAR_INT, Line::remaining,
                ByteBufCodecs.VAR_INT, Line::stock,
                ByteBufCodecs.VAR_INT, Line::state, Line::new);
    }

    /**
     * Needs RegistryFriendlyByteBuf because item stacks are encoded through registries. The
     * optional codec also accepts an empty stack.
     */
    public record Parcel(ItemStack stack, int ticksLeft) {
        static final StreamCodec<RegistryFriendlyByteBuf, Parcel> STREAM_CODEC = StreamCodec.composite(
                ItemStack.OPTIONAL_STREAM_CODEC, Parcel::stack,
                ByteBufCodecs.VAR_INT, Parcel::ticksLeft, Parcel::new);
    }

    public static final Type<TerminalStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("streettrade", "terminal_state"));

    /**
     * ByteBufCodecs.list(16) rejects a list larger than 16 on both encode and decode, so the
     * server must not send more than 16 supplier accounts. Lines are capped at 256 in the same
     * way.
     */
    private static final StreamCodec<ByteBuf, List<Account>> ACCOUNTS =
            Account.STREAM_CODEC.apply(ByteBufCodecs.list(16));
    private static final StreamCodec<ByteBuf, List<Line>> LINES =
            Line.STREAM_CODEC.apply(ByteBufCodecs.list(256));
    /**
     * Public, unlike the other caps, so code outside this record can read the parcel limit that
     * PARCELS enforces.
     */
    public static final int MAX_PARCELS = 256;
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Parcel>> PARCELS =
            Parcel.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PARCELS));

    /**
     * Built from explicit encoder and decoder lambdas. Java evaluates constructor arguments left
     * to right, so the decode calls below run in exactly the order the encoder writes. Adding a
     * field means inserting it at the same position in both lambdas.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalStatePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        BlockPos.STREAM_CODEC.encode(buf, p.pos());
                        ByteBufCodecs.VAR_LONG.encode(buf, p.cash());
                        ByteBufCodecs.VAR_INT.encode(buf, p.labTier());
                        ACCOUNTS.encode(buf, p.suppliers());
                        LINES.encode(buf, p.lines());
                        PARCELS.encode(buf, p.parcels());
                        // Sent unvalidated. Any int survives the trip, and outcome() handles codes
                        // that have no matching constant.
                        ByteBufCodecs.VAR_INT.encode(buf, p.result());
                        ByteBufCodecs.VAR_INT.encode(buf, p.entry());
                        ByteBufCodecs.VAR_INT.encode(buf, p.restockTicks());
                    },
                    buf -> new TerminalStatePayload(
                            BlockPos.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.VAR_LONG.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ACCOUNTS.decode(buf),
                            LINES.decode(buf),
                            PARCELS.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf)));

    /**
     * The ordinal is what crosses the wire. Reordering or inserting constants changes the meaning
     * of codes sent by a peer built against the old order, while appending at the end keeps
     * existing codes stable.
     */
    public enum Outcome {
        NONE, ORDERED, CLOSED, LOCKED, LAB, LIMIT, NO_CASH, FULL,
        TAKEN, NOTHING, NOT_YOURS, DAY_LIMIT
    }

    public Outcome outcome() {
        // There are twelve constants, so result 11 gives DAY_LIMIT, while 12 or -1 falls back to
        // NONE instead of throwing.
        return result >= 0 && result < Outcome.values().length ? Outcome.values()[result] : Outcome.NONE;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
