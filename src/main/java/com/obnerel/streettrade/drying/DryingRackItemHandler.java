package com.obnerel.streettrade.drying;

import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The rack exposed as an item handler, with three slots:
 *
 *  - fresh buds go into {@link #IN} (capped at the rack's free slots),
 *  - dry buds come out of {@link #OUT},
 *  - trim comes out of {@link #TRIM}.
 *
 * Each output hands out one grade at a time.
 */
public class DryingRackItemHandler implements IItemHandler {
    private static final int OUT = 0;
    private static final int IN = 1;
    private static final int TRIM = 2;

    private final DryingRackBlockEntity rack;

    public DryingRackItemHandler(DryingRackBlockEntity rack) {
        this.rack = rack;
    }

    /**
     * Register for every part of the rack; each resolves to the block entity at the rack's origin.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        event.registerBlock(
                Capabilities.ItemHandler.BLOCK,
                (level, pos, state, blockEntity, side) -> {
                    // Every part of the rack maps back to its origin, so any of its four blocks
                    // reaches the same rack; a missing block entity gives no handler.
                    BlockPos origin = DryingRackBlock.originOf(state, pos);
                    return level.getBlockEntity(origin) instanceof DryingRackBlockEntity rack
                            ? new DryingRackItemHandler(rack) : null;
                },
                ModBlocks.DRYING_RACK.get());
    }

    private long now() {
        Level level = rack.getLevel();
        // With no level, time counts as zero.
        return level == null ? 0 : level.getGameTime();
    }

    @Override public int getSlots() { return 3; }

    @Override
    public ItemStack getStackInSlot(int slot) {
        if (slot == OUT) {
            // Shows the dry buds of the grade the next extract would take.
            long now = now();
            int grade = rack.firstDryGrade(now);
            return grade < 0 ? ItemStack.EMPTY
                    : Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), rack.dryCount(now, grade)), grade);
        }
        if (slot == TRIM) {
            // Shows the best grade of trim, capped at a stack.
            int top = rack.topTrimGrade();
            return top < 0 ? ItemStack.EMPTY
                    : Grade.with(new ItemStack(ModItems.WEED_TRIM.get(), Math.min(64, rack.trimCount(top))), top);
        }
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (slot != IN || stack.isEmpty() || !stack.is(ModItems.WEED_BUD.get())) return stack;
        // Insertion is capped by free slots, so one call never hangs more branches than the rack
        // can take; the rest is handed back.
        int accepted = Math.min(stack.getCount(), rack.freeSlots());
        if (accepted == 0) return stack;
        // A simulated insert reports the same count but hangs nothing.
        if (!simulate) rack.hang(accepted, now(), DryingRackBlock.dryingTicks(rack.getLevel()), Grade.of(stack));
        return stack.copyWithCount(stack.getCount() - accepted);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (slot == TRIM && amount > 0) {
            // Skim the best grade first, and hand back only that grade.
            int top = rack.topTrimGrade();
            if (top < 0) return ItemStack.EMPTY;
            // A simulated pull counts from the best grade only, matching what a real take of that
            // grade would remove.
            int trim = simulate
                    ? Math.min(amount, rack.trimCount(top))
                    : rack.takeTrimGraded(amount, top)[top];
            return trim > 0 ? Grade.with(new ItemStack(ModItems.WEED_TRIM.get(), trim), top) : ItemStack.EMPTY;
        }
        if (slot == OUT && amount > 0) {
            // Only the grade of the first dry branch comes out per extract; a simulated pull counts the same way.
            long now = now();
            int grade = rack.firstDryGrade(now);
            if (grade < 0) return ItemStack.EMPTY;
            int taken = simulate
                    ? Math.min(amount, rack.dryCount(now, grade))
                    : rack.takeDryGraded(now, amount, grade)[Grade.clamp(grade)];
            return taken > 0 ? Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), taken), grade) : ItemStack.EMPTY;
        }
        return ItemStack.EMPTY;
    }

    /**
     * The input slot reports the rack's capacity as its limit, matching the most branches one
     * insert can hang.
     */
    @Override public int getSlotLimit(int slot) { return slot == IN ? DryingRackBlockEntity.CAPACITY : 64; }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return slot == IN && stack.is(ModItems.WEED_BUD.get());
    }
}
