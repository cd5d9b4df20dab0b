/*
 * Runs in-world game tests for the mod's production chain: item tags and product lookups,
 * data-pack loading, and each station from grow box to scale. Every test places its blocks on the
 * same empty platform template, all at positions relative to the test structure. Each test then
 * drives the station in one of three ways: a mock survival player using the block, a screen button
 * pressed through OpenScreenGameTests, or direct calls on the block entity. It asserts block
 * properties, inventory counts or returned stacks, then calls succeed. Timed batches are finished
 * by handing collect a game time LATER ticks ahead instead of waiting.
 */
package com.obnerel.streettrade.gametest;
import com.obnerel.streettrade.coca.CocaCropBlock;
import com.obnerel.streettrade.coca.ExtractionBarrelBlockEntity;
import com.obnerel.streettrade.lab.LabBenchBlock;
import com.obnerel.streettrade.lab.LabBenchBlockEntity;
import com.obnerel.streettrade.lab.LabOvenBlock;
import com.obnerel.streettrade.lab.LabOvenBlockEntity;
import com.obnerel.streettrade.lab.PillPressBlockEntity;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.registry.ModTags;
import com.obnerel.streettrade.shrooms.DehydratorBlock;
import com.obnerel.streettrade.shrooms.DehydratorBlockEntity;
import com.obnerel.streettrade.shrooms.GrowBoxBlock;
import com.obnerel.streettrade.station.StationBlockEntity;
import com.obnerel.streettrade.supplier.SupplierCatalog;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.streettrade.trade.Product;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the stations, crops and data. Station buttons are pressed
 * through {@link OpenScreenGameTests}.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {
    /**
     * Structure template every test here names; with PrefixGameTestTemplate(false) NeoForge uses
     * this name as given instead of prefixing it with the class name.
     */
    private static final String PLATFORM = "gametest_platform";
    /** Far enough ahead on the game clock for any recipe in here to be ready. */
    private static final long LATER = 10_000_000L;

    /**
     * Only static test methods live here, found by the framework through GameTestHolder, so the
     * class is never instantiated.
     */
    private StreetTradeGameTests() {
    }

    /**
     * Mock survival-mode player holding the given stack in the main hand; tests later swap the
     * held stack with setItemInHand to change what the next use does, and ItemStack.EMPTY gives a
     * bare hand.
     */
    private static Player player(GameTestHelper helper, ItemStack inHand) {
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, inHand);
        return player;
    }

    /**
     * Counts across the whole inventory, so stacks handed out by a station are found whichever
     * slot they land in.
     */
    private static int count(Player player, Item item) {
        return player.getInventory().countItem(item);
    }

    /** Every product is contraband and sells as itself; the inputs are legal. */
    @GameTest(template = PLATFORM)
    public static void contrabandAndProducts(GameTestHelper helper) {
        // For every product, its sold item must carry the CONTRABAND tag and map back to the same
        // product through Product.sold.
        for (Product product : Product.values()) {
            helper.assertTrue(new ItemStack(product.soldItem()).is(ModTags.CONTRABAND),
                    product.key() + " is contraband");
            helper.assertTrue(Product.sold(new ItemStack(product.soldItem())) == product,
                    product.key() + " sells as itself");
        }
        // Production inputs and the empty bag must lack the CONTRABAND tag.
        for (var legal : List.of(
                ModItems.WEED_SEED.get(), ModItems.COCA_SEED.get(), ModItems.SPORE_SYRINGE.get(),
                ModItems.PRECURSOR.get(), ModItems.REAGENT.get(), ModItems.SOLVENT.get(), ModItems.EMPTY_BAG.get())) {
            helper.assertTrue(!new ItemStack(legal).is(ModTags.CONTRABAND), legal + " must not be seized");
        }
        // Exact equality on a double, so any change to the leaf's fine factor fails this check.
        helper.assertTrue(Product.fineFactor(new ItemStack(ModItems.COCA_LEAF.get())) == 4.0,
                "coca leaves are fined as cocaine");
        // weighed returns the product the scale treats an item as, or null when the item is not
        // weighed; crystal maps to CRYSTAL and hash to null.
        helper.assertTrue(Product.weighed(new ItemStack(ModItems.CRYSTAL.get())) == Product.CRYSTAL,
                "crystal goes on the scale");
        helper.assertTrue(Product.weighed(new ItemStack(ModItems.HASH.get())) == null,
                "hash is not weighed");
        // The hammer's crafting remainder is a hammer with damage value 1, so each crafting use
        // hands back the same tool worn by one point.
        ItemStack worn = new ItemStack(ModItems.HAMMER.get()).getCraftingRemainingItem();
        helper.assertTrue(worn.is(ModItems.HAMMER.get()) && worn.getDamageValue() == 1,
                "the hammer wears by one per sheet");
        helper.succeed();
    }

    /** Recipes, loot tables and structure templates all load from the data pack. */
    @GameTest(template = PLATFORM)
    public static void recipesLootAndStructuresLoad(GameTestHelper helper) {
        var level = helper.getLevel();
        // Each path is resolved in the streettrade namespace by id; a path with a slash, such as
        // processing/dry_room, names a recipe in a subfolder.
        for (String recipe : List.of("grow_box", "dehydrator", "extraction_barrel", "lab_bench", "lab_oven", "fume_hood",
                "pill_press", "hammer", "grow_substrate", "crystal", "dry_room", "dry_room_wall", "dry_room_frame",
                "dry_room_dehumidifier", "dry_room_fan", "processing/dry_room",
                "greenhouse", "greenhouse_frame", "greenhouse_glass", "greenhouse_irrigation", "greenhouse_lamp_rail",
                "greenhouse_fan", "greenhouse_filter",
                "extraction_plant", "extraction_casing", "extraction_boiler", "extraction_column", "extraction_tank", "extraction_condenser",
                "lab_reactor", "reactor_casing", "reactor_vessel", "reactor_cooler", "reactor_filter", "reactor_hood")) {
            // byKey returns an Optional, and an empty one means the recipe did not load.
            helper.assertTrue(level.getRecipeManager().byKey(id(recipe)).isPresent(), "recipe " + recipe);
        }
        for (String block : List.of("grow_box", "dehydrator", "coca_crop", "extraction_barrel", "lab_bench",
                "lab_oven", "fume_hood", "pill_press", "dry_room", "dry_room_wall", "dry_room_frame", "dry_room_dehumidifier", "dry_room_fan",
                "greenhouse", "greenhouse_frame", "greenhouse_glass", "greenhouse_irrigation", "greenhouse_lamp_rail",
                "greenhouse_fan", "greenhouse_filter",
                "extraction_plant", "extraction_casing", "extraction_boiler", "extraction_column", "extraction_tank",
                "extraction_condenser", "lab_reactor", "reactor_casing", "reactor_vessel", "reactor_cooler",
                "reactor_filter", "reactor_hood")) {
            // Block loot tables sit under the blocks/ path; getLootTable gives LootTable.EMPTY
            // rather than null for a missing key, which is why the check compares against EMPTY.
            var table = level.getServer().reloadableRegistries()
                    .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, id("blocks/" + block)));
            helper.assertTrue(table != LootTable.EMPTY,
                    "loot table " + block);
        }
        // Every supplier type must offer something; only types whose hideout is non-null also need
        // that structure template to load.
        for (SupplierType type : SupplierType.values()) {
            helper.assertTrue(!SupplierCatalog.offers(type).isEmpty(), "catalogue of " + type.key());
            if (type.hideout() != null) {
                helper.assertTrue(level.getStructureManager().get(type.hideout()).isPresent(),
                        "template " + type.hideout());
            }
        }
        // next links the contacts into a chain: SEEDS leads to SPORES, and CHEMIST ends it with
        // null.
        helper.assertTrue(SupplierType.SEEDS.next() == SupplierType.SPORES
                && SupplierType.CHEMIST.next() == null, "the chain of contacts");
        helper.succeed();
    }

    /**
     * Builds an id in the mod's namespace for recipe and loot-table lookups.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("streettrade", path);
    }

    /** The process, end to end: flush, harvest, flush again. */
    @GameTest(template = PLATFORM)
    public static void growBoxGivesTwoFlushes(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos, ModBlocks.GROW_BOX.get());

        // Substrate in hand moves the empty box from stage 0 to 1, then the syringe moves it to 2.
        var player = player(helper, new ItemStack(ModItems.GROW_SUBSTRATE.get()));
        helper.useBlock(pos, player);
        helper.assertBlockProperty(pos, GrowBoxBlock.STAGE, 1);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SPORE_SYRINGE.get()));
        helper.useBlock(pos, player);
        helper.assertBlockProperty(pos, GrowBoxBlock.STAGE, 2);

        // Force the flush to be ready, then harvest it.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Growth is skipped by setting STAGE to 4 directly; harvesting at 4 returns the box to
        // stage 2 and sets SECOND to mark one flush spent.
        helper.setBlock(pos, helper.getBlockState(pos).setValue(GrowBoxBlock.STAGE, 4));
        helper.useBlock(pos, player);
        helper.assertBlockProperty(pos, GrowBoxBlock.STAGE, 2);
        helper.assertBlockProperty(pos, GrowBoxBlock.SECOND, true);
        // Taken after the first harvest only, so it is the first flush alone and must fall between
        // 3 and 5.
        int first = count(player, ModItems.FRESH_MUSHROOM.get());
        helper.assertTrue(first >= 3 && first <= 5, "first flush gives 3-5, got " + first);

        // A second flush, after which the box is spent.
        helper.setBlock(pos, helper.getBlockState(pos).setValue(GrowBoxBlock.STAGE, 4));
        // With SECOND already true, a harvest at stage 4 sends the box to stage 0, and the
        // inventory total must grow past the first count.
        helper.useBlock(pos, player);
        helper.assertBlockProperty(pos, GrowBoxBlock.STAGE, 0);
        helper.assertTrue(count(player, ModItems.FRESH_MUSHROOM.get()) > first, "second flush gives more");
        helper.succeed();
    }

    /** Processing is gram-for-gram. */
    @GameTest(template = PLATFORM)
    public static void dehydratorDriesGramForGram(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos, ModBlocks.DEHYDRATOR.get());

        // Each use loads one mushroom from the five-stack, hence five uses before the hand is
        // empty.
        var player = player(helper, new ItemStack(ModItems.FRESH_MUSHROOM.get(), 5));
        for (int i = 0; i < 5; i++) {
            helper.useBlock(pos, player);
        }
        helper.assertTrue(player.getMainHandItem().isEmpty(), "all five loaded");

        // Button 0 on the station screen starts the batch, which sets RUNNING on the block.
        OpenScreenGameTests.press(helper, pos, player, 0);
        helper.assertBlockProperty(pos, DehydratorBlock.RUNNING, true);

        DehydratorBlockEntity dehydrator = (DehydratorBlockEntity) helper.getBlockEntity(pos);
        long now = helper.getLevel().getGameTime();
        // Collecting at a time far ahead returns the finished batch as one stack of five and
        // clears RUNNING.
        List<ItemStack> out = dehydrator.collect(now + LATER);
        helper.assertTrue(out.size() == 1 && out.get(0).is(ModItems.DRIED_MUSHROOM.get())
                && out.get(0).getCount() == 5, "five fresh make five dried");
        helper.assertBlockProperty(pos, DehydratorBlock.RUNNING, false);
        helper.succeed();
    }

    /** A ripe shrub is picked back to age one and drops leaves; the bush survives. */
    @GameTest(template = PLATFORM)
    public static void cocaShrubIsPickedNotCut(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos.below(), Blocks.FARMLAND);
        helper.setBlock(pos, ModBlocks.COCA_CROP.get().defaultBlockState()
                .setValue(CocaCropBlock.AGE, 3));

        var player = player(helper, ItemStack.EMPTY);
        // An empty-hand use picks the ripe shrub at AGE 3 back to AGE 1, and a leaf item entity
        // must appear within two blocks.
        helper.useBlock(pos, player);
        helper.assertBlockProperty(pos, CocaCropBlock.AGE, 1);
        helper.assertItemEntityPresent(ModItems.COCA_LEAF.get(), pos, 2.0);
        helper.succeed();
    }

    /**
     * A picked shrub keeps part of its tended count, and its grade when grown
     * back depends on the wet steps it gets after picking.
     */
    @GameTest(template = PLATFORM)
    public static void pickedCocaCanRegrowToTop(GameTestHelper helper) {
        // TENDED 3 on a ripe shrub; picking is expected to leave it at 1.
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos.below(), Blocks.FARMLAND);
        helper.setBlock(pos, ModBlocks.COCA_CROP.get().defaultBlockState()
                .setValue(CocaCropBlock.AGE, 3)
                .setValue(CocaCropBlock.TENDED, 3));

        var player = player(helper, ItemStack.EMPTY);
        helper.useBlock(pos, player);
        helper.assertBlockProperty(pos, CocaCropBlock.TENDED, 1);

        // Let the rest of the bush grow back: wet.
        int stepsLeft = 2;
        // Regrowth is built by hand rather than ticked: AGE 3 with TENDED 1 + stepsLeft, so 1 + 2
        // = 3.
        var regrown = helper.getBlockState(pos).setValue(CocaCropBlock.AGE, 3)
                .setValue(CocaCropBlock.TENDED, 1 + stepsLeft);

        // Without water it regrows dry, and that is worth less.
        var dry = helper.getBlockState(pos).setValue(CocaCropBlock.AGE, 3);
        // Worked case: the regrown state with TENDED 3 grades 3, while the dry state keeps TENDED
        // 1 at AGE 3 and grades 0.
        helper.assertTrue(CocaCropBlock.gradeOf(regrown) == 3, "all remaining steps wet: Top Shelf");
        helper.assertTrue(CocaCropBlock.gradeOf(dry) == 0, "no wet step after picking: Standard");
        helper.succeed();
    }

    /** The preview shows the grade the batch will have. */
    @GameTest(template = PLATFORM)
    public static void stationPreviewShowsTheGrade(GameTestHelper helper) {
        // Constructed at BlockPos.ZERO and never placed in the level, so only its loading, preview
        // and start logic run.
        DehydratorBlockEntity dehydrator = new DehydratorBlockEntity(BlockPos.ZERO,
                ModBlocks.DEHYDRATOR.get().defaultBlockState());
        helper.assertTrue(dehydrator.previewGrade() == 0, "idle: Standard");

        // The third argument is the grade, as the previews show: four at grade 3 preview as 3, and
        // adding two at grade 1 brings the preview down to 1.
        dehydrator.add(ModItems.FRESH_MUSHROOM.get(), 4, 3);
        helper.assertTrue(dehydrator.previewGrade() == 3, "only Top loaded: Top");

        dehydrator.add(ModItems.FRESH_MUSHROOM.get(), 2, 1);
        helper.assertTrue(dehydrator.previewGrade() == 1, "Good among Top: Good");

        // start returns the Batch; its gives list holds the output, and Grade.of on the first
        // stack must equal the last preview, 1.
        List<ItemStack> out = dehydrator.start(0L, 10L).gives();
        helper.assertTrue(Grade.of(out.get(0)) == 1, "the batch agrees with the preview");
        helper.succeed();
    }

    /** The barrel eats what it is given and keeps what it cannot use. */
    @GameTest(template = PLATFORM)
    public static void extractionBarrelUsesLeavesAndSolvent(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos, ModBlocks.EXTRACTION_BARREL.get());
        ExtractionBarrelBlockEntity barrel =
                (ExtractionBarrelBlockEntity) helper.getBlockEntity(pos);

        // add returns how many it accepted, so 20 back means all 20 leaves went in.
        helper.assertTrue(barrel.add(ModItems.COCA_LEAF.get(), 20) == 20, "20 leaves fit");
        helper.assertTrue(barrel.add(ModItems.SOLVENT.get(), 1) == 1, "a canister fits");

        long now = helper.getLevel().getGameTime();
        // start returns null when the loaded inputs cannot form a batch.
        StationBlockEntity.Batch batch = barrel.start(now, 1L);
        helper.assertTrue(batch != null, "20 leaves and a canister start a batch");
        // Of 20 leaves and one canister, 16 leaves and the canister are consumed at start, leaving
        // 4 leaves loaded for a later batch.
        helper.assertTrue(barrel.loaded(ModItems.COCA_LEAF.get()) == 4
                && barrel.loaded(ModItems.SOLVENT.get()) == 0,
                "16 leaves and the canister are used, 4 leaves wait");

        // Collecting at now + LATER returns the finished batch.
        List<ItemStack> out = barrel.collect(now + LATER);
        helper.assertTrue(out.size() == 1 && out.get(0).getCount() == 2
                && out.get(0).is(ModItems.COCA_PASTE.get()), "two lumps of paste");
        helper.succeed();
    }

    /** A bench under the open sky does not work; a roof over it lets it. */
    @GameTest(template = PLATFORM, timeoutTicks = 200)
    public static void labBenchNeedsARoof(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos, ModBlocks.LAB_BENCH.get());
        LabBenchBlockEntity bench = (LabBenchBlockEntity) helper.getBlockEntity(pos);
        // Two paste and three reagent are loaded straight into the block entity, skipping the
        // player.
        bench.add(ModItems.COCA_PASTE.get(), 2);
        bench.add(ModItems.REAGENT.get(), 3);

        var player = player(helper, ItemStack.EMPTY);
        // Pressed with the sky open above the bench, the batch must not start and WORKING stays
        // false.
        OpenScreenGameTests.press(helper, pos, player, 0);
        helper.assertBlockProperty(pos, LabBenchBlock.WORKING, false);

        // Put a roof three blocks up, then try again.
        helper.setBlock(pos.above(3), Blocks.STONE);
        // The second press runs 40 ticks after the roof is set, well inside the 200-tick timeout
        // given to this test.
        helper.runAfterDelay(40L, () -> {
            OpenScreenGameTests.press(helper, pos, player, 0);
            helper.assertBlockProperty(pos, LabBenchBlock.WORKING, true);

            // result lists what the running batch gives: six cocaine, with reagent down from three
            // to one, so two were used.
            List<ItemStack> result = bench.result();
            helper.assertTrue(result.size() == 1 && result.get(0).is(ModItems.COCAINE.get())
                    && result.get(0).getCount() == 6, "two paste and two reagent make six grams");
            helper.assertTrue(bench.loaded(ModItems.REAGENT.get()) == 1, "one reagent left");
            helper.succeed();
        });
    }

    /** One bench but two processes: what runs is what is loaded. */
    @GameTest(template = PLATFORM)
    public static void labBenchPicksTheBatch(GameTestHelper helper) {
        // Two benches four blocks apart, each loaded with a different mix.
        BlockPos crystal = new BlockPos(2, 1, 2);
        BlockPos pills = new BlockPos(6, 1, 2);
        helper.setBlock(crystal, ModBlocks.LAB_BENCH.get());
        helper.setBlock(pills, ModBlocks.LAB_BENCH.get());

        // Five precursor and one reagent, nothing else.
        LabBenchBlockEntity first = (LabBenchBlockEntity) helper.getBlockEntity(crystal);
        first.add(ModItems.PRECURSOR.get(), 5);
        first.add(ModItems.REAGENT.get(), 1);
        // preview computes the batch the bench would run without starting it; with five precursor,
        // the single reagent caps output at one crystal mix.
        StationBlockEntity.Batch mix = first.preview();
        helper.assertTrue(mix != null && mix.gives().get(0).is(ModItems.CRYSTAL_MIX.get())
                && mix.gives().get(0).getCount() == 1, "the reagent limits crystal mix to one tray");

        // A second bench with precursor and solvent runs the pill line instead.
        LabBenchBlockEntity second = (LabBenchBlockEntity) helper.getBlockEntity(pills);
        second.add(ModItems.PRECURSOR.get(), 3);
        second.add(ModItems.SOLVENT.get(), 5);
        // Precursor with solvent selects the pill line instead: three precursor make six portions
        // of pill powder.
        StationBlockEntity.Batch powder = second.preview();
        helper.assertTrue(powder != null && powder.gives().get(0).is(ModItems.PILL_POWDER.get())
                && powder.gives().get(0).getCount() == 6, "three precursor and solvent make six portions");
        helper.succeed();
    }

    /** The oven is vented by a nearby fume hood and holds four trays. */
    @GameTest(template = PLATFORM)
    public static void labOvenLooksForAHood(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos, ModBlocks.LAB_OVEN.get());
        var level = helper.getLevel();

        // vented queries the level directly, so it takes the absolute position rather than the
        // test-relative one.
        helper.assertTrue(!LabOvenBlock.vented(level, helper.absolutePos(pos)), "no hood yet");
        // The hood sits at offset (+2, +2, +1) from the oven at (2, 1, 2), and vented must find it
        // there.
        helper.setBlock(new BlockPos(4, 3, 3), ModBlocks.FUME_HOOD.get());
        helper.assertTrue(LabOvenBlock.vented(level, helper.absolutePos(pos)), "hood two over, one up and two across");

        LabOvenBlockEntity oven = (LabOvenBlockEntity) helper.getBlockEntity(pos);
        // add returns the accepted count: six trays offered, four taken.
        helper.assertTrue(oven.add(ModItems.CRYSTAL_MIX.get(), 6) == 4, "four trays at most");
        helper.succeed();
    }

    /** One pull makes three pills from one portion and one charge of binder. */
    @GameTest(template = PLATFORM)
    public static void pillPressMakesThreePerPull(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos, ModBlocks.PILL_PRESS.get());
        PillPressBlockEntity press = (PillPressBlockEntity) helper.getBlockEntity(pos);
        // Two powder portions, then one tub of binder, which must be accepted whole and give four
        // charges.
        press.addPowder(2);
        helper.assertTrue(press.addBinder(1) == 1 && press.charges() == 4, "a tub is four charges");

        var player = player(helper, ItemStack.EMPTY);
        // Button 0 performs one pull: three pills to the player, powder from 2 to 1 and charges
        // from 4 to 3.
        OpenScreenGameTests.press(helper, pos, player, 0);
        helper.assertTrue(count(player, ModItems.PILL.get()) == 3, "one pull, three pills");
        helper.assertTrue(press.powder() == 1 && press.charges() == 3, "one portion and one charge used");
        helper.succeed();
    }

    /** The pan cannot hold two kinds at once. */
    @GameTest(template = PLATFORM)
    public static void scaleBagsOneKindAtATime(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos, ModBlocks.SCALE.get());
        // Three uses put the three dried mushrooms on the pan one at a time.
        var player = player(helper, new ItemStack(ModItems.DRIED_MUSHROOM.get(), 3));
        for (int i = 0; i < 3; i++) {
            helper.useBlock(pos, player);
        }

        // Powder does not go on with the mushrooms, and does not clear them.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COCAINE.get()));
        // While mushrooms are on the pan, a use with cocaine is refused, so the held stack stays
        // at one.
        helper.useBlock(pos, player);
        helper.assertTrue(player.getMainHandItem().getCount() == 1, "no powder on a pan of mushrooms");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.EMPTY_BAG.get(), 4));
        // A use with empty bags in hand fills exactly one shroom bag from the pan.
        helper.useBlock(pos, player);
        helper.assertTrue(count(player, ModItems.SHROOM_BAG.get()) == 1, "one bag of mushrooms weighed out");
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Button 0 takes back what is left on the pan; of the three loaded, two return, so one
        // went into the bag.
        OpenScreenGameTests.take(helper, pos, player, 0);
        helper.assertTrue(count(player, ModItems.DRIED_MUSHROOM.get()) == 2, "the rest comes back");
        helper.succeed();
    }
}
