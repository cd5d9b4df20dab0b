/*
 * Adds ownership, an energy buffer, a timed work round and a bounded output rack to an automated
 * machine, which keeps its own inputs and calls in here. The caller first gates each 10-tick step
 * on its own readiness; step() then charges energy, advances the work counter and signals a
 * finished round. The machine then deposits products through push() or pushGraded(), and anything
 * that does not fit is parked with hold(). flushHeld() moves parked products back into the rack as
 * room opens, and save()/load() persist owner, energy, work, rack and overflow together.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.quality.Grade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The reusable half of every automated machine: ownership, the energy buffer, the
 * timed round, and a bulk output rack (up to 9 stacks). Type-specific machines
 * keep their own inputs, then delegate to this. Products that don't fit the rack
 * are held here until room opens.
 */
public final class AutoCore {

    /** Ticks per machine step: the machine loop runs every 10 ticks. */
    public static final int STEP = 10;
    /** Output rack width in stacks. */
    public static final int OUTPUT_STACKS = 9;
    /** Field budget for machine screens. */
    public static final int SCREEN_FIELDS = 8;

    /**
     * Energy and round settings are read through this on every call rather than copied, so later
     * config changes take effect on the next step.
     */
    private final Config.Auto config;
    /**
     * Fixed at construction and always between 1 and OUTPUT_STACKS; push() and load() use it to
     * decide when the rack is full.
     */
    private final int outputStacks;
    /**
     * Overflow that found no rack room; it has no size limit and is saved under its own "Held" key
     * only when non-empty.
     */
    private final List<ItemStack> held = new ArrayList<>();
    @Nullable private UUID owner;
    private int energy;
    /** Hysteresis on the displayed energy: it rises at once, but a drop only
     *  shows once the previous value has been held for this many ticks. */
    private static final int SHOWN_HOLD_TICKS = 40;
    /**
     * Together with shownAt, this is display-only hysteresis state; neither value is saved, so
     * after a load the next shownEnergy call adopts the live energy.
     */
    private int shownEnergy;
    private long shownAt;
    /**
     * Ticks accumulated toward the current round; step() leaves it untouched while idle or
     * unpowered, so a paused round resumes where it stopped.
     */
    private int work;
    private State state = State.IDLE;
    /**
     * push() and load() never grow this past outputStacks; push() adds only non-empty stacks, and
     * extract() removes stacks it empties.
     */
    private final List<ItemStack> output = new ArrayList<>();

    public enum State { IDLE, WORKING, NO_POWER }

    public AutoCore(Config.Auto config) {
        this(config, OUTPUT_STACKS);
    }

    /** Narrower racks for machines whose screen already carries other fields. */
    public AutoCore(Config.Auto config, int outputStacks) {
        this.config = config;
        // For example, a request of 5 keeps 5, 0 becomes 1, and 12 becomes 9.
        this.outputStacks = Math.max(1, Math.min(OUTPUT_STACKS, outputStacks));
    }

    /* ---- ownership (null = unclaimed) ---- */

    @Nullable public UUID owner() { return owner; }

    public void setOwner(@Nullable UUID owner) { this.owner = owner; }

    /** Open to anyone while unclaimed. */
    public boolean ownedBy(UUID player) { return owner == null || owner.equals(player); }

    /* ---- energy ---- */

    /** Whether rounds cost energy. */
    public boolean needsEnergy() { return config.requireEnergy().get(); }

    public int energy() { return energy; }

    /** The energy figure worth rendering: follows rises at once, but holds a
     *  shown value for SHOWN_HOLD_TICKS before showing a drop. */
    public int shownEnergy(long now) {
        // The shown value is replaced on a rise, after the hold has expired, or when the clock
        // reads earlier than the last update; for example, a drop from 500 to 300 at tick 100 with
        // shownAt 80 still shows 500 until tick 120.
        if (energy >= shownEnergy || now - shownAt >= SHOWN_HOLD_TICKS || now < shownAt) {
            shownEnergy = energy;
            shownAt = now;
        }
        return shownEnergy;
    }

