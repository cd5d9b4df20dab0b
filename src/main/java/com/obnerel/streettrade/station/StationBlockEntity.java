/*
 * Holds a processing station's stock of inputs, counted per item and split into per-grade and
 * per-cut rows, and runs one batch at a time: load, start, wait, collect. choose picks the first
 * recipe from the device's list that can run a unit and plan scales it; start then drains those
 * inputs grade by grade into consumed and stamps the outputs into result. readyAt alone marks the
 * station busy: start sets it, and collect or draining the last result slot clears it. Every
 * change goes through changed, which keeps the busy blockstate and comparators in step, and the
 * whole state round-trips through NBT with counts clamped on load.
 */
package com.obnerel.streettrade.station;

import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.recipe.ProcessingRecipe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The station's fill/process/collect state machine. It batches by whatever
 * {@link Processing} recipes this block's device ({@link #device()}) runs; the player
 * interacts through {@link StationBlock}, and each concrete station picks its device.
 */
public abstract class StationBlockEntity extends BlockEntity {
    /** Sentinel {@link #readyAt} value: not busy. */
    private static final long NONE = -1;

    /** The device whose recipes this station runs. */
    protected abstract ResourceLocation device();

    /** A planned batch: the inputs it uses and the outputs it gives. */
    public record Batch(Map<Item, Integer> uses, List<ItemStack> gives) {}

    /** Held inputs (item -> count). */
    private final Map<Item, Integer> loaded = new LinkedHashMap<>();
    /** Per-grade breakdown of {@link #loaded} (item -> counts by grade, indices 0..3);
     *  the counts sum to the loaded count. */
    private final Map<Item, int[]> loadedGrades = new LinkedHashMap<>();
    /** The cut share of {@link #loadedGrades}, per item per grade. */
    private final Map<Item, int[]> loadedCut = new LinkedHashMap<>();
    /** The input stacks the current batch consumed, carrying their grade and cut.
     *  Cleared together with {@link #result} on collect. */
    private final List<ItemStack> consumed = new ArrayList<>();
    /** Outputs of the current batch, stamped with grade and cut. */
    private final List<ItemStack> result = new ArrayList<>();
    /** {@link #NONE} while idle; the level tick the batch completes while busy. */
    private long readyAt = NONE;
    /** When the current batch started (busy only). */
    private long startedAt = NONE;
    /** The block's redstone state as last reported (1 on, 0 off); -1 when a loaded
     *  save carried none. */
    private byte powered = 0;

    /** Stock limit for a recipe part that sets no capacity of its own. */
    public static final int DEFAULT_CAPACITY = 16;

    protected StationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The recipes this station's device runs. */
    public List<ProcessingRecipe> recipes() {
        // The list is fetched again from the level on every call, so inputs() and preview()
        // compare it by identity to decide whether their caches are stale.
        return Processing.of(level, device());
    }

    /**
     * The stock limit for an item: the largest limit any of this station's recipes
     * asks for it, 0 if no recipe lists it.
     */
    public int capacity(Item item) {
        // Starting at 0 means an item no recipe names gets no room. For example, parts declaring 8
        // and 0 give max(8, 16) = 16.
        int capacity = 0;
        for (ProcessingRecipe recipe : recipes()) {
            ProcessingRecipe.Part part = recipe.part(item);
            // 0 in the recipe means "not said": the station's default holds.
            if (part != null) capacity = Math.max(capacity, part.capacity() > 0 ? part.capacity() : DEFAULT_CAPACITY);
        }
        return capacity;
    }

    /** True if any of this station's recipes lists {@code item} as a graded part. */
    protected boolean carriesGrade(Item item) {
        for (ProcessingRecipe recipe : recipes()) {
            ProcessingRecipe.Part part = recipe.part(item);
            if (part != null && part.graded()) return true;
        }
        return false;
    }

    // -- batching -------------------------------------------------------------

    /** The first recipe that can run at least one unit with the given load; null if none. */
    @Nullable
    protected ProcessingRecipe choose(Map<Item, Integer> loaded) {
        // Recipe order sets priority: the earlier runnable recipe always wins, even when a later
        // one could run more units.
        for (ProcessingRecipe recipe : recipes()) {
            if (recipe.units(loaded) > 0) return recipe;
        }
        return null;
    }

    /** The chosen recipe's uses and gives, scaled by its units (null if none). */
    @Nullable
    protected Batch plan(Map<Item, Integer> loaded) {
        ProcessingRecipe recipe = choose(loaded);
        if (recipe == null) return null;
        // The unit count is taken again from the same load that choose accepted, so it is positive
        // here.
        int units = recipe.units(loaded);
        return new Batch(recipe.uses(units), recipe.gives(units));
    }

