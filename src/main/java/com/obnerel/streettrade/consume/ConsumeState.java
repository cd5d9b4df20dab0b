/*
 * Stores one player's consumption state through INBTSerializable: addiction levels, last-use ticks
 * and the end ticks of effects, looks, comedown and sleep disturbance. The per-group arrays are
 * indexed by Group ordinal and saved in nested compounds keyed by Group.key(). sentFlags and stage
 * are not saved, and loading sets them back to -1. The fields are package-private, so code in the
 * same package can write them directly, bypassing the setters.
 */
package com.obnerel.streettrade.consume;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

import org.jetbrains.annotations.UnknownNullability;

/**
 * Per-player consumption state: the per-group addiction levels, the last-use times,
 * and the end times of the running effects and looks.
 */
public final class ConsumeState implements INBTSerializable<CompoundTag> {

    /**
     * Both arrays have one slot per Group constant, indexed by ordinal.
     */
    final double[] addiction = new double[Group.values().length];
    final long[] lastUse = new long[Group.values().length];

    /**
     * Absolute game ticks at which each effect or look ends.
     */
    long calmexUntil;
    long redEyesUntil, pupilsUntil, noseUntil, sweatUntil, tripUntil;

    /** Tick the running comedown counts from. */
    long comedownAt;
    /** The substance behind the running comedown. */
    String comedownWare = "";
    /** Tick until the sleep disturbance stays. */
    long noSleepUntil;
    /** Earliest next comedown hurt. */
    long nextHurt;
    /** Next tick at which due decay steps are applied. */
    long decayAt;

    /** Flags last sent; -1 until sent (reset on load). */
    int sentFlags = -1;
    /** Last broadcast impairment stage; -1 until sent (reset on load). */
    int stage = -1;

    public double addiction(Group g) {
        return addiction[g.ordinal()];
    }

    public void setAddiction(Group g, double value) {
        // Clamps to the range 0 to 100, so 120 is stored as 100 and -5 as 0.
        addiction[g.ordinal()] = Math.max(0, Math.min(100, value));
    }

    public long lastUse(Group g) {
        return lastUse[g.ordinal()];
    }

    public void setLastUse(Group g, long tick) {
        lastUse[g.ordinal()] = tick;
    }

    public long calmexUntil() {
        return calmexUntil;
    }

    public String comedownWare() {
        return comedownWare;
    }

    public long noSleepUntil() {
        return noSleepUntil;
    }

    public void setDecayAt(long tick) {
        decayAt = tick;
    }

    /** The last broadcast impairment stage, 0 before the first. */
    public int stage() {
        // Maps the unsent marker -1 to 0 for callers.
        return Math.max(0, stage);
    }

    /** The highest addiction level over all groups. */
    public double highest() {
        // Starts at 0, so with no groups, or all groups at zero, the result is 0.
        double max = 0;
        for (double a : addiction) max = Math.max(max, a);
        return max;
    }

    @Override
    public @UnknownNullability CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        CompoundTag add = new CompoundTag();
        CompoundTag last = new CompoundTag();
        for (Group g : Group.values()) {
            // Values are keyed by Group.key(), not by ordinal, so the saved data does not depend
            // on enum order.
            add.putDouble(g.key(), addiction[g.ordinal()]);
            last.putLong(g.key(), lastUse[g.ordinal()]);
        }
        tag.put("Addiction", add);
        tag.put("LastUse", last);
        tag.putLong("CalmexUntil", calmexUntil);
        CompoundTag looks = new CompoundTag();
        looks.putLong("red_eyes", redEyesUntil);
        looks.putLong("pupils", pupilsUntil);
        looks.putLong("nose", noseUntil);
        looks.putLong("sweat", sweatUntil);
        looks.putLong("trip", tripUntil);
        tag.put("Looks", looks);
        tag.putLong("ComedownAt", comedownAt);
        tag.putString("ComedownWare", comedownWare);
        tag.putLong("NoSleepUntil", noSleepUntil);
        tag.putLong("NextHurt", nextHurt);
        tag.putLong("DecayAt", decayAt);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        // A missing compound or key reads back as 0 or an empty string. Older saves and newly
        // added groups therefore load as zero.
        CompoundTag add = tag.getCompound("Addiction");
        CompoundTag last = tag.getCompound("LastUse");
        for (Group g : Group.values()) {
            // Loaded addiction values are not clamped the way setAddiction clamps them.
            addiction[g.ordinal()] = add.getDouble(g.key());
            lastUse[g.ordinal()] = last.getLong(g.key());
        }
        calmexUntil = tag.getLong("CalmexUntil");
        CompoundTag looks = tag.getCompound("Looks");
        redEyesUntil = looks.getLong("red_eyes");
        pupilsUntil = looks.getLong("pupils");
        noseUntil = looks.getLong("nose");
        sweatUntil = looks.getLong("sweat");
        tripUntil = looks.getLong("trip");
        comedownAt = tag.getLong("ComedownAt");
        comedownWare = tag.getString("ComedownWare");
        noSleepUntil = tag.getLong("NoSleepUntil");
        nextHurt = tag.getLong("NextHurt");
        decayAt = tag.getLong("DecayAt");
        // Resetting these markers makes the next check treat flags and stage as never sent, so
        // they are broadcast again after a load.
        sentFlags = -1;
        stage = -1;
    }
}
