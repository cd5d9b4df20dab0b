/*
 * Keeps dried buds and trim in grade buckets and fresh buds in a StrainStock keyed by strain,
 * genes and grade, all sharing one capacity. Sifting spends a number of item units, trim first,
 * then dried buds, adding tenths of a gram of resin per item at rates taken from the sieve recipe,
 * and pulls whole grams off per grade. Shaking also feeds leftover units into fresh buds, whose
 * per-strain count turns into seeds every budsPerSeed. changed() marks the entity dirty and syncs
 * the block's LOADED property. Saving writes plain kinds to flat arrays and gene kinds to extra
 * lists; loading clamps everything back into capacity.
 */
package com.obnerel.streettrade.hash;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.crop.StrainStock;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.recipe.ProcessingRecipe;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Dried buds and trim go in; kief comes out. Kief accumulates in fractional
 * tenths of a gram while it's being shaken, and whole grams are pulled off
 * as they build up.
 *
 * <p>Everything in the sieve keeps its grade, and the kief keeps the grade
 * of the buds or trim it came from.
 *
 * <p>Fresh buds can go in too: shaking counts them per strain and genes,
 * and every {@link #budsPerSeed()} of them turn into a seed.
 */
public class SieveBlockEntity extends BlockEntity {
    public static final int CAPACITY = 64;
    /** Default tenths of a gram of kief per item sifted, when the recipe gives no whole rate */
    public static final int BUD_TENTHS = 2;
    public static final int TRIM_TENTHS = 1;

    /**
     * Grade buckets 0 to 3; budsBy, trimBy and the fresh count together never exceed CAPACITY
     * through the add methods.
     */
    private final int[] budsBy = new int[4];
    private final int[] trimBy = new int[4];
    /**
     * Per-grade leftover tenths; after every sift that did work each bucket is below 10.
     */
    private final int[] resinBy = new int[4];
    // Fresh buds waiting to be shaken, by strain, genes and grade.
    private final StrainStock freshBy = new StrainStock();
    // Shaken fresh buds per strain and genes that haven't made a whole seed yet.
    private final StrainStock seedCount = new StrainStock();

    /**
     * Most strain and gene kinds the seed count keeps at once.
     */
    public static final int MAX_LEFTOVER_KINDS = 16;

    public SieveBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SIEVE.get(), pos, state);
    }

    protected SieveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isEmpty() {
        return buds() + trim() + fresh() == 0;
    }

    /** Whether a shake would have anything to work on */
    public boolean canShake() {
        // Fresh buds alone are only worth shaking while seeds are turned on.
        return buds() + trim() > 0 || (fresh() > 0 && budsPerSeed() > 0);
    }

    /**
     * Empties out the fresh buds.
     * @return what came out
     */
    public List<ItemStack> takeFresh() {
        if (fresh() == 0) return List.of();
        // Copied into a new list before freshBy is cleared.
        List<ItemStack> out = new ArrayList<>(freshBy.stacks(ModItems.WEED_BUD.get()));
        freshBy.clear();
        changed();
        return out;
    }

    public int load() {
        return buds() + trim() + fresh();
    }

    /** Fresh buds not yet shaken, see {@link #freshBy} */
    public int fresh() {
        return freshBy.count();
    }

    /** Fresh buds of one strain and grade */
    public int fresh(int strain, int grade) {
        return freshBy.count(strain, Grade.clamp(grade));
    }

    /**
     * @return the shaken fresh buds of a strain that haven't made a whole
     *         seed yet
     */
    public int seedCount(int strain) {
        return seedCount.countStrain(strain);
    }

    /** The distinct kinds in the seed count */
    public int leftoverKinds() {
        // Bounded by compact(MAX_LEFTOVER_KINDS), which sift and loadAdditional run.
        return seedCount.entries().size();
    }

    /** The largest seed count of any one kind */
    public int bestSeedCount() {
        int best = 0;
        for (var e : seedCount.entries()) best = Math.max(best, e.getValue());
        return best;
    }

    /** Fresh buds shaken per seed; 0 or less turns seeds off */
    public static int budsPerSeed() {
        return Config.SEEDS_BUDS_PER_SEED.get();
    }

    /**
     * The fresh buds as one stack, tagged like the first kind held.
     */
    public ItemStack freshStack() {
        StrainStock.Key first = freshBy.first();
        return first == null ? ItemStack.EMPTY
                : first.stack(ModItems.WEED_BUD.get(), fresh());
    }

    public int addFresh(int count, int grade, int strain) {
        return addFresh(count, grade, strain, Genes.NONE);
    }

    /**
     * @return how many fit; the rest stays with the player
     */
    public int addFresh(int count, int grade, int strain, Genes genes) {
        // With seeds off, fresh buds are refused outright, so none can pile up without a way to
        // shake them.
        if (budsPerSeed() <= 0) return 0; // seeds are turned off
        // Fresh buds share CAPACITY with dried buds and trim through load().
        int added = Math.max(0, Math.min(count, CAPACITY - load()));
        if (added > 0) {
            freshBy.add(strain, genes, grade, added);
            changed();
        }
        return added;
    }

    /**
     * Dried buds, trim or fresh buds. Mixed stacks and anything else aren't
     * taken.
     *
     * @return how many items were taken
     */
    public int addStack(ItemStack stack, int count) {
        // Mixed stacks are refused before the item check, even if they are buds or trim.
        if (Mixing.isMixed(stack)) return 0;
        if (stack.is(ModItems.WEED_BUD.get()))
            return addFresh(count, Grade.of(stack), Strain.of(stack), Genes.of(stack));
        boolean bud = stack.is(ModItems.DRIED_WEED_BUD.get());
        if (!bud && !stack.is(ModItems.WEED_TRIM.get())) return 0;
        return add(bud, count, Grade.of(stack));
    }

    public int buds() {
        return sum(budsBy);
    }

    public int trim() {
        return sum(trimBy);
    }

    public int buds(int grade) {
        return budsBy[Grade.clamp(grade)];
    }

    public int trim(int grade) {
        return trimBy[Grade.clamp(grade)];
    }

    /**
     * Tenths of a gram of kief per item, read off the sieve recipe. If the
     * recipe's yield doesn't come out to a whole number of tenths per item,
     * the default rate is used.
     */
    public int tenths(boolean bud) {
        Item item = bud ? ModItems.DRIED_WEED_BUD.get() : ModItems.WEED_TRIM.get();
        // Example: a recipe taking 5 trim for 1 kief gives out = 10 and 10 % 5 == 0, so 2 tenths
        // per item; taking 3 for 1 gives 10 % 3 != 0, so the default is used.
        ProcessingRecipe recipe = Processing.taking(level, Processing.SIEVE, item);
        if (recipe != null) {
            int count = recipe.part(item).count();
            int out = recipe.result(ModItems.KIEF.get()) * 10;
            if (out > 0 && out % count == 0) return out / count;
        }
        return bud ? BUD_TENTHS : TRIM_TENTHS;
    }

    /** Tenths the kief has built up but not been pulled off yet */
    public int resinTenths() {
        return sum(resinBy);
    }

    private static int sum(int[] values) {
        int total = 0;
        for (int v : values) total += v;
        return total;
    }

    /** @return how many items were taken; the rest stays with the player */
    public int add(boolean bud, int count) {
        return add(bud, count, 0);
    }

    public int add(boolean bud, int count, int grade) {
        // Same capacity rule as addFresh: room left is CAPACITY minus everything already held.
        int added = Math.max(0, Math.min(count, CAPACITY - load()));
        if (added > 0) {
            (bud ? budsBy : trimBy)[Grade.clamp(grade)] += added;
            changed();
        }
        return added;
    }

    /**
     * @param units how many items to work through
     * @return whole grams of kief collected; 0 means keep shaking
     */
    public int sift(int units) {
        return sum(siftGraded(units));
    }

    /** Whole grams of kief collected per grade */
    public int[] siftGraded(int units) {
        return sift(units, false).kief();
    }

    public record Shaken(int[] kief, int[] seeds, List<ItemStack> seedStacks) {
        public int kiefGrams() {
            return sum(kief);
        }

        public int seedCount() {
            int n = 0;
            for (ItemStack stack : seedStacks()) n += stack.getCount();
            return n;
        }
    }

    /**
     * Sifts like {@link #sift(int)}, and also shakes fresh buds with the
     * units left over, turning every {@link #budsPerSeed()} of them into a
     * seed.
     */
    public Shaken shake(int units) {
        return sift(units, true);
    }

    private Shaken sift(int units, boolean withFresh) {
        int[] grams = new int[4];
        // Indexed by strain; only strains below 8 are counted here, while seedStacks covers every
        // kind.
        int[] seeds = new int[8];
        List<ItemStack> seedItems = new ArrayList<>();
        int done = 0;
        // Trim goes through first, then dried buds.
        int trimTenths = tenths(false);
        int budTenths = tenths(true);
        // Lower grades are consumed first within each kind, and units not spent on trim pass on to
        // buds.
        for (int g = 0; g <= Grade.TOP && done < units; g++) {
            int n = Math.min(units - done, trimBy[g]);
            trimBy[g] -= n;
            resinBy[g] += n * trimTenths;
            done += n;
        }
        for (int g = 0; g <= Grade.TOP && done < units; g++) {
            int n = Math.min(units - done, budsBy[g]);
            budsBy[g] -= n;
            resinBy[g] += n * budTenths;
            done += n;
        }
        // Fresh buds take the units that are left; every whole seed's worth
        // in the count comes out as seeds.
        int per = budsPerSeed();
        if (withFresh && per > 0) {
            // Fresh buds are taken in the order freshBy lists its entries until the units run out.
            for (var e : freshBy.entries()) {
                if (done >= units) break;
                StrainStock.Key key = e.getKey();
                int n = freshBy.take(key, units - done);
                // Counted at grade 0, so the seed count ignores the grade of the fresh buds.
                seedCount.add(key.strain(), key.genes(), 0, n);
                done += n;
            }
            seedCount.compact(MAX_LEFTOVER_KINDS);
            for (var e : seedCount.entries()) {
                StrainStock.Key key = e.getKey();
                // Example: budsPerSeed 5 and a count of 12 gives 2 seeds and leaves 2 in the
                // count.
                int out = e.getValue() / per;
                if (out <= 0) continue;
                seedCount.set(key, e.getValue() % per);
                if (key.strain() < seeds.length) seeds[key.strain()] += out;
                // Seeds go out in stacks of at most 64, each tagged from its key.
                for (int left = out; left > 0; ) {
                    int n = Math.min(64, left);
                    seedItems.add(key.stack(ModItems.WEED_SEED.get(), n));
                    left -= n;
                }
            }
        }
        // With nothing worked, resin is not turned into grams and nothing is marked changed.
        if (done == 0) return new Shaken(grams, seeds, seedItems);
        // Example: resin 23 in grade 1 gives 2 grams and keeps 3 tenths for the next sift.
        for (int g = 0; g <= Grade.TOP; g++) {
            grams[g] = resinBy[g] / 10;
            resinBy[g] %= 10;
        }
        changed();
        return new Shaken(grams, seeds, seedItems);
    }

    /**
     * Seed stacks of up to 64 for the per-strain counts in
     * {@link Shaken#seeds}
     */
    public static List<ItemStack> seedStacks(int[] seeds) {
        List<ItemStack> out = new ArrayList<>();
        for (int st = 0; st < seeds.length; st++)
            for (int left = seeds[st]; left > 0; ) {
                int n = Math.min(64, left);
                out.add(Strain.with(new ItemStack(ModItems.WEED_SEED.get(), n), st));
                left -= n;
            }
        return out;
    }

    /** Everything held, as grade-stamped stacks */
    public List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        for (int g = 0; g <= Grade.TOP; g++) {
            if (budsBy[g] > 0)
                out.add(Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), budsBy[g]), g));
            if (trimBy[g] > 0)
                out.add(Grade.with(new ItemStack(ModItems.WEED_TRIM.get(), trimBy[g]), g));
        }
        out.addAll(freshBy.stacks(ModItems.WEED_BUD.get()));
        return out;
    }

    private void changed() {
        setChanged();
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        boolean loaded = !isEmpty();
        if (state.hasProperty(SieveBlock.LOADED)
                && state.getValue(SieveBlock.LOADED) != loaded)
            level.setBlock(worldPosition, state.setValue(SieveBlock.LOADED, loaded), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Buds", buds());
        tag.putInt("Trim", trim());
        tag.putInt("ResinTenths", resinBy[0]); // read back when a save has no resin grades
        tag.putIntArray("BudGrades", budsBy.clone());
        tag.putIntArray("TrimGrades", trimBy.clone());
        tag.putIntArray("ResinGrades", resinBy.clone());
        // Plain kinds go in flat arrays by strain; kinds with genes go in
        // extra lists, written only when there are any.
        int plainStrains = 8;
        int[] flat = new int[plainStrains * 4];
        int[] counts = new int[plainStrains];
        boolean anyFresh = false, anyCount = false;
        for (var e : freshBy.entries())
            if (e.getKey().plain()) { flat[e.getKey().strain() * 4 + e.getKey().grade()] += e.getValue(); anyFresh = true; }
        for (var e : seedCount.entries())
            if (e.getKey().plain()) { counts[e.getKey().strain()] += e.getValue(); anyCount = true; }
        if (anyFresh) tag.putIntArray("FreshBuds", flat);
        if (anyCount) tag.putIntArray("SeedCount", counts);
        ListTag geneFresh = freshBy.saveExtra();
        if (geneFresh != null) tag.put("GeneFresh", geneFresh);
        ListTag geneCount = seedCount.saveExtra();
        if (geneCount != null) tag.put("GeneSeedCount", geneCount);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        int buds = Math.max(0, Math.min(CAPACITY, tag.getInt("Buds")));
        // Trim is clamped to the room buds leave, so loaded buds and trim never exceed CAPACITY.
        int trim = Math.max(0, Math.min(CAPACITY - buds, tag.getInt("Trim")));
        read(tag.getIntArray("BudGrades"), budsBy, buds);
        read(tag.getIntArray("TrimGrades"), trimBy, trim);
        Arrays.fill(resinBy, 0);
        int[] resin = tag.getIntArray("ResinGrades");
        // Older saves without per-grade resin put their single value in grade 0.
        if (resin.length == 0)
            resinBy[0] = Math.max(0, Math.min(9, tag.getInt("ResinTenths")));
        for (int g = 0; g <= Grade.TOP && g < resin.length; g++)
            resinBy[g] = Math.max(0, Math.min(9, resin[g]));
        freshBy.clear();
        seedCount.clear();
        // Fresh buds only fill the room buds and trim leave.
        int[] flat = tag.getIntArray("FreshBuds");
        // Fresh buds are clamped to the room left, filling strains and grades in index order; the
        // gene list gets whatever remains.
        int room = CAPACITY - buds - trim;
        for (int st = 0; st < 8; st++)
            for (int g = 0; g <= Grade.TOP; g++) {
                int i = st * 4 + g;
                int n = i < flat.length ? Math.max(0, Math.min(room, flat[i])) : 0;
                freshBy.add(st, Genes.NONE, g, n);
                room -= n;
            }
        freshBy.loadExtra(tag, "GeneFresh", room);
        int[] counts = tag.getIntArray("SeedCount");
        for (int st = 0; st < 8 && st < counts.length; st++)
            seedCount.add(st, Genes.NONE, 0, Math.max(0, counts[st]));
        // The seed count has no capacity limit, only the kind limit applied next.
        seedCount.loadExtra(tag, "GeneSeedCount", Integer.MAX_VALUE);
        seedCount.compact(MAX_LEFTOVER_KINDS);
        // A leftover count stays below one whole seed under the current setting.
        int cap = Math.max(0, budsPerSeed() - 1);
        seedCount.capEach(cap);
    }

    /**
     * Rebuilds a grade split that sums exactly to total: each saved grade is clamped to what is
     * still unassigned. Example: total 10, saved [4, 8] gives [4, 6, 0, 0]; an empty array gives
     * [10, 0, 0, 0].
     */
    static void read(int[] saved, int[] into, int total) {
        Arrays.fill(into, 0);
        int sum = 0;
        for (int g = 0; g <= Grade.TOP && g < saved.length; g++) {
            into[g] = Math.max(0, Math.min(total - sum, saved[g]));
            sum += into[g];
        }
        into[0] += total - sum; // whatever the saved grades don't cover counts as grade 0
    }
}