    /** The chosen recipe's time, or {@code fallback} if there is none or it sets no time. */
    public long batchTicks(long fallback) {
        // The recipe is chosen from an immutable snapshot of the live load.
        ProcessingRecipe recipe = choose(Map.copyOf(loaded));
        return recipe != null && recipe.time() > 0 ? recipe.time() : fallback;
    }

    /** This device's input items, in recipe part order. Cached against the recipe
     *  list (by identity). */
    private @Nullable List<ProcessingRecipe> inputsFor;
    private @Nullable List<Item> inputs;
    public List<Item> inputs() {
        List<ProcessingRecipe> recipes = recipes();
        // The check is by identity: any new list object from recipes() rebuilds the cache, even if
        // it holds the same recipes.
        if (inputsFor == recipes && inputs != null) return inputs;
        List<Item> found = computeInputs();
        inputsFor = recipes;
        inputs = found;
        return found;
    }

    /**
     * Walks the recipes in order, and each recipe's ingredients in order, keeping the first
     * appearance of each item. Item handler slot positions follow this order, and the returned
     * copy is immutable.
     */
    private List<Item> computeInputs() {
        java.util.List<Item> inputs = new ArrayList<>();
        for (ProcessingRecipe recipe : recipes()) {
            for (ProcessingRecipe.Part part : recipe.ingredients()) {
                if (!inputs.contains(part.item())) inputs.add(part.item());
            }
        }
        return List.copyOf(inputs);
    }

    /**
     * Only readyAt decides busy; startedAt plays no part.
     */
    public boolean isBusy() { return readyAt != NONE; }

    /** True when a busy station has reached its completion time. */
    public boolean isDone(long now) { return isBusy() && now >= readyAt; }

    /**
     * Clamped at 0, so an overdue batch reports no time left rather than a negative count.
     */
    public long ticksLeft(long now) { return isBusy() ? Math.max(0, readyAt - now) : 0; }

    /** Currently loaded count of an input item (0 if none). */
    public int loaded(Item item) { return loaded.getOrDefault(item, 0); }

    /** How many of a loaded input are at a given grade (clamped); 0 for an item
     *  never loaded. */
    public int loaded(Item item, int grade) {
        int[] by = loadedGrades.get(item);
        // Grade.clamp keeps the index inside the four-slot row.
        return by == null ? 0 : by[Grade.clamp(grade)];
    }

    /** The tick the current batch started, or -1 if idle. */
    public long startedAt() { return isBusy() ? startedAt : -1L; }

    /** A loaded input as the station shows it: the item at its lowest loaded grade,
     *  marked cut if any of it is cut. */
    public ItemStack shownLoaded(Item item) {
        int count = loaded(item);
        if (count <= 0) return ItemStack.EMPTY;
        int[] by = loadedGrades.get(item);
        // Scans upward and stops at the first non-empty grade. A load of 5 at grade 1 and 3 at
        // grade 2 shows as 8 at grade 1; with no grade row it shows grade 0.
        int grade = 0;
        for (int g = 0; by != null && g <= Grade.TOP; g++) {
            if (by[g] > 0) { grade = g; break; }
        }
        int[] cut = loadedCut.get(item);
        boolean anyCut = false;
        // The cut mark is set if any grade holds cut items, even when the shown grade itself has
        // none.
        for (int g = 0; cut != null && g <= Grade.TOP; g++) anyCut |= cut[g] > 0;
        return Brand.withCut(Grade.with(new ItemStack(item, count), grade), anyCut);
    }

    /** The tick a pipe last loaded this station (-1 = never). */
    private long pipeAt = -1L;

    public long pipeAt() { return pipeAt; }

    /**
     * Each call overwrites the value, which is saved and restored with the block.
     */
    public void pipeLoaded(long now) { pipeAt = now; }

    /**
     * Records the block's redstone state. Returns {@code true} only on an off-to-on
     * transition.
     */
    public boolean signalChanged(boolean on) {
        // powered can be -1 after loading a save without the flag. A report of on then records 1
        // but returns false, because before is -1, not 0.
        byte before = powered;
        byte now = (byte) (on ? 1 : 0);
        if (before == now) return false;
        powered = now;
        setChanged();
        return on && before == 0;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Runs only on the server, for a busy station that is not yet due, whose block is a
        // StationBlock with no tick already queued here. The wake delay is the remaining ticks.
        if (level instanceof ServerLevel server
                && isBusy() && !isDone(server.getGameTime())
                && getBlockState().getBlock() instanceof StationBlock block
                && !server.getBlockTicks().hasScheduledTick(worldPosition, block)) {
            // A busy station without a scheduled tick: wake it so it finishes on time.
            block.wake(server, worldPosition, ticksLeft(server.getGameTime()));
        }
    }

