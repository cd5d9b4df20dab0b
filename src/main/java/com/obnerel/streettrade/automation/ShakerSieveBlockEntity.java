/*
 * Feeds a sieve from automation: dried buds, trim and fresh buds come in through three input
 * slots, and each round shakes the load and pushes kief and seeds out through an AutoCore. The
 * inherited sieve state holds the inputs and the shared load counter. The core handles output and
 * is saved beside the sieve's own data. Work runs only when ready() reports a due shake or
 * stranded fresh buds, and only while the core has at least four free stacks.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.hash.SieveBlockEntity;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.quality.Grade;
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
 * The automatic sieve: takes dried buds, trim and fresh buds, shakes them in rounds and
 * pushes the kief and seeds to its outputs.
 */
public class ShakerSieveBlockEntity extends SieveBlockEntity implements AutoMachine {
    /**
     * One core per machine: round() pushes output through it and passes what push returns to hold.
     * Its state is stored under the "Auto" key.
     */
    private final AutoCore core = new AutoCore(Config.SHAKER_SIEVE, 5);

    public ShakerSieveBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHAKER_SIEVE.get(), pos, state);
    }

    @Override
    public AutoCore core() {
        return core;
    }

    @Override
    public String machineName() {
        return "shaker_sieve";
    }

    @Override
    public List<ItemStack> inputGhosts() {
        return List.of(new ItemStack(ModItems.DRIED_WEED_BUD.get()), new ItemStack(ModItems.WEED_TRIM.get()), new ItemStack(ModItems.WEED_BUD.get()));
    }

    @Override
    public ItemStack shownInput(int slot) {
        // Slot 2 shows the fresh-bud stack the sieve reports. Slots 0 and 1 build a display stack
        // from the dried-bud and trim counts, and any other slot shows empty.
        if (slot == 2) return freshStack();
        int n = slot == 0 ? buds() : slot == 1 ? trim() : 0;
        if (n <= 0) return ItemStack.EMPTY;
        return new ItemStack(slot == 0 ? ModItems.DRIED_WEED_BUD.get() : ModItems.WEED_TRIM.get(), n);
    }

    @Override
    public int accept(ServerLevel level, int slot, ItemStack stack, boolean simulate) {
        // Stacks marked as mixed are refused in every slot.
        if (Mixing.isMixed(stack)) return 0;
        if (slot == 2) {
            // Fresh buds are only taken while budsPerSeed() is positive.
            if (!stack.is(ModItems.WEED_BUD.get()) || budsPerSeed() <= 0) return 0;
            // All three inputs share one 64-item load, so with load() at 50 a stack of 32 is taken
            // as 14, and a full load takes nothing. The stack's grade, strain and genes go in with
            // the fresh buds.
            int n = Math.min(stack.getCount(), SieveBlockEntity.CAPACITY - load());
            if (n <= 0) return 0;
            return simulate ? n : addFresh(n, Grade.of(stack), Strain.of(stack), Genes.of(stack));
        }
        boolean bud = slot == 0;
        // Slot 0 takes dried buds and slot 1 takes trim, and slots above 1 refuse everything. With
        // simulate set, only the count is reported and nothing is added.
        if (slot > 1 || !stack.is(bud ? ModItems.DRIED_WEED_BUD.get() : ModItems.WEED_TRIM.get())) return 0;
        int n = Math.min(stack.getCount(), SieveBlockEntity.CAPACITY - load());
        if (n <= 0) return 0;
        return simulate ? n : add(bud, n, Grade.of(stack));
    }

    @Override
    public boolean ready(ServerLevel level) {
        // Fresh buds that can't be sieved for seeds still count as work: round() passes them out.
        boolean stranded = fresh() > 0 && budsPerSeed() <= 0;
        // At least four free output stacks are required before any round runs.
        return (canShake() || stranded) && core.freeStacks() >= 4;
    }

    @Override
    public void round(ServerLevel level) {
        if (budsPerSeed() <= 0) {
            // Fresh buds go out whole, and a shake still runs if the dried load makes one due.
            for (ItemStack buds : takeFresh()) core.hold(core.push(buds));
            // With no shake due, the round ends once the fresh buds are out.
            if (!canShake()) return;
        }
        // A configured unit count below 1 is raised to 1, so every shake handles at least one
        // unit.
        var shaken = shake(Math.max(1, Config.SHAKER_SIEVE_UNITS.get()));
        // Kief is pushed split by grade. Each stack pushGraded returns goes to core.hold, and so
        // does whatever is left of each seed stack.
        core.pushGraded(ModItems.KIEF.get(), shaken.kief()).forEach(core::hold);
        for (ItemStack seeds : shaken.seedStacks()) core.hold(core.push(seeds));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The core's state is nested under "Auto" next to the sieve's own fields, and
        // loadAdditional must read the same key.
        tag.put("Auto", core.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        core.load(tag.getCompound("Auto"), registries);
    }
}
