/*
 * Runs an automated multi-tray mushroom grow. The line fills the substrate and spore counters
 * through accept. Each grow call plants empty trays with one unit of each, ages growing trays by
 * the elapsed ticks and pushes a graded fresh-mushroom lot into the AutoCore when a tray is ripe.
 * trays() resizes the tray list lazily from config, and every reader of tray state calls it first.
 * ready and idleStatus read the same counters and core capacity to decide whether a round can do
 * anything, and why not. Counters, trays and core state persist in NBT and are clamped on load.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The automated mushroom grow cabinet: a set of trays, each planted with one
 * substrate and one spore syringe and advanced one stage every
 * {@code grow_cabinet_stage_ticks}. A ready tray yields fresh mushrooms twice
 * before it empties again.
 */
public class GrowCabinetBlockEntity extends BlockEntity implements AutoMachine {

    /** Maximum stored substrate and spores each. */
    public static final int CAPACITY = 64;

    /**
     * Holds the harvested lots; its free stacks and held items gate both ready and the harvest
     * step in grow.
     */
    private final AutoCore core = new AutoCore(Config.GROW_CABINET, 6);
    /**
     * Backing list, read through trays() so its length follows the config; saveAdditional and
     * loadAdditional use it directly.
     */
    private final List<Tray> trays = new ArrayList<>();
    /**
     * Stored inputs, each kept within 0..CAPACITY by accept and loadAdditional.
     */
    private int substrate;
    private int spores;

    /** One cultivation tray. */
    public static final class Tray {
        /** 0 or 1 empty · 2 and 3 growing · 4 ready to harvest. */
        int stage;
        /**
         * Set after the first harvest, so the next ripe stage empties the tray instead of
         * regrowing it.
         */
        boolean second;
        /**
         * Stages advanced since planting, capped at 2; it feeds the harvest grade and is reset
         * after each harvest.
         */
        int tended;
        /**
         * Ticks gathered toward the next stage; the remainder carries over after each advance.
         */
        long time;

        public int stage() {
            return stage;
        }
    }

