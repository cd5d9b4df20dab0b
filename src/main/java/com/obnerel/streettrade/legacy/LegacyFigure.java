package com.obnerel.streettrade.legacy;

import com.obnerel.streettrade.StreetTrade;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * An invisible, gravity-free stand-in for a Street Trade 0.2.0 figure. It keeps the old saved data
 * and, on the server, tries to convert itself into a citizen, retrying periodically until that
 * succeeds.
 */
public final class LegacyFigure extends Entity {

    /** The figure's saved data as read from the world. */
    private CompoundTag saved = new CompoundTag();

    /** Ticks to wait before trying again after a failed conversion. */
    private static final int RETRY_TICKS = 200;

    /**
     * Counts down once per server tick. It starts at zero, so the first tick already tries a
     * conversion; after a failure it waits RETRY_TICKS, e.g. 200 ticks, which is about ten seconds
     * at 20 ticks per second.
     */
    private int waitTicks;

    public LegacyFigure(EntityType<? extends LegacyFigure> type, Level level) {
        super(type, level);
        setInvisible(true);
        setNoGravity(true);
    }

    public CompoundTag saved() {
        return saved;
    }

    @Override
    public void tick() {
        // Only the server converts, and only once the retry wait has run out.
        if (!(level() instanceof ServerLevel level) || isRemoved()) {
            return;
        }
        // The decrement runs before the check, so after a reset to 200 the next attempt happens on
        // the 200th following tick.
        if (--waitTicks > 0) {
            return;
        }
        // A failing conversion is logged and retried later instead of breaking the tick.
        boolean done;
        try {
            done = LegacyFigures.convert(level, this);
        } catch (RuntimeException x) {
            StreetTrade.LOGGER.error(
                    "Street Trade 0.2.0 figure {} could not be converted, trying again", getUUID(), x);
            done = false;
        }
        // A converted figure is discarded, so its saved data is never written again and the
        // conversion cannot repeat.
        if (done) {
            discard();
        } else {
            waitTicks = RETRY_TICKS;
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A copy is kept, so later changes to the passed tag do not reach the retained data.
        saved = tag.copy();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Write the old data back so nothing is lost before conversion; keys already written win.
        for (String key : saved.getAllKeys()) {
            // Base entity fields such as UUID and position come from the current state; only keys
            // the entity did not write itself are restored from the old data.
            if (!tag.contains(key)) {
                tag.put(key, saved.get(key).copy());
            }
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }
}
