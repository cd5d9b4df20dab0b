/*
 * Serves an order terminal's screen on the server. `open` checks reach and binds an unowned
 * terminal, and `handle` takes a pad request; both then send the player a fresh snapshot built by
 * `state`. `handle` first vets every packet field, then passes the request to `act`, which
 * dispatches on the action code to place an order or hand over arrived parcels. The result comes
 * back as an `Outcome` that travels in the snapshot. There is no state of its own: everything read
 * or changed lives in the terminal block entity and the level's saved data.
 */
package com.obnerel.streettrade.terminal;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.cellar.CellarLabs;
import com.obnerel.streettrade.network.TerminalActionPayload;
import com.obnerel.streettrade.network.TerminalStatePayload;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.streettrade.supplier.TerminalAccounts;
import com.obnerel.streettrade.supplier.TerminalTrade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The order terminal, server side. A bare trade screen served from a block,
 * bound to one owner ([OrderTerminalBlockEntity]).
 *
 * A static holder the packet handlers call directly.
 */
public final class TerminalShop {

    /**
     * Reach of 8 blocks, kept squared so it can be compared with `distanceToSqr` without a square
     * root.
     */
    private static final double REACH_SQR = 8.0 * 8.0;

    /**
     * Only static methods, so the class is never instantiated.
     */
    private TerminalShop() {
    }

    // ---- State ----

    /**
     * Everything an open screen needs, built fresh and sent after every
     * request, so the client never holds guessed numbers.
     */
    public static TerminalStatePayload state(ServerLevel level, OrderTerminalBlockEntity terminal,
                                             Player player, TerminalStatePayload.Outcome result) {
        UUID id = player.getUUID();
        TerminalAccounts accounts = TerminalAccounts.get(level);

        List<TerminalStatePayload.Account> suppliers = new ArrayList<>();
        // One account per supplier type, in `SupplierType.values()` order, each with the player's
        // level, spend and whether that supplier trades with them.
        for (SupplierType type : SupplierType.values()) {
            suppliers.add(new TerminalStatePayload.Account(
                    accounts.level(id, type), accounts.spent(id, type),
                    TerminalTrade.open(accounts, id, type)));
        }

        long now = level.getGameTime();
        List<TerminalStatePayload.Line> lines = new ArrayList<>();
        // One line per trade entry, in `entries()` order, priced and stocked at the player's level
        // with the entry's supplier; the purchase check is sent as its ordinal.
        for (TerminalTrade.Entry entry : TerminalTrade.entries()) {
            int lvl = accounts.level(id, entry.type());
            lines.add(new TerminalStatePayload.Line(TerminalTrade.price(entry, lvl),
                    TerminalTrade.stockLeft(level, id, entry), TerminalTrade.stockMax(entry, lvl),
                    TerminalTrade.check(level, id, entry).ordinal()));
        }

        List<TerminalStatePayload.Parcel> parcels = new ArrayList<>();
        for (OrderTerminalBlockEntity.Delivery d : terminal.deliveries()) {
            // Caps the parcel list at 256, so the payload stays bounded however many deliveries
            // queue up.
            if (parcels.size() >= TerminalStatePayload.MAX_PARCELS) {
                break;
            }
            // The stack is copied so the payload does not hold the terminal's own stack. Remaining
            // ticks are clamped to 0..Integer.MAX_VALUE: due 1200 at now 1500 gives -300, which is
            // sent as 0 (arrived).
            parcels.add(new TerminalStatePayload.Parcel(d.stack().copy(),
                    (int) Math.max(0, Math.min(Integer.MAX_VALUE, d.due() - now))));
        }

        // Index in `entries()` of the pick the terminal last remembered through `select`.
        int selected = TerminalTrade.indexOf(terminal.supplier(), terminal.offer());
        return new TerminalStatePayload(terminal.getBlockPos(),
                MoneyAPI.cashCarried(player),
                CellarLabs.get(level).best(id),
                suppliers, lines, parcels,
                result.ordinal(),
                selected,
                (int) Math.min(Integer.MAX_VALUE,
                        TerminalTrade.ticksToRestock(level, id)));
    }

    // ---- Actions ----

