/*
 * Exercises the mod's processing stations and their recipe data inside a running server level.
 * Most checks build block entities detached at BlockPos.ZERO and drive them directly: add inputs,
 * then preview a batch or start it with a start time and a length, then collect it at a time far
 * past its end and inspect the stacks and their grades. The recipe section loads each processing
 * recipe by id and compares its parts and results with fixed arithmetic, including a reference
 * formula for the lab bench. The hopper tests place real blocks and use scheduled delays so hopper
 * transfers can run before each assertion.
 */
package com.obnerel.streettrade.gametest;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.coca.ExtractionBarrelBlockEntity;
import com.obnerel.streettrade.drying.DryingRackBlock;
import com.obnerel.streettrade.drying.DryingRackBlockEntity;
import com.obnerel.streettrade.hash.HashPressBlock;
import com.obnerel.streettrade.hash.SieveBlockEntity;
import com.obnerel.streettrade.lab.LabBenchBlockEntity;
import com.obnerel.streettrade.lab.LabOvenBlockEntity;
import com.obnerel.streettrade.lab.PillPressBlockEntity;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.recipe.ProcessingRecipe;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.shrooms.DehydratorBlockEntity;
import com.obnerel.streettrade.station.StationBlockEntity;
import com.obnerel.streettrade.trade.Product;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Tests are registered under the streettrade namespace, and with prefixing off the template name
 * "gametest_platform" is used as written rather than combined with the class name.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    // === Grades on the machines ===

    /** The batch takes the lowest grade of what went in, also after a reload. */
    @GameTest(template = "gametest_platform")
    public static void stationBatchTakesLowestGrade(GameTestHelper helper) {
        // Saving and loading need registry access to encode item data such as the grade carried by
        // the batch.
        var access = helper.getLevel().registryAccess();
        // The block entity is never placed in the world, so only its inventory and batch logic run
        // here.
        var dehydrator = new DehydratorBlockEntity(BlockPos.ZERO, ModBlocks.DEHYDRATOR.get().defaultBlockState());
        // The three-argument add takes a grade: four mushrooms of grade 3, then two of grade 1.
        dehydrator.add(ModItems.FRESH_MUSHROOM.get(), 4, 3);
        dehydrator.add(ModItems.FRESH_MUSHROOM.get(), 2, 1);
        // Of the six mushrooms loaded, loaded with a grade counts only those of that grade, so it
        // gives 2.
        helper.assertTrue(dehydrator.loaded(ModItems.FRESH_MUSHROOM.get(), 1) == 2, "loaded count by grade");

        // The first argument is the start time and the second the batch length; null would mean no
        // batch could be formed.
        helper.assertTrue(dehydrator.start(0L, 10L) != null, "batch starts");

        // The running batch is round-tripped through a saved tag before collecting, so it and its
        // grade must survive serialization.
        var saved = dehydrator.saveWithoutMetadata(access);
        var loaded = new DehydratorBlockEntity(BlockPos.ZERO, ModBlocks.DEHYDRATOR.get().defaultBlockState());
        loaded.loadWithComponents(saved, access);
        // Collecting at ten million ticks lies far past the end of a batch started at 0 with
        // length 10, so the batch is always finished.
        List<ItemStack> out = loaded.collect(10_000_000L);
        // Grade 1 is the lower of the two input grades 3 and 1, and all six mushrooms come out as
        // one stack.
        helper.assertTrue(out.size() == 1 && out.get(0).getCount() == 6 && Grade.of(out.get(0)) == 1,
                "six dried mushrooms, graded Good after a reload: " + out);

        // An ungraded load must produce stacks with no component changes at all, not a stack
        // carrying an explicit grade 0.
        var plain = new DehydratorBlockEntity(BlockPos.ZERO, ModBlocks.DEHYDRATOR.get().defaultBlockState());
        plain.add(ModItems.FRESH_MUSHROOM.get(), 3);
        helper.assertTrue(plain.start(0L, 10L) != null, "plain batch starts");
        List<ItemStack> plainOut = plain.collect(10_000_000L);
        helper.assertTrue(plainOut.size() == 1 && Grade.of(plainOut.get(0)) == 0
                && plainOut.get(0).getComponentsPatch().isEmpty(), "plain goods stay plain");
        helper.succeed();
    }

    /** Only the cocaine batch carries the grade of the paste; the crystal line stays standard. */
    @GameTest(template = "gametest_platform")
    public static void benchPassesGradeOnlyOnCocaine(GameTestHelper helper) {
        var bench = new LabBenchBlockEntity(BlockPos.ZERO, ModBlocks.LAB_BENCH.get().defaultBlockState());
        // One paste of grade 2 with one ungraded reagent: the cocaine still comes out at grade 2,
        // so the ungraded reagent does not pull it down.
        bench.add(ModItems.COCA_PASTE.get(), 1, 2);
        bench.add(ModItems.REAGENT.get(), 1);
        helper.assertTrue(bench.start(0L, 10L) != null, "cocaine batch starts");
        List<ItemStack> out = bench.collect(10_000_000L);
        helper.assertTrue(out.size() == 1 && out.get(0).is(ModItems.COCAINE.get()) && Grade.of(out.get(0)) == 2,
                "cocaine inherits the paste grade: " + out);

        var mix = new LabBenchBlockEntity(BlockPos.ZERO, ModBlocks.LAB_BENCH.get().defaultBlockState());
        mix.add(ModItems.PRECURSOR.get(), 2);
        // Here the reagent carries grade 3, yet every crystal-line output must come out at grade
        // 0.
        mix.add(ModItems.REAGENT.get(), 1, 3);
        helper.assertTrue(mix.start(0L, 10L) != null, "crystal batch starts");
        // The loop checks every returned stack, so the assertion holds however many stacks collect
        // returns.
        for (ItemStack stack : mix.collect(10_000_000L)) {
            helper.assertTrue(Grade.of(stack) == 0, "crystal line stays standard: " + stack);
        }
        helper.succeed();
    }

    // === Processing recipes ===

    private static ProcessingRecipe processing(GameTestHelper helper, String name) {
        // Recipe ids take the form streettrade:processing/<name>.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("streettrade", "processing/" + name);
        RecipeHolder<?> holder = helper.getLevel().getRecipeManager()
                .byKey(id).orElse(null);
        // A failed assertTrue throws, so the cast below only runs when the holder exists and holds
        // a ProcessingRecipe.
        helper.assertTrue(holder != null && holder.value() instanceof ProcessingRecipe,
                "recipe " + id + " is there");
        return (ProcessingRecipe) holder.value();
    }

    private static void part(GameTestHelper helper, ProcessingRecipe recipe, Item item,
                             int count, int per, int capacity, boolean graded) {
        // Null means the recipe does not use the item; all four fields must match, and the failure
        // message prints the part found.
        ProcessingRecipe.Part part = recipe.part(item);
        helper.assertTrue(part != null && part.count() == count && part.per() == per
                && part.capacity() == capacity && part.graded() == graded,
                recipe.device() + " ingredient " + item + ": " + part);
    }

    /** What the bench gave with the old fixed numbers, to compare the recipe-driven bench against. */
    @Nullable
    private static ItemStack oldBench(int paste, int reagent, int precursor, int solvent) {
        // The checks run in a fixed order, cocaine, then crystal mix, then pill powder, each
        // capped at 8 units; for example paste 3 and reagent 6 give 3 units and 9 cocaine.
        int cocaine = Math.min(8, Math.min(paste, reagent));
        if (cocaine > 0) return new ItemStack(ModItems.COCAINE.get(), cocaine * 3);
        // Two precursor make one mix unit, so precursor 5 with reagent 3 gives min(2, 3) = 2
        // crystal mix.
        int mix = Math.min(8, Math.min(precursor / 2, reagent));
        if (mix > 0) return new ItemStack(ModItems.CRYSTAL_MIX.get(), mix);
        int powder = Math.min(8, Math.min(precursor, solvent));
        // Null when no line can run, for example precursor 4 with no reagent and no solvent.
        return powder > 0 ? new ItemStack(ModItems.PILL_POWDER.get(), powder * 2) : null;
    }

    /**
     * The processing recipes give the same loads and outputs as the old fixed numbers;
     * the times are left to the config.
     */
    @GameTest(template = "gametest_platform")
    public static void processingRecipesKeepTheOldNumbers(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Besides the count, every processing recipe must have time 0, so station durations come
        // only from the config.
        helper.assertTrue(Processing.all(level).size() == 21,
                "16 processing recipes, the two of the cellar lab (0.3.16), the two of crack (AP16) "
                + "and the seeds of the sieve (0.4.1), found " + Processing.all(level).size());
        for (var holder : Processing.all(level)) {
            helper.assertTrue(holder.value().time() == 0,
                    holder.id() + " leaves the time to the config");
        }

        // The drying rack: a branch gives a bud and trim.
        var rack = processing(helper, "drying_rack");
        // One bud per unit up to the rack's own capacity, and the bud is graded.
        part(helper, rack, ModItems.WEED_BUD.get(), 1, 1, DryingRackBlockEntity.CAPACITY, true);
        helper.assertTrue(rack.result(ModItems.DRIED_WEED_BUD.get()) == 1
                && rack.result(ModItems.WEED_TRIM.get()) == 1, "a branch gives a bud and a handful of trim");
        // A day is 24,000 ticks, rounded and never below 1; half a day gives 12,000 ticks.
        helper.assertTrue(DryingRackBlock.dryingTicks(level)
                == Math.max(1, Math.round(Config.DRYING_DAYS.get() * 24_000D)),
                "the rack dries as long as the config says");

        // The scale: one weighed item and one bag make one sold item.
        for (Product product : Product.values()) {
            Item loose = product.weighedItem();
            // Products without a weighed form are not sold from the scale and are skipped.
            if (loose == null) continue;
            ProcessingRecipe bag = null;
            for (ProcessingRecipe recipe : Processing.of(level, Processing.SCALE)) {
                // If several scale recipes took the same loose item, only the last one found would
                // be checked.
                if (recipe.part(loose) != null) bag = recipe; // the last recipe wins
            }
            helper.assertTrue(bag != null && bag.result(product.soldItem()) == 1
                    && bag.part(loose).count() == 1
                    && bag.part(ModItems.EMPTY_BAG.get()) != null
                    && bag.part(ModItems.EMPTY_BAG.get()).count() == 1,
                    "scale: one " + loose + " and one bag make one " + product.soldItem());
        }
        helper.assertTrue(Processing.of(level, Processing.SCALE).size() == 5, "five kinds on the scale (crack since AP16)");

        // The sieve: 0.2 g of kief a bud, 0.1 g a handful of trim.
        part(helper, processing(helper, "sieve_buds"), ModItems.DRIED_WEED_BUD.get(), 5, 1, 64, true);
        part(helper, processing(helper, "sieve_trim"), ModItems.WEED_TRIM.get(), 10, 1, 64, true);
        var sieve = new SieveBlockEntity(BlockPos.ZERO, ModBlocks.SIEVE.get().defaultBlockState());
        // tenths gives the kief yield per input in tenths of a gram, true for buds and false for
        // trim.
        helper.assertTrue(sieve.tenths(true) == 2 && sieve.tenths(false) == 1,
                "sieve: 0.2 g a bud, 0.1 g a handful");
        // Five buds at 0.2 g and ten handfuls at 0.1 g each make 1.0 g, so 2 g in all.
        sieve.add(true, 5, 0);
        sieve.add(false, 10, 0);
        int kief = 0;
        // siftGraded returns several counts, which are summed here to get the total kief.
        for (int n : sieve.siftGraded(64)) kief += n;
        helper.assertTrue(kief == 2, "five buds and ten handfuls sift to 2 g, got " + kief);

        // The hash press: one kief gives one hash.
        var hash = processing(helper, "hash_press");
        part(helper, hash, ModItems.KIEF.get(), 1, 1, 16, true);
        helper.assertTrue(hash.result(ModItems.HASH.get()) == 1, "gram for gram");
        // An hour is 1,000 ticks, rounded and never below 1.
        helper.assertTrue(HashPressBlock.pressTicks()
                == Math.max(1, Math.round(Config.PRESS_HOURS.get() * 1_000D)),
                "the press takes as long as the config says");

        // The pill press: a binder tub lasts four pulls, a pull gives three pills.
        var pills = processing(helper, "pill_press");
        // Pill powder is not graded, unlike the weed inputs above.
        part(helper, pills, ModItems.PILL_POWDER.get(), 1, 1, 16, false);
        helper.assertTrue(pills.part(ModItems.PILL_BINDER.get()).per() == 4
                && pills.result(ModItems.PILL.get()) == 3,
                "a tub lasts four pulls, a pull gives three pills");
        var press = new PillPressBlockEntity(BlockPos.ZERO, ModBlocks.PILL_PRESS.get().defaultBlockState());
        helper.assertTrue(press.pillsPerPress() == 3 && press.chargesPerBinder() == 4,
                "the press reads the old numbers");
        // Five powder and one tub give four charges; press(16) stops after four pulls when the
        // binder runs out and leaves one powder, so it returns pulls, not pills.
        press.addPowder(5);
        press.addBinder(1);
        helper.assertTrue(press.charges() == 4 && press.press(16) == 4 && press.powder() == 1,
                "one tub presses four times");

        // A machine takes no more than its capacity.
        var dehydrator = new DehydratorBlockEntity(BlockPos.ZERO, ModBlocks.DEHYDRATOR.get().defaultBlockState());
        // add returns how many were accepted: 40 offered and 32 taken.
        helper.assertTrue(dehydrator.add(ModItems.FRESH_MUSHROOM.get(), 40) == 32, "32 mushrooms fit");
        // Capacity is 0 for any item that is not an input of the station.
        helper.assertTrue(dehydrator.capacity(ModItems.DRIED_MUSHROOM.get()) == 0, "nothing else goes in");
        List<ItemStack> dried = dehydrator.start(0L, 1L).gives();
        helper.assertTrue(dried.size() == 1 && dried.get(0).is(ModItems.DRIED_MUSHROOM.get())
                && dried.get(0).getCount() == 32, "32 dried: " + dried);

        // The oven: four trays of crystal mix give four sheets.
        var oven = new LabOvenBlockEntity(BlockPos.ZERO, ModBlocks.LAB_OVEN.get().defaultBlockState());
        // Nine offered, four fit, and each tray gives one sheet.
        helper.assertTrue(oven.add(ModItems.CRYSTAL_MIX.get(), 9) == 4, "four trays fit");
        List<ItemStack> sheets = oven.start(0L, 1L).gives();
        helper.assertTrue(sheets.size() == 1 && sheets.get(0).is(ModItems.CRYSTAL_SHEET.get())
                && sheets.get(0).getCount() == 4, "four sheets: " + sheets);

        // The barrel: one paste from eight leaves, one canister for two paste.
        for (int leaves = 0; leaves <= 64; leaves++) {
            for (int solvent = 0; solvent <= 8; solvent++) {
                var barrel = new ExtractionBarrelBlockEntity(BlockPos.ZERO, ModBlocks.EXTRACTION_BARREL.get().defaultBlockState());
                barrel.add(ModItems.COCA_LEAF.get(), leaves);
                barrel.add(ModItems.SOLVENT.get(), solvent);
                // Eight leaves per paste and two paste per canister; for example 20 leaves and 1
                // canister give min(2, 2) = 2 paste, while 25 leaves with no solvent give 0.
                int paste = Math.min(leaves / 8, solvent * 2);
                // preview works out the batch without starting it.
                StationBlockEntity.Batch batch = barrel.preview();
                if (paste <= 0) {
                    helper.assertTrue(batch == null, "barrel " + leaves + "/" + solvent + " makes nothing");
                } else {
                    helper.assertTrue(batch != null && batch.gives().size() == 1
                            && batch.gives().get(0).is(ModItems.COCA_PASTE.get())
                            && batch.gives().get(0).getCount() == paste
                            && batch.uses().get(ModItems.COCA_LEAF.get()) == paste * 8
                            && batch.uses().get(ModItems.SOLVENT.get()) == (paste + 1) / 2,
                            "barrel " + leaves + "/" + solvent + ": " + batch);
                }
            }
        }
        // The barrel holds 64 leaves and 8 canisters.
        var full = new ExtractionBarrelBlockEntity(BlockPos.ZERO, ModBlocks.EXTRACTION_BARREL.get().defaultBlockState());
        helper.assertTrue(full.add(ModItems.COCA_LEAF.get(), 99) == 64
                && full.add(ModItems.SOLVENT.get(), 99) == 8, "the barrel holds 64 leaves and 8 canisters");

        // The bench: the products are mutually exclusive and they are exactly what they were.
        for (int paste = 0; paste <= 16; paste += 3) {
            for (int reagent = 0; reagent <= 16; reagent += 3) {
                for (int precursor = 0; precursor <= 16; precursor++) {
                    for (int solvent = 0; solvent <= 16; solvent += 4) {
                        var bench = new LabBenchBlockEntity(BlockPos.ZERO, ModBlocks.LAB_BENCH.get().defaultBlockState());
                        bench.add(ModItems.COCA_PASTE.get(), paste);
                        bench.add(ModItems.REAGENT.get(), reagent);
                        bench.add(ModItems.PRECURSOR.get(), precursor);
                        bench.add(ModItems.SOLVENT.get(), solvent);

                        ItemStack old = oldBench(paste, reagent, precursor, solvent);
                        StationBlockEntity.Batch batch = bench.preview();
                        String load = "bench " + paste + "/" + reagent + "/" + precursor + "/" + solvent;
                        if (old == null) {
                            helper.assertTrue(batch == null, load + " makes nothing");
                        } else {
                            // ItemStack.matches compares item, count and components, so an
                            // unexpected grade would also fail.
                            helper.assertTrue(batch != null && batch.gives().size() == 1
                                    && ItemStack.matches(batch.gives().get(0), old),
                                    load + ": " + batch);
                        }
                    }
                }
            }
        }
        // A full bench: the cocaine batch uses eight paste and eight reagent.
        var bench = new LabBenchBlockEntity(BlockPos.ZERO, ModBlocks.LAB_BENCH.get().defaultBlockState());
        for (Item item : List.of(ModItems.COCA_PASTE.get(), ModItems.REAGENT.get(),
                ModItems.PRECURSOR.get(), ModItems.SOLVENT.get())) {
            // Each of the four inputs is capped at 16 separately.
            helper.assertTrue(bench.add(item, 99) == 16, "the bench holds 16 of " + item);
        }
        // With everything present cocaine takes priority, is capped at 8 units, and uses only
        // paste and reagent, leaving precursor and solvent untouched.
        StationBlockEntity.Batch cocaine = bench.preview();
        helper.assertTrue(cocaine.uses().get(ModItems.COCA_PASTE.get()) == 8
                && cocaine.uses().get(ModItems.REAGENT.get()) == 8 && cocaine.uses().size() == 2,
                "eight units use eight of each: " + cocaine);
        helper.succeed();
    }

    // === Hoppers ===

    /** A hopper on each side: it feeds from above and empties into the one below. */
    private static void hoppers(GameTestHelper helper, Block block, List<ItemStack> goods,
                                Item result, int count) {
        // Hopper below, station in the middle and hopper above, all stacked around one spot in the
        // test structure.
        BlockPos pos = new BlockPos(2, 3, 2);
        helper.setBlock(pos.below(), Blocks.HOPPER); helper.setBlock(pos, block); helper.setBlock(pos.above(), Blocks.HOPPER);
        var above = (HopperBlockEntity) helper.getBlockEntity(pos.above());
        int pieces = 0;
        for (int i = 0; i < goods.size(); i++) {
            // Copies are stored so the goods list keeps its counts for the checks that follow.
            above.setItem(i, goods.get(i).copy());
            pieces += goods.get(i).getCount();
        }
        // The block being tested must have a StationBlockEntity, or this cast fails.
        var station = (StationBlockEntity) helper.getBlockEntity(pos);

        // The hopper needs up to 8 game ticks per moved item.
        helper.runAfterDelay(pieces * 8L + 20L, () -> {
            for (ItemStack stack : goods) {
                helper.assertTrue(station.loaded(stack.getItem()) == stack.getCount(),
                        "the hopper loaded " + stack + ", got " + station.loaded(stack.getItem()));
            }
            helper.assertTrue(above.isEmpty(), "the hopper above is empty");
            var below = (HopperBlockEntity) helper.getBlockEntity(pos.below());
            // The station must hold its inputs and not pass anything down before a batch has run.
            helper.assertTrue(below.isEmpty(), "nothing comes out before the batch");

            // A length of 1 lets the batch finish on the next tick, so output can start moving at
            // once.
            helper.assertTrue(station.start(helper.getLevel().getGameTime(), 1L) != null, "the batch starts");
            // Then the hopper below takes the output, up to 8 ticks a piece.
            helper.runAfterDelay(count * 8L + 30L, () -> {
                helper.assertTrue(below.countItem(result) == count,
                        "the hopper below took " + count + " " + result + ", got " + below.countItem(result));
                // Once the lower hopper has drained the output, the station must accept a new
                // batch.
                helper.assertTrue(!station.isBusy(), "the emptied station is free again");
                helper.succeed();
            });
        });
    }

    /**
     * The 400-tick timeout covers both waits; the barrel case needs 92 and then 38 ticks.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 400)
    public static void hopperFeedsAndEmptiesTheDehydrator(GameTestHelper helper) {
        // Graded mushrooms go in, showing that hoppers accept graded stacks and that loaded
        // without a grade counts them.
        hoppers(helper, ModBlocks.DEHYDRATOR.get(),
                List.of(Grade.with(new ItemStack(ModItems.FRESH_MUSHROOM.get(), 3), 1)),
                ModItems.DRIED_MUSHROOM.get(), 3);
    }

    @GameTest(template = "gametest_platform", timeoutTicks = 400)
    public static void hopperFeedsAndEmptiesTheBarrel(GameTestHelper helper) {
        // Eight leaves and one canister make exactly one paste.
        hoppers(helper, ModBlocks.EXTRACTION_BARREL.get(),
                List.of(new ItemStack(ModItems.COCA_LEAF.get(), 8), new ItemStack(ModItems.SOLVENT.get(), 1)),
                ModItems.COCA_PASTE.get(), 1);
    }

    @GameTest(template = "gametest_platform", timeoutTicks = 400)
    public static void hopperFeedsAndEmptiesTheBench(GameTestHelper helper) {
        // One paste and one reagent make one unit, which gives three cocaine.
        hoppers(helper, ModBlocks.LAB_BENCH.get(),
                List.of(new ItemStack(ModItems.COCA_PASTE.get(), 1), new ItemStack(ModItems.REAGENT.get(), 1)),
                ModItems.COCAINE.get(), 3);
    }

    @GameTest(template = "gametest_platform", timeoutTicks = 400)
    public static void hopperFeedsAndEmptiesTheOven(GameTestHelper helper) {
        // Two trays of mix come out as two sheets.
        hoppers(helper, ModBlocks.LAB_OVEN.get(),
                List.of(new ItemStack(ModItems.CRYSTAL_MIX.get(), 2)),
                ModItems.CRYSTAL_SHEET.get(), 2);
    }

}
