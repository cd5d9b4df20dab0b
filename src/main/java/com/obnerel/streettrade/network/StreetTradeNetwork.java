/*
 * Registers every server-bound and client-bound payload under one protocol version and holds the
 * server-side handlers. Each handler defers its work with enqueueWork, so it runs on the main game
 * thread and not the network thread. Server handlers act only when the sender is a ServerPlayer.
 * Supplier buy and contact messages resolve an entity id in the player's own level before calling
 * into Supplier. Machine-open messages go through openFromKey, which runs the reach, protection
 * and event checks before choosing which menu to open, while client-bound payloads are passed
 * straight to ClientPayloads.
 */
package com.obnerel.streettrade.network;

import com.obnerel.streettrade.client.ClientPayloads;
import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.multiblock.StructureController;
import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.supplier.Supplier;
import com.obnerel.streettrade.terminal.OrderTerminalBlock;
import com.obnerel.streettrade.terminal.TerminalShop;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers the mod's payloads and their handlers. */
public final class StreetTradeNetwork {

    private StreetTradeNetwork() {}

    /**
     * Client and server must register the same string, and NeoForge refuses connections whose
     * channel versions differ. Any change to a payload's wire layout therefore has to come with a
     * new value here.
     */
    private static final String VERSION = "11";

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar(VERSION);
        r.playToServer(SupplierBuyPayload.TYPE, SupplierBuyPayload.STREAM_CODEC,
                StreetTradeNetwork::handleBuy);
        r.playToServer(SupplierContactPayload.TYPE, SupplierContactPayload.STREAM_CODEC,
                StreetTradeNetwork::handleContact);
        r.playToServer(OpenMachinePayload.TYPE, OpenMachinePayload.STREAM_CODEC,
                StreetTradeNetwork::handleOpen);
        // Terminal actions have no named handler. TerminalShop.handle receives the raw message
        // once the sender is confirmed to be a ServerPlayer.
        r.playToServer(TerminalActionPayload.TYPE, TerminalActionPayload.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer p) TerminalShop.handle(p, msg);
                }));
        r.playToClient(SupplierStatePayload.TYPE, SupplierStatePayload.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> ClientPayloads.supplierState(msg)));
        r.playToClient(ConsumeLookPayload.TYPE, ConsumeLookPayload.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> ClientPayloads.consumeLook(msg)));
        r.playToClient(TerminalStatePayload.TYPE, TerminalStatePayload.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> ClientPayloads.terminalState(msg)));
    }

    private static void handleBuy(SupplierBuyPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The entity is looked up only in the sender's current level. If the id is unknown
            // there, or Supplier.as does not yield a CitizenEntity, the pattern fails and the
            // message is dropped without a reply.
            if (ctx.player() instanceof ServerPlayer p
                    && (Object) Supplier.as(p.level().getEntity(msg.entityId())) instanceof CitizenEntity sup) {
                Supplier.buy(sup, p, msg.offer(), msg.units());
            }
        });
    }

    private static void handleOpen(OpenMachinePayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer p) openFromKey(p, msg.pos());
        });
    }

    /** Opens a block's menu from a key press: structure parts resolve to their
     *  controller, order terminals open the shop, dispatch boxes are skipped and
     *  everything else opens the machine menu. Reach is checked with a one-block
     *  margin. */
    public static void openFromKey(ServerPlayer player, BlockPos start) {
        if (player.isSpectator() || !player.isAlive()) return;
        if (!player.level().isLoaded(start)) return;
        if (!player.level().mayInteract(player, start)) return;
        // A margin of 1.0 adds one block to the player's normal interaction range, so a block
        // slightly beyond click reach can still be opened by key.
        if (!player.canInteractWithBlock(start, 1.0D)) return;
        // Keeps the block the player actually targeted, because pos may be redirected to a
        // structure controller below and MachineMenu.open receives both.
        BlockPos clicked = start;
        // A key press has no real hit, so the event gets a made-up one at the block centre with
        // the UP face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(start), Direction.UP, start, false);
        // fire a real right-click event so protection mods can deny it
        PlayerInteractEvent.RightClickBlock ev =
                CommonHooks.onRightClickBlock(player, InteractionHand.MAIN_HAND, start, hit);
        // Stops if any listener cancelled the event or explicitly denied block use. A DEFAULT or
        // TRUE use result lets the key press continue.
        if (ev.isCanceled() || ev.getUseBlock() == TriState.FALSE) return;
        BlockPos pos = start;
        // Redirects only when the part's controller lookup returns a StructureController.
        // Otherwise pos stays on the part and the checks below apply to the part itself.
        if (player.level().getBlockState(pos).getBlock() instanceof StructurePartBlock
                && (Object) StructurePartBlock.controller(player.level(), pos)
                        instanceof StructureController ctrl) {
            pos = ctrl.getBlockPos();
        }
        // Tested after redirection, so the block at the controller's position decides whether the
        // shop opens instead of a machine menu.
        if (player.level().getBlockState(pos).getBlock() instanceof OrderTerminalBlock) {
            TerminalShop.open(player, pos, TerminalStatePayload.Outcome.NONE);
            return;
        }
        // A dispatch box at the resolved position gets no menu from a key press; the method simply
        // returns.
        if (player.level().getBlockEntity(pos) instanceof DispatchBoxBlockEntity) return;
        MachineMenu.open(player, pos, clicked);
    }

    private static void handleContact(SupplierContactPayload msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer p
                    && (Object) Supplier.as(p.level().getEntity(msg.entityId())) instanceof CitizenEntity sup) {
                // Reached under the same rule as buying: the sender must be a ServerPlayer and the
                // id must resolve to a CitizenEntity through Supplier.as in that player's level.
                Supplier.contact(sup, p);
            }
        });
    }
}