    /** The comparator's level: 15 when done, 0 while still busy; when idle, 0 if
     *  empty, else 1 plus the fullest input's fill scaled to 13. */
    public int signal(long now) {
        // While busy, only 0 or 15 is reported, so a comparator can tell done from running.
        if (isBusy()) return isDone(now) ? 15 : 0;
        double fill = 0;
        for (Map.Entry<Item, Integer> e : loaded.entrySet()) {
            int capacity = capacity(e.getKey());
            if (capacity > 0) fill = Math.max(fill, Math.min(1.0, (double) e.getValue() / capacity));
        }
        // Example: 6 loaded of capacity 16 gives fill 0.375, floor(4.875) = 4, signal 5. A full
        // input gives 1 + 13 = 14, which leaves 15 to mean done.
        return fill <= 0 ? 0 : 1 + (int) Math.floor(fill * 13);
    }

    /** Anything loaded. */
    public boolean hasLoaded() { return !loaded.isEmpty(); }

    /** Pending (uncollected) outputs. */
    public List<ItemStack> result() { return result; }

    // Cache for preview().
    private @Nullable Map<Item, Integer> previewFor;
    private @Nullable List<ProcessingRecipe> previewRecipes;
    /**
     * The game time at which the cached plan was computed.
     */
    private long previewAt;
    private @Nullable Batch previewBatch;

    /** The batch plan for the current load, recomputed when the load or the recipe
     *  list changes, or after 20 ticks. */
    @Nullable
    public Batch preview() {
        List<ProcessingRecipe> recipes = recipes();
        long now = level == null ? 0L : level.getGameTime();
        // now < previewAt covers game time moving backwards. The equals check compares the
        // snapshot with the live load, so any add or take forces a replan on the next call.
        if (previewFor == null || previewRecipes != recipes
                || now < previewAt || now - previewAt >= 20
                || !previewFor.equals(loaded)) {
            // A snapshot, so later changes to loaded can not alter the cache key.
            previewFor = Map.copyOf(loaded);
            previewRecipes = recipes;
            previewAt = now;
            previewBatch = plan(previewFor);
        }
        return previewBatch;
    }

    /** The grade the current load would give: the lowest grade among the graded
     *  inputs of the previewed batch (0 if there is no batch). */
    public int previewGrade() {
        Batch batch = preview();
        if (batch == null) return 0;
        // 4 means no graded input has been seen yet; it maps to 0 on return.
        int worst = 4;
        for (Item item : batch.uses().keySet()) {
            // Ungraded inputs never lower the result grade.
            if (!carriesGrade(item)) continue;
            int[] by = loadedGrades.get(item);
            for (int g = 0; g <= Grade.TOP; g++) {
                if (by != null && by[g] > 0) { worst = Math.min(worst, g); break; }
            }
            // A graded input with no grade row counts as grade 0.
            if (by == null) worst = 0;
        }
        return worst > Grade.TOP ? 0 : worst;
    }

    /** Loads input, capped by this station's capacity for {@code item}.
     *  Returns the number accepted (rest stays with the caller). */
    public int add(Item item, int count) { return add(item, count, 0); }

    /** Loads an input at its quality grade, recording it so the result can inherit it. */
    public int add(Item item, int count, int grade) { return add(item, count, grade, false); }

    public int add(Item item, int count, int grade, boolean cut) {
        // Returns 0 while busy, so a running batch's stock stays fixed.
        if (isBusy()) return 0;
        // The accepted count is clamped to the free room and is never negative. Capacity 16,
        // loaded 12 and an offer of 10 gives min(10, 4) = 4; an item with capacity 0 always gets
        // 0.
        int added = Math.max(0, Math.min(count, capacity(item) - loaded(item)));
        if (added > 0) {
            loaded.merge(item, added, Integer::sum);
            // The grade row and the cut row receive the same count at the same clamped grade,
            // which keeps each cut count within its grade's count.
            loadedGrades.computeIfAbsent(item, i -> new int[4])
                    [Grade.clamp(grade)] += added;
            if (cut) loadedCut.computeIfAbsent(item, i -> new int[4])
                    [Grade.clamp(grade)] += added;
            changed();
        }
        return added;
    }

