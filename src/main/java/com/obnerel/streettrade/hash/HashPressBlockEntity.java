/*
 * Holds loose kief in four grade buckets and, on start, moves all of it into a press stock that
 * becomes hash at a ready tick. Time is never tracked internally: every caller passes the current
 * tick, and isDone, ticksLeft, contents and takeHashGraded compare it against readyAt. A press
 * runs exactly while readyAt is not NONE, and no kief can be added until its hash is taken. Every
 * mutation goes through changed(), which marks the entity dirty and, on the server, syncs the
 * block's PRESSED property to the running state.
 */
package com.obnerel.streettrade.hash;

import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds kief and presses it into hash, one hash per kief, once started.
 * Kief in, hash out.
 *
 * <p>Kief and hash each keep their own grade split, so the hash comes out
 * in the grades of the kief that went in.
 */
public class HashPressBlockEntity extends BlockEntity {
    /**
     * Caps loose kief only; start moves all of it into the press, so the pressing count also stays
     * within this.
     */
    public static final int CAPACITY = 16;
    /**
     * Sentinel for readyAt and startedAt meaning no press is running.
     */
    private static final long NONE = -1L;

    private int kief;
    /**
     * Grade buckets 0 to 3, reached through Grade.clamp; kept summing to kief by addKief, start
     * and loadAdditional.
     */
    private final int[] kiefBy = new int[4];
    private int pressing;
    private final int[] pressingBy = new int[4];
    /**
     * Doubles as the running flag: isPressing tests it against NONE, and takeHashGraded resets it.
     */
    private long readyAt = NONE;
    // When the current press started.
    private long startedAt = NONE;

    public HashPressBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HASH_PRESS.get(), pos, state);
    }

    protected HashPressBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** A press is running while it has a ready time */
    public boolean isPressing() {
        return readyAt != NONE;
    }

    public int pressing() {
        return pressing;
    }

    public int pressing(int grade) {
        return pressingBy[Grade.clamp(grade)];
    }

    public boolean isDone(long now) {
        return isPressing() && now >= readyAt;
    }

    public long startedAt() {
        return isPressing() ? startedAt : NONE;
    }

    public int kief() {
        return kief;
    }

    /**
     * Clamped at 0, so a finished press that has not been emptied reports no time left rather than
     * a negative count.
     */
    public long ticksLeft(long now) {
        return isPressing() ? Math.max(0, readyAt - now) : 0;
    }

    public int addKief(int count) {
        return addKief(count, 0);
    }

    /**
     * @return how much kief fit; none while a press is running
     */
    public int addKief(int count, int grade) {
        if (isPressing()) return 0;
        // Example: 12 held, count 10 gives min(10, 4) = 4 added; a negative count is floored to 0
        // and changes nothing.
        int added = Math.max(0, Math.min(count, CAPACITY - kief));
        if (added > 0) {
            kief += added;
            kiefBy[Grade.clamp(grade)] += added;
            changed();
        }
        return added;
    }

    /**
     * @return false if a press is already running or there is no kief to
     *         press
     */
    public boolean start(long now, long ticks) {
        // Kief is refused while pressing, so the only way back to an idle press is takeHashGraded.
        if (isPressing() || kief == 0) return false;
        pressing = kief;
        // The grade split is copied before kiefBy is zeroed, so the hash later comes out in the
        // same grades.
        System.arraycopy(kiefBy, 0, pressingBy, 0, kiefBy.length);
        kief = 0;
        Arrays.fill(kiefBy, 0);
        // Any ticks of 0 or less still take one tick, so start always leaves a running press.
        readyAt = now + Math.max(1, ticks);
        startedAt = now;
        changed();
        return true;
    }

    /**
     * @return the hash grams taken out, and empties the press; 0 until
     *         {@link #isDone} is true
     */
    public int takeHash(long now) {
        int n = 0;
        for (int b : takeHashGraded(now)) n += b;
        return n;
    }

    /** The hash grams taken out per grade */
    public int[] takeHashGraded(long now) {
        int[] grams = new int[4];
        // Before the ready tick this returns all zeros and leaves the press untouched; takeHash
        // then sums to 0.
        if (!isPressing() || now < readyAt) return grams;
        System.arraycopy(pressingBy, 0, grams, 0, grams.length);
        pressing = 0;
        Arrays.fill(pressingBy, 0);
        readyAt = NONE;
        changed();
        return grams;
    }

    /** Kief still waiting for a press, in grams */
    public int kief(int grade) {
        return kiefBy[Grade.clamp(grade)];
    }

    /** What the block holds: kief that is loose or still pressing, and hash once the press is done */
    public List<ItemStack> contents(long now) {
        List<ItemStack> out = new ArrayList<>();
        // While running, the pressing stock is reported as kief; only once done does it show as
        // hash, so the held total never doubles.
        boolean done = isPressing() && now >= readyAt;
        for (int g = 0; g <= Grade.TOP; g++) {
            int looseKief = kiefBy[g] + (done ? 0 : pressingBy[g]);
            if (looseKief > 0)
                out.add(Grade.with(new ItemStack(ModItems.KIEF.get(), looseKief), g));
            if (done && pressingBy[g] > 0)
                out.add(Grade.with(new ItemStack(ModItems.HASH.get(), pressingBy[g]), g));
        }
        return out;
    }

    private void changed() {
        setChanged();
        // Only the server updates the block state, and only when PRESSED differs, which avoids a
        // block update on every change.
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        boolean down = isPressing();
        if (state.hasProperty(HashPressBlock.PRESSED)
                && state.getValue(HashPressBlock.PRESSED) != down)
            level.setBlock(worldPosition, state.setValue(HashPressBlock.PRESSED, down), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Kief", kief);
        tag.putInt("Pressing", pressing);
        tag.putIntArray("KiefGrades", kiefBy.clone());
        tag.putIntArray("PressingGrades", pressingBy.clone());
        tag.putLong("ReadyAt", readyAt);
        if (isPressing() && startedAt != NONE) tag.putLong("StartedAt", startedAt);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Saved counts are clamped to 0..CAPACITY before the grade arrays are rebuilt against them
        // by SieveBlockEntity.read.
        kief = Math.max(0, Math.min(CAPACITY, tag.getInt("Kief")));
        pressing = Math.max(0, Math.min(CAPACITY, tag.getInt("Pressing")));
        SieveBlockEntity.read(tag.getIntArray("KiefGrades"), kiefBy, kief);
        SieveBlockEntity.read(tag.getIntArray("PressingGrades"), pressingBy, pressing);
        readyAt = tag.contains("ReadyAt") ? tag.getLong("ReadyAt") : NONE;
        // A ready time with nothing pressing is dropped, so an empty press never loads as running.
        if (pressing == 0) readyAt = NONE;
        // startedAt is kept only for a running press; otherwise it loads as NONE.
        startedAt = isPressing() && tag.contains("StartedAt") ? tag.getLong("StartedAt") : NONE;
    }
}
