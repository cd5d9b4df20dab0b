/*
 * Exposes any AutoMachine through the generic MachineView screen interface, bound to one server
 * level. The field list is the machine's input ghosts followed by as many output fields as fit in
 * eight, and field indexes map onto inputs and rack stacks in that order. Inserts go through the
 * machine's accept methods with sound or refusal feedback. Taking and button presses are limited
 * to the owner, and status, progress, minutes and energy readouts come from the machine's
 * AutoCore.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Adapts an {@link AutoMachine} to {@link MachineView} so every machine is
 * driven through one generic surface.
 */
public final class AutoView implements MachineView {

    /**
     * Total fields a machine screen can show; inputs use the first ones and the output rack gets
     * what is left.
     */
    private static final int MAX_FIELDS = AutoCore.SCREEN_FIELDS;

    private final AutoMachine machine;
    private final ServerLevel level;

    public AutoView(AutoMachine machine, ServerLevel level) {
        this.machine = machine;
        this.level = level;
    }

    /** Makes the player the owner of the machine. */
    public static void claim(AutoMachine machine, Player player) {
        machine.core().setOwner(player.getUUID());
        // Dispatch boxes keep a second owner field of their own, so claiming sets both.
        if (machine instanceof DispatchBoxBlockEntity box)
            box.setOwner(player.getUUID());
        machine.self().setChanged();
    }

    /**
     * Offers a stack to the machine's inputs in index order, leaving {@code stack}
     * itself unchanged; returns the count accepted (0 = refused).
     */
    public static int insertAnywhere(ServerLevel level, AutoMachine machine, ItemStack stack) {
        // The block entity is marked dirty only when something was actually accepted.
        int total = machine.acceptAnywhere(level, stack);
        if (total > 0) machine.self().setChanged();
        return total;
    }

    private int inputs() { return machine.inputGhosts().size(); }

    /** The output wall grows to what the screen fits beside the input fields,
     *  up to the machine's rack width. */
    private int outputs() {
        // For example, 3 inputs against a rack of 9 give min(9, 8 - 3) = 5 output fields; the
        // result is never below 1.
        return Math.max(1, Math.min(machine.core().outputStacks(), MAX_FIELDS - inputs()));
    }

    @Override public boolean alive() {
        return MachineView.alive(machine.self());
    }

    @Override public String name() { return machine.machineName(); }

    @Override public List<Field> fields() {
        // Output fields carry an empty placeholder; their live contents come from shown().
        List<Field> out = new ArrayList<>();
        for (ItemStack ghost : machine.inputGhosts())
            out.add(new Field(Kind.INPUT, ghost));
        for (int i = 0; i < outputs(); i++)
            out.add(new Field(Kind.OUTPUT, ItemStack.EMPTY));
        return out;
    }

    @Override public ItemStack shown(int field, long now) {
        if (field < inputs()) return machine.shownInput(field);
        // Field indexes past the inputs map onto rack stacks; an index beyond the rack shows an
        // empty stack.
        return machine.core().outputStack(field - inputs());
    }

    @Override public int insert(ItemStack stack, ServerPlayer player) {
        return inserted(insertAnywhere(level, machine, stack), player);
    }

    /** Targeted deposit (the machine's own screen): the clicked input gets its
     *  batch; rejects fall back to any input so an owner clicking the wrong
     *  field still loads something useful. */
    @Override public int insertInto(int field, ItemStack stack, ServerPlayer player) {
        // A field that is not an input, such as an output field, falls back to offering the stack
        // to every input.
        if (field < 0 || field >= inputs()) return insert(stack, player);
        int n = machine.accept(level, field, stack, false);
        if (n > 0) {
            machine.self().setChanged();
            return inserted(n, player);
        }
        // On a refusal the stack is offered to every input, including the clicked one again, and
        // only a total refusal shows the message.
        return insert(stack, player);
    }

    @Override public boolean rightClickPutsOne() { return true; }

    private int inserted(int n, ServerPlayer player) {
        if (n > 0)
            level.playSound(null, machine.self().getBlockPos(), SoundEvents.BUNDLE_INSERT,
                    SoundSource.BLOCKS, 0.6f, 1.1f);
        else
            player.displayClientMessage(Component.translatable("message.streettrade.auto.refused"), true);
        return n;
    }

    @Override public List<ItemStack> take(int field, ServerPlayer player) {
        // Only the owner, or anyone while the machine is unclaimed, may take items out.
        if (!machine.core().ownedBy(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.streettrade.auto.not_yours"), true);
            return List.of();
        }
        List<ItemStack> out;
        if (field < inputs()) {
            out = machine.takeInput(level, field, player);
        } else {
            ItemStack there = machine.core().outputStack(field - inputs());
            // Output fields hand over the whole stack at once; the extraction removes it from the
            // rack and shifts later stacks down.
            out = there.isEmpty() ? List.of() : List.of(machine.core().extract(field - inputs(), there.getCount(), false));
        }
        if (!out.isEmpty()) machine.self().setChanged();
        return out;
    }

    @Override public MachineStatus status(long now) {
        return switch (machine.core().state()) {
            case NO_POWER -> MachineStatus.NO_POWER;
            case WORKING -> machine.runningStatus(level);
            default -> machine.idleStatus(level);
        };
    }

    @Override public int progress(long now) { return machine.core().progress(machine.roundTicks()); }

    /** 0 unless a timed round is actually counting down. */
    @Override public int minutes(long now) {
        if (machine.core().state() != AutoCore.State.WORKING)
            return 0;
        long left = Math.max(0, machine.roundTicks() - machine.core().work());
        // Rounds the remaining ticks up to whole minutes of 1200 ticks; for example, 1201 ticks
        // left show 2, and 0 left still shows 1 while working.
        return (int) Math.max(1, (left + 1199) / 1200);
    }

    @Override public int mode() { return machine.mode(); }

    /**
     * Reads through the core's hysteresis, so a falling energy value lags on screen while a rising
     * one shows at once.
     */
    @Override public int info() { return machine.core().shownEnergy(level.getGameTime()); }

    /** The info readout is the machine's energy. */
    @Override public int infoKind() { return 9; }

    @Override public int extra() { return machine.extra(); }

    @Override public int buttons() { return machine.buttons(); }

    @Override public void press(int button, ServerPlayer player) {
        // Non-owners get a message and the machine is neither pressed nor marked dirty.
        if (!machine.core().ownedBy(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.streettrade.auto.not_yours"), true);
            return;
        }
        machine.press(level, button, player);
        machine.self().setChanged();
    }
}
