package com.obnerel.streettrade.laundering;

import com.obnerel.streettrade.registry.ModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A laundromat's till: dirty cents deposited here are washed clean at a
 * pace of at most {@code dailyCents} per day.
 */
public class LaundromatBlockEntity extends BlockEntity {

    /** The till holds at most this many days of washing. */
    public static final int TILL_DAYS = 7;
    private static final long DAY = 24000L;

    @Nullable
    private UUID owner;
    /**
     * Dirty cents waiting to be washed, never negative.
     */
    private long till;
    /**
     * Game time washing was last counted from.
     */
    private long since;
    /** Game time the machine was set up; Long.MAX_VALUE until then. */
    private long placedAt = Long.MAX_VALUE;

    public LaundromatBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LAUNDROMAT.get(), pos, state);
    }

    @Nullable
    public UUID owner() { return owner; }

    public void setUp(UUID owner, long now) {
        this.owner = owner;
        this.placedAt = now;
        setChanged();
    }

    public long placedAt() { return placedAt; }

    public long till() { return till; }

    /** Room left in the till for {@code dailyCents} of washing per day. */
    public long room(long dailyCents) {
        // Example: 10000 a day gives a 70000 cap. With 65000 in the till, the room is 5000.
        return Math.max(0, dailyCents * TILL_DAYS - till);
    }

    /**
     * Washes what has come due: the smaller of the till and
     * {@code dailyCents x days since last settled}. Returns the clean cents.
     */
    public long settle(long now, long dailyCents) {
        // An empty till keeps resetting the clock, so idle days build up no capacity.
        if (till <= 0) { since = now; return 0; }
        long elapsed = Math.max(0, now - since);
        // Example: 10000 a day over 12000 ticks gives 5000, floored to whole cents.
        long capacity = (long) Math.floor(dailyCents * (elapsed / (double) DAY));
        long washed = Math.min(till, capacity);
        if (washed > 0) {
            till -= washed;
            // The clock advances only when something is washed, so partial days keep building up
            // until they yield at least a cent.
            since = now;
            setChanged();
        }
        return washed;
    }

    /** Depositing into an empty till starts the clock — no retroactive days. */
    public void fill(long cents, long now) {
        if (cents <= 0) return;
        // Only an empty till restarts the clock. A top-up keeps the time already elapsed.
        if (till <= 0) since = now;
        till += cents;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putLong("Till", till);
        tag.putLong("Since", since);
        tag.putLong("PlacedAt", placedAt);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // A negative stored till is clamped to zero.
        till = Math.max(0, tag.getLong("Till"));
        since = tag.getLong("Since");
        // A missing value reads as never set up, not as game time 0.
        placedAt = tag.contains("PlacedAt") ? tag.getLong("PlacedAt") : Long.MAX_VALUE;
    }
}
