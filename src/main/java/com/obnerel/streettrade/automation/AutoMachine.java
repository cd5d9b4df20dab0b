/*
 * Defines the contract each automated block entity fulfils so that shared code can run it: inputs
 * go in through accept(), per-type readiness through ready(), and the finished round's work
 * through round(), all on top of the machine's AutoCore. The static tick() drives the loop every
 * 10 game ticks. It flushes held overflow, steps the core, runs round() when a round completes,
 * marks the block entity dirty and mirrors the working state into the ACTIVE block property. The
 * default methods give plain behaviour for screens, buttons, status and break-drops, which each
 * machine may override.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.streettrade.machine.MachineStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The machine surface the automation plane drives — every automated machine
 * block-entity implements this against its own {@link AutoCore}.
 */
public interface AutoMachine {

    AutoCore core();

    /** Key naming this machine type (e.g. "auto_scale"). */
    String machineName();

    /** One ghost stack per input slot, shown in the screen's input fields. */
    List<ItemStack> inputGhosts();

    default int inputSlots() { return inputGhosts().size(); }

    /** What the screen shows in an input field (display only — extraction via
     *  {@link #takeInput}). */
    ItemStack shownInput(int slot);

    /** Accepts as much as fits; returns the count taken (0 = refused). */
    int accept(ServerLevel level, int slot, ItemStack stack, boolean simulate);

    /** Offers the stack to every input in index order; returns the total taken. */
    default int acceptAnywhere(ServerLevel level, ItemStack stack) {
        // A copy is offered so the caller's stack stays unchanged; each later slot only sees what
        // earlier slots left.
        ItemStack rest = stack.copy();
        int total = 0;
        // Stops early once everything has been taken; a slot returning 0 or less is simply passed
        // over.
        for (int slot = 0; slot < inputSlots() && !rest.isEmpty(); slot++) {
            int n = accept(level, slot, rest, false);
            if (n > 0) {
                total += n;
                rest.shrink(n);
            }
        }
        return total;
    }

    /** The per-type gate: inputs present, output room, etc. */
    boolean ready(ServerLevel level);

    /** Consumes inputs and parks the result via {@code core().push(...)}. */
    void round(ServerLevel level);

    /** Round length in ticks; defaults to the config knob via {@link AutoCore#configTicks()}. */
    default int roundTicks() { return core().configTicks(); }

    /** Catalog state while not working: WAITING, or OUTPUT_FULL. */
    default MachineStatus idleStatus(ServerLevel level) {
        // Held overflow counts as a full rack.
        return core().freeStacks() > 0 && core().held().isEmpty()
                ? MachineStatus.WAITING : MachineStatus.OUTPUT_FULL;
    }

    /** Catalog state while working. */
    default MachineStatus runningStatus(ServerLevel level) { return MachineStatus.RUNNING; }

    /** Extracts whatever sits in an input slot. */
    default List<ItemStack> takeInput(ServerLevel level, int slot, ServerPlayer player) { return List.of(); }

    /** How many mode cycle-buttons this machine's screen carries. */
    default int buttons() { return 0; }

    /** A mode button was clicked on this machine's own screen. */
    default void press(ServerLevel level, int button, ServerPlayer player) {}

    /** The live mode readout. */
    default int mode() { return 0; }

    /** The contextual middle button; -1 for none. */
    default int extra() { return -1; }

    /** A click with an item in hand; returns whether the click was consumed. */
    default boolean use(ServerLevel level, ItemStack stack, Player player) { return false; }

    /** Whether the click is handled as locked instead of opening the GUI;
     *  false falls through to the plain GUI open. */
    default boolean locked(Player player) { return false; }

    /** Input stacks for break-drops, taken out of the machine. */
    List<ItemStack> contents();

    /** Everything still inside: inputs, output rack and held overflow. */
    default List<ItemStack> drops() {
        // Inputs come first, then rack and held products; both calls empty the machine as they
        // collect.
        List<ItemStack> out = new ArrayList<>(contents());
        out.addAll(core().takeAll());
        return out;
    }

    /** The host block entity (the BE implementing this). */
    default BlockEntity self() {
        // Only works when the implementing class is itself a BlockEntity; any other implementation
        // fails here with a ClassCastException.
        return (BlockEntity) this;
    }

    /**
     * The shared 10-tick loop: moves held products into the rack first, then
     * steps. Leftovers that don't fit the rack HOLD on the machine and drain
     * as room opens. Held products block the next round until they clear.
     * Call every tick; it only acts when {@code level.getGameTime() % AutoCore.STEP == 0}.
     */
    static void tick(ServerLevel level, AutoMachine machine) {
        // The work runs on one tick in ten of the game clock, matching AutoCore.STEP, so all
        // machines step on the same ticks.
        if (level.getGameTime() % AutoCore.STEP != 0) return;
        BlockEntity self = machine.self();
        boolean clear = true;
        if (!machine.core().held().isEmpty()) {
            // The block entity is marked dirty whenever held overflow existed, because flushing
            // can change both lists even when some stays behind.
            clear = machine.core().flushHeld();
            self.setChanged();
        }
        // Because of the && short-circuit, ready() is not called at all while held overflow
        // remains, so the core reports IDLE and any per-type checks inside ready() wait until the
        // overflow clears.
        boolean done = machine.core().step(clear && machine.ready(level), machine.roundTicks());
        if (done) machine.round(level);
        // Working steps change energy and work, so they are saved even when no round completes.
        if (done || machine.core().state() == AutoCore.State.WORKING) self.setChanged();

        // Keep the ACTIVE blockstate in sync with the working state.
        BlockState block = self.getBlockState();
        boolean active = machine.core().state() == AutoCore.State.WORKING;
        if (block.hasProperty(AutoMachineBlock.ACTIVE)
                && block.getValue(AutoMachineBlock.ACTIVE) != active) {
            // The block is only rewritten when the value differs; UPDATE_ALL both updates
            // neighbours and sends the change to clients.
            level.setBlock(self.getBlockPos(),
                    block.setValue(AutoMachineBlock.ACTIVE, active), Block.UPDATE_ALL);
        }
    }
}
