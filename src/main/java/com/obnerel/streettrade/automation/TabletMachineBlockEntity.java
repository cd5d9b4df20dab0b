/*
 * Automates the pill press: powder and binder come in through two input slots, and each round
 * presses pills from the inherited press state and pushes them out through an AutoCore. Binder
 * tubs are turned into charges when they are accepted, so the press counts charges rather than
 * tubs, and the display converts them back. The core's data is saved with the press data under its
 * own key.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.lab.PillPressBlockEntity;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The automatic tablet machine: takes pill powder and binder and presses pills in rounds.
 */
public class TabletMachineBlockEntity extends PillPressBlockEntity implements AutoMachine {
    /**
     * All pill output goes through this core, and its state is saved under "Auto".
     */
    private final AutoCore core = new AutoCore(Config.TABLET_MACHINE, 6);

    public TabletMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TABLET_MACHINE.get(), pos, state);
    }

    @Override
    public AutoCore core() {
        return core;
    }

    @Override
    public String machineName() {
        return "tablet_machine";
    }

    @Override
    public List<ItemStack> inputGhosts() {
        return List.of(new ItemStack(ModItems.PILL_POWDER.get()), new ItemStack(ModItems.PILL_BINDER.get()));
    }

    @Override
    public ItemStack shownInput(int slot) {
        // Powder is shown as its loaded count.
        if (slot == 0 && powder() > 0) return new ItemStack(ModItems.PILL_POWDER.get(), powder());
        if (slot == 1 && charges() > 0) {
            // Charges are turned back into whole tubs, dividing by at least 1. A remainder under
            // one tub still shows as one, so 3 charges at 4 per tub shows 1 tub.
            int tubs = charges() / Math.max(1, chargesPerBinder());
            return new ItemStack(ModItems.PILL_BINDER.get(), Math.max(1, tubs));
        }
        return ItemStack.EMPTY;
    }

    @Override
    public int accept(ServerLevel level, int slot, ItemStack stack, boolean simulate) {
        if (slot == 0 && stack.is(ModItems.PILL_POWDER.get())) {
            // Powder fills up to 16. max(0) keeps the count from going negative when more than 16
            // is already loaded.
            int n = Math.max(0, Math.min(stack.getCount(), PillPressBlockEntity.CAPACITY - powder()));
            return simulate ? n : addPowder(n);
        }
        if (slot == 1 && stack.is(ModItems.PILL_BINDER.get())) {
            // Binder is taken in whole tubs that fit under the 16-charge cap: with 5 charges and 4
            // charges per tub, (16 - 5) / 4 = 2 tubs are taken.
            int n = Math.max(0, Math.min(stack.getCount(), (PillPressBlockEntity.CAPACITY - charges()) / Math.max(1, chargesPerBinder())));
            return simulate ? n : addBinder(n);
        }
        return 0;
    }

    @Override
    public boolean ready(ServerLevel level) {
        // Runs only with powder and binder loaded, and only while there is room for output.
        return powder() > 0 && charges() > 0 && core.freeStacks() > 0;
    }

    @Override
    public void round(ServerLevel level) {
        // Up to the configured number of presses run, never fewer than 1 requested. press returns
        // how many actually ran.
        int done = press(Math.max(1, Config.TABLET_MACHINE_PRESSES.get()));
        if (done > 0) {
            // Each press yields pillsPerPress pills, so 3 presses at 2 per press push one stack of
            // 6. A round with no presses pushes nothing.
            core.hold(core.push(new ItemStack(ModItems.PILL.get(), done * pillsPerPress())));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Stored under "Auto" beside the press data, and loadAdditional reads the same key.
        tag.put("Auto", core.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        core.load(tag.getCompound("Auto"), registries);
    }
}
