/*
 * Drives a hash press from the automation line with two kinds of work. Kief loaded into slot 0 is
 * pressed through the inherited press logic, and crystal sheets counted in slot 1 are broken into
 * shards. roundTicks picks the kind and the length of the next round and caches both in roundTicks
 * and sheetRound; round reads that choice and then clears it. Output goes to the AutoCore, and
 * ready only lets a round start when the core has room for that kind of output. The sheet count
 * and the core's state are saved next to the press's own data.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.hash.HashPressBlock;
import com.obnerel.streettrade.hash.HashPressBlockEntity;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The hydraulic press: an automated {@link HashPressBlockEntity}. It presses
 * kief into graded hash like the hand press, and can also break crystal
 * sheets down into crystal shards.
 */
public class HydraulicPressBlockEntity extends HashPressBlockEntity implements AutoMachine {

    /**
     * Receives the hash and the shards; its free stacks decide whether ready lets a round begin.
     */
    private final AutoCore core = new AutoCore(Config.HYDRAULIC_PRESS, 6);
    /** Crystal shards made from one sheet. */
    public static final int SHARDS_PER_SHEET = 8;
    /** Length of a sheet round in ticks. */
    public static final int SHEET_TICKS = 100;
    /** Maximum stored sheets. */
    public static final int SHEET_CAPACITY = 64;

    /** Sheets waiting to be broken into shards, in slot 1. */
    private int sheets;
    /** Length of the current round (0 = not yet chosen) and whether it breaks down sheets. */
    private int roundTicks;
    private boolean sheetRound;

    public HydraulicPressBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HYDRAULIC_PRESS.get(), pos, state);
    }

    @Override
    public AutoCore core() {
        return core;
    }

    @Override
    public String machineName() {
        return "hydraulic_press";
    }

    @Override
    public List<ItemStack> inputGhosts() {
        return List.of(new ItemStack(ModItems.KIEF.get()), new ItemStack(ModItems.CRYSTAL_SHEET.get()));
    }

    /** Stored sheets. */
    public int sheets() {
        return sheets;
    }

    @Override
    public ItemStack shownInput(int slot) {
        // Slot 1 shows the whole sheet count as a single stack.
        if (slot == 1) return sheets > 0 ? new ItemStack(ModItems.CRYSTAL_SHEET.get(), sheets) : ItemStack.EMPTY;
        return slot == 0 && kief() > 0 ? new ItemStack(ModItems.KIEF.get(), kief()) : ItemStack.EMPTY;
    }

    @Override
    public List<ItemStack> takeInput(ServerLevel level, int slot, ServerPlayer player) {
        // Only sheets can be taken back out; a request for slot 0 returns an empty list.
        if (slot == 1 && sheets > 0) {
            ItemStack out = new ItemStack(ModItems.CRYSTAL_SHEET.get(), sheets);
            sheets = 0;
            setChanged();
            return List.of(out);
        }
        return List.of();
    }

    @Override
    public int accept(ServerLevel level, int slot, ItemStack stack, boolean simulate) {
        if (slot == 1) {
            if (!stack.is(ModItems.CRYSTAL_SHEET.get())) return 0;
            // Uses the same fill rule as kief but against SHEET_CAPACITY: 60 stored and 10 offered
            // takes 4.
            int n = Math.max(0, Math.min(stack.getCount(), SHEET_CAPACITY - sheets));
            if (!simulate) sheets += n;
            return n;
        }
        if (slot != 0 || !stack.is(ModItems.KIEF.get()) || isPressing()) return 0; // no kief while pressing
        // Kief fills up to 16: 12 loaded and 10 offered takes 4, and a full press returns 0.
        int n = Math.min(stack.getCount(), HashPressBlockEntity.CAPACITY - kief());
        if (n <= 0) return 0;
        // A real insert returns addKief's result for the stack's grade.
        return simulate ? n : addKief(n, Grade.of(stack));
    }

    @Override
    public int roundTicks() {
        // Chooses again only when no work is under way or no length is cached, so the choice stays
        // fixed once a round has begun.
        if (core.work() == 0 || roundTicks <= 0) {
            // kief goes first; sheets only when no kief is loaded
            sheetRound = kief() <= 0 && sheets > 0;
            // A kief round scales the hand-press time by the config percent: 200 ticks at 50
            // percent gives 100, kept between 20 and Integer.MAX_VALUE.
            long base = HashPressBlock.pressTicks()
                    * Math.max(1, Config.HYDRAULIC_PRESS_PERCENT.get()) / 100L;
            roundTicks = sheetRound ? SHEET_TICKS : (int) Math.max(20L, Math.min(Integer.MAX_VALUE, base));
        }
        return roundTicks;
    }

    /**
     * A round only starts when its output has somewhere to land: kief needs
     * four free output stacks, sheets need one.
     */
    @Override
    public boolean ready(ServerLevel level) {
        return (kief() > 0 && core.freeStacks() >= 4) || (sheets > 0 && core.freeStacks() > 0);
    }

    @Override
    public void round(ServerLevel level) {
        long now = level.getGameTime();
        // Works on sheets if the cached choice said so or if no kief is left, even when roundTicks
        // was never called.
        boolean sheetsNow = sheetRound || kief() <= 0;
        // Clearing the cache makes the next roundTicks call choose again.
        roundTicks = 0;
        sheetRound = false;
        if (sheetsNow) {
            // Breaks at most the configured number of sheets and at least one: with 3 sheets
            // stored and a config of 5, n is 3.
            int n = Math.min(sheets, Math.max(1, Config.HYDRAULIC_PRESS_SHEETS.get()));
            // With no sheets stored, n is 0 and the round ends with no output.
            if (n <= 0) return;
            sheets -= n;
            // each sheet breaks into eight shards, handed out in full stacks
            ItemStack shards = new ItemStack(ModItems.CRYSTAL.get(), n * SHARDS_PER_SHEET);
            while (!shards.isEmpty()) {
                // Splits at the stack limit; with a limit of 64, 10 sheets make 80 shards, handed
                // out as 64 and 16.
                ItemStack part = shards.split(shards.getMaxStackSize());
                core.hold(core.push(part));
            }
            setChanged();
            return;
        }
        // If the inherited start refuses, the round ends without output.
        if (!start(now - 1L, 1L)) return;
        // Every graded hash stack that pushGraded returns is passed to hold.
        core.pushGraded(ModItems.HASH.get(), takeHashGraded(now)).forEach(core::hold);
    }

    @Override
    public List<ItemStack> contents() {
        // Uses the inherited contents at the current game time, or time 0 with no level, then adds
        // the stored sheets as one stack.
        List<ItemStack> out = new ArrayList<>(contents(level == null ? 0L : level.getGameTime()));
        if (sheets > 0) out.add(new ItemStack(ModItems.CRYSTAL_SHEET.get(), sheets));
        return out;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Auto", core.save(registries));
        tag.putInt("Sheets", sheets);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        core.load(tag.getCompound("Auto"), registries);
        // Sheets are clamped to 0..SHEET_CAPACITY. roundTicks and sheetRound are not saved, so
        // after loading they start at 0 and false, and the next round is chosen anew.
        sheets = Math.max(0, Math.min(SHEET_CAPACITY, tag.getInt("Sheets")));
    }
}
