/*
 * Adapts one station block entity to the MachineView screen contract, turning its loaded inputs,
 * running batch and finished result into numbered fields, a status, a progress value and a single
 * button. Field indices map onto the station's input list captured at construction: index i below
 * its size is input i, and the index equal to its size is the one output field. Inserting and
 * taking go straight to the station entity, with chat feedback and sounds added here. While a
 * batch runs, inputs can be neither loaded nor taken back, and only the output field and progress
 * change.
 */
package com.obnerel.streettrade.station;

import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.quality.Grade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** {@link MachineView} for one station block. */
public class StationView implements MachineView {

    private final StationBlock block;
    private final StationBlockEntity station;
    private final ServerLevel level;
    private final BlockPos pos;
    /**
     * Fixed when the view is built; every field index check compares against this list's size, so
     * it must match the order fields() returns.
     */
    private final List<Item> inputs;

    public StationView(StationBlock block, StationBlockEntity station, ServerLevel level, BlockPos pos) {
        this.block = block;
        this.station = station;
        this.level = level;
        this.pos = pos;
        this.inputs = station.inputs();
    }

    @Override public boolean alive() {
        return MachineView.alive(station);
    }

    @Override public String name() {
        return block.deviceName();
    }

    /**
     * One INPUT field per station input, shown as a one-item icon, then one OUTPUT field last;
     * with two inputs, fields 0 and 1 are inputs and field 2 is the output.
     */
    @Override public List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        for (var item : inputs) {
            fields.add(new Field(Kind.INPUT, new ItemStack(item)));
        }
        fields.add(new Field(Kind.OUTPUT, ItemStack.EMPTY));
        return fields;
    }

    /**
     * Input fields show what the station reports as loaded for that item; the output field shows a
     * copy of only the first result stack, and only while a batch is running.
     */
    @Override public ItemStack shown(int field, long gameTime) {
        if (field < inputs.size()) {
            return station.shownLoaded(inputs.get(field));
        }
        return station.isBusy() && !station.result().isEmpty() ? station.result().get(0).copy() : ItemStack.EMPTY;
    }

    /** Loads the held item into its input field; nothing once a batch is running. */
    @Override public int insert(ItemStack held, ServerPlayer player) {
        // Items the station takes none of are turned away before the busy check, so holding an
        // unrelated item raises no message.
        if (station.capacity(held.getItem()) <= 0) {
            return 0;
        }
        if (station.isBusy()) {
            player.displayClientMessage(Component.translatable("message.streettrade.station.busy"), true);
            return 0;
        }
        if (Mixing.isMixed(held)) {
            player.displayClientMessage(Component.translatable("message.streettrade.mixed_refused"), true);
            return 0;
        }
        // The station is given the item, the count, its grade and its cut flag, and reports how
        // many it accepted; that number is returned as the amount inserted, zero meaning the
        // station was full.
        int added = station.add(held.getItem(), held.getCount(), Grade.of(held), Brand.isCut(held));
        if (added == 0) {
            player.displayClientMessage(Component.translatable("message.streettrade.station.full"), true);
        } else {
            // A null player sends the sound to everyone nearby, the inserting player included.
            level.playSound(null, pos, block.loadSound(), SoundSource.BLOCKS, 0.6F, 1.1F);
        }
        return added;
    }

    /** An input field gives back its loaded input, the output field the finished product. */
    @Override public List<ItemStack> take(int field, ServerPlayer player) {
        // Read once so collect and ticksLeft below judge the same tick.
        long gameTime = level.getGameTime();
        if (field < inputs.size()) {
            // Loaded inputs can only be taken back while idle; during a batch an input field
            // yields an empty list.
            return station.isBusy() ? List.of() : station.takeLoaded(inputs.get(field));
        }
        if (!station.isBusy()) {
            return List.of();
        }
        // Empty until the batch is done, in which case the player is told the remaining minutes
        // instead.
        List<ItemStack> out = station.collect(gameTime);
        if (out.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.streettrade.station.not_done",
                    StationBlock.minutes(station.ticksLeft(gameTime))), true);
        } else {
            level.playSound(null, pos, SoundEvents.BUNDLE_REMOVE_ONE, SoundSource.BLOCKS, 0.8F, 1.0F);
        }
        return out;
    }

    /**
     * Checked in order: a running batch is RUNNING or, once done, OUTPUT_FULL; an idle station
     * with nothing loaded is WAITING, one whose preview is null is MISSING, and one the block
     * reports as blocked is NEEDS_ROOF.
     */
    @Override public MachineStatus status(long gameTime) {
        if (station.isBusy()) {
            return station.isDone(gameTime) ? MachineStatus.OUTPUT_FULL : MachineStatus.RUNNING;
        }
        if (!station.hasLoaded()) {
            return MachineStatus.WAITING;
        }
        if (station.preview() == null) {
            return MachineStatus.MISSING;
        }
        return block.blocked(level, pos) != null ? MachineStatus.NEEDS_ROOF : MachineStatus.READY;
    }

    /**
     * Progress in thousandths, 0 to 1000. With a known start, the total is elapsed plus remaining:
     * started at 1000, now 1600 with 1800 left gives a total of 2400 and a progress of (2400 -
     * 1800) * 1000 / 2400 = 250. Without a start it falls back to the larger of remaining and the
     * block's batch length.
     */
    @Override public int progress(long gameTime) {
        if (!station.isBusy()) {
            return 0;
        }
        if (station.isDone(gameTime)) {
            return 1000;
        }
        long remaining = station.ticksLeft(gameTime);
        long total = station.startedAt() >= 0
                ? gameTime - station.startedAt() + remaining : Math.max(remaining, block.batchTicks());
        return total <= 0 ? 0 : (int) Math.max(0, Math.min(1000, (total - remaining) * 1000 / total));
    }

    /**
     * Zero when idle or done; otherwise the remaining minutes, capped at 30000.
     */
    @Override public int minutes(long gameTime) {
        return station.isBusy() && !station.isDone(gameTime)
                ? (int) Math.min(30_000, StationBlock.minutes(station.ticksLeft(gameTime))) : 0;
    }

    @Override public int buttons() {
        return 1;
    }

    @Override public void press(int button, ServerPlayer player) {
        if (station.isBusy()) {
            player.displayClientMessage(Component.translatable("message.streettrade.station.busy"), true);
            return;
        }
        Component problem = block.blocked(level, pos);
        if (problem != null) {
            player.displayClientMessage(problem, true);
            return;
        }
        // A null result from begin means no batch started, and the player gets a hint message
        // keyed by the device name.
        if (block.begin(level, pos, station, player) == null) {
            player.displayClientMessage(Component.translatable(
                    "message.streettrade." + block.deviceName() + ".hint"), true);
        }
    }
}