    public int energyCapacity() { return config.energyCapacity().get(); }

    /** Tops the buffer up; returns FE accepted (no overfill). */
    public int receiveEnergy(int max, boolean simulate) {
        // Only the free space is accepted and a negative max gives 0; for example, capacity 1000,
        // energy 950 and max 100 accept 50.
        int take = Math.max(0, Math.min(max, energyCapacity() - energy));
        if (!simulate) energy += take;
        return take;
    }

    /** FE debited per 10-tick step (ceil of the per-second cost over one step). */
    public int stepCost() {
        // Converts a per-second cost to one 10-tick step, which is half a second; for example, 15
        // FE/s becomes ceil(7.5) = 8 FE per step.
        return needsEnergy() ? (int) Math.ceil(config.energyPerSecond().get() * STEP / 20.0) : 0;
    }

    /* ---- the round ---- */

    /** Round length in ticks from the config knob; 20 when unset. */
    public int configTicks() {
        return config.workTicks() == null ? 20 : config.workTicks().get();
    }

    public int work() { return work; }

    public State state() { return state; }

    /**
     * One 10-tick machine step. {@code ready} is the per-type gate — inputs,
     * the output stack's space, anything else. Returns true exactly once per
     * completed round.
     */
    public boolean step(boolean ready, int roundTicks) {
        // A closed gate charges nothing and keeps work, so the next ready step continues the same
        // round.
        if (!ready) {
            state = State.IDLE;
            return false;
        }
        int cost = stepCost();
        // If the buffer cannot pay a full step, nothing is debited and no progress is made.
        if (energy < cost) {
            state = State.NO_POWER;
            return false;
        }
        energy -= cost;
        state = State.WORKING;
        work += STEP;
        // Rounds shorter than one step still take a step; for example, roundTicks 25 completes on
        // the third step, when work reaches 30, and work then restarts from 0 rather than carrying
        // the extra 5.
        int total = Math.max(STEP, roundTicks);
        if (work >= total) {
            work = 0;
            return true;
        }
        return false;
    }

    /** Round completion in permille, for the progress arrow. */
    public int progress(int roundTicks) {
        // The long arithmetic avoids overflow and the result is capped at 1000; for example, work
        // 30 of 60 gives 500, and a roundTicks of 0 is treated as 1.
        return (int) Math.min(1000L, (long) work * 1000L / Math.max(1, roundTicks));
    }

    /* ---- output rack ---- */

    /** The live rack — callers merge into these stacks (grade checks, room math). */
    public List<ItemStack> output() { return output; }

    public int outputStacks() { return outputStacks; }

    /** Stacks still unopened in the rack; 0 means push() can open no new stack. */
    public int freeStacks() { return Math.max(0, outputStacks - output.size()); }

    /** Parks a product that couldn't collect this round; drains as room opens. */
    public void hold(ItemStack rest) { if (!rest.isEmpty()) held.add(rest.copy()); }

    /** Held overflow still waiting for rack room. */
    public List<ItemStack> held() { return held; }

    /** Moves held products into the rack as room opens. True once none remain. */
    public boolean flushHeld() {
        for (int i = 0; i < held.size(); ) {
            // The index advances only when a remainder stays behind, because removing a fully
            // placed entry shifts the next one into the same index.
            ItemStack rest = push(held.get(i));
            if (rest.isEmpty())
                held.remove(i);
            else {
                held.set(i, rest);
                i++;
            }
        }
        return held.isEmpty();
    }

