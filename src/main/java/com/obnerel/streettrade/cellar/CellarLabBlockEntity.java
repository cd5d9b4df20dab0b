package com.obnerel.streettrade.cellar;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.multiblock.BuildPlan;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.police.VillageHeat;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.recipe.ProcessingRecipe;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.trade.DailyLimits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * The cellar lab multiblock. Tiers 1-3, bought with dirty dollars, turn loaded crates into product at a
 * metered daily rate ({@link #settle}), adding heat to the owner and the nearest village.
 */
public class CellarLabBlockEntity extends BlockEntity implements BuildPlan.Source {
    /** Two layers of two rows: casing (K), vats (V), with the controller at C. */
    public static final Structure STRUCTURE = new Structure(new String[][] {
            { "KCK",
              "VVV" },
            { "KKK",
              "KKK" },
    }, Map.of(
            'K', s -> s.is(ModBlocks.CELLAR_LAB_CASING.get()),
            'V', s -> s.is(ModBlocks.CELLAR_LAB_VAT.get())));

    /** The highest tier a lab can reach. */
    public static final int TOP_TIER = 3;

    /** Settling is skipped until at least this many ticks have passed. */
    private static final long SETTLE_TICKS = 20;
    private static final int VILLAGE_RANGE = 96;

    private @Nullable UUID owner;
    private int tier;
    /** The chosen processing recipe (a {@code streettrade:processing} recipe id), or null to default. */
    private @Nullable ResourceLocation recipeId;

    // The recipe ids the old numeric Mode index stood for - read from old tags and still written
    // alongside the id.
    public static final List<ResourceLocation> LEGACY_MODES = List.of(
            ResourceLocation.fromNamespaceAndPath("streettrade", "processing/cellar_lab_cocaine"),
            ResourceLocation.fromNamespaceAndPath("streettrade", "processing/cellar_lab_crystal"));

    private int coca;
    private int precursor;
    private int reagent;
    private ItemStack output = ItemStack.EMPTY;
    private double carry;
    private long since = -1;
    private boolean formed;
    @Nullable
    private BuildPlan plan;

    public CellarLabBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CELLAR_LAB.get(), pos, state);
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /** An unowned lab accepts anyone; otherwise only its owner. */
    public boolean ownedBy(UUID player) {
        // A null owner means the lab is unclaimed, and any player passes.
        return owner == null || owner.equals(player);
    }

    public int tier() {
        return tier;
    }

    /** Sets the tier (clamped to 0-3) after settling, and records it in CellarLabs for the owner. */
    public void setTier(ServerLevel level, int tier) {
        // Settling first means the time before the change is produced at the old tier's rate.
        settle(level, level.getGameTime());
        // Out-of-range tiers are clamped, so 5 becomes 3 and -1 becomes 0.
        this.tier = Math.max(0, Math.min(TOP_TIER, tier));
        // The tier is only recorded in CellarLabs when there is an owner to record it under.
        if (owner != null) CellarLabs.get(level).set(level, worldPosition, owner, this.tier);
        setChanged();
    }

    /** What the next upgrade costs in dirty dollars, or -1 for a lab already maxed. */
    public static long nextTierDollars(int tier) {
        return switch (tier) {
            case 0 -> Config.CELLAR_TIER_1_DOLLARS.get();
            case 1 -> Config.CELLAR_TIER_2_DOLLARS.get();
            case 2 -> Config.CELLAR_TIER_3_DOLLARS.get();
            default -> -1;
        };
    }

    /** A tier's output per day - what the meter fills against (tier 0 makes nothing). */
    public static double kilosPerDay(int tier) {
        return switch (tier) {
            case 1 -> Config.CELLAR_KILOS_1.get();
            case 2 -> Config.CELLAR_KILOS_2.get();
            case 3 -> Config.CELLAR_KILOS_3.get();
            default -> 0;
        };
    }

    /** Mode 0 is graded by {@code tier - 1}; any other mode is grade 0. */
    public static int gradeFor(int tier, int mode) {
        // Tier 1 gives grade 0, tier 2 grade 1 and tier 3 grade 2, subject to Grade.clamp.
        return mode == 0 ? Grade.clamp(Math.max(0, tier - 1)) : 0;
    }

    /** Coke kilos are graded by {@code tier}; every other result is grade 0. */
    public static int gradeFor(int tier, Item result) {
        // The result item is compared by identity with the registered coke_kilo item.
        return result == ModItems.PACKS.get("coke_kilo").get() ? gradeFor(tier, 0) : 0;
    }

    /** The processing recipes this device runs. */
    private static List<RecipeHolder<ProcessingRecipe>> holders(@Nullable Level level) {
        return Processing.all(level).stream()
                .filter(h -> Processing.CELLAR_LAB.equals(h.value().device()))
                .toList();
    }

    public @Nullable ResourceLocation recipeId() {
        return recipeId;
    }

    /** Points the lab at a recipe by id. */
    public void setRecipeId(@Nullable ResourceLocation id) {
        recipeId = id;
        setChanged();
    }

    /** The index of the chosen recipe among this device's recipes, or 0 if it isn't found. */
    public int mode(@Nullable Level level) {
        List<RecipeHolder<ProcessingRecipe>> all = holders(level);
        for (int i = 0; i < all.size(); i++) if (all.get(i).id().equals(recipeId)) return i;
        return 0;
    }

    /** Steps to the next recipe this lab can run (wrapping). */
    public void cycleMode(ServerLevel level) {
        settle(level, level.getGameTime());
        List<RecipeHolder<ProcessingRecipe>> all = holders(level);
        // mode() falls back to 0 for an unknown id, so an unset or stale choice steps to index 1.
        // With two recipes, index 1 wraps back to 0.
        if (!all.isEmpty()) recipeId = all.get((mode(level) + 1) % all.size()).id();
        setChanged();
    }

    /** What's missing from the structure, or null if it's whole. */
    public @Nullable Structure.Problem problem(Level level) {
        return STRUCTURE.firstProblem(level, worldPosition,
                getBlockState().getValue(HorizontalDirectionalBlock.FACING));
    }

    /** Re-checks the build from the world, updating the FORMED block state when it changed. */
    public boolean checkStructure(Level level) {
        boolean now = problem(level) == null;
        BlockState state = getBlockState();
        if (state.hasProperty(CellarLabBlock.FORMED) && state.getValue(CellarLabBlock.FORMED) != now)
            level.setBlock(worldPosition, state.setValue(CellarLabBlock.FORMED, now), Block.UPDATE_ALL);
        formed = now;
        return now;
    }

    public boolean formed() {
        return formed;
    }

    /** The build plan for this position and facing: vats at 'V', casing elsewhere; cached until either changes. */
    @Override
    public BuildPlan buildPlan() {
        Direction front = getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        if (plan == null || !plan.matches(worldPosition, front))
            plan = STRUCTURE.plan(worldPosition, front,
                    part -> part == 'V' ? ModBlocks.CELLAR_LAB_VAT.get() : ModBlocks.CELLAR_LAB_CASING.get());
        return plan;
    }

    /** Read from the block state's FORMED, which the client has too; the formed field is never sent. */
    @Override
    public boolean standing() {
        return getBlockState().hasProperty(CellarLabBlock.FORMED) && getBlockState().getValue(CellarLabBlock.FORMED);
    }

    /** Whether a lab whose controller sits at {@code controller} lies below the surface with at least
     * {@link Config#CELLAR_UNDERGROUND_COVER} solid blocks above its controller column. */
    public static boolean underground(Level level, BlockPos controller, Direction front) {
        // Any top-level cell at or above the surface height means the lab isn't buried.
        int top = STRUCTURE.height() - 1;
        for (int row = 0; row < STRUCTURE.depth(); row++) {
            for (int col = 0; col < STRUCTURE.width(); col++) {
                if (STRUCTURE.at(top, row, col) == ' ') continue;
                BlockPos above = STRUCTURE.position(controller, front, top, row, col).above();
                // The lab counts as exposed if the block above any top-layer cell is at or above
                // the motion-blocking surface.
                if (above.getY() >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, above.getX(), above.getZ()))
                    return false;
            }
        }
        // Then count the solid cover above the controller's column.
        BlockPos roof = STRUCTURE.position(controller, front, top,
                STRUCTURE.controllerRow(), STRUCTURE.controllerColumn()).above();
        return cover(level, roof) >= Config.CELLAR_UNDERGROUND_COVER.get();
    }

    /** Counts solid blocks from {@code from} up to the surface, stopping once the required cover is reached. */
    private static int cover(Level level, BlockPos from) {
        int need = Config.CELLAR_UNDERGROUND_COVER.get();
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, from.getX(), from.getZ());
        int n = 0;
        BlockPos.MutableBlockPos pos = from.mutable();
        // Counting stops at the required cover, so the result never exceeds it. Blocks that don't
        // render solid are passed over without counting.
        while (pos.getY() < surface && n < need) {
            if (level.getBlockState(pos).isSolidRender(level, pos)) n++;
            pos.move(Direction.UP);
        }
        return n;
    }

    public boolean underground(Level level) {
        return underground(level,
                worldPosition, getBlockState().getValue(HorizontalDirectionalBlock.FACING));
    }

    public int coca() {
        return coca;
    }

    public int precursor() {
        return precursor;
    }

    public int reagent() {
        return reagent;
    }

    /** Loads crates into the vat, filling up to the input cap. Returns how many were taken. */
    public int insert(ServerLevel level, ItemStack stack) {
        int cap = Config.CELLAR_INPUT_CAPACITY.get();
        // Settling before adding means the new crates don't count for time that passed before they
        // were loaded.
        settle(level, level.getGameTime());
        int n;
        if (stack.is(ModItems.COCA_CRATE.get())) {
            // n is negative when the stored count is already over the cap, for example after the
            // cap was lowered. Nothing is then taken and 0 is returned.
            n = Math.min(stack.getCount(), cap - coca);
            coca += Math.max(0, n);
        } else if (stack.is(ModItems.PRECURSOR_CRATE.get())) {
            n = Math.min(stack.getCount(), cap - precursor);
            precursor += Math.max(0, n);
        } else if (stack.is(ModItems.REAGENT_CRATE.get())) {
            n = Math.min(stack.getCount(), cap - reagent);
            reagent += Math.max(0, n);
        } else return 0;
        setChanged();
        return Math.max(0, n);
    }

    /** Takes all crates of one kind back out (kind 0 = coca, 1 = precursor, 2 = reagent). */
    public ItemStack takeCrates(ServerLevel level, int kind) {
        // The lab settles first so production up to now draws on the crates before they are
        // removed.
        settle(level, level.getGameTime());
        ItemStack out = switch (kind) {
            case 0 -> { ItemStack s = new ItemStack(ModItems.COCA_CRATE.get(), coca);  coca = 0;  yield s; }
            case 1 -> { ItemStack s = new ItemStack(ModItems.PRECURSOR_CRATE.get(), precursor);
                precursor = 0; yield s; }
            case 2 -> { ItemStack s = new ItemStack(ModItems.REAGENT_CRATE.get(), reagent);
                reagent = 0; yield s; }
            default -> ItemStack.EMPTY;
        };
        setChanged();
        return out;
    }

    public ItemStack output() {
        return output;
    }

    /** Takes the finished output made so far, clearing the slot. */
    public ItemStack takeOutput(ServerLevel level) {
        settle(level, level.getGameTime());
        ItemStack out = output;
        output = ItemStack.EMPTY;
        setChanged();
        return out;
    }

    /** Takes up to {@code amount} of the finished output made so far, leaving the rest. */
    public ItemStack takeOutput(ServerLevel level, int amount) {
        settle(level, level.getGameTime());
        ItemStack out = output.split(amount);
        setChanged();
        return out;
    }

    /**
     * The recipe this lab is running: the chosen one if it's among this device's recipes; otherwise the
     * first of them, which is stored as the choice on the server when none was set.
     */
    public @Nullable ProcessingRecipe recipe(@Nullable Level level) {
        List<RecipeHolder<ProcessingRecipe>> all = holders(level);
        if (all.isEmpty()) return null;
        for (RecipeHolder<ProcessingRecipe> h : all) if (h.id().equals(recipeId)) return h.value();
        RecipeHolder<ProcessingRecipe> first = all.get(0);
        // Only the server stores the default choice. The client just reports the first recipe
        // without changing state.
        if (recipeId == null && level != null && !level.isClientSide) {
            recipeId = first.id();
            setChanged();
        }
        return first.value();
    }

    /** The loaded crate counts by item. */
    private Map<Item, Integer> have() {
        Map<Item, Integer> have = new HashMap<>();
        have.put(ModItems.COCA_CRATE.get(), coca);
        have.put(ModItems.PRECURSOR_CRATE.get(), precursor);
        have.put(ModItems.REAGENT_CRATE.get(), reagent);
        return have;
    }

    /** How many whole units the inputs and remaining output room allow now - zero while the output
     * slot holds a different item or grade. */
    public int possible(@Nullable Level level) {
        ProcessingRecipe recipe = recipe(level);
        if (recipe == null || recipe.results().isEmpty()) return 0;
        int units = recipe.units(have());
        ProcessingRecipe.Out out = recipe.results().get(0);
        int perUnit = Math.max(1, out.count());
        // The output slot holds one item at one grade. A differing item or grade blocks production
        // until the output is taken.
        if (!output.isEmpty() && (!output.is(out.item())
                || Grade.of(output) != gradeFor(tier, out.item()))) return 0;
        int room = Config.CELLAR_OUTPUT_CAPACITY.get() - output.getCount();
        // For example, with a cap of 64, 60 already in the slot and 2 per unit, room allows 2
        // units.
        return Math.max(0, Math.min(units, room / perUnit));
    }

    /** Whether it's formed, tiered and able to produce right now. */
    public boolean running(Level level) {
        return formed && tier > 0 && possible(level) > 0;
    }

    /** Catches up the production since the last settle. */
    public void settle(ServerLevel level, long now) {
        // A first settle (since still -1) or a clock that went backwards only sets the baseline
        // and produces nothing for that span.
        if (since < 0 || now < since) { since = now; setChanged(); return; }
        long elapsed = now - since;
        // Returning here leaves since untouched, so short gaps add up until 20 ticks have passed
        // and are then settled together.
        if (elapsed < SETTLE_TICKS) return;
        long from = since;
        since = now;
        // An idle lab drops its partial kilo, so time spent unformed, untiered, unloaded or full
        // never counts toward later output.
        if (!running(level)) { carry = 0; checkStructure(level); setChanged(); return; }

        // The gain is prorated by day length. For example, 10 kilos per day over 1200 ticks of a
        // 24000-tick day gives 0.5.
        double gain = kilosPerDay(tier) * elapsed / CalendarBridge.dayTicks();
        if (owner != null) {
            // The daily limit is measured against the owner's best lab tier.
            double best = kilosPerDay(Math.max(tier, CellarLabs.get(level).best(owner)));
            // The gain handed in may be cut by the owner's daily allowance, which is sized from
            // the rate of the owner's best lab, not this one.
            gain = DailyLimits.get(level).labTake(owner, gain, best, from, now, CalendarBridge.dayTicks());
        }
        carry += gain;
        // Only whole units are made. Any fraction stays in carry, and the unit count is capped by
        // what inputs and output room allow.
        int units = (int) Math.min(possible(level), Math.floor(carry));
        if (units > 0) { make(level, units); carry -= units; }
        // When nothing more can be made, the leftover fraction is dropped so no backlog builds up
        // while the lab is blocked.
        if (possible(level) <= 0) carry = 0;
        checkStructure(level);
        setChanged();
    }

    /**
     * Makes {@code units} units: draws down the inputs, adds the result to the output and charges heat.
     */
    private void make(ServerLevel level, int units) {
        ProcessingRecipe recipe = recipe(level);
        if (recipe == null) return;
        Map<Item, Integer> used = recipe.uses(units);
        coca -= used.getOrDefault(ModItems.COCA_CRATE.get(), 0);
        precursor -= used.getOrDefault(ModItems.PRECURSOR_CRATE.get(), 0);
        reagent -= used.getOrDefault(ModItems.REAGENT_CRATE.get(), 0);
        // Counts are clamped in case a recipe's usage exceeds what is stored, so they never go
        // negative.
        coca = Math.max(0, coca);
        precursor = Math.max(0, precursor);
        reagent = Math.max(0, reagent);
        ProcessingRecipe.Out out = recipe.results().get(0);
        int made = units * Math.max(1, out.count());
        // The grade is stamped only on a fresh stack. possible() has already ensured an existing
        // stack matches.
        if (output.isEmpty()) output = Grade.with(new ItemStack(out.item(), made), gradeFor(tier, out.item()));
        else output.grow(made);
        heat(level, made);
    }

    /** The heat a lab at {@code controller} gives off for {@code kilos} kilos, scaled by the underground
     * or surface percentage. */
    public static double heatFor(
            Level level, BlockPos controller, Direction front, int kilos) {
        int percent = underground(level, controller, front)
                ? Config.CELLAR_UNDERGROUND_HEAT.get()
                : Config.CELLAR_SURFACE_HEAT.get();
        // For example, 2 heat per kilo times 5 kilos at 50 percent gives 5.0. The division is done
        // in double.
        return Config.CELLAR_HEAT_PER_KILO.get() * kilos * percent / 100;
    }

    /** Adds the heat {@link #heatFor} gives to the owner and to the nearest village meeting point in range. */
    private void heat(ServerLevel level, int kilos) {
        double heat = heatFor(level, worldPosition,
                getBlockState().getValue(HorizontalDirectionalBlock.FACING), kilos);
        // Zero or negative heat touches neither the owner nor any village.
        if (heat <= 0) return;
        if (owner != null) DailyLimits.get(level).addHeat(owner, heat, level.getGameTime());
        Optional<BlockPos> village = level.getPoiManager()
                .findClosest(h -> h.is(PoiTypes.MEETING), worldPosition, VILLAGE_RANGE, PoiManager.Occupancy.ANY);
        village.ifPresent(home -> VillageHeat.get(level).add(level, home, heat));
    }

    /** Game ticks until the next whole kilo; 0 when nothing's coming at all. */
    public long ticksToNext(Level level) {
        double rate = kilosPerDay(tier);
        if (!running(level) || rate <= 0) return 0;
        // For example, with a carry of 0.25, a 24000-tick day and 10 kilos per day, ceil(0.75 ×
        // 2400) = 1800 ticks.
        return (long) Math.ceil(Math.max(0, 1 - carry) * CalendarBridge.dayTicks() / rate);
    }

    /** Fraction of the next kilo that's built up. */
    public double carry() {
        return carry;
    }

    /** The vat's crates and output as stacks, split to their max stack size. */
    public List<ItemStack> contents() {
        List<ItemStack> all = new ArrayList<>();
        for (ItemStack stack : List.of(
                new ItemStack(ModItems.COCA_CRATE.get(), coca),
                new ItemStack(ModItems.PRECURSOR_CRATE.get(), precursor),
                new ItemStack(ModItems.REAGENT_CRATE.get(), reagent), output.copy())) {
            while (!stack.isEmpty()) all.add(stack.split(stack.getMaxStackSize()));
        }
        return all;
    }

    /** Empties the vat entirely. */
    public void clear() {
        coca = 0;
        precursor = 0;
        reagent = 0;
        output = ItemStack.EMPTY;
        setChanged();
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Only tiered labs carry data onto the dropped item. A tier-0 lab drops plain.
        if (tier > 0) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Tier", tier);
            putRecipe(tag);
            BlockEntity.addEntityType(tag, getType());
            components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        }
    }

    private void putRecipe(CompoundTag tag) {
        if (recipeId != null) {
            tag.putString("Recipe", recipeId.toString());
            // Also write the legacy Mode index for ids that have one.
            int legacy = LEGACY_MODES.indexOf(recipeId);
            // The numeric Mode is written next to the id so that readers of old tags still find a
            // recipe.
            if (legacy >= 0) tag.putInt("Mode", legacy);
        }
    }

    /** The recipe id a lab's NBT points at - or, for tags from before recipes were picked by id, the
     * recipe its old {@code Mode} index meant. */
    static @Nullable ResourceLocation readRecipe(CompoundTag tag) {
        if (tag.contains("Recipe")) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("Recipe"));
            // An unparsable Recipe string falls through to the legacy Mode, if one is present.
            if (id != null) return id;
        }
        if (tag.contains("Mode"))
            return LEGACY_MODES.get(Math.max(0, Math.min(LEGACY_MODES.size() - 1, tag.getInt("Mode"))));
        return null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putInt("Tier", tier);
        putRecipe(tag);
        tag.putInt("Coca", coca);
        tag.putInt("Precursor", precursor);
        tag.putInt("Reagent", reagent);
        if (!output.isEmpty()) tag.put("Output", output.save(registries));
        tag.putDouble("Carry", carry);
        tag.putLong("Since", since);
        tag.putBoolean("Formed", formed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // Stored values are clamped on load as in setTier, and counts never load negative.
        tier = Math.max(0, Math.min(TOP_TIER, tag.getInt("Tier")));
        recipeId = readRecipe(tag);
        coca = Math.max(0, tag.getInt("Coca"));
        precursor = Math.max(0, tag.getInt("Precursor"));
        reagent = Math.max(0, tag.getInt("Reagent"));
        output = tag.contains("Output")
                ? ItemStack.parseOptional(registries, tag.getCompound("Output")) : ItemStack.EMPTY;
        // A negative stored carry is raised to 0.
        carry = Math.max(0, tag.getDouble("Carry"));
        // A tag without Since loads as -1, so the first settle after loading only sets the
        // baseline.
        since = tag.contains("Since") ? tag.getLong("Since") : -1;
        formed = tag.getBoolean("Formed");
    }
}