    public GrowCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GROW_CABINET.get(), pos, state);
    }

    @Override
    public AutoCore core() {
        return core;
    }

    @Override
    public String machineName() {
        return "grow_cabinet";
    }

    public List<Tray> trays() {
        // Keeps at least one tray even if the configured count is 0 or negative.
        int want = Math.max(1, Config.GROW_CABINET_TRAYS.get());
        while (trays.size() < want) trays.add(new Tray());
        // shrinking is safe: only empty trays are cut, so no crop is ever lost
        while (trays.size() > want && trays.get(trays.size() - 1).stage == 0) {
            trays.remove(trays.size() - 1);
        }
        return trays;
    }

    public int substrate() {
        return substrate;
    }

    public int spores() {
        return spores;
    }

    @Override
    public List<ItemStack> inputGhosts() {
        return List.of(
                new ItemStack(ModItems.GROW_SUBSTRATE.get()),
                new ItemStack(ModItems.SPORE_SYRINGE.get()));
    }

    @Override
    public ItemStack shownInput(int slot) {
        if (slot == 0 && substrate > 0) return new ItemStack(ModItems.GROW_SUBSTRATE.get(), substrate);
        if (slot == 1 && spores > 0) return new ItemStack(ModItems.SPORE_SYRINGE.get(), spores);
        return ItemStack.EMPTY;
    }

    @Override
    public int accept(ServerLevel level, int slot, ItemStack stack, boolean simulate) {
        if (slot == 0 && stack.is(ModItems.GROW_SUBSTRATE.get())) {
            // Takes as much as fits: with 60 stored and a stack of 10 offered, n is 4, and
            // Math.max keeps n from going negative.
            int n = Math.max(0, Math.min(stack.getCount(), CAPACITY - substrate));
            // A simulated call returns the same count without changing state.
            if (!simulate) substrate += n;
            return n;
        }
        if (slot == 1 && stack.is(ModItems.SPORE_SYRINGE.get())) {
            int n = Math.max(0, Math.min(stack.getCount(), CAPACITY - spores));
            if (!simulate) spores += n;
            return n;
        }
        return 0;
    }

    private static boolean growing(Tray tray) {
        return tray.stage == 2 || tray.stage == 3;
    }

    @Override
    public boolean ready(ServerLevel level) {
        // A ripe tray only counts when the core has a free stack to take its harvest.
        boolean room = core.freeStacks() > 0;
        for (Tray tray : trays()) {
            if (growing(tray) || (tray.stage == 4 && room)) return true;
            if (tray.stage == 0 && substrate > 0 && spores > 0) return true; // inputs landed -> plant
        }
        return false;
    }

    @Override
    public void round(ServerLevel level) {
        grow(level, roundTicks());
    }

    /** Advances every tray by the given number of ticks, planting and harvesting as it goes. */
    public void grow(ServerLevel level, long ticks) {
        // The stage length is at least one tick, so the advance loop below always ends.
        long step = Math.max(1, Config.GROW_CABINET_STAGE_TICKS.get());
        for (Tray tray : trays()) {
            if (tray.stage == 0 || tray.stage == 1) {
                // empty tray: plant it as soon as both inputs are there
                if (substrate > 0 && spores > 0) {
                    // Each planting uses one of each input; a tray waits if either counter is
                    // zero.
                    substrate--;
                    spores--;
                    tray.stage = 2;
                    tray.second = false;
                    tray.tended = 0;
                    tray.time = 0L;
                }
                // A freshly planted tray starts ageing on the next call, not this one.
                continue;
            }
            if (growing(tray)) {
                tray.time += ticks;
                // One call can pass several stages: a tray at stage 2 given 250 ticks with a step
                // of 100 reaches stage 4 with tended 2 and 50 ticks left over.
                while (growing(tray) && tray.time >= step) {
                    tray.time -= step;
                    tray.stage++;
                    tray.tended = Math.min(2, tray.tended + 1);
                }
            }
            // Harvests only when the core has a free stack and holds nothing; otherwise the tray
            // stays at stage 4 until a later call.
            if (tray.stage == 4 && core.freeStacks() > 0 && core.held().isEmpty()) {
                int picked = 3 + level.getRandom().nextInt(3); // 3..5
                var lot = Grade.with(
                        new ItemStack(ModItems.FRESH_MUSHROOM.get(), picked),
                        Grade.fromSteps(tray.tended, 2));
                core.hold(core.push(lot));
                if (tray.second) {
                    tray.stage = 0; // second harvest done -> the tray empties
                    tray.second = false;
                } else {
                    tray.stage = 2; // first harvest -> grow a second one
                    tray.second = true;
                }
                tray.tended = 0;
                tray.time = 0L;
            }
        }
        // The entity is marked dirty after every call, even when no tray changed.
        setChanged();
    }

    @Override
    public MachineStatus idleStatus(ServerLevel level) {
        // Output trouble is reported first. If both counters are empty the status is WAITING; any
        // stored input gives MISSING.
        if (core.freeStacks() <= 0 || !core.held().isEmpty()) return MachineStatus.OUTPUT_FULL;
        return (substrate <= 0 && spores <= 0) ? MachineStatus.WAITING : MachineStatus.MISSING;
    }

    @Override
    public int mode() {
        // Counts trays at any stage other than 0, so stage 1 also counts as active.
        int active = 0;
        for (Tray tray : trays()) if (tray.stage != 0) active++;
        return active;
    }

    @Override
    public List<ItemStack> takeInput(ServerLevel level, int slot, ServerPlayer player) {
        ItemStack out = shownInput(slot);
        if (out.isEmpty()) return List.of();
        // shownInput already returned empty for any slot but 0 or 1, so this else branch only runs
        // for slot 1; the whole counter is handed out.
        if (slot == 0) substrate = 0; else spores = 0;
        setChanged();
        return List.of(out);
    }

    @Override
    public List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        // Lists only the stored inputs; crops in the trays produce no items.
        for (int slot = 0; slot < 2; slot++) {
            ItemStack there = shownInput(slot);
            if (!there.isEmpty()) out.add(there);
        }
        return out;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Auto", core.save(registries));
        ListTag list = new ListTag();
        // Iterates the raw list, so saving never resizes the trays to the config.
        for (Tray tray : trays) {
            CompoundTag t = new CompoundTag();
            t.putInt("Stage", tray.stage);
            t.putBoolean("Second", tray.second);
            t.putInt("Tended", tray.tended);
            t.putLong("Time", tray.time);
            list.add(t);
        }
        tag.put("Trays", list);
        tag.putInt("Substrate", substrate);
        tag.putInt("Spores", spores);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        core.load(tag.getCompound("Auto"), registries);
        trays.clear();
        // Only compound entries are read.
        for (Tag raw : tag.getList("Trays", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) raw;
            Tray tray = new Tray();
            // Clamps stage, tended and time into the ranges that grow relies on, whatever the
            // stored data holds.
            tray.stage = Math.max(0, Math.min(4, t.getInt("Stage")));
            tray.second = t.getBoolean("Second");
            tray.tended = Math.max(0, Math.min(2, t.getInt("Tended")));
            tray.time = Math.max(0L, t.getLong("Time"));
            trays.add(tray);
        }
        substrate = Math.max(0, Math.min(CAPACITY, tag.getInt("Substrate")));
        spores = Math.max(0, Math.min(CAPACITY, tag.getInt("Spores")));
    }
}