    /** Consumes the planned batch's inputs, starts it, and returns the batch with its
     * stamped outputs (null if it can not run or is already busy). The outputs are
     * ready after {@code ticks}. */
    @Nullable
    public Batch start(long now, long ticks) {
        if (isBusy()) return null;
        // Plans on a snapshot because the loop below removes entries from loaded.
        Batch batch = plan(Map.copyOf(loaded));
        // A recipe that gives nothing is refused, and the station stays idle.
        if (batch == null || batch.gives().isEmpty()) return null;

        // The exact items leave the stock now and are held until collected.
        consumed.clear();
        // Single-element arrays let the forEach lambda update these values.
        int[] worst = {4}; // lowest quality grade used, for graded items
        boolean[] cutUsed = {false};
        batch.uses().forEach((item, count) -> {
            int[] cut = loadedCut.get(item);
            // An item loaded without a grade row gets one on demand, with its whole count at grade
            // 0.
            int[] by = loadedGrades.computeIfAbsent(item, i -> sync(i));
            // The total drops first; the grade rows are then drained below in ascending grade
            // order.
            int left = loaded(item) - count;
            if (left > 0) loaded.put(item, left); else loaded.remove(item);
            int need = count;
            // Lowest grades go first. With 5 at grade 0 and 3 at grade 2, using 6 takes 5 from
            // grade 0 and 1 from grade 2, so worst becomes 0.
            for (int g = 0; g <= Grade.TOP && need > 0; g++) {
                int n = Math.min(need, by[g]);
                if (n > 0) {
                    // Cut items are consumed first at each grade and kept tagged.
                    int c = cut == null ? 0 : Math.min(n, cut[g]);
                    by[g] -= n; need -= n;
                    if (c > 0) {
                        cut[g] -= c;
                        consumed.add(Brand.withCut(Grade.with(new ItemStack(item, c), g), true));
                    }
                    if (n > c) consumed.add(Grade.with(new ItemStack(item, n - c), g));
                    // Only parts a recipe marks graded affect the output grade and the cut mark.
                    if (carriesGrade(item)) {
                        worst[0] = Math.min(worst[0], g);
                        cutUsed[0] |= c > 0;
                    }
                }
            }
            // Anything without a recorded grade is consumed ungraded.
            if (need > 0) consumed.add(new ItemStack(item, need));
            // When the stock of an item is gone, its grade and cut rows are dropped along with any
            // leftover counts.
            if (left <= 0) { loadedGrades.remove(item); loadedCut.remove(item); }
        });

        // The batch stamps the lowest graded input grade onto every output.
        int grade = worst[0] > Grade.TOP ? 0 : worst[0];
        List<ItemStack> gives = new ArrayList<>();
        batch.gives().forEach(flat -> gives.add(
                Brand.withCut(Grade.with(flat.copy(), grade), cutUsed[0])));
        result.clear();
        // result holds its own copies, so the returned batch's stacks and the held results are
        // separate objects.
        gives.forEach(stack -> result.add(stack.copy()));

        // At least one tick, so a zero or negative time still makes the station busy. With now 100
        // and ticks 0, readyAt is 101.
        readyAt = now + Math.max(1, ticks);
        startedAt = now;
        // Switches the busy blockstate on and updates comparators.
        changed();
        return new Batch(batch.uses(), gives);
    }

    /** Takes all ready outputs and ends the batch (loaded inputs stay). */
    public List<ItemStack> collect(long now) {
        // Before the completion tick this returns an empty list and changes nothing.
        if (!isDone(now)) return List.of();
        // The outputs are copied out before result is cleared.
        List<ItemStack> out = new ArrayList<>(result);
        result.clear();
        consumed.clear();
        readyAt = NONE;
        changed();
        return out;
    }