    /**
     * Run one request from the pad. Returns the outcome for the readout.
     *
     * Every action is gated on ownership, server side: a request from anyone
     * other than the player the terminal is bound to earns nothing.
     */
    public static TerminalStatePayload.Outcome act(ServerLevel level, OrderTerminalBlockEntity terminal,
                                                   Player player, int action, int entry, int units) {
        // Ownership is checked again here because `act` is public. The null test refuses an
        // unbound terminal whatever `ownedBy` returns for it.
        if (terminal.owner() == null || !terminal.ownedBy(player.getUUID())) {
            return TerminalStatePayload.Outcome.NOT_YOURS;
        }
        OrderTerminalBlock.welcome(level, terminal, player);
        // ORDER orders the entry at index `entry`, TAKE collects arrived parcels, and any other
        // code answers NONE.
        switch (action) {
            case TerminalActionPayload.ORDER -> {
                List<TerminalTrade.Entry> entries = TerminalTrade.entries();
                // The index comes from the client; an out-of-range value returns before anything
                // is selected.
                if (entry < 0 || entry >= entries.size()) {
                    return TerminalStatePayload.Outcome.NONE;
                }
                TerminalTrade.Entry chosen = entries.get(entry);
                // Remember the pick whether or not it deals.
                terminal.select(chosen.type().key(), chosen.index());

                TerminalTrade.Result result =
                        TerminalTrade.order(level, terminal, player, Math.max(1, Math.min(64, units)));
                // The click plays only on a successful order. Passing a null player sends it to
                // everyone nearby, the orderer included.
                if (result == TerminalTrade.Result.ORDERED) {
                    level.playSound(null, terminal.getBlockPos(), SoundEvents.UI_BUTTON_CLICK.value(),
                            SoundSource.BLOCKS, 0.5F, 1.4F);
                }
                return outcome(result);
            }
            case TerminalActionPayload.TAKE -> {
                // Hand over the parcels that have arrived.
                return OrderTerminalBlock.giveArrived(level, terminal, player)
                        ? TerminalStatePayload.Outcome.TAKEN
                        : TerminalStatePayload.Outcome.NOTHING;
            }
            default -> {
                return TerminalStatePayload.Outcome.NONE;
            }
        }
    }

    /** What a {@link TerminalTrade.Result} reads as in the readout line. */
    static TerminalStatePayload.Outcome outcome(TerminalTrade.Result result) {
        // The switch covers every `Result`, so adding a constant breaks compilation until it is
        // mapped here. LIMIT and DAY_LIMIT show the same readout.
        return switch (result) {
            case ORDERED -> TerminalStatePayload.Outcome.ORDERED;
            case NONE -> TerminalStatePayload.Outcome.NONE;
            case CLOSED -> TerminalStatePayload.Outcome.CLOSED;
            case LOCKED -> TerminalStatePayload.Outcome.LOCKED;
            case LAB -> TerminalStatePayload.Outcome.LAB;
            case LIMIT, DAY_LIMIT -> TerminalStatePayload.Outcome.LIMIT;
            case NO_CASH -> TerminalStatePayload.Outcome.NO_CASH;
            case FULL -> TerminalStatePayload.Outcome.FULL;
        };
    }

    // ---- Opening ----

    /**
     * Open the screen for {@code player} on the pad at {@code pos}, only if it
     * is reachable. An unowned terminal is bound to the player who opens it.
     */
    public static boolean open(ServerPlayer player, BlockPos pos, TerminalStatePayload.Outcome result) {
        ServerLevel level = player.serverLevel();
        // `reachable` also checks that the chunk is loaded, so the block entity is never looked up
        // at an unloaded position.
        if (!reachable(player, pos) || !(level.getBlockEntity(pos) instanceof OrderTerminalBlockEntity terminal)) {
            return false;
        }

        // A terminal bound to someone else is refused with a message and no screen.
        if (!terminal.ownedBy(player.getUUID())) {
            OrderTerminalBlock.say(player, "message.streettrade.terminal.not_yours");
            return false;
        }
        // First open binds the terminal to this player; later opens keep that owner.
        if (terminal.owner() == null) {
            terminal.setOwner(player.getUUID());
        }

        // The welcome runs before the snapshot is built, so the sent state reflects anything it
        // changes.
        OrderTerminalBlock.welcome(level, terminal, player);
        PacketDistributor.sendToPlayer(player, state(level, terminal, player, result));
        return true;
    }

    // ---- Packets ----

    /**
     * One request from the pad, answered with a fresh {@link TerminalStatePayload}.
     *
     * Every field is untrusted. The player must be alive and not spectating, the
     * pad must be loaded, within reach and interactable, and the player must be
     * the terminal's owner.
     */
    public static void handle(ServerPlayer player, TerminalActionPayload payload) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = payload.pos();
        // Any failed check drops the request silently, and no state is sent back.
        if (player.isSpectator() || !player.isAlive()
                || !reachable(player, pos) || !level.mayInteract(player, pos)
                || !(level.getBlockEntity(pos) instanceof OrderTerminalBlockEntity terminal)) {
            return;
        }

        // A terminal answers only its owner.
        if (terminal.owner() == null || !terminal.ownedBy(player.getUUID())) {
            // Unlike `act`, this path tells the player, and the action never runs.
            OrderTerminalBlock.say(player, "message.streettrade.terminal.not_yours");
            return;
        }

        // The snapshot below is built after the action, so it shows the new stock, cash and
        // parcels.
        TerminalStatePayload.Outcome result = act(
                level, terminal, player, payload.action(), payload.entry(), payload.units());
        PacketDistributor.sendToPlayer(player, state(level, terminal, player, result));
    }

    /** The reach and load check. */
    private static boolean reachable(ServerPlayer player, BlockPos pos) {
        // `isLoaded` runs first, and distance is measured to the block's centre.
        return player.serverLevel().isLoaded(pos)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= REACH_SQR;
    }
}
