/*
 * Exposes a station to pipes and hoppers as one item handler: the first slots map one-to-one onto
 * the station's input items, and four result slots follow. An insert is checked against the slot's
 * item and the station's free room before StationBlockEntity.add records its grade and cut; a
 * result extract goes through extractResult. After a real insert, or an extract that leaves the
 * station idle, the handler asks the block to try an auto-start. The input list is captured when
 * the handler is built.
 */
package com.obnerel.streettrade.station;

import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * One {@link IItemHandler} over a station's ports: pipes and hoppers move items in
 * and out, and the station's own state machine does the work.
 *
 * Port layout - input slots in the station's input order, then the result slots:
 * <ul>
 *   <li><b>Input slots</b> each take one input item, limited by the station's
 *   capacity for it; extraction is refused.</li>
 *   <li><b>Result slots</b> give the outputs once the batch is done.</li>
 * </ul>
 */
public class StationItemHandler implements IItemHandler {
    /**
     * A fixed count of result slots, whatever number of results a batch holds.
     */
    private static final int OUTPUTS = 4;

    private final StationBlockEntity station;
    private final List<Item> inputs;

    public StationItemHandler(StationBlockEntity station) {
        this.station = station;
        // A snapshot of the station's input order; slot indices depend on it.
        this.inputs = station.inputs();
    }

    /** Registers the item handler capability for the station blocks. */
    public static void register(RegisterCapabilitiesEvent event) {
        // A new handler is built on each query, so each one sees the input list current at that
        // time.
        event.registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, blockEntity, side) -> blockEntity instanceof StationBlockEntity station
                        ? new StationItemHandler(station) : null,
                ModBlocks.DEHYDRATOR.get(),
                ModBlocks.EXTRACTION_BARREL.get(),
                ModBlocks.LAB_BENCH.get(),
                ModBlocks.LAB_OVEN.get());
    }

    private long now() {
        Level level = station.getLevel();
        return level == null ? 0 : level.getGameTime();
    }

    @Override
    public int getSlots() { return inputs.size() + OUTPUTS; }

    @Override
    public ItemStack getStackInSlot(int slot) {
        if (slot < 0) return ItemStack.EMPTY;
        if (slot < inputs.size()) return station.shownLoaded(inputs.get(slot));
        int index = slot - inputs.size();
        // Results show only once the batch is done, as copies the caller can not change.
        return station.isDone(now()) && index < station.result().size()
                ? station.result().get(index).copy() : ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // A busy station takes nothing; a wrong or mixed item is refused whole.
        if (stack.isEmpty() || station.isBusy()
                || slot < 0 || slot >= inputs.size() || stack.getItem() != inputs.get(slot)
                || Mixing.isMixed(stack)) {
            return stack;
        }
        Item item = stack.getItem();
        // Uses the same room arithmetic as add, so a simulation predicts the real insert. Capacity
        // 16, loaded 10 and a stack of 20 accepts 6 and hands back 14.
        int accepted = Math.max(0, Math.min(stack.getCount(),
                station.capacity(item) - station.loaded(item)));
        if (accepted == 0) return stack; // full: refuse whole
        if (!simulate) {
            // add's return replaces the predicted count, and the remainder follows from it.
            accepted = station.add(item, accepted, Grade.of(stack), Brand.isCut(stack));
            if (accepted > 0) later();
        }
        return stack.copyWithCount(stack.getCount() - accepted);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // Negative slots also land here and get nothing.
        if (slot < inputs.size()) return ItemStack.EMPTY; // inputs are not extracted here

        ItemStack out = station.extractResult(slot - inputs.size(), amount, simulate, now());
        // After a real extract, not busy means the last result was just drained.
        if (!simulate && !out.isEmpty() && !station.isBusy()) {
            // The batch is fully collected: let the station try the next one.
            later();
        }
        return out;
    }

    /** Asks the block to try auto-starting the station later. */
    private void later() {
        if (station.getLevel() instanceof ServerLevel server
                && station.getBlockState().getBlock() instanceof StationBlock block) {
            block.autoStartLater(server, station.getBlockPos(), station);
        }
    }

    @Override
    public int getSlotLimit(int slot) {
        // Input slots report at least 1, even for capacity 0; result slots report 64.
        return slot >= 0 && slot < inputs.size() ? Math.max(1, station.capacity(inputs.get(slot))) : 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return slot >= 0 && slot < inputs.size() && stack.getItem() == inputs.get(slot);
    }
}