    /** Merges a product into the rack (topping up open stacks first); returns the remainder. */
    public ItemStack push(ItemStack stack) {
        // Works on a copy, so the caller's stack is never changed and the returned remainder is a
        // separate stack.
        ItemStack rest = stack.copy();
        for (ItemStack there : output) {
            if (rest.isEmpty()) break;
            if (ItemStack.isSameItemSameComponents(there, rest)) {
                // Room left in a matching stack; a full stack gives 0 and is skipped.
                int n = Math.min(rest.getCount(), there.getMaxStackSize() - there.getCount());
                if (n > 0) {
                    there.grow(n);
                    rest.shrink(n);
                }
            }
        }
        // New stacks are opened only after every matching stack has been topped up, each one
        // capped at the item's max stack size, until the rack width is reached.
        while (!rest.isEmpty() && output.size() < outputStacks) {
            int n = Math.min(rest.getCount(), rest.getMaxStackSize());
            output.add(rest.copyWithCount(n));
            rest.shrink(n);
        }
        return rest;
    }

    /**
     * Grade-stacking bulk deposit: {@code byGrade[g]} items graded {@code g}
     * merge into the rack stacks that hold the same item and components — topping
     * them up before opening fresh ones. Returns the per-grade remainders (empty
     * when all fit).
     */
    public List<ItemStack> pushGraded(Item item, int[] byGrade) {
        List<ItemStack> rest = new ArrayList<>();
        for (int g = 0; g < byGrade.length; g++) {
            if (byGrade[g] <= 0) continue;
            // Each grade gets its own graded stack, so stacks merge only with rack stacks of the
            // same grade; grades with a count of 0 or less are skipped.
            ItemStack left = push(Grade.with(
                    new ItemStack(item, byGrade[g]), g));
            if (!left.isEmpty()) rest.add(left);
        }
        return rest;
    }

    public ItemStack outputStack(int index) {
        return index >= 0 && index < output.size() ? output.get(index) : ItemStack.EMPTY;
    }

    /** Pulls up to {@code amount} from one rack stack; an emptied stack leaves the rack. */
    public ItemStack extract(int index, int amount, boolean simulate) {
        ItemStack there = outputStack(index);
        if (there.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        int n = Math.min(amount, there.getCount());
        ItemStack out = there.copyWithCount(n);
        if (!simulate) {
            there.shrink(n);
            // Removing an emptied stack shifts every later rack index down by one.
            if (there.isEmpty()) output.remove(index);
        }
        return out;
    }

    /** Clears and returns everything in the rack and in held overflow. */
    public List<ItemStack> takeAll() {
        // The returned list holds the rack's own stack objects, not copies, and both lists are
        // then emptied, so the caller takes ownership of them.
        List<ItemStack> out = new ArrayList<>(output);
        out.addAll(held);
        output.clear();
        held.clear();
        return out;
    }

    /* ---- persistence ---- */

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putInt("Energy", energy);
        tag.putInt("Work", work);
        ListTag list = new ListTag();
        // Empty stacks are skipped; the "Held" list is written only when overflow exists.
        for (ItemStack stack : output) if (!stack.isEmpty()) list.add(stack.save(registries));
        tag.put("Output", list);
        if (!held.isEmpty()) {
            ListTag keep = new ListTag();
            for (ItemStack stack : held) keep.add(stack.save(registries));
            tag.put("Held", keep);
        }
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing owner key clears any previous owner, so loading an unclaimed machine leaves it
        // open to everyone.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // Negative stored values are clamped to 0; energy above the current capacity is kept as
        // stored.
        energy = Math.max(0, tag.getInt("Energy"));
        work = Math.max(0, tag.getInt("Work"));
        output.clear();
        ListTag list = tag.getList("Output", Tag.TAG_COMPOUND);
        held.clear();
        // Stacks beyond the rack width go to held overflow.
        for (int i = 0; i < list.size(); i++) {
            // Stacks that fail to parse or are empty are dropped; once the rack is full at the
            // current width, the rest go to held, ahead of any stored held entries.
            ItemStack.parse(registries, list.getCompound(i))
                    .filter(s -> !s.isEmpty())
                    .ifPresent(s -> (output.size() < outputStacks ? output : held).add(s));
        }
        ListTag keep = tag.getList("Held", Tag.TAG_COMPOUND);
        for (int i = 0; i < keep.size(); i++)
            ItemStack.parse(registries, keep.getCompound(i)).filter(s -> !s.isEmpty()).ifPresent(held::add);
    }
}
