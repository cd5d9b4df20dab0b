/*
 * Breeds two stored parent seed stacks using stored bone meal through the AutoMachine slot
 * interface, where slots 0 and 1 are parents A and B and slot 2 is bone meal. accept and
 * acceptAnywhere fill the slots. ready lets a round run only with both parents, enough bone meal
 * and a free output stack. round rolls children with breed before using up one seed of each parent
 * and the round's bone meal. Children go to the core's output, and whatever does not fit is held
 * by the core, which blocks further rounds through ready and idleStatus.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.crop.BreedingRules;
import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.machine.MachineStatus;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Takes two parent seeds and bone meal and breeds them into offspring seeds,
 * one seed from each parent per round.
 */
public class SeedBreederBlockEntity extends BlockEntity implements AutoMachine {

    /**
     * Limit for each parent stack and for stored bone meal alike.
     */
    public static final int CAPACITY = 64;

    private final AutoCore core = new AutoCore(Config.SEED_BREEDER, 5);

    private ItemStack parentA = ItemStack.EMPTY;
    private ItemStack parentB = ItemStack.EMPTY;
    private int boneMeal;

    public SeedBreederBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SEED_BREEDER.get(), pos, state);
    }

    @Override
    public AutoCore core() {
        return core;
    }

    @Override
    public String machineName() {
        return "seed_breeder";
    }

    public ItemStack parent(int side) {
        return side == 0 ? parentA : parentB;
    }

    /** Bone meal currently stored. */
    public int boneMeal() {
        return boneMeal;
    }

    public static int boneMealPerRound() {
        // A negative configured cost counts as zero, so rounds then need no bone meal.
        return Math.max(0, Config.BREEDING_BONE_MEAL.get());
    }

    @Override
    public List<ItemStack> inputGhosts() {
        return List.of(new ItemStack(ModItems.WEED_SEED.get()),
                new ItemStack(ModItems.WEED_SEED.get()), new ItemStack(Items.BONE_MEAL));
    }

    @Override
    public ItemStack shownInput(int slot) {
        if (slot == 0 || slot == 1) return parent(slot).copy();
        // Bone meal is stored as a plain count and shown as a fresh stack of that size, never
        // above CAPACITY.
        if (slot == 2) return boneMeal > 0 ? new ItemStack(Items.BONE_MEAL, boneMeal) : ItemStack.EMPTY;
        return ItemStack.EMPTY;
    }

    @Override
    public int accept(ServerLevel level, int slot, ItemStack stack, boolean simulate) {
        if (slot == 2) {
            if (!stack.is(Items.BONE_MEAL)) return 0;
            // Takes only what fits under CAPACITY: with 60 stored and 10 offered, 4 are taken and
            // 4 is returned.
            int n = Math.max(0, Math.min(stack.getCount(), CAPACITY - boneMeal));
            if (!simulate && n > 0) {
                boneMeal += n;
                setChanged();
            }
            return n;
        }
        if (slot != 0 && slot != 1) return 0;
        if (!stack.is(ModItems.WEED_SEED.get())) return 0;
        ItemStack have = parent(slot);
        // A slot holding a different seed refuses, so each parent slot holds one kind only.
        if (!have.isEmpty() && !ItemStack.isSameItemSameComponents(have, stack)) return 0;
        int n = Math.max(0, Math.min(stack.getCount(), CAPACITY - have.getCount()));
        if (!simulate && n > 0) {
            // An empty slot gets its own copy and a filled one grows in place; in simulate mode
            // only the count is returned and nothing changes.
            if (have.isEmpty()) set(slot, stack.copyWithCount(n));
            else have.grow(n);
            setChanged();
        }
        return n;
    }

    @Override
    public int acceptAnywhere(ServerLevel level, ItemStack stack) {
        // Seeds go in one at a time to whichever parent slot takes them;
        // when both do, the emptier slot gets it.
        if (!stack.is(ModItems.WEED_SEED.get())) return AutoMachine.super.acceptAnywhere(level, stack);
        // Both slots hold the same seed and a different one arrives: merge them
        // into the first slot to free the second.
        if (!parentA.isEmpty() && !parentB.isEmpty()
                && ItemStack.isSameItemSameComponents(parentA, parentB)
                && !ItemStack.isSameItemSameComponents(parentA, stack)
                && parentA.getCount() + parentB.getCount() <= CAPACITY) {
            // With 10 of seed X in A, 5 of X in B and seed Y arriving, A becomes 15 and B empties
            // so Y can go there; this only happens when the combined count fits in CAPACITY.
            parentA.grow(parentB.getCount());
            parentB = ItemStack.EMPTY;
            setChanged();
        }
        int total = 0;
        // Each seed is tested against both slots in simulate mode before one is committed; the
        // count accepted is returned and the given stack is not shrunk.
        while (total < stack.getCount()) {
            ItemStack one = stack.copyWithCount(1);
            boolean a = accept(level, 0, one, true) > 0;
            boolean b = accept(level, 1, one, true) > 0;
            if (!a && !b) break;
            // When both slots take it, B gets the seed only if it holds strictly fewer, so 3 and 3
            // fills A while A at 5 and B at 2 fills B.
            int side = a && b ? (parentB.getCount() < parentA.getCount() ? 1 : 0) : (a ? 0 : 1);
            accept(level, side, one, false);
            total++;
        }
        return total;
    }

    private void set(int side, ItemStack stack) {
        if (side == 0) parentA = stack;
        else parentB = stack;
    }

    @Override
    public boolean ready(ServerLevel level) {
        // A bone meal cost of zero passes even with none stored.
        return !parentA.isEmpty() && !parentB.isEmpty()
                && boneMeal >= boneMealPerRound() && core.freeStacks() > 0;
    }

    @Override
    public void round(ServerLevel level) {
        if (parentA.isEmpty() || parentB.isEmpty()) return;

        // Breeds before shrinking, since a parent with a single seed is empty afterwards.
        List<ItemStack> children = breed(level, parentA, parentB);

        parentA.shrink(1);
        parentB.shrink(1);
        boneMeal = Math.max(0, boneMeal - boneMealPerRound());
        // Children that do not fit into the output are kept by the core as held stacks.
        for (ItemStack child : children) core.hold(core.push(child));
        setChanged();
    }

    /**
     * One round of breeding: rolls the configured number of children from the
     * two parents. Identical children are merged into one stack.
     */
    public static List<ItemStack> breed(ServerLevel level, ItemStack a, ItemStack b) {
        Genes genesA = Genes.of(a);
        Genes genesB = Genes.of(b);
        int strainA = Strain.of(a);
        int strainB = Strain.of(b);

        List<ItemStack> out = new ArrayList<>();
        // At least one child per round, even when configured lower.
        int count = Math.max(1, Config.BREEDING_SEEDS_PER_ROUND.get());
        for (int i = 0; i < count; i++) {
            // Each child rolls its own genes from both parents with the level's random source.
            Genes genes = BreedingRules.breed(genesA, genesB, level.random);
            // The child's strain uses the child's rolled stability, not the parents'.
            int strain = BreedingRules.childStrain(level.registryAccess(), strainA, strainB,
                    genes.stability(), level.random);
            ItemStack child = Genes.with(Strain.with(new ItemStack(ModItems.WEED_SEED.get()), strain), genes);
            boolean merged = false;
            for (ItemStack have : out) {
                // An equal child merges into an existing stack below its max size; otherwise it
                // starts a new stack.
                if (ItemStack.isSameItemSameComponents(have, child)
                        && have.getCount() < have.getMaxStackSize()) {
                    have.grow(1);
                    merged = true;
                    break;
                }
            }
            if (!merged) out.add(child);
        }
        return out;
    }

    @Override
    public MachineStatus idleStatus(ServerLevel level) {
        // Leftovers held by the core or no free stack mean OUTPUT_FULL; WAITING only when all
        // three slots are empty, and any partial fill reports MISSING.
        if (core.freeStacks() <= 0 || !core.held().isEmpty()) return MachineStatus.OUTPUT_FULL;
        if (parentA.isEmpty() && parentB.isEmpty() && boneMeal <= 0) return MachineStatus.WAITING;
        return MachineStatus.MISSING;
    }

    /** Codes for what the breeder still needs before it can run. */
    public List<String> todo() {
        List<String> todo = new ArrayList<>(3);
        boolean hasA = !parentA.isEmpty();
        boolean hasB = !parentB.isEmpty();
        boolean blocked = core.freeStacks() <= 0 || !core.held().isEmpty();
        boolean waiting = !core.output().isEmpty() || !core.held().isEmpty();
        // "seeds" when both parents are missing, "second_seed" when only one is.
        if (!hasA && !hasB) todo.add("seeds");
        else if (!hasA || !hasB) todo.add("second_seed");
        boolean enoughBoneMeal = boneMeal >= boneMealPerRound();
        // Bone meal is only asked for once at least one seed is present.
        if ((hasA || hasB) && !enoughBoneMeal) todo.add("bone_meal");
        boolean couldRun = hasA && hasB && enoughBoneMeal && !blocked;
        // Power is asked for only when nothing else would stop a round.
        if (couldRun && core.needsEnergy() && core.energy() < core.stepCost()) {
            todo.add("power");
        }
        // Output is full, or seeds wait in the output while a parent is missing.
        if (blocked || (waiting && (!hasA || !hasB))) todo.add("take_seeds");
        return todo;
    }

    @Override
    public int extra() {
        // The lowest cross chance of the two parents, or -1 without both.
        if (level != null && !parentA.isEmpty() && !parentB.isEmpty()) {
            return BreedingRules.minCrossChance(level.registryAccess(), Strain.of(parentA),
                    Genes.of(parentA), Strain.of(parentB), Genes.of(parentB));
        }
        return -1;
    }

    @Override
    public List<ItemStack> takeInput(ServerLevel level, int slot, ServerPlayer player) {
        // Removes a whole slot at once; parents come back as a copy and bone meal as a new stack
        // of the stored count.
        ItemStack out = shownInput(slot);
        if (out.isEmpty()) return List.of();
        if (slot == 2) boneMeal = 0;
        else set(slot, ItemStack.EMPTY);
        setChanged();
        return List.of(out);
    }

    @Override
    public List<ItemStack> contents() {
        // Returns copies of the three slots without emptying them.
        List<ItemStack> out = new ArrayList<>();
        for (int slot = 0; slot < 3; slot++) {
            ItemStack there = shownInput(slot);
            if (!there.isEmpty()) out.add(there);
        }
        return out;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Auto", core.save(registries));
        // Empty parents are left out; when loading, the missing key reads as an empty compound,
        // which parses to an empty stack.
        if (!parentA.isEmpty()) tag.put("ParentA", parentA.save(registries));
        if (!parentB.isEmpty()) tag.put("ParentB", parentB.save(registries));
        tag.putInt("BoneMeal", boneMeal);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        core.load(tag.getCompound("Auto"), registries);
        parentA = ItemStack.parseOptional(registries, tag.getCompound("ParentA"));
        parentB = ItemStack.parseOptional(registries, tag.getCompound("ParentB"));
        // Clamped to 0..CAPACITY when loading.
        boneMeal = Math.max(0, Math.min(CAPACITY, tag.getInt("BoneMeal")));
    }
}