    /** Slot-addressed take: pulls up to {@code amount} (at most one stack) from
     *  result slot {@code index} once the batch is done; simulating changes nothing.
     *  Draining the last slot ends the batch like {@link #collect}. */
    public ItemStack extractResult(int index, int amount, boolean simulate, long now) {
        // Out-of-range indices and non-positive amounts are refused as well.
        if (!isDone(now) || index < 0 || index >= result.size() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack there = result.get(index);
        // Example: amount 100, a 64 stack limit and a slot holding 40 yields 40; amount 10 yields
        // 10.
        ItemStack out = there.copyWithCount(Math.min(Math.min(amount, there.getMaxStackSize()), there.getCount()));
        if (!simulate) {
            there.shrink(out.getCount());
            // Removing an emptied slot shifts later results down one index.
            if (there.isEmpty()) result.remove(index);
            // Draining the last result ends the batch as collect does; loaded inputs stay.
            if (result.isEmpty()) { consumed.clear(); readyAt = NONE; }
            changed();
        }
        return out;
    }

    /** Returns the loaded inputs of this type and clears them (grade intact). */
    public List<ItemStack> takeLoaded(Item item) {
        List<ItemStack> out = new ArrayList<>();
        int count = loaded(item);
        if (count > 0) {
            // The stacks are built before the rows are removed, because addByGrade reads them.
            addByGrade(out, item, count);
            loaded.remove(item);
            loadedGrades.remove(item);
            loadedCut.remove(item);
            changed();
        }
        return out;
    }

    /** Returns all loaded inputs and clears them. */
    public List<ItemStack> takeLoaded() {
        List<ItemStack> out = new ArrayList<>();
        // Grade and cut rows are read for every item before all three maps are cleared.
        loaded.forEach((item, count) -> addByGrade(out, item, count));
        if (!out.isEmpty()) {
            loaded.clear();
            loadedGrades.clear();
            loadedCut.clear();
            changed();
        }
        return out;
    }

    /** Everything the station holds: the loaded inputs plus, while busy, the consumed
     *  inputs, or the results once done. */
    public List<ItemStack> contents(long now) {
        List<ItemStack> out = new ArrayList<>();
        loaded.forEach((item, count) -> addByGrade(out, item, count));
        // While running it shows the consumed inputs, and once done the results, always as copies.
        if (isBusy()) (isDone(now) ? result : consumed).forEach(stack -> out.add(stack.copy()));
        return out;
    }

    /** Adds {@code count} of an item as per-grade (and per-cut) stacks, so a take
     *  hands back items at the grade + cut they were loaded at. */
    private void addByGrade(List<ItemStack> out, Item item, int count) {
        int[] by = loadedGrades.get(item);
        int[] cut = loadedCut.get(item);
        int rest = count;
        if (by != null) {
            for (int g = 0; g <= Grade.TOP; g++) {
                // Example: count 7, grades {2,0,5,0}, cut {1,0,0,0}. Grade 0 gives 1 cut and 1
                // plain stack, and grade 2 gives 5 plain.
                int n = Math.min(rest, by[g]);
                if (n > 0) {
                    int c = cut == null ? 0 : Math.min(n, cut[g]);
                    if (c > 0) out.add(Brand.withCut(Grade.with(new ItemStack(item, c), g), true));
                    if (n > c) out.add(Grade.with(new ItemStack(item, n - c), g));
                    rest -= n;
                }
            }
        }
        // Anything without a recorded grade comes back ungraded.
        if (rest > 0) out.add(new ItemStack(item, rest));
    }

    /** Creates a missing grade row for an item, with its whole loaded count at grade 0. */
    private int[] sync(Item item) {
        // Used only when a batch consumes an item that has no grade row.
        int[] by = new int[4];
        by[0] = loaded(item);
        return by;
    }

    private void changed() {
        setChanged();
        // Only on the server, and only when the block is a StationBlock.
        if (level != null && !level.isClientSide && getBlockState().getBlock() instanceof StationBlock station) {
            // Keep the busy blockstate in step and update comparators.
            BlockState state = getBlockState();
            boolean busy = isBusy();
            // The blockstate is written only when busy actually differs; UPDATE_ALL updates
            // neighbours and clients.
            if (state.getValue(station.busyProperty()) != busy) {
                level.setBlock(worldPosition, state.setValue(station.busyProperty(), busy), Block.UPDATE_ALL);
            }
            level.updateNeighbourForOutputSignal(worldPosition, station);
        }
    }

    // Persistence.

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        loaded.forEach((item, count) -> {
            CompoundTag e = entry(item, count);
            int[] by = loadedGrades.get(item);
            if (by != null) e.putIntArray("Grades", by.clone());
            int[] cut = loadedCut.get(item);
            // A cut row is written only when some grade holds cut items.
            if (cut != null && (cut[0] | cut[1] | cut[2] | cut[3]) != 0) e.putIntArray("CutGrades", cut.clone());
            list.add(e);
        });
        tag.put("Loaded", list);
        tag.put("Consumed", stacks(consumed));
        tag.put("Result", stacks(result));
        // Always written, as -1 when idle.
        tag.putLong("ReadyAt", readyAt);
        // Omitted when idle: it means nothing without a batch.
        if (isBusy() && startedAt != NONE) tag.putLong("StartedAt", startedAt);
        // -1 (unknown) is not written, so a reload keeps it unknown.
        if (powered >= 0) tag.putBoolean("Powered", powered == 1);
        if (pipeAt >= 0) tag.putLong("PipeAt", pipeAt);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // All three maps are cleared so a reload replaces the state instead of merging into it.
        loaded.clear();
        loadedGrades.clear();
        loadedCut.clear();
        for (Tag t : tag.getList("Loaded", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            Item item = item(e);
            // Cap stored counts so the int arithmetic below can not overflow.
            int count = Math.min(SANE_COUNT, e.getInt("Count"));
            if (item != Items.AIR && count > 0) {
                loaded.put(item, count);
                int[] by = new int[4];
                int[] saved = e.getIntArray("Grades");
                int sum = 0;
                // Each saved grade is clamped to what remains of count, so the row never sums
                // above it. Count 10 with saved {4,8} gives {4,6,0,0}; saved {2} gives {10,0,0,0}
                // after the top-up below.
                for (int g = 0; g <= Grade.TOP && g < saved.length; g++) {
                    by[g] = Math.max(0, Math.min(count - sum, saved[g]));
                    sum += by[g];
                }
                by[0] += count - sum; // anything unrecorded re-enters as grade 0
                loadedGrades.put(item, by);
                int[] savedCut = e.getIntArray("CutGrades");
                // A missing array reads as empty and leaves no cut row.
                if (savedCut.length > 0) {
                    int[] cut = new int[4];
                    for (int g = 0; g <= Grade.TOP && g < savedCut.length; g++) {
                        // Cut lives inside its grade: never more than that grade holds.
                        cut[g] = Math.max(0, Math.min(by[g], savedCut[g]));
                    }
                    loadedCut.put(item, cut);
                }
            }
        }
        readStacks(tag.getList("Consumed", Tag.TAG_COMPOUND), consumed);
        readStacks(tag.getList("Result", Tag.TAG_COMPOUND), result);
        // A missing ReadyAt reads as idle.
        readyAt = tag.contains("ReadyAt") ? tag.getLong("ReadyAt") : NONE;
        // A busy station always holds results; without them it is idle.
        if (result.isEmpty()) readyAt = NONE;
        // StartedAt is kept only for a busy station.
        startedAt = isBusy() && tag.contains("StartedAt") ? tag.getLong("StartedAt") : NONE;
        powered = tag.contains("Powered") ? (byte) (tag.getBoolean("Powered") ? 1 : 0) : -1;
        pipeAt = tag.contains("PipeAt") ? tag.getLong("PipeAt") : -1L;
    }

    /** Upper bound the save loader accepts for any stored count. */
    private static final int SANE_COUNT = 4096;

    private static CompoundTag entry(Item item, int count) {
        CompoundTag e = new CompoundTag();
        // Items are stored by their registry id string.
        e.putString("Id", BuiltInRegistries.ITEM.getKey(item).toString());
        e.putInt("Count", count);
        return e;
    }

    private static ListTag stacks(List<ItemStack> stacks) {
        ListTag list = new ListTag();
        // Stacks keep their quality grade and brand cut.
        stacks.forEach(stack -> {
            CompoundTag e = entry(stack.getItem(), stack.getCount());
            // Grade 0 and uncut are left out and read back as defaults.
            if (Grade.of(stack) != 0) e.putInt("Grade", Grade.of(stack));
            if (Brand.isCut(stack)) e.putBoolean("Cut", true);
            list.add(e);
        });
        return list;
    }

    private static void readStacks(ListTag list, List<ItemStack> into) {
        // The target is cleared first, so a reload replaces the list.
        into.clear();
        for (Tag t : list) {
            CompoundTag e = (CompoundTag) t;
            Item item = item(e);
            // AIR and non-positive counts are skipped.
            if (item != Items.AIR && e.getInt("Count") > 0) {
                into.add(Brand.withCut(Grade.with(new ItemStack(item, e.getInt("Count")), e.getInt("Grade")),
                        e.getBoolean("Cut")));
            }
        }
    }

    private static Item item(CompoundTag e) {
        // An unparseable id gives AIR, which callers skip.
        ResourceLocation id = ResourceLocation.tryParse(e.getString("Id"));
        return id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
    }
}
