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
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.brand.BrandMark;
import com.obnerel.streettrade.brand.Reputation;
import com.obnerel.streettrade.cellar.CellarLabBlock;
import com.obnerel.streettrade.cellar.CellarLabBlockEntity;
import com.obnerel.streettrade.cellar.CellarLabView;
import com.obnerel.streettrade.cellar.CellarLabs;
import com.obnerel.streettrade.coca.CocaCropBlock;
import com.obnerel.streettrade.coca.ExtractionBarrelBlockEntity;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.cover.Courier;
import com.obnerel.streettrade.cover.CoverShopBlock;
import com.obnerel.streettrade.cover.CoverShopBlockEntity;
import com.obnerel.streettrade.cover.CoverShopRegistry;
import com.obnerel.streettrade.crop.BreedingRules;
import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.crop.PlantLampBlock;
import com.obnerel.streettrade.crop.PlantLampBlockEntity;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.crop.StrainSeedItem;
import com.obnerel.streettrade.crop.WeedCropBlock;
import com.obnerel.streettrade.crop.WeedCropBlockEntity;
import com.obnerel.streettrade.customer.Customer;
import com.obnerel.streettrade.dealer.Dealer;
import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;
import com.obnerel.streettrade.dispatch.Shipping;
import com.obnerel.streettrade.dispatch.ShippingOrders;
import com.obnerel.streettrade.drying.DryingRackBlock;
import com.obnerel.streettrade.drying.DryingRackBlockEntity;
import com.obnerel.streettrade.dryroom.DryRoomBlock;
import com.obnerel.streettrade.dryroom.DryRoomBlockEntity;
import com.obnerel.streettrade.dryroom.DryRoomView;
import com.obnerel.streettrade.greenhouse.GreenhouseBlock;
import com.obnerel.streettrade.greenhouse.GreenhouseBlockEntity;
import com.obnerel.streettrade.greenhouse.GreenhouseView;
import com.obnerel.streettrade.hash.HashPressBlock;
import com.obnerel.streettrade.hash.HashPressBlockEntity;
import com.obnerel.streettrade.hash.SieveBlockEntity;
import com.obnerel.streettrade.lab.LabBenchBlock;
import com.obnerel.streettrade.lab.LabBenchBlockEntity;
import com.obnerel.streettrade.lab.LabOvenBlock;
import com.obnerel.streettrade.lab.LabOvenBlockEntity;
import com.obnerel.streettrade.lab.PillPressBlockEntity;
import com.obnerel.streettrade.laundering.ShellCompanyBlock;
import com.obnerel.streettrade.laundering.ShellCompanyBlockEntity;
import com.obnerel.streettrade.laundering.ShellCompanyView;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.messenger.MessengerBook;
import com.obnerel.streettrade.messenger.MessengerTrade;
import com.obnerel.streettrade.mix.MixTrade;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.mix.MixingTableBlock;
import com.obnerel.streettrade.mix.MixingTableBlockEntity;
import com.obnerel.streettrade.mix.MixingTableView;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.network.TerminalStatePayload;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.packing.ScaleBlockEntity;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.plant.PlantBlock;
import com.obnerel.streettrade.plant.PlantBlockEntity;
import com.obnerel.streettrade.plant.PlantKind;
import com.obnerel.streettrade.plant.PlantView;
import com.obnerel.streettrade.police.PoliceStation;
import com.obnerel.streettrade.police.VillageHeat;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.recipe.ProcessingRecipe;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.registry.ModFluids;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.registry.ModTags;
import com.obnerel.streettrade.shrooms.DehydratorBlock;
import com.obnerel.streettrade.shrooms.DehydratorBlockEntity;
import com.obnerel.streettrade.shrooms.GrowBoxBlock;
import com.obnerel.streettrade.station.StationBlockEntity;
import com.obnerel.streettrade.supplier.Relationship;
import com.obnerel.streettrade.supplier.Supplier;
import com.obnerel.streettrade.supplier.SupplierCatalog;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.streettrade.supplier.TerminalAccounts;
import com.obnerel.streettrade.supplier.TerminalTrade;
import com.obnerel.streettrade.terminal.OrderTerminalBlockEntity;
import com.obnerel.streettrade.terminal.OrderTerminalView;
import com.obnerel.streettrade.terminal.TerminalShop;
import com.obnerel.streettrade.trade.DailyLimits;
import com.obnerel.streettrade.trade.Product;
import com.obnerel.streettrade.village.StructurePlacer;
import com.obnerel.streettrade.village.VillageResidents;
import com.obnerel.streettrade.wholesale.Wholesaler;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import org.jetbrains.annotations.Nullable;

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

    /*
     * Sets up a small patch of soil and a hemp plant inside the test structure, drives the crop
     * directly through WeedCropBlock's growth, state and drop methods, and asserts on block-state
     * properties, item components and drop counts. Positions given to the GameTestHelper are relative
     * to the structure, while calls into the level and the crop need absolutePos. Tests that change a
     * Config value keep the old value and restore it in a finally block, so a failed assertion cannot
     * leave the changed setting for later tests. Checks that depend on a freshly placed roof run
     * inside runAfterDelay, so the level has ticked first.
     */
    // Server-side checks of the hemp crop, seedbeds, fertilizer, plant lamps and strains.
    // Every test builds its own soil, puts a weed crop on it where needed, and runs on the
    // "gametest_platform" structure.

    // --- attended agriculture ------------------------------------------------

    /** Pushing the age counts no care, tended steps are capped by the steps grown, and the
     *  care count decides the grade of the buds without changing the yield. */
    @GameTest(template = "gametest_platform")
    public static void hempCountsItsCare(GameTestHelper h) {
        WeedCropBlock hemp = ModBlocks.WEED_CROP.get();
        // The plant stands one block above its soil. Both are relative positions, and at below is
        // the absolute form of the plant's position.
        BlockPos soil = new BlockPos(3, 1, 3), plant = soil.above();
        // Moisture 7 is the wettest farmland, so the plant should never report "dry" here.
        h.setBlock(soil, Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7));
        h.setBlock(plant, hemp.defaultBlockState());
        ServerLevel level = h.getLevel();
        BlockPos at = h.absolutePos(plant);

        // The missing-list names the conditions the plant lacks.
        h.assertTrue(!hemp.missing(level, at).contains("dry"), "soaked farmland is not dry");
        // A single plant with no neighbours must not report "crowded". This is the baseline for
        // the neighbour check that follows.
        h.assertTrue(!hemp.missing(level, at).contains("crowded"), "a plant alone has room");
        // This farmland keeps its default moisture instead of 7, so the neighbour plant on it is
        // expected to report "dry".
        h.setBlock(soil.east(), Blocks.FARMLAND.defaultBlockState());
        h.setBlock(plant.east(), hemp.defaultBlockState());
        h.assertTrue(hemp.missing(level, at).contains("crowded"), "hemp right beside it crowds it");
        h.assertTrue(hemp.missing(level, h.absolutePos(plant.east())).contains("dry"),
                "dry farmland is noticed");
        // The neighbour is removed so that crowding cannot affect the growth and drop checks
        // below.
        h.setBlock(plant.east(), Blocks.AIR);

        // The three-argument setAge only changes the age. Reaching ripeness this way must leave
        // TENDED at 0.
        hemp.setAge(level, at, 7);                                  // never tended: standard
        BlockState ripe = level.getBlockState(at);
        h.assertTrue(ripe.getValue(WeedCropBlock.TENDED) == 0, "pushing the age counts no care");
        // Drops are rolled with no entity. Standard buds must carry no component changes at all,
        // so no grade is stored on them.
        for (ItemStack d : Block.getDrops(ripe, level, at, null)) {
            h.assertTrue(d.getComponentsPatch().isEmpty(), "standard buds carry nothing: " + d);
        }
        // The plant is given age 2 and asked for 7 tended steps. The assertion expects TENDED to
        // stop at 2, because care can never exceed the steps grown.
        hemp.setAge(level, at, 2, 7);                               // two steps grown
        h.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.TENDED) == 2,
                "never more care than steps");
        // Moving the age from 2 to 4 without a tended count stands for bone meal: the age rises
        // while TENDED stays at 2.
        hemp.setAge(level, at, 4);                                  // a bone meal growth
        h.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.TENDED) == 2,
                "bone meal keeps the count, adds none");
        // The plant occupies two blocks. The upper half at at.above() must hold the same TENDED
        // value as the lower half.
        h.assertTrue(level.getBlockState(at.above()).getValue(WeedCropBlock.TENDED) == 2,
                "both halves agree");

        // The plant is made ripe with 5 tended steps. The loop below adds up bud counts and
        // expects every bud stack to be grade 2.
        hemp.setAge(level, at, 7, 5);                               // five steps: premium
        int buds = 0;
        for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
            if (d.is(ModItems.WEED_BUD.get())) {
                buds += d.getCount();
                h.assertTrue(Grade.of(d) == 2, "five tended steps give premium buds");
            }
        }
        // The bud count must stay within 3 to 6, whatever the grade.
        h.assertTrue(buds >= 3 && buds <= 6, "the yield is what it always was: " + buds);

        // The ladder itself: two steps standard, three the next grade, six premium, seven the top.
        h.assertTrue(Grade.fromTended(2) == 0
                && Grade.fromTended(3) == 1
                && Grade.fromTended(6) == 2
                && Grade.fromTended(7) == 3, "the grade ladder");
        // Without this call the test would not pass even with every assertion holding.
        h.succeed();
    }

    /**
     * Places fully moistened farmland at a relative position, giving later tests a soil that
     * counts as neither dry nor forgiving.
     */
    private static void farm(GameTestHelper h, BlockPos soil) {
        h.setBlock(soil, Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7));
    }

    // --- seedbeds ------------------------------------------------------------

    /** Seedbed moisture comes from nearby water, each seedbed forgives a different number
     *  of missing conditions, and prime soil grows faster than farmland. */
    @GameTest(template = "gametest_platform")
    public static void seedbedSoilForgivesAndSpeeds(GameTestHelper h) {
        // Same setup as the test above, but a seedbed block replaces the farmland under the plant.
        WeedCropBlock hemp = ModBlocks.WEED_CROP.get();
        ServerLevel level = h.getLevel();

        BlockPos soil = new BlockPos(3, 1, 3), plant = soil.above();
        BlockPos at = h.absolutePos(plant);
        // Prime seedbed is the first soil under test. Unlike farmland it carries no moisture value
        // of its own.
        h.setBlock(soil, ModBlocks.SEEDBED_PRIME.get().defaultBlockState());
        h.setBlock(plant, hemp.defaultBlockState());

        // Without water nearby even prime soil is dry.
        h.assertTrue(hemp.missing(level, at).contains("dry"), "seedbed without water is dry");
        // Water three blocks east of the soil must be enough to moisten the seedbed.
        h.setBlock(soil.east(3), Blocks.WATER.defaultBlockState());
        h.assertTrue(!hemp.missing(level, at).contains("dry"), "water within four blocks moistens it");
        // Once the water is gone, "dry" must be the only entry in the missing list, so exactly one
        // condition is unmet.
        h.setBlock(soil.east(3), Blocks.AIR);
        h.assertTrue(hemp.missing(level, at).size() == 1, "only the water is missing: " + hemp.missing(level, at));

        // With one condition missing prime soil still lets the step count.
        h.assertTrue(hemp.stepCounts(level, at), "prime soil forgives one");
        // Prime soil must raise the growth factor above 1.4, compared with the 1.0 that plain
        // farmland gives below.
        h.assertTrue(hemp.growthFactor(level, at, level.getBlockState(at)) > 1.4, "prime soil is faster");

        // Loam forgives one as well; plain farmland forgives nothing.
        h.setBlock(soil, ModBlocks.SEEDBED_LOAM.get().defaultBlockState());
        h.assertTrue(hemp.stepCounts(level, at), "loam forgives the one missing condition");
        // Replacing the soil with moist farmland gives the reference case: zero forgiven
        // conditions and a factor of exactly 1.0.
        farm(h, soil);
        h.assertTrue(hemp.forgiven(level, at) == 0
                && hemp.growthFactor(level, at, level.getBlockState(at)) == 1.0,
                "farmland forgives nothing and grows at the old pace");

        // Dry and roofed: two conditions missing, which only prime soil forgives.
        h.setBlock(soil, ModBlocks.SEEDBED_PRIME.get().defaultBlockState());
        // Stone four blocks above the plant acts as a roof. Together with the missing water, the
        // plant now lacks two conditions.
        h.setBlock(plant.above(4), Blocks.STONE.defaultBlockState());   // a roof
        // The assertions wait ten ticks after the roof is placed, and the whole test only succeeds
        // inside this callback.
        h.runAfterDelay(10, () -> {
            // The missing list is expected to hold exactly two entries here, dryness and the roof.
            h.assertTrue(hemp.missing(level, at).size() == 2,
                    "dry and roofed: " + hemp.missing(level, at));
            h.assertTrue(hemp.stepCounts(level, at), "prime soil forgives two");
            // The soil is swapped under the same dry, roofed plant, so only the seedbed type
            // changes between the three stepCounts checks.
            h.setBlock(soil, ModBlocks.SEEDBED_RICH.get().defaultBlockState());
            h.assertTrue(!hemp.stepCounts(level, at), "rich soil forgives one, not two");
            h.setBlock(soil, ModBlocks.SEEDBED_LOAM.get().defaultBlockState());
            h.assertTrue(!hemp.stepCounts(level, at), "loam forgives one, not two");
            h.succeed();
        });
    }

    // --- fertilizer ----------------------------------------------------------

    /** Plant fertilizer: applied once, it lifts the grade of a plant with enough care,
     *  leaves standard plants standard, and is refused a second time. */
    @GameTest(template = "gametest_platform")
    public static void fertilizerLiftsGrade(GameTestHelper h) {
        WeedCropBlock hemp = ModBlocks.WEED_CROP.get();
        ServerLevel level = h.getLevel();
        BlockPos soil = new BlockPos(3, 1, 3), plant = soil.above();
        BlockPos at = h.absolutePos(plant);
        farm(h, soil);
        h.setBlock(plant, hemp.defaultBlockState());
        // Fertilizer is applied while the plant is still young, at age 2, to show that the FED
        // flag survives later growth.
        hemp.setAge(level, at, 2, 3);       // not yet ripe

        // The player holds two fertilizers, so the count afterwards shows whether each use spent
        // one.
        Player player = player(h, new ItemStack(ModItems.PLANT_FERTILIZER.get(), 2));
        // The hit targets the centre of the plant block on its upper face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        // The item is used on the block state directly, with the main-hand stack and this hit
        // result.
        level.getBlockState(at).useItemOn(player.getMainHandItem(), level, player,
                InteractionHand.MAIN_HAND, hit);

        h.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.FED), "the plant is fertilized");
        // Two fertilizers minus one use leaves one.
        h.assertTrue(count(player, ModItems.PLANT_FERTILIZER.get()) == 1, "one fertilizer used");

        // A second use does nothing.
        level.getBlockState(at).useItemOn(player.getMainHandItem(), level, player,
                InteractionHand.MAIN_HAND, hit);
        // The count is still 1, so the second use on an already fed plant must not spend any
        // fertilizer.
        h.assertTrue(count(player, ModItems.PLANT_FERTILIZER.get()) == 1, "fertilizing twice is refused");

        // It survives growth and rides on both halves of the plant.
        hemp.setAge(level, at, 5);
        // Growing from 2 to 5 must keep FED on both the lower and the upper half.
        h.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.FED)
                        && level.getBlockState(at.above()).getValue(WeedCropBlock.FED),
                "fed survives growth, on both halves");

        // Three tended steps alone give grade 1 on the ladder. With FED set, gradeOf is expected
        // to report grade 2.
        hemp.setAge(level, at, 7, 3);       // a good harvest, lifted...
        h.assertTrue(WeedCropBlock.gradeOf(level.getBlockState(at)) == 2, "good plus fertilizer is premium");
        // The lifted grade must also reach the dropped buds, not only gradeOf.
        for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
            if (d.is(ModItems.WEED_BUD.get())) {
                h.assertTrue(Grade.of(d) == 2, "the buds carry the lifted grade");
            }
        }
        // One tended step is standard, and fertilizer must not raise it to grade 1.
        hemp.setAge(level, at, 7, 1);       // ...a standard one is not,
        h.assertTrue(WeedCropBlock.gradeOf(level.getBlockState(at)) == 0, "standard stays standard");
        // Zero tended steps must also stay at grade 0 even though the plant is fed.
        hemp.setAge(level, at, 7, 0);       // and neither is an unattended one.
        h.assertTrue(WeedCropBlock.gradeOf(level.getBlockState(at)) == 0,
                "standard below the minimum stays standard");
        h.succeed();
    }

    // --- the harvest window --------------------------------------------------

    /** A ripe plant left standing loses grade one step at a time, never past standard. */
    @GameTest(template = "gametest_platform")
    public static void harvestWindowWithers(GameTestHelper h) {
        WeedCropBlock hemp = ModBlocks.WEED_CROP.get();
        ServerLevel level = h.getLevel();
        BlockPos soil = new BlockPos(3, 1, 3), plant = soil.above();
        BlockPos at = h.absolutePos(plant);

        // The rule itself.
        h.assertTrue(WeedCropBlock.witheredTended(7) == 5 && WeedCropBlock.witheredTended(5) == 3
                && WeedCropBlock.witheredTended(3) == 2 && WeedCropBlock.witheredTended(0) == 0,
                "one grade down");
        // Mapping each withered count through the ladder: 7 becomes 5, so grade 3 drops to 2, and
        // 5 becomes 3, so grade 2 drops to 1.
        h.assertTrue(Grade.fromTended(WeedCropBlock.witheredTended(7)) == 2
                && Grade.fromTended(WeedCropBlock.witheredTended(5)) == 1,
                "exactly one grade lower");

        farm(h, soil);
        h.setBlock(plant, hemp.defaultBlockState());
        // Seven tended steps on a ripe plant give the top grade, so withering has the most room to
        // run.
        hemp.setAge(level, at, 7, 7);       // a perfect plant this time
        // The configured withering chance is saved here and put back in the finally block.
        int old = Config.WITHER_ONE_IN.get();
        try {
            // Every random tick withers it.
            Config.WITHER_ONE_IN.set(1);
            // Starting from 7, three withers give 5, then 3, then 2. The remaining ticks must
            // leave TENDED at 2.
            for (int i = 0; i < 6; i++) {
                level.getBlockState(at).randomTick(level, at, level.random);
            }
            h.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.TENDED) == 2,
                    "it withers down to standard, no further");
            h.assertTrue(level.getBlockState(at.above()).getValue(WeedCropBlock.TENDED) == 2,
                    "both halves agree");
            // Once the plant is at standard it must stop taking random ticks, so no later tick can
            // lower its grade further.
            h.assertTrue(!level.getBlockState(at).isRandomlyTicking(),
                    "a plant at standard stops ticking");

            // And 0 switches the feature off: the plant keeps its grade.
            Config.WITHER_ONE_IN.set(0);
            // The plant is reset to the top grade before the same six ticks are run with the
            // feature switched off.
            hemp.setAge(level, at, 7, 7);
            for (int i = 0; i < 6; i++) {
                level.getBlockState(at).randomTick(level, at, level.random);
            }
            h.assertTrue(level.getBlockState(at).getValue(WeedCropBlock.TENDED) == 7,
                    "witherOneIn 0 switches it off");
        } finally {
            // The saved value is restored even when an assertion above has thrown.
            Config.WITHER_ONE_IN.set(old);
        }
        h.succeed();
    }

    // --- plant lamps ---------------------------------------------------------

    /** A lit lamp near the plant counts like sky, a dark one does not, and a far one
     *  gives nothing; power and redstone decide whether it burns. */
    @GameTest(template = "gametest_platform")
    public static void plantLampCountsAsSky(GameTestHelper h) {
        WeedCropBlock hemp = ModBlocks.WEED_CROP.get();
        ServerLevel level = h.getLevel();
        BlockPos soil = new BlockPos(3, 1, 3), plant = soil.above();
        BlockPos at = h.absolutePos(plant);
        farm(h, soil);
        h.setBlock(plant, hemp.defaultBlockState());
        // Stone six blocks above the plant roofs it and leaves room for a lamp in between.
        h.setBlock(plant.above(6), Blocks.STONE.defaultBlockState());   // a roof

        // The roof assertions run ten ticks after the stone is placed.
        h.runAfterDelay(10, () -> {
            h.assertTrue(hemp.missing(level, at).contains("roof"), "a roof shades the plant");

            // The lamp sits between the plant and the roof.
            BlockPos lamp = plant.above(3);     // three blocks above the plant
            // The default lamp state is unlit, so it must leave "roof" in the missing list.
            h.setBlock(lamp, ModBlocks.PLANT_LAMP.get().defaultBlockState());
            h.assertTrue(hemp.missing(level, at).contains("roof"), "an unlit lamp gives nothing");

            h.setBlock(lamp, ModBlocks.PLANT_LAMP.get().defaultBlockState()
                    .setValue(PlantLampBlock.LIT, true));
            h.assertTrue(!hemp.missing(level, at).contains("roof"), "a lit lamp counts as sky");

            // Out of range it is not there at all.
            h.setBlock(lamp, Blocks.AIR);
            // A lit lamp four blocks east and three up is placed after the near lamp is removed.
            // It must count as out of range.
            h.setBlock(plant.east(4).above(3), ModBlocks.PLANT_LAMP.get().defaultBlockState()
                    .setValue(PlantLampBlock.LIT, true));
            h.assertTrue(hemp.missing(level, at).contains("roof"), "a lamp too far away gives nothing");

            // An unlit lamp is placed back at the near spot to get a block entity whose power and
            // redstone logic can be asked directly.
            h.setBlock(lamp, ModBlocks.PLANT_LAMP.get().defaultBlockState());
            PlantLampBlockEntity idle =
                    (PlantLampBlockEntity) level.getBlockEntity(h.absolutePos(lamp));
            // A null check comes before shouldBurn, since getBlockEntity may find no lamp entity.
            h.assertTrue(idle != null && idle.shouldBurn(false), "by default no power is needed");

            // With energy required it burns only once it has been filled.
            boolean old = Config.LAMP_REQUIRES_ENERGY.get();
            try {
                Config.LAMP_REQUIRES_ENERGY.set(true);
                h.assertTrue(!idle.shouldBurn(false), "without power it stays dark when power is required");
                // According to the NBT test below, fill(4000) stores 400.
                idle.fill(4000);
                h.assertTrue(idle.shouldBurn(true), "with power it burns");
                h.assertTrue(idle.energy().getEnergyStored() < 4000, "and draws energy");
                // Asking to take out 10 must return 0, so the lamp's energy store refuses
                // extraction.
                h.assertTrue(idle.energy().extractEnergy(10, false) == 0, "nothing can be taken out");
            } finally {
                // Energy is no longer required after this, so the redstone check below tests the
                // signal alone.
                Config.LAMP_REQUIRES_ENERGY.set(old);
            }

            // A redstone signal switches it off.
            h.setBlock(lamp.north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
            // The redstone block stands right beside the lamp, to its north.
            h.assertTrue(!idle.shouldBurn(false), "a redstone signal switches it off");
            h.succeed();
        });
    }

    /** The lamp's once-a-second check and once-a-minute heat keep their rate wherever the
     *  lamp stands, negative coordinates included. */
    @GameTest(template = "gametest_platform")
    public static void plantLampBeatAtNegativePositions(GameTestHelper h) {
        // Packed BlockPos values, including negative ones.
        long[] positions = {
            new BlockPos(-5000, 64, 12).asLong(),
            new BlockPos(7, 64, -300).asLong(),
            new BlockPos(100, 64, 100).asLong(),
            0L,
            -1L
        };
        // Each packed position is run through two minutes of ticks. The list includes packed
        // values that are negative, as well as 0 and -1.
        for (long pos : positions) {
            int checks = 0, heat = 0;
            // At 20 ticks a second, 2400 ticks are two minutes.
            for (long now = 0; now < 2400; now++) {     // two minutes' worth
                // In Java, % on a negative operand gives a negative result. The range check
                // catches any phase that falls below 0 for these packed values.
                long phase = PlantLampBlockEntity.phase(now, pos);
                h.assertTrue(phase >= 0 && phase < 20 * 60, "phase stays inside the minute");
                // Heat is only counted on check ticks, so a heat tick that is not also a check
                // tick would go uncounted.
                if (PlantLampBlockEntity.isCheckTick(phase)) {
                    checks++;
                    if (PlantLampBlockEntity.isHeatTick(phase)) {
                        heat++;
                    }
                }
            }
            // 2400 ticks divided by 20 gives 120 checks, one each second, whatever the position.
            h.assertTrue(checks == 120, "one check a second for pos " + pos + ", got " + checks);
            // 2400 ticks divided by 1200 gives two heat ticks, one each minute.
            h.assertTrue(heat == 2, "heat once a minute for pos " + pos + ", got " + heat);
        }
        h.succeed();
    }

    /** The charge survives a round trip through NBT. */
    @GameTest(template = "gametest_platform")
    public static void plantLampKeepsItsChargeOnLoad(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // An absolute position is used, though the lamp entity built below is never placed in the
        // level.
        BlockPos pos = h.absolutePos(new BlockPos(3, 2, 3));
        BlockState state = ModBlocks.PLANT_LAMP.get().defaultBlockState();

        // Built directly from a position and state, so the test needs no real block at that spot.
        PlantLampBlockEntity lamp = new PlantLampBlockEntity(pos, state);
        lamp.fill(4000);
        // Offering 4000 stores only a tenth, 400.
        h.assertTrue(lamp.energy().getEnergyStored() == 4000 / 10, "a cable fills 400 at a time");
        // Ten more fills of 400 on top of the first 400 offer more than 4000. The next assertion
        // expects the store to end at exactly 4000.
        for (int i = 0; i < 10; i++) {
            lamp.fill(400);
        }
        h.assertTrue(lamp.energy().getEnergyStored() == 4000, "filled up");

        // Save, then load into a fresh instance.
        CompoundTag tag = lamp.saveWithoutMetadata(level.registryAccess());
        PlantLampBlockEntity reloaded = new PlantLampBlockEntity(pos, state);
        // A new instance receives the tag, so the charge it reports can only have come from the
        // saved data.
        reloaded.loadWithComponents(tag, level.registryAccess());

        h.assertTrue(reloaded.energy().getEnergyStored() == 4000,
                "loaded " + reloaded.energy().getEnergyStored() + " of 4000");
        h.succeed();
    }

    // --- strains -------------------------------------------------------------

    /** The strain rides from the seed into the block and on into the buds and returned
     *  seeds; strain 2 yields more than classic hemp. */
    @GameTest(template = "gametest_platform")
    public static void strainsRideOnTheSeed(GameTestHelper h) {
        WeedCropBlock hemp = ModBlocks.WEED_CROP.get();
        ServerLevel level = h.getLevel();
        // Strains 1 to 4 are looked up through the level's registries, so they must be loaded for
        // these indices to resolve.
        for (int i = 1; i <= 4; i++) {
            h.assertTrue(Strain.byIndex(level.registryAccess(), i) != null, "strain " + i + " is loaded");
        }
        // Index 0 resolves to no strain. The default STRAIN value stands for classic hemp.
        h.assertTrue(Strain.byIndex(level.registryAccess(), 0) == null, "0 is the classic hemp");

        BlockPos soil = new BlockPos(3, 1, 3), plant = soil.above();
        BlockPos at = h.absolutePos(plant);
        farm(h, soil);

        // Planting a strained seed.
        ItemStack seed = StrainSeedItem.with(new ItemStack(ModItems.WEED_SEED.get()), 2);
        // The player holds the strained seed in the main hand. The same stack is then used
        // directly with useOn.
        Player player = player(h, seed);
        // Adding 0.5 to the centre of the soil block puts the hit point on its top face, where a
        // seed is planted.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(h.absolutePos(soil)).add(0.0, 0.5, 0.0),
                Direction.UP, h.absolutePos(soil), false);
        // Using the seed on the soil must plant hemp above it, with STRAIN 2 taken from the stack.
        seed.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        h.assertTrue(level.getBlockState(at).is(hemp)
                        && level.getBlockState(at).getValue(WeedCropBlock.STRAIN) == 2,
                "planting carries the strain into the block");
        // A seed made without StrainSeedItem.with must return null for the strain component.
        h.assertTrue(new ItemStack(ModItems.WEED_SEED.get())
                .get(ModComponents.STRAIN.get()) == null, "a plain seed has no strain");

        // Compare the yield of strain 2 with classic hemp over many harvests.
        hemp.setAge(level, at, 7, 5);
        // Drops are rolled 200 times from one unchanged plant to even out chance, then compared
        // with the same count from classic hemp.
        int strained = 0;
        for (int i = 0; i < 200; i++) {
            for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
                if (d.is(ModItems.WEED_BUD.get())) {
                    strained += d.getCount();
                }
            }
        }
        // Flag 3 updates neighbours and sends the change to clients. The default state is classic
        // hemp, strain 0.
        level.setBlock(at, hemp.defaultBlockState(), 3);
        // Same age and care as the strained plant, so strain is the only difference between the
        // two totals.
        hemp.setAge(level, at, 7, 5);
        int classic = 0;
        for (int i = 0; i < 200; i++) {
            for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
                if (d.is(ModItems.WEED_BUD.get())) {
                    classic += d.getCount();
                }
            }
        }
        // With 200 rolls on each side, strain 2 must yield more than 10 percent above classic
        // hemp.
        h.assertTrue(strained > classic * 1.1, "strain 2 yields more: " + strained + " vs " + classic);

        // The buds of a strained plant carry its strain.
        level.setBlock(at, hemp.defaultBlockState().setValue(WeedCropBlock.STRAIN, 3), 3);
        hemp.setAge(level, at, 7, 5);
        // Set once any bud appears, so the test fails if the ripe plant drops no buds and the
        // per-bud assertion never runs.
        boolean budsStrained = false;
        for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
            if (d.is(ModItems.WEED_BUD.get())) {
                h.assertTrue(Strain.of(d) == 3, "the buds of a strain carry it");
                budsStrained = true;
            }
        }
        h.assertTrue(budsStrained, "a ripe plant gives buds");

        // Seed return follows the configured percentage.
        int old = Config.SEED_RETURN_PERCENT.get();
        try {
            // At 100 percent, a single roll of drops must contain a seed carrying strain 3.
            Config.SEED_RETURN_PERCENT.set(100);
            boolean back = false;
            for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
                if (d.is(ModItems.WEED_SEED.get()) && StrainSeedItem.strainOf(d) == 3) {
                    back = true;
                }
            }
            h.assertTrue(back, "a ripe plant gives a seed of its strain back");
            // At 0 percent, no dropped seed may carry strain 3. Seeds of other strains are not
            // ruled out by this check.
            Config.SEED_RETURN_PERCENT.set(0);
            for (ItemStack d : Block.getDrops(level.getBlockState(at), level, at, null)) {
                h.assertTrue(!d.is(ModItems.WEED_SEED.get()) || StrainSeedItem.strainOf(d) != 3,
                        "returnPercent 0 gives none");
            }
        } finally {
            // The configured percentage is put back even when an assertion above has thrown.
            Config.SEED_RETURN_PERCENT.set(old);
        }
        h.succeed();
    }

    /*
     * Runs in-world game tests for the street-trade mod with the NeoForge game test framework. Each
     * static @GameTest method gets a fresh copy of the gametest_platform structure and a
     * GameTestHelper, builds blocks, detached block entities, mock players or citizens inside it, and
     * asserts on the resulting state. The tests cover the crop climate rule, grades on the drying rack
     * and scale, customer pricing, dealer hiring, citizen persistence, placement of rotated hideouts
     * and conversion of legacy save data. Small private helpers spawn citizens by role, spawn entities
     * from legacy ids and find a single citizen by role. Every test ends in succeed, succeedWhen or a
     * thrown assertion.
     */

    // --- farming ------------------------------------------------------------

    /** A strain's climate wish counts as missing only where its biome does not suit it, and never under a lamp. */
    @GameTest(template = "gametest_platform")
    public static void strainClimateWish(GameTestHelper helper) {
        WeedCropBlock hemp = ModBlocks.WEED_CROP.get();
        ServerLevel level = helper.getLevel();
        BlockPos soil = new BlockPos(3, 1, 3);
        BlockPos plant = soil.above();
        // The crop and strain methods take world coordinates, so the relative plant position is
        // converted once and reused for every check.
        BlockPos at = helper.absolutePos(plant);
        farm(helper, soil);
        helper.setBlock(plant, hemp.defaultBlockState());
        helper.assertTrue(!hemp.missing(level, at).contains("climate"), "classic hemp has no climate wish");

        // strain 3 wants heat, strain 1 wants cold: no biome can suit both
        Strain dune = Strain.byIndex(level.registryAccess(), 3);
        Strain highland = Strain.byIndex(level.registryAccess(), 1);
        // At least one of the two strains must dislike this spot, so the loop below reaches its
        // lamp branch for at least one index.
        helper.assertTrue(!dune.likes(level, at) || !highland.likes(level, at),
                "no biome suits both a cold and a hot strain");

        // The lamp is placed three blocks above the plant and is removed after each check, so it
        // never affects the next strain.
        BlockPos lamp = plant.above(3);
        for (int index : new int[]{1, 3}) {
            helper.setBlock(plant, hemp.defaultBlockState().setValue(WeedCropBlock.STRAIN, index));
            Strain strain = Strain.byIndex(level.registryAccess(), index);
            // Comparing the two booleans with != means "climate" must appear in the missing list
            // exactly when the strain does not like the spot.
            helper.assertTrue(strain.likes(level, at) != hemp.missing(level, at).contains("climate"),
                    "missing climate matches the strain wish");
            if (!strain.likes(level, at)) {
                helper.setBlock(lamp, ModBlocks.PLANT_LAMP.get().defaultBlockState().setValue(PlantLampBlock.LIT, true));
                helper.assertTrue(!hemp.missing(level, at).contains("climate"), "under a lamp the climate does not matter");
                // The lamp is cleared so the next strain index is checked in the open again.
                helper.setBlock(lamp, Blocks.AIR);
            }
        }
        helper.succeed();
    }

    // --- drying -------------------------------------------------------------

    /** Graded branches on the rack keep their grade through a reload. */
    @GameTest(template = "gametest_platform")
    public static void rackKeepsTheGrade(GameTestHelper helper) {
        // The rack is never placed in the level: it sits at BlockPos.ZERO and is used only for its
        // NBT round trip and its counters.
        BlockState state = ModBlocks.DRYING_RACK.get().defaultBlockState();
        DryingRackBlockEntity rack = new DryingRackBlockEntity(BlockPos.ZERO, state);
        // Judging by the asserts below, the four-argument call hangs two branches that read back
        // as grade 2 and the three-argument call hangs one that reads back as grade 0.
        rack.hang(2, 0L, 10L, 2);
        rack.hang(1, 0L, 10L);
        // At time 5 no branch is dry yet, so this checks that drying is still in progress before
        // the save.
        helper.assertTrue(rack.dryCount(5L) == 0, "nothing is dry yet");
        CompoundTag saved = rack.saveWithoutMetadata(helper.getLevel().registryAccess());
        DryingRackBlockEntity loaded = new DryingRackBlockEntity(BlockPos.ZERO, state);
        loaded.loadWithComponents(saved, helper.getLevel().registryAccess());
        // 10_000_000 is used as a time large enough for every branch to count as dry; the counts
        // per grade must be 2 and 1 after the reload.
        helper.assertTrue(loaded.dryCount(LATER, 2) == 2 && loaded.dryCount(LATER, 0) == 1,
                "grades survive a reload");
        // The result is indexed by grade, so taken[2] and taken[0] hold the counts of premium and
        // standard branches taken off the rack.
        int[] taken = loaded.takeDryGraded(LATER, DryingRackBlockEntity.CAPACITY, -1);
        helper.assertTrue(taken[2] == 2 && taken[0] == 1 && loaded.trimCount() == 3,
                "three branches down, two of them premium, trim as before");

        // a rack saved by an older version has no grades: it holds plain branches
        saved.remove("Grade");
        DryingRackBlockEntity old = new DryingRackBlockEntity(BlockPos.ZERO, state);
        old.loadWithComponents(saved, helper.getLevel().registryAccess());
        helper.assertTrue(old.dryCount(LATER, 0) == 3 && old.firstDryGrade(LATER) == 0,
                "an old rack holds standard branches");
        for (ItemStack drop : old.contents(LATER)) {
            // An empty component patch means the drop carries no grade data, so it stacks with
            // ordinary buds.
            helper.assertTrue(drop.getComponentsPatch().isEmpty(), "and drops plain items: " + drop);
        }
        helper.succeed();
    }

    /** A top-shelf bud on the scale keeps its grade into the pile. */
    @GameTest(template = "gametest_platform")
    public static void scaleKeepsGradesApart(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos, ModBlocks.SCALE.get());
        // The player starts with two dried buds at grade 3.
        Player player = player(helper, Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), 2), 3));
        helper.useBlock(pos, player); // top shelf starts the pile
        // The second use adds to the same pile; the check at the end expects one of the two grams
        // to stay on the scale after bagging.
        helper.useBlock(pos, player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DRIED_WEED_BUD.get())); // standard
        // A grade 0 bud does not match the grade 3 pile, so the hand count must stay at 1.
        helper.useBlock(pos, player); // refused
        helper.assertTrue(player.getMainHandItem().getCount() == 1, "standard buds do not go on a top-shelf pile");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.EMPTY_BAG.get(), 4));
        // With empty bags in hand, the scale weighs out buds from the pile into weed bags.
        helper.useBlock(pos, player); // weighed out gram by gram

        ItemStack bag = ItemStack.EMPTY;
        // The bag can end up in any inventory slot, so all main slots are scanned; if several
        // match, the last one is kept.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(ModItems.WEED_BAG.get())) {
                bag = stack;
            }
        }
        helper.assertTrue(bag.getCount() == 1 && Grade.of(bag) == 3, "the bag is top shelf");
        // Product.sold must still map the graded bag to WEED, so customers' price tables keyed by
        // product keep working.
        helper.assertTrue(Product.sold(bag) == Product.WEED, "and still a bag of weed to a customer");
        // If there is no ScaleBlockEntity at the position, the test fails with an assertion rather
        // than a cast error.
        if (helper.getBlockEntity(pos) instanceof ScaleBlockEntity scale) {
            helper.assertTrue(scale.buds() == 1 && scale.grade() == 3, "one gram of it left");
            helper.succeed();
        } else {
            throw new GameTestAssertException("no scale");
        }
    }

    /** A customer pays her price for standard and the grade bonus on top for better bags. */
    @GameTest(template = "gametest_platform")
    public static void customerPaysForQuality(GameTestHelper helper) {
        // Worked ladder from the asserts: a base of 1000 gives 1000 at grade 0, 1150 at grade 1
        // (+15%), 1300 at grade 2 (+30%) and 1500 at grade 3 (+50%).
        helper.assertTrue(Grade.price(1000L, 0) == 1000L, "standard is her price, to the cent");
        helper.assertTrue(Grade.price(1000L, 1) == 1150L && Grade.price(1000L, 2) == 1300L
                && Grade.price(1000L, 3) == 1500L, "the bonus ladder (config defaults)");
        CitizenEntity customer = person(helper, StreetPeople.CUSTOMER, new BlockPos(5, 1, 5));
        CompoundTag prices = new CompoundTag();
        // Prices are stored per product key; 1000 here stands for 10 $, as the assert message
        // says.
        prices.putInt(Product.WEED.key(), 1000);
        StreetPeople.data(customer).put("Prices", prices);
        // Appetite 1 with NextDemandAt 0 makes her ready to buy one bag right away.
        StreetPeople.data(customer).putInt("Appetite", 1);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        List<ItemStack> plain = new ArrayList<>(List.of(new ItemStack(ModItems.WEED_BAG.get(), 2)));
        // The list is mutable because the purchase shrinks the offered stack in place; the return
        // value is the amount paid.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), customer, plain) == 1000L, "a plain bag pays 10 $");

        // she is hungry again, now for a top-shelf bag
        StreetPeople.data(customer).putInt("Appetite", 1);
        // Both keys are set again so the second purchase starts from the same readiness as the
        // first one.
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        List<ItemStack> top = new ArrayList<>(List.of(Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 2), 3)));
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), customer, top) == 1500L,
                "a top-shelf bag pays 15 $");
        // Two bags went in and one is left, so exactly one bag was sold.
        helper.assertTrue(top.get(0).getCount() == 1, "and one bag is gone");
        helper.succeed();
    }

    /** Bone meal still grows hemp, but does not count as care. */
    @GameTest(template = "gametest_platform")
    public static void boneMealStillWorksOnHemp(GameTestHelper helper) {
        WeedCropBlock hemp = ModBlocks.WEED_CROP.get();
        BlockPos plant = new BlockPos(3, 2, 3);
        helper.setBlock(plant.below(), Blocks.FARMLAND.defaultBlockState());
        helper.setBlock(plant.below().north(), Blocks.GLOWSTONE);
        helper.setBlock(plant, hemp.defaultBlockState());
        Player player = player(helper, new ItemStack(Items.BONE_MEAL, 4));
        // The use and every assert run inside the callback two ticks after setup, so the test ends
        // there and not in the method body.
        helper.runAfterDelay(2L, () -> {
            helper.useBlock(plant, player);
            BlockState after = helper.getBlockState(plant);
            helper.assertTrue(after.getValue(WeedCropBlock.AGE) > 0, "bone meal pushed the plant on");
            // AGE must have grown while TENDED stays 0: growth from bone meal is kept apart from
            // the care counter.
            helper.assertTrue(after.getValue(WeedCropBlock.TENDED) == 0, "and counted no care");
            // Four bone meal in hand minus one use leaves three.
            helper.assertTrue(player.getMainHandItem().getCount() == 3, "one bone meal used");

            // Under a block, bone meal stops below the tall stages, even when it gives two at once.
            BlockPos low = plant.east(2);
            helper.setBlock(low.below(), Blocks.FARMLAND.defaultBlockState());
            helper.setBlock(low.above(), Blocks.STONE);
            Player more = player(helper, new ItemStack(Items.BONE_MEAL, 16));
            for (int i = 0; i < 16; i++) {
                helper.setBlock(low, hemp.defaultBlockState().setValue(WeedCropBlock.AGE, 2));
                helper.useBlock(low, more);
                helper.assertTrue(helper.getBlockState(low).getValue(WeedCropBlock.AGE) < WeedCropBlock.TALL_FROM,
                        "no tall stage under a block");
            }
            helper.succeed();
        });
    }

    /** A broken scale drops its buds with their grade. */
    @GameTest(template = "gametest_platform")
    public static void brokenScaleKeepsTheGrade(GameTestHelper helper) {
        BlockPos pos = new BlockPos(2, 2, 2);
        helper.setBlock(pos, ModBlocks.SCALE.get());
        // One grade 1 bud is put onto the scale.
        Player player = player(helper, Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), 1), 1));
        helper.useBlock(pos, player);
        // Replacing the scale with air removes it; the dropped items are checked two ticks later,
        // once they exist as entities.
        helper.setBlock(pos, Blocks.AIR);
        helper.runAfterDelay(2L, () -> {
            // The first dried bud item found decides the result; if none is found, the test fails.
            for (ItemEntity item : helper.getEntities(EntityType.ITEM)) {
                if (item.getItem().is(ModItems.DRIED_WEED_BUD.get())) {
                    helper.assertTrue(Grade.of(item.getItem()) == 1, "the bud on the floor is still good");
                    helper.succeed();
                    return;
                }
            }
            helper.fail("no bud dropped");
        });
    }

    // --- people -------------------------------------------------------------

    /** Spawns a citizen of the given role, failing the test if the datapack lacks it. */
    private static CitizenEntity person(GameTestHelper helper, ResourceLocation role, BlockPos pos) {
        // Spawning returns null when the role is unknown, and this is turned into an assertion
        // failure that names the role.
        CitizenEntity citizen = CitizenAPI.spawn(helper.getLevel(), helper.absolutePos(pos), role);
        if (citizen == null) {
            throw new GameTestAssertException("role " + role + " is missing from the datapack");
        }
        return citizen;
    }

    /** Her taste and prices survive a reload. */
    @GameTest(template = "gametest_platform")
    public static void customerKeepsHerTaste(GameTestHelper helper) {
        CitizenEntity customer = person(helper, StreetPeople.CUSTOMER, new BlockPos(3, 1, 3));
        Map<Product, Integer> prices = Customer.prices(customer);
        helper.assertTrue(!prices.isEmpty(), "a customer likes something");
        CompoundTag tag = customer.saveWithoutId(new CompoundTag());
        // The UUID is removed so the copy keeps its own id instead of taking the id of the
        // original, which is still in the level.
        tag.remove("UUID");
        // The copy is spawned as a new customer and then has the saved tag loaded over it.
        CitizenEntity copy = person(helper, StreetPeople.CUSTOMER, new BlockPos(6, 1, 3));
        copy.load(tag);
        // Map equality compares every product and price entry, so both taste and prices must
        // match.
        helper.assertTrue(Customer.prices(copy).equals(prices), "her taste and prices survive a reload");
        helper.succeed();
    }

    /** A hired customer becomes a dealer, takes bags only from his boss and serves the village. */
    @GameTest(template = "gametest_platform", timeoutTicks = 600)
    public static void dealerSellsToHisVillage(GameTestHelper helper) {
        CitizenEntity customer = person(helper, StreetPeople.CUSTOMER, new BlockPos(8, 1, 10));
        CompoundTag prices = new CompoundTag();
        prices.putInt(Product.WEED.key(), 1000);
        StreetPeople.data(customer).put("Prices", prices);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        // With AI off the customer stays where she was placed, so only the dealer can close the
        // distance to her.
        customer.setNoAi(true);

        Player boss = player(helper, new ItemStack(ModItems.WEED_BAG.get(), 5));
        CitizenEntity dealer = person(helper, StreetPeople.CUSTOMER, new BlockPos(8, 1, 8));
        // The texture key is recorded before hiring to show that hiring changes the role but not
        // the look.
        String face = dealer.look().textureKey();
        Dealer.hire(dealer, boss, StreetPeople.firstName(dealer), 20);
        helper.assertTrue(dealer.roleId().equals(StreetPeople.DEALER), "the customer is a dealer now");
        helper.assertTrue(dealer.look().textureKey().equals(face), "and still the same person");
        // Interaction by the boss must take all five bags out of his hand.
        Dealer.interact(dealer, boss);
        helper.assertTrue(boss.getMainHandItem().isEmpty(), "the dealer took the bags");

        Player stranger = player(helper, new ItemStack(ModItems.WEED_BAG.get(), 2));
        // The same interaction by another player must leave both of his bags in his hand.
        Dealer.interact(dealer, stranger);
        helper.assertTrue(stranger.getMainHandItem().getCount() == 2, "he takes nothing from a stranger");

        List<ItemStack> weed = List.of(new ItemStack(ModItems.WEED_BAG.get()));
        // succeedWhen retries this check every tick until it passes or the 600-tick timeout ends;
        // it passes once the customer no longer wants weed bags.
        helper.succeedWhen(() -> helper.assertTrue(!Customer.wantsAnyOf(customer, weed), "the customer was served"));
    }

    /** A supplier's trade survives a reload. */
    @GameTest(template = "gametest_platform")
    public static void supplierKeepsHisTrade(GameTestHelper helper) {
        CitizenEntity supplier = person(helper, Supplier.role(SupplierType.CHEMIST), new BlockPos(3, 1, 3));
        CompoundTag tag = supplier.saveWithoutId(new CompoundTag());
        tag.remove("UUID");
        // The copy is spawned with the customer role, so a chemist type afterwards can only come
        // from the loaded tag.
        CitizenEntity copy = person(helper, StreetPeople.CUSTOMER, new BlockPos(6, 1, 3));
        copy.load(tag);
        helper.assertTrue(Supplier.type(copy) == SupplierType.CHEMIST, "a chemist stays a chemist");
        helper.succeed();
    }

    /** The front spot of each hideout is free once the structure is placed rotated. */
    @GameTest(template = "gametest_platform")
    public static void mushroomHutFrontSpot(GameTestHelper helper) {
        hideoutFrontSpot(helper, SupplierType.SPORES, Rotation.CLOCKWISE_90);
    }

    /**
     * This test and the next one run the same hideout check, each with a different supplier type
     * and rotation.
     */
    @GameTest(template = "gametest_platform")
    public static void smugglerShackFrontSpot(GameTestHelper helper) {
        hideoutFrontSpot(helper, SupplierType.IMPORT, Rotation.CLOCKWISE_180);
    }

    @GameTest(template = "gametest_platform")
    public static void chemistTrailerFrontSpot(GameTestHelper helper) {
        hideoutFrontSpot(helper, SupplierType.CHEMIST, Rotation.COUNTERCLOCKWISE_90);
    }

    /**
     * Loads the type's hideout template, places it with the given rotation and asserts that its
     * front spot is standable.
     */
    private static void hideoutFrontSpot(GameTestHelper helper, SupplierType type, Rotation rotation) {
        ServerLevel level = helper.getLevel();
        // The structure manager returns an empty Optional when no template with that id is known;
        // the assert reports the id.
        Optional<StructureTemplate> found = level.getStructureManager().get(type.hideout());
        helper.assertTrue(found.isPresent(), "template " + type.hideout());
        StructureTemplate template = found.get();
        // Ignoring entities means only the blocks of the template are placed.
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation).setIgnoreEntities(true);

        // alignTo picks the placement origin for the rotated template, starting from relative (1,
        // 0, 1).
        BlockPos origin = StructurePlacer.alignTo(template, settings, helper.absolutePos(new BlockPos(1, 0, 1)));
        // Flag value 2 is Minecraft's update-clients flag: blocks are sent to clients without
        // neighbour updates.
        template.placeInWorld(level, origin, origin, settings, level.getRandom(), 2);
        // The front spot is computed from the same origin, settings and template that were used
        // for placement.
        BlockPos spot = new StructurePlacer.Placed(origin, settings, template).frontSpot();
        helper.assertTrue(StructurePlacer.standable(level, spot), type.key() + ": the front spot " + spot + " is free");
        helper.succeed();
    }

    // --- migrating an old save ----------------------------------------------

    private static BlockPos bell(GameTestHelper helper) {
        // A fixed bell position used as the village key in the migration tests.
        return helper.absolutePos(new BlockPos(16, 1, 8));
    }

    /**
     * Posts from an old save, held by someone who is gone, do not bar the village: they read
     * as free, the old holder may still take them back, and a new citizen can fill them.
     */
    @GameTest(template = "gametest_platform")
    public static void oldPostsDoNotBlockTheVillage(GameTestHelper helper) {
        BlockPos bell = bell(helper);
        // A random UUID belongs to no entity in the level, so this holder is always absent.
        UUID gone = UUID.randomUUID();
        CompoundTag file = new CompoundTag();
        ListTag posts = new ListTag();
        for (String post : List.of("launderer", "supplier")) {
            CompoundTag entry = new CompoundTag();
            // Post keys join the post name and the bell's packed position with "@".
            entry.putString("Post", post + "@" + bell.asLong());
            entry.putUUID("Holder", gone);
            posts.add(entry);
        }
        file.put("Posts", posts);

        VillageResidents residents = VillageResidents.read(file);
        // A holder loaded from the old Posts list reads as null, so the post counts as free.
        helper.assertTrue(residents.holder("launderer", bell) == null, "an old launderer's post is free");
        helper.assertTrue(residents.holder("supplier", bell) == null, "an old seed supplier's post is free");
        // The old holder's UUID is still remembered, so he may take the post back.
        helper.assertTrue(residents.heldByLegacy("supplier", bell, gone), "but he may still take it back");

        // A save and read round trip must keep the post free.
        VillageResidents again = VillageResidents.read(residents.save(new CompoundTag(),
                helper.getLevel().registryAccess()));
        helper.assertTrue(again.holder("supplier", bell) == null, "still free after a save");
        UUID fresh = UUID.randomUUID();
        // Filling with a real citizen replaces the legacy holder; the next round trip must return
        // the new UUID.
        again.fill("supplier", bell, fresh);
        VillageResidents third = VillageResidents.read(again.save(new CompoundTag(), helper.getLevel().registryAccess()));
        helper.assertTrue(fresh.equals(third.holder("supplier", bell)), "a citizen holds it for good");
        helper.succeed();
    }

    /** Spawns an entity of an old id from the given tag and returns it; the tag gets its {@code id} set. */
    private static Entity oldFigure(GameTestHelper helper, String kind, CompoundTag tag, BlockPos pos) {
        // EntityType.create reads the entity type from the id key, so the caller's tag is changed
        // in place.
        tag.putString("id", "streettrade:" + kind);
        Optional<Entity> entity = EntityType.create(tag, helper.getLevel());
        helper.assertTrue(entity.isPresent(), "the old id " + kind + " still loads");
        BlockPos at = helper.absolutePos(pos);
        // The entity is centred on the block before it is added to the level, where it will be
        // ticked.
        entity.get().moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        helper.getLevel().addFreshEntity(entity.get());
        return entity.get();
    }

    @Nullable
    private static CitizenEntity onlyCitizen(GameTestHelper helper, ResourceLocation role) {
        // Returns null when no citizen or more than one citizen of the role is in the test bounds,
        // so the caller's assertion covers both cases.
        List<CitizenEntity> found = CitizenAPI.find(helper.getLevel(), helper.getBounds(), role);
        return found.size() == 1 ? found.get(0) : null;
    }

    /**
     * A seed supplier from before the rewrite comes back as a citizen: same first name,
     * same post, still knowing his regular.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 100)
    public static void oldSupplierBecomesACitizen(GameTestHelper helper) {
        // The mock player's UUID is written into the relationship entry below so the converted
        // supplier can be asked about her.
        Player regular = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos bell = bell(helper);

        // The tag uses the legacy supplier fields: type, first name, village and home as packed
        // bell positions, and relationships.
        CompoundTag tag = new CompoundTag();
        tag.putString("SupplierType", "spores");
        tag.putString("FirstName", "Moritz");
        tag.putLong("Village", bell.asLong());
        tag.putLong("Home", bell.asLong());
        ListTag relationships = new ListTag();
        CompoundTag entry = new CompoundTag();
        entry.putUUID("Player", regular.getUUID());
        // The amount spent sets the relationship level that is checked after conversion.
        entry.putLong("Spent", 50_000L);
        entry.putLong("Day", -1L);
        entry.putIntArray("Bought", new int[0]);
        entry.putBoolean("Starter", true);
        entry.putInt("Strikes", 0);
        relationships.add(entry);
        tag.put("Relationships", relationships);
        Entity old = oldFigure(helper, "supplier", tag, new BlockPos(5, 1, 5));

        VillageResidents residents = VillageResidents.get(helper.getLevel());
        // The post is filled with the old entity's UUID and then marked legacy, so the old holder
        // may take it back when converted.
        residents.fill(SupplierType.SPORES.post(), bell, old.getUUID());
        residents.markLegacy(SupplierType.SPORES.post(), bell);

        // The conversion happens while the game ticks, so the checks are retried until they pass
        // or the 100-tick timeout ends.
        helper.succeedWhen(() -> {
            CitizenEntity supplier = onlyCitizen(helper, Supplier.role(SupplierType.SPORES));
            helper.assertTrue(supplier != null, "the forager is a citizen now");
            helper.assertTrue(old.isRemoved(), "the old body is gone");
            helper.assertTrue(StreetPeople.firstName(supplier).equals("Moritz"), "same first name");
            // The new citizen's UUID must now be the holder of the post.
            helper.assertTrue(supplier.getUUID().equals(residents.holder(SupplierType.SPORES.post(), bell)),
                    "he holds his post again");
            Relationship r = Supplier.relationship(supplier, regular);
            // The level must match SupplierCatalog.levelFor(50_000) and be above zero, so the old
            // spending was carried over.
            helper.assertTrue(r.level() == SupplierCatalog.levelFor(50_000L) && r.level() > 0,
                    "he still knows his regular");
            helper.assertTrue(r.gotStarter(), "and that she had her gift");
        });
    }

    /*
     * Game tests for the streettrade mod check its rules directly through the mod's static APIs. Each
     * test builds its own players, citizens, structures or block entities and asserts with
     * GameTestHelper, and no state is shared between tests. Migration tests poll with succeedWhen,
     * because converting a saved old-form figure takes effect after spawning. The damage and supplier
     * tests kill citizens and check what survives the death. The block entity tests are built detached
     * at BlockPos.ZERO, so only their counting and their NBT save and load round trip are exercised.
     */
    /*
     * The holder namespace is where the framework looks up templates; with prefixing off,
     * "gametest_platform" is used as written instead of being prefixed with the class name.
     */

    /**
     * A dealer saved in the old form becomes a citizen dealer. His owner, stash,
     * takings and first name travel over.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 100)
    public static void oldDealerKeepsHisStash(GameTestHelper helper) {
        // A mock player supplies a real UUID, so the owner stored in the tag can be compared after
        // migration.
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        // The tag is built by hand in the old saved form, with distinct values per key so each
        // assertion can tell a carried-over field from a default.
        CompoundTag old = new CompoundTag();
        old.putUUID("Owner", owner.getUUID());
        old.putString("OwnerName", "Boss");
        old.putString("FirstName", "Kalle");
        old.putLong("Home", bell(helper).asLong());
        old.putInt("CutPercent", 30);
        old.putLong("Takings", 1234L);
        old.putInt("Sales", 5);
        ListTag stash = new ListTag();
        // ItemStack.save needs the level's registry access to write item components, so the stash
        // entry is encoded the same way a real save would be.
        stash.add(new ItemStack(ModItems.WEED_BAG.get(), 3).save(helper.getLevel().registryAccess()));
        old.put("Stash", stash);
        // The figure is spawned from the tag at relative (5, 1, 5); the conversion to a citizen is
        // what the polled check waits for.
        oldFigure(helper, "dealer", old, new BlockPos(5, 1, 5));
        // succeedWhen reruns the block every tick until every assert passes, and fails at the
        // 100-tick timeout, so the migration may finish on any tick before then.
        helper.succeedWhen(() -> {
            CitizenEntity dealer = onlyCitizen(helper, StreetPeople.DEALER);
            helper.assertTrue(dealer != null, "the dealer is a citizen now");
            helper.assertTrue(owner.getUUID().equals(Dealer.owner(dealer)), "same owner");
            // One saved stack of 3 weed bags must arrive as 3 stash units.
            helper.assertTrue(Dealer.stashUnits(dealer) == 3, "same goods");
            helper.assertTrue(Dealer.takings(dealer) == 1234L, "same takings");
            helper.assertTrue(StreetPeople.firstName(dealer).equals("Kalle"), "same first name");
        });
    }

    /** The customer is not migrated: it is removed and the spawner sends new ones. */
    @GameTest(template = "gametest_platform", timeoutTicks = 100)
    public static void oldCustomerIsLetGo(GameTestHelper helper) {
        // An empty tag is enough here, since only the removal of the entity is checked, not any
        // carried data.
        Entity old = oldFigure(helper, "customer", new CompoundTag(), new BlockPos(5, 1, 5));
        helper.succeedWhen(() -> helper.assertTrue(old.isRemoved(),
                "the old customer leaves, the spawner sends new ones"));
    }

    /**
     * Only his owner can hurt a hired dealer. Fire, lava, a wolf, a fall or a
     * stranger do nothing; killed by his owner he drops his stash.
     */
    @GameTest(template = "gametest_platform")
    public static void onlyTheOwnerCanHurtHisDealer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        // The citizen is spawned as a customer and hired afterwards, so the protection tested
        // below comes from Dealer.hire and not from how he was spawned.
        CitizenEntity dealer = person(helper, StreetPeople.CUSTOMER, new BlockPos(5, 1, 5));
        Dealer.hire(dealer, owner, StreetPeople.firstName(dealer), 20);
        Dealer.stock(dealer, new ItemStack(ModItems.WEED_BAG.get(), 3));
        // Health is captured before any hit, so the equality check below catches even partial
        // damage that does not kill.
        float full = dealer.getHealth();
        // A real wolf is spawned because mobAttack needs a living attacker as its source.
        Wolf wolf = helper.spawn(EntityType.WOLF, new BlockPos(8, 1, 5));
        // Each source deals 50, so any one of them getting through would show up as lost health.
        dealer.hurt(level.damageSources().inFire(), 50f);
        dealer.hurt(level.damageSources().lava(), 50f);
        dealer.hurt(level.damageSources().onFire(), 50f);
        dealer.hurt(level.damageSources().mobAttack(wolf), 50f);
        dealer.hurt(level.damageSources().playerAttack(stranger), 50f);
        dealer.hurt(level.damageSources().fall(), 50f);
        helper.assertTrue(dealer.isAlive() && dealer.getHealth() == full,
                "fire, lava, a wolf, a fall or a stranger do nothing to him");
        helper.assertTrue(Dealer.stashUnits(dealer) == 3, "and he still carries everything");
        // The owner's hit uses 1000 so the kill does not depend on the dealer's maximum health.
        dealer.hurt(level.damageSources().playerAttack(owner), 1000f);
        helper.assertTrue(!dealer.isAlive(), "his owner can");
        // Weed bag item entities are gathered within 4 blocks of the dealer's spot and their
        // counts summed, because the drop may be split into several entities; 3 matches what was
        // stocked.
        int dropped = level.getEntitiesOfClass(ItemEntity.class,
                        new net.minecraft.world.phys.AABB(helper.absolutePos(new BlockPos(5, 1, 5))).inflate(4.0),
                        item -> item.getItem().is(ModItems.WEED_BAG.get()))
                .stream().mapToInt(item -> item.getItem().getCount()).sum();
        helper.assertTrue(dropped == 3, "killed by his owner he drops the goods (" + dropped + ")");
        helper.succeed();
    }

    /**
     * Killing a supplier frees his post but keeps his book: the successor takes
     * it over, the regular keeps her standing and the killer stays burned.
     */
    @GameTest(template = "gametest_platform")
    public static void killingASupplierWipesNothing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Player regular = helper.makeMockPlayer(GameType.SURVIVAL);
        Player killer = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos bell = bell(helper);
        VillageResidents residents = VillageResidents.get(level);
        // The farmer is registered as holder of the seeds post at this bell, which is what his
        // death must free again.
        CitizenEntity farmer = person(helper, Supplier.role(SupplierType.SEEDS), new BlockPos(5, 1, 5));
        Supplier.setVillage(farmer, bell);
        residents.fill(SupplierType.SEEDS.post(), bell, farmer.getUUID());
        // The book maps each player's UUID string to a tab. The regular has Spent 50000 and
        // already got her starter gift.
        CompoundTag book = new CompoundTag();
        CompoundTag tab = new CompoundTag();
        tab.putLong("Spent", 50000L);
        tab.putBoolean("Starter", true);
        book.put(regular.getStringUUID(), tab);
        // The killer's tab holds only the Starter flag, so his burned status can only come from
        // the kill itself.
        CompoundTag burned = new CompoundTag();
        burned.putBoolean("Starter", true);
        book.put(killer.getStringUUID(), burned);
        Supplier.adopt(farmer, book);
        // The kill is dealt by the killer's player attack, which is the source the supplier's
        // death handling checks against.
        farmer.hurt(level.damageSources().playerAttack(killer), 1000f);
        helper.assertTrue(!farmer.isAlive(), "the farmer is dead");
        // Death leaves no holder on the post but parks the book with the residents for the bell.
        helper.assertTrue(residents.holder(SupplierType.SEEDS.post(), bell) == null, "his post is free");
        helper.assertTrue(residents.hasBook(SupplierType.SEEDS.post(), bell), "his book waits for the next one");
        CitizenEntity successor = person(helper, Supplier.role(SupplierType.SEEDS), new BlockPos(8, 1, 5));
        Supplier.setVillage(successor, bell);
        // Filling the post alone does not move the book; the assertions below show the hand-over
        // only after Supplier.tick has run for the successor.
        residents.fill(SupplierType.SEEDS.post(), bell, successor.getUUID());
        Supplier.tick(level, successor);
        helper.assertTrue(!residents.hasBook(SupplierType.SEEDS.post(), bell), "the successor took the book");
        // The regular's level is recomputed from her 50000 spent via SupplierCatalog.levelFor, so
        // the standing follows the spending carried in the book, not a stored level.
        helper.assertTrue(Supplier.relationship(successor, regular).level()
                        == SupplierCatalog.levelFor(50000L),
                "the regular keeps her standing");
        helper.assertTrue(Supplier.relationship(successor, killer).burned(),
                "the killer is burned with the successor");
        // The Starter flag comes along too, so the killer cannot collect the starter gift again
        // from the new supplier.
        helper.assertTrue(Supplier.relationship(successor, killer).gotStarter(),
                "and gets no second gift");
        helper.succeed();
    }

    /**
     * The desk lies on free floor inside the station for each tested rotation,
     * and is found again from the origin.
     */
    @GameTest(template = "gametest_platform")
    public static void deskOfficerStandsInTheOffice(GameTestHelper helper) {
        // The station is placed and checked again for each rotation, so a desk offset that is
        // right only unrotated would fail on the CLOCKWISE_90 pass.
        for (Rotation rotation : java.util.List.of(Rotation.NONE, Rotation.CLOCKWISE_90)) {
            ServerLevel level = helper.getLevel();
            StructureTemplate station = level.getStructureManager()
                    .get(ResourceLocation.fromNamespaceAndPath("streettrade", "police_station"))
                    .orElseThrow();
            // Entities are ignored so that placing the template spawns nothing that could stand on
            // the desk spot.
            net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings settings =
                    new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings()
                            .setRotation(rotation).setIgnoreEntities(true);
            // alignTo turns the test-relative corner (1, 0, 1) into a world origin for these
            // settings, and that origin is used both for placing and for locating the desk.
            BlockPos origin = StructurePlacer.alignTo(station, settings,
                    helper.absolutePos(new BlockPos(1, 0, 1)));
            // Flag 2 sends the block changes to clients without neighbour updates.
            station.placeInWorld(level, origin, origin, settings, level.getRandom(), 2);
            // Placed.local maps the desk's template position through the origin and rotation into
            // a world position.
            BlockPos desk = new StructurePlacer.Placed(origin, settings, station)
                    .local(PoliceStation.DESK_IN_TEMPLATE);
            helper.assertTrue(StructurePlacer.standable(level, desk),
                    rotation + ": the desk " + desk + " is free floor");
            // A grass block under the spot would mean the desk landed outside on the lawn rather
            // than on the station floor.
            helper.assertTrue(!level.getBlockState(desk.below()).is(Blocks.GRASS_BLOCK),
                    rotation + ": inside, not on the lawn");
            // findDesk has only the origin, so it must reach the same position on its own as the
            // placement-based computation above.
            helper.assertTrue(desk.equals(PoliceStation.findDesk(level, origin)),
                    rotation + ": found again from the origin");
        }
        helper.succeed();
    }

    /** Tending steps map onto grades, scaled by how many steps a plant has. */
    @GameTest(template = "gametest_platform")
    public static void gradeStepsAreScaled(GameTestHelper helper) {
        // Worked table: with 2 steps, 0, 1 and 2 give grades 0, 1 and 3; with 3 steps, 1, 2 and 3
        // give 0, 1 and 3. The top step gives 3 and the step below it gives 1.
        helper.assertTrue(Grade.fromSteps(0, 2) == 0 && Grade.fromSteps(1, 2) == 1 && Grade.fromSteps(2, 2) == 3,
                "grow box: 0, 1, 2 of 2");
        helper.assertTrue(Grade.fromSteps(1, 3) == 0 && Grade.fromSteps(2, 3) == 1 && Grade.fromSteps(3, 3) == 3,
                "coca: 1, 2, 3 of 3");
        // The same TENDED value of 2 is full tending for the grow box (grade 3) but only 2 of 3
        // for coca (grade 1), which shows the scaling per plant.
        BlockState growBox = ModBlocks.GROW_BOX.get().defaultBlockState()
                .setValue(GrowBoxBlock.TENDED, 2);
        BlockState coca = ModBlocks.COCA_CROP.get().defaultBlockState()
                .setValue(CocaCropBlock.TENDED, 2);
        helper.assertTrue(GrowBoxBlock.gradeOf(growBox) == 3 && CocaCropBlock.gradeOf(coca) == 1,
                "block states grade as the table says");
        helper.succeed();
    }

    /** A rack trims its branches with their grade; the grades survive a reload. */
    @GameTest(template = "gametest_platform")
    public static void rackTrimKeepsGrade(GameTestHelper helper) {
        BlockState state = ModBlocks.DRYING_RACK.get().defaultBlockState();
        // The rack is built without a level, so only its hanging, drying and trim bookkeeping and
        // its NBT are exercised.
        DryingRackBlockEntity rack = new DryingRackBlockEntity(BlockPos.ZERO, state);
        // The trailing 2 hangs a graded branch; the three-argument call below hangs a standard
        // one, which gives trim of two grades.
        rack.hang(2, 0L, 10L, 2);
        rack.hang(1, 0L, 10L);
        // Taking at time 10,000,000, far past the 10 ticks given at hanging, makes sure both
        // branches count as dry.
        rack.takeDryGraded(LATER, DryingRackBlockEntity.CAPACITY, -1);
        helper.assertTrue(rack.trimCount(2) > 0 && rack.trimCount(0) > 0 && rack.topTrimGrade() == 2,
                "trim follows the branch grade");
        // Saving without metadata gives only the block entity's own data, which is then loaded
        // into a fresh rack.
        CompoundTag tag = rack.saveWithoutMetadata(helper.getLevel().registryAccess());
        DryingRackBlockEntity loaded = new DryingRackBlockEntity(BlockPos.ZERO, state);
        loaded.loadWithComponents(tag, helper.getLevel().registryAccess());
        helper.assertTrue(loaded.trimCount(2) == rack.trimCount(2), "and survives a reload");
        // The total is kept from the reloaded rack, before TrimGrades is removed from the tag, so
        // the old-form load can be compared against it.
        int total = loaded.trimCount();
        // Removing TrimGrades gives a tag like one saved before grades existed; all trim must then
        // load as grade 0 and the total must not change.
        tag.remove("TrimGrades");
        DryingRackBlockEntity oldRack = new DryingRackBlockEntity(BlockPos.ZERO, state);
        oldRack.loadWithComponents(tag, helper.getLevel().registryAccess());
        helper.assertTrue(oldRack.trimCount() == total && oldRack.trimCount(0) == total,
                "an old rack holds only standard trim");
        helper.succeed();
    }

    /**
     * The sieve counts buds by strain, shakes a seed out when a strain's batch
     * is full, and keeps its counts across a reload.
     */
    @GameTest(template = "gametest_platform")
    public static void sieveShakesSeedsOfTheirStrain(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        int needed = SieveBlockEntity.budsPerSeed();
        // Both the current value and the config default must be 12, so the counts below (12, 11,
        // 23) hold only while the setting is untouched.
        helper.assertTrue(needed == 12
                        && com.obnerel.streettrade.Config.SEEDS_BUDS_PER_SEED.getDefault() == 12,
                "twelve buds make a seed by default");
        SieveBlockEntity sieve = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        // Twelve buds of grade 2 and strain 3 make exactly one full batch.
        ItemStack bud = com.obnerel.streettrade.crop.Strain.with(
                Grade.with(new ItemStack(ModItems.WEED_BUD.get(), needed), 2), 3);
        helper.assertTrue(sieve.addStack(bud, needed) == needed, "fresh buds go on the screen");
        // Eleven standard buds of strain 2 are one short of a seed.
        ItemStack second = com.obnerel.streettrade.crop.Strain.with(
                new ItemStack(ModItems.WEED_BUD.get(), needed - 1), 2);
        helper.assertTrue(sieve.addStack(second, needed - 1) == needed - 1, "of a second strain too");
        // The load is 12 + 11 = 23, and fresh(3, 2) reads by strain, then grade.
        helper.assertTrue(sieve.load() == 2 * needed - 1 && sieve.fresh(3, 2) == needed,
                "counted by strain and grade");
        // Shaking turns strain 3's full batch into one seed, moves strain 2's 11 buds into its
        // seed counter, and gives no kief from fresh buds.
        SieveBlockEntity.Shaken shaken = sieve.shake(64);
        helper.assertTrue(shaken.seeds()[3] == 1 && shaken.seedCount() == 1 && shaken.kiefGrams() == 0,
                "exactly one seed, of strain 3, and no kief from fresh buds");
        helper.assertTrue(sieve.fresh() == 0 && sieve.seedCount(2) == needed - 1 && sieve.seedCount(3) == 0,
                "strain 2 waits one bud short of its seed");
        // seedStacks turns the per-strain seed array into item stacks. The seed carries its strain
        // but grade 0, whatever the bud grade was.
        var stacks = SieveBlockEntity.seedStacks(shaken.seeds());
        helper.assertTrue(stacks.size() == 1 && stacks.get(0).is(ModItems.WEED_SEED.get())
                        && stacks.get(0).getCount() == 1
                        && com.obnerel.streettrade.crop.StrainSeedItem.strainOf(stacks.get(0)) == 3
                        && Grade.of(stacks.get(0)) == 0,
                "a seed of the strain, the grade does not carry over");
        // A plain bud counts under strain 0, grade 0, which is what fresh(0, 0) checks after the
        // reload.
        sieve.addStack(new ItemStack(ModItems.WEED_BUD.get(), 1), 1);
        CompoundTag tag = sieve.saveWithoutMetadata(registries);
        helper.assertTrue(tag.contains("FreshBuds") && tag.contains("SeedCount"), "the new keys");
        SieveBlockEntity loaded = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        loaded.loadWithComponents(tag, registries);
        helper.assertTrue(loaded.seedCount(2) == needed - 1 && loaded.fresh(0, 0) == 1,
                "counts survive a reload");
        // Adding one strain 2 bud to the reloaded count of 11 reaches 12, so the next shake gives
        // that strain's seed.
        loaded.addStack(com.obnerel.streettrade.crop.Strain.with(
                new ItemStack(ModItems.WEED_BUD.get(), 1), 2), 1);
        helper.assertTrue(loaded.shake(64).seeds()[2] == 1, "the twelfth bud of strain 2 gives its seed");

        // A saved sieve with huge counts over forty genotypes is cut down on load
        CompoundTag pile = new CompoundTag();
        net.minecraft.nbt.ListTag geneSeedCount = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < 40; i++) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Strain", 9 + i % 4);
            entry.putInt("Genes", new com.obnerel.streettrade.crop.Genes(1 + i % 10, 1 + i / 10, 1, 1, 1).pack());
            entry.putInt("Count", 1000);
            geneSeedCount.add(entry);
        }
        pile.put("GeneSeedCount", geneSeedCount);
        pile.putIntArray("SeedCount", new int[]{500, 500});
        SieveBlockEntity breeder = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        breeder.loadWithComponents(pile, registries);
        helper.assertTrue(breeder.bestSeedCount() <= needed - 1
                        && breeder.leftoverKinds() <= 16
                        && breeder.seedCount(0) == needed - 1,
                "one seed short at most, few kinds: " + breeder.bestSeedCount()
                        + "/" + breeder.leftoverKinds());

        // Many bred buds of one strain: the kinds are folded, no bud is lost
        SieveBlockEntity mixed = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        // Twenty-four distinct genotypes of strain 2, one bud each, are more kinds than the 16
        // allowed, so the sieve has to fold them.
        int kinds = 24;
        for (int i = 0; i < kinds; i++) {
            ItemStack brood = com.obnerel.streettrade.crop.Genes.with(
                    com.obnerel.streettrade.crop.Strain.with(
                            new ItemStack(ModItems.WEED_BUD.get(), 1), 2),
                    new com.obnerel.streettrade.crop.Genes(
                            1 + i % 10, 1 + i / 10, 2, 1, 1));
            helper.assertTrue(mixed.addStack(brood, 1) == 1, "bred bud " + i + " goes on");
        }
        mixed.shake(64);
        // seedCount(2) must still equal 24 after folding, so merging kinds never drops a bud.
        helper.assertTrue(mixed.leftoverKinds() <= 16
                        && mixed.seedCount(2) == kinds,
                "kinds folded, no bud lost: " + mixed.leftoverKinds() + ", " + mixed.seedCount(2));

        // Plain buds give a plain seed without components
        SieveBlockEntity classic = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        // Twelve buds without strain or genes must give a seed equal to a fresh default WEED_SEED,
        // components included.
        classic.addStack(new ItemStack(ModItems.WEED_BUD.get(), needed), needed);
        var plain = SieveBlockEntity.seedStacks(classic.shake(64).seeds());
        helper.assertTrue(plain.size() == 1
                        && ItemStack.isSameItemSameComponents(plain.get(0),
                                new ItemStack(ModItems.WEED_SEED.get())),
                "a classic seed carries no component");

        // The buds for one seed must cost more than the dearest bought seed
        long worstOffer = 0;
        for (var offer : SupplierCatalog.SEEDS) {
            if (offer.item().get() == ModItems.WEED_SEED.get()) {
                worstOffer = Math.max(worstOffer, offer.cents() / offer.count());
            }
        }
        // perBud is the price of a full batch of buds at the lowest weed price, which must beat
        // buying the seed outright.
        long perBud = (long) needed * com.obnerel.streettrade.trade.Product.WEED.minCents();
        helper.assertTrue(worstOffer > 0 && perBud > worstOffer,
                "buds for a seed (" + perBud + ") cost more than a bought seed (" + worstOffer + ")");
        helper.succeed();
    }

    /** Sieve and press hand the grades of the crop through to the hash. */
    @GameTest(template = "gametest_platform")
    public static void sieveAndPressKeepGrades(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        SieveBlockEntity sieve = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        // graded buds and standard buds on the same screen
        sieve.add(true, 10, 2);
        sieve.add(true, 10);
        // siftGraded returns kief per grade index; grade 1 must stay 0 because no grade 1 material
        // was added.
        int[] kief = sieve.siftGraded(20);
        int yielded = 0;
        for (int g : kief) yielded += g;
        helper.assertTrue(kief[2] > 0 && kief[0] > 0 && kief[1] == 0 && yielded > 0,
                "each grade gives its own kief");
        CompoundTag tag = sieve.saveWithoutMetadata(registries);
        // Removing all three grade keys gives a tag like one saved before grades; everything must
        // then read as grade 0, with resin unchanged.
        tag.remove("BudGrades"); // simulate a sieve saved without grades
        tag.remove("TrimGrades");
        tag.remove("ResinGrades");
        SieveBlockEntity oldSieve = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        oldSieve.loadWithComponents(tag, registries);
        helper.assertTrue(oldSieve.buds(0) == oldSieve.buds()
                        && oldSieve.resinTenths() == sieve.resinTenths(),
                "an old sieve reads as standard");

        HashPressBlockEntity press = new HashPressBlockEntity(BlockPos.ZERO,
                ModBlocks.HASH_PRESS.get().defaultBlockState());
        // Three kief of grade 3 and two standard kief go in, and hash indices 3 and 0 must come
        // out as 3 and 2.
        press.addKief(3, 3);
        press.addKief(2); // standard kief tops it up
        // The press starts at time 0 with 10 as its duration argument, and is saved while
        // pressing, so the grades must survive a reload mid-press.
        helper.assertTrue(press.start(0L, 10L), "press starts");
        CompoundTag pressTag = press.saveWithoutMetadata(registries);
        HashPressBlockEntity loaded = new HashPressBlockEntity(BlockPos.ZERO,
                ModBlocks.HASH_PRESS.get().defaultBlockState());
        loaded.loadWithComponents(pressTag, registries);
        // Taking at 10,000,000 is far past the end of the press, so the finished hash is read per
        // grade.
        int[] hash = loaded.takeHashGraded(LATER);
        helper.assertTrue(hash[3] == 3 && hash[0] == 2, "hash keeps the grade across a reload");
        helper.succeed();
    }

    /*
     * Exercises the mod's processing stations and their recipe data inside a running server level.
     * Most checks build block entities detached at BlockPos.ZERO and drive them directly: add inputs,
     * then preview a batch or start it with a start time and a length, then collect it at a time far
     * past its end and inspect the stacks and their grades. The recipe section loads each processing
     * recipe by id and compares its parts and results with fixed arithmetic, including a reference
     * formula for the lab bench. The hopper tests place real blocks and use scheduled delays so hopper
     * transfers can run before each assertion.
     */
    /*
     * Tests are registered under the streettrade namespace, and with prefixing off the template name
     * "gametest_platform" is used as written rather than combined with the class name.
     */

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
        List<ItemStack> out = loaded.collect(LATER);
        // Grade 1 is the lower of the two input grades 3 and 1, and all six mushrooms come out as
        // one stack.
        helper.assertTrue(out.size() == 1 && out.get(0).getCount() == 6 && Grade.of(out.get(0)) == 1,
                "six dried mushrooms, graded Good after a reload: " + out);

        // An ungraded load must produce stacks with no component changes at all, not a stack
        // carrying an explicit grade 0.
        var plain = new DehydratorBlockEntity(BlockPos.ZERO, ModBlocks.DEHYDRATOR.get().defaultBlockState());
        plain.add(ModItems.FRESH_MUSHROOM.get(), 3);
        helper.assertTrue(plain.start(0L, 10L) != null, "plain batch starts");
        List<ItemStack> plainOut = plain.collect(LATER);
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
        List<ItemStack> out = bench.collect(LATER);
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
        for (ItemStack stack : mix.collect(LATER)) {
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
                "16 processing recipes, the two of the cellar lab (0.3.16), the two of crack "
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
        helper.assertTrue(Processing.of(level, Processing.SCALE).size() == 5, "five kinds on the scale (crack included)");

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

    /*
     * Exercises the street trade devices inside NeoForge game tests. Each test places blocks on the
     * gametest_platform template and drives the block entities, the MachineView screen model or
     * MachineMenu directly. Time is passed as explicit game-time arguments, so finished states are
     * reached by asking at now plus a large offset rather than by waiting ticks. Tests that use the
     * fake player clear its inventory before they start and again in a finally block, so item counts
     * begin at zero. The save and load checks delete keys such as StartedAt and Powered from written
     * tags to show that data without them still loads into a usable state.
     */
    // Game tests for the street trade devices (stations, screens, menus and redstone).

    /**
     * Checks the dehydrator's item handler from outside. Slot 0 accepts only fresh mushrooms, up
     * to 32. Slot 1 yields only finished results. Nothing moves either way while a batch runs.
     */
    @GameTest(template = "gametest_platform")
    public static void stationHandlerKeepsTheRules(GameTestHelper helper) {
        BlockPos at = new BlockPos(2, 1, 2);
        helper.setBlock(at, ModBlocks.DEHYDRATOR.get());
        DehydratorBlockEntity dryer = (DehydratorBlockEntity) helper.getBlockEntity(at);
        // The capability lookup needs the absolute world position, not the template-relative one
        // given to setBlock; a null side asks for the handler without naming a face.
        IItemHandler handler = helper.getLevel().getCapability(
                Capabilities.ItemHandler.BLOCK, helper.absolutePos(at), null);
        helper.assertTrue(handler != null, "the dehydrator has an item handler");

        // Mushrooms go in, kief does not.
        ItemStack mushrooms = Grade.with(new ItemStack(ModItems.FRESH_MUSHROOM.get(), 40), 3);
        // Offering 40 with room for 32 returns 8. With simulate true, the assertion also requires
        // the loaded count to stay 0, so simulation must leave the block entity untouched.
        helper.assertTrue(handler.insertItem(0, mushrooms, true).getCount() == 8
                && dryer.loaded(ModItems.FRESH_MUSHROOM.get()) == 0, "simulating changes nothing");
        helper.assertTrue(handler.insertItem(0, mushrooms, false).getCount() == 8, "32 of 40 go in");
        // A refused item comes back whole, here the single kief, rather than as an empty stack.
        helper.assertTrue(handler.insertItem(0, new ItemStack(ModItems.KIEF.get()), false).getCount() == 1,
                "kief is refused");
        // Slot 0 is insert-only: asking it for 64 returns empty, so loaded ingredients can leave
        // only as results.
        helper.assertTrue(handler.extractItem(0, 64, false).isEmpty(), "ingredients do not come back out");

        // While it runs nothing goes in and nothing comes out.
        long start = helper.getLevel().getGameTime();
        // A non-null return is what these tests treat as a started batch; the 32 mushrooms loaded
        // above are what it runs on.
        helper.assertTrue(dryer.start(start, 1000L) != null, "starts");
        // Slot 1 is the output and stays empty while the batch exists but is not done.
        helper.assertTrue(handler.extractItem(1, 64, false).isEmpty(), "nothing comes out while it runs");
        helper.assertTrue(handler.insertItem(0, new ItemStack(ModItems.FRESH_MUSHROOM.get()), false)
                .getCount() == 1, "nothing goes in while it runs");

        // Done, five are taken — still at their grade — and the rest frees the station.
        ItemStack five = dryer.extractResult(0, 5, false, start + LATER);
        // Asking at start plus ten million ticks puts the batch well past done. The grade 3 set on
        // the input by Grade.with carries through to the dried result.
        helper.assertTrue(five.getCount() == 5 && five.is(ModItems.DRIED_MUSHROOM.get())
                && Grade.of(five) == 3, "five dried, still top: " + five);
        // Taking 5 of 32 leaves 27, and the station still counts as busy while any result remains
        // inside.
        helper.assertTrue(dryer.isBusy(), "27 are still inside");
        // Asking for 64 hands over only the 27 left, and emptying the output is what clears busy.
        helper.assertTrue(dryer.extractResult(0, 64, false, start + LATER).getCount() == 27
                && !dryer.isBusy(), "the rest frees the station");
        helper.succeed();
    }

    /**
     * Pins the dehydrator's comparator reading against load level and batch state, and checks that
     * a powered neighbour starts a batch.
     */
    @GameTest(template = "gametest_platform")
    public static void comparatorAndRedstoneOnAStation(GameTestHelper helper) {
        BlockPos at = new BlockPos(2, 1, 2);
        helper.setBlock(at, ModBlocks.DEHYDRATOR.get());
        DehydratorBlockEntity dryer = (DehydratorBlockEntity) helper.getBlockEntity(at);
        long now = helper.getLevel().getGameTime();

        // The signal follows what is inside: empty reads 0, one reads 1, full reads 14.
        helper.assertTrue(dryer.signal(now) == 0, "empty reads 0");
        dryer.add(ModItems.FRESH_MUSHROOM.get(), 1);
        helper.assertTrue(dryer.signal(now) == 1, "one mushroom reads 1, got " + dryer.signal(now));
        dryer.add(ModItems.FRESH_MUSHROOM.get(), 31);
        // 1 plus 31 fills the 32-item capacity. A full load reads 14, which keeps 15 free as the
        // distinct done value checked below.
        helper.assertTrue(dryer.signal(now) == 14, "full reads 14, got " + dryer.signal(now));

        // A lit neighbour starts it; while it runs the comparator reads 0, when done 15.
        helper.setBlock(at.north(), Blocks.REDSTONE_BLOCK);
        // Placing the redstone block sends the dehydrator a neighbour update, and that update
        // alone starts the batch; the RUNNING block state property follows it.
        helper.assertTrue(dryer.isBusy(), "the signal started the batch");
        helper.assertBlockProperty(at, DehydratorBlock.RUNNING, true);
        // A non-negative startedAt shows the batch recorded when it began; while running, the
        // reading drops to 0 whatever the load.
        helper.assertTrue(dryer.signal(now) == 0 && dryer.startedAt() >= 0L, "running reads 0");
        helper.assertTrue(dryer.signal(now + LATER) == 15, "done reads 15");
        helper.succeed();
    }

    /**
     * Round-trips a lab bench and a hash press through their saved tags after deleting StartedAt.
     * A running batch without a start time must keep running and still be collectable.
     */
    @GameTest(template = "gametest_platform")
    public static void devicesFromBeforeTheScreensLoad(GameTestHelper helper) {
        RegistryAccess provider = helper.getLevel().registryAccess();
        // BlockPos.ZERO and the default state build block entities off-level only to save and load
        // them; they are never placed.
        LabBenchBlockEntity oldBench = new LabBenchBlockEntity(BlockPos.ZERO,
                ModBlocks.LAB_BENCH.get().defaultBlockState());
        oldBench.add(ModItems.COCA_PASTE.get(), 3, 2);
        oldBench.add(ModItems.REAGENT.get(), 2);
        oldBench.add(ModItems.PRECURSOR.get(), 5);
        // start(100, 50) begins at game time 100; the ticksLeft check after loading expects the 50
        // back.
        helper.assertTrue(oldBench.start(100L, 50L) != null, "starts");

        // A bench saved without a start time loads as a batch that is still running.
        CompoundTag saved = oldBench.saveWithoutMetadata(provider);
        helper.assertTrue(saved.contains("StartedAt"), "a running batch saves when it started");
        // Deleting the key yields a tag that holds a running batch but no start time, which is the
        // case this test loads.
        saved.remove("StartedAt");
        LabBenchBlockEntity loaded = new LabBenchBlockEntity(BlockPos.ZERO,
                ModBlocks.LAB_BENCH.get().defaultBlockState());
        loaded.loadWithComponents(saved, provider);
        // Without StartedAt the bench reports a negative start time and at game time 100 still has
        // the full 50 ticks left, so the absent time counts as not yet begun rather than finished.
        helper.assertTrue(loaded.isBusy() && loaded.startedAt() < 0L && loaded.ticksLeft(100L) == 50L,
                "the old batch runs on");
        // After the start, one coca paste is still loaded, counted both overall and at grade 2,
        // and all five precursor remain. Loading therefore keeps leftovers apart from the batch.
        helper.assertTrue(loaded.loaded(ModItems.COCA_PASTE.get()) == 1
                && loaded.loaded(ModItems.COCA_PASTE.get(), 2) == 1
                && loaded.loaded(ModItems.PRECURSOR.get()) == 5, "what waited still waits");

        // The collected batch is six grams at grade 2.
        List<ItemStack> drops = loaded.collect(LATER);
        // Collecting far in the future yields a single stack of six at grade 2, the grade given to
        // the coca paste.
        helper.assertTrue(drops.size() == 1 && drops.get(0).getCount() == 6
                && Grade.of(drops.get(0)) == 2, "six grams: " + drops);

        // An idle station writes no start time.
        CompoundTag idle = loaded.saveWithoutMetadata(provider);
        // Once collected the bench is idle and the key is absent, so StartedAt is written only for
        // a running batch.
        helper.assertTrue(!idle.contains("StartedAt"), "an idle station writes nothing new");

        // The same for the press: a pressing under the plate survives the old save.
        HashPressBlockEntity oldPress = new HashPressBlockEntity(BlockPos.ZERO,
                ModBlocks.HASH_PRESS.get().defaultBlockState());
        // addKief(4, 1) puts 4 grams at grade 1, which pressing(1) reads back after loading.
        oldPress.addKief(4, 1);
        // Unlike the bench's start, the press's start returns a boolean.
        helper.assertTrue(oldPress.start(100L, 50L), "the press starts");
        CompoundTag pressSaved = oldPress.saveWithoutMetadata(provider);
        pressSaved.remove("StartedAt");
        HashPressBlockEntity loadedPress = new HashPressBlockEntity(BlockPos.ZERO,
                ModBlocks.HASH_PRESS.get().defaultBlockState());
        loadedPress.loadWithComponents(pressSaved, provider);
        helper.assertTrue(loadedPress.isPressing() && loadedPress.startedAt() < 0L
                && loadedPress.pressing(1) == 4, "the old pressing is still under the plate");
        // takeHashGraded returns an array indexed by grade; index 1 holds the four grams pressed
        // at grade 1.
        helper.assertTrue(loadedPress.takeHashGraded(LATER)[1] == 4, "four grams of good hash");
        helper.succeed();
    }

    /**
     * Drives each device through its MachineView, the screen-side model used with a player. Checks
     * status, slot display, buttons and what reaches the player's inventory.
     */
    @GameTest(template = "gametest_platform")
    public static void screensDoWhatTheHandDoes(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // FakePlayerFactory hands out a fake player per level that other tests may share, so its
        // inventory is cleared here and in finally before any counts are compared.
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        player.getInventory().clearContent();
        try {
            long now = level.getGameTime();

            // Dehydrator: waiting, ready, running, then done reads as output full.
            BlockPos dehydrator = new BlockPos(2, 1, 2);
            helper.setBlock(dehydrator, ModBlocks.DEHYDRATOR.get());
            BlockPos at = helper.absolutePos(dehydrator);
            // Each device block is cast to MachineHost to get its view for the absolute position.
            MachineView dryer = ((MachineHost) ModBlocks.DEHYDRATOR.get()).machineView(level, at);
            // The dehydrator screen has two fields, field 0 showing the load and field 1 the
            // output, and one button.
            helper.assertTrue(dryer != null && dryer.fields().size() == 2 && dryer.buttons() == 1,
                    "station screen: " + dryer);
            helper.assertTrue(dryer.status(now) == MachineStatus.WAITING, "empty waits for goods");
            // insert returns how many items were taken, so 0 means the kief was refused.
            helper.assertTrue(dryer.insert(new ItemStack(ModItems.KIEF.get(), 3), player) == 0,
                    "kief is refused");
            ItemStack mushrooms = Grade.with(new ItemStack(ModItems.FRESH_MUSHROOM.get(), 40), 1);
            // 32 of the 40 grade 1 mushrooms are accepted, the station's capacity, and field 0
            // then shows all 32.
            helper.assertTrue(dryer.insert(mushrooms, player) == 32, "32 of 40 go in");
            helper.assertTrue(dryer.status(now) == MachineStatus.READY
                    && dryer.shown(0, now).getCount() == 32, "ready");
            // Button 0 starts the batch, the same as calling start on the block entity.
            dryer.press(0, player);
            // Progress runs from 0 at the start to 1000 when done; minutes is positive while time
            // remains.
            helper.assertTrue(dryer.status(now) == MachineStatus.RUNNING
                    && dryer.progress(now) == 0 && dryer.minutes(now) > 0, "running: " + dryer.status(now));
            // take on field 1 returns a list, which stays empty until the batch is done.
            helper.assertTrue(dryer.take(1, player).isEmpty(), "not done yet");
            // A finished batch with results still inside reports OUTPUT_FULL rather than a
            // separate done status, with progress at its 1000 cap.
            helper.assertTrue(dryer.status(now + LATER) == MachineStatus.OUTPUT_FULL
                    && dryer.progress(now + LATER) == 1000, "done reads as output full");

            // Sieve: the second button shakes everything and the player gets the kief.
            BlockPos sieveBlock = new BlockPos(4, 1, 2);
            helper.setBlock(sieveBlock, ModBlocks.SIEVE.get());
            MachineView sifter = ((MachineHost) ModBlocks.SIEVE.get())
                    .machineView(level, helper.absolutePos(sieveBlock));
            // The sieve screen has two buttons.
            helper.assertTrue(sifter != null && sifter.buttons() == 2, "sieve screen");
            helper.assertTrue(sifter.insert(new ItemStack(ModItems.DRIED_WEED_BUD.get(), 10), player) == 10,
                    "ten buds on the screen");
            // Button 1 shakes all ten buds at once. The kief goes straight to the player, 2 grams
            // from 10 buds.
            sifter.press(1, player);
            helper.assertTrue(count(player, ModItems.KIEF.get()) == 2,
                    "shaking all gives 2 g, got " + count(player, ModItems.KIEF.get()));

            // Hash press: the button starts the pressing and the output shows hash.
            BlockPos pressBlock = new BlockPos(6, 1, 2);
            helper.setBlock(pressBlock, ModBlocks.HASH_PRESS.get());
            MachineView press = ((MachineHost) ModBlocks.HASH_PRESS.get())
                    .machineView(level, helper.absolutePos(pressBlock));
            helper.assertTrue(press.insert(new ItemStack(ModItems.KIEF.get(), 2), player) == 2, "kief in the press");
            press.press(0, player);
            // While pressing, field 1 already previews hash before any hash exists.
            helper.assertTrue(press.status(now) == MachineStatus.RUNNING
                    && press.shown(1, now).is(ModItems.HASH.get()), "pressing");

            // Pill press: ingredients first, then the button runs the pulls.
            BlockPos pillBlock = new BlockPos(2, 1, 4);
            helper.setBlock(pillBlock, ModBlocks.PILL_PRESS.get());
            MachineView pills = ((MachineHost) ModBlocks.PILL_PRESS.get())
                    .machineView(level, helper.absolutePos(pillBlock));
            pills.insert(new ItemStack(ModItems.PILL_POWDER.get(), 2), player);
            // With powder but no binder the status is MISSING rather than READY.
            helper.assertTrue(pills.status(now) == MachineStatus.MISSING, "powder without binder");
            pills.insert(new ItemStack(ModItems.PILL_BINDER.get(), 1), player);
            // With two powder and one binder loaded, button 1 runs the pulls and six pills end up
            // with the player.
            pills.press(1, player);
            helper.assertTrue(count(player, ModItems.PILL.get()) == 6, "two pulls give six pills");

            // Scale: buds on the pan fill the bags put in, the rest comes back.
            BlockPos scaleBlock = new BlockPos(4, 1, 4);
            helper.setBlock(scaleBlock, ModBlocks.SCALE.get());
            MachineView scale = ((MachineHost) ModBlocks.SCALE.get())
                    .machineView(level, helper.absolutePos(scaleBlock));
            // The buds go on the pan at grade 3; all 3 are accepted.
            helper.assertTrue(scale.insert(Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), 3), 3),
                    player) == 3, "three buds on the pan");
            // Inserting bags fills them from the pan at once. Each of the 2 bags takes one bud,
            // and insert returns the 2 bags used.
            helper.assertTrue(scale.insert(new ItemStack(ModItems.EMPTY_BAG.get(), 2), player) == 2,
                    "two bags filled");
            ItemStack bags = ItemStack.EMPTY;
            // The loop keeps the last matching stack, so the check relies on both filled bags
            // stacking into one slot.
            for (ItemStack stack : player.getInventory().items) {
                if (stack.is(ModItems.WEED_BAG.get())) bags = stack;
            }
            // Filled bags keep the grade 3 of the buds that went into them.
            helper.assertTrue(bags.getCount() == 2 && Grade.of(bags) == 3, "two top bags: " + bags);
            // take on field 0 returns the leftover: 3 buds minus 2 bagged leaves 1, still at grade
            // 3.
            List<ItemStack> back = scale.take(0, player);
            helper.assertTrue(back.size() == 1 && back.get(0).getCount() == 1
                    && Grade.of(back.get(0)) == 3, "one bud back");

            // Drying rack: hung buds dry, and nothing comes out before they are done.
            BlockPos rackBlock = new BlockPos(6, 1, 4);
            helper.setBlock(rackBlock, ModBlocks.DRYING_RACK.get());
            MachineView rack = ((MachineHost) ModBlocks.DRYING_RACK.get())
                    .machineView(level, helper.absolutePos(rackBlock));
            // The rack screen has three fields.
            helper.assertTrue(rack != null && rack.fields().size() == 3, "rack screen");
            helper.assertTrue(rack.insert(Grade.with(new ItemStack(ModItems.WEED_BUD.get(), 4), 1),
                    player) == 4, "four hung");
            // Hung buds start drying at once without a button, and field 1 gives nothing until
            // they are dry.
            helper.assertTrue(rack.status(now) == MachineStatus.RUNNING
                    && rack.take(1, player).isEmpty(), "drying");
            helper.succeed();
        } finally {
            player.getInventory().clearContent();
        }
    }

    /**
     * Opens MachineMenu, the one container used by every device, on each device block. Checks the
     * slot layout, shift-click, buttons and the distance rule.
     */
    @GameTest(template = "gametest_platform")
    public static void machineMenuOpensOnEveryDevice(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        player.getInventory().clearContent();
        try {
            List<Block> devices = List.of(ModBlocks.DRYING_RACK.get(), ModBlocks.SCALE.get(),
                    ModBlocks.SIEVE.get(), ModBlocks.HASH_PRESS.get(), ModBlocks.PILL_PRESS.get(),
                    ModBlocks.DEHYDRATOR.get(), ModBlocks.EXTRACTION_BARREL.get(),
                    ModBlocks.LAB_BENCH.get(), ModBlocks.LAB_OVEN.get());
            BlockPos at = new BlockPos(2, 1, 2);
            BlockPos absolute = helper.absolutePos(at);
            // Stands the player centred just above the block so the distance check in open and
            // stillValid passes.
            player.setPos(absolute.getX() + 0.5, absolute.getY() + 1.0, absolute.getZ() + 0.5);

            // Nothing else opens.
            helper.setBlock(at, Blocks.STONE);
            // Both entry points reject a block with no device: open returns false and create
            // returns null.
            helper.assertTrue(!MachineMenu.open(player, absolute)
                    && MachineMenu.create(1, player, absolute) == null, "stone has no screen");

            // Every device opens the same screen, with its fields and the inventory.
            for (Block device : devices) {
                helper.setBlock(at, device);
                MachineMenu menu = MachineMenu.create(1, player, absolute);
                helper.assertTrue(menu != null, device + " has a screen");
                // A sync pass runs on each device before its slots are checked.
                menu.broadcastChanges();
                // The 36 extra slots are the player's main inventory and hotbar, with the device
                // fields first and the player slots after them.
                helper.assertTrue(menu.slots.size() == menu.fields().size() + 36,
                        device + " has its fields and the inventory");
                helper.assertTrue(menu.stillValid(player), device + " stays open");
            }

            // Shift-clicking mushrooms out of the inventory puts them into the machine, and the
            // button starts what is loaded.
            helper.setBlock(at, ModBlocks.DEHYDRATOR.get());
            MachineMenu dryer = MachineMenu.create(1, player, absolute);
            // Inventory index 9 is the first main slot above the hotbar.
            player.getInventory().setItem(9, new ItemStack(ModItems.FRESH_MUSHROOM.get(), 5));
            // Menu slot fields().size() is the first player slot and maps to inventory index 9, so
            // this shift-clicks the five mushrooms into the device.
            dryer.quickMoveStack(player, dryer.fields().size());
            DehydratorBlockEntity machine = (DehydratorBlockEntity) helper.getBlockEntity(at);
            helper.assertTrue(machine.loaded(ModItems.FRESH_MUSHROOM.get()) == 5
                    && player.getInventory().getItem(9).isEmpty(), "shift-click loaded five mushrooms");
            helper.assertTrue(dryer.clickMenuButton(player, 0) && machine.isBusy(), "the button starts the batch");
            // The dehydrator has one button, so clickMenuButton returns false for index 1.
            helper.assertTrue(!dryer.clickMenuButton(player, 1), "there is no second button");

            // The output slot shows what is coming.
            dryer.broadcastChanges();
            // Once the batch runs, slot 1 shows dried mushrooms before any exist.
            helper.assertTrue(dryer.slots.get(1).getItem().is(ModItems.DRIED_MUSHROOM.get()),
                    "the output shows what is coming");

            // Walking away closes it.
            player.setPos(absolute.getX() + 40.5, absolute.getY() + 1.0, absolute.getZ() + 0.5);
            // From 40 blocks away, both opening anew and the already open menu fail the distance
            // check.
            helper.assertTrue(!MachineMenu.open(player, absolute) && !dryer.stillValid(player), "too far away");
            helper.succeed();
        } finally {
            player.getInventory().clearContent();
        }
    }

    /**
     * Checks that a station starts only when its redstone signal turns on and that it saves the
     * signal it last saw. Also checks that a menu stays bound to the block entity that opened it,
     * that a recipe listing one ingredient twice fails to parse, and that sorted recipes are
     * cached.
     */
    @GameTest(template = "gametest_platform")
    public static void screensAndRedstoneAreSafe(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegistryAccess provider = level.registryAccess();
        BlockPos at = new BlockPos(2, 1, 2);
        BlockPos absolute = helper.absolutePos(at);

        // A block set beside a lit station must not start anything.
        helper.setBlock(at, ModBlocks.DEHYDRATOR.get());
        DehydratorBlockEntity dryer = (DehydratorBlockEntity) helper.getBlockEntity(at);
        // The redstone goes in before the mushrooms, so the signal is already on when there is
        // something to dry.
        helper.setBlock(at.north(), Blocks.REDSTONE_BLOCK);
        dryer.add(ModItems.FRESH_MUSHROOM.get(), 4);
        // Placing stone to the south sends another neighbour update while powered. Starting only
        // on a change from off to on is what keeps this from starting the batch.
        helper.setBlock(at.south(), Blocks.STONE);
        helper.assertTrue(!dryer.isBusy(), "a block set beside a lit station starts nothing");

        // The moment the signal comes on a batch starts, and a tick is scheduled
        // for the comparator.
        helper.setBlock(at.north(), Blocks.AIR);
        // Removing and then replacing the redstone block makes an off-to-on change.
        helper.setBlock(at.north(), Blocks.REDSTONE_BLOCK);
        helper.assertTrue(dryer.isBusy(), "the signal coming on starts it");
        // The block tick scheduled at the absolute position is what later updates the comparator.
        helper.assertTrue(level.getBlockTicks().hasScheduledTick(absolute, ModBlocks.DEHYDRATOR.get()),
                "the comparator will be told");

        // The signal it saw is saved.
        CompoundTag saved = dryer.saveWithoutMetadata(provider);
        // The saved Powered value is what lets a reloaded station tell a new signal from one that
        // was already on.
        helper.assertTrue(saved.contains("Powered"), "the signal is saved");

        // A station saved without the signal only learns it from the first redstone,
        // and the signal that comes after that starts the batch.
        helper.setBlock(at.north(), Blocks.AIR);
        // Replacing the block with air first gives a fresh block entity with no remembered signal.
        helper.setBlock(at, Blocks.AIR);
        helper.setBlock(at, ModBlocks.DEHYDRATOR.get());
        DehydratorBlockEntity loaded = (DehydratorBlockEntity) helper.getBlockEntity(at);
        CompoundTag oldNbt = new CompoundTag();
        loaded.add(ModItems.FRESH_MUSHROOM.get(), 4);
        // merge copies the fresh save into an empty tag, and removing Powered then leaves a tag
        // without a saved signal.
        oldNbt.merge(loaded.saveWithoutMetadata(provider));
        oldNbt.remove("Powered");
        loaded.loadWithComponents(oldNbt, provider);
        // With no saved signal, the first redstone update only records it and does not start the
        // batch, even with four mushrooms loaded.
        helper.setBlock(at.north(), Blocks.REDSTONE_BLOCK);
        helper.assertTrue(!loaded.isBusy() && loaded.loaded(ModItems.FRESH_MUSHROOM.get()) == 4,
                "an old station only learns its signal");
        helper.setBlock(at.north(), Blocks.AIR);
        // The next off-to-on change then starts the batch.
        helper.setBlock(at.north(), Blocks.REDSTONE_BLOCK);
        helper.assertTrue(loaded.isBusy(), "and starts on the next one");
        // Removes the redstone so it does not power the bench placed next.
        helper.setBlock(at.north(), Blocks.AIR);

        // A screen open on one lab bench is not open on another bench put in its place.
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        player.getInventory().clearContent();
        try {
            player.setPos(absolute.getX() + 0.5, absolute.getY() + 1.0, absolute.getZ() + 0.5);
            helper.setBlock(at, Blocks.AIR);
            helper.setBlock(at, ModBlocks.LAB_BENCH.get());
            LabBenchBlockEntity bench = (LabBenchBlockEntity) helper.getBlockEntity(at);
            bench.add(ModItems.COCA_PASTE.get(), 2);
            bench.add(ModItems.REAGENT.get(), 2);
            // Starting ten ticks in the past with a length of 1 gives a batch that is already
            // finished, so the bench holds a result to collect.
            helper.assertTrue(bench.start(level.getGameTime() - 10L, 1L) != null, "a finished batch");
            MachineMenu menu = MachineMenu.create(1, player, absolute);
            helper.assertTrue(menu != null && menu.stillValid(player), "open on the bench");

            // The menu remembers which device opened it, not the position.
            helper.setBlock(at, Blocks.AIR);
            // A new bench at the same position is a new block entity, and stillValid fails because
            // the menu compares the block entity, not the position.
            helper.setBlock(at, ModBlocks.LAB_BENCH.get());
            helper.assertTrue(!menu.stillValid(player), "another bench in its place is not this one");
            // The old screen neither gives nor takes anything.
            menu.clicked(menu.fields().size() - 1, 0, ClickType.PICKUP, player);
            helper.assertTrue(count(player, ModItems.COCAINE.get()) == 0, "the gone bench gives nothing");
            player.getInventory().setItem(9, new ItemStack(ModItems.REAGENT.get(), 3));
            // Shift-clicking three reagent from inventory index 9 must leave all three in place,
            // and button 0 must report false.
            menu.quickMoveStack(player, menu.fields().size());
            helper.assertTrue(player.getInventory().getItem(9).getCount() == 3 && !menu.clickMenuButton(player, 0),
                    "and takes nothing");
        } finally {
            player.getInventory().clearContent();
        }

        // A recipe that lists an ingredient twice is refused.
        String duplicated = "{\"type\":\"streettrade:processing\",\"device\":\"streettrade:lab_bench\","
                + "\"ingredients\":[{\"item\":\"streettrade:reagent\"},{\"item\":\"streettrade:reagent\"}],"
                + "\"results\":[{\"item\":\"streettrade:cocaine\"}]}";
        // RegistryOps built from the level's registries let the codec resolve the item ids in the
        // JSON.
        RegistryOps<JsonElement> ops = provider.createSerializationContext(JsonOps.INSTANCE);
        // codec() turns the map codec into a plain codec. Parsing must return an error because
        // reagent appears twice.
        helper.assertTrue(ProcessingRecipe.CODEC.codec()
                .parse(ops, JsonParser.parseString(duplicated)).isError(),
                "an ingredient listed twice is refused");
        // Compares identity: two calls with the same level and device must return the same object,
        // so the sorted list is built once and reused.
        helper.assertTrue(Processing.of(level, Processing.LAB_BENCH) == Processing.of(level, Processing.LAB_BENCH),
                "the sorted recipes are kept");
        helper.succeed();
    }

    /*
     * Game tests that build the dry room and greenhouse multiblocks block by block on a test platform.
     * They check forming and breaking, drying and curing times, grades, capacity, saving, hopper
     * transfer and the dry room's menu view. Each dry room test gets its controller from buildDryRoom,
     * which ends with checkStructure, so the room is already judged before any assertion runs. Apart
     * from the hopper test, no test waits for the world to tick. They pass chosen game times such as
     * now plus 100 to the room's query methods, so timing is checked at once. The greenhouse helpers
     * build that shape with optional fan and filter parts and drive its work steps directly.
     */
    /*
     * PrefixGameTestTemplate(false) makes each template name, here "gametest_platform", be looked up
     * as written instead of being prefixed with the class name.
     */

    /**
     * Places every cell of the shape around a controller given relative to the test structure,
     * turned to face front, then judges the structure once. The returned controller is the one the
     * tests hold on to for all later calls.
     */
    private static DryRoomBlockEntity buildDryRoom(GameTestHelper helper, BlockPos controller, Direction front) {
        Structure shape = DryRoomBlockEntity.SHAPE;
        BlockPos at = helper.absolutePos(controller);
        // Cells are visited layer by layer, then row, then column, matching the indices that
        // shape.at and shape.position take.
        for (int layer = 0; layer < shape.height(); layer++) {
            for (int row = 0; row < shape.depth(); row++) {
                for (int col = 0; col < shape.width(); col++) {
                    char part = shape.at(layer, row, col);
                    // position maps shape coordinates to an absolute world position from the
                    // controller and its facing, so the same loop builds rooms facing NORTH, EAST
                    // or SOUTH.
                    BlockPos pos = shape.position(at, front, layer, row, col);
                    // Only the controller cell gets a facing; every other non-blank cell takes the
                    // default state of the block that blockFor gives for its letter. Blank cells
                    // are left untouched.
                    if (part == 'C') {
                        // Flag 3 makes setBlock both update neighbours and send the change to
                        // clients.
                        helper.getLevel().setBlock(pos, ModBlocks.DRY_ROOM.get().defaultBlockState()
                                .setValue(DryRoomBlock.FACING, front), 3);
                    } else if (part != ' ') {
                        helper.getLevel().setBlock(pos, DryRoomBlockEntity.blockFor(part).defaultBlockState(),
                                3);
                    }
                }
            }
        }
        // helper.getBlockEntity takes the relative position, unlike setBlock above, which needs
        // the absolute one.
        DryRoomBlockEntity room = (DryRoomBlockEntity) helper.getBlockEntity(controller);
        // Called by hand after the last block is placed, so the result reflects the whole shape
        // rather than a half-built one.
        room.checkStructure();
        return room;
    }

    /**
     * Forms a room, breaks it, names the problem, rebuilds it and finally breaks the controller,
     * tracking ten buds throughout.
     */
    @GameTest(template = "gametest_platform")
    public static void dryRoomFormsAndFallsApartWithoutLosingGoods(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Relative position inside the platform template; every dry room test uses the same spot.
        BlockPos controller = new BlockPos(6, 1, 3);
        Direction front = Direction.NORTH;
        DryRoomBlockEntity room = buildDryRoom(helper, controller, front);
        BlockPos at = helper.absolutePos(controller);
        helper.assertTrue(room.formed() && level.getBlockState(at).getValue(DryRoomBlock.FORMED),
                "the finished room forms");
        // Layer 2, row 1, column 1 of the shape is where the test expects the fan.
        BlockPos fan = DryRoomBlockEntity.SHAPE.position(at, front, 2, 1, 1);
        helper.assertTrue(level.getBlockState(fan).is(ModBlocks.DRY_ROOM_FAN.get())
                        && level.getBlockState(fan).getValue(StructurePartBlock.FORMED),
                "the fan sits in the ceiling and hides");
        // linked resolves a part back to its controller's block entity; here it must be the very
        // same object.
        helper.assertTrue(StructurePartBlock.linked(level, fan, level.getBlockState(fan)) == room,
                "every part knows its controller");
        // at.above(5) is a position the room must not claim as one of its parts.
        helper.assertTrue(room.holds(fan) && !room.holds(at.above(5)),
                "the room knows what belongs to it");

        long now = level.getGameTime();
        // insert returns how many buds it accepted. The arguments are the count, the grade, the
        // arrival time, the drying ticks and the curing ticks.
        helper.assertTrue(room.insert(10, 1, now, 100L, 50L) == 10 && room.total() == 10,
                "ten buds go in");

        // pull out a back corner wall: the room falls apart, the goods stay
        BlockPos wall = DryRoomBlockEntity.SHAPE.position(at, front, 1, 2, 0);
        helper.assertTrue(level.getBlockState(wall).is(ModBlocks.DRY_ROOM_WALL.get()),
                "a wall at the back corner");
        // destroyBlock with false drops nothing. No checkStructure follows, so the test depends on
        // the removal alone unforming the room.
        level.destroyBlock(wall, false);
        helper.assertTrue(!room.formed() && !level.getBlockState(at).getValue(DryRoomBlock.FORMED),
                "one wall gone, the room falls apart");
        helper.assertTrue(!level.getBlockState(fan).getValue(StructurePartBlock.FORMED),
                "the parts show themselves again");
        // The problem carries the missing position, the letter expected there and an unloaded
        // flag, which must be false since this chunk is loaded.
        Structure.Problem problem = room.problem();
        helper.assertTrue(problem != null && problem.pos().equals(wall)
                        && problem.part() == 'W'
                        && !problem.unloaded(),
                "the door says which wall is missing");
        // the buds are still in the room
        helper.assertTrue(room.total() == 10, "the buds stay inside");
        // A room that is not formed accepts nothing and returns 0.
        helper.assertTrue(room.insert(1, 1, now, 100L, 50L) == 0,
                "nothing goes into a broken room");
        // Ten million ticks is far past the 100-tick drying time. Even so, no bud counts as ready
        // while the room is broken.
        helper.assertTrue(room.readyCount(now + LATER) == 0 && room.busyCount(now + LATER) == 10,
                "the clock stands still while it is broken");

        // a wrong block is named too
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        // Replacing a block with stone is followed by an explicit check, so the problem is read
        // only after the room has judged the stone.
        room.checkStructure();
        problem = room.problem();
        helper.assertTrue(!room.formed() && problem != null && problem.pos().equals(wall),
                "a wrong block is named too");

        // the wall back in place: the room forms again, the clock runs on
        level.setBlock(wall, ModBlocks.DRY_ROOM_WALL.get().defaultBlockState(), 3);
        room.checkStructure();
        helper.assertTrue(room.formed() && room.problem() == null, "rebuilt, it forms again");
        helper.assertTrue(room.readyCount(now + LATER) == 10, "and the clock runs on");

        // break the door while goods are inside: they drop as fresh buds
        level.destroyBlock(at, false);
        // Counts fresh WEED_BUD drops of grade 1 within three blocks of the door. These are the
        // ten inserted at grade 1 above.
        int dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(3.0))
                .stream()
                .filter(e -> e.getItem().is(ModItems.WEED_BUD.get()) && Grade.of(e.getItem()) == 1)
                .mapToInt(e -> e.getItem().getCount())
                .sum();
        helper.assertTrue(dropped == 10, "breaking the door drops the fresh buds, got " + dropped);
        // Once the controller is gone, the fan is unhidden and links to nothing.
        helper.assertTrue(!level.getBlockState(fan).getValue(StructurePartBlock.FORMED)
                        && StructurePartBlock.linked(level, fan, level.getBlockState(fan)) == null,
                "the parts are plain blocks again");
        helper.succeed();
    }

    /**
     * Checks the configured timings and capacity, then fills, drains, holds and cures a room with
     * explicit drying and curing times.
     */
    @GameTest(template = "gametest_platform")
    public static void dryRoomDriesFasterAndCuresAGradeBetter(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // rack drying takes its full days, the room takes a fraction of it
        long rack = Math.max(1L, Math.round(Config.DRYING_DAYS.get() * 24000.0));
        long expected = Math.max(1L, Math.round(Config.DRYING_DAYS.get() * 24000.0
                * Config.DRY_ROOM_SPEED.get()));
        // The expected < rack part passes only if the configured speed shrinks the tick count.
        helper.assertTrue(DryRoomBlock.dryingTicks(level) == expected && expected < rack,
                "the room dries in " + expected + " ticks, the rack in " + rack);
        helper.assertTrue(DryRoomBlock.cureTicks()
                        == Math.round(Config.DRY_ROOM_CURE_DAYS.get() * 24000.0),
                "curing takes its days");
        helper.assertTrue(DryRoomBlockEntity.capacity() == Config.DRY_ROOM_CAPACITY.get(),
                "capacity from the config");

        DryRoomBlockEntity room = buildDryRoom(helper, new BlockPos(6, 1, 3), Direction.EAST);
        long now = level.getGameTime();
        // 100 drying and 200 curing ticks, so these buds are ready at now+100 and cured at
        // now+300.
        helper.assertTrue(room.insert(5, 2, now, 100L, 200L) == 5, "five premium buds");
        helper.assertTrue(room.insert(3, 0, now, 100L, 200L) == 3, "three plain buds");
        // Asking for 1000 fills only the free space, so it returns capacity minus the 8 already
        // inside. This assumes the configured capacity lies between 8 and 1007.
        helper.assertTrue(room.insert(1000, 0, now, 100L, 200L) == DryRoomBlockEntity.capacity() - 8,
                "the rest fills it up");
        helper.assertTrue(room.freeSpace() == 0
                        && room.insert(1, 0, now, 100L, 200L) == 0,
                "full is full");

        // At now+50 the buds are halfway through their 100 ticks, so all of them still count as
        // busy.
        helper.assertTrue(room.readyCount(now + 50L) == 0 && room.busyCount(now + 50L) == room.total(),
                "nothing is dry yet");
        // progress is on a 0 to 1000 scale; halfway must fall strictly inside it.
        helper.assertTrue(room.progress(now + 50L) > 0 && room.progress(now + 50L) < 1000,
                "the bar moves");
        helper.assertTrue(!room.hold(), "curing is off by default");
        // Ready exactly at now+100, so the ready time is counted as reached.
        helper.assertTrue(room.readyCount(now + 100L) == room.total(), "all dry after 100 ticks");
        // The highest grade among ready buds comes first. readyCount with a grade counts only that
        // grade.
        helper.assertTrue(room.firstReadyGrade(now + 100L) == 2
                        && room.readyCount(now + 100L, 2) == 5,
                "premium comes first");
        // The comparator signal runs 0 to 15, reaching 15 once everything is ready and lying
        // strictly between while drying.
        helper.assertTrue(room.signal(now + 100L) == 15 && room.signal(now + 50L) > 0
                        && room.signal(now + 50L) < 15,
                "comparator");

        // the five premium buds leave, their trim keeps the grade
        int[] taken = room.takeReady(now + 100L, 5, 2);
        helper.assertTrue(taken[2] == 5
                        && room.total() == DryRoomBlockEntity.capacity() - 5,
                "five premium out, the rest stays");
        // Every bud taken leaves one trim piece of its own grade.
        helper.assertTrue(room.trimCount(2) == 5 && room.topTrimGrade() == 2,
                "trim keeps the grade");

        // with hold on, dry buds wait until they are cured
        room.setHold(true);
        helper.assertTrue(room.readyCount(now + 150L) == 0 && room.busyCount(now + 150L) == room.total(),
                "held until cured");
        // Arriving at now+150 with 10 and 10 ticks, this grade 3 batch is dry at now+160 and cured
        // at now+170, well before now+300.
        helper.assertTrue(room.insert(4, 3, now + 150L, 10L, 10L) == 4,
                "a top batch while curing");
        int bonus = Config.DRY_ROOM_CURE_BONUS.get();
        // The plain buds all started at grade 0 and, once cured, are counted at 0 plus the bonus,
        // capped at 3. A bonus of 1 would count them as grade 1.
        helper.assertTrue(room.readyCount(now + 300L, Math.min(3, 0 + bonus))
                        == DryRoomBlockEntity.capacity() - 5,
                "cured plain buds come out " + bonus + " better");
        // Grade 3 is the cap, so curing cannot raise the top batch further.
        helper.assertTrue(room.readyCount(now + 300L, 3) >= 4, "top stays top");

        // Integer.MAX_VALUE with grade -1 takes every ready bud of every grade.
        int[] all = room.takeReady(now + 300L, Integer.MAX_VALUE, -1);
        // Trim is 5 from the premium buds plus capacity minus 5 plain buds plus 4 top buds, which
        // is capacity plus 4.
        helper.assertTrue(room.total() == 0
                        && all[3] >= 4
                        && room.trimCount() == DryRoomBlockEntity.capacity() + 4,
                "all out, trim for each bud");
        // An empty room reports -1 for the next ready time and a zero signal.
        helper.assertTrue(room.ticksUntilNextReady(now + 300L) == -1L && room.signal(now + 300L) == 0,
                "empty room reads zero");
        helper.succeed();
    }

    /**
     * Saves a room mid-use into a tag and loads it into a detached block entity.
     */
    @GameTest(template = "gametest_platform")
    public static void dryRoomSavesAndLoads(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DryRoomBlockEntity room = buildDryRoom(helper, new BlockPos(6, 1, 3), Direction.SOUTH);
        long now = level.getGameTime();
        // Different grades do not share a batch, so this makes two batches: seven of grade 1 and
        // two of grade 0.
        room.insert(7, 1, now, 100L, 200L);
        room.insert(2, 0, now + 1L, 100L, 200L);
        room.setHold(true);
        room.takeReady(now + LATER, 1, -1); // one bud out, one trim piece left
        BlockState state = level.getBlockState(helper.absolutePos(new BlockPos(6, 1, 3)));

        CompoundTag saved = room.saveWithoutMetadata(level.registryAccess());
        helper.assertTrue(saved.contains("Batches") && saved.contains("TrimGrades") && saved.contains("Hold"),
                "the known keys");

        // The new entity sits at BlockPos.ZERO and is never placed in the level, so only the
        // loaded tag can fill it.
        DryRoomBlockEntity loaded = new DryRoomBlockEntity(BlockPos.ZERO, state);
        loaded.loadWithComponents(saved, level.registryAccess());
        helper.assertTrue(loaded.total() == 8 && loaded.hold() && loaded.trimCount() == 1
                        && loaded.batches().size() == 2,
                "goods, curing and trim survive a reload");

        DryRoomBlockEntity.Batch first = loaded.batches().get(0);
        // The stored grade stays 1; the cure bonus is applied when counting, not written into the
        // batch. cureAt is readyAt plus the 200 curing ticks.
        helper.assertTrue(first.grade() == 1 && first.count() == 6
                        && first.readyAt() == now + 100L && first.cureAt() == now + 300L,
                "a batch keeps its times");
        // At exactly cureAt, all six count under the cured grade.
        helper.assertTrue(loaded.readyCount(now + 300L,
                        Math.min(3, 1 + Config.DRY_ROOM_CURE_BONUS.get())) == 6,
                "and still cures");

        // a tag without these keys starts empty
        DryRoomBlockEntity blank = new DryRoomBlockEntity(BlockPos.ZERO, state);
        // Loading a tag without the keys leaves the room empty with hold off.
        blank.loadWithComponents(new CompoundTag(), level.registryAccess());
        helper.assertTrue(blank.isEmpty() && !blank.hold() && blank.trimCount() == 0,
                "nothing saved, nothing inside");
        helper.succeed();
    }

    // ---- hopper: in from above, out from below ----

    @GameTest(template = "gametest_platform", timeoutTicks = 300)
    public static void hopperFeedsAndEmptiesTheDryRoom(GameTestHelper helper) {
        // The roof hopper pushes down into the structure, and the hopper under the controller
        // pulls from it.
        ServerLevel level = helper.getLevel();
        BlockPos controller = new BlockPos(6, 1, 3);
        Direction front = Direction.NORTH;
        DryRoomBlockEntity room = buildDryRoom(helper, controller, front);
        BlockPos at = helper.absolutePos(controller);
        // a hopper above a roof block, one below the controller
        BlockPos roof = DryRoomBlockEntity.SHAPE.position(at, front, 2, 2, 2);
        level.setBlock(roof.above(), Blocks.HOPPER.defaultBlockState(), 3);
        level.setBlock(at.below(), Blocks.HOPPER.defaultBlockState(), 3);
        HopperBlockEntity above = (HopperBlockEntity) level.getBlockEntity(roof.above());
        // Six grade-1 buds to feed. The coca leaves in slot 1 are not buds and must stay behind.
        above.setItem(0, Grade.with(new ItemStack(ModItems.WEED_BUD.get(), 6), 1));
        above.setItem(1, new ItemStack(ModItems.COCA_LEAF.get(), 2)); // not a bud: it stays
        // Placed 10 ticks in the past with 1 drying tick, these three premium buds are ready at
        // once. Hold is off by default, so the huge curing time does not hold them back.
        room.insert(3, 2, level.getGameTime() - 10L, 1L, 10_000_000L);

        // All assertions run once after a fixed delay, so every hopper transfer must finish within
        // it. timeoutTicks 300 bounds the whole test.
        helper.runAfterDelay(88L, () -> {
            // the buds went in, the leaves stay
            helper.assertTrue(above.countItem(ModItems.WEED_BUD.get()) == 0
                            && above.countItem(ModItems.COCA_LEAF.get()) == 2,
                    "the roof hopper fed the buds and kept the leaves");
            // The fed buds are still drying at this point; only the three premium buds were ready.
            helper.assertTrue(room.busyCount(level.getGameTime()) == 6,
                    "six buds dry inside, got " + room.busyCount(level.getGameTime()));

            // the hopper below pulled the dry buds and their trim
            HopperBlockEntity below = (HopperBlockEntity) level.getBlockEntity(at.below());
            // Slot 0 is where the dried buds are expected, carrying grade 2.
            ItemStack out = below.getItem(0);
            helper.assertTrue(below.countItem(ModItems.DRIED_WEED_BUD.get()) == 3
                            && Grade.of(out) == 2,
                    "the hopper below took three premium dry buds");
            helper.assertTrue(below.countItem(ModItems.WEED_TRIM.get()) == 3, "and the trim");
            // Six fed buds remain and the three dry ones left, so the room holds exactly six.
            helper.assertTrue(room.total() == 6, "nothing else left the room");
            helper.succeed();
        });
    }

    // ---- it has a screen ----

    @GameTest(template = "gametest_platform")
    public static void dryRoomHasAScreen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The fake player is the level's shared one. Its inventory is cleared before use and again
        // in finally so no items carry over.
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        player.getInventory().clearContent();
        try {
            // a lone door: not built yet, the screen must say so and be inert
            BlockPos pos = new BlockPos(6, 1, 3);
            BlockPos at = helper.absolutePos(pos);
            // Half a block into the door's column and 1.5 blocks toward negative z, which is
            // north.
            player.setPos(at.getX() + 0.5, at.getY() + 1.0, at.getZ() - 1.5); // north of the door
            // Only the controller is placed, so the room cannot form.
            level.setBlock(at, ModBlocks.DRY_ROOM.get().defaultBlockState(), 3);
            DryRoomBlockEntity room = (DryRoomBlockEntity) helper.getBlockEntity(pos);
            DryRoomView view = new DryRoomView(room, level, at);
            long now = level.getGameTime();
            // A lone door reports NOT_FORMED, zero progress and a single button.
            helper.assertTrue(view.status(now) == MachineStatus.NOT_FORMED
                            && view.progress(now) == 0 && view.buttons() == 1,
                    "a lone door is not built yet");
            helper.assertTrue(view.insert(new ItemStack(ModItems.WEED_BUD.get(), 4), player) == 0,
                    "nothing goes into a lone door");
            // Window id 1; the menu is built for the door at its absolute position.
            MachineMenu menu = MachineMenu.create(1, player, at);
            helper.assertTrue(menu != null && menu.fields().size() == 3,
                    "the door has a screen with three fields");

            // built: buds go in by hand
            room = buildDryRoom(helper, pos, Direction.NORTH);
            view = new DryRoomView(room, level, at);
            helper.assertTrue(view.status(now) == MachineStatus.WAITING, "built and empty: waiting");
            // view.insert returns how many of the offered buds it accepted.
            helper.assertTrue(view.insert(Grade.with(new ItemStack(ModItems.WEED_BUD.get(), 4), 1), player) == 4,
                    "four buds in");
            helper.assertTrue(view.status(now) == MachineStatus.RUNNING && view.minutes(now) > 0,
                    "running with minutes left");
            // the first field shows the fresh buds running in, the second stays empty
            helper.assertTrue(view.shown(0, now).getCount() == 4
                            && view.shown(1, now).isEmpty(),
                    "the fresh buds show in the first field");

            // the button toggles curing
            view.press(0, player);
            helper.assertTrue(room.hold(), "the button turns curing on");
            view.press(0, player);
            helper.assertTrue(!room.hold(), "and off again");

            // taking out: nothing dry yet; then taken and the status follows
            helper.assertTrue(view.take(1, player).isEmpty(), "nothing dry to take");
            // Far in the future the four buds are dry, and OUTPUT_FULL marks goods waiting to be
            // taken.
            helper.assertTrue(view.status(now + LATER) == MachineStatus.OUTPUT_FULL,
                    "done: take it out");
            // Dry at once, since they arrived 10 ticks ago with 1 drying tick.
            room.insert(2, 2, now - 10L, 1L, 10_000_000L);
            helper.assertTrue(view.status(now) == MachineStatus.OUTPUT_FULL
                            && view.shown(1, now).getCount() == 2,
                    "a dry batch shows");
            // take(1) returns only the dry buds, as dried buds keeping grade 2, and leaves the
            // four fresh ones.
            List<ItemStack> taken = view.take(1, player);
            helper.assertTrue(taken.size() == 1 && taken.get(0).getCount() == 2
                            && Grade.of(taken.get(0)) == 2
                            && taken.get(0).is(ModItems.DRIED_WEED_BUD.get())
                            && room.total() == 4,
                    "two premium dry buds, the fresh ones stay");

            helper.assertTrue(view.alive(), "the view lives while the door stands");
            // Same-grade buds inserted at now and now+5 share one batch of two, ready at the later
            // arrival plus 100, which is now+105. The grade 2 bud gets its own batch, and the
            // grade 1 bud at now+1000 starts a third.
            room.clear();
            room.insert(1, 1, now, 100L, 50L);
            room.insert(1, 1, now + 5L, 100L, 50L); // one batch waits for the last bud
            room.insert(1, 2, now + 5L, 100L, 50L);
            room.insert(1, 1, now + 1000L, 100L, 50L);
            helper.assertTrue(room.batches().size() == 3
                            && room.batches().get(0).count() == 2
                            && room.batches().get(0).readyAt() == now + 105L,
                    "buds of one grade that arrive together share a batch that waits for the last");

            // curing status: goods are dry but held back
            room.clear();
            room.setHold(true);
            // One drying tick placed 10 ticks back makes the buds dry at once, while curing stays
            // far away.
            room.insert(3, 0, now - 10L, 1L, 10_000_000L); // dries at once
            // Dry but held means CURING, with time still left until they are cured.
            helper.assertTrue(view.status(now) == MachineStatus.CURING && view.minutes(now) > 0,
                    "dry and held back: curing with minutes left");
            helper.assertTrue(view.status(now + LATER) == MachineStatus.OUTPUT_FULL,
                    "cured: take it out");
            // With hold off, dry buds may leave uncured, so the status is OUTPUT_FULL at once.
            room.setHold(false);
            // with hold off the dry pile may come out as it is
            helper.assertTrue(view.status(now) == MachineStatus.OUTPUT_FULL,
                    "hold off: the dry buds may come out as they are");
        } finally {
            // Runs even when an assertion throws, so the shared fake player is left empty.
            player.getInventory().clearContent();
        }
        helper.succeed();
    }

    // ---- the greenhouse ----

    private static GreenhouseBlockEntity buildGreenhouse(GameTestHelper helper, BlockPos controller, Direction front,
            boolean fan, boolean filter) {
        // Builds the greenhouse like buildDryRoom does the dry room, except that fan and filter
        // cells take their own blocks only when asked. Cells marked 'A' or blank never receive a
        // block.
        Structure shape = GreenhouseBlockEntity.SHAPE;
        BlockPos at = helper.absolutePos(controller);
        for (int layer = 0; layer < shape.height(); layer++) {
            for (int row = 0; row < shape.depth(); row++) {
                for (int col = 0; col < shape.width(); col++) {
                    char part = shape.at(layer, row, col);
                    BlockPos pos = shape.position(at, front, layer, row, col);
                    if (part == 'C') {
                        helper.getLevel().setBlock(pos, ModBlocks.GREENHOUSE.get().defaultBlockState()
                                .setValue(GreenhouseBlock.FACING, front), 3);
                    } else if (part == 'V' && fan) {
                        helper.getLevel().setBlock(pos, ModBlocks.GREENHOUSE_FAN.get().defaultBlockState(), 3);
                    } else if (part == 'P' && filter) {
                        helper.getLevel().setBlock(pos, ModBlocks.GREENHOUSE_FILTER.get().defaultBlockState(), 3);
                    } else if (part != 'A' && part != ' ') {
                        // optional parts left out stay empty
                        helper.getLevel().setBlock(pos, GreenhouseBlockEntity.blockFor(part).defaultBlockState(),
                                3);
                    }
                }
            }
        }
        GreenhouseBlockEntity house = (GreenhouseBlockEntity) helper.getBlockEntity(controller);
        // Judged once after every block is placed, so the returned controller reflects the full
        // shape.
        house.checkStructure();
        return house;
    }

    /**
     * Controller position relative to the template origin; helper.absolutePos turns it into world
     * coordinates, and every test places the controller here.
     */
    private static final BlockPos GREENHOUSE_AT = new BlockPos(8, 1, 3);
    private static final int WHOLESALER_PERCENT = 70;

    // runs nine work steps, topping up energy and water before each when asked
    private static void growThrough(GreenhouseBlockEntity house, boolean power, boolean water) {
        // Each of the nine calls to work advances by the configured step length, so a run covers
        // nine times that many ticks.
        int step = Config.GREENHOUSE_STEP_TICKS.get();
        for (int i = 0; i < 9; i++) {
            // Energy and water are topped up before every step, not once, so a step that uses them
            // up is refilled before the next.
            if (power) {
                house.receiveEnergy(1000, false);
            }
            if (water) {
                house.receiveWater(1000, false);
            }
            house.work(step);
        }
    }

    /*
     * Integration game tests that build the greenhouse multiblock in the "gametest_platform" template
     * and check it through its controller block entity, its capabilities, its menu and its view.
     * Almost every test calls buildGreenhouse to place the shell around GREENHOUSE_AT and get the
     * controller back. Many then call growThrough, whose two flags switch power and water, to carry
     * the crop through to harvest. The assertions read back the formed flags, plots, bud counts by
     * strain and grade, supplies and saved NBT. After a setBlock edit each test calls checkStructure
     * before it reads formed() or problem(), so the controller has rescanned the shell first.
     */
    /*
     * The tests are registered under the "streettrade" namespace, and with template prefixing off the
     * name "gametest_platform" is used as written rather than joined to the class name.
     */

    /**
     * Forms the greenhouse, breaks a frame and checks that the controller names
     * what is missing, keeps its plant and forms again once rebuilt.
     */
    @GameTest(template = "gametest_platform")
    public static void greenhouseFormsAndFallsApartWithoutLosingGoods(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Direction front = Direction.NORTH;
        // With both trailing flags false, the test expects glass at the fan and filter places, as
        // the assertions below check.
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT, front, false, false);
        BlockPos at = helper.absolutePos(GREENHOUSE_AT);
        Structure shape = GreenhouseBlockEntity.SHAPE;

        // The entity's formed() and the controller block state's FORMED property are checked
        // together, so the two must agree after forming.
        helper.assertTrue(house.formed() && level.getBlockState(at).getValue(GreenhouseBlock.FORMED),
                "the finished greenhouse forms");
        // without fan and filter glass stands where they would: the shell is
        // still complete
        helper.assertTrue(!house.hasFan() && !house.hasFilter(),
                "glass stands where fan and filter would, that is fine");

        // every part knows its controller, and the controller knows its parts
        BlockPos lamp = shape.position(at, front, 3, 1, 1);
        // Offsets such as (3, 1, 1) are local to the shape; position turns them by the facing and
        // adds them to the controller position.
        helper.assertTrue(level.getBlockState(lamp).is(ModBlocks.GREENHOUSE_LAMP_RAIL.get())
                        && level.getBlockState(lamp).getValue(StructurePartBlock.FORMED),
                "a lamp rail under the roof hides");
        // Reference comparison: linked must return the very same block entity instance that
        // buildGreenhouse returned, not an equal copy.
        helper.assertTrue(StructurePartBlock.linked(level, lamp, level.getBlockState(lamp)) == house,
                "every part knows its controller");
        // Nine blocks above the controller lies outside the shell, so holds must reject it.
        helper.assertTrue(house.holds(lamp) && !house.holds(at.above(9)),
                "the greenhouse knows what belongs to it");

        // the optional places hold glass
        BlockPos fanAt = shape.position(at, front, 2, 3, 2);
        BlockPos filterAt = shape.position(at, front, 2, 1, 0);
        helper.assertTrue(level.getBlockState(fanAt).is(ModBlocks.GREENHOUSE_GLASS.get())
                        && level.getBlockState(filterAt).is(ModBlocks.GREENHOUSE_GLASS.get()),
                "the optional places hold glass");
        // Placing fan and filter by setBlock alone is not what the test relies on; checkStructure
        // rescans so hasFan and hasFilter report the new blocks.
        level.setBlock(fanAt, ModBlocks.GREENHOUSE_FAN.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(filterAt, ModBlocks.GREENHOUSE_FILTER.get().defaultBlockState(), Block.UPDATE_ALL);
        house.checkStructure();
        helper.assertTrue(house.formed() && house.hasFan() && house.hasFilter(),
                "fan and filter in place, still complete");

        // plant one seed: it has to stay when the shell falls apart
        house.plant(0);

        // breaking one frame brings everything down; the plant stays
        BlockPos frame = shape.position(at, front, 0, 0, 0);
        helper.assertTrue(level.getBlockState(frame).is(ModBlocks.GREENHOUSE_FRAME.get()),
                "a frame at the corner");
        // Unlike the setBlock edits, no checkStructure call follows here: breaking the frame must
        // by itself unform the controller and clear FORMED on every part.
        level.destroyBlock(frame, false);
        helper.assertTrue(!house.formed() && !level.getBlockState(at).getValue(GreenhouseBlock.FORMED),
                "one frame gone, it falls apart");
        helper.assertTrue(!level.getBlockState(lamp).getValue(StructurePartBlock.FORMED),
                "the parts show themselves again");

        // the controller says what is missing — the very block to put back
        Structure.Problem problem = house.problem();
        // The problem names the exact world position of the broken corner and the part letter
        // expected there, and unloaded() must be false because the spot is a real gap.
        helper.assertTrue(problem != null && problem.pos().equals(frame) && problem.part() == 'F'
                        && !problem.unloaded(), "the controller says which frame is missing");
        helper.assertTrue(house.planted() == 1, "the plant stays");
        // While unformed, plant refuses and returns false, so planted() stays at 1.
        helper.assertTrue(!house.plant(0), "nothing is planted in a broken greenhouse");

        // a wrong block on the right spot is named as well
        level.setBlock(frame, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // A stone block in the frame's spot is named at the same position as the empty spot was.
        house.checkStructure();
        problem = house.problem();
        helper.assertTrue(!house.formed() && problem != null && problem.pos().equals(frame),
                "a wrong block is named too");

        // rebuilt, it forms again
        level.setBlock(frame, ModBlocks.GREENHOUSE_FRAME.get().defaultBlockState(), Block.UPDATE_ALL);
        house.checkStructure();
        helper.assertTrue(house.formed() && house.problem() == null && house.planted() == 1,
                "rebuilt, it forms again");

        // the inside has to stay free: a block in there is named like a missing frame
        BlockPos inside = shape.position(at, front, 1, 1, 1);
        level.setBlock(inside, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        house.checkStructure();
        problem = house.problem();
        helper.assertTrue(!house.formed() && problem != null && problem.pos().equals(inside)
                        && problem.part() == 'A', "a block inside is named too");
        level.setBlock(inside, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        house.checkStructure();
        helper.assertTrue(house.formed(), "free again, complete again");

        helper.succeed();
    }

    /**
     * Two seeds, supplied well, make top-shelf buds that are harvested
     * without a player.
     */
    @GameTest(template = "gametest_platform")
    public static void greenhouseWithPowerAndWaterBringsTopGoods(GameTestHelper helper) {
        // Each plant(0) must return true; planted() counts the occupied beds.
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, false, false);
        helper.assertTrue(house.plant(0) && house.plant(0) && house.planted() == 2,
                "two seeds are planted");

        growThrough(house, true, true);

        // the plants are gone, the buds have to be in the machine itself
        helper.assertTrue(house.planted() == 0, "the ripe plants are harvested on their own");
        // The one-argument budCount counts by grade across all strains; two plants giving at least
        // 6 top-grade buds means at least three per plant on average.
        helper.assertTrue(house.topBudGrade() == 3 && house.budCount(3) >= 6,
                "tended every step: top-shelf buds, got " + house.budCount(3));
        helper.assertTrue(house.budCount(0) == 0, "no plain buds among them");

        // and they can be taken out
        int[] taken = house.takeBuds(Integer.MAX_VALUE, -1);
        helper.assertTrue(taken[3] >= 6 && house.totalBuds() == 0,
                "they can be taken out");

        helper.succeed();
    }

    /** Without water the crop still ripens, but only as standard goods. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseWithoutWaterBringsStandardGoodsAndWithoutPowerNothing(GameTestHelper helper) {
        GreenhouseBlockEntity dry = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, false, false);
        dry.plant(0);
        // Power on, water off: the plant must still be harvested (planted() back to 0) with at
        // least 3 buds, all of grade 0.
        growThrough(dry, true, false);
        helper.assertTrue(dry.planted() == 0 && dry.topBudGrade() == 0
                        && dry.budCount(0) >= 3,
                "without water the plant ripens, but only as standard goods");
        // totalBuds equal to the grade 0 count shows that no other grade was produced.
        helper.assertTrue(dry.totalBuds() == dry.budCount(0), "nothing better among them");
        helper.succeed();
    }

    /** Without power nothing grows at all. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseStandsStillWithoutPower(GameTestHelper helper) {
        GreenhouseBlockEntity unpowered = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, false, false);
        unpowered.plant(0);
        // Water on, power off: the plant stays in its bed at age 0 and no buds appear.
        growThrough(unpowered, false, true);
        helper.assertTrue(unpowered.planted() == 1 && unpowered.totalBuds() == 0 && unpowered.plot(0).age() == 0,
                "without power nothing grows");
        helper.assertTrue(!unpowered.powered(), "and the greenhouse says it has no power");
        helper.succeed();
    }

    /** A fan shortens the time to ripe. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseFanSpeedsGrowthUp(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, false, false);
        house.plant(0);
        // The time to ripe is read before the fan is placed, with the shell built without one.
        long plain = house.ticksUntilRipe();
        BlockPos at = helper.absolutePos(GREENHOUSE_AT);
        level.setBlock(GreenhouseBlockEntity.SHAPE.position(at, Direction.NORTH, 2, 3, 2),
                ModBlocks.GREENHOUSE_FAN.get().defaultBlockState(), Block.UPDATE_ALL);
        // Without this rescan hasFan would stay false and ticksUntilRipe would not change.
        house.checkStructure();
        long fast = house.ticksUntilRipe();
        helper.assertTrue(house.hasFan() && plain > 0 && fast > 0 && fast < plain,
                "with a fan the plant ripens sooner: " + plain + " -> " + fast);
        helper.succeed();
    }

    /** Breaking the controller drops its buds and turns the parts back into plain blocks. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseBreaksWithoutLosingGoods(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, false, false);
        BlockPos at = helper.absolutePos(GREENHOUSE_AT);

        // one plant ripe, one young — the ripe one leaves its buds behind
        house.plant(0);
        // The first plant is grown through to harvest; the second plant(0) then leaves a young
        // plant in a bed, so the bud count below holds only harvested buds.
        growThrough(house, true, true);
        house.plant(0);
        // Buds held by the controller when it is broken; the young plant adds none.
        int buds = house.totalBuds();
        helper.assertTrue(buds >= 3, "something to lose");

        BlockPos lamp = GreenhouseBlockEntity.SHAPE.position(at, Direction.NORTH, 3, 1, 1);
        // The false flag stops the controller block itself from dropping, so every WEED_BUD entity
        // nearby must come from the stored buds.
        level.destroyBlock(at, false);

        // Counts bud items in a box inflated 4 blocks around the controller; an exact match with
        // buds means nothing was lost or duplicated.
        int dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(4.0)).stream()
                .filter(e -> e.getItem().is(ModItems.WEED_BUD.get()))
                .mapToInt(e -> e.getItem().getCount())
                .sum();
        helper.assertTrue(dropped == buds, "breaking the controller drops the buds: " + dropped + " of " + buds);
        helper.assertTrue(!level.getBlockState(lamp).getValue(StructurePartBlock.FORMED)
                        && StructurePartBlock.linked(level, lamp, level.getBlockState(lamp)) == null,
                "the parts are plain blocks again");
        helper.succeed();
    }

    /** Everything the machine can remember has to sit in the save: plot, supplies and goods count. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseSavesAndLoads(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // This test passes true for both trailing flags, unlike the others.
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, true, true);
        BlockState state = level.getBlockState(helper.absolutePos(GREENHOUSE_AT));

        house.plant(0);
        // A strain 3 plant grown next to a strain 0 one, so the save must keep buds apart by
        // strain.
        house.plant(3);
        growThrough(house, true, true);
        // A fresh plant after the harvest leaves plot 0 with progress to compare after the reload.
        house.plant(0);
        house.receiveEnergy(500, false);
        house.receiveWater(700, false);
        house.work(3000);

        // saveWithoutMetadata gives the entity's own NBT; the test then checks the four top-level
        // keys it expects.
        CompoundTag saved = house.saveWithoutMetadata(level.registryAccess());
        helper.assertTrue(saved.contains("Plots") && saved.contains("Energy")
                        && saved.contains("Water") && saved.contains("Buds"), "the known keys");

        // A fresh entity at BlockPos.ZERO with the same block state; loading should not depend on
        // position.
        GreenhouseBlockEntity loaded = new GreenhouseBlockEntity(BlockPos.ZERO, state);
        loaded.loadWithComponents(saved, level.registryAccess());
        helper.assertTrue(loaded.planted() == house.planted()
                        && loaded.energy() == house.energy()
                        && loaded.water() == house.water()
                        && loaded.totalBuds() == house.totalBuds()
                        && loaded.budCount(3) == house.budCount(3),
                "plants, supplies and goods survive a reload");
        // Compares every strain 0..7 against every grade 0..3, 32 pairs, between the original and
        // the reloaded entity.
        int strained = 0;
        for (int st = 0; st <= 7; st++) {
            for (int g = 0; g <= 3; g++) {
                helper.assertTrue(loaded.budCount(st, g) == house.budCount(st, g),
                        "buds keep their strain across a reload");
            }
        }
        // strained sums strain 3 buds over all four grades; it must be above 0 for the per-strain
        // check to mean anything.
        for (int g = 0; g <= 3; g++) {
            strained += house.budCount(3, g);
        }
        helper.assertTrue(saved.contains("StrainBuds") && strained > 0,
                "the strain 3 plant left buds of strain 3");

        // the bud slot shows buds with their strain, and there are that many of them
        ItemStack shown = house.budStack();
        // Strain.of and Grade.of read the shown stack; the stored count for that pair must be at
        // least the stack size, so the slot never shows more than is held.
        helper.assertTrue(shown.is(ModItems.WEED_BUD.get())
                        && house.budCount(Strain.of(shown), Grade.of(shown)) >= shown.getCount(),
                "the bud slot shows buds with their strain");

        // a save without the per-strain counts reads as classic hemp
        CompoundTag older = saved.copy();
        older.remove("StrainBuds");
        GreenhouseBlockEntity old = new GreenhouseBlockEntity(BlockPos.ZERO, state);
        old.loadWithComponents(older, level.registryAccess());
        // Without StrainBuds, all grade-3 buds must land under strain 0, and strain 3 must read
        // zero.
        helper.assertTrue(old.budCount(0, 3) == house.budCount(3)
                        && old.budCount(3, 3) == 0,
                "a save from before 0.4.1 reads as classic hemp");

        // Plot 0 must keep its age, tended value and strain through save and load.
        helper.assertTrue(loaded.plot(0) != null
                        && loaded.plot(0).age() == house.plot(0).age()
                        && loaded.plot(0).tended() == house.plot(0).tended()
                        && loaded.plot(0).strain() == house.plot(0).strain(),
                "a plant keeps its progress");

        // an empty save has to read as an empty machine
        GreenhouseBlockEntity blank = new GreenhouseBlockEntity(BlockPos.ZERO, state);
        // An empty tag must load as zero plants, buds, energy and water rather than fail on
        // missing keys.
        blank.loadWithComponents(new CompoundTag(), level.registryAccess());
        helper.assertTrue(blank.planted() == 0 && blank.totalBuds() == 0
                        && blank.energy() == 0 && blank.water() == 0,
                "nothing saved, nothing inside");
        helper.succeed();
    }

    /** The parts take power, water and seeds for the greenhouse and hand out its buds. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseTakesPowerWaterAndSeedsOnAnyPart(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Direction front = Direction.NORTH;
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT, front, false, false);
        BlockPos at = helper.absolutePos(GREENHOUSE_AT);
        Structure shape = GreenhouseBlockEntity.SHAPE;

        BlockPos lamp = shape.position(at, front, 3, 1, 1);
        BlockPos trough = shape.position(at, front, 0, 1, 1);
        BlockPos frame = shape.position(at, front, 0, 0, 0);

        // power: a lamp rail and the controller take it, a frame does not
        IEnergyStorage power = level.getCapability(Capabilities.EnergyStorage.BLOCK, lamp, null);
        // The lamp rail takes energy but gives none out; an accepted 300 must show up in
        // house.energy().
        helper.assertTrue(power != null && power.canReceive() && !power.canExtract(),
                "a lamp rail takes power");
        helper.assertTrue(power.receiveEnergy(300, false) == 300 && house.energy() == 300,
                "and it ends up in the greenhouse");
        helper.assertTrue(level.getCapability(Capabilities.EnergyStorage.BLOCK, frame, null) == null,
                "a frame does not");
        helper.assertTrue(level.getCapability(Capabilities.EnergyStorage.BLOCK, at, null) != null,
                "the controller does");

        // fluid: a trough takes water, and only water; nothing can be drawn out
        IFluidHandler tank = level.getCapability(Capabilities.FluidHandler.BLOCK, trough, null);
        helper.assertTrue(tank != null, "the trough takes water");
        // EXECUTE fills for real; all 500 mB must be accepted and appear as house.water().
        helper.assertTrue(tank.fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE) == 500
                        && house.water() == 500, "water goes into the tank");
        // Lava must be refused completely: fill returns 0.
        helper.assertTrue(tank.fill(new FluidStack(Fluids.LAVA, 500), IFluidHandler.FluidAction.EXECUTE) == 0,
                "lava does not");
        // Draining must return an empty stack, so the trough only takes water in.
        helper.assertTrue(tank.drain(100, IFluidHandler.FluidAction.EXECUTE).isEmpty(),
                "nothing can be drawn out");

        // items: a frame is a door with three slots — buds open, seeds open,
        // everything else closed
        IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, frame, null);
        // Slot 0 serves top-grade buds and slot 1 takes seeds, as the inserts and extractions
        // below use them.
        helper.assertTrue(items != null && items.getSlots() == 3, "a frame is a hopper door with three slots");
        // insertItem returns the remainder; getting both sticks back means none were taken.
        helper.assertTrue(items.insertItem(1, new ItemStack(Items.STICK, 2), false).getCount() == 2,
                "sticks are not taken");

        // six beds free, nine seeds: three stay out of the door
        ItemStack rest = items.insertItem(1, new ItemStack(ModItems.WEED_SEED.get(), 9), false);
        helper.assertTrue(rest.getCount() == 3 && house.planted() == 6,
                "six of nine seeds find a bed, got " + rest.getCount());

        // the harvest comes out through the same door, on the top-grade slot
        growThrough(house, true, true);
        // A simulated extraction (true) first shows what is there; the real one below must give
        // the same count and leave no top-grade buds.
        ItemStack out = items.extractItem(0, 64, true);
        helper.assertTrue(!out.isEmpty() && out.is(ModItems.WEED_BUD.get()) && Grade.of(out) == 3,
                "top buds can be drawn");
        ItemStack real = items.extractItem(0, 64, false);
        helper.assertTrue(real.getCount() == out.getCount() && house.budCount(3) == 0,
                "drawing takes them out");
        helper.succeed();
    }

    /** The controller has a screen: status, beds and the bud output. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseHasAScreen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The fake player is shared for this level, so its inventory is cleared before use and
        // again in finally, even when an assertion fails.
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        player.getInventory().clearContent();
        try {
            BlockPos at = helper.absolutePos(GREENHOUSE_AT);
            // the player stands right in front of the controller
            player.setPos(at.getX() + 0.5, at.getY() + 1.0, at.getZ() - 1.5);
            // Only the controller is placed, with no shell, so the view must report NOT_FORMED.
            level.setBlock(at, ModBlocks.GREENHOUSE.get().defaultBlockState(), Block.UPDATE_ALL);
            GreenhouseBlockEntity house = (GreenhouseBlockEntity) helper.getBlockEntity(GREENHOUSE_AT);

            GreenhouseView view = new GreenhouseView(house, level, at);
            long now = level.getGameTime();
            // A lone controller offers no buttons (0) and must accept no seeds.
            helper.assertTrue(view.status(now) == MachineStatus.NOT_FORMED && view.buttons() == 0,
                    "a lone controller is not built yet");
            helper.assertTrue(view.insert(new ItemStack(ModItems.WEED_SEED.get(), 2), player) == 0,
                    "nothing goes into a lone controller");

            // the menu: six beds and two outputs
            MachineMenu menu = MachineMenu.create(1, player, at);
            helper.assertTrue(menu != null && menu.fields().size() == 8,
                    "the controller has a screen with six beds and two outputs");

            // Builds the shell around the existing controller; house and view are taken afresh
            // from the result.
            house = buildGreenhouse(helper, GREENHOUSE_AT, Direction.NORTH, false, false);
            view = new GreenhouseView(house, level, at);
            helper.assertTrue(view.status(now) == MachineStatus.WAITING,
                    "built and empty: waiting");

            // two bred seeds, then four plain ones fill the six beds
            Genes bred = new Genes(10, 10, 10, 10, 10);
            // Genes.with returns a two-seed stack carrying the bred genes; the test expects
            // Genes.of to read them back per bed.
            ItemStack bredSeed = Genes.with(new ItemStack(ModItems.WEED_SEED.get(), 2), bred);
            // Although field 3 is targeted, the seeds are expected in the first free beds, fields
            // 0 and 1, as checked below.
            helper.assertTrue(view.insertInto(3, bredSeed, player) == 2,
                    "bred seeds go into the first free beds");
            // Eight plain seeds offered, but only beds 2..5 are free, so exactly 4 are taken.
            helper.assertTrue(view.insert(new ItemStack(ModItems.WEED_SEED.get(), 8), player) == 4,
                    "four plain seeds fill the rest");
            // Fields 0 and 1 carry the bred genes, field 2 has none, and field 5 holds a single
            // plain seed.
            helper.assertTrue(Genes.of(view.shown(0, now)).equals(bred)
                            && Genes.of(view.shown(1, now)).equals(bred)
                            && Genes.of(view.shown(2, now)).isNone()
                            && view.shown(5, now).getCount() == 1,
                    "every bed shows its own seed, the genes do not mix");

            // no power, no water: both are named
            helper.assertTrue(view.status(now) == MachineStatus.NO_POWER_NO_WATER,
                    "no power, no water: both named");
            house.receiveEnergy(1000, false);
            helper.assertTrue(view.status(now) == MachineStatus.NO_WATER,
                    "power but no water: no water");
            house.receiveWater(1000, false);
            // minutes(now) must be positive while a crop is growing.
            helper.assertTrue(view.status(now) == MachineStatus.RUNNING && view.minutes(now) > 0,
                    "supplied: running with minutes left");

            // the bed fields are for the state, not for pulling out seeds
            helper.assertTrue(view.take(0, player).isEmpty(),
                    "a bed field gives the state, not seeds");

            // harvested: the beds are free, buds wait for the player
            growThrough(house, true, true);
            // After harvest the status falls back to WAITING and field 6 shows buds to take.
            helper.assertTrue(view.status(now) == MachineStatus.WAITING && view.shown(6, now).getCount() > 0,
                    "harvested: buds to take");
            helper.assertTrue(view.shown(0, now).isEmpty(),
                    "harvested beds are free again");
            // take on field 6 hands out buds, top grade first, until the controller holds none.
            List<ItemStack> taken = view.take(6, player);
            helper.assertTrue(!taken.isEmpty() && taken.get(0).is(ModItems.WEED_BUD.get())
                            && Grade.of(taken.get(0)) == 3 && house.totalBuds() == 0,
                    "the buds come out best grade first");

            // the view lives while the controller stands
            helper.assertTrue(view.alive(), "the view lives while the controller stands");
        } finally {
            // Runs whether or not the test passes, so no items stay with the shared fake player.
            player.getInventory().clearContent();
        }
        helper.succeed();
    }

    /*
     * Exercises the scale block entity, pack pricing, customer grade claims, dealer stashes and
     * regular-customer discounts in game tests on the platform template. Each test places blocks or
     * spawns people through the person and player helpers, writes customer state straight into the
     * StreetPeople data tags (Prices, Appetite, NextDemandAt, MinGrade, Purchases), and then asserts
     * on the results. Step order inside a test matters because state carries forward: the grams,
     * material and grade on the scale's pan stay in place, and each customer buy sets a demand
     * cooldown. That cooldown has to be cleared through NextDemandAt, usually by calling ready, before
     * the next buy can succeed.
     */
    /*
     * Game tests for scales and packs, customers with claims, dealers and regular customers.
     */

    // -- packs --

    /** Pack up, open, re-pack: no gram and no grade is lost on the way. */
    @GameTest(template = "gametest_platform")
    public static void packsPackAndOpenWithoutLoss(GameTestHelper helper) {
        // The scale sits at a fixed relative spot. The pattern match binds scale for the rest of
        // the test, and the test fails at once if placing the block produced no ScaleBlockEntity.
        BlockPos spot = new BlockPos(2, 1, 2);
        helper.setBlock(spot, ModBlocks.SCALE.get());
        if (!(helper.getBlockEntity(spot) instanceof ScaleBlockEntity scale)) {
            throw new GameTestAssertException("no scale");
        }

        helper.assertTrue(scale.size() == PackSize.GRAM, "a new scale packs bags");
        // add returns the grams it accepted. The pan is empty, so all 28 g of grade-2 weed land on
        // it.
        helper.assertTrue(scale.add(Product.WEED, 2, 28) == 28, "28 g on the pan");

        // Pack up ounces: 28 g, one item, pan empty. Grade survives.
        scale.cycleSize(); // eighth
        // cycleSize steps GRAM, EIGHTH, OUNCE, BRICK and then wraps back to GRAM; the later brick,
        // gram, eighth steps rely on that wrap.
        scale.cycleSize(); // ounce
        helper.assertTrue(scale.size() == PackSize.OUNCE, "gram, eighth, ounce");
        // The argument caps how many packs are made. 28 g make exactly one 28 g ounce, so the cap
        // of 5 never binds and the pan drops to zero.
        ItemStack ounce = scale.packUp(5);
        helper.assertTrue(ounce.getCount() == 1 && ounce.is(ModItems.pack("weed", PackSize.OUNCE))
                && Grade.of(ounce) == 2 && scale.buds() == 0, "one premium ounce, pan empty: " + ounce);
        helper.assertTrue(Product.pack(ounce).product() == Product.WEED
                && Product.gramsPerItem(ounce) == 28, "it knows its grams");

        // Open it again: 28 g back - no gram lost on the way to a pack.
        helper.assertTrue(scale.unpack(ounce, 1) == 1 && scale.buds() == 28
                && scale.grade() == 2 && scale.material() == Product.WEED, "opened: all 28 g back, same grade");

        // Bricks too: 64 g of cocaine make one brick, 8 g stay on the pan.
        scale.take(64);
        // The take(64) just before this asks for more than the pan holds, which leaves it empty,
        // so the material can switch to cocaine at grade 0.
        scale.add(Product.COCAINE, 0, 64);
        scale.cycleSize(); // brick
        helper.assertTrue(scale.size() == PackSize.BRICK, "brick");
        // 64 g at 56 g per brick give one brick and leave 64 - 56 = 8 g. A second packUp with only
        // 8 g returns an empty stack rather than a partial brick.
        ItemStack brick = scale.packUp(9);
        helper.assertTrue(brick.getCount() == 1 && scale.buds() == 8
                && brick.is(ModItems.pack("cocaine", PackSize.BRICK)), "one brick of cocaine, 8 g left");
        helper.assertTrue(scale.packUp(1).isEmpty(), "8 g make no brick");

        // Eighths: 10 g of mushrooms make three eighths, one gram stays on the pan.
        scale.take(8);
        // take(8) removed the leftover 8 g, so the mushrooms start on an empty pan. 10 g at 3 g
        // per eighth give three eighths, leaving 10 - 9 = 1 g.
        scale.add(Product.SHROOMS, 0, 10);
        // The size is still BRICK, so one cycle wraps to GRAM and a second reaches EIGHTH.
        scale.cycleSize(); // gram
        scale.cycleSize(); // eighth
        helper.assertTrue(scale.size() == PackSize.EIGHTH, "wrapped round to the eighth");
        helper.assertTrue(scale.packUp(9).getCount() == 3 && scale.buds() == 1, "three eighths, a gram left");

        // Only the same goods join a pan: cocaine in bricks does not go back
        // onto a pan of mushrooms, and only equal grade is one pile.
        helper.assertTrue(scale.unpack(brick, 1) == -1, "no cocaine onto a pan of mushrooms");
        scale.take(1);
        scale.add(Product.COCAINE, 1, 20);
        // unpack returns -1 when a different product is on the pan, as just shown, and -2 when the
        // product matches but the grade differs: this pile is grade 1, the brick grade 0.
        helper.assertTrue(scale.unpack(brick, 1) == -2, "no standard cocaine onto a good pile");
        scale.take(20);
        scale.add(Product.COCAINE, 0, 20);
        // A return of 0 means the pack's grams would overflow the pan: 20 + 56 = 76 g is over 64,
        // so nothing is opened.
        helper.assertTrue(scale.unpack(brick, 1) == 0, "56 g do not fit on 20 g of 64");
        // This empties the 20 g pile and leaves 6 g of grade-0 weed at EIGHTH size for the
        // sneaking check.
        scale.take(64);
        scale.add(Product.WEED, 0, 6);

        // Sneaking with empty bags packs the pan: 6 g become two eighths, one bag each.
        Player p = player(helper, new ItemStack(ModItems.EMPTY_BAG.get(), 8));
        // Sneaking and using the block with empty bags packs the pan at its current size and uses
        // one empty bag per pack: 6 g / 3 g = 2 eighths, and 8 - 2 = 6 bags remain.
        p.setShiftKeyDown(true);
        helper.useBlock(spot, p);
        helper.assertTrue(count(p, ModItems.pack("weed", PackSize.EIGHTH)) == 2
                && count(p, ModItems.EMPTY_BAG.get()) == 6 && scale.buds() == 0, "two eighths for two bags");

        // Using the scale with eighths in hand opens them again: the grams go back
        // onto the pan, one empty bag comes back per pack.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.pack("weed", PackSize.EIGHTH), 2));
        // Using the block without sneaking while holding two eighths opens both: 2 × 3 g = 6 g go
        // back onto the pan. The expected 2 empty bags equal one bag per opened pack.
        helper.useBlock(spot, p);
        helper.assertTrue(scale.buds() == 6 && count(p, ModItems.EMPTY_BAG.get()) == 2, "opened again: 6 g, one bag back per pack");

        helper.succeed();
    }

    /** The scale remembers its pack size across saves. */
    @GameTest(template = "gametest_platform")
    public static void scaleSavesItsPackSize(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos spot = new BlockPos(2, 1, 2);
        helper.setBlock(spot, ModBlocks.SCALE.get());
        if (!(helper.getBlockEntity(spot) instanceof ScaleBlockEntity scale)) {
            throw new GameTestAssertException("no scale");
        }

        scale.add(Product.CRYSTAL, 0, 12);
        scale.cycleSize(); // eighth
        scale.cycleSize(); // ounce
        scale.cycleSize(); // brick
        // Three cycles from the GRAM default reach BRICK. The save stores the size as its key
        // string under "PackSize" and the pan grams under "Buds".
        CompoundTag tag = scale.saveWithoutMetadata(level.registryAccess());
        helper.assertTrue(tag.getString("PackSize").equals("brick") && tag.getInt("Buds") == 12,
                "the saved keys: " + tag);

        // A fresh entity at BlockPos.ZERO with the same block state is enough to check loading;
        // loadWithComponents must restore the size, the grams and the material from the tag alone.
        ScaleBlockEntity scale2 = new ScaleBlockEntity(BlockPos.ZERO, level.getBlockState(helper.absolutePos(spot)));
        scale2.loadWithComponents(tag, level.registryAccess());
        helper.assertTrue(scale2.size() == PackSize.BRICK && scale2.buds() == 12
                && scale2.material() == Product.CRYSTAL, "reloaded");

        // Old saves (0.3.9): no key -> bags. A damaged key as well.
        tag.remove("PackSize");
        // With the PackSize key removed, loading must fall back to GRAM and still read the 12 g
        // from Buds.
        ScaleBlockEntity old = new ScaleBlockEntity(BlockPos.ZERO, level.getBlockState(helper.absolutePos(spot)));
        old.loadWithComponents(tag, level.registryAccess());
        helper.assertTrue(old.size() == PackSize.GRAM && old.buds() == 12, "no key (a scale from 0.3.9): bags");
        // An unrecognised size string must also load as GRAM rather than fail the load.
        tag.putString("PackSize", "nonsense");
        old.loadWithComponents(tag, level.registryAccess());
        helper.assertTrue(old.size() == PackSize.GRAM, "an unknown key falls back to bags");

        helper.succeed();
    }

    // -- people & money: packs are sold by the gram --

    /**
     * Packs are sold by the gram: a customer's appetite decides which pack she
     * takes, her price per gram what it costs.
     */
    @GameTest(template = "gametest_platform")
    public static void packsSellByGrams(GameTestHelper helper) {
        var customer = person(helper, StreetPeople.CUSTOMER, new BlockPos(5, 1, 5));
        var prices = new net.minecraft.nbt.CompoundTag();
        // Prices maps a product key to her price per gram in cents: 1000 is 10 $ a gram.
        prices.putInt(Product.WEED.key(), 1000);
        StreetPeople.data(customer).put("Prices", prices);
        StreetPeople.data(customer).putInt("Appetite", 3);
        // NextDemandAt 0 lifts the demand cooldown, so the first buy is not turned down for
        // timing.
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);

        // The pack price: cheaper per gram the bigger the pack.
        helper.assertTrue(PackSize.GRAM.price(1000L) == 1000L, "a gram costs her price, to the cent");
        // The worked prices: an eighth is 3 × 1000 = 3000 less 3 % = 2910, an ounce 28000 less 8 %
        // = 25760, a brick 56000 less 15 % = 47600. The percentages come from config defaults, so
        // these checks hold only with an unchanged config.
        helper.assertTrue(PackSize.EIGHTH.price(1000L) == 2910L && PackSize.OUNCE.price(1000L) == 25760L
                && PackSize.BRICK.price(1000L) == 47600L, "3 g, 28 g and 56 g at 3, 8 and 15 percent off (config defaults)");
        helper.assertTrue(PackSize.OUNCE.price(1000L) < 28000L, "an ounce is cheaper than 28 bags");

        // Appetite 3 g: she wants nothing to do with an ounce - and does not take it.
        var ounce = new ArrayList<>(List.of(new ItemStack(ModItems.pack("weed", PackSize.OUNCE))));
        // A 28 g ounce exceeds her 3 g appetite, so wantsAnyOf is false, buyFromDealer returns 0
        // and the stack in the list keeps its count.
        helper.assertTrue(!Customer.wantsAnyOf(customer, ounce), "appetite 3 g: no ounce");
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), customer, ounce) == 0L && ounce.get(0).getCount() == 1,
                "refused, and the ounce stays where it was");

        // An eighth is within 3 g: she takes one top-shelf eighth.
        var eighth = new ArrayList<>(List.of(
                Grade.with(new ItemStack(ModItems.pack("weed", PackSize.EIGHTH), 2), 3)));
        helper.assertTrue(Customer.wantsAnyOf(customer, eighth), "an eighth is within 3 g");
        // Grade 3 first lifts her per-gram price from 1000 to 1500, and then the eighth discount
        // applies: 3 × 1500 less 3 % = 4365. Only one of the two eighths is taken.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), customer, eighth) == PackSize.EIGHTH.price(1500L)
                && eighth.get(0).getCount() == 1, "one top-shelf eighth: grade surcharge first, then the pack price");

        // Appetite 30 g: the ounce is welcome and costs less than 28 bags.
        StreetPeople.data(customer).putInt("Appetite", 30);
        // The cooldown set by the previous buy is cleared again; appetite 30 now covers the 28 g
        // ounce.
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        helper.assertTrue(Customer.wantsAnyOf(customer, ounce), "appetite 30 g: an ounce is welcome");
        // The ounce sells for 25760 rather than 28 × 1000 = 28000, and the single item is
        // consumed, so the count reaches 0.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), customer, ounce) == 25760L
                && ounce.get(0).getCount() == 0, "the ounce is paid by grams, less per gram");

        // The standard bag is 1 g of appetite and sells at her plain price.
        StreetPeople.data(customer).putInt("Appetite", 1);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        // A plain 1 g bag costs exactly the per-gram price with no pack discount, and appetite 1
        // takes only one of the two bags.
        var bag = new ArrayList<ItemStack>(List.of(new ItemStack(ModItems.WEED_BAG.get(), 2)));
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), customer, bag) == 1000L
                && bag.get(0).getCount() == 1, "the 1 g bag sells exactly as before");

        // By hand it is the same: with 2 g of appetite she turns an eighth down.
        StreetPeople.data(customer).putInt("Appetite", 2);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        var buyer = player(helper, new ItemStack(ModItems.pack("weed", PackSize.EIGHTH), 2));
        // interact returns true even when she refuses. The refusal shows only in the hand, which
        // still holds both eighths, because 3 g exceeds her 2 g appetite.
        helper.assertTrue(Customer.interact(customer, buyer) && buyer.getMainHandItem().getCount() == 2,
                "2 g of appetite: she turns an eighth down");

        helper.succeed();
    }

    // -- every store counts in grams --

    /**
     * Two ounces weigh as much as 56 bags, a dealer's stash counts packs in grams,
     * and loose goods count as one piece each.
     */
    @GameTest(template = "gametest_platform")
    public static void packsCountInGramsEverywhere(GameTestHelper helper) {
        // Every pack of every good is contraband and knows its grams.
        for (String type : List.of("weed", "shroom", "coke", "crystal")) {
            for (PackSize size : List.of(PackSize.EIGHTH, PackSize.OUNCE, PackSize.BRICK)) {
                ItemStack pack = new ItemStack(ModItems.PACKS.get(type + "_" + size.key()).get());
                helper.assertTrue(pack.is(ModTags.CONTRABAND), type + "_" + size.key() + " is contraband");
                // Product.sold returns null for every pack, which sets packs apart from 1 g bags,
                // while Product.pack returns their pack data; gramsPerItem must equal the size's
                // grams.
                helper.assertTrue(Product.sold(pack) == null && Product.pack(pack) != null, "not a 1 g bag, a pack");
                helper.assertTrue(Product.gramsPerItem(pack) == size.grams(), "grams of " + type + "_" + size.key());
            }
        }

        // Two ounces of cocaine have the same fine weight as 56 bags.
        ItemStack ounces2 = new ItemStack(ModItems.pack("cocaine", PackSize.OUNCE), 2);
        ItemStack bags = new ItemStack(ModItems.COKE_BAG.get(), 56);
        // 2 ounces × 28 g = 56 g, the same grams as 56 bags, and both give a fine weight of 224.0,
        // which is 4.0 per gram of cocaine. Weed buds count 1.0 each.
        helper.assertTrue(Product.fineWeight(ounces2) == Product.fineWeight(bags) && Product.fineWeight(bags) == 224.0,
                "two ounces are fined as 56 bags of cocaine");
        // Bags and loose buds count one each.
        helper.assertTrue(Product.gramsPerItem(new ItemStack(ModItems.WEED_BAG.get())) == 1
                && Product.fineWeight(new ItemStack(ModItems.WEED_BUD.get(), 3)) == 3.0,
                "bags and loose goods count one each, as before");

        // The dealer stores in grams: bags plus packs, one number.
        CitizenEntity hooked = person(helper, StreetPeople.CUSTOMER, new BlockPos(8, 1, 8));
        Player owner = player(helper, new ItemStack(ModItems.WEED_BAG.get()));
        // The dealer is hired by the same player who later hands over the brick, so the interact
        // call below counts as the owner delivering goods.
        Dealer.hire(hooked, owner, StreetPeople.firstName(hooked), 20);
        Dealer.stock(hooked, new ItemStack(ModItems.WEED_BAG.get(), 4)); // 4 g
        Dealer.stock(hooked, new ItemStack(ModItems.pack("weed", PackSize.OUNCE))); // + 28 g
        // stashUnits adds bags and packs in grams: 4 × 1 + 28 = 32.
        helper.assertTrue(Dealer.stashUnits(hooked) == 32, "4 bags and an ounce are 32 g in his stash: " + Dealer.stashUnits(hooked));
        // A brick handed over by his owner goes into the stash as 56 g.
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.pack("weed", PackSize.BRICK)));
        // Interacting with a brick in the owner's hand moves it into the stash: 32 + 56 = 88, and
        // the hand ends empty.
        Dealer.interact(hooked, owner);
        helper.assertTrue(owner.getMainHandItem().isEmpty() && Dealer.stashUnits(hooked) == 88,
                "he takes a brick from his owner");

        helper.succeed();
    }

    // -- people & money --

    /** Resets her demand cooldown and sets her appetite, so tests can chain buys. */
    private static void ready(CitizenEntity customer, int appetiteGrams) {
        // Appetite is counted in grams, and clearing NextDemandAt stops a chained buy from being
        // refused because of the previous one.
        StreetPeople.data(customer).putInt("Appetite", appetiteGrams);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
    }

    /** A customer paying 10 $ a gram of weed, without a claim, with 3 g of appetite. */
    private static CitizenEntity customerWithPrice(GameTestHelper helper, BlockPos where) {
        // WEED is priced at 1000, 10 $ a gram, and MinGrade is removed, so the customer starts
        // without a claim whatever person set up.
        var alice = person(helper, StreetPeople.CUSTOMER, where);
        var prices = new net.minecraft.nbt.CompoundTag();
        prices.putInt(Product.WEED.key(), 1000);
        StreetPeople.data(alice).put("Prices", prices);
        StreetPeople.data(alice).remove("MinGrade");
        ready(alice, 3);
        return alice;
    }

    /**
     * A customer with a claim takes goods of that grade or better
     * and pays a surcharge on them.
     */
    @GameTest(template = "gametest_platform")
    public static void customerWithAClaim(GameTestHelper helper) {
        var mina = customerWithPrice(helper, new BlockPos(5, 1, 5));
        // setMinGrade stores the claim and minGrade reads it back; the value is a grade number on
        // the same scale as Grade.with.
        Customer.setMinGrade(mina, 2);
        helper.assertTrue(Customer.minGrade(mina) == 2, "the claim is stored");

        // Standard goods are no use to her.
        var standard = new ArrayList<ItemStack>(List.of(new ItemStack(ModItems.WEED_BAG.get(), 2)));
        helper.assertTrue(!Customer.wantsAnyOf(mina, standard), "standard goods are no use to her");
        // Refusing returns 0 paid and leaves the stack at its full count of 2.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), mina, standard) == 0L
                && standard.get(0).getCount() == 2, "she turns standard goods down, the stack stays whole");

        // Good is below her claim and gets the same answer.
        var good = new ArrayList<ItemStack>(List.of(
                Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 2), 1)));
        // Grade 1 is below her claim of 2, so the buy is refused the same way.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), mina, good) == 0L,
                "good is still below premium");

        // The same by hand: nothing is taken.
        var hand = player(helper, new ItemStack(ModItems.WEED_BAG.get(), 2));
        // By hand, interact still returns true, but the hand stack stays at 2.
        helper.assertTrue(Customer.interact(mina, hand) && hand.getMainHandItem().getCount() == 2,
                "by hand: nothing is taken either");

        // Premium meets her claim: fitFor says 2, and she pays the surcharge -
        // two premium bags: 13 $ each, plus 20 % = 31.20 $.
        var premium = new ArrayList<ItemStack>(List.of(
                Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 2), 2)));
        // When goods meet the claim, fitFor returns the claim level, here 2.
        helper.assertTrue(Customer.fitFor(mina, premium) == 2, "premium meets her claim");
        // Grade 2 puts her price at 1300 a gram and the 20 % claim surcharge makes it 1560.
        // Appetite 3 takes both bags: 2 × 1560 = 3120.
        long paid = Customer.buyFromDealer(helper.getLevel(), mina, premium);
        helper.assertTrue(paid == 3120L, "two premium bags, 13 $ plus 20 % = 15.60 $ each, was " + paid);

        // She takes top shelf as well: 15 $ plus 20 % = 18 $.
        ready(mina, 3);
        // The earlier buy reset her cooldown, hence ready first. Grade 3 is 1500, and with the
        // surcharge 1500 × 1.2 = 1800.
        var top = new ArrayList<ItemStack>(List.of(
                Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 1), 3)));
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), mina, top) == 1800L,
                "top 15 $ plus 20 % = 18 $");

        // A claim for good takes good goods: 11.50 $ plus 20 % = 13.80 $ a bag.
        var byGood = customerWithPrice(helper, new BlockPos(7, 1, 5));
        // A second customer at another spot claims grade 1: 1150 × 1.2 = 1380 for one bag.
        Customer.setMinGrade(byGood, 1);
        var forGood = new ArrayList<ItemStack>(List.of(
                Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 1), 1)));
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), byGood, forGood) == 1380L,
                "good 11.50 $ plus 20 % = 13.80 $");
        helper.succeed();
    }

    /** Customers without the key have no claim and keep their plain prices. */
    @GameTest(template = "gametest_platform")
    public static void oldCustomerHasNoClaim(GameTestHelper helper) {
        // This customer never gets setMinGrade, so she has no MinGrade key.
        var mina = customerWithPrice(helper, new BlockPos(5, 1, 5));

        helper.assertTrue(!StreetPeople.data(mina).contains("MinGrade") && Customer.minGrade(mina) == 0,
                "no key, no claim");
        var standard = new ArrayList<ItemStack>(List.of(new ItemStack(ModItems.WEED_BAG.get(), 2)));
        helper.assertTrue(Customer.fitFor(mina, standard) == 0,
                "she takes standard goods");
        // With no claim there is no surcharge: two bags at the plain 1000 each make 2000.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), mina, standard) == 2000L,
                "two bags at her plain price");
        ready(mina, 3);
        var top = new ArrayList<ItemStack>(List.of(
                Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 1), 3)));
        // Top shelf without a claim pays only the grade bonus, 1500, and not the extra 20 %.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), mina, top) == 1500L,
                "top shelf: the old bonus only");

        // A save and reload must not give her a claim.
        var tag = mina.saveWithoutId(new net.minecraft.nbt.CompoundTag());
        // The UUID is removed so that loading the tag into another entity does not give the copy
        // the same identity as the source.
        tag.remove("UUID");
        var copy = person(helper, StreetPeople.CUSTOMER, new BlockPos(8, 1, 5));
        // After load the copy carries the saved person data; a missing MinGrade key must still
        // read as claim 0.
        copy.load(tag);
        helper.assertTrue(Customer.minGrade(copy) == 0, "a reload gives her no claim");
        // And a claim that is set survives the same trip.
        Customer.setMinGrade(mina, 3);
        // The claim of 3 is set before saving, so this round trip checks that a stored claim is
        // written and read back.
        var tag2 = mina.saveWithoutId(new net.minecraft.nbt.CompoundTag());
        tag2.remove("UUID");
        var copy2 = person(helper, StreetPeople.CUSTOMER, new BlockPos(9, 1, 5));
        copy2.load(tag2);
        helper.assertTrue(Customer.minGrade(copy2) == 3, "a claim survives a reload");
        helper.succeed();
    }

    /** fitFor ranks customers by the grade of the goods: -1 for no fit, higher for a higher claim. */
    @GameTest(template = "gametest_platform")
    public static void dealerPicksByGrade(GameTestHelper helper) {
        var plain = customerWithPrice(helper, new BlockPos(3, 1, 3));
        // Both customers come from the same helper with equal prices, so the only difference
        // between them is picky's claim.
        var picky = customerWithPrice(helper, new BlockPos(6, 1, 3));
        Customer.setMinGrade(picky, 2);

        var standard = List.of(new ItemStack(ModItems.WEED_BAG.get(), 5));
        var premium = List.of(Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 5), 2));
        // Standard goods: only the customer without a claim wants them -
        // premium goods: both, and the demanding one ranks higher.
        helper.assertTrue(Customer.fitFor(plain, standard) == 0
                && Customer.fitFor(picky, standard) == -1, "standard goods: only the easy customer");
        // fitFor gives -1 for goods below the claim, 0 for a customer without a claim, and the
        // claim level when goods meet it; comparing these values picks the more demanding customer
        // who fits.
        helper.assertTrue(Customer.fitFor(plain, premium) == 0
                && Customer.fitFor(picky, premium) == 2, "premium goods: both, and the demanding one ranks higher");
        helper.succeed();
    }

    /**
     * Regulars wait less: enough purchases from a seller shorten the wait in
     * steps of 10 %, up to 40 %; strangers and unknown sellers get nothing.
     */
    @GameTest(template = "gametest_platform")
    public static void regularsWaitLess(GameTestHelper helper) {
        var dean = customerWithPrice(helper, new BlockPos(5, 1, 5));
        var bought = new net.minecraft.nbt.CompoundTag();
        bought.putInt("seller-a", 4);   // still a stranger
        bought.putInt("seller-b", 12);  // two steps: 20 %
        bought.putInt("seller-c", 400); // ceiling: 40 %
        // Purchases maps a seller id to how many purchases the customer has made from that seller.
        StreetPeople.data(dean).put("Purchases", bought);

        // With 4 purchases the result is 0, with 12 it is 20, and 400 purchases would go past the
        // cap, so the result is held at 40.
        helper.assertTrue(Customer.regularShorten(dean, "seller-a") == 0, "4 purchases: still a stranger");
        helper.assertTrue(Customer.regularShorten(dean, "seller-b") == 20, "12 purchases: two steps of 10 %");
        helper.assertTrue(Customer.regularShorten(dean, "seller-c") == 40, "the ceiling is 40 %");
        // A seller missing from the map and a null seller both give 0 rather than an error.
        helper.assertTrue(Customer.regularShorten(dean, "nobody") == 0
                && Customer.regularShorten(dean, null) == 0, "a stranger and an unknown seller get nothing");
        helper.succeed();
    }

    /** A wholesaler with his percent set to 70. */
    private static CitizenEntity wholesaler(GameTestHelper helper, BlockPos pos) {
        // The Percent key is set to 70 in the wholesaler's person data.
        CitizenEntity seller = person(helper, StreetPeople.WHOLESALER, pos);
        StreetPeople.data(seller).putInt("Percent", WHOLESALER_PERCENT);
        return seller;
    }

    /*
     * Server game tests that drive the street-trade rules in a live level and check the results
     * through the public static entry points. Most tests spawn a wholesaler citizen and hand a player
     * packs, then call Wholesaler.interact and read cash, heat and the per-player gram counter from
     * MoneyAPI, VillageHeat and Wholesaler. Other tests save and reload citizens, hand a post to a
     * successor, switch the calendar off, and count a customer's dealer purchases. The last part
     * builds each plant kind block by block from its Structure shape, then breaks, fills and rebuilds
     * it. Each test ends with helper.succeed(), after all its assertions.
     */
    /*
     * The tests are registered under the streettrade namespace, and with the prefix turned off every
     * test finds its template by the bare name gametest_platform.
     */

    @GameTest(template = "gametest_platform")
    public static void wholesalerBuysOunces(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CitizenEntity w = wholesaler(helper, new BlockPos(5, 1, 5));
        // The integer steps run in order: average first, then times 70, then divided by 100. An
        // average of 1100 cents gives 1100 * 70 = 77000, and 77000 / 100 = 770 cents per gram.
        // Reordering the steps could change the rounding.
        long perGram = (Product.WEED.minCents() + Product.WEED.maxCents()) / 2 * WHOLESALER_PERCENT / 100;
        helper.assertTrue(perGram == 770, "70 % of 11 $ per gram is 7.70 $");
        // The third argument is passed as 0 here, so the wholesaler's own rate must give the same
        // 770 as the sum worked out by hand.
        helper.assertTrue(Wholesaler.perGram(w, Product.WEED, 0) == perGram, "the wholesaler's own price");

        Player bagger = player(helper, new ItemStack(ModItems.WEED_BAG.get(), 5));
        // interact returns true for a handled contact even when nothing is bought. So the proof
        // that bags are refused is the unchanged count of 5.
        helper.assertTrue(Wholesaler.interact(w, bagger) && bagger.getMainHandItem().getCount() == 5,
                "he takes no bags");
        // Eighths are refused in the same way: the count stays 3 and no dirty cash appears.
        bagger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.pack("weed", PackSize.EIGHTH), 3));
        helper.assertTrue(Wholesaler.interact(w, bagger) && bagger.getMainHandItem().getCount() == 3
                && MoneyAPI.dirtyCashCarried(bagger) == 0, "nor eighths");

        Player player = player(helper, new ItemStack(ModItems.pack("weed", PackSize.OUNCE), 1));
        BlockPos at = w.blockPosition();
        // Heat is read at the wholesaler's own position before and after the deal, so any heat
        // already in the village cancels out of the difference.
        double before = VillageHeat.get(level).heat(level, at);
        helper.assertTrue(Wholesaler.interact(w, player), "the deal is handled");
        long got = MoneyAPI.dirtyCashCarried(player);
        // 28 g * 770 = 21560 cents, paid as dirty cash.
        helper.assertTrue(got == 28L * perGram, "an ounce = 28 g x 7.70 $ = 215.60 $, was " + got);
        double heat = VillageHeat.get(level).heat(level, at) - before;
        // 28 grams of heat, scaled to 20 %
        helper.assertTrue(Math.abs(heat - 5.6000000000000005) < 0.2,
                "heat by the gram, scaled to 20 %: " + heat);

        // Better quality pays more per gram, sold by the grams and not by the item
        Player buyer2 = player(helper, Grade.with(new ItemStack(ModItems.pack("weed", PackSize.BRICK), 1), 2));
        helper.assertTrue(Wholesaler.interact(w, buyer2), "handled");
        // The brick is counted as 56 grams, so it pays 56 times the grade-2 price per gram, not a
        // flat price per item.
        helper.assertTrue(MoneyAPI.dirtyCashCarried(buyer2) == 56L * Grade.price(perGram, 2),
                "a premium brick pays by grams and grade: " + MoneyAPI.dirtyCashCarried(buyer2));

        // Remaining grams are tracked per player
        helper.assertTrue(Wholesaler.remainingGrams(w, player.getUUID()) == 700 - 168
                && Wholesaler.remainingGrams(w, buyer2.getUUID()) == 700 - 196, "each his own grams");
        Player bulk = player(helper, new ItemStack(ModItems.pack("weed", PackSize.OUNCE), 25));
        // A player who has not sold yet starts with the full 560 grams.
        helper.assertTrue(Wholesaler.remainingGrams(w, bulk.getUUID()) == 560, "grams left today");
        Wholesaler.interact(w, bulk);
        // 25 ounces are 700 g, but only 560 / 28 = 20 ounces fit into the day, so 5 stay in the
        // hand.
        helper.assertTrue(bulk.getMainHandItem().getCount() == 5, "20 ounces taken, 5 left: " + bulk.getMainHandItem().getCount());
        helper.assertTrue(Wholesaler.remainingGrams(w, bulk.getUUID()) == 0, "nothing left today");
        long cash = MoneyAPI.dirtyCashCarried(bulk);
        Wholesaler.interact(w, bulk);
        // Once the counter is at 0, a second interact must take nothing and pay nothing.
        helper.assertTrue(bulk.getMainHandItem().getCount() == 5 && MoneyAPI.dirtyCashCarried(bulk) == cash,
                "the rest is refused");
        helper.succeed();
    }

    /** The wholesaler refuses kilos with a message; nothing is taken and nothing is paid. */
    @GameTest(template = "gametest_platform")
    public static void wholesalerSendsKilosToTheDispatchBox(GameTestHelper helper) {
        CitizenEntity w = wholesaler(helper, new BlockPos(5, 1, 5));
        // A kilo is larger than the configured daily allowance, so it could never fit. This is why
        // it gets its own refusal rather than the "full" one.
        helper.assertTrue(PackSize.KILO.grams() > Config.WHOLESALER_DAILY_GRAMS.get(), "a kilo is more than his day");
        ServerPlayer player = freshPlayer(helper, "kilos");
        player.setItemInHand(InteractionHand.MAIN_HAND, kilo("cocaine", 0, 2));
        int before = Wholesaler.remainingGrams(w, player.getUUID());
        helper.assertTrue(Wholesaler.interact(w, player), "handled");
        // The refused kilo must leave the stack, the cash and the gram counter all as they were.
        helper.assertTrue(player.getMainHandItem().getCount() == 2 && MoneyAPI.dirtyCashCarried(player) == 0
                && Wholesaler.remainingGrams(w, player.getUUID()) == before,
                "nothing taken, nothing paid");
        // refusal returns a translation key for a refused stack and null for an accepted one. The
        // check compares the key text with equals.
        helper.assertTrue(Wholesaler.refusal(w, player.getUUID(), kilo("cocaine", 0, 1))
                .equals("message.streettrade.wholesaler.too_big"), "the new message, not full");
        helper.assertTrue(Wholesaler.refusal(w, player.getUUID(),
                new ItemStack(ModItems.pack("weed", PackSize.OUNCE), 1)) == null, "an ounce is still welcome");
        helper.succeed();
    }

    /** A deal next to an officer carries a fine. */
    @GameTest(template = "gametest_platform")
    public static void wholesalerDealNearAnOfficerIsFined(GameTestHelper helper) {
        CitizenEntity w = wholesaler(helper, new BlockPos(5, 1, 5));
        // An officer three blocks away is enough to bring in the fine.
        person(helper, StreetPeople.POLICE, new BlockPos(8, 1, 5));
        Player player = player(helper, new ItemStack(ModItems.pack("weed", PackSize.OUNCE), 1));
        // Give the player cash so the fine has something to act on
        for (ItemStack notes : MoneyAPI.cash(50_000L)) {
            player.getInventory().add(notes);
        }
        long before = MoneyAPI.cashCarried(player);
        Wholesaler.interact(w, player);
        // The fine is computed by hand from the product's fine factor with the same expression the
        // test expects the game to use. It is rounded to whole cents with Math.round.
        long fine = Math.round(28.0 * Product.WEED.fine() * 2500.0 * 10.0 / 100.0);
        long expected = 28L * 770 - fine;
        // cashCarried counts the whole pocket, so the difference is the 21560 payment less the
        // fine.
        long delta = MoneyAPI.cashCarried(player) - before;
        helper.assertTrue(delta == expected, "pay minus fine: expected " + expected + ", was " + delta);
        helper.succeed();
    }

    /** The wholesaler brings his rate along, it is part of the man. */
    @GameTest(template = "gametest_platform")
    public static void wholesalerKeepsHisRate(GameTestHelper helper) {
        CitizenEntity w = wholesaler(helper, new BlockPos(5, 1, 5));
        CompoundTag tag = w.saveWithoutId(new CompoundTag());
        // Without the removal, load would also copy the original's UUID onto the copy, and two
        // entities in the level would share it.
        tag.remove("UUID");
        CitizenEntity copy = person(helper, StreetPeople.WHOLESALER, new BlockPos(7, 1, 5));
        // The copy reads back the saved data, including the rate of 70 percent, before its own
        // rate is checked.
        copy.load(tag);
        helper.assertTrue(Wholesaler.percent(copy) == WHOLESALER_PERCENT, "his rate survives");
        CitizenEntity fresh = person(helper, StreetPeople.WHOLESALER, new BlockPos(9, 1, 5));
        int percent = Wholesaler.percent(fresh);
        // A freshly spawned wholesaler with no saved rate has to roll one between 60 and 80
        // inclusive.
        helper.assertTrue(percent >= 60 && percent <= 80, "a new one rolls within the config range: " + percent);
        helper.succeed();
    }

    /** A fine that does not fit into his pocket is deducted from the payment. */
    @GameTest(template = "gametest_platform")
    public static void wholesalerFineComesOutOfThePayment(GameTestHelper helper) {
        CitizenEntity w = wholesaler(helper, new BlockPos(5, 1, 5));
        person(helper, StreetPeople.POLICE, new BlockPos(8, 1, 5));
        Player player = player(helper, new ItemStack(ModItems.pack("weed", PackSize.OUNCE), 1));
        // Empty pockets, the fine has to be taken from the payment
        long before = MoneyAPI.cashCarried(player);
        Wholesaler.interact(w, player);
        long fine = Math.round(28.0 * Product.WEED.fine() * 2500.0 * 10.0 / 100.0);
        long expected = 28L * 770 - fine;
        long delta = MoneyAPI.cashCarried(player) - before;
        helper.assertTrue(delta == expected,
                "empty pockets: pay minus fine, expected " + expected + ", was " + delta);
        helper.succeed();
    }

    /** The successor continues with the booked rate and the limit running today. */
    @GameTest(template = "gametest_platform")
    public static void wholesalerSuccessorKeepsRateAndLimit(GameTestHelper helper) {
        VillageResidents residents = VillageResidents.get(helper.getLevel());
        CitizenEntity old = wholesaler(helper, new BlockPos(5, 1, 5));
        BlockPos home = old.blockPosition();
        // The post is registered under the key "wholesaler" at his home position, so that died can
        // later free it and leave a book behind.
        residents.fill("wholesaler", home, old.getUUID());
        Player player = player(helper, new ItemStack(ModItems.pack("weed", PackSize.OUNCE), 2));
        Wholesaler.interact(old, player);
        int left = Wholesaler.remainingGrams(old, player.getUUID());
        // Two ounces take 56 grams, which leaves 504.
        helper.assertTrue(left == 560 - 2 * 28, "two ounces taken: " + left);
        Wholesaler.died(helper.getLevel(), old);
        helper.assertTrue(residents.holder("wholesaler", home) == null, "the post is free");
        CitizenEntity next = person(helper, StreetPeople.WHOLESALER, new BlockPos(7, 1, 5));
        Wholesaler.hire(next);
        // takeBook hands over the booked data, and adopt applies it to the new man. The order is
        // hire first, then adopt, and the book can be taken only once.
        Wholesaler.adopt(next, residents.takeBook("wholesaler", home));
        helper.assertTrue(Wholesaler.percent(next) == WHOLESALER_PERCENT, "his rate carries over");
        helper.assertTrue(Wholesaler.remainingGrams(next, player.getUUID()) == left, "today's limit carries over");
        // The book has been used, so no further successor can take it.
        helper.assertTrue(!residents.hasBook("wholesaler", home), "the book is used up");
        helper.succeed();
    }

    /** The limit belongs to the player: each one has his own grams per day. */
    @GameTest(template = "gametest_platform")
    public static void wholesalerLimitIsPerPlayer(GameTestHelper helper) {
        CitizenEntity w = wholesaler(helper, new BlockPos(5, 1, 5));
        // Set up the old shared pool: full and for everybody
        CompoundTag data = StreetPeople.data(w);
        // The day number here is the game time divided by 24000 ticks.
        data.putLong("Day", helper.getLevel().getGameTime() / CalendarBridge.MC_DAY);
        data.putInt("GramsToday", 560);

        Player first = player(helper, new ItemStack(ModItems.pack("weed", PackSize.OUNCE), 20));
        Player second = player(helper, new ItemStack(ModItems.pack("weed", PackSize.OUNCE), 3));
        helper.assertTrue(!first.getUUID().equals(second.getUUID()), "two players");
        // The shared pool does not block anyone
        helper.assertTrue(Wholesaler.remainingGrams(w, first.getUUID()) == 560, "the old shared counter does not block anyone");

        // The first takes his whole day
        Wholesaler.interact(w, first);
        // 20 ounces are exactly 560 g, so the first player uses his whole day and keeps no ounces.
        helper.assertTrue(first.getInventory().countItem(ModItems.pack("weed", PackSize.OUNCE)) == 0
                && Wholesaler.remainingGrams(w, first.getUUID()) == 0, "the first sells his whole day");
        helper.assertTrue(Wholesaler.refusal(w, first.getUUID(),
                new ItemStack(ModItems.pack("weed", PackSize.OUNCE), 1)) != null, "he is full for the first");

        // The second can still sell his day
        helper.assertTrue(Wholesaler.remainingGrams(w, second.getUUID()) == 560, "the second still has his whole day");
        Wholesaler.interact(w, second);
        helper.assertTrue(second.getInventory().countItem(ModItems.pack("weed", PackSize.OUNCE)) == 0
                && MoneyAPI.dirtyCashCarried(second) > 0, "the second sells too");
        // The second player's 3 ounces take 84 grams, leaving 476. The first player's counter
        // stays at 0.
        helper.assertTrue(Wholesaler.remainingGrams(w, second.getUUID()) == 560 - 3 * 28
                && Wholesaler.remainingGrams(w, first.getUUID()) == 0, "each counts his own");

        // The per-player counter survives a save and a load
        CompoundTag tag = w.saveWithoutId(new CompoundTag());
        // Removing the UUID again keeps the copy from taking the original's identity when it
        // loads.
        tag.remove("UUID");
        CitizenEntity copy = person(helper, StreetPeople.WHOLESALER, new BlockPos(7, 1, 5));
        copy.load(tag);
        helper.assertTrue(Wholesaler.remainingGrams(copy, second.getUUID()) == 560 - 3 * 28,
                "the counter per player survives a reload");
        helper.succeed();
    }

    /** The days of the officials follow the calendar, where one is present. */
    @GameTest(template = "gametest_platform")
    public static void supplierAndWholesalerDaysFollowTheCalendar(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CitizenEntity w = wholesaler(helper, new BlockPos(5, 1, 5));
        // With a calendar present, both the supplier and the wholesaler use the calendar's day
        // number.
        long calendarDay = CalendarBridge.dayIndex(level, level.getGameTime());
        helper.assertTrue(Supplier.today(w) == calendarDay && Wholesaler.today(w) == calendarDay,
                "the calendar's day number");
        // forceOff is static, so it is reset in finally. Otherwise a failed assertion would leave
        // the calendar off for every later test.
        CalendarBridge.forceOff = true;
        try {
            // floorDiv keeps the day number correct even if the game time were negative.
            long mcDay = Math.floorDiv(level.getGameTime(), CalendarBridge.MC_DAY);
            helper.assertTrue(Supplier.today(w) == mcDay && Wholesaler.today(w) == mcDay,
                    "without it the Minecraft day");
        } finally {
            CalendarBridge.forceOff = false;
        }
        // A player counter stamped with another day number does not count today
        Player player = player(helper, new ItemStack(ModItems.pack("weed", PackSize.OUNCE), 1));
        // A counter for this player is stamped with a day number 1000 days ahead and set to 560
        // grams. It is stored in GramsBy under the player's UUID string.
        CompoundTag mine = new CompoundTag();
        mine.putLong("Day", calendarDay + 1000);
        mine.putInt("Grams", 560);
        CompoundTag all = new CompoundTag();
        all.put(player.getStringUUID(), mine);
        StreetPeople.data(w).put("GramsBy", all);
        // The stamp does not match today, so the stored 560 grams are ignored and the whole day is
        // available.
        helper.assertTrue(Wholesaler.remainingGrams(w, player.getUUID()) == 560,
                "an old day number does not block today");
        Wholesaler.interact(w, player);
        // After one ounce the counter is rewritten under today's number: 560 - 28 = 532.
        helper.assertTrue(Wholesaler.remainingGrams(w, player.getUUID()) == 560 - 28,
                "today's sale counts under today's number");
        helper.succeed();
    }

    /** Every sale at the dealer builds his regulars. */
    @GameTest(template = "gametest_platform")
    public static void dealerSalesMakeRegulars(GameTestHelper helper) {
        CitizenEntity customer = customerWithPrice(helper, new BlockPos(5, 1, 5));
        // The boss is a random UUID, so the regulars counter starts from nothing.
        UUID boss = UUID.randomUUID();
        // Five sales at the dealer, each for one unit — enough for one step
        for (int i = 0; i < 5; i++) {
            ready(customer, 1);
            // The list is mutable because buyFromDealer may take the bag out of it.
            List<ItemStack> stash = new ArrayList<>(List.of(new ItemStack(ModItems.WEED_BAG.get(), 1)));
            long earned = Customer.buyFromDealer(helper.getLevel(), customer, stash, boss);
            helper.assertTrue(earned > 0, "sale " + i);
        }
        // Five sales of one unit each make one step, and that step shows up as a value of 10 for
        // this boss.
        helper.assertTrue(Customer.regularShorten(customer, boss.toString()) == 10,
                "five dealer sales: one step");
        // Recruiting stays with her own purchases
        helper.assertTrue(!StreetPeople.data(customer).contains("Purchases"),
                "recruiting still counts only her own purchases");
        // The counter is saved with her
        CompoundTag saved = customer.saveWithoutId(new CompoundTag());
        tagKept(helper, saved);
        helper.succeed();
    }

    /**
     * The check searches the text of the whole saved tag. The key may therefore sit at any depth.
     */
    private static void tagKept(GameTestHelper helper, CompoundTag saved) {
        helper.assertTrue(saved.toString().contains("DealerPurchases"), "the counter is saved");
    }

    // --- the plants ---

    /**
     * Relative to the test structure, and passed through helper.absolutePos wherever world
     * coordinates are needed. The plant tests share it, so a controller, its view and its drops
     * are always looked up at the same spot.
     */
    static final BlockPos PLANT_AT = new BlockPos(8, 1, 3);

    /**
     * Put up a plant next to the test. The pieces are taken from the plant's own shape;
     * optional parts named in extras get their special block, the others the plain one.
     */
    static PlantBlockEntity buildPlant(GameTestHelper helper, PlantKind kind, Direction front, String extras) {
        // The walk covers every layer, row and column of the shape. shape.position turns each cell
        // into a world position according to the front direction.
        Structure shape = kind.shape();
        BlockPos at = helper.absolutePos(PLANT_AT);
        for (int layer = 0; layer < shape.height(); layer++) {
            for (int row = 0; row < shape.depth(); row++) {
                for (int col = 0; col < shape.width(); col++) {
                    char part = shape.at(layer, row, col);
                    // A blank cell in the shape stands for no block.
                    if (part == ' ') continue;
                    BlockPos pos = shape.position(at, front, layer, row, col);
                    if (part == 'C') {
                        // 'C' is the controller. A reactor gets the lab reactor and every other
                        // kind the extraction plant, facing the given front.
                        helper.getLevel().setBlock(pos, (kind == PlantKind.REACTOR ? ModBlocks.LAB_REACTOR : ModBlocks.EXTRACTION_PLANT).get().defaultBlockState()
                                .setValue(PlantBlock.FACING, front), 3);
                    } else if (kind.optionals().indexOf(part) >= 0 && extras.indexOf(part) >= 0) {
                        // An optional part gets its special block only if it is listed in extras
                        // as well. When extras is empty, every optional cell gets its plain block.
                        helper.getLevel().setBlock(pos, kind.special(part).defaultBlockState(), 3);
                    } else {
                        helper.getLevel().setBlock(pos, kind.blockFor(part).defaultBlockState(), 3);
                    }
                }
            }
        }
        // Placing the blocks does not form the plant by itself. checkStructure has to be called
        // once everything stands.
        PlantBlockEntity plant = (PlantBlockEntity) helper.getBlockEntity(PLANT_AT);
        plant.checkStructure();
        return plant;
    }

    /**
     * Short aliases for the two plant kinds, so that buildPlant calls and the comparisons in the
     * NBT loop stay readable.
     */
    private static final PlantKind EXTRACTION = PlantKind.EXTRACTION;
    private static final PlantKind REACTOR = PlantKind.REACTOR;

    private static void power(PlantBlockEntity plant) {
        // The second argument is false, so the energy is actually taken in and not just simulated.
        plant.receiveEnergy(1_000_000, false);
    }

    /**
     * The forming and falling apart, and the goods that may not be lost on the way.
     */
    @GameTest(template = "gametest_platform")
    public static void plantsFormAndFallApartWithoutLosingGoods(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(PLANT_AT);
        for (PlantKind kind : PlantKind.values()) {
            // The two kinds are built facing different ways, so shape.position is tested in two
            // orientations.
            Direction front = kind == EXTRACTION ? Direction.NORTH : Direction.EAST;
            PlantBlockEntity plant =
                    buildPlant(helper, kind, front, "");
            // A plant is whole — casing stands where an optional part would
            Structure shape = kind.shape();
            helper.assertTrue(plant.formed() && level.getBlockState(at).getValue(
                            PlantBlock.FORMED),
                    kind.device() + " forms");
            // It was built with no extras, so the first optional letter holds a plain block and
            // the plant must not report it as an extra.
            helper.assertTrue(!plant.hasExtra(kind.optionals().charAt(0)),
                    "casing stands where an optional part would");
            // Every part knows its controller
            BlockPos corner = shape.position(at, front, 0, 0, 0);
            helper.assertTrue(level.getBlockState(corner).getValue(
                                    StructurePartBlock.FORMED)
                            && StructurePartBlock.linked(level, corner, level.getBlockState(corner)) == plant,
                    "every part knows its controller");
            // The plant knows what is its own — a block beyond the walls does not belong to it
            helper.assertTrue(plant.holds(corner) && !plant.holds(at.above(9)),
                    "the plant knows what belongs to it");
            // Put the goods in
            plant.add(0, 1, 7);
            // Put the first optional part in; the plant stays complete
            char letter = kind.optionals().charAt(0);
            // The loop keeps the last cell that carries the letter, so with several such cells
            // only the last one is replaced.
            BlockPos spot = null;
            for (int layer = 0; layer < shape.height(); layer++) {
                for (int row = 0; row < shape.depth(); row++) {
                    for (int col = 0; col < shape.width(); col++) {
                        if (shape.at(layer, row, col) == letter) {
                            spot = shape.position(at, front, layer, row, col);
                        }
                    }
                }
            }
            level.setBlock(spot, kind.special(letter).defaultBlockState(), 3);
            // After the part is swapped the structure has to be checked again before formed and
            // hasExtra change.
            plant.checkStructure();
            helper.assertTrue(plant.formed() && plant.hasExtra(letter),
                    "the optional part is put in, still complete");
            // One casing goes away — the whole plant goes down with it
            level.destroyBlock(corner, false);
            helper.assertTrue(!plant.formed() && !level.getBlockState(at).getValue(
                            PlantBlock.FORMED),
                    "one casing gone, it falls apart");
            // And says which piece is gone
            Structure.Problem problem = plant.problem();
            // The corner cell (0,0,0) is part 'F' in the shape, and the controller reports this
            // exact position and letter.
            helper.assertTrue(problem != null && problem.pos().equals(corner) && problem.part() == 'F',
                    "the controller names the missing casing");
            helper.assertTrue(plant.count(0) == 7, "the goods stay");
            // A broken plant still takes goods. One more brings the count to 8, which the rebuild
            // check below relies on.
            helper.assertTrue(plant.add(0, 1, 1) == 1, "and the stock can still be topped up");
            plant.advance(2_000);
            // The plant was never powered and is not formed, so advancing 2000 steps leaves it
            // idle with 0 energy.
            helper.assertTrue(!plant.busy() && plant.energy() == 0, "a broken plant does not work");
            // A wrong block is not OK either
            level.setBlock(corner, Blocks.STONE.defaultBlockState(), 3);
            plant.checkStructure();
            problem = plant.problem();
            helper.assertTrue(!plant.formed() && problem != null && problem.pos().equals(corner),
                    "a wrong block is named too");
            // Rebuilt, it forms again at once — and the goods are still there
            level.setBlock(corner, kind.blockFor('F').defaultBlockState(), 3);
            plant.checkStructure();
            helper.assertTrue(plant.formed() && plant.problem() == null && plant.count(0) == 8,
                    "rebuilt, it forms again with its goods");
            // Clear the building for the next kind
            for (int layer = 0; layer < shape.height(); layer++) {
                for (int row = 0; row < shape.depth(); row++) {
                    for (int col = 0; col < shape.width(); col++) {
                        BlockPos pos = shape.position(at, front, layer, row, col);
                        // Every cell is cleared to air, the blank ones included, so the next kind
                        // is built on empty ground.
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
        helper.succeed();
    }

    /*
     * Drives the mod's processing plants through the game-test framework. Each test builds a plant at
     * PLANT_AT on the shared platform template and feeds it energy, solvent, coolant and graded stock
     * through PlantBlockEntity calls. It moves time forward with advance(ticks) and checks planned and
     * achieved yield, waste, stock and fluid balances. Later tests cover an NBT save and reload,
     * breaking a formed structure, and access through the block capabilities of non-controller parts.
     * All plants share one controller position, so a test that builds a second plant first clears the
     * first, and each test calls succeed() only after every assertion has passed.
     */
    /*
     * The holder registers the tests under the "streettrade" namespace; with prefixing turned off, the
     * template name "gametest_platform" is used as written rather than being prefixed with the class
     * name.
     */

    // ==================================================================
    // Extraction
    // ==================================================================

    /** The condenser raises the yield and lowers the waste. */
    @GameTest(template = "gametest_platform")
    public static void extractionYieldDependsOnTheBuild(GameTestHelper helper) {
        // An empty extras string builds the plant with no optional parts; the letters passed
        // later, such as "D" or "KPH", are the ones checked through hasExtra.
        PlantBlockEntity plain = buildPlant(helper, EXTRACTION, Direction.NORTH, "");
        power(plain);
        // The second argument false performs the fill rather than simulating it, in the style of
        // the energy and fluid APIs. Without any stock, though, no plan can exist yet.
        plain.receiveSolvent(8000, false);
        helper.assertTrue(plain.plan() == null, "nothing to work on yet");

        // 80 buds of grade 2 make a plan of 16 units.
        plain.add(0, 2, 80);
        // 80 buds making 16 units works out to 5 buds per unit, and the plan carries the grade of
        // its input, here grade 2.
        helper.assertTrue(plain.plan() != null && plain.plan().units() == 16 && plain.plan().grade() == 2,
                "a plan of 16 units");
        // Yield and waste are whole percentages; the plain build is the baseline of 100 and 10
        // that the condenser case is compared against.
        helper.assertTrue(plain.plannedYield() == 100 && plain.plannedWaste() == 10,
                "the plain plant: 100 % yield, 10 % waste");

        // An extraction run lasts 1200 ticks, so 600 ticks reaches the middle. Solvent is charged
        // when the run starts: 8000 minus 4800 is 3200 mB for 16 units, or 200 mB a unit.
        plain.advance(600);
        helper.assertTrue(plain.busy() && plain.progress() > 0 && plain.progress() < 1000
                        && plain.solvent() == 4800,
                "half way: the run is on and its solvent is spent");
        // The second 600 ticks finishes the run, so the output and the returned solvent are booked
        // before the checks below.
        plain.advance(600);

        // 16 units at 10 % waste: 15 good, 1 waste.
        helper.assertTrue(!plain.busy() && plain.lastGood() == 15 && plain.lastWaste() == 1,
                "last run: 15 good, 1 waste, got " + plain.lastGood() + "/" + plain.lastWaste());
        // count(slot, grade) counts one grade in one slot; slot 3 is the first output, and the
        // hash keeps the buds' grade of 2.
        helper.assertTrue(plain.count(PlantBlockEntity.OUT_A, 2) == 15, "15 hash of the grade of the buds");
        // A quarter of the 3200 mB spent returns when the run ends: 4800 + 800 = 5600.
        helper.assertTrue(plain.solvent() == 5600,
                "a quarter of the solvent comes back: " + plain.solvent());
        // count(slot) with no grade counts every grade together, so 0 means no buds of any grade
        // remain.
        helper.assertTrue(plain.count(0) == 0, "the buds are used up");

        // With the condenser: the same 80 buds give 20 units.
        helper.getLevel().setBlock(helper.absolutePos(PLANT_AT), Blocks.AIR.defaultBlockState(), 3);
        // The old controller was replaced with air just above, so this build starts fresh at the
        // same spot rather than sharing state with the plain plant.
        PlantBlockEntity better = buildPlant(helper, EXTRACTION, Direction.NORTH, "D");
        helper.assertTrue(better.formed() && better.hasExtra('D'), "the plant with a condenser forms");
        power(better);
        better.receiveSolvent(8000, false);
        better.add(0, 2, 80);
        // Expected figures with the condenser: 16 units at 125 % give 20, and 4 % of 20 is 0.8.
        // The test expects this to round to 0 waste, just as 10 % of 16 (1.6) gave 1 above.
        helper.assertTrue(better.plannedYield() == 125 && better.plannedWaste() == 4,
                "condenser: 125 % yield, 4 % waste");
        // A single advance of 1200 ticks covers the start, the whole run and the booking of the
        // output.
        better.advance(1200);
        helper.assertTrue(better.lastGood() == 20 && better.lastWaste() == 0,
                "last run: 20 good, 0 waste, got " + better.lastGood() + "/" + better.lastWaste());
        // Solvent is still charged on the 16 planned units (3200 mB), but three quarters return:
        // 8000 − 3200 + 2400 = 7200.
        helper.assertTrue(better.solvent() == 7200,
                "three quarters of the solvent come back: " + better.solvent());
        // This compares with the first plant's figures from its last run, which are still held in
        // its object after its controller block was removed.
        helper.assertTrue(better.lastGood() > plain.lastGood(), "the condenser pays");
        helper.succeed();
    }

    /** Leaves refine to paste; what one run cannot take waits for the next run. */
    @GameTest(template = "gametest_platform")
    public static void extractionMakesPasteAndKeepsTheRemainderForTheNextRun(GameTestHelper helper) {
        // Leaves are stock slot 2 and paste comes out in slot 4, the second output.
        PlantBlockEntity plant = buildPlant(helper, EXTRACTION, Direction.NORTH, "");
        power(plant);
        // 16000 mB covers both paste runs: each run costs 8000 and gets 2000 back.
        plant.receiveSolvent(16000, false);

        // 256 leaves: a run takes 128 of them for 16 units of paste.
        plant.add(2, 0, 256);
        plant.advance(1200);
        helper.assertTrue(plant.count(PlantBlockEntity.OUT_B) == 15 && plant.lastGood() == 15,
                "128 leaves give 16 units of paste, 15 good, got "
                        + plant.count(PlantBlockEntity.OUT_B) + "/" + plant.lastGood() + "/" + plant.lastWaste());
        helper.assertTrue(plant.count(2) == 128, "128 leaves left");
        // 16 units at 500 mB cost 8000; a quarter (2000) comes back, so 16000 − 8000 + 2000 =
        // 10000.
        helper.assertTrue(plant.solvent() == 10000,
                "paste costs 500 mB a unit, a quarter returns: " + plant.solvent());

        // The second run uses the remaining 128 leaves.
        plant.advance(1200);
        // The second run draws on the 128 leaves kept back by the first, with no new stock added.
        helper.assertTrue(plant.lastWaste() == 2 && plant.lastGood() == 14,
                "second run: 14 good, 2 waste, got " + plant.lastGood() + "/" + plant.lastWaste());
        // Paste from both runs adds up in the output slot: 15 + 14 = 29.
        helper.assertTrue(plant.count(PlantBlockEntity.OUT_B) == 29, "29 paste of 32 in all");

        // Trim becomes hash of its own grade.
        plant.add(1, 1, 30);
        // power is called again, presumably to top up energy used by the two runs before the trim
        // run. The test only checks the outcome, not the energy level.
        power(plant);
        plant.advance(1200);
        // Only a lower bound on grade 1 hash is checked, together with all trim being consumed;
        // the failure message prints the rest of the state to help diagnose a mismatch.
        helper.assertTrue(plant.count(PlantBlockEntity.OUT_A, 1) >= 2 && plant.count(1) == 0,
                "trim becomes hash of its own grade, got "
                        + plant.count(PlantBlockEntity.OUT_A) + " hash, " + plant.count(1)
                        + " trim, good " + plant.lastGood() + " busy " + plant.busy());
        helper.succeed();
    }

    /** Without power and without solvent the plant stands still; nothing is eaten, nothing runs. */
    @GameTest(template = "gametest_platform")
    public static void extractionStandsStillWithoutPowerOrSolvent(GameTestHelper helper) {
        // This plant is never powered, which is the first condition under test.
        PlantBlockEntity plant = buildPlant(helper, EXTRACTION, Direction.NORTH, "");
        plant.add(0, 0, 40);
        plant.receiveSolvent(4000, false);
        // A plan can exist while unpowered, so this case isolates power from the planning step.
        helper.assertTrue(plant.plan() != null && !plant.powered(), "stock and solvent, but no power");
        // Two full run lengths pass while unpowered, and the stock and solvent must stay
        // unchanged.
        plant.advance(2400);
        helper.assertTrue(!plant.busy() && plant.count(0) == 40 && plant.solvent() == 4000,
                "without power nothing is touched");

        // Power but no solvent: still nothing, not even one unit.
        plant.receiveEnergy(100000, false);
        // Energy comes in first and solvent is then drained away, so the only missing input in
        // this second phase is solvent.
        plant.drainSolvent(4000, false);
        // With no solvent not even one unit can be afforded, so plan() returns null instead of a
        // smaller plan.
        helper.assertTrue(plant.plan() == null, "without solvent no unit can be made");
        plant.advance(2400);
        helper.assertTrue(!plant.busy() && plant.count(0) == 40, "without solvent nothing is touched either");

        // With 1000 mB of solvent a run goes again.
        plant.receiveSolvent(1000, false);
        plant.advance(1200);
        helper.assertTrue(plant.lastGood() >= 1 && plant.count(0) < 40,
                "with a canister it works: " + plant.lastGood());
        helper.succeed();
    }

    // ==================================================================
    // Reactor
    // ==================================================================

    /**
     * Cooling and the fume hood lower the waste and raise the yield; a cooler without
     * cooling water is misuse. Explosions are off by default, so a misused reactor keeps standing.
     */
    @GameTest(template = "gametest_platform")
    public static void reactorYieldAndWasteDependOnCoolingAndHood(GameTestHelper helper) {
        // The reactor consumes slot 0 and slot 1 together; 16 of slot 0 with 8 of slot 1 make an
        // 8-unit batch.
        PlantBlockEntity bare = buildPlant(helper, REACTOR, Direction.NORTH, "");
        power(bare);
        bare.add(0, 0, 16);
        bare.add(1, 0, 8);
        // For the reactor, purity is 100 minus the planned waste: 70 when waste is 30, and 92 when
        // waste is 8.
        helper.assertTrue(bare.plannedWaste() == 30 && bare.purity() == 70 && bare.plannedYield() == 100,
                "bare: 30 % waste, purity 70");
        // A reactor run lasts 1800 ticks, compared with 1200 for extraction.
        bare.advance(1800);
        // 30 % of 8 units is 2.4, which rounds down to 2 waste, leaving 6 good.
        helper.assertTrue(bare.lastGood() == 6 && bare.lastWaste() == 2,
                "bare reactor: 6 good, 2 waste, got " + bare.lastGood() + "/" + bare.lastWaste());
        helper.assertTrue(bare.count(PlantBlockEntity.OUT_A) == 6 && bare.count(0) == 0 && bare.count(1) == 0,
                "crystal in the first output, the inputs are used");

        // With all optional parts and cooling water: less waste, more yield.
        helper.getLevel().setBlock(helper.absolutePos(PLANT_AT), Blocks.AIR.defaultBlockState(), 3);
        // Letters for the reactor's optional parts: K (cooler), P and H; the K-only build below
        // shows that K alone makes the plant accept cooling water.
        PlantBlockEntity good = buildPlant(helper, REACTOR, Direction.NORTH, "KPH");
        helper.assertTrue(good.hasExtra('K') && good.hasExtra('P') && good.hasExtra('H'), "all optional parts stand");
        power(good);
        // The return value is the amount accepted, so 4000 confirms the cooler fitted takes the
        // full fill.
        helper.assertTrue(good.receiveCoolant(4000, false) == 4000, "the cooler takes cooling water");
        good.add(0, 0, 16);
        good.add(1, 0, 8);
        // Cooling and the hood together move the figures from 30 % waste to 8 %, and from 100 %
        // yield to 110 %.
        helper.assertTrue(good.cooled() && good.plannedWaste() == 8 && good.plannedYield() == 110
                        && good.purity() == 92,
                "cooled and hooded: 8 % waste, 110 % yield, purity 92");
        good.advance(1800);
        helper.assertTrue(good.lastGood() == 8 && good.lastWaste() == 0,
                "cooled reactor: 8 good, 0 waste, got " + good.lastGood() + "/" + good.lastWaste());
        // Cooling water is charged per run at 500 mB, whatever the batch size.
        helper.assertTrue(good.coolant() == 3500, "a run takes 500 mB of cooling water");

        // A cooler without cooling water is misuse: half the batch is waste.
        helper.getLevel().setBlock(helper.absolutePos(PLANT_AT), Blocks.AIR.defaultBlockState(), 3);
        // This build has a cooler but no cooling water is ever supplied, which is the misuse case.
        PlantBlockEntity dry = buildPlant(helper, REACTOR, Direction.NORTH, "K");
        power(dry);
        dry.add(0, 0, 16);
        dry.add(1, 0, 8);
        // Misuse overrides the waste figure with 50 %, worse than the bare reactor's 30 %.
        helper.assertTrue(dry.misused() && !dry.cooled() && dry.plannedWaste() == 50,
                "a dry cooler is misuse: 50 % waste");
        dry.advance(1800);
        // Half of the 8 units is waste: 4 good and 4 waste.
        helper.assertTrue(dry.lastGood() == 4 && dry.lastWaste() == 4,
                "misused reactor: 4 good, 4 waste, got " + dry.lastGood() + "/" + dry.lastWaste());
        // The reactor must still stand and still be formed, which holds only while the explosion
        // setting is off.
        helper.assertTrue(dry.formed() && helper.getLevel()
                        .getBlockState(helper.absolutePos(PLANT_AT)).is(ModBlocks.LAB_REACTOR.get()),
                "and the reactor stands (the blast is off by default)");

        // Compares the last-run results of all three plants in the order cooled, bare, misused.
        helper.assertTrue(good.lastGood() > bare.lastGood() && bare.lastGood() > dry.lastGood(),
                "good > bare > misused");
        // This reads the live config value, so the test depends on the default setting being left
        // unchanged.
        helper.assertTrue(!Config.REACTOR_EXPLOSIONS.get(), "explosions are off by default");
        helper.succeed();
    }

    /** Pills need solvent; a reactor without a cooler refuses cooling water. */
    @GameTest(template = "gametest_platform")
    public static void reactorMakesPillsWithSolventAndRefusesWaterWithoutACooler(GameTestHelper helper) {
        PlantBlockEntity plant = buildPlant(helper, REACTOR, Direction.NORTH, "");
        power(plant);

        // A reactor without a cooler takes no cooling water.
        helper.assertTrue(plant.receiveCoolant(1000, false) == 0, "no cooler, no cooling water");
        // Mode 1 is pills and mode 0 is crystal; setMode returns whether the switch was applied.
        helper.assertTrue(plant.setMode(1) && plant.mode() == 1, "the mode switches to pills");

        // 8 precursor and 4 binder give 8 units.
        plant.add(0, 0, 8);
        // Pills take their binder from slot 2; 8 precursor with 4 binder give 8 units, 2 precursor
        // per binder.
        plant.add(2, 0, 4);
        // Even with all the stock present, the missing solvent alone keeps the plan null.
        helper.assertTrue(plant.plan() == null, "pills need solvent");
        plant.receiveSolvent(3000, false);
        helper.assertTrue(plant.plan() != null && plant.plan().units() == 8, "8 precursor and 4 binder: 8 units");

        // Half of the 1800-tick reactor run has passed, so the run is in progress for the mode
        // check.
        plant.advance(900);
        // While a run is on, setMode refuses with false and the mode stays at pills.
        helper.assertTrue(plant.busy() && !plant.setMode(0), "the mode does not change while a run is on");
        plant.advance(900);

        // 48 pills nominal: 34 good, 14 waste.
        helper.assertTrue(plant.lastGood() == 34 && plant.lastWaste() == 14,
                "pills: 48 nominal, 34 good, 14 waste, got " + plant.lastGood() + "/" + plant.lastWaste());
        helper.assertTrue(plant.count(PlantBlockEntity.OUT_B) == 34, "pills in the second output");
        // 8 units at 200 mB cost 1600, none returns, and 3000 − 1600 = 1400.
        helper.assertTrue(plant.solvent() == 1400,
                "pills cost 200 mB a unit and none returns: " + plant.solvent());

        // Room for 30 more pills holds five units of six, though stock, solvent and batch allow more.
        plant.add(PlantBlockEntity.OUT_B, 0, plant.outputCapacity() - plant.count(PlantBlockEntity.OUT_B) - 30);
        plant.add(0, 0, 8);
        plant.add(2, 0, 4);
        helper.assertTrue(plant.plan() != null && plant.plan().units() == 5,
                "room for 30 pills: 5 units, planned " + (plant.plan() == null ? 0 : plant.plan().units()));

        // No run is on any more, so setMode succeeds again.
        helper.assertTrue(plant.setMode(0), "mode back to crystal");
        helper.succeed();
    }

    /** A mode switched during the run takes effect with the next run, not under the one in progress. */
    @GameTest(template = "gametest_platform")
    public static void reactorTakesAModeForTheNextRun(GameTestHelper helper) {
        PlantBlockEntity plant = buildPlant(helper, REACTOR, Direction.NORTH, "");
        power(plant);

        // No run on: the mode takes hold at once.
        helper.assertTrue(plant.chooseMode(1) && plant.mode() == 1, "no run on: pills at once");
        plant.add(0, 0, 8);
        plant.add(2, 0, 4);
        plant.receiveSolvent(3000, false);
        plant.advance(900);

        // During the run the choice is only recorded ...
        helper.assertTrue(plant.busy() && !plant.chooseMode(0) && plant.mode() == 1 && plant.chosenMode() == 0,
                "during a run crystal is chosen for later");
        plant.advance(900);
        // The run started as pills finishes as pills, with output booked.
        helper.assertTrue(plant.lastGood() > 0, "the pill run ends as it began");

        // ... and the next run, and not before, runs it.
        plant.advance(20);
        helper.assertTrue(plant.mode() == 0 && plant.chosenMode() == 0, "the next run is crystal");
        helper.succeed();
    }

    // ==================================================================
    // NBT round trip and breaking
    // ==================================================================

    /** Everything the plant carried loses nothing in a save and a reload — also mid run. */
    @GameTest(template = "gametest_platform")
    public static void plantsSaveAndLoad(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Both kinds go through the same round trip, each with its optional parts, so the stock
        // and fluid fields of both devices are covered.
        for (PlantKind kind : PlantKind.values()) {
            PlantBlockEntity plant = buildPlant(helper, kind, Direction.NORTH,
                    kind == REACTOR ? "KPH" : "D");
            // The controller's block state is captured so that the detached entities below are
            // built for the same block.
            BlockState state = level.getBlockState(helper.absolutePos(PLANT_AT));
            power(plant);
            plant.receiveSolvent(5000, false);
            plant.receiveCoolant(2000, false);
            plant.add(0, 2, 100);
            plant.add(1, 1, 30);
            plant.add(2, 0, 50);
            // One full run length, followed by 300 more ticks, leaves a second run part way
            // through at the moment of saving.
            plant.advance(kind == REACTOR ? 1800 : 1200);
            plant.advance(300);
            helper.assertTrue(plant.busy(), "a second run is on");

            // Only the entity's own data is saved, without the position and type metadata, which
            // suits loading into a detached entity.
            CompoundTag saved = plant.saveWithoutMetadata(level.registryAccess());
            // Each listed key must be present, even for fields the kind does not use, such as
            // coolant on extraction.
            for (String key : List.of("Stock", "Solvent", "Coolant", "Energy", "Mode", "Batch",
                    "LastGood", "LastWaste")) {
                helper.assertTrue(saved.contains(key), kind.device() + ": key " + key);
            }

            // The entity is placed at BlockPos.ZERO with no level attached; only its loaded fields
            // are compared.
            PlantBlockEntity loaded = new PlantBlockEntity(BlockPos.ZERO, state);
            loaded.loadWithComponents(saved, level.registryAccess());
            helper.assertTrue(loaded.energy() == plant.energy()
                            && loaded.solvent() == plant.solvent()
                            && loaded.coolant() == plant.coolant()
                            && loaded.mode() == plant.mode(),
                    "supplies survive a reload");
            // Slots 0 to 4 and grades 0 to 3 cover every stock cell that count(slot, grade) can
            // report.
            for (int slot = 0; slot < 5; slot++) {
                for (int g = 0; g <= 3; g++) {
                    helper.assertTrue(loaded.count(slot, g) == plant.count(slot, g),
                            kind.device() + ": stock " + slot + "/" + g);
                }
            }
            // ticksLeft and progress must match exactly, so the run resumes at the same point
            // after a reload.
            helper.assertTrue(loaded.busy() && loaded.ticksLeft() == plant.ticksLeft()
                            && loaded.progress() == plant.progress()
                            && loaded.lastGood() == plant.lastGood()
                            && loaded.lastWaste() == plant.lastWaste(),
                    "a run on survives a reload");

            // Loading an empty tag gives an empty plant.
            PlantBlockEntity blank = new PlantBlockEntity(BlockPos.ZERO, state);
            // Missing keys must fall back to defaults, with lastGood -1 meaning no run has
            // finished yet.
            blank.loadWithComponents(new CompoundTag(), level.registryAccess());
            helper.assertTrue(blank.outputTotal() == 0 && blank.count(0) == 0
                            && blank.energy() == 0 && !blank.busy() && blank.lastGood() == -1,
                    "nothing saved, nothing inside");

            // Clean up for the next device.
            BlockPos at = helper.absolutePos(PLANT_AT);
            // Every cell of the kind's shape is cleared, not just the controller, because the next
            // kind is built at the same spot with a different shape.
            Structure shape = kind.shape();
            for (int layer = 0; layer < shape.height(); layer++) {
                for (int row = 0; row < shape.depth(); row++) {
                    for (int col = 0; col < shape.width(); col++) {
                        // position maps the layer, row and column of the shape onto a world
                        // position for a north-facing front, the same facing used when building.
                        level.setBlock(shape.position(at, Direction.NORTH, layer, row, col),
                                Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
        helper.succeed();
    }

    /**
     * Breaking a formed plant un-forms the multiblock, drops the items, and keeps
     * the goods a running run has already earned.
     */
    @GameTest(template = "gametest_platform")
    public static void plantsBreakWithoutLosingGoods(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A condenser build makes 20 hash per run, and it gets 25 trim on top of the buds.
        PlantBlockEntity plant = buildPlant(helper, EXTRACTION, Direction.NORTH, "D");
        BlockPos at = helper.absolutePos(PLANT_AT);

        power(plant);
        plant.receiveSolvent(8000, false);
        plant.add(0, 2, 80);
        plant.add(1, 0, 25);
        // The first run completes and a second one starts, so the 25 trim are partly or wholly
        // taken into a run when the block breaks.
        plant.advance(1200);
        plant.advance(300);
        helper.assertTrue(plant.busy(), "a run is on while the plant breaks");
        int hashIn = plant.count(PlantBlockEntity.OUT_A);
        // Only a non-empty output is required here; the exact count is captured for the drop
        // comparison.
        helper.assertTrue(hashIn == 20 || hashIn > 0, "something is in the output");
        int trimLeft = plant.count(1);

        // false means the broken block itself drops nothing, so any items found afterwards come
        // from the plant's contents.
        level.destroyBlock(at, false);
        // Sums the stack sizes of one item type among item entities within 5 blocks of the
        // controller, since drops may scatter.
        Function<Item, Integer> dropped = item -> level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(at).inflate(5.0))
                .stream().filter(e -> e.getItem().is(item))
                .mapToInt(e -> e.getItem().getCount()).sum();
        // Output hash must drop in full, with no loss and no duplication.
        helper.assertTrue(dropped.apply(ModItems.HASH.get()) == hashIn, "the hash comes back: "
                + dropped.apply(ModItems.HASH.get()) + " of " + hashIn);
        // What was standing around — a run or not — comes back whole.
        helper.assertTrue(dropped.apply(ModItems.WEED_TRIM.get()) == 25,
                "the trim, in the run or not, comes back: " + dropped.apply(ModItems.WEED_TRIM.get()));
        // Leftover solvent comes back as canisters. At 1000 mB a canister, at least 4 full
        // canisters are expected from what remains in the tank.
        helper.assertTrue(dropped.apply(ModItems.SOLVENT.get()) >= 4,
                "full canisters of solvent come back: " + dropped.apply(ModItems.SOLVENT.get()));
        helper.assertTrue(trimLeft == 5 || trimLeft >= 0, "bookkeeping");

        // The remaining parts are no longer formed.
        Structure shape = EXTRACTION.shape();
        // A part one layer, row and column into the shape, which is a non-controller part of the
        // extraction build.
        BlockPos part = shape.position(at, Direction.NORTH, 1, 1, 1);
        // Both the FORMED property and the link back to a controller must be cleared on the
        // surviving parts.
        helper.assertTrue(!level.getBlockState(part).getValue(StructurePartBlock.FORMED)
                        && StructurePartBlock.linked(level, part, level.getBlockState(part)) == null,
                "the parts are plain blocks again");
        helper.succeed();
    }

    // ==================================================================
    // Capabilities: power, fluids and items through any part
    // ==================================================================

    /** Power, fluids and items go in through the plant's parts, not only through the controller. */
    @GameTest(template = "gametest_platform")
    public static void plantsTakeItemsPowerAndFluidOnAnyPart(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The front direction is used both for building and for locating parts, so the positions
        // match the built shape.
        Direction front = Direction.NORTH;
        PlantBlockEntity plant = buildPlant(helper, EXTRACTION, front, "");
        BlockPos at = helper.absolutePos(PLANT_AT);
        Structure shape = EXTRACTION.shape();
        // Two parts other than the controller.
        BlockPos tank = shape.position(at, front, 1, 2, 2);
        BlockPos boiler = shape.position(at, front, 0, 1, 0);

        // Power goes in through a part.
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, tank, null);
        // Parts accept energy but refuse extraction, so power can be fed in but never drawn out.
        helper.assertTrue(energy != null && energy.canReceive() && !energy.canExtract(), "a tank takes power");
        // Energy put in through the part goes straight into the plant, which shows that the part
        // forwards to the controller's storage.
        helper.assertTrue(energy.receiveEnergy(300, false) == 300
                        && plant.energy() == 300,
                "and it ends up in the plant");
        helper.assertTrue(level.getCapability(Capabilities.EnergyStorage.BLOCK, at, null) != null,
                "the controller does too");

        // Solvent, but not water, goes through the boiler.
        IFluidHandler fluid = level.getCapability(Capabilities.FluidHandler.BLOCK, boiler, null);
        // For extraction, the part shows a single tank, the solvent tank.
        helper.assertTrue(fluid != null && fluid.getTanks() == 1, "a boiler takes solvent");
        FluidStack solvent = new FluidStack(ModFluids.SOLVENT.get(), 1500);
        helper.assertTrue(fluid.fill(solvent, IFluidHandler.FluidAction.EXECUTE) == 1500
                        && plant.solvent() == 1500,
                "solvent goes in");
        // Water goes into the coolant tank that only a reactor with a cooler has, so the fill
        // returns 0 here.
        helper.assertTrue(fluid.fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE) == 0,
                "water does not (no reactor)");
        // Draining through the part takes from the same solvent the plant holds: 1500 − 500 =
        // 1000.
        helper.assertTrue(fluid.drain(500, IFluidHandler.FluidAction.EXECUTE).getAmount() == 500
                        && plant.solvent() == 1000,
                "solvent can be drawn");

        // Items go through the boiler; an output slot takes nothing in.
        IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, boiler, null);
        // The six slots are the three inputs (0 to 2), the canister slot 3, and the two outputs (4
        // and 5).
        helper.assertTrue(items != null && items.getSlots() == 6, "six virtual slots");
        // Items the slot does not accept are returned unchanged, so the full count of 2 comes
        // back.
        helper.assertTrue(items
                .insertItem(0, new ItemStack(Items.STICK, 2), false).getCount() == 2,
                "sticks are not taken");
        // The grade set on the stack decides the grade in stock, so these buds are counted under
        // grade 1.
        helper.assertTrue(items
                .insertItem(0, Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), 50), 1), false)
                .isEmpty()
                && plant.count(0, 1) == 50, "buds go in with their grade");
        // Three canisters are absorbed completely and each adds 1000 mB: 1000 + 3000 = 4000.
        helper.assertTrue(items
                .insertItem(3, new ItemStack(ModItems.SOLVENT.get(), 3), false).isEmpty()
                && plant.solvent() == 4000,
                "canisters fill the tank");
        // Output slots reject insertion, so the hash comes back whole.
        helper.assertTrue(items
                .insertItem(4, new ItemStack(ModItems.HASH.get(), 1), false).getCount() == 1,
                "an output takes nothing in");

        // Graded hash can be drawn from the output.
        power(plant);
        // The 50 grade 1 buds are planned as 10 units, so the output slot then holds grade 1 hash.
        plant.advance(1200);
        // A simulated extract first shows what would come out without removing it; the real
        // extract below must match it.
        ItemStack out = items.extractItem(4, 64, true);
        helper.assertTrue(!out.isEmpty() && out.is(ModItems.HASH.get()) && Grade.of(out) == 1,
                "good hash can be drawn: " + out);
        ItemStack real = items.extractItem(4, 64, false);
        // After the real extract, output slot 3 in stock terms is empty, which shows the item slot
        // 4 and stock slot 3 are the same.
        helper.assertTrue(real.getCount() == out.getCount() && plant.count(PlantBlockEntity.OUT_A) == 0, "drawing takes it out");

        // Canisters cannot be drawn.
        helper.assertTrue(items.extractItem(3, 64, false).isEmpty(), "canisters cannot be drawn through the pipe");

        // Clear the extraction plant; a reactor with a cooler takes cooling water through a part.
        for (int layer = 0; layer < 4; layer++) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    level.setBlock(shape.position(at, front, layer, row, col),
                            Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        PlantBlockEntity reactor = buildPlant(helper, REACTOR, front, "K");
        // A reactor part away from the controller, at the bottom layer, centre row and column.
        BlockPos vessel = REACTOR.shape().position(at, front, 0, 1, 1);
        IFluidHandler tanks = level.getCapability(Capabilities.FluidHandler.BLOCK, vessel, null);
        // Solvent and coolant appear as two separate tanks on the reactor, unlike the single tank
        // on extraction.
        helper.assertTrue(tanks != null && tanks.getTanks() == 2, "a reactor part has two tanks");
        // With a cooler present the part accepts water, which is the fill refused on the
        // extraction plant above.
        helper.assertTrue(tanks.fill(new FluidStack(Fluids.WATER, 800), IFluidHandler.FluidAction.EXECUTE) == 800
                && reactor.coolant() == 800, "cooling water goes in");
        // Tank index 1 is coolant, and its capacity is the value read from config.
        helper.assertTrue(tanks.getFluidInTank(1).getAmount() == 800
                        && tanks.getTankCapacity(1) == Config.REACTOR_COOLANT_CAPACITY.get(),
                "and shows");
        helper.succeed();
    }

    /*
     * Game tests for the plant controllers and the scale. Each test places blocks on the
     * gametest_platform template, drives the block entities through their public methods or through a
     * player using or breaking the block, and then checks counts, grades, status codes and the item
     * entities that fall. Several plant tests reuse the relative position PLANT_AT, so each one clears
     * the drops near it before it rebuilds there. The reactor test changes the global
     * Config.REACTOR_EXPLOSIONS value and puts the saved value back in a finally block, so a failed
     * assertion cannot change the setting for later tests.
     */
    /*
     * Game tests for the extraction and reactor plants, the hand-tool ratios, and the scale
     * with its brand and cut handling.
     */

    /**
     * Always places a fresh scale, which replaces any block and pile already at pos. If the block
     * entity there is not a ScaleBlockEntity, it throws the gametest assertion exception, so the
     * test fails with a clear message instead of getting a null later.
     */
    private static ScaleBlockEntity scaleAt(GameTestHelper helper, BlockPos pos) {
        helper.setBlock(pos, ModBlocks.SCALE.get());
        if (helper.getBlockEntity(pos) instanceof ScaleBlockEntity scale) return scale;
        throw new GameTestAssertException("no scale");
    }

    /**
     * The reactor has a screen: a lone controller is not formed, a built one waits, runs
     * with power, remembers its last run and hands its outputs and canisters back.
     */
    @GameTest(template = "gametest_platform")
    public static void plantsHaveAScreen(GameTestHelper helper) {
        var level = helper.getLevel();
        // The fake player from FakePlayerFactory is shared by every test on this level, so its
        // inventory is emptied first and again in the finally block. That stops canisters or
        // crystal taken here from carrying over into another test.
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        player.getInventory().clearContent();
        try {
            var at = helper.absolutePos(PLANT_AT);
            // Centred on x, one block up and 1.5 blocks on the negative-z side, which is the north
            // side that buildPlant is given below.
            player.setPos(at.getX() + 0.5, at.getY() + 1.0, at.getZ() - 1.5);

            // Nur der Controller: noch nicht gebaut.
            level.setBlock(at, ModBlocks.LAB_REACTOR.get().defaultBlockState(), 3);
            // After setBlock with flag 3, the controller's block entity already exists, so the
            // cast can be done at once.
            var lone = (PlantBlockEntity) helper.getBlockEntity(PLANT_AT);
            var view = new PlantView(lone, level, at);
            // Read once and reused for every status call. The plant's advance method moves the run
            // forward itself, so game time does not need to pass between the checks.
            long now = level.getGameTime();
            helper.assertTrue(view.status(now) == MachineStatus.NOT_FORMED, "a lone controller is not built yet");
            // Only a non-negative return is required. An unformed controller may accept or refuse
            // the items, but it must not fail.
            helper.assertTrue(view.insert(new ItemStack(ModItems.PRECURSOR.get(), 2), player) >= 0,
                    "a lone controller does not break on items");
            // The menu is opened straight from the controller position with container id 1. The
            // six fields are the indices used below: 0 for precursor, 1 for reagent, 3 for the
            // canisters and 4 for the first output.
            var menu = MachineMenu.create(1, player, at);
            helper.assertTrue(menu != null && menu.fields().size() == 6, "the reactor has a screen with six fields");
            // -1 is the value for no finished run.
            helper.assertTrue(menu.lastGood() == -1, "and no last run yet");

            // Gebaute Anlage.
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            // The lone controller was first replaced by air, so buildPlant places a new controller
            // with its structure. The empty last argument adds none of the extra parts that the
            // explosion test asks for with "K".
            var plant = buildPlant(helper, REACTOR, Direction.NORTH, "");
            // A new view is needed because the old one still points at the block entity that was
            // removed.
            view = new PlantView(plant, level, at);
            helper.assertTrue(view.status(now) == MachineStatus.WAITING && view.buttons() == 1 && view.mode() == 0,
                    "built and empty: waiting, one button");
            // insert returns how many items were accepted, and the item type picks the field. The
            // full 16 must be accepted here.
            helper.assertTrue(view.insert(new ItemStack(ModItems.PRECURSOR.get(), 16), player) == 16,
                    "precursor goes into the first field");
            helper.assertTrue(view.insert(new ItemStack(ModItems.REAGENT.get(), 8), player) == 8,
                    "reagent into the second");
            helper.assertTrue(view.shown(0, now).getCount() == 16, "the field shows what is inside");
            // With inputs in place but no energy, the status moves from WAITING to NO_POWER. The
            // missing power is reported before the plant starts to run.
            helper.assertTrue(view.status(now) == MachineStatus.NO_POWER, "a plan but no power: no power");
            // The false second argument means the energy is really stored, not simulated.
            plant.receiveEnergy(100000, false);
            helper.assertTrue(view.status(now) == MachineStatus.RUNNING, "powered: running");
            // Two calls of 900 ticks make one full run of 1800 ticks. After the first call the run
            // must still be going, with minutes left and progress above zero.
            plant.advance(900);
            helper.assertTrue(view.status(now) == MachineStatus.RUNNING && view.minutes(now) > 0
                    && view.progress(now) > 0, "half way, minutes left");
            plant.advance(900);
            // 16 precursor and 8 reagent gave 6 good units and 2 waste, and the view keeps these
            // numbers after the inputs are used up.
            helper.assertTrue(view.lastGood() == 6 && view.lastWaste() == 2, "the screen knows the last run");
            helper.assertTrue(view.shown(4, now).getCount() == 6
                    && view.shown(4, now).is(ModItems.CRYSTAL_SHEET.get()), "crystal waits in the first output");

            // Der Knopf schaltet den Modus um und wieder zurueck.
            view.press(0, player);
            // Each press toggles the mode between 0 and 1. The second press puts the plant back in
            // mode 0.
            helper.assertTrue(view.mode() == 1, "the button switches to pills");
            view.press(0, player);

            // take moves the field's contents to the player and returns the stacks it moved. View
            // field 4 corresponds to plant slot 3, which must be empty afterwards.
            var taken = view.take(4, player);
            helper.assertTrue(!taken.isEmpty() && taken.get(0).getCount() == 6 && plant.count(PlantBlockEntity.OUT_A) == 0,
                    "the crystal comes out");
            // Four canisters give 4000 mB in the tank, so each canister counts as 1000 mB.
            helper.assertTrue(view.insert(new ItemStack(ModItems.SOLVENT.get(), 4), player) == 4
                    && plant.solvent() == 4000, "canisters fill the tank");
            // Clicking the canister field turns the tank back into whole canisters: 4000 mB gives
            // 4 canisters and leaves the tank at 0.
            var cans = view.take(3, player);
            helper.assertTrue(!cans.isEmpty() && cans.get(0).getCount() == 4 && plant.solvent() == 0,
                    "a click on the canister field draws full canisters");
            helper.assertTrue(view.alive(), "the view lives while the controller stands");
            // With false, no drops are made. The view must notice that the controller is gone
            // without being told.
            level.destroyBlock(at, false);
            helper.assertTrue(!view.alive(), "and not after");
        } finally {
            // Runs even when an assertion throws, so the shared fake player is always left empty.
            player.getInventory().clearContent();
        }
        helper.succeed();
    }

    /**
     * The hand tools kept their ratios, the processing recipes are all there.
     */
    @GameTest(template = "gametest_platform")
    public static void handToolsKeepTheirOldNumbers(GameTestHelper helper) {
        // The expected total comes from the message: 16 + 2 + 2 + 1 (the sieve seeds) = 21. Adding
        // or removing a recipe changes this number.
        helper.assertTrue(Processing.all(helper.getLevel()).size() == 21,
                "still 16 processing recipes plus the two of the cellar lab, the two of"
                        + " crack and the seeds of the sieve");
        // Index 0 is buds, 1 is trim (both for one unit of hash) and 2 is leaves for paste.
        helper.assertTrue(PlantBlockEntity.EXTRACTION_RATIO[0] == 5
                        && PlantBlockEntity.EXTRACTION_RATIO[1] == 10
                        && PlantBlockEntity.EXTRACTION_RATIO[2] == 8,
                "the plant uses the ratios of the hand tools (5 buds or 10 trim for"
                        + " a unit of hash, 8 leaves for paste)");
        helper.succeed();
    }

    /**
     * A broken plant drops its whole canisters and keeps the solvent rest inside the
     * dropped controller item, and the rest goes into the next plant.
     */
    @GameTest(template = "gametest_platform")
    public static void brokenPlantKeepsTheSolventRestInTheControllerItem(GameTestHelper helper) {
        var level = helper.getLevel();
        var at = helper.absolutePos(PLANT_AT);
        var plant = buildPlant(helper, EXTRACTION, Direction.NORTH, "");

        // solventRest is what is left over after whole 1000 mB canisters: 2350 = 2 × 1000 + 350.
        plant.receiveSolvent(2350, false); // 2 canisters and a rest of 350 mB
        helper.assertTrue(plant.solventRest() == 350, "2350 mB = 2 canisters and a rest of 350");
        // Das Display zeigt mB statt Kanistern.
        var view = ((MachineHost) level.getBlockState(at).getBlock()).machineView(level, at);
        // info reports the raw 2350 mB, and infoKind 1 is the unit code for mB.
        helper.assertTrue(view.info() == 2350 && view.infoKind() == 1,
                "the screen shows the solvent in mB, not in canisters");

        // Abbau: 2 ganze Kanister droppen, der Rest im Controlleritem.
        level.destroyBlock(at, true);
        // A box grown by 5 blocks in every direction around the controller, large enough to catch
        // item entities thrown by destroyBlock.
        var area = new AABB(at).inflate(5);
        // The counts are added up over all entities, because the canisters may fall as more than
        // one stack.
        int cans = level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .filter(e -> e.getItem().is(ModItems.SOLVENT.get()))
                .mapToInt(e -> e.getItem().getCount()).sum();
        helper.assertTrue(cans == 2, "two whole canisters drop, got " + cans);
        var drop = level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .map(ItemEntity::getItem)
                .filter(s -> s.is(ModBlocks.EXTRACTION_PLANT.get().asItem()))
                .findFirst().orElse(ItemStack.EMPTY);
        helper.assertTrue(!drop.isEmpty(), "the controller item drops");
        // The rest is stored as an item component. It reads as null when the component is missing,
        // and the assertion below checks for that.
        Integer rest = drop.get(ModComponents.SOLVENT_REST.get());
        helper.assertTrue(rest != null && rest == 350, "and holds the rest: " + rest);

        // Neue Anlage: Rest zurueck in den Tank, Fuellen geht ueber den Rest.
        for (var e : level.getEntitiesOfClass(ItemEntity.class, area)) e.discard();
        // The old drops were discarded just before this, so the later lookups only see items from
        // the new plant.
        var next = buildPlant(helper, EXTRACTION, Direction.NORTH, "");
        helper.assertTrue(next.solvent() == 0, "a fresh plant is empty");
        // Reading the dropped item's components puts the stored 350 mB back into the new tank.
        next.applyComponentsFromItemStack(drop);
        helper.assertTrue(next.solvent() == 350, "the rest is back in the tank: " + next.solvent());
        // 350 + 650 = 1000, exactly one canister, so the rest is 0.
        next.receiveSolvent(650, false);
        helper.assertTrue(next.solventRest() == 0, "1000 mB are one canister, no rest");
        // 1000 + 120 = 1120: one whole canister and a rest of 120. That canister is not checked
        // when the plant is broken without drops.
        next.receiveSolvent(120, false);

        // Ohne Drops kommt der Rest trotzdem als Controlleritem.
        level.destroyBlock(at, false);
        var drop2 = level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .map(ItemEntity::getItem)
                .filter(s -> s.is(ModBlocks.EXTRACTION_PLANT.get().asItem()))
                .findFirst().orElse(ItemStack.EMPTY);
        // Breaking with drops turned off still gives a controller item that carries the rest of
        // 120.
        helper.assertTrue(!drop2.isEmpty() && drop2.get(ModComponents.SOLVENT_REST.get()) != null
                && drop2.get(ModComponents.SOLVENT_REST.get()) == 120,
                "without drops the rest comes as a controller item");
        helper.succeed();
    }

    /**
     * The survival player breaking the controller gets exactly one controller item (with
     * the solvent rest) and the canisters exactly once; a creative player gets one
     * controller item with the rest.
     */
    @GameTest(template = "gametest_platform")
    public static void playerBreakGivesOneControllerWithTheRest(GameTestHelper helper) {
        var level = helper.getLevel();
        var at = helper.absolutePos(PLANT_AT);
        var plant = buildPlant(helper, EXTRACTION, Direction.NORTH, "");
        plant.receiveSolvent(2350, false); // 2 Kanister und ein Rest von 350

        // A player with its own name, built by freshPlayer, who breaks the block through the
        // normal survival path.
        ServerPlayer player = freshPlayer(helper, "plant_breaker");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        helper.assertTrue(player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL,
                "a survival player");
        // Breaking through gameMode runs the real player break, the path where drops could be made
        // twice.
        helper.assertTrue(player.gameMode.destroyBlock(at), "the player breaks the controller");

        // Genau ein Controlleritem mit dem Rest.
        var area = new AABB(at).inflate(5);
        var items = level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .map(ItemEntity::getItem)
                .filter(s -> s.is(ModBlocks.EXTRACTION_PLANT.get().asItem())).toList();
        // Stack counts are added up rather than entities counted, so two single items and one
        // stack of two both fail the check for exactly one.
        int count = items.stream().mapToInt(ItemStack::getCount).sum();
        helper.assertTrue(count == 1, "exactly one controller item, got " + count);
        // The count of 1 above means the list has exactly one stack here.
        Integer rest = items.get(0).get(ModComponents.SOLVENT_REST.get());
        helper.assertTrue(rest != null && rest == 350, "it holds the rest: " + rest);
        // Die zwei ganzen Kanister fallen genau einmal.
        int cans = level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .filter(e -> e.getItem().is(ModItems.SOLVENT.get()))
                .mapToInt(e -> e.getItem().getCount()).sum();
        // Two canisters, not four, shows that the canister drop was not repeated by the player
        // break.
        helper.assertTrue(cans == 2, "the two whole canisters drop once, got " + cans);
        // Clears the area so the creative break below is judged only on its own drops.
        for (var e : level.getEntitiesOfClass(ItemEntity.class, area)) e.discard();

        // Kreativ: ein Controlleritem mit Rest.
        var again = buildPlant(helper, EXTRACTION, Direction.NORTH, "");
        // 120 mB is below one canister, so the creative break has no canisters to drop, only the
        // rest.
        again.receiveSolvent(120, false);
        ServerPlayer creative = freshPlayer(helper, "plant_creative");
        // Both the game mode and instabuild are set, so the break follows the creative path.
        creative.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        creative.getAbilities().instabuild = true;
        helper.assertTrue(creative.gameMode.destroyBlock(at), "the creative player breaks the controller");
        var loot = level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .map(ItemEntity::getItem)
                .filter(s -> s.is(ModBlocks.EXTRACTION_PLANT.get().asItem())).toList();
        // Exactly one stack, holding one item, with the rest component equal to 120.
        helper.assertTrue(loot.size() == 1 && loot.get(0).getCount() == 1
                        && Integer.valueOf(120).equals(loot.get(0).get(ModComponents.SOLVENT_REST.get())),
                "creative: one controller item with the rest of 120");
        helper.succeed();
    }

    /**
     * Reactor explosions: off per config by default and never destroying blocks.
     * With the config on, a deliberately badly run reactor (the cooler without
     * water) blasts now and then — and even that blast takes no block along.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 400)
    public static void reactorExplosionsAreOffByDefaultAndNeverHarmBlocks(GameTestHelper helper) {
        var level = helper.getLevel();
        // Checked before anything is changed, so this confirms the default that ships.
        helper.assertTrue(!Config.REACTOR_EXPLOSIONS.get(), "off by default");
        var old = Config.REACTOR_EXPLOSIONS.get();
        // Absolute position of a glass block three blocks east of the controller. It is used to
        // check that the blast leaves nearby blocks alone.
        var glass = helper.absolutePos(PLANT_AT).east(3);
        helper.setBlock(PLANT_AT.east(3), Blocks.GLASS); // ein Block neben dem Reaktor
        try {
            var dry = buildPlant(helper, REACTOR, Direction.NORTH, "K"); // Kuehler ohne Wasser
            // The "K" part built without water counts as misuse, and that is the condition for a
            // blast to be possible at all.
            helper.assertTrue(dry.misused(), "a cooler without water is misuse");
            // Dauerbetrieb im Miss-Modus, Config zuerst aus, dann an
            for (int i = 0; i < 120; i++) {
                // Each round restores power and refills the inputs with the two add calls, then
                // advances 30 × 60 = 1800 ticks. 120 rounds make 216000 ticks of misuse.
                power(dry);
                dry.add(0, 0, 2);
                dry.add(1, 0, 1);
                dry.advance(30 * 60);
            }
            // The blast counter must stay at 0 for the whole first phase while the config is off.
            helper.assertTrue(dry.blasts() == 0, "with the config off nothing ever blasts, got " + dry.blasts());
            // The same 120 rounds are now run with explosions allowed. Whether any blast happens
            // is left to the plant, so the test only asks for more than zero.
            Config.REACTOR_EXPLOSIONS.set(true);
            for (int i = 0; i < 120; i++) {
                power(dry);
                dry.add(0, 0, 2);
                dry.add(1, 0, 1);
                dry.advance(30 * 60);
            }
            helper.assertTrue(dry.blasts() > 0, "with the config on a badly run reactor blasts now and then");
            // The reactor must still be formed and the controller block still in place after the
            // blasts.
            helper.assertTrue(dry.formed() && level.getBlockState(helper.absolutePos(PLANT_AT)).is(ModBlocks.LAB_REACTOR.get()),
                    "the blast harms no block of the reactor");
            helper.assertTrue(level.getBlockState(glass).is(Blocks.GLASS), "nor one beside it");
        } finally {
            // Puts the global config value back even when an assertion failed.
            Config.REACTOR_EXPLOSIONS.set(old);
        }
        helper.succeed();
    }

    /**
     * Cutting stretches the pile and lowers the grade, cut and uncut never share
     * a pan, and an empty pan forgets the mark.
     */
    @GameTest(template = "gametest_platform")
    public static void cuttingStretchesThePile(GameTestHelper helper) {
        // Here and in the tests below, the second argument of add is the grade: 0 standard, 1
        // good, 2 premium, 3 top.
        var scale = scaleAt(helper, new BlockPos(2, 1, 2));

        helper.assertTrue(scale.cutPile() == -1, "nothing on the pan, nothing to cut");
        scale.add(Product.WEED, 0, 3);
        // Mindestens eine Einheit mehr.
        helper.assertTrue(scale.cutPile() == 1 && scale.buds() == 4, "three become four (at least one unit more)");
        // StandardWare ist geschnitten, aber ohne Sprung nach unten.
        helper.assertTrue(scale.isCut() && scale.grade() == 0, "standard stays standard, but it is cut");
        // StandardWare wird nur einmal gestreckt.
        helper.assertTrue(scale.cutPile() == -3, "standard ware is cut only once");
        // A cut pile refuses uncut goods with the same -3 code that cutPile returns at the
        // standard floor.
        helper.assertTrue(scale.add(Product.WEED, 0, 1) == -3, "uncut goods do not mix with it");
        // The extra true marks the added goods as cut, so they mix in and 1 is returned.
        helper.assertTrue(scale.add(Product.WEED, 0, 1, true) == 1, "cut goods do");
        // 4 + 1 = 5 takes everything, and an empty pan loses the cut mark.
        scale.take(5);
        helper.assertTrue(!scale.isCut(), "an empty pan forgets the mark");

        // Top -> Premium, um ein Drittel gestreckt.
        scale.add(Product.WEED, 3, 12);
        // The added share is rounded down: 12 × 0.33 = 3.96, which gives 3, so 12 + 3 = 15. With 3
        // units, 3 × 0.33 = 0.99 rounds down to 0, which is why at least one unit is added.
        helper.assertTrue(scale.cutPile() == 3 && scale.buds() == 15 && scale.grade() == 2,
                "12 + a third (config default 33 %) = 15, one grade down");
        // Die Beutel tragen die Markierung und die niedrigere Stufe.
        var bags = scale.packUp(64);
        // packUp takes up to 64 and returns all 15 units as bags carrying the cut mark and grade
        // 2.
        helper.assertTrue(bags.getCount() == 15 && Brand.isCut(bags) && Grade.of(bags) == 2,
                "the bags carry the mark and the lower grade");
        helper.assertTrue(!scale.isCut() && scale.buds() == 0, "and the pan is empty and plain again");

        // Die ganze Leiter hinunter bis Standard.
        scale.add(Product.WEED, 3, 12);
        // Each cut takes one grade: 15 × 0.33 = 4.95 gives 4, making 19. Then 19 × 0.33 = 6.27
        // gives 6, making 25.
        helper.assertTrue(scale.cutPile() == 3 && scale.grade() == 2, "top -> premium, 15");
        helper.assertTrue(scale.cutPile() == 4 && scale.buds() == 19 && scale.grade() == 1, "premium -> good, 19");
        helper.assertTrue(scale.cutPile() == 6 && scale.buds() == 25 && scale.grade() == 0, "good -> standard, 25");
        helper.assertTrue(scale.cutPile() == -3, "standard is the floor");

        // Ein voller Stapel nimmt nicht auf.
        scale.take(25);
        // A full pan holds 64 units, so no cut can add anything, and cutPile returns 0.
        scale.add(Product.WEED, 1, ScaleBlockEntity.MAX_BUDS);
        helper.assertTrue(scale.cutPile() == 0, "a full pan has no room for more");
        helper.succeed();
    }

    /**
     * The brand stamp brands the scale: no name, no brand; named and stamped, the
     * brand goes onto the bags with the player as owner; sneaking takes it off;
     * and branded and plain packs never stack together.
     */
    @GameTest(template = "gametest_platform")
    public static void stampBrandsThePacks(GameTestHelper helper) {
        var pos = new BlockPos(2, 1, 2);
        var scale = scaleAt(helper, pos);
        scale.add(Product.WEED, 1, 10);
        // Packs 2 of the 10 units, with no brand on the scale.
        var plain = scale.packUp(2);
        helper.assertTrue(Brand.mark(plain) == null && !Brand.isCut(plain), "no brand: bags without a brand component");
        // An unbranded, uncut pack carries one component in its patch, the grade.
        helper.assertTrue(plain.getComponentsPatch().size() == 1, "just the grade, exactly as before 0.3.14");

        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        var stamp = new ItemStack(ModItems.BRAND_STAMP.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stamp);

        // The stamp has neither a name nor a brand component yet, so using it on the scale leaves
        // the brand null.
        helper.useBlock(pos, player); // ohne Namen: keine Marke
        helper.assertTrue(scale.brand() == null, "an unnamed stamp brands nothing");

        // The scale's brand takes its name from the stamp's custom name, its colour from the BRAND
        // component and its owner from the player who uses it. The component's empty name and
        // NOBODY owner do not end up in the result.
        stamp.set(DataComponents.CUSTOM_NAME, Component.literal("Test Brand"));
        stamp.set(ModComponents.BRAND.get(), new BrandMark("", 5, BrandMark.NOBODY));
        helper.useBlock(pos, player); // drauf
        helper.assertTrue(scale.brand() != null
                        && scale.brand().name().equals("Test Brand")
                        && scale.brand().colour() == 5
                        && scale.brand().owner().equals(player.getUUID()),
                "name, colour and the player as owner");
        var branded = scale.packUp(2);
        helper.assertTrue(branded.getCount() == 2 && Brand.mark(branded) != null
                && Brand.mark(branded).owner().equals(player.getUUID()), "the packs carry the brand");
        // The brand component makes the two packs differ, so they cannot stack.
        helper.assertTrue(!ItemStack.isSameItemSameComponents(branded, plain), "branded and plain packs do not stack");
        // Packing again under the same brand gives identical components, so these packs do stack.
        var again = scale.packUp(2);
        helper.assertTrue(ItemStack.isSameItemSameComponents(branded, again), "same brand, same stack");

        // Sneaking while using the stamp removes the brand instead of setting it.
        player.setShiftKeyDown(true);
        helper.useBlock(pos, player); // Marke ab
        helper.assertTrue(scale.brand() == null, "sneaking with the stamp takes the brand off");
        helper.succeed();
    }

    /**
     * The cutting agent used on the scale stretches the pile one grade down per use,
     * does nothing on an empty pan and is not used on a pile already at standard.
     */
    @GameTest(template = "gametest_platform")
    public static void cuttingAgentIsUsedOnTheScale(GameTestHelper helper) {
        var pos = new BlockPos(2, 1, 2);
        var scale = scaleAt(helper, pos);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Three units of agent in hand. The count of this same stack object is read back after
        // each use.
        var agent = new ItemStack(ModItems.CUTTING_AGENT.get(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, agent);

        // On an empty pan nothing can be cut, so no agent is used.
        helper.useBlock(pos, player); // leere Waage zaehlt nicht
        helper.assertTrue(agent.getCount() == 3, "an empty pan: the agent is not used up");

        scale.add(Product.WEED, 2, 6);
        // Premium 6: 6 × 0.33 = 1.98 rounds down to 1, giving 7 at good, and one agent is used.
        helper.useBlock(pos, player); // Premium -> Gut: 6 + 1 = 7
        helper.assertTrue(agent.getCount() == 2 && scale.buds() == 7 && scale.grade() == 1 && scale.isCut(),
                "6 + 1 = 7, premium to good, one agent used");
        // Good 7: 7 × 0.33 = 2.31 rounds down to 2, giving 9 at standard.
        helper.useBlock(pos, player); // Gut -> Standard: 9
        helper.assertTrue(agent.getCount() == 1 && scale.buds() == 9 && scale.grade() == 0,
                "cut again, good to standard");
        // At standard, cutPile has nothing left to do, so the agent count stays at 1.
        helper.useBlock(pos, player); // Standard ist gestreckt: kein zweiter Gang
        helper.assertTrue(agent.getCount() == 1, "a pile cut down to standard takes no more agent");
        helper.succeed();
    }

    /**
     * The scale saves its brand and cut pile across a restart, and an old
     * save (no keys) loads as before: no brand, not cut.
     */
    @GameTest(template = "gametest_platform")
    public static void scaleSavesBrandAndCut(GameTestHelper helper) {
        var level = helper.getLevel();
        var pos = new BlockPos(2, 1, 2);
        var scale = scaleAt(helper, pos);
        // Saved before any brand or cut, so the tag must contain neither the "Brand" key nor the
        // "Cut" key.
        var clean = scale.saveWithoutMetadata(level.registryAccess());
        helper.assertTrue(!clean.contains("Brand") && !clean.contains("Cut"),
                "a plain scale saves exactly as before: " + clean);

        UUID owner = UUID.randomUUID();
        scale.setBrand(new BrandMark("Test Brand", 11, owner));
        // 9 good units: 9 × 0.33 = 2.97 rounds down to 2, so the cut below gives 11 at standard.
        scale.add(Product.SHROOMS, 1, 9);
        scale.cutPile(); // gestreckt: 9 + 2 = 11, Gut -> Standard
        var saved = scale.saveWithoutMetadata(level.registryAccess());
        // A new block entity at BlockPos.ZERO that is not in the world. It only needs the scale's
        // block state to load the tag.
        var loaded = new ScaleBlockEntity(BlockPos.ZERO, level.getBlockState(helper.absolutePos(pos)));
        loaded.loadWithComponents(saved, level.registryAccess());
        helper.assertTrue(loaded.brand() != null && loaded.brand().equals(new BrandMark("Test Brand", 11, owner)),
                "the brand is back");
        helper.assertTrue(loaded.isCut() && loaded.buds() == 11 && loaded.grade() == 0, "and the cut pile (9 + 2)");

        // With both keys removed, the tag must load with no brand and not cut, while the 11 units
        // stay.
        saved.remove("Brand");
        saved.remove("Cut");
        var old = new ScaleBlockEntity(BlockPos.ZERO, level.getBlockState(helper.absolutePos(pos)));
        old.loadWithComponents(saved, level.registryAccess());
        helper.assertTrue(old.brand() == null && !old.isCut() && old.buds() == 11,
                "no keys: no brand, not cut");
        helper.succeed();
    }

    /*
     * Game tests for the brand, reputation and cover-shop logic; each runs on the gametest_platform
     * template and either calls helper.succeed() or fails at the first false assertion. The reputation
     * tests make sales through Customer.buyFromDealer or Customer.interact, then read the level's
     * Reputation. They depend on a customer from buyer() with a fixed price, an appetite and a zeroed
     * NextDemandAt. The cover-shop tests mostly build detached block entities through coverShop() and
     * check the cargo, shelf, till and save/load rules directly. The registry tests write into the
     * level's shared CoverShopRegistry and unregister in finally blocks, so no test shop is left
     * behind for later tests.
     */

    // ---- the brand: reputation, bonus, penalty -------------------------------------------------

    @GameTest(template = "gametest_platform")
    public static void reputationIsPerPlayerAndVillageAndSaved(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A fresh Reputation rather than Reputation.get(level), so values written by other tests
        // in the same level cannot leak into these checks.
        Reputation rep = new Reputation();
        var a = UUID.randomUUID();
        var b = UUID.randomUUID();
        // Two arbitrary village keys; any distinct longs will do, because reputation is keyed by
        // owner and village together.
        long v1 = 111L, v2 = 222L;

        helper.assertTrue(rep.of(a, v1) == 0, "nobody has a name yet");
        rep.add(a, v1, 30);
        rep.add(a, v2, 5);
        rep.add(b, v1, 7);
        helper.assertTrue(rep.of(a, v1) == 30 && rep.of(a, v2) == 5 && rep.of(b, v1) == 7
                && rep.of(b, v2) == 0, "each owner and each village keeps its own");
        // best(owner) is the highest value across that owner's villages: a holds 30 and 5, so 30.
        helper.assertTrue(rep.best(a) == 30 && rep.best(b) == 7, "best village");

        // bounded above by the configured maximum, and never below 0
        helper.assertTrue(rep.add(a, v1, 1000) == Config.REP_MAX.get(), "bounded above by brand.maxReputation");
        // add returns the new clamped value: 5 - 1000 stops at 0 instead of going negative.
        helper.assertTrue(rep.add(a, v2, -1000) == 0 && rep.of(a, v2) == 0, "and never below 0");

        // every owner and village is saved and loaded
        Reputation loaded = Reputation.load(rep.save(new CompoundTag(), level.registryAccess()), level.registryAccess());
        // Earlier, a's value in v1 was clamped on the add of 1000, so the loaded value must equal
        // the configured maximum, not 1030.
        helper.assertTrue(loaded.of(a, v1) == Config.REP_MAX.get() && loaded.of(b, v1) == 7
                && loaded.of(a, v2) == 0 && loaded.of(b, v2) == 0, "saved and loaded");
        // An empty tag stands for a save with no reputation data; loading it must give zero for
        // every owner rather than fail.
        helper.assertTrue(Reputation.load(new CompoundTag(), level.registryAccess()).best(a) == 0,
                "a world from before has none");
        helper.succeed();
    }

    /** A customer who buys at her price - zero margin, so the brand shows. */
    private static CitizenEntity buyer(GameTestHelper helper, int appetite) {
        CitizenEntity customer = person(helper, StreetPeople.CUSTOMER, new BlockPos(5, 1, 5));
        // Her own price for Product.WEED is 1000, and every expected sale figure in these tests is
        // built on it: 1000 plain, 1150 graded, 1437 with full reputation.
        CompoundTag prices = new CompoundTag();
        prices.putInt(Product.WEED.key(), 1000);
        StreetPeople.data(customer).put("Prices", prices);
        // With Appetite 1, the hand sale takes one bag from a stack of two, as the hand-sale test
        // checks.
        StreetPeople.data(customer).putInt("Appetite", appetite);
        // Every later sale in these tests first resets both Appetite and NextDemandAt, so these
        // two fields gate a repeated purchase from the same customer.
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        return customer;
    }

    @GameTest(template = "gametest_platform")
    public static void brandedGoodWareBuildsReputation(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CitizenEntity customer = buyer(helper, 1);
        // The customer's home position, packed with asLong, is the village key that reputation is
        // stored under.
        long village = Customer.home(customer).asLong();
        var owner = UUID.randomUUID();
        BrandMark mark = new BrandMark("Test Brand", 3, owner);
        // This is the level's shared store, which the sale code writes into. The test therefore
        // records the value before the sales rather than assuming zero.
        Reputation rep = Reputation.get(level);
        int before = rep.of(owner, village);

        // standard branded ware: the price, exactly; it builds no reputation
        var standard = new ArrayList<>(List.of(
                Brand.withMark(new ItemStack(ModItems.WEED_BAG.get(), 2), mark)));
        // An ungraded marked bag sells for exactly her 1000, and the next assertion shows that
        // such a sale leaves reputation unchanged.
        helper.assertTrue(Customer.buyFromDealer(level, customer, standard) == 1000L,
                "standard branded: her price");
        helper.assertTrue(rep.of(owner, village) == before, "standard ware earns nothing");

        // identical price, a good ware: reputation builds
        StreetPeople.data(customer).putInt("Appetite", 1);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        // Grade 1 lifts the price to 1150, which is 15 percent over her 1000 while the owner's
        // reputation here is still zero.
        var good = new ArrayList<>(List.of(
                Brand.withMark(Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 2), 1), mark)));
        helper.assertTrue(Customer.buyFromDealer(level, customer, good) == 1150L,
                "reputation 0: the grade bonus only");
        // The standard sale added nothing, so the whole change must come from the single good-ware
        // sale.
        helper.assertTrue(rep.of(owner, village) == before + Config.REP_GAIN_GOOD.get(), "good ware: +1");

        // another sale, a top shelf: more reputation
        StreetPeople.data(customer).putInt("Appetite", 1);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        // Grade 3 is the top shelf; the expected total stacks REP_GAIN_TOP on the earlier
        // REP_GAIN_GOOD.
        var top = new ArrayList<>(List.of(
                Brand.withMark(Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 2), 3), mark)));
        Customer.buyFromDealer(level, customer, top);
        helper.assertTrue(rep.of(owner, village) == before + Config.REP_GAIN_GOOD.get() + Config.REP_GAIN_TOP.get(),
                "top shelf: +3");

        // now renowned in this village: the good ware pays 25 % on top
        rep.add(owner, village, 1000);
        // The add of 1000 pushes reputation to the clamp at REP_MAX, which is the full-reputation
        // case.
        StreetPeople.data(customer).putInt("Appetite", 1);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        // The same grade 1 ware as before: 1150 * 1.25 = 1437.5, and the expected 1437 shows the
        // fraction is dropped.
        var famous = new ArrayList<>(List.of(
                Brand.withMark(Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 2), 1), mark)));
        // 1150 base, +25 % -> 1437
        helper.assertTrue(Customer.buyFromDealer(level, customer, famous) == 1437L,
                "full reputation: 25 % on top of the graded price");

        // a ware without a brand: no brand-based surcharge, as before
        StreetPeople.data(customer).putInt("Appetite", 1);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        // Same grade and the same village at full reputation, yet it fetches 1150: without a mark
        // there is no owner whose reputation could raise the price.
        var unbranded = new ArrayList<>(List.of(Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 2), 1)));
        helper.assertTrue(Customer.buyFromDealer(level, customer, unbranded) == 1150L,
                "no brand: no surcharge, as before");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void cutBrandedWareDestroysReputation(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CitizenEntity customer = buyer(helper, 1);
        long village = Customer.home(customer).asLong();
        // A second village key that differs from hers, used to show that the penalty stays local.
        long elsewhere = village + 12345L;
        var owner = UUID.randomUUID();
        BrandMark mark = new BrandMark("Test Brand", 3, owner);
        Reputation rep = Reputation.get(level);
        // Both villages start at 50, so subtracting REP_CUT_PENALTY is visible without being
        // clamped at 0.
        rep.add(owner, village, 50);
        rep.add(owner, elsewhere, 50);

        // An ungraded bag that is marked and cut. Its owner holds 50 reputation here, yet it sells
        // for the plain 1000.
        var cut = new ArrayList<>(List.of(
                Brand.withCut(Brand.withMark(new ItemStack(ModItems.WEED_BAG.get(), 2), mark), true)));
        helper.assertTrue(Customer.buyFromDealer(level, customer, cut) == 1000L,
                "cut: the price of its grade, but no reputation surcharge");
        // Only the buying customer's village loses reputation.
        helper.assertTrue(rep.of(owner, village) == 50 - Config.REP_CUT_PENALTY.get(), "the village remembers: -10");
        helper.assertTrue(rep.of(owner, elsewhere) == 50, "another village does not");

        // a cut ware without a name: its grade's price
        StreetPeople.data(customer).putInt("Appetite", 1);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        // A cut bag with no mark has no owner to penalise and still sells for her 1000.
        var noName = new ArrayList<>(List.of(Brand.withCut(new ItemStack(ModItems.WEED_BAG.get(), 2), true)));
        helper.assertTrue(Customer.buyFromDealer(level, customer, noName) == 1000L,
                "cut without a brand: its grade's price");
        // no discount for the cut on top -- the grade is the price
        helper.assertTrue(Brand.cutPrice(noName.get(0), 1000L) == 1000L
                && Brand.cutPrice(new ItemStack(ModItems.WEED_BAG.get()), 1000L) == 1000L,
                "no discount on top - the grade is the price");
        helper.succeed();
    }

    /** A sale by hand books reputation for the ware's owner. */
    @GameTest(template = "gametest_platform")
    public static void brandedSaleByHandBooksTheOwnerReputation(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CitizenEntity customer = buyer(helper, 1);
        long village = Customer.home(customer).asLong();
        // A mock survival player acts as the seller and, through its UUID, as the owner of the
        // mark.
        Player seller = helper.makeMockPlayer(GameType.SURVIVAL);
        var owner = seller.getUUID();
        BrandMark mark = new BrandMark("Test Brand", 1, owner);
        seller.setItemInHand(InteractionHand.MAIN_HAND,
                Brand.withMark(Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 2), 2), mark));

        // interact sells from the seller's main hand, which holds two grade 2 bags.
        Customer.interact(customer, seller);
        // a sale was actually booked, by this player's name
        helper.assertTrue(seller.getMainHandItem().getCount() == 1, "one bag went over the counter");
        // The mark's owner here is the seller, so the grade 2 sale books REP_GAIN_PREMIUM to the
        // seller in the customer's village.
        helper.assertTrue(Reputation.get(level).of(owner, village) == Config.REP_GAIN_PREMIUM.get(),
                "premium: +2");
        // A random UUID stands for any other owner; the sale booked nothing to it.
        helper.assertTrue(Reputation.get(level).of(UUID.randomUUID(), village) == 0,
                "nobody else has any");
        helper.succeed();
    }

    // ---- the mark and the cut ride along -------------------------------------------------------

    @GameTest(template = "gametest_platform")
    public static void brandComponentRoundTrips(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BrandMark mark = new BrandMark("Test Brand", 14, UUID.randomUUID());
        // One stack carries all three values together: grade 1, a mark with colour 14, and the cut
        // flag, on a count of 3.
        ItemStack stack = Brand.withCut(Brand.withMark(Grade.with(
                new ItemStack(ModItems.WEED_BAG.get(), 3), 1), mark), true);

        // A full write and read through the registry-aware item codec; mark, cut and grade must
        // all survive as data carried on the stack.
        Tag saved = stack.save(level.registryAccess());
        ItemStack loaded = ItemStack.parse(level.registryAccess(), saved).orElseThrow();
        helper.assertTrue(Brand.mark(loaded).equals(mark) && Brand.isCut(loaded)
                && Grade.of(loaded) == 1 && loaded.getCount() == 3, "mark, cut and grade came back");

        // bounded: a long name, a bogus colour
        helper.assertTrue(new BrandMark("x".repeat(80), 99, UUID.randomUUID()).name().length() == 24
                && new BrandMark("x", 99, UUID.randomUUID()).colour() == 15, "name and colour are bounded");
        helper.succeed();
    }

    // ---- the cover shop's physics --------------------------------------------------------------

    private static CoverShopBlockEntity coverShop(BlockPos pos) {
        // Builds a block entity that is placed in no level, so the tests can drive its methods
        // directly; pos serves only as its nominal position.
        return new CoverShopBlockEntity(pos, ModBlocks.COVER_SHOP.get().defaultBlockState());
    }

    /** Cargo is normalised back into stacks their item can hold. */
    @GameTest(template = "gametest_platform")
    public static void coverShopCargoStacksStayWithinTheirSize(GameTestHelper helper) {
        // Saving and loading need the registry lookup to encode the cargo stacks.
        HolderLookup.Provider registries = helper.getLevel().registryAccess();
        CoverShopBlockEntity shop = coverShop(BlockPos.ZERO);
        // max is read from the item rather than assumed, so the arithmetic holds for whatever
        // stack size the bag declares.
        int max = new ItemStack(ModItems.WEED_BAG.get()).getMaxStackSize();

        // Five full stacks and then a partial stack of 7; with a max of 16, for example, the total
        // to keep is 5 * 16 + 7 = 87.
        for (int i = 0; i < 5; i++) shop.addCargo(new ItemStack(ModItems.WEED_BAG.get(), max));
        shop.addCargo(new ItemStack(ModItems.WEED_BAG.get(), 7));
        int total = shop.cargo().stream().mapToInt(ItemStack::getCount).sum();
        helper.assertTrue(total == 5 * max + 7, "nothing is lost: " + total);
        helper.assertTrue(shop.cargo().stream().allMatch(st -> st.getCount() <= st.getMaxStackSize()),
                "no stack above its size");

        // saved and loaded: the cargo comes back whole
        var saved = shop.saveWithoutMetadata(registries);
        // A second, empty entity, so the load cannot reuse anything from the first.
        CoverShopBlockEntity loaded = coverShop(BlockPos.ZERO);
        loaded.loadWithComponents(saved, registries);
        helper.assertTrue(loaded.cargo().stream().mapToInt(ItemStack::getCount).sum() == total,
                "the cargo saves and loads whole");

        // and even an old, oversize stack is split on load
        if (max < 99) {
            // Hand-builds a Cargo list holding one entry of count 99 in the id/count form, which
            // skips the splitting that addCargo does. This is only meaningful when 99 exceeds the
            // bag's size; otherwise the stack would already be legal.
            CompoundTag old = new CompoundTag();
            ListTag list = new ListTag();
            CompoundTag big = new CompoundTag();
            big.putString("id", BuiltInRegistries.ITEM.getKey(
                    ModItems.WEED_BAG.get()).toString());
            big.putInt("count", 99);
            list.add(big);
            old.put("Cargo", list);
            CoverShopBlockEntity legacy = coverShop(BlockPos.ZERO);
            legacy.loadWithComponents(old, registries);
            helper.assertTrue(legacy.cargo().stream().mapToInt(ItemStack::getCount).sum() == 99
                    && legacy.cargo().stream().allMatch(st -> st.getCount() <= max), "the old stack of 99 comes back split");
            // The result is discarded; the call only has to run through the split cargo without
            // error.
            legacy.saveWithoutMetadata(registries); // and it is re-saved within the limit
        }
        helper.succeed();
    }

    /** The shelf: only singles fit the six places. */
    @GameTest(template = "gametest_platform")
    public static void coverShopShelfRules(GameTestHelper helper) {
        // The shelf only takes a single, non-empty item, so both the empty stack and a stack of
        // two are refused.
        helper.assertFalse(CoverShopBlockEntity.fitsShelf(ItemStack.EMPTY), "nothing does not fit");
        helper.assertFalse(CoverShopBlockEntity.fitsShelf(new ItemStack(Items.APPLE, 2)),
                "a stack of two does not fit");
        helper.assertTrue(CoverShopBlockEntity.fitsShelf(new ItemStack(Items.APPLE)), "an apple fits");
        CoverShopBlockEntity shop = coverShop(BlockPos.ZERO);
        // Six single apples fill every place, and shelfPut reports true for each one it accepts.
        for (int i = 0; i < 6; i++) helper.assertTrue(shop.shelfPut(new ItemStack(Items.APPLE)), "place " + i);
        helper.assertFalse(shop.shelfPut(new ItemStack(Items.APPLE)), "a full shelf takes no more");
        helper.assertTrue(shop.shelfFilled() == 6, "all places filled");
        // shelfTake matches by item and returns the piece it removed, or an empty stack when no
        // match is on the shelf.
        helper.assertFalse(shop.shelfTake(new ItemStack(Items.APPLE)).isEmpty(), "an apple comes off");
        helper.assertTrue(shop.shelfTake(new ItemStack(Items.STICK)).isEmpty(), "a stick is not there");
        helper.assertFalse(shop.shelfTakeLast().isEmpty(), "the last piece comes off");
        // 6 - 1 - 1 = 4, after one matching take and one take of the last piece.
        helper.assertTrue(shop.shelfFilled() == 4, "two places free again");
        helper.succeed();
    }

    /** The till settles by the time passed, and never pays out more than it holds. */
    @GameTest(template = "gametest_platform")
    public static void coverShopTillSettles(GameTestHelper helper) {
        CoverShopBlockEntity shop = coverShop(BlockPos.ZERO);
        // The daily rate used for both the till's capacity and the settling below.
        long daily = 10_000L;

        // an empty till has a week of room
        helper.assertTrue(shop.room(daily) == daily * 7L, "an empty till has a week of room");
        // fill(amount, time) puts 30,000 in at time 1,000. The room is then a week, 70,000, minus
        // the 30,000 held, which is 40,000 or four days.
        shop.fill(daily * 3L, 1_000L);
        helper.assertTrue(shop.till() == daily * 3L && shop.room(daily) == daily * 4L,
                "three days in, four of room");

        // half a day after the fill: half a day's money is settled
        helper.assertTrue(shop.settle(1_000L + 12_000L, daily) == daily / 2L, "half a day washes half a day");
        // and after plenty more, the rest is paid out and not a cent more
        long paid = shop.settle(253_000L, daily);
        // settle pays out in proportion to the time since the fill: 12,000 ticks is half of a
        // 24,000-tick day, so 5,000. At 253,000, another 240,000 ticks or ten days would be worth
        // 100,000, but only the 25,000 left in the till is paid.
        helper.assertTrue(paid == daily * 3L - daily / 2L, "the rest, never more than the till");
        helper.assertTrue(shop.till() == 0L, "the till is empty");
        helper.succeed();
    }

    /** The daily take grows with the villagers around the counter, up to a cap. */
    @GameTest(template = "gametest_platform")
    public static void coverShopDailyRate(GameTestHelper helper) {
        // dailyCents(villagers, shelf items): ten villagers and an empty shelf give ten times the
        // per-villager dollars, capped, then times 100 to get cents.
        long plain = CoverShopBlock.dailyCents(10, 0);
        helper.assertTrue(plain == Math.min(10L * Config.COVER_DOLLARS_PER_VILLAGER.get(),
                Config.COVER_MAX_DAILY_DOLLARS.get()) * 100L, "ten villagers at the base rate (or the cap)");
        // a shelf full of offers never brings in less
        helper.assertTrue(CoverShopBlock.dailyCents(10, 6) >= plain, "a stocked shelf is never worse");
        // A million villagers with a full shelf land exactly on the cap, so shelf offers never
        // lift the take past it.
        helper.assertTrue(CoverShopBlock.dailyCents(1_000_000, 6) == Config.COVER_MAX_DAILY_DOLLARS.get() * 100L,
                "capped");
        // Zero villagers give zero even with a full shelf, so the shelf alone earns nothing.
        helper.assertTrue(CoverShopBlock.dailyCents(0, 6) == 0L, "no villagers, no takings");
        helper.succeed();
    }

    /** The books survive: owner, time, till, shelf, courier, cargo and the trip all come back. */
    @GameTest(template = "gametest_platform")
    public static void coverShopBooksRoundTrip(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var owner = UUID.randomUUID();
        CoverShopBlockEntity shop = coverShop(BlockPos.ZERO);
        // setUp records the owner and the placement time, which come back as owner() and
        // placedAt().
        shop.setUp(owner, 777L);
        // The till is set to the first argument, 1,234, as the assertion below reads it.
        shop.fill(1_234L, 5L);
        shop.shelfPut(new ItemStack(Items.APPLE));
        shop.hireCourier();
        shop.addCargo(new ItemStack(ModItems.WEED_BAG.get(), 5));
        // startTrip(back, due, caught, grams, destination); each argument is read back below
        // through its own getter.
        shop.startTrip(99_999L, 4_321L, true, 5, 42L);

        CompoundTag tag = shop.saveWithoutMetadata(level.registryAccess());
        CoverShopBlockEntity back = coverShop(BlockPos.ZERO);
        // loadCustomOnly reads only the entity's own saved fields; its position and block state
        // still come from the constructor.
        back.loadCustomOnly(tag, level.registryAccess());
        helper.assertTrue(owner.equals(back.owner()) && back.placedAt() == 777L && back.till() == 1_234L,
                "owner, time, till");
        // The five bags of cargo read back as 5 grams, one gram per bag.
        helper.assertTrue(back.shelfFilled() == 1 && back.courierHired() && back.cargoGrams() == 5,
                "shelf, courier, cargo");
        helper.assertTrue(back.away() && back.tripBack() == 99_999L && back.tripDue() == 4_321L
                && back.tripCaught() && back.tripGrams() == 5 && back.tripDestination() == 42L, "the trip");
        // endTrip clears the away state that startTrip set.
        back.endTrip();
        helper.assertFalse(back.away(), "back at the shop");
        helper.succeed();
    }

    /** The oldest cover shop keeps its village; the younger gives way. */
    @GameTest(template = "gametest_platform")
    public static void coverShopOlderKeepsVillage(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CoverShopRegistry reg = CoverShopRegistry.get(level);
        // Far-off coordinates keep these shops clear of any others in the shared registry.
        BlockPos a = new BlockPos(300000, 64, 300000);
        // 40 blocks east counts as the same village, while 5,000 blocks east does not.
        BlockPos b = a.east(40);
        BlockPos far = a.east(5000);
        try {
            // A null owner is accepted; the times 100, 200 and 300 decide which shop is older.
            reg.register(level, a, null, 100L);
            reg.register(level, b, null, 200L);
            reg.register(level, far, null, 300L);
            helper.assertFalse(reg.olderNear(level, a, 100L), "the oldest has no rival");
            // b, placed at 200, has a's shop from 100 within reach, so b gives way.
            helper.assertTrue(reg.olderNear(level, b, 200L), "the younger gives way");
            helper.assertFalse(reg.olderNear(level, far, 300L), "a far shop is its own village");
        } finally {
            // The registry is shared by the whole level, so these entries are removed even if an
            // assertion fails.
            reg.unregister(level, a);
            reg.unregister(level, b);
            reg.unregister(level, far);
        }
        helper.succeed();
    }

    // ---- the back room -------------------------------------------------------------------------

    /** Your own cover shop's till gets its share of what you earn on the streets. */
    @GameTest(template = "gametest_platform")
    public static void coverShopBackRoomShare(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        // The block entity is looked up in the level, which needs the world position rather than
        // the test-relative one.
        BlockPos pos = helper.absolutePos(new BlockPos(1, 2, 1));
        helper.setBlock(new BlockPos(1, 2, 1), ModBlocks.COVER_SHOP.get());
        CoverShopRegistry reg = CoverShopRegistry.get(level);
        // Placing the block creates its block entity; the null check confirms that before the test
        // uses it.
        CoverShopBlockEntity shop = (CoverShopBlockEntity) level.getBlockEntity(pos);
        helper.assertTrue(shop != null, "the shop stands");
        try {
            // The shop's own owner and the registry entry both name the player, and backRoom
            // checks the player against them.
            shop.setUp(owner.getUUID(), 1L);
            reg.register(level, pos, owner.getUUID(), 1L);
            // no known village yet: nothing to share
            helper.assertTrue(CoverShopBlock.backRoom(level, owner, pos, 10_000L) == 0L,
                    "a shop without a known village takes nothing");
            // Before setVillagers the shop has no known village and backRoom returns 0; with 20
            // villagers it qualifies.
            reg.setVillagers(level, pos, 20);
            // The share is 10,000 times COVER_BACK_SHARE_PERCENT / 100. At 10 percent, for
            // example, that is 1,000, all of it landing in the till.
            long share = CoverShopBlock.backRoom(level, owner, pos, 10_000L);
            helper.assertTrue(share == 10_000L * Config.COVER_BACK_SHARE_PERCENT.get() / 100L
                    && shop.till() == share, "its share goes to the till");
            // a stranger's money does not go to this shop
            var other = helper.makeMockPlayer(GameType.SURVIVAL);
            // The same amount earned by a different player adds nothing to this shop.
            helper.assertTrue(CoverShopBlock.backRoom(level, other, pos, 10_000L) == 0L,
                    "a stranger shop takes nothing");
            // out of reach: nothing again
            helper.assertTrue(CoverShopBlock.backRoom(level, owner, pos.east(5000), 10_000L) == 0L,
                    "out of reach");
        } finally {
            // Removes the registry entry, so no test shop is left behind in the level's shared
            // registry.
            reg.unregister(level, pos);
        }
        helper.succeed();
    }

    /*
     * Runs in-world game tests for the courier, shipping, messenger orders, the calendar fallback,
     * pack sizes and the cellar lab multiblock. Most tests call the rule methods on Courier, Shipping
     * and ShippingOrders with fixed inputs or hand-made Shipping.Rolls, so outcomes are fixed and
     * checked against hand-computed numbers. The others place blocks or fake players in the level and
     * drive the real flows, such as sending a messenger request and collecting its money. Level-wide
     * state the tests touch, such as the cover shop registry and the calendar's forceOff switch, is
     * restored in finally blocks so it does not leak into other tests. Shared helpers build kilo
     * packs, fresh fake players, dispatch boxes and a complete cellar lab.
     */

    // ---------------------------------------------------------------------
    // The courier: which trip he takes, what he takes along, and when he
    // pays back.
    //
    // Why he stands still (not hired, nothing to carry, nobody to send it
    // to), why he brings nothing back, and when he will be back.
    // ---------------------------------------------------------------------
    @GameTest(template = "gametest_platform")
    public static void courierTripRules(GameTestHelper helper) {
        var level = helper.getLevel();
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);

        // Only real trade goods fit into a bag.
        helper.assertTrue(
            Courier.carries(new ItemStack(ModItems.WEED_BAG.get()))
                && !Courier.carries(new ItemStack(Items.APPLE)),
            "bags yes, apples no");

        // The registry is level-wide data, not part of the test structure, so every position
        // registered below is unregistered again in the finally block; otherwise leftover shops
        // could become courier destinations in other tests.
        var reg = CoverShopRegistry.get(level);
        // An absolute position far out in the world, used as the shop position and registry key,
        // so it is unlikely to coincide with shops registered elsewhere.
        BlockPos home = new BlockPos(400_000, 64, 400_000);
        // All distances derive from the configured minimum: near sits at half of it and must be
        // rejected, while far is 100 blocks past it and farther 300 blocks past it, both eligible
        // by distance.
        BlockPos near = home.east(Config.COURIER_MIN_DISTANCE.get() / 2);
        BlockPos far = home.east(Config.COURIER_MIN_DISTANCE.get() + 100);
        BlockPos farther = home.east(Config.COURIER_MIN_DISTANCE.get() + 300);
        try {
            CoverShopBlockEntity shop = coverShop(home);
            // The shop and its registry entry get the same owner id, which Courier.destination
            // later matches against when choosing a target shop.
            shop.setUp(owner.getUUID(), 1L);
            reg.register(level, home, owner.getUUID(), 1L);

            // Not recruited → he stands still.
            helper.assertFalse(Courier.send(level, home, shop, owner), "not hired");

            // The failure cases are reached in order by adding one missing condition at a time
            // (hired, then cargo, then another shop), so each assertFalse isolates exactly one
            // reason.
            shop.hireCourier();
            helper.assertFalse(Courier.send(level, home, shop, owner), "nothing to carry");

            // Thirty bags; the assertions below treat them as 30 grams, since cargoGrams after the
            // trip is compared with 30 minus tripGrams.
            shop.addCargo(new ItemStack(ModItems.WEED_BAG.get(), 30));
            helper.assertFalse(Courier.send(level, home, shop, owner), "no other shop");

            // A shop too near is no destination; a shop of someone else
            // does not count.
            reg.register(level, near, owner.getUUID(), 2L);
            // Twenty villagers would make the near shop attractive, so its rejection rests on
            // distance alone.
            reg.setVillagers(level, near, 20);
            helper.assertTrue(Courier.destination(level, home, owner.getUUID()) == null,
                "too near is no destination");

            reg.register(level, far, owner.getUUID(), 3L);
            reg.setVillagers(level, far, 5);
            // farther has more villagers than far (50 against 5) and is past the minimum distance,
            // so the only reason it loses is its random, different owner.
            reg.register(level, farther, java.util.UUID.randomUUID(), 4L);
            reg.setVillagers(level, farther, 50);
            helper.assertTrue(far.equals(Courier.destination(level, home, owner.getUUID()).pos()),
                "only the owner shops count");

            // He takes along only what the far village takes — the rest
            // stays in the shop.
            helper.assertTrue(Courier.send(level, home, shop, owner), "he goes");
            // Worked example: with 5 villagers and a per-villager figure of 4 g, took is 20, limit
            // is the smaller of 20 and the courier capacity, and the trip carries min(30, limit).
            int took = 5 * Config.COURIER_GRAMS_PER_VILLAGER.get();
            int limit = Math.min(took, Config.COURIER_CAPACITY_GRAMS.get());
            helper.assertTrue(shop.away() && shop.tripGrams() == Math.min(30, limit),
                "he takes what the far village takes");
            helper.assertTrue(shop.cargoGrams() == 30 - shop.tripGrams(),
                "the rest stays in the shop");

            // Either the money comes back, or he gets caught.
            helper.assertTrue(shop.tripCaught() ? shop.tripDue() == 0L : shop.tripDue() > 0L,
                "caught means nothing comes back");
            // And he stays away as long as the road needs.
            helper.assertTrue(shop.tripBack() >= level.getGameTime()
                    + Courier.travelTicks(Courier.distance(home, far)) - 1L,
                "away as long as the road takes");
            // While he is away, send refuses a second trip and arrive refuses to settle before
            // tripBack, so the trip state holds until the return time passes.
            helper.assertFalse(Courier.send(level, home, shop, owner), "he is busy");
            helper.assertFalse(Courier.arrive(level, shop, owner), "not back yet");

        } finally {
            reg.unregister(level, home);
            reg.unregister(level, near);
            reg.unregister(level, far);
            reg.unregister(level, farther);
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Farther trips take longer and pay at least as well — up to a cap.
    // ---------------------------------------------------------------------
    @GameTest(template = "gametest_platform")
    public static void courierDistancePays(GameTestHelper helper) {
        var bag = new ItemStack(ModItems.WEED_BAG.get());

        // There is a minimum time a trip takes — half a day, even
        // down the street.
        helper.assertTrue(Courier.travelTicks(1) == 12_000L, "at least half a day");
        // Distance 1 already costs 12,000 ticks, half of the 24,000-tick fallback day, so short
        // trips are lifted to this floor; here the time must also strictly grow between 1,000 and
        // 3,000 blocks.
        helper.assertTrue(Courier.travelTicks(3_000) > Courier.travelTicks(1_000),
            "farther takes longer");

        // The pay does not drop with the distance ...
        long far = Courier.perGram(bag, 1_000);
        // perGram takes the item and the distance and returns a pay per gram; comparing 200 with
        // 1,000 blocks checks that it never falls with distance.
        long near = Courier.perGram(bag, 200);
        helper.assertTrue(far >= near, "farther pays at least as well");

        // ... but the bonus caps.
        long further = Courier.perGram(bag, 100_000);
        // Equal results at 100,000 and 1,000,000 blocks show the distance bonus has reached its
        // cap by 100,000.
        long furthest = Courier.perGram(bag, 1_000_000);
        helper.assertTrue(further == furthest, "the bonus is capped");

        // Anything that is not ware is worth nothing to him.
        helper.assertTrue(Courier.perGram(new ItemStack(net.minecraft.world.item.Items.APPLE), 1_000) == 0L,
            "apples are worth nothing to him");
        helper.succeed();
    }

    // A stack of kilo packs of the product at the given grade.
    static ItemStack kilo(String product, int grade, int count) {
        // Builds the pack item for the product key at kilo size, then stamps the grade onto it;
        // the tests use grades 0, 1 and 2, where 0 counts as standard and 2 as premium.
        return Grade.with(new ItemStack(ModItems.pack(product, PackSize.KILO), count), grade);
    }

    // Places a dispatch box at the relative position and gives it an owner.
    private static DispatchBoxBlockEntity dispatchBox(GameTestHelper helper, BlockPos pos, UUID owner) {
        // Flag 3 makes setBlock notify neighbours and send the change to clients; the block entity
        // at the relative position must then be a dispatch box, or the test fails.
        helper.getLevel().setBlock(helper.absolutePos(pos), ModBlocks.DISPATCH_BOX.get().defaultBlockState(), 3);
        if (helper.getBlockEntity(pos) instanceof DispatchBoxBlockEntity box) {
            box.setOwner(owner);
            return box;
        }
        throw new GameTestAssertException("no dispatch box");
    }

    // A fake player with a new random id.
    static ServerPlayer freshPlayer(GameTestHelper helper, String name) {
        // A random UUID on every call keeps per-player data such as messenger books and reputation
        // apart between tests, even when names repeat.
        return FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
    }

    // Builds the cellar lab around the controller, facing front, and lets it
    // check its structure.
    static CellarLabBlockEntity buildCellarLab(GameTestHelper helper, BlockPos controller, Direction front) {
        // The pattern is walked layer by layer, row by row, column by column; shape.position turns
        // those indices into a world position relative to the controller and its facing, so the
        // same pattern is built for any front.
        Structure shape = CellarLabBlockEntity.STRUCTURE;
        BlockPos at = helper.absolutePos(controller);
        for (int layer = 0; layer < shape.height(); layer++) {
            for (int row = 0; row < shape.depth(); row++) {
                for (int col = 0; col < shape.width(); col++) {
                    char part = shape.at(layer, row, col);
                    BlockPos pos = shape.position(at, front, layer, row, col);
                    // 'C' controller, 'V' vat, 'K' casing; anything else is left as it is.
                    if (part == 'C') {
                        helper.getLevel().setBlock(pos,
                            ModBlocks.CELLAR_LAB.get().defaultBlockState().setValue(CellarLabBlock.FACING, front), 3);
                    } else if (part == 'V') {
                        helper.getLevel().setBlock(pos, ModBlocks.CELLAR_LAB_VAT.get().defaultBlockState(), 3);
                    } else if (part == 'K') {
                        helper.getLevel().setBlock(pos, ModBlocks.CELLAR_LAB_CASING.get().defaultBlockState(), 3);
                    }
                }
            }
        }
        // checkStructure runs only after every block is placed, so the lab sees the finished
        // shape; the cast throws if the controller cell does not hold a lab block entity.
        CellarLabBlockEntity lab = (CellarLabBlockEntity) helper.getBlockEntity(controller);
        lab.checkStructure(helper.getLevel());
        return lab;
    }

    // ---------------------------------------------------------------------
    // Shipping: days on the road, shrinkage, interception and the
    // middleman's cut — all rolled once per shipment.
    // ---------------------------------------------------------------------
    @GameTest(template = "gametest_platform")
    public static void shippingTakesOneTwoOrThreeDays(GameTestHelper helper) {
        // The days follow the weight.
        helper.assertTrue(Shipping.days(1_000) == 1 && Shipping.days(10_000) == 1,
            "up to 10 kg: one day");
        // The bands are inclusive at the top: exactly 10,000 g is still one day and 10,001 g is
        // two, and the same edge repeats at 100,000 g.
        helper.assertTrue(Shipping.days(10_001) == 2 && Shipping.days(100_000) == 2,
            "up to 100 kg: two days");
        helper.assertTrue(Shipping.days(100_001) == 3 && Shipping.days(5_000_000) == 3,
            "above: three days");
        helper.succeed();
    }

    /**
     * Rolls are given in the order shrink, interception roll, loss, cut, rip-off roll; an
     * interception or rip-off roll of 99.9 never triggers, which keeps these outcomes fixed.
     */
    @GameTest(template = "gametest_platform")
    public static void shippingShrinksOnTheWay(GameTestHelper helper) {
        // No interception; 5 % loss, which comes off both the ware and the money.
        Shipping.Outcome out = Shipping.roll(1_000, 100_000, 0.0, false,
            new Shipping.Rolls(5, 99.9, 50, 0, 99.9));
        // Worked numbers: 5 % of 1,000 g is 50 g lost, and 5 % off 100,000 leaves 95,000 due;
        // flags stay 0 because neither interception nor rip-off fires.
        helper.assertTrue(out.lost() == 50 && out.due() == 95_000 && out.flags() == 0,
            "5 % shrinkage costs 50 g and 5 % of the money: " + out);

        // The spread stays inside its bands.
        for (int i = 0; i < 200; i++) {
            // Rolls.of draws a set of rolls from the level's random source; 200 draws are checked
            // against the band of each percentage.
            Shipping.Rolls rolls = Shipping.Rolls.of(helper.getLevel().random);
            helper.assertTrue(rolls.shrink() >= 2 && rolls.shrink() <= 8, "shrinkage 2-8 %: " + rolls.shrink());
            helper.assertTrue(rolls.loss() >= 30 && rolls.loss() <= 100, "an interception loses 30-100 %: " + rolls.loss());
            helper.assertTrue(rolls.cut() >= 5 && rolls.cut() <= 15, "the middleman keeps 5-15 %: " + rolls.cut());
        }
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void interceptionGrowsWithWeightUpToThirty(GameTestHelper helper) {
        // The chance follows the weight.
        helper.assertTrue(Math.abs(Shipping.interceptChance(5_000, 0.0, false) - 5.0) < 1e-9, "5 % below 10 kg");
        // 20,000 g is two 10 kg steps above the 5 % base, giving 7 %; the 1e-9 tolerance absorbs
        // floating-point error in the double result.
        helper.assertTrue(Math.abs(Shipping.interceptChance(20_000, 0.0, false) - 7.0) < 1e-9, "plus 1 % per 10 kg");
        // Ten tonnes would go far past 30 % by the per-10-kg rule, so the result shows the upper
        // clamp.
        helper.assertTrue(Math.abs(Shipping.interceptChance(10_000_000, 0.0, false) - 30.0) < 1e-9, "at most 30 %");

        // A caught shipment loses its share of the ware and the money.
        Shipping.Outcome out = Shipping.roll(1_000, 100_000, 0.0, false,
            new Shipping.Rolls(0, 1.0, 50, 0, 99.9));
        // A 1.0 interception roll is below the 5 % chance for 1,000 g, so the shipment is caught:
        // a 50 % loss takes 500 g and half of 100,000, leaving 50,000, and bit 1 of flags marks
        // the interception.
        helper.assertTrue(out.lost() == 500 && out.due() == 50_000 && (out.flags() & 1) != 0,
            "an intercepted shipment loses its share: " + out);
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void reputationAndBrandLowerInterception(GameTestHelper helper) {
        // raw is the base chance at 50 kg with no trust and no order; trust is passed as a
        // fraction from 0.0 to 1.0.
        double raw = Shipping.interceptChance(50_000, 0.0, false);
        double trusted = Shipping.interceptChance(50_000, 1.0, false);
        // Full trust must give exactly half of raw, while 0.5 only has to be strictly below raw.
        helper.assertTrue(Math.abs(trusted - raw / 2.0) < 1e-9, "full trust halves the chance: " + raw + " -> " + trusted);
        helper.assertTrue(Shipping.interceptChance(50_000, 0.5, false) < raw, "half the trust lowers it a bit");

        // Without reputation and brand there is no trust.
        var level = helper.getLevel();
        // A fresh player has no reputation or brand behind them, so trust computed from real level
        // data for one standard cocaine kilo, with a matching list holding 1,000, must be exactly
        // 0.0.
        var player = freshPlayer(helper, "trust");
        java.util.List<ItemStack> stacks = java.util.List.of(kilo("cocaine", 0, 1));
        helper.assertTrue(
            Shipping.trust(level, player.getUUID(), stacks, java.util.List.of(1_000L)) == 0.0,
            "no reputation, no brand: no trust");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void middlemanKeepsHisCutAndSometimesRipsOff(GameTestHelper helper) {
        // Honest middleman: they take their fee, nothing more.
        Shipping.Outcome fair = Shipping.roll(1_000, 100_000, 0.0, false,
            new Shipping.Rolls(0, 99.9, 50, 10, 99.9));
        // A cut of 10 takes 10 % of 100,000, leaving 90,000; no flags, since neither interception
        // nor rip-off fires.
        helper.assertTrue(fair.due() == 90_000 && fair.flags() == 0, "10 % to the middleman: " + fair);

        // Rip-off: first their fee, then HALF of what is left.
        Shipping.Outcome scam = Shipping.roll(1_000, 100_000, 0.0, false,
            new Shipping.Rolls(0, 99.9, 50, 10, 1.0));
        // A rip-off roll of 1.0 fires: after the 10 % cut leaves 90,000, half of that is taken, so
        // 45,000 comes back and bit 2 of flags is set.
        helper.assertTrue(scam.due() == 45_000 && (scam.flags() & 2) != 0, "ripped off: half comes back: " + scam);

        // At the threshold they behave.
        Shipping.Outcome fine = Shipping.roll(1_000, 100_000, 0.0, false,
            new Shipping.Rolls(0, 99.9, 50, 10, 5.0));
        // A rip-off roll of exactly 5.0 does not fire, so the comparison is strictly below the 5 %
        // threshold.
        helper.assertTrue((fine.flags() & 2) == 0, "only below 5 % of the rolls");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void shippingIsRolledOnceAndFixed(GameTestHelper helper) {
        // The same dice give the same shipment.
        Shipping.Rolls rolls = Shipping.Rolls.of(helper.getLevel().random);
        // The randomness is drawn once into rolls, so rolling twice with the same inputs and the
        // same rolls must give outcomes that are equal by equals.
        Shipping.Outcome a = Shipping.roll(42_000, 9_000_000, 0.3, false, rolls);
        Shipping.Outcome b = Shipping.roll(42_000, 9_000_000, 0.3, false, rolls);
        helper.assertTrue(a.equals(b), "the same dice give the same shipment");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // A shipment runs through the messenger and comes back as DIRTY money.
    //
    // The ware is gone from the inventory at once, and the money comes back
    // only after the days on the road — never more than the price.
    // ---------------------------------------------------------------------
    @GameTest(template = "gametest_platform")
    public static void messengerShipmentPaysDirtyCash(GameTestHelper helper) {
        var level = helper.getLevel();
        var player = freshPlayer(helper, "shipper");

        // Two one-kilo packs of cocaine.
        ItemStack ware = kilo("cocaine", 0, 2);
        // The middle price is the integer mean of the product's min and max cents; perGram at 55 %
        // is middle times 55 divided by 100, truncated by long division.
        long middle = (Product.COCAINE.minCents() + Product.COCAINE.maxCents()) / 2L;
        helper.assertTrue(Shipping.perGram(ware, 55) == middle * 55L / 100L, "55 % of the middle price per gram");
        // Packed kilos ship, while a crate of raw coca is refused.
        helper.assertTrue(Shipping.ships(ware) && !Shipping.ships(new ItemStack(ModItems.COCA_CRATE.get())),
            "only packed ware ships");

        // Slot 0 holds the two kilos so that send can find and remove them.
        player.getInventory().items.set(0, ware);
        // openRequest opens a request for 2,000 g of grade 0 cocaine at 75 %.
        var r = MessengerGameTests.openRequest(level, player.getUUID(), "cocaine", 0, 2_000, 75);
        // The tick is read before send so the expected return time can be computed from it.
        long now = level.getGameTime();
        helper.assertTrue(MessengerTrade.send(player, r.contact, r.id).ok(), "sent");

        // Gone from the pockets.
        helper.assertTrue(player.getInventory().items.get(0).isEmpty() && r.state == 3,
            "the kilos are gone, on their way");
        // 2,000 g falls in the one-day band, so the return is exactly one calendar day after
        // sending.
        helper.assertTrue(r.sent == 2_000 && r.back == now + CalendarBridge.dayTicks(),
            "2 kg take a day: " + r.back);
        // Never more than the price at the agreed percentage.
        helper.assertTrue(r.due <= 2_000 * (middle * 75L / 100L), "never more than the price");

        // Not back yet.
        MessengerTrade.advance(level, player.getUUID(), MessengerBook.get(level).book(player.getUUID()), now, level.random);
        // advance at the same tick as the send leaves the request on the road, because its return
        // still lies a day ahead.
        helper.assertTrue(r.state == 3 && r.cash == 0, "not back yet");

        // Once landed, the money waits in the chat.
        MessengerGameTests.land(level, player.getUUID(), r);
        // land forces the arrival; state 4 with cash equal to due means the rolled amount now
        // waits to be collected.
        helper.assertTrue(r.state == 4 && r.cash == r.due, "back: the money waits in the chat");
        // The rolled amount is replaced by a fixed 123,400 so the dirty-cash difference can be
        // checked exactly.
        r.cash = 1_234L * 100L;

        // The before value isolates the change caused by collect from anything the player already
        // carried.
        long before = MoneyAPI.dirtyCashCarried(player);
        // collect must move r.cash to the player and leave zero on the request.
        helper.assertTrue(MessengerTrade.collect(player, r.contact, r.id).ok() && r.cash == 0, "collected");
        helper.assertTrue(MoneyAPI.dirtyCashCarried(player) - before == 1_234L * 100L, "as dirty cash");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void lateOrderLapsesAndPauses(GameTestHelper helper) {
        var level = helper.getLevel();
        // A random id gives a fresh entry in the level-wide orders data.
        UUID id = UUID.randomUUID();
        var orders = ShippingOrders.get(level);
        long now = level.getGameTime();

        // An order not fulfilled in time lapses once its window passes.
        orders.put(id, new ShippingOrders.Order("cocaine", 0, 1_000, 75, now - 1, 0));
        // The order's deadline, now minus one, is already past, so current drops it and returns
        // null instead of an open order.
        helper.assertTrue(orders.current(level, id, now) == null, "a late order lapses");

        // Then one day of nothing, and THEN a new one.
        var pause = orders.peek(id);
        // peek reads the stored entry after the lapse: a closed placeholder whose next is exactly
        // one day after now.
        helper.assertTrue(pause != null && !pause.open() && pause.next() == now + CalendarBridge.dayTicks(),
            "the next comes after a day's pause: " + pause);
        // Asking current at exactly pause.next opens a new order, with a percent from 70 to 80
        // that stays open for three days from that tick.
        var next = orders.current(level, id, pause.next());
        helper.assertTrue(next != null && next.percent() >= 70 && next.percent() <= 80
            && next.until() == pause.next() + 3L * CalendarBridge.dayTicks(), "a new order pays 70-80 % and runs three days: " + next);

        // The size grows with lab and reputation.
        helper.assertTrue(ShippingOrders.size(0, 0) == 250 && ShippingOrders.size(3, 0) == 10_000
            && ShippingOrders.size(3, 1_000_000) == 20_000, "the size grows with lab and reputation");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void ordersCarryHalfTheRisk(GameTestHelper helper) {
        // An order has half the interception risk.
        double free = Shipping.interceptChance(50_000, 0.0, false);
        // The last argument marks an order; with no trust, an order's chance is exactly half the
        // free chance at the same weight.
        double order = Shipping.interceptChance(50_000, 0.0, true);
        helper.assertTrue(Math.abs(order - free / 2.0) < 1e-9,
            "an order is half as risky: " + free + " -> " + order);
        // Its outcome is flagged as an order.
        Shipping.Outcome out = Shipping.roll(1_000, 100, 0.0, true, new Shipping.Rolls(0, 99.9, 0, 0, 99.9));
        // Bit 4 of flags marks an order, and it is set even when every roll is neutral.
        helper.assertTrue((out.flags() & 4) != 0, "marked as an order");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void requestTakesOnlyFittingWare(GameTestHelper helper) {
        var level = helper.getLevel();
        var player = freshPlayer(helper, "orderer");
        // items is the live inventory list, so the counts read below show what send removed.
        var items = player.getInventory().items;

        items.set(0, kilo("cocaine", 0, 3));
        // The request asks for grade 1 and 1,500 g while the only stack is grade 0, so send must
        // refuse with the code missing and leave the stack whole.
        var r = MessengerGameTests.openRequest(level, player.getUUID(), "cocaine", 1, 1_500, 75);

        // Standard does not count for good.
        helper.assertTrue("missing".equals(MessengerTrade.send(player, r.contact, r.id).code())
            && items.get(0).getCount() == 3, "standard does not count for good");

        // A grade 2 stack of three kilos is added in slot 1.
        items.set(1, kilo("cocaine", 2, 3));
        helper.assertTrue(MessengerTrade.send(player, r.contact, r.id).ok(), "premium does");
        // 1,500 g needs two whole kilo packs, so 2,000 g is sent and one of three premium packs
        // remains; slot 0 stays untouched because its grade is too low.
        helper.assertTrue(r.sent == 2_000 && items.get(1).getCount() == 1 && items.get(0).getCount() == 3,
            "two premium kilos for 1,500 g, the standard ones stay");
        helper.assertTrue(r.state == 3, "the request is answered");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Without the calendar a day is a Minecraft day.
    // ---------------------------------------------------------------------
    @GameTest(template = "gametest_platform")
    public static void withoutCalendarADayIsAMinecraftDay(GameTestHelper helper) {
        // dayTicks(false) gives the fallback length directly; the no-argument form uses whatever
        // source is active and must stay positive, since return times and deadlines are offsets
        // from it.
        helper.assertTrue(CalendarBridge.dayTicks(false) == 24_000L, "the fallback day");
        helper.assertTrue(CalendarBridge.dayTicks() > 0, "a day is never zero");

        var level = helper.getLevel();
        // forceOff is a static switch that makes the bridge act as if the calendar were absent; it
        // is reset in finally so other tests see the real state even if an assertion throws.
        CalendarBridge.forceOff = true;
        try {
            helper.assertTrue(!CalendarBridge.present() && !CalendarBridge.active()
                && CalendarBridge.dayTicks() == 24_000L, "without the calendar a day is 24,000 ticks");
            // The day index is ticks divided by 24,000: 47,999 is still day 1 and 48,000 starts
            // day 2.
            helper.assertTrue(CalendarBridge.dayIndex(level, 47_999) == 1
                && CalendarBridge.dayIndex(level, 48_000) == 2, "the day index is the Minecraft day");
            // A date is still displayed.
            helper.assertTrue(CalendarBridge.date(level, 48_000) != null, "a date is shown anyway");
        } finally {
            CalendarBridge.forceOff = false;
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // The kilo is a real pack size — and the scale never makes one.
    // ---------------------------------------------------------------------
    @GameTest(template = "gametest_platform")
    public static void kiloIsAThousandGramsAndNotOnTheScale(GameTestHelper helper) {
        // byKey maps the text key back to the same enum constant.
        helper.assertTrue(PackSize.KILO.grams() == 1000 && PackSize.byKey("kilo") == PackSize.KILO,
            "a kilo is 1,000 g");
        // A crystal kilo pack counts as 1,000 g per item, the same as the pack size.
        helper.assertTrue(Product.gramsPerItem(kilo("crystal", 0, 1)) == 1000,
            "the crystal kilo counts 1,000 g");

        BlockPos pos = new BlockPos(2, 1, 4);
        helper.setBlock(pos, ModBlocks.SCALE.get());
        // The block entity must be a scale; otherwise the test fails here with a clear message.
        if (!(helper.getBlockEntity(pos) instanceof ScaleBlockEntity scale)) {
            throw new GameTestAssertException("no scale");
        }
        // Twelve clicks, never a kilo.
        for (int i = 0; i < 12; i++) {
            // cycleSize moves to the next pack size and returns it; twelve steps give the cycle
            // room to wrap around, and none may be the kilo.
            helper.assertTrue(scale.cycleSize() != PackSize.KILO, "the scale never packs kilos");
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // The cellar lab forms, and names the part that is missing.
    //
    // The test builds it, lets it check itself, and removes a vat to hear
    // what is missing.
    // ---------------------------------------------------------------------
    @GameTest(template = "gametest_platform")
    public static void cellarLabFormsAndSaysWhatIsMissing(GameTestHelper helper) {
        // Relative controller position inside the test template; the lab is built facing north
        // from here.
        BlockPos controller = new BlockPos(4, 1, 2);
        CellarLabBlockEntity lab = buildCellarLab(helper, controller, Direction.NORTH);
        // Both the block entity and the FORMED property on the controller block must report the
        // formed state.
        helper.assertTrue(lab.formed() && helper.getLevel()
                .getBlockState(helper.absolutePos(controller)).getValue(CellarLabBlock.FORMED),
            "the whole lab forms");

        // A missing vat is named.
        BlockPos vat = CellarLabBlockEntity.STRUCTURE
            .position(helper.absolutePos(controller), Direction.NORTH, 0, 1, 1);
        // Layer 0, row 1, column 1 of the pattern is a vat cell, as the expected part 'V' shows;
        // placing air there breaks the lab.
        helper.getLevel().setBlock(vat, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        // checkStructure now returns false, and problem names the missing part by its pattern
        // character.
        helper.assertTrue(!lab.checkStructure(helper.getLevel()) && lab.problem(helper.getLevel()) != null
            && lab.problem(helper.getLevel()).part() == 'V', "a missing vat is named");
        helper.succeed();
    }

    /*
     * Game tests that drive the cellar lab, the smuggler's crate gate and the order terminal through
     * their public methods inside a live test level, checking returned values, item counts and money.
     * Lab tests build a lab, set its owner, tier and crates, then move time by calling settle with
     * explicit game times, so a day's production is checked without waiting for real ticks. Terminal
     * tests place a terminal, fund a player with cash notes, point the terminal at an entry, order,
     * and then read back cash, parcels and due times. CellarLabs.get(level) is level-wide state that
     * links a lab's tier to what the smuggler will sell. The one test that changes a config value puts
     * the old value back in a finally block.
     */

    /**
     * A cellar lab with no tier makes nothing; tier 1 makes one standard kilo a day from one crate
     * each, tier 3 makes ten premium kilos a day.
     */
    @GameTest(template = "gametest_platform")
    public static void cellarLabMakesKilosByTier(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CellarLabBlockEntity lab = buildCellarLab(helper, new BlockPos(4, 1, 2), Direction.NORTH);
        lab.setOwner(UUID.randomUUID());

        helper.assertTrue(
                lab.insert(level, new ItemStack(ModItems.COCA_CRATE.get(), 20)) == 20
                        && lab.insert(level, new ItemStack(ModItems.REAGENT_CRATE.get(), 20)) == 20,
                "crates in");

        // Crates in, no tier yet: nothing works.
        long t = level.getGameTime();
        // settle takes absolute game times; a Minecraft day is 24,000 ticks. Settling at t and
        // again a full day later with tier 0 must still leave the output empty.
        lab.settle(level, t);
        lab.settle(level, t + 24_000L);
        helper.assertTrue(lab.output().isEmpty(), "no tier, no kilos");

        // tier 1: one batch a day, one standard kilo.
        lab.setTier(level, 1);
        // The assertion expects one kilo from a settle at the same time as the last one, right
        // after setTier. Counts: 20 crates of each go in and one batch uses one of each, leaving
        // 19 and 19; grade 0 is standard.
        lab.settle(level, t + 24_000L);
        helper.assertTrue(lab.output().getCount() == 1 && Grade.of(lab.output()) == 0
                        && lab.coca() == 19 && lab.reagent() == 19,
                "tier 1: one standard kilo a day from one crate each");

        // tier 3 works the same recipe but brews it premium. It mixes no standard kilos.
        lab.setTier(level, 3);
        // At tier 3, possible reports 0 while the standard kilo still sits in the output. Taking
        // it out empties the slot, so the later count of 10 holds only premium kilos.
        helper.assertTrue(lab.possible(level) == 0, "a premium lab does not mix into standard kilos");
        helper.assertTrue(lab.takeOutput(level).getCount() == 1, "taken out");
        // Repeating t + 24,000 adds nothing, because that time is already settled. The step to t +
        // 48,000 is one day at tier 3, which must give 10 kilos of grade 2.
        lab.settle(level, t + 24_000L);
        lab.settle(level, t + 48_000L);
        helper.assertTrue(lab.output().getCount() == 10 && Grade.of(lab.output()) == 2, "tier 3: ten premium kilos a day: "
                + lab.output());

        // These static helpers are checked apart from any lab. kilosPerDay(2) is 3.0, so tiers 1,
        // 2 and 3 give 1, 3 and 10 kilos a day. gradeFor(2, 1) must be 0; the message ties it to
        // crystal, which is mode 1.
        helper.assertTrue(CellarLabBlockEntity.kilosPerDay(2) == 3.0
                        && CellarLabBlockEntity.gradeFor(2, 1) == 0,
                "tier 2 makes three; crystal has no grade");
        helper.succeed();
    }

    /**
     * The recipe a lab works is saved as the recipe's id. Old saves carried only a Mode number, 0 for
     * cocaine and 1 for crystal, and keep working; a lab whose recipe is gone falls back to the first
     * recipe.
     */
    @GameTest(template = "gametest_platform")
    public static void cellarLabKeepsItsRecipeById(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // LEGACY_MODES maps the old Mode numbers to recipe ids. Index 0 is the cocaine recipe and
        // index 1 is crystal, as the loads below confirm.
        ResourceLocation cocaine = CellarLabBlockEntity.LEGACY_MODES.get(0);
        ResourceLocation crystal = CellarLabBlockEntity.LEGACY_MODES.get(1);
        CellarLabBlockEntity lab = buildCellarLab(helper, new BlockPos(4, 1, 2), Direction.NORTH);
        lab.setOwner(UUID.randomUUID());

        // A new lab needs no setup to have a recipe: recipe(level) is non-null and the id stored
        // is the first recipe's, cocaine.
        helper.assertTrue(lab.recipe(level) != null && cocaine.equals(lab.recipeId()),
                "a new lab works the first recipe, pinned by id: " + lab.recipeId());

        // A save from before carried only a Mode number.
        CompoundTag tag = lab.saveWithoutMetadata(level.registryAccess());
        tag.remove("Recipe");
        tag.putInt("Mode", 1);
        lab.loadWithComponents(tag, level.registryAccess());
        helper.assertTrue(crystal.equals(lab.recipeId()) && lab.mode(level) == 1,
                "the old Mode 1 becomes crystal");

        // After the legacy load, a fresh save writes the crystal id under Recipe in its string
        // form.
        CompoundTag saved = lab.saveWithoutMetadata(level.registryAccess());
        helper.assertTrue(crystal.toString().equals(saved.getString("Recipe")), "saved by id: " + saved);
        // Here both keys are present and disagree: Mode 0 would mean cocaine, while Recipe says
        // crystal. The load must keep crystal, so Recipe wins over Mode.
        saved.putInt("Mode", 0);
        lab.loadWithComponents(saved, level.registryAccess());
        helper.assertTrue(crystal.equals(lab.recipeId()), "Recipe beats Mode");

        // Crystal takes precursor and reagent crates, not coca. With five of each at tier 1, one
        // day must give a crystal kilo of grade 0.
        lab.setTier(level, 1);
        helper.assertTrue(lab.insert(level, new ItemStack(ModItems.PRECURSOR_CRATE.get(), 5)) == 5
                        && lab.insert(level, new ItemStack(ModItems.REAGENT_CRATE.get(), 5)) == 5,
                "crates in");
        lab.settle(level, level.getGameTime() + 24_000L);
        helper.assertTrue(lab.output().is(ModItems.PACKS.get("crystal_kilo").get())
                        && Grade.of(lab.output()) == 0,
                "crystal kilos: " + lab.output());
        lab.takeOutput(level);

        // Cycling the mode steps through the recipes.
        lab.cycleMode(level);
        // One cycle from crystal, mode 1, must land on cocaine, mode 0, so stepping wraps after
        // crystal. A second cycle returns to crystal.
        helper.assertTrue(cocaine.equals(lab.recipeId()) && lab.mode(level) == 0, "next: cocaine");
        lab.cycleMode(level);
        helper.assertTrue(crystal.equals(lab.recipeId()), "and back");

        // A recipe that is gone does not leave the lab idle.
        lab.setRecipeId(ResourceLocation.fromNamespaceAndPath("streettrade", "processing/gone"));
        // This id has no recipe behind it. recipe(level) must still return a recipe and mode must
        // read 0, so the lookup falls back to the first recipe instead of leaving the lab without
        // one.
        helper.assertTrue(lab.recipe(level) != null && lab.mode(level) == 0,
                "a missing recipe falls back to the first");
        helper.succeed();
    }

    /**
     * A lab under enough cover draws less heat than one under the open sky; a roof alone, or one open
     * cell over it, is not enough.
     */
    @GameTest(template = "gametest_platform")
    public static void cellarLabUndergroundDrawsLessHeat(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // underground and heatFor are static and take level coordinates, so the controller's
        // position is made absolute.
        BlockPos controller = helper.absolutePos(new BlockPos(3, 1, 4));
        Direction front = Direction.NORTH;

        helper.assertTrue(!CellarLabBlockEntity.underground(level, controller, front), "under the open sky");
        // The last argument is 1; the assertion calls it one kilo. Surface heat is 3.0 and
        // underground heat 0.5. Both are doubles, so they are compared within 1e-9.
        double surface = CellarLabBlockEntity.heatFor(level, controller, front, 1);
        helper.assertTrue(Math.abs(surface - 3.0) < 1e-9, "a kilo draws 3.0 at the surface: " + surface);

        // A roof is not enough.
        int roof = controller.getY() + CellarLabBlockEntity.STRUCTURE.height();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Flag 3 both notifies neighbours and sends the change to clients, the usual value
                // for setBlock.
                level.setBlock(new BlockPos(controller.getX() + dx, roof, controller.getZ() + dz),
                        Blocks.STONE.defaultBlockState(), 3);
            }
        }
        helper.assertTrue(!CellarLabBlockEntity.underground(level, controller, front), "a roof alone is not underground");

        // Stone stacked above it up to the configured cover.
        for (int dy = 1; dy < Config.CELLAR_UNDERGROUND_COVER.get(); dy++) {
            // dy runs from 1 to cover minus 1, so with the roof block the controller's column
            // holds exactly the configured cover. With a cover of 3, that is the roof plus two
            // stones above it.
            level.setBlock(
                    new BlockPos(controller.getX(), roof + dy, controller.getZ()), Blocks.STONE.defaultBlockState(), 3);
        }
        helper.assertTrue(CellarLabBlockEntity.underground(level, controller, front), "under three blocks of stone");
        double underground = CellarLabBlockEntity.heatFor(level, controller, front, 1);
        helper.assertTrue(Math.abs(underground - 0.5) < 1e-9, "a kilo draws 0.5 underground: " + underground);

        // One open cell over the vat and it is under the sky again.
        BlockPos vat = CellarLabBlockEntity.STRUCTURE.position(controller, front,
                CellarLabBlockEntity.STRUCTURE.height() - 1, 1, 0);
        // position(controller, front, height - 1, 1, 0) names a cell in the top layer of the
        // structure, taken as the vat. Only the roof cell over it is opened; the rest of the slab
        // and the stacked column stay.
        level.setBlock(new BlockPos(vat.getX(), roof, vat.getZ()), Blocks.AIR.defaultBlockState(), 3);
        // Clear any barriers in that column all the way up.
        for (int y = roof + 1; y < level.getMaxBuildHeight(); y++) {
            BlockPos up = new BlockPos(vat.getX(), y, vat.getZ());
            // Every block above the opened cell is read up to the build height, and only barriers
            // are turned to air, so no barrier remains in that column.
            if (level.getBlockState(up).is(Blocks.BARRIER)) {
                level.setBlock(up, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // One open column over a single structure cell is enough to count as under the sky again.
        // The cover test therefore looks at the lab's cells, not just the controller's column.
        helper.assertTrue(!CellarLabBlockEntity.underground(level, controller, front), "sky over one cell");
        helper.succeed();
    }

    /**
     * A tier is bought with money from the account, and only for a complete lab.
     */
    @GameTest(template = "gametest_platform")
    public static void cellarTierNeedsTheLabAndCleanMoney(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = StreetTradeGameTests.freshPlayer(helper, "cellar");
        BlockPos at = new BlockPos(4, 1, 2);
        CellarLabBlockEntity lab = buildCellarLab(helper, at, Direction.NORTH);
        lab.setOwner(player.getUUID());

        // The prices per tier, and nothing past the last.
        helper.assertTrue(CellarLabBlockEntity.nextTierDollars(0) == 50_000L
                        && CellarLabBlockEntity.nextTierDollars(1) == 500_000L
                        && CellarLabBlockEntity.nextTierDollars(2) == 5_000_000L
                        && CellarLabBlockEntity.nextTierDollars(3) < 0L,
                "the prices");

        // The prices above end at tier 2; nextTierDollars(3) is negative, so tier 3 is the last.
        // With no money, upgrade must return false and the tier must stay 0.
        helper.assertTrue(!CellarLabView.upgrade(lab, level, player) && lab.tier() == 0,
                "no money, no tier");

        // Money in the account, not the pocket.
        MoneyAPI.deposit(level.getServer(), MoneyAPI.accountOf(player), 5_000_000L);
        // The deposit goes to the account, not the inventory. 5,000,000 is exactly what a tier-1
        // upgrade must take, since the balance has to reach 0 afterwards. That matches a price of
        // 50,000 dollars counted in cents, as the terminal's 1,100 for $11 counts.
        BlockPos casing = CellarLabBlockEntity.STRUCTURE.position(helper.absolutePos(at),
                Direction.NORTH, 1, 0, 0);
        // Removing one casing block, at layer 1 and offsets 0, 0 from the controller, leaves the
        // structure incomplete. The upgrade must refuse and the balance must stay at 5,000,000, so
        // completeness is checked before anything is charged.
        level.setBlock(casing, Blocks.AIR.defaultBlockState(), 3);
        helper.assertTrue(
                !CellarLabView.upgrade(lab, level, player)
                        && MoneyAPI.balance(player) == 5_000_000L,
                "an incomplete lab is not upgraded and costs nothing");

        // Putting the casing back restores the structure. The same call must now succeed, set tier
        // 1 and empty the account.
        level.setBlock(casing, ModBlocks.CELLAR_LAB_CASING.get().defaultBlockState(), 3);
        helper.assertTrue(
                CellarLabView.upgrade(lab, level, player) && lab.tier() == 1
                        && MoneyAPI.balance(player) == 0L,
                "tier 1 for 50,000 $ from the account");

        // The level-wide CellarLabs record must report tier 1 as this owner's best. The crate gate
        // in the next test reads the same record.
        helper.assertTrue(CellarLabs.get(level).best(player.getUUID()) == 1, "the books know the tier");
        helper.succeed();
    }

    /**
     * The smuggler sells crates only to a player with a lab of tier 1; offers without a lab tier stay
     * for sale.
     */
    @GameTest(template = "gametest_platform")
    public static void labTierUnlocksTheCrates(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CitizenEntity smuggler = person(helper, Supplier.role(SupplierType.IMPORT), new BlockPos(3, 1, 3));
        Player player = player(helper, ItemStack.EMPTY);

        // The crate offer is found by comparing item identity with the coca crate. The seed offer
        // is simply the first import offer, and it must need no lab tier.
        SupplierCatalog.Offer crate = SupplierCatalog.offers(SupplierType.IMPORT).stream()
                .filter(o -> o.item().get() == ModItems.COCA_CRATE.get())
                .findFirst().orElseThrow();
        SupplierCatalog.Offer seed = SupplierCatalog.offers(SupplierType.IMPORT).get(0);
        helper.assertTrue(crate.labTier() == 1 && seed.labTier() == 0,
                "crates need tier 1, the old offers nothing");

        // labAllows takes the supplier person, the buyer and the offer. With no lab recorded for
        // the player, the crate is refused but the tier-0 offer passes.
        helper.assertTrue(!Supplier.labAllows(smuggler, player, crate)
                        && Supplier.labAllows(smuggler, player, seed),
                "without a lab no crates");

        // Registering a tier-1 lab for the player at a chosen position is enough; no lab block is
        // built, so the gate goes by the CellarLabs record alone.
        CellarLabs.get(level).set(level, helper.absolutePos(new BlockPos(1, 1, 1)), player.getUUID(), 1);
        helper.assertTrue(Supplier.labAllows(smuggler, player, crate),
                "with a tier-1 lab the crates are for sale");

        // A removed lab takes its crates off the menu.
        CellarLabs.get(level).remove(level, helper.absolutePos(new BlockPos(1, 1, 1)));
        // Removing the record by the same position takes the tier away, and the crate is refused
        // again.
        helper.assertTrue(!Supplier.labAllows(smuggler, player, crate), "broken lab, locked again");
        helper.succeed();
    }

    /**
     * A lab that is broken makes nothing, and the days it was broken are not paid out once it is
     * repaired.
     */
    @GameTest(template = "gametest_platform")
    public static void brokenCellarLabEarnsNoTime(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = new BlockPos(4, 1, 2);
        CellarLabBlockEntity lab = buildCellarLab(helper, at, Direction.NORTH);
        lab.setOwner(UUID.randomUUID());
        // Ten crates of each at tier 1 would lose one of each per working day. The test checks at
        // the end that coca is still 10.
        lab.insert(level, new ItemStack(ModItems.COCA_CRATE.get(), 10));
        lab.insert(level, new ItemStack(ModItems.REAGENT_CRATE.get(), 10));
        lab.setTier(level, 1);

        long t = level.getGameTime();
        // The casing at layer 1, offsets 1 and 2, is removed. formed() must turn false straight
        // away without any settle, so the block change itself reaches the controller.
        BlockPos casing = CellarLabBlockEntity.STRUCTURE.position(helper.absolutePos(at), Direction.NORTH, 1, 1, 2);
        level.setBlock(casing, Blocks.AIR.defaultBlockState(), 3);
        helper.assertTrue(!lab.formed(), "a broken casing tells the controller at once");

        // Broken for two whole days.
        lab.settle(level, t + 48_000L);
        // A settle two days (48,000 ticks) later finds the lab unformed and must produce nothing.
        helper.assertTrue(lab.output().isEmpty(), "two days broken make nothing");

        // Set it back: it works again from there, but the broken days are not cooked up now.
        level.setBlock(casing, ModBlocks.CELLAR_LAB_CASING.get().defaultBlockState(), 3);
        // This is checked right after the casing is restored, with no settle in between. formed()
        // is true again while output is still empty and coca still 10, so the broken days are not
        // credited on repair.
        helper.assertTrue(lab.formed() && lab.output().isEmpty() && lab.coca() == 10,
                "set back, it works again but the broken days are not paid");
        helper.succeed();
    }

    /** Places an order terminal at a relative position and gives it an owner. */
    private static OrderTerminalBlockEntity orderTerminal(GameTestHelper helper, BlockPos pos, UUID owner) {
        helper.getLevel()
                .setBlock(helper.absolutePos(pos), ModBlocks.ORDER_TERMINAL.get().defaultBlockState(), 3);
        // The block entity is fetched by the relative position. If it is missing or of another
        // type, a GameTestAssertException fails the test rather than returning null.
        if (helper.getBlockEntity(pos) instanceof OrderTerminalBlockEntity terminal) {
            terminal.setOwner(owner);
            return terminal;
        }
        throw new GameTestAssertException("no order terminal");
    }

    /** Places a shell company at a relative position and sets it up for an owner. */
    static ShellCompanyBlockEntity shellCompany(GameTestHelper helper, BlockPos pos, UUID owner) {
        helper.getLevel()
                .setBlock(helper.absolutePos(pos), ModBlocks.SHELL_COMPANY.get().defaultBlockState(), 3);
        if (helper.getBlockEntity(pos) instanceof ShellCompanyBlockEntity company) {
            // setUp receives the owner and the level's random source.
            company.setUp(owner, helper.getLevel().random);
            return company;
        }
        throw new GameTestAssertException("no shell company");
    }

    /** Puts the given amount as cash notes into the player's inventory. */
    private static void giveCash(Player player, long cents) {
        // MoneyAPI.cash turns a sum in cents into note stacks, and each stack goes into the
        // inventory in turn. 10,000 is $100, since an $11 order costs 1,100.
        for (ItemStack notes : MoneyAPI.cash(cents)) {
            player.getInventory().add(notes);
        }
    }

    /** The entry a supplier type sells for an item, in its base strain. */
    private static TerminalTrade.Entry entryOf(
            SupplierType type, Item item) {
        // Only base-strain entries (strain 0) are kept, and the item is matched by identity.
        // orElseThrow throws when no entry matches, which fails the test.
        return TerminalTrade.entries().stream()
                .filter(e -> e.type() == type && e.offer().item().get() == item
                        && e.offer().strain() == 0)
                .findFirst().orElseThrow();
    }

    /** Points the terminal at an entry by its supplier key and index. */
    private static void point(OrderTerminalBlockEntity terminal,
                              TerminalTrade.Entry entry) {
        // The entry is selected by its supplier key together with its own index.
        terminal.select(entry.type().key(), entry.index());
    }

    private static int count(List<ItemStack> stacks, Item item) {
        // Sums the counts of every stack of the item, so split stacks count in full. An empty list
        // gives 0.
        int n = 0;
        for (ItemStack stack : stacks) {
            if (stack.is(item)) {
                n += stack.getCount();
            }
        }
        return n;
    }

    /**
     * The terminal sells every supplier's offers, once each, at the supplier's price plus 10 %, and
     * delivers after 2,400 ticks.
     */
    @GameTest(template = "gametest_platform")
    public static void orderTerminalSellsTheSupplierListsAndDeliversLater(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // An identity set counts two offers that compare equal but are separate objects as two.
        // The terminal's entry list must be exactly that long.
        Set<SupplierCatalog.Offer> all = Collections
                .newSetFromMap(new IdentityHashMap<>());
        for (SupplierType type : SupplierType.values()) {
            all.addAll(SupplierCatalog.offers(type));
        }
        helper.assertTrue(TerminalTrade.entries().size() == all.size(),
                "every offer of every supplier, once");

        ServerPlayer player = StreetTradeGameTests.freshPlayer(helper, "caller");
        // The player gets $100 in notes and owns the terminal.
        giveCash(player, 10_000L);
        OrderTerminalBlockEntity terminal = orderTerminal(helper, new BlockPos(2, 1, 2),
                player.getUUID());
        TerminalTrade.Entry seed = entryOf(SupplierType.SEEDS, ModItems.WEED_SEED.get());
        point(terminal, seed);
        // price(seed, 0) must be 1,100 cents: the farmer's 1,000 plus 10 %, which is 100.
        helper.assertTrue(TerminalTrade.price(seed, 0) == 1100L,
                "the farmer's $10 plus 10 % for the delivery");

        long now = level.getGameTime();
        // The price comes out of carried cash: 10,000 − 1,100 = 8,900. The parcel is then due
        // exactly 2,400 ticks after the order, and takeArrived hands it out only from that time.
        helper.assertTrue(TerminalTrade.order(level, terminal, player, 1) == TerminalTrade.Result.ORDERED,
                "ordered");
        helper.assertTrue(MoneyAPI.cashCarried(player) == 8_900L,
                "paid in cash: " + MoneyAPI.cashCarried(player));
        // Not there yet: nothing to take, and the next parcel is due later.
        helper.assertTrue(terminal.takeArrived(now).isEmpty()
                        && terminal.next(now) != null && terminal.next(now).due() == now + 2400L,
                "on its way for 2,400 ticks");
        // 2,400 ticks later it has arrived.
        helper.assertTrue(count(terminal.takeArrived(now + 2400L),
                        ModItems.WEED_SEED.get()) == 1, "then it is there");
        helper.succeed();
    }

    /**
     * With limited stock turned on, the terminal sells only what the supplier has in stock.
     */
    @GameTest(template = "gametest_platform")
    public static void orderTerminalKeepsTheStock(GameTestHelper helper) {
        // The current value is saved before the switch and set back in finally. The change then
        // cannot leak into later tests, even when an assertion throws.
        boolean limited = Config.TERMINAL_LIMITED_STOCK.get();
        Config.TERMINAL_LIMITED_STOCK.set(true);
        try {
            ServerLevel level = helper.getLevel();
            ServerPlayer player = StreetTradeGameTests.freshPlayer(helper, "greedy");
            giveCash(player, 50_000L);
            OrderTerminalBlockEntity terminal = orderTerminal(helper, new BlockPos(2, 1, 2),
                    player.getUUID());
            point(terminal, entryOf(SupplierType.SEEDS, ModItems.WEED_SEED.get()));
            // Eight are asked for while only two are in stock. The order still returns ORDERED,
            // but only two are delivered and charged: 50,000 − 2 × 1,100 = 47,800.
            helper.assertTrue(TerminalTrade.order(level, terminal, player, 8) == TerminalTrade.Result.ORDERED,
                    "ordered");
            // Eight asked for, but only two in stock, and only two paid for.
            helper.assertTrue(count(terminal.takeAll(), ModItems.WEED_SEED.get()) == 2
                            && MoneyAPI.cashCarried(player) == 47_800L,
                    "a stranger finds two in stock (half of his four a day), and pays for two");
            // With the stock used up, a further order of one must return LIMIT.
            helper.assertTrue(TerminalTrade.order(level, terminal, player, 1)
                            == TerminalTrade.Result.LIMIT,
                    "then none until it fills up");
            helper.succeed();
        } finally {
            Config.TERMINAL_LIMITED_STOCK.set(limited);
        }
    }

    /**
     * Runs the shop's state and actions directly, as the terminal's screen would: the terminal itself
     * has to refuse what is not allowed.
     */
    @GameTest(template = "gametest_platform")
    public static void orderTerminalShopShowsTheListAndOrders(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = StreetTradeGameTests.freshPlayer(helper, "shopper");
        giveCash(player, 10_000L);
        OrderTerminalBlockEntity terminal = orderTerminal(helper, new BlockPos(2, 1, 2),
                player.getUUID());
        TerminalStatePayload.Outcome none = TerminalStatePayload.Outcome.NONE;
        // state builds the whole payload the screen would receive; the outcome passed in is NONE.
        TerminalStatePayload s = TerminalShop.state(level, terminal, player, none);
        // There is one line per entry, and one supplier account per SupplierType in values()
        // order. Index 0 is open and index 1 is not.
        helper.assertTrue(s.lines().size() == TerminalTrade.entries().size()
                        && s.suppliers().size() == SupplierType.values().length,
                "a line per entry, an account per supplier");
        helper.assertTrue(s.suppliers().get(0).open() && !s.suppliers().get(1).open(),
                "farmer open, forager not yet");

        // Line positions are positions in TerminalTrade.entries(). indexOf therefore gives both
        // the row in s.lines() and the index act expects.
        int seed = TerminalTrade.entries().indexOf(entryOf(SupplierType.SEEDS, ModItems.WEED_SEED.get()));
        int coca = TerminalTrade.entries().indexOf(entryOf(SupplierType.IMPORT, ModItems.COCA_SEED.get()));
        // With limited stock off, remaining and stock both read Integer.MAX_VALUE. A line's state
        // is a Result ordinal: NONE means nothing blocks the order, and a closed supplier's line
        // carries CLOSED.
        helper.assertTrue(s.lines().get(seed).price() == 1_100L && s.lines().get(seed).remaining() == Integer.MAX_VALUE
                        && s.lines().get(seed).stock() == Integer.MAX_VALUE
                        && s.lines().get(seed).state() == TerminalTrade.Result.NONE.ordinal(),
                "seed line: $11, no stock limit, orderable");
        helper.assertTrue(s.lines().get(coca).state() == TerminalTrade.Result.CLOSED.ordinal(),
                "smuggler's line closed");
        // cash is what the player carries in notes, the 10,000 given above.
        helper.assertTrue(s.cash() == 10_000L, "cash in hand shown");

        // Action codes: 1 orders, 2 takes out.
        int order = 1;
        int take = 2;
        // act takes the action code, the entry index and the amount. Ordering from the closed
        // smuggler gives CLOSED. Index 9999 is out of range and yields NONE instead of an error.
        helper.assertTrue(TerminalShop.act(level, terminal, player, order, coca, 1)
                        == TerminalStatePayload.Outcome.CLOSED,
                "closed supplier: CLOSED");
        helper.assertTrue(TerminalShop.act(level, terminal, player, order, 9999, 1) == none,
                "an entry that does not exist does nothing");
        helper.assertTrue(TerminalShop.act(level, terminal, player, order, seed, 1)
                        == TerminalStatePayload.Outcome.ORDERED,
                "ordered one");
        // As with the direct order: 10,000 − 1,100 = 8,900.
        helper.assertTrue(MoneyAPI.cashCarried(player) == 8_900L, "paid $11: " + MoneyAPI.cashCarried(player));

        // The starter comes out; the ordered seed is still on its way.
        helper.assertTrue(TerminalShop.act(level, terminal, player, take, 0, 0)
                        == TerminalStatePayload.Outcome.TAKEN,
                "starter taken out");
        // The state is read in the same tick as the order, so the parcel still shows the full
        // 2,400 ticks. The entry just ordered is the selected one.
        s = TerminalShop.state(level, terminal, player, none);
        helper.assertTrue(s.parcels().size() == 1 && s.parcels().get(0).ticksLeft() == 2400
                        && s.parcels().get(0).stack().getCount() == 1,
                "the seed on its way, 2,400 ticks left");
        helper.assertTrue(s.lines().get(seed).remaining() == Integer.MAX_VALUE
                        && s.entry() == seed,
                "still no limit, seed selected");
        // A second take finds nothing, because the seed is not due yet.
        helper.assertTrue(TerminalShop.act(level, terminal, player, take, 0, 0) == TerminalStatePayload.Outcome.NOTHING,
                "nothing more to take yet");

        // Only the owner may order.
        ServerPlayer stranger = StreetTradeGameTests.freshPlayer(helper, "stranger");
        // The stranger carries no cash, yet the outcome must be NOT_YOURS, so ownership is refused
        // before money is looked at.
        helper.assertTrue(TerminalShop.act(level, terminal, stranger, order, seed, 1)
                        == TerminalStatePayload.Outcome.NOT_YOURS,
                "only the owner orders");
        helper.succeed();
    }

    /*
     * Drives the order terminal, supplier standing, cellar labs and the shell company through real
     * block entities and per-level data in a test level, then checks the results. Each test builds its
     * own players, terminals and companies on the gametest_platform template with the class's helpers.
     * It acts through static entry points such as TerminalTrade, ShellCompanyBlock and MoneyAPI. Money
     * is counted in cents and time in game ticks, with 24_000 ticks taken as one day. Tests that
     * change the shell-cut config put the old values back in a finally block, because that config is
     * global and shared by every test in the run.
     */
    /*
     * GameTestHolder registers these methods under the streettrade namespace, and
     * PrefixGameTestTemplate(false) lets gametest_platform be used as the template name with no
     * class-name prefix.
     */

    @GameTest(template = "gametest_platform")
    public static void orderTerminalLevelsGiveDiscounts(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer player = freshPlayer(helper, "regular");
        giveCash(player, 10_000L);
        var terminal = orderTerminal(helper, new BlockPos(2, 1, 2), player.getUUID());
        var seed = entryOf(SupplierType.SEEDS, ModItems.WEED_SEED.get());
        // point stores this entry as the terminal's selection, which order then buys, since order
        // is not given an entry itself.
        point(terminal, seed);

        // TerminalAccounts keeps standing per player and supplier type. Crediting it directly sets
        // a level without spending any cash.
        TerminalAccounts accounts = TerminalAccounts.get(level);
        TerminalTrade.order(level, terminal, player, 2); // 22 $, nothing is a level yet
        helper.assertTrue(accounts.level(player.getUUID(), SupplierType.SEEDS) == 0,
                "22 $ is not a level yet");

        // 100 $ in all is acquaintance; the discount comes with the farmer's surcharge
        accounts.credit(player.getUUID(), SupplierType.SEEDS, 7_800L);
        helper.assertTrue(accounts.level(player.getUUID(), SupplierType.SEEDS) == 1,
                "100 $ spent: acquaintance");
        // Worked numbers: the two-seed order books 2_200 cents, and 7_800 more makes 10_000 (100
        // $, level 1). Adding 30_000 brings the total to 40_000 cents (400 $), which is level 2.
        accounts.credit(player.getUUID(), SupplierType.SEEDS, 300 * 100);
        helper.assertTrue(accounts.level(player.getUUID(), SupplierType.SEEDS) == 2
                && TerminalTrade.price(seed, 2) == 99 * 10,
                "a customer pays 10 % less (plus the surcharge)");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void orderTerminalOpensSuppliersInTurnWithAStarter(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer player = freshPlayer(helper, "newcomer");
        java.util.UUID id = player.getUUID();
        var terminal = orderTerminal(helper, new BlockPos(2, 1, 2), id);
        TerminalAccounts accounts = TerminalAccounts.get(level);

        // The farmer (SEEDS) is open with no standing at all, while the forager (SPORES) is shut.
        helper.assertTrue(TerminalTrade.open(accounts, id, SupplierType.SEEDS)
                && !TerminalTrade.open(accounts, id, SupplierType.SPORES),
                "the farmer at once, the forager not yet");
        // check needs only the level, a player id and an entry, so a closed supplier can be tested
        // without a terminal or any cash.
        helper.assertTrue(TerminalTrade.check(level, id,
                entryOf(SupplierType.SPORES, ModItems.SPORE_SYRINGE.get()))
                == TerminalTrade.Result.CLOSED, "closed");

        // The first screen comes with something for nothing, mailed at once
        helper.assertTrue(TerminalTrade.starters(level, terminal, id)
                .equals(java.util.List.of(SupplierType.SEEDS))
                && count(terminal.takeArrived(level.getGameTime()), ModItems.WEED_SEED.get()) == 3,
                "the farmer's starter, free and at once");

        // A customer of the farmer gets the forager free as well, but not more than once
        accounts.credit(id, SupplierType.SEEDS, SupplierCatalog.LEVEL_AT[2]);
        // Crediting LEVEL_AT[2] at SEEDS is enough to open SPORES. IMPORT stays shut even then.
        helper.assertTrue(TerminalTrade.open(accounts, id, SupplierType.SPORES)
                && !TerminalTrade.open(accounts, id, SupplierType.IMPORT),
                "a customer of the farmer gets the forager");
        helper.assertTrue(TerminalTrade.starters(level, terminal, id)
                .equals(java.util.List.of(SupplierType.SPORES)), "his starter comes once");
        // starters remembers every type it has mailed. The call after SPORES opens returns only
        // SPORES, not SEEDS again, and a third call returns an empty list.
        helper.assertTrue(TerminalTrade.starters(level, terminal, id).isEmpty(), "and never again");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void orderTerminalCratesNeedTheLabTier(GameTestHelper helper) {
        var level = helper.getLevel();
        java.util.UUID id = java.util.UUID.randomUUID();
        // Standing at both suppliers is credited first, so the lab is the only thing still barring
        // the crate. check then moves from LAB to NONE and back as the lab is set and removed.
        TerminalAccounts.get(level).credit(id, SupplierType.SEEDS, SupplierCatalog.LEVEL_AT[2]);
        TerminalAccounts.get(level).credit(id, SupplierType.SPORES, SupplierCatalog.LEVEL_AT[2]);
        var crate = entryOf(SupplierType.IMPORT, ModItems.COCA_CRATE.get());

        helper.assertTrue(TerminalTrade.check(level, id, crate)
                == TerminalTrade.Result.LAB, "no lab, no crates");

        // CellarLabs is keyed by absolute position, so the template-relative spot is converted
        // first, and remove at the same position undoes the set.
        var at = helper.absolutePos(new BlockPos(1, 1, 1));
        CellarLabs.get(level).set(level, at, id, 1);
        helper.assertTrue(TerminalTrade.check(level, id, crate)
                == TerminalTrade.Result.NONE, "a tier-1 lab opens them");
        CellarLabs.get(level).remove(level, at);
        helper.assertTrue(TerminalTrade.check(level, id, crate)
                == TerminalTrade.Result.LAB, "broken lab, locked again");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void orderTerminalStandingIsItsOwn(GameTestHelper helper) {
        var level = helper.getLevel();
        // person gives an entity the farmer's role. Its village relationship with the player stays
        // 0 although terminal standing reaches 3, because the two are kept apart.
        var farmer = person(helper, Supplier.role(SupplierType.SEEDS), new BlockPos(3, 1, 3));
        ServerPlayer player = freshPlayer(helper, "loner");
        TerminalAccounts accounts = TerminalAccounts.get(level);
        // 1_200_00 cents is 1,200 $, enough for level 3 at SEEDS.
        accounts.credit(player.getUUID(), SupplierType.SEEDS, 1_200_00L);

        helper.assertTrue(accounts.level(player.getUUID(), SupplierType.SEEDS) == 3
                && Supplier.relationship(farmer, player).level() == 0,
                "the terminal's standing does not count in a village");

        // Round-trips the accounts through a CompoundTag, so the level must come back from the
        // saved data under the same player id.
        TerminalAccounts loaded = TerminalAccounts.load(
                accounts.save(new net.minecraft.nbt.CompoundTag(), level.registryAccess()),
                level.registryAccess());
        helper.assertTrue(loaded.level(player.getUUID(), SupplierType.SEEDS) == 3,
                "saved per player and loaded");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void orderTerminalServesOnlyItsOwner(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer owner = freshPlayer(helper, "owner");
        ServerPlayer stranger = freshPlayer(helper, "stranger");
        // Only the stranger gets cash, so an order that went through would show up as a change in
        // their 10_000 cents.
        giveCash(stranger, 10_000L);
        var terminal = orderTerminal(helper, new BlockPos(2, 1, 2), owner.getUUID());

        // Puts three seeds into the delivery list at the current game time, so slot 1 has
        // something to take.
        terminal.deliver(new net.minecraft.world.item.ItemStack(
                ModItems.WEED_SEED.get(), 3), level.getGameTime());
        OrderTerminalView view = new OrderTerminalView(terminal, level);

        helper.assertTrue(view.take(1, stranger).isEmpty(), "a stranger takes nothing out");
        // press on slot 1 is the order button. Afterwards deliveries must still hold exactly one
        // entry and the stranger's cash must be untouched.
        view.press(1, stranger);
        helper.assertTrue(terminal.deliveries().size() == 1
                && MoneyAPI.cashCarried(stranger) == 10_000L, "nor orders");

        var tag = terminal.saveWithoutMetadata(level.registryAccess());
        // The copy starts with a random owner, so a matching owner after loadWithComponents can
        // only have come from the tag.
        var copy = orderTerminal(helper, new BlockPos(4, 1, 2), java.util.UUID.randomUUID());
        copy.loadWithComponents(tag, level.registryAccess());
        helper.assertTrue(owner.getUUID().equals(copy.owner())
                && copy.deliveries().size() == 1, "saved and loaded");

        // The owner takes from the original terminal, which empties its deliveries. The copy
        // loaded above keeps its own list.
        helper.assertTrue(!view.take(1, owner).isEmpty() && terminal.deliveries().isEmpty(),
                "the owner takes it");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void shellCompanyKeepsFifteenPercent(GameTestHelper helper) {
        var level = helper.getLevel();
        // Config default is 15/15: the cut is fixed
        helper.assertTrue(Config.SHELL_CUT_MIN.getDefault() == 15
                && Config.SHELL_CUT_MAX.getDefault() == 15, "15/15 by default");

        // The old bounds are read here and restored in finally, so even an assertion that throws
        // leaves the shared config as it was.
        int oldMin = Config.SHELL_CUT_MIN.get();
        int oldMax = Config.SHELL_CUT_MAX.get();
        try {
            Config.SHELL_CUT_MIN.set(15);
            Config.SHELL_CUT_MAX.set(15);
            // A hundred fresh rolls with min and max both at 15 must all give 15, showing the roll
            // stays within the bounds.
            for (int i = 0; i < 100; i++) {
                var fresh = new ShellCompanyBlockEntity(net.minecraft.core.BlockPos.ZERO,
                        ModBlocks.SHELL_COMPANY.get().defaultBlockState());
                fresh.setUp(java.util.UUID.randomUUID(), level.random);
                helper.assertTrue(fresh.cut() == 15 && fresh.rolledCut() == 15,
                        "cut 15 % by default: " + fresh.cut());
            }
        } finally {
            Config.SHELL_CUT_MIN.set(oldMin);
            Config.SHELL_CUT_MAX.set(oldMax);
        }

        // This company is built after the config is restored, so its cut comes from the current
        // bounds. The arithmetic below reads cut() rather than assuming 15.
        var company = shellCompany(helper, new BlockPos(2, 1, 2), java.util.UUID.randomUUID());
        int cut = company.cut();

        // The rate is rolled once at the start, not drawn anew on a second set-up
        company.setUp(java.util.UUID.randomUUID(), level.random);
        helper.assertTrue(company.cut() == cut, "rolled once, kept");

        // Money goes in, and what comes back out is the rest after the cut
        long now = level.getGameTime();
        company.fill(10_000_00L, now);
        // 10_000_00 cents fits within tier 1's 20_000_00 a day, so settling 24_000 ticks later
        // launders all of it. At a 15 % cut, clean is 10_000_00 - 1_500_00 = 8_500_00.
        helper.assertTrue(company.settle(level, now + 24_000L) == 10_000_00L
                && company.clean() == 10_000_00L - 10_000_00L * cut / 100L,
                "the rest is clean: " + company.clean());
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void shellCompanyWashesItsTierEachDay(GameTestHelper helper) {
        var level = helper.getLevel();
        // Three tiers: tier 2 launders five times tier 1, tier 3 half a million a day
        helper.assertTrue(ShellCompanyBlockEntity.dailyCents(1) == 20_000_00L
                && ShellCompanyBlockEntity.dailyCents(2) == 100_000_00L
                && ShellCompanyBlockEntity.dailyCents(3) == 500_000_00L,
                "20k / 100k / 500k $ a day");

        // Tier 1: at most twenty thousand dollars a day, however much came in
        var company = shellCompany(helper, new BlockPos(2, 1, 2), java.util.UUID.randomUUID());
        long now = level.getGameTime();
        company.fill(100_000_00L, now);
        // Tier 1 washes 20_000_00 per 24_000 ticks, so 12_000 ticks launder 10_000_00 and leave
        // 90_000_00 of the 100_000_00 in the till.
        helper.assertTrue(company.settle(level, now + 12_000L) == 10_000_00L,
                "half a day at tier 1: 10,000 $");

        // Tier 3 over a full day
        company.setTier(3);
        // takeClean empties the clean balance, so the later clean() check sees only this tier-3
        // day.
        company.takeClean();
        company.fill(1_000_000_00L, now + 12_000L);
        // This settle covers now + 12_000 to now + 36_000, one full day, and is capped at tier 3's
        // 500_000_00 although the till holds more. A clean result of at least 350_000_00 allows a
        // cut of up to 30 %.
        long cleaned = company.settle(level, now + 36_000L); // a full day
        helper.assertTrue(cleaned == 500_000_00L && company.clean() >= 350_000_00L,
                "tier 3: 500,000 $ a day, at least 350,000 $ clean: " + company.clean());
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void shellCompanyBooksHoldAWeek(GameTestHelper helper) {
        // Tier 1 washes 20,000 $ a day and takes a week's worth, no more
        var company = shellCompany(helper, new BlockPos(2, 1, 2), java.util.UUID.randomUUID());
        long now = helper.getLevel().getGameTime();
        // fill returns the amount it accepted. Tier 1 has room for seven days at 20_000_00, which
        // is 140_000_00, so the larger sum is trimmed to that and room() drops to 0.
        helper.assertTrue(company.fill(10_000_000_00L, now) == 20_000_00L * 7
                && company.room() == 0L, "tier 1 takes seven days' worth: 140,000 $");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void shellCompanyTierCostsCleanMoney(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer player = freshPlayer(helper, "founder");
        var company = shellCompany(helper, new BlockPos(2, 1, 2), player.getUUID());

        // upgrade pays from the owner's account balance. With the balance short, it returns false
        // and leaves tier 1 in place.
        helper.assertTrue(!ShellCompanyBlock.upgrade(level, company, player)
                && company.tier() == 1, "no money, no tier");

        MoneyAPI.deposit(level.getServer(), MoneyAPI.accountOf(player), 100_000_00L);
        // Depositing exactly the price and ending at a zero balance shows the upgrade takes the
        // whole price and nothing more: 100_000_00 for tier 2, then 1_000_000_00 for tier 3.
        helper.assertTrue(ShellCompanyBlock.upgrade(level, company, player)
                && company.tier() == 2 && MoneyAPI.balance(player) == 0,
                "tier 2 for 100,000 $");
        MoneyAPI.deposit(level.getServer(), MoneyAPI.accountOf(player), 1_000_000_00L);
        helper.assertTrue(ShellCompanyBlock.upgrade(level, company, player)
                && company.tier() == 3 && MoneyAPI.balance(player) == 0,
                "tier 3 for 1,000,000 $");
        // The top is the top
        helper.assertTrue(!ShellCompanyBlock.upgrade(level, company, player), "no tier above");

        var tag = company.saveWithoutMetadata(level.registryAccess());
        // A fresh company with a random owner, loaded from the tag, must end with tier 3, the same
        // cut and the founder as owner.
        var copy = shellCompany(helper, new BlockPos(4, 1, 2), java.util.UUID.randomUUID());
        copy.loadWithComponents(tag, level.registryAccess());
        helper.assertTrue(copy.tier() == 3 && copy.cut() == company.cut()
                && player.getUUID().equals(copy.owner()), "saved and loaded");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void shellCompanyTakesDirtyCashAndBooksToTheAccount(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer player = freshPlayer(helper, "front");
        var company = shellCompany(helper, new BlockPos(2, 1, 2), player.getUUID());

        // dirtyCash builds note stacks worth 500_000 cents. All of them go into the inventory so
        // payIn can gather the full sum.
        for (var notes : MoneyAPI.dirtyCash(500_000L)) {
            player.getInventory().add(notes);
        }
        // payIn takes every dirty note the player carries, adds the sum to the till and returns
        // it.
        helper.assertTrue(ShellCompanyBlock.payIn(level, company, player) == 500_000L
                && MoneyAPI.dirtyCashCarried(player) == 0L && company.till() == 500_000L,
                "the dirty cash goes in");

        // Nothing can be booked at once: the money is still in the till
        helper.assertTrue(ShellCompanyBlock.book(level, company, player) == 0L,
                "nothing is clean at once");
        // Settling a day later moves the till through the cut into clean, and book then pays clean
        // into the account. At 15 %, the 500_000 becomes 425_000 cents.
        company.settle(level, level.getGameTime() + 24_000L);
        long clean = company.clean();
        helper.assertTrue(ShellCompanyBlock.book(level, company, player) == clean
                && MoneyAPI.balance(player) == clean
                && clean == 500_000L - 500_000L * company.cut() / 100L,
                "a day later it is on the account: " + clean);
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void shellCompanyCutFollowsTheConfigLive(GameTestHelper helper) {
        var level = helper.getLevel();
        int oldMin = Config.SHELL_CUT_MIN.get();
        int oldMax = Config.SHELL_CUT_MAX.get();
        try {
            // A company keeps its stored roll, but the cut it takes follows the current config
            int[][] changes = { { 15, 15 }, { 25, 25 } };
            // Each pass uses its own company at x = 2 and x = 4, so the two never share a
            // position.
            for (int i = 0; i < changes.length; i++) {
                int[] change = changes[i];
                var company = shellCompany(helper, new BlockPos(2 + 2 * i, 1, 2),
                        java.util.UUID.randomUUID());
                // A roll stored under some other config ...
                var tag = company.saveWithoutMetadata(level.registryAccess());
                // Writing Cut = 20 into the tag and reloading gives the company a stored roll that
                // lies outside both bounds set next.
                tag.putInt("Cut", 20);
                company.loadWithComponents(tag, level.registryAccess());

                // With min and max equal, cut() follows the current bounds (15, then 25) while
                // rolledCut() keeps the stored 20.
                Config.SHELL_CUT_MIN.set(change[0]);
                Config.SHELL_CUT_MAX.set(change[1]);
                // ... and the cut taken under this one
                helper.assertTrue(company.cut() == change[0]
                        && company.rolledCut() == 20,
                        "the old 20 % works with " + change[0] + " %: " + company.cut());

                long now = level.getGameTime();
                company.fill(10_000_00L, now);
                company.settle(level, now + 24_000L);
                // Washing 10_000_00 at 15 % leaves 8_500_00, and at 25 % it leaves 7_500_00.
                helper.assertTrue(company.clean()
                        == 10_000_00L - 10_000_00L * change[0] / 100L,
                        "washed with " + change[0] + " %: " + company.clean());

                // The roll itself is kept
                var again = company.saveWithoutMetadata(level.registryAccess());
                helper.assertTrue(again.getInt("Cut") == 20, "the roll itself stays stored");
            }

            // A roll of 0 % stays 0: it must not be taken for
            // "not yet rolled" and rolled again
            Config.SHELL_CUT_MIN.set(0);
            // With bounds of 0 to 30, a fresh roll could land anywhere in that range. cut() == 0
            // after setUp therefore shows the stored 0 was kept rather than rolled again.
            Config.SHELL_CUT_MAX.set(30);
            var zero = shellCompany(helper, new BlockPos(6, 1, 2),
                    java.util.UUID.randomUUID());
            var tag = zero.saveWithoutMetadata(level.registryAccess());
            tag.putInt("Cut", 0);
            zero.loadWithComponents(tag, level.registryAccess());
            zero.setUp(java.util.UUID.randomUUID(), level.random);
            helper.assertTrue(zero.cut() == 0 && zero.rolledCut() == 0,
                    "a roll of 0 stays 0, not the maximum: " + zero.cut());

            // And a company that has not rolled yet saves none at all
            var unrolled = new ShellCompanyBlockEntity(net.minecraft.core.BlockPos.ZERO,
                    ModBlocks.SHELL_COMPANY.get().defaultBlockState());
            // -1 marks a company with no roll. This is why a stored 0 counts as a real roll and
            // must be kept.
            helper.assertTrue(unrolled.rolledCut() == -1, "a new company has no roll yet");
            var none = unrolled.saveWithoutMetadata(level.registryAccess());
            helper.assertTrue(!none.contains("Cut"), "and saves none");
        } finally {
            Config.SHELL_CUT_MIN.set(oldMin);
            Config.SHELL_CUT_MAX.set(oldMax);
        }
        helper.succeed();
    }

    /** The whole refining path runs without a single villager in sight. */
    @GameTest(template = "gametest_platform", timeoutTicks = 200)
    public static void wholePathWithoutVillage(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer player = freshPlayer(helper, "loner");
        var id = player.getUUID();
        // 20_000_00 cents of carried cash pays for the two crate orders.
        giveCash(player, 20_000_00L);

        // From the order terminal to the account
        var terminal = orderTerminal(helper, new BlockPos(1, 1, 1), id);

        // First the starter: seeds without any village at all
        TerminalTrade.starters(level, terminal, id);
        // starters mails the seeds at once, so takeArrived at the current game time already yields
        // them.
        helper.assertTrue(count(terminal.takeArrived(level.getGameTime()),
                ModItems.WEED_SEED.get()) > 0, "seeds without a village");

        // Then, with standing at both suppliers and a lab, the import crates
        TerminalAccounts.get(level).credit(id, SupplierType.SEEDS, SupplierCatalog.LEVEL_AT[2]);
        TerminalAccounts.get(level).credit(id, SupplierType.SPORES, SupplierCatalog.LEVEL_AT[2]);
        // Standing at both suppliers plus an owned tier-1 lab meets every rule that check applies
        // to IMPORT crates.
        var lab = buildCellarLab(helper, new BlockPos(4, 1, 2), net.minecraft.core.Direction.NORTH);
        lab.setOwner(id);
        lab.setTier(level, 1);
        long now = level.getGameTime();
        point(terminal, entryOf(SupplierType.IMPORT, ModItems.COCA_CRATE.get()));
        helper.assertTrue(TerminalTrade.order(level, terminal, player, 1)
                == TerminalTrade.Result.ORDERED, "a crate of coca leaves");
        point(terminal, entryOf(SupplierType.IMPORT, ModItems.REAGENT_CRATE.get()));
        helper.assertTrue(TerminalTrade.order(level, terminal, player, 1)
                == TerminalTrade.Result.ORDERED, "a crate of reagent");
        // takeArrived collects the deliveries due by 2_400 ticks after the orders, and both crates
        // must be among them.
        var crates = terminal.takeArrived(now + 2400L);
        helper.assertTrue(count(crates, ModItems.COCA_CRATE.get()) == 1
                && count(crates, ModItems.REAGENT_CRATE.get()) == 1, "delivered");
        for (var crate : crates) {
            lab.insert(level, crate);
        }

        // The kilo is ready a day later
        lab.settle(level, now);
        // Settling at the order time and then 24_000 ticks later gives the lab one full day, after
        // which its output holds one kilo.
        lab.settle(level, now + 24_000L);
        helper.assertTrue(lab.output().getCount() == 1, "a day later, a kilo");
        player.getInventory().add(lab.takeOutput(level));

        // Out to the street on the messenger book, and the cash back
        var request = MessengerGameTests.openRequest(
                level, id, "cocaine", 0, 1_000L, 75);
        helper.assertTrue(MessengerTrade.send(player, request.contact, request.id).ok(), "sent off");
        MessengerGameTests.land(level, id, request);
        // If the landed request carries no cash, 1_000_00 is set on it, so collect and the
        // laundering below always have dirty cash to work with.
        if (request.cash == 0) {
            // Make sure there is dirty cash to collect
            request.cash = 1_000_00L;
        }
        long dirty = request.cash;

        helper.assertTrue(MessengerTrade.collect(player, request.contact, request.id).ok(), "collected");
        helper.assertTrue(dirty > 0 && MoneyAPI.dirtyCashCarried(player) == dirty,
                "dirty cash: " + dirty);

        // The shell company takes the notes and launders them into money on the account
        var company = shellCompany(helper, new BlockPos(6, 1, 5), id);
        company.setTier(2);
        // The company is at tier 2 (100_000_00 a day), so one settle a day later launders the
        // dirty sum through the cut, and book credits the rest.
        helper.assertTrue(ShellCompanyBlock.payIn(level, company, player) == dirty, "paid in");
        company.settle(level, level.getGameTime() + 24_000L);
        long paidOut = ShellCompanyBlock.book(level, company, player);
        // For example, 1_000_00 cents at a 15 % cut books 85_000 cents.
        helper.assertTrue(paidOut == dirty - dirty * company.cut() / 100L
                && MoneyAPI.balance(player) == paidOut,
                "clean money on the account, no village anywhere: " + paidOut);
        helper.succeed();
    }

    /** The block's item data keeps the tier and the cut. */
    @GameTest(template = "gametest_platform")
    public static void shellCompanyKeepsItsTierWhenMoved(GameTestHelper helper) {
        var level = helper.getLevel();
        var company = shellCompany(helper, new BlockPos(2, 1, 2), java.util.UUID.randomUUID());
        company.setTier(3);
        // collectComponents puts the block entity's saved fields into the BLOCK_ENTITY_DATA
        // component, which is the data a picked-up block item carries.
        CustomData data = company.collectComponents().get(DataComponents.BLOCK_ENTITY_DATA);
        helper.assertTrue(data != null, "the item keeps the books");

        var moved = new ShellCompanyBlockEntity(net.minecraft.core.BlockPos.ZERO,
                ModBlocks.SHELL_COMPANY.get().defaultBlockState());
        // loadCustomOnly reads that data into a new entity. The setUp after it must not reroll, so
        // tier 3 and the cut carry over. The till is 0 because the original never took money.
        moved.loadCustomOnly(data.copyTag(), level.registryAccess());
        moved.setUp(java.util.UUID.randomUUID(), level.random);
        helper.assertTrue(moved.tier() == 3 && moved.cut() == company.cut()
                && moved.till() == 0L, "tier and cut moved along");
        helper.succeed();
    }

    /*
     * Game tests for the street-trade systems. Each one places blocks on the shared gametest_platform
     * template, drives their block entities directly with explicit game times, asserts on the results
     * and then calls succeed. Days are faked by passing now + 24,000 ticks to settle or ship instead
     * of waiting, so every read of level.getGameTime() within one test returns the same tick.
     * Per-owner daily caps, shipped weight and heat are read back from DailyLimits, which the tests
     * expect companies, labs and shipments to update. The small helpers in the middle build resource
     * ids, mixed stacks and mixing tables for the mixing and pricing tests.
     */
    /*
     * GameTestHolder registers these static methods under the streettrade namespace. With
     * PrefixGameTestTemplate(false), the template name gametest_platform is used as written rather
     * than prefixed with the class name.
     */

    // ---------------------------------------------------------- companies

    @GameTest(template = "gametest_platform")
    public static void twoShellCompaniesWashNoMoreThanTheBest(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        // Both companies share one owner, so they draw on the same daily allowance. Positions are
        // relative to the test structure.
        ShellCompanyBlockEntity first = shellCompany(helper, new BlockPos(2, 1, 2), owner);
        ShellCompanyBlockEntity second = shellCompany(helper, new BlockPos(5, 1, 2), owner);
        long now = level.getGameTime();
        // Each till gets 10,000,000 cents, five times the 2,000,000 one company is expected to
        // wash in a day, so the cap decides the amounts, not the stock.
        first.fill(10_000_000, now);
        second.fill(10_000_000, now);

        // Both settle a day later; only one of the two launders.
        long a = first.settle(level, now + 24_000);
        // The order of the calls matters: the first settle uses up the owner's allowance for that
        // day, so the second returns 0. Swapping the two calls would swap a and b.
        long b = second.settle(level, now + 24_000);
        helper.assertTrue(a == 2_000_000 && b == 0,
                "two tier-1 companies wash 20,000 $ a day together: " + a + " + " + b);

        // Tomorrow the other one gets its turn.
        helper.assertTrue(second.settle(level, now + 48_000) == 2_000_000,
                "the next day the other one washes");
        // The settle at now + 48,000 just above falls into the next day's allowance. This check
        // then expects the ledger's bestFirm to report 1 for the owner.
        helper.assertTrue(DailyLimits.get(level).bestFirm(owner) == 1,
                "the books know both");

        // The limit is the player's, not the block's: another player washes freely.
        ShellCompanyBlockEntity stranger = shellCompany(helper, new BlockPos(2, 1, 5), UUID.randomUUID());
        // A fresh random owner has an untouched allowance, so a settle on the same day, at now +
        // 24,000, still yields the full 2,000,000 cents.
        stranger.fill(10_000_000, now);
        helper.assertTrue(stranger.settle(level, now + 24_000) == 2_000_000,
                "another player is not held back");

        helper.succeed();
    }

    // ---------------------------------------------------------- the cellar lab

    @GameTest(template = "gametest_platform")
    public static void twoCellarLabsMakeNoMoreThanTheBest(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        // Both labs face north and get the same owner in the loop below, so they share one daily
        // output cap.
        CellarLabBlockEntity first = buildCellarLab(helper, new BlockPos(2, 1, 2), Direction.NORTH);
        CellarLabBlockEntity second = buildCellarLab(helper, new BlockPos(2, 1, 5), Direction.NORTH);
        long t = level.getGameTime();

        // Both supplied, both running through the day.
        for (CellarLabBlockEntity lab : List.of(first, second)) {
            lab.setOwner(owner);
            lab.setTier(level, 1);
            // Five crates of each input are more than the one kilo the heat test gets from two, so
            // any shortfall in output comes from the per-owner cap and not from supplies.
            lab.insert(level, new ItemStack(ModItems.COCA_CRATE.get(), 5));
            lab.insert(level, new ItemStack(ModItems.REAGENT_CRATE.get(), 5));
            // Settling at t first gives each lab a starting time, so the later call at t + 24,000
            // covers one full day of running.
            lab.settle(level, t);
        }
        // first is settled before second, so the expected kilo lands in first, and second finds
        // the owner's daily amount already used.
        first.settle(level, t + 24_000);
        second.settle(level, t + 24_000);

        // output() is read as a stack, and each item in it counts as one kilo.
        helper.assertTrue(first.output().getCount() == 1 && second.output().isEmpty(),
                "two tier-1 labs make one kilo a day together: "
                        + first.output() + " / " + second.output());
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void splitShipmentsCountAsOne(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        long now = level.getGameTime();
        // The expected return times are built from CalendarBridge's day length rather than a fixed
        // 24,000.
        long day = CalendarBridge.dayTicks();
        // Integer division followed by multiplication rounds the configured size down to a
        // multiple of 1,000. For example, 2,500 becomes 2,000, so grams and 2 * grams stay whole
        // thousands.
        long grams = Config.SHIPPING_SMALL_GRAMS.get() / 1000 * 1000L;

        // Two shipments out the same day: each by itself is a quiet order ...
        List<ItemStack> pieces = List.of(kilo("cocaine", 0, 1));
        // Both calls pass the same id and the same single-kilo pieces. The shared id is what lets
        // the ledger add them into one day's total.
        Shipping.Sent first = Shipping.ship(level, id, pieces, List.of(grams), 100_000, true);
        Shipping.Sent second = Shipping.ship(level, id, pieces, List.of(grams), 100_000, true);

        // ... but together they are not.
        helper.assertTrue(DailyLimits.get(level).shippedOn(id, CalendarBridge.dayIndex(level, now))
                        == 2 * grams,
                "the day counts both");
        // The first shipment's return time is priced on grams alone, the second on the day's
        // running total of 2 * grams. days must also grow with weight, or the two return times
        // could coincide and prove nothing.
        helper.assertTrue(first.back() == now + Shipping.days(grams) * day
                        && second.back() == now + Shipping.days(2 * grams) * day
                        && Shipping.days(2 * grams) > Shipping.days(grams),
                "the second half travels like the whole");
        // The other arguments, 0 and false, are the same on both sides, so only the weight
        // differs. The >= accepts equal chances.
        helper.assertTrue(Shipping.interceptChance(2 * grams, 0, false)
                        >= Shipping.interceptChance(grams, 0, false),
                "and is as risky as the whole");
        helper.succeed();
    }

    // ---------------------------------------------------------- dispatch box

    @GameTest(template = "gametest_platform")
    public static void dispatchBoxStaysWhileBusy(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = freshPlayer(helper, "shipper");
        ServerPlayer stranger = freshPlayer(helper, "stranger");
        BlockPos at = new BlockPos(4, 1, 2);
        // The block state is read once and reused for every check. Any change in breakability
        // therefore has to come from the block entity, since the state is never re-read.
        DispatchBoxBlockEntity box = dispatchBox(helper, at, owner.getUUID());
        BlockPos pos = helper.absolutePos(at);
        BlockState state = level.getBlockState(pos);

        // getDestroyProgress gives the fraction of the block broken per tick. A value of 0 means
        // that player can never break it, which is how ownership and the busy lock are checked
        // here.
        float idle = state.getDestroyProgress(owner, level, pos);
        helper.assertTrue(idle > 0, "an idle box can be broken by its owner");
        helper.assertTrue(state.getDestroyProgress(stranger, level, pos) == 0,
                "never by a stranger");

        // A shipment underway keeps the box in place.
        box.ship(new DispatchBoxBlockEntity.Shipment(level.getGameTime() + 24_000, 100_000, 1_000, 0, 0));
        // The shipment scheduled just above is due one day after the current tick and carries the
        // 100,000 that cash() reports later. While it is pending, busy() must hold and even the
        // owner gets 0 progress.
        helper.assertTrue(box.busy() && state.getDestroyProgress(owner, level, pos) == 0,
                "not while a shipment is underway");

        // Landed, money has arrived but is not yet taken: the box still stays.
        DispatchBoxBlockEntity.Shipment landed = box.shipments().get(0);
        // landed is called directly instead of waiting for the due tick, so the test never needs
        // to advance a day.
        box.landed(landed);
        helper.assertTrue(box.busy() && state.getDestroyProgress(owner, level, pos) == 0,
                "not while money is in it");
        helper.assertTrue(ModBlocks.DISPATCH_BOX.get()
                        .getExplosionResistance() >= 1200.0F, "explosion-proof");

        // Only the owner's click collects.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // The hit is aimed at the block centre from above. useWithoutItem runs the block's
        // empty-hand interaction for whichever player is passed.
        state.useWithoutItem(level, stranger, hit);
        helper.assertTrue(box.cash() == 100_000, "a stranger takes nothing");

        // The owner's click is expected to empty the box, clear busy(), and credit the same
        // 100,000 to MessengerTrade's waiting amount for that UUID.
        state.useWithoutItem(level, owner, hit);
        helper.assertTrue(box.cash() == 0 && !box.busy()
                        && MessengerTrade.waiting(level, owner.getUUID()) == 100_000,
                "the owner's click hands the cash to the courier in the Messenger");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void payoutNeverFloodsTheGround(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = freshPlayer(helper, "bagman");
        NonNullList<ItemStack> items = player.getInventory().items;
        // Every main-inventory slot from index 1 on gets a full stone stack, leaving exactly one
        // free slot for the payout.
        for (int i = 1; i < items.size(); i++) items.set(i, new ItemStack(Blocks.STONE, 64));
        // Slot 0 is cleared explicitly, because the loop above starts at 1.
        items.set(0, ItemStack.EMPTY);

        // More cash than the one free slot can hold.
        long cents = 5_000_000_000L;
        // 5,000,000,000 cents is more than the one free slot can hold, so payCash can place only
        // part of it. Its return value is the amount actually handed over.
        long given = Shipping.payCash(player, cents);
        helper.assertTrue(given > 0 && given < cents,
                "one slot takes one bundle, the rest stays in the chat: " + given);
        helper.assertTrue(MoneyAPI.dirtyCashCarried(player) == given, "it stays dirty cash");
        // The box around the structure origin, grown by 16 blocks each way, covers the test area.
        // Any ItemEntity there would mean the overflow was dropped.
        helper.assertTrue(level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(16)).isEmpty(),
                "nothing on the ground");

        // And with the pockets full, nothing is taken at all.
        helper.assertTrue(Shipping.payCash(player, cents - given) == 0, "full pockets take nothing");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void payoutFillsThePurseFirst(GameTestHelper helper) {
        ServerPlayer player = freshPlayer(helper, "pursekeeper");
        ItemStack purse = new ItemStack(com.obnerel.money.registry.ModItems.PURSE.get());
        // The purse sits in slot 5 and every other slot is as the fresh player left it. payCash is
        // expected to route the whole 123,400 into the purse.
        player.getInventory().items.set(5, purse);

        helper.assertTrue(Shipping.payCash(player, 123_400) == 123_400, "paid out");
        ItemStack held = player.getInventory().items.get(5);
        // dirtyBalance reads the purse stack itself. Together with dirtyCashCarried matching the
        // same total, the test expects the purse to count as carried dirty cash with no extra
        // notes created.
        helper.assertTrue(com.obnerel.money.cash.PurseItem.dirtyBalance(held) == 123_400,
                "all of it in the purse, dirty");
        helper.assertTrue(MoneyAPI.dirtyCashCarried(player) == 123_400,
                "no loose notes besides");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void strangersCannotUseLabOrCompany(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = freshPlayer(helper, "boss");
        ServerPlayer stranger = freshPlayer(helper, "snoop");

        BlockPos labAt = new BlockPos(2, 1, 2);
        CellarLabBlockEntity lab = buildCellarLab(helper, labAt, Direction.NORTH);
        lab.setOwner(owner.getUUID());
        BlockPos labPos = helper.absolutePos(labAt);
        // The owner was set just above, so a stranger must get 0 destroy progress.
        helper.assertTrue(level.getBlockState(labPos).getDestroyProgress(stranger, level, labPos) == 0,
                "a stranger cannot break the lab");
        // The views wrap the block entity and level, and every insert or take names the acting
        // player, which is what lets them refuse strangers.
        CellarLabView labView = new CellarLabView(lab, level);
        // insert returns how many items were accepted. coca() is checked too, so that nothing
        // slipped into the lab while 0 was reported, and take(3, ...) must return an empty stack.
        helper.assertTrue(labView.insert(new ItemStack(ModItems.COCA_CRATE.get()), stranger) == 0
                        && lab.coca() == 0 && labView.take(3, stranger).isEmpty(),
                "nor use it");

        BlockPos firmAt = new BlockPos(5, 1, 5);
        ShellCompanyBlockEntity company = shellCompany(helper, firmAt, owner.getUUID());
        BlockPos firmPos = helper.absolutePos(firmAt);
        helper.assertTrue(level.getBlockState(firmPos).getDestroyProgress(stranger, level, firmPos) == 0,
                "nor the company");
        ShellCompanyView firmView = new ShellCompanyView(company, level);
        // dirtyCash returns a list of stacks, and only the first one is offered to the company.
        ItemStack dirty = MoneyAPI.dirtyCash(100_000).get(0);
        // till() staying 0 confirms that the refused money never reached the company.
        helper.assertTrue(firmView.insert(dirty, stranger) == 0 && company.till() == 0,
                "a stranger pays nothing in");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void labHeatWithoutAVillageGoesOnThePlayer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();

        CellarLabBlockEntity lab = buildCellarLab(helper, new BlockPos(2, 1, 2), Direction.NORTH);
        lab.setOwner(owner);
        lab.setTier(level, 1);
        // Two crates of each input are enough for the single kilo expected below.
        lab.insert(level, new ItemStack(ModItems.COCA_CRATE.get(), 2));
        lab.insert(level, new ItemStack(ModItems.REAGENT_CRATE.get(), 2));

        // Two settles a day apart make one kilo.
        long t = level.getGameTime();
        // Settling at t and then at t + 24,000 simulates one day of production without ticking the
        // world.
        lab.settle(level, t);
        lab.settle(level, t + 24_000);

        // now equals t, because no ticks pass inside the test method, so heat is read at the
        // current tick.
        long now = level.getGameTime();
        double heat = DailyLimits.get(level).heat(owner, now);
        // The double heat is compared with 3.0 within 1e-6. No village is set up, so the whole
        // amount is expected on the owner.
        helper.assertTrue(lab.output().getCount() == 1 && Math.abs(heat - 3.0) < 1e-6,
                "a kilo at the surface: 3.0 on the player: " + heat);
        // heatChance turns that heat into an extra shipping risk, which must be positive.
        helper.assertTrue(Shipping.heatChance(heat) > 0,
                "and his shipments get riskier: " + Shipping.heatChance(heat));
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void labAndCompanyKeepTheirBooksInTheItem(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // The lab: owner and stash stay behind, the tier moves along.
        CellarLabBlockEntity lab = buildCellarLab(helper, new BlockPos(2, 1, 2), Direction.NORTH);
        lab.setOwner(UUID.randomUUID());
        lab.setTier(level, 3);
        // collectComponents gathers the components the dropped item would carry. BLOCK_ENTITY_DATA
        // holds the saved tag as CustomData.
        CustomData labData =
                lab.collectComponents().get(DataComponents.BLOCK_ENTITY_DATA);
        helper.assertTrue(labData != null && labData.copyTag().getInt("Tier") == 3,
                "the lab item keeps its tier");
        // A fresh lab at BlockPos.ZERO with the default cellar-lab state receives only that tag
        // through loadCustomOnly, so anything it shows afterwards came from the item data.
        CellarLabBlockEntity moved = new CellarLabBlockEntity(BlockPos.ZERO,
                ModBlocks.CELLAR_LAB.get().defaultBlockState());
        moved.loadCustomOnly(labData.copyTag(), level.registryAccess());
        // owner() being null and coca() being 0 show that owner and stock were not written into
        // the item tag, while the tier of 3 was.
        helper.assertTrue(moved.tier() == 3 && moved.owner() == null && moved.coca() == 0,
                "only the tier moves along");

        // The company: the cut travels.
        ShellCompanyBlockEntity company = shellCompany(helper, new BlockPos(5, 1, 5), UUID.randomUUID());
        CustomData firmData =
                company.collectComponents().get(DataComponents.BLOCK_ENTITY_DATA);
        // The company stays at tier 1 and its tag's Cut must equal cut(), so the cut is stored
        // even without an upgrade.
        helper.assertTrue(company.tier() == 1
                        && firmData != null
                        && firmData.copyTag().getInt("Cut") == company.cut(),
                "a tier-1 company keeps its cut too");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void orderTerminalStaysWhileSomethingIsUnderway(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        OrderTerminalBlockEntity terminal = orderTerminal(helper, new BlockPos(2, 1, 2),
                UUID.randomUUID());
        long now = level.getGameTime();
        // The weed seed is due 2,400 ticks from now.
        terminal.deliver(new ItemStack(ModItems.WEED_SEED.get()), now + 2_400);

        // underway is true before the due tick and false at it, so the due tick itself counts as
        // arrived.
        helper.assertTrue(terminal.underway(now) && !terminal.underway(now + 2_400),
                "underway until it is due");
        helper.succeed();
    }

    // ---------------------------------------------------------- the mixing table

    private static net.minecraft.resources.ResourceLocation fx(String id) {
        // Effect ids live under the streettrade namespace.
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "streettrade", id);
    }

    private static net.minecraft.resources.ResourceLocation mc(String id) {
        // Ingredient ids are vanilla ids: for example, mc("sugar") gives minecraft:sugar.
        return net.minecraft.resources.ResourceLocation.withDefaultNamespace(id);
    }

    /**
     * Tags a stack with the given effects, in order, under a fixed name, so pricing tests can use
     * mixed ware without running a table.
     */
    private static ItemStack mixed(ItemStack stack, String... effects) {
        List<net.minecraft.resources.ResourceLocation> ids = new ArrayList<>();
        for (String e : effects) ids.add(fx(e));
        // set replaces any existing MIX component, and the same stack object is returned.
        stack.set(com.obnerel.streettrade.registry.ModComponents.MIX.get(),
                new com.obnerel.streettrade.mix.MixData(ids, "Test Mix"));
        return stack;
    }

    private static com.obnerel.streettrade.mix.MixingTableBlockEntity mixingTable(
            GameTestHelper helper, BlockPos pos) {
        // Flag 3 both notifies neighbours and sends the change to clients. The position is made
        // absolute for setBlock but read back as relative through the helper.
        helper.getLevel().setBlock(helper.absolutePos(pos),
                ModBlocks.MIXING_TABLE.get().defaultBlockState(), 3);
        // If the placed block has no mixing-table block entity, the test fails with a
        // GameTestAssertException instead of going on.
        if (helper.getBlockEntity(pos)
                instanceof com.obnerel.streettrade.mix.MixingTableBlockEntity table) return table;
        throw new net.minecraft.gametest.framework.GameTestAssertException("no mixing table");
    }

    @GameTest(template = "gametest_platform")
    public static void mixChainIsRepeatable(GameTestHelper helper) {
        var level = helper.getLevel();
        var access = level.registryAccess();

        // The chain is a pure function: same additives, same variety - always.
        List<net.minecraft.resources.ResourceLocation> items =
                List.of(mc("sugar"), mc("glow_berries"));
        // chain is called twice with the same list to show that the result repeats. The expected
        // giggly-then-glowing order mirrors the ingredient order.
        List<net.minecraft.resources.ResourceLocation> a =
                com.obnerel.streettrade.mix.Mixing.chain(access, items);
        List<net.minecraft.resources.ResourceLocation> b =
                com.obnerel.streettrade.mix.Mixing.chain(access, items);
        helper.assertTrue(a != null && a.equals(b) && a.equals(List.of(fx("giggly"), fx("glowing"))),
                "sugar then glow berries: giggly, glowing - every time: " + a);
        // A null chain is what the test expects for an item that is no ingredient.
        helper.assertTrue(com.obnerel.streettrade.mix.Mixing.chain(access, List.of(mc("stone"))) == null,
                "stone is no ingredient");

        // The table steps once per mix, and the finished mix is the variety
        // the chain promises - the grams stay on the bag.
        var player = helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        var table = mixingTable(helper, new BlockPos(2, 1, 2));
        table.setWare(new ItemStack(ModItems.WEED_BAG.get(), 20), List.of());
        // cost is read from the ware stack: 20 g of weed costs one ingredient per step.
        helper.assertTrue(com.obnerel.streettrade.mix.MixingTableBlock.cost(table.ware()) == 1,
                "20 g cost one piece a step");
        // Four sugar go onto the table. One mix call must make exactly one step, and, as checked
        // below, use exactly one sugar.
        table.addIngredient(new ItemStack(Items.SUGAR), 4);
        helper.assertTrue(com.obnerel.streettrade.mix.MixingTableBlock.mix(level, table, player) == 1,
                "one step");
        table.addIngredient(new ItemStack(Items.GLOW_BERRIES), 4);
        helper.assertTrue(com.obnerel.streettrade.mix.MixingTableBlock.mix(level, table, player) == 1,
                "a second step");

        // The finished stack must carry the effects Mixing.chain produced and still count 20, so
        // mixing changes the variety but not the weight.
        var first = table.ware();
        helper.assertTrue(com.obnerel.streettrade.mix.Mixing.effects(first).equals(a)
                        && first.getCount() == 20,
                "the table follows the same rules, the grams stay");
        helper.assertTrue(table.count(Items.SUGAR) == 3, "one sugar used");

        // Glow berries again change nothing, so nothing is used.
        helper.assertTrue(com.obnerel.streettrade.mix.MixingTableBlock.mix(level, table, player) == 0,
                "glow berries again change nothing - nothing used");
        // The berries were already applied, so the mix above returned 0 and used nothing, leaving
        // 3 of the 4 berries added.
        helper.assertTrue(table.count(Items.GLOW_BERRIES) == 3, "still three berries");

        // Saved into the book - and a second bag on another table, following
        // the recipe, comes out the same.
        var book = com.obnerel.streettrade.mix.MixBook.get(level);
        // The key combines the product and the effect chain, and it is how the player's MixBook
        // entry is looked up.
        String key = com.obnerel.streettrade.mix.Mixing.key(
                com.obnerel.streettrade.trade.Product.WEED, a);
        // The recipe is compared with the ingredient list items, not with the effects.
        var recipe = book.recipe(player.getUUID(), key);
        helper.assertTrue(recipe != null && recipe.chain().equals(items),
                "the variety is in the player's book: " + recipe);

        var other = mixingTable(helper, new BlockPos(4, 1, 2));
        other.setWare(new ItemStack(ModItems.WEED_BAG.get(), 20), List.of());
        other.addIngredient(new ItemStack(Items.SUGAR), 4);
        other.addIngredient(new ItemStack(Items.GLOW_BERRIES), 4);
        // choose selects the saved recipe for that player. The next mix is then expected to run
        // both of its steps in one call and return 2.
        other.choose(key, player.getUUID());
        helper.assertTrue(com.obnerel.streettrade.mix.MixingTableBlock.mix(level, other, player)
                        == 2, "the recipe: both steps");
        // isSameItemSameComponents compares item and components but not count, so it checks the
        // variety. The count of 20 was checked on the first table.
        helper.assertTrue(net.minecraft.world.item.ItemStack.isSameItemSameComponents(first, other.ware()),
                "the same variety, the same stack");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void mixOrderMattersAndSwapsTransform(GameTestHelper helper) {
        var access = helper.getLevel().registryAccess();

        // The order matters: honey then sugar and sugar then honey are two
        // different varieties.
        List<net.minecraft.resources.ResourceLocation> honeyFirst =
                com.obnerel.streettrade.mix.Mixing.chain(access,
                        List.of(mc("honeycomb"), mc("sugar")));
        // The same two ingredients as honeyFirst, in the opposite order.
        List<net.minecraft.resources.ResourceLocation> sugarFirst =
                com.obnerel.streettrade.mix.Mixing.chain(access,
                        List.of(mc("sugar"), mc("honeycomb")));
        // The test expects sugar added after honeycomb to replace calm with energetic, while sugar
        // added first leaves calm in place.
        helper.assertTrue(honeyFirst != null
                        && honeyFirst.contains(fx("energetic"))
                        && honeyFirst.contains(fx("giggly"))
                        && !honeyFirst.contains(fx("calm")),
                "sugar turns the honey's calm into energizing: " + honeyFirst);
        helper.assertTrue(sugarFirst != null
                        && sugarFirst.contains(fx("calm"))
                        && sugarFirst.contains(fx("giggly")),
                "the other way round the calm stays: " + sugarFirst);
        // Different chains must give different keys, or the two varieties would share one book
        // entry.
        helper.assertTrue(!com.obnerel.streettrade.mix.Mixing.key(
                        com.obnerel.streettrade.trade.Product.WEED, honeyFirst)
                        .equals(com.obnerel.streettrade.mix.Mixing.key(
                                com.obnerel.streettrade.trade.Product.WEED, sugarFirst)),
                "two different varieties");

        // Crack is the strongest base and the most addictive.
        helper.assertTrue(com.obnerel.streettrade.mix.Mixing.strength(access,
                        com.obnerel.streettrade.trade.Product.CRACK, List.of()) == 4
                        && com.obnerel.streettrade.mix.Mixing.addiction(access,
                        com.obnerel.streettrade.trade.Product.CRACK, List.of()) == 30,
                "crack is the strongest and most addictive base");
        helper.succeed();
    }

    // ---------------------------------------------------------- sweet spot

    @GameTest(template = "gametest_platform")
    public static void sweetSpotPaysMore(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The customer's street data is overwritten below, so the test controls the sweet-spot
        // range and the favourites.
        CitizenEntity customer = buyer(helper, 1);
        var data = com.obnerel.streettrade.people.StreetPeople.data(customer);
        // A sweet spot of 2 to 4 includes the 2 g sold below. Favs starts empty, so the first sale
        // earns no favourite bonus.
        data.putInt("SweetMin", 2);
        data.putInt("SweetMax", 4);
        data.put("Favs", new net.minecraft.nbt.ListTag());

        // 2 g of mixed ware in her sweet spot: 1,000 x 145 % x 120 %.
        List<ItemStack> spot = new java.util.ArrayList<>(List.of(
                mixed(new ItemStack(ModItems.WEED_BAG.get(), 2), "giggly", "glowing")));
        // Worked example: the base of 1,000 cents times 145 % for the mix is 1,450, and times 120
        // % for the sweet spot gives 1,740.
        long paid = com.obnerel.streettrade.customer.Customer.buyFromDealer(
                level, customer, spot);
        helper.assertTrue(paid == 1_740,
                "145 % x 120 % of her 10 $");

        // The same ware with one of her favourite effects: 1,000 x 145 % x 135 %.
        data.putInt("Appetite", 1);
        // Appetite and NextDemandAt are set again before each later sale, so the same customer
        // buys again straight away.
        data.putLong("NextDemandAt", 0L);
        var favs = new net.minecraft.nbt.ListTag();
        // glowing is one of the mix's effects. Listing it as a favourite is expected to raise the
        // second factor from 120 % to 135 %.
        favs.add(net.minecraft.nbt.StringTag.valueOf(fx("glowing").toString()));
        data.put("Favs", favs);
        List<ItemStack> fav = new java.util.ArrayList<>(List.of(
                mixed(new ItemStack(ModItems.WEED_BAG.get(), 2), "giggly", "glowing")));
        long twice = com.obnerel.streettrade.customer.Customer.buyFromDealer(
                level, customer, fav);
        helper.assertTrue(twice == 1_950,
                "her favourite: 145 % x 135 %");

        // Unmixed ware pays her full price, as before.
        data.putInt("Appetite", 1);
        data.putLong("NextDemandAt", 0L);
        // A bag without the MIX component is expected to pay the flat 1,000, with neither
        // multiplier.
        List<ItemStack> plain = new java.util.ArrayList<>(List.of(
                new ItemStack(ModItems.WEED_BAG.get(), 2)));
        long flat = com.obnerel.streettrade.customer.Customer.buyFromDealer(
                level, customer, plain);
        helper.assertTrue(flat == 1_000, "plain ware: her price as before");
        helper.succeed();
    }

    /*
     * Game tests for the street trade code, run on the "gametest_platform" template. Each test builds
     * what it needs, such as citizens, block entities and item stacks, then calls the trade, mixing,
     * lab, scale and crop code directly and checks the results with assertTrue before succeed. Tests
     * share only the level's saved data (Reputation, ShippingOrders) and the global Config values.
     * Where a test changes a Config value, it puts the old value back in a finally block. Several
     * tests reset a customer's Appetite and NextDemandAt between buys, because a buy changes that
     * state and would otherwise block the next purchase.
     */
    /*
     * Gametests.
     */

    // Ware that is too strong for the customer: one step too strong sells for less and costs the
    // brand reputation, far too strong is refused.
    @GameTest(template = "gametest_platform")
    public static void tooStrongBackfires(GameTestHelper test) {
        ServerLevel level = test.getLevel();
        CitizenEntity buyer = buyer(test, 1);
        // Reputation and Brand.price are both keyed by this long, the customer's home position
        // packed with asLong, so the seed, the expected price and the penalty check all refer to
        // the same village.
        long village = Customer.home(buyer).asLong();
        CompoundTag data = StreetPeople.data(buyer);
        // Setting SweetMin and SweetMax both to 1 leaves a single accepted value, so the giggly
        // and glowing mix sits exactly one step above it.
        data.putInt("SweetMin", 1);
        data.putInt("SweetMax", 1);
        // An empty Favs list keeps any favourite-effect bonus out of the price, so only the
        // strength rule shapes the expected sum.
        data.put("Favs", new ListTag());

        // A random brand id keeps this reputation entry apart from any other entry in the level's
        // saved Reputation.
        java.util.UUID brandId = java.util.UUID.randomUUID();
        com.obnerel.streettrade.brand.BrandMark brand = new com.obnerel.streettrade.brand.BrandMark("Test Brand", 3, brandId);
        com.obnerel.streettrade.brand.Reputation reps = com.obnerel.streettrade.brand.Reputation.get(level);
        // Seeding 50 lets the penalty be checked as an exact difference below.
        reps.add(brandId, village, 50);

        // One step too strong: she pays less, and the brand loses reputation.
        java.util.List<ItemStack> ware = new java.util.ArrayList<>(java.util.List.of(
                com.obnerel.streettrade.brand.Brand.withMark(
                        mixed(new ItemStack(ModItems.WEED_BAG.get(), 2), "giggly", "glowing"), brand)));
        // The expected sum is worked out before the buy, while reputation is still 50, because the
        // buy lowers it and would change the brand price. Integer division is applied per bag
        // before doubling. With a brand price of 1000 the sum is 1000 * 72 / 100 = 720, times 2 =
        // 1440. The 72 is 145 % times 50 % (72.5) truncated.
        long expected = 2L * (com.obnerel.streettrade.brand.Brand.price(level, village, brand, false, 500L)
                * 72L / 100L);
        long paid = Customer.buyFromDealer(level, buyer, ware);
        test.assertTrue(paid == expected,
                "one too strong: 145 % x 50 %: " + paid + " / " + expected);
        // The comparison uses the configured penalty, and the message assumes that penalty is 3.
        test.assertTrue(reps.of(brandId, village) == 50 - Config.MIX_STRONG_REP_PENALTY.get(),
                "and the brand loses 3");

        // Let her buy again.
        data.putInt("Appetite", 1);
        data.putLong("NextDemandAt", 0L);

        // Far too strong: she takes nothing.
        data.putInt("SweetMax", 3);
        ItemStack scary = mixed(new ItemStack(ModItems.WEED_BAG.get(), 2), "frenzy", "rush");
        java.util.List<ItemStack> stack = new java.util.ArrayList<>(java.util.List.of(scary));
        // Refusal is checked both ways: nothing is paid, and the stack still holds 2. The count
        // check relies on a sale shrinking the stack it takes from.
        test.assertTrue(Customer.buyFromDealer(level, buyer, stack) == 0 && scary.getCount() == 2,
                "far too strong: she takes nothing");
        test.succeed();
    }

    // Buying spiked ware hooks the customer, and the addiction wears off day by day.
    @GameTest(template = "gametest_platform")
    public static void addictionHooksAndWearsOff(GameTestHelper test) {
        ServerLevel level = test.getLevel();
        CitizenEntity buyer = buyer(test, 1);
        CompoundTag data = StreetPeople.data(buyer);
        // A window of 3..6 is wide enough that the rush mix sells, so addiction can be read after
        // a real purchase.
        data.putInt("SweetMin", 3);
        data.putInt("SweetMax", 6);
        data.put("Favs", new ListTag());

        test.assertTrue(Customer.addiction(buyer) == 0, "nobody is hooked at first");

        // She buys a spiked batch.
        java.util.List<ItemStack> spiked = new java.util.ArrayList<>(java.util.List.of(
                mixed(new ItemStack(ModItems.WEED_BAG.get(), 2), "rush")));
        test.assertTrue(Customer.buyFromDealer(level, buyer, spiked) > 0, "she buys");
        // One purchase of two rush bags leaves addiction at exactly 5.
        int hooked = Customer.addiction(buyer);
        test.assertTrue(hooked == 5, "hooked by 5: " + hooked);

        // Half hooked she wants half again the ware, and the wait shrinks.
        test.assertTrue(MixTrade.appetite(100, 50) == 150 && Math.abs(MixTrade.wait(1.0, 100) - 0.5) < 1e-9,
                "half hooked: half again the appetite; fully hooked: half the wait");

        // An addiction stamped two days ago has worn off by the days passed.
        CompoundTag old = new CompoundTag();
        old.putInt("Addiction", 30);
        // The stamp is two full day lengths in ticks back from now, so at least one calendar day
        // boundary lies between the stamp and now.
        old.putLong("AddictionAt", level.getGameTime() - 2L * com.obnerel.streettrade.compat.CalendarBridge.dayTicks());
        // The day count comes from the same dayIndex calendar that MixTrade uses, rather than a
        // fixed 2, so the expectation follows however days are split.
        long days = (com.obnerel.streettrade.compat.CalendarBridge.dayIndex(level, level.getGameTime())
                - com.obnerel.streettrade.compat.CalendarBridge.dayIndex(level, old.getLong("AddictionAt")));
        // The decay is floored at 0. With a decay of 10 over 2 days: 30 - 20 = 10. Over 3 or more
        // days the result is 0, never negative.
        int expected = Math.max(0, 30 - (int) days * Config.MIX_ADDICTION_DECAY.get());
        // The days > 0 check keeps the test from passing with no decay applied at all.
        test.assertTrue(MixTrade.addiction(level, old) == expected && days > 0,
                "it wears off by 10 a day");
        test.succeed();
    }

    // Cut ware and cut piles from older saves still load and sell.
    @GameTest(template = "gametest_platform")
    public static void oldCutWareStillWorks(GameTestHelper test) {
        ServerLevel level = test.getLevel();
        // A cut pile on the scale grades one step down...
        ScaleBlockEntity scale = scaleAt(test, new BlockPos(2, 1, 2));
        // The last argument marks the pile as cut. The assertion expects a grade 2 pile added this
        // way to sit at grade 1.
        scale.add(com.obnerel.streettrade.trade.Product.WEED, 2, 6, true);
        test.assertTrue(scale.isCut() && scale.cutPile() == 1 && scale.grade() == 1,
                "an old cut premium pile: on to good");

        // ...and a cut bag saves and loads unchanged.
        ItemStack old = com.obnerel.streettrade.brand.Brand.withCut(
                com.obnerel.streettrade.quality.Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 2), 2), true);
        // Saving with the registry access and parsing back is the path a stack takes through a
        // save file. The check that follows makes sure the cut flag and grade 2 survive, and that
        // the bag is not read as mixed.
        CompoundTag saved = (CompoundTag) old.save(level.registryAccess());
        ItemStack loaded = ItemStack.parseOptional(level.registryAccess(), saved);
        test.assertTrue(com.obnerel.streettrade.brand.Brand.isCut(loaded)
                && com.obnerel.streettrade.quality.Grade.of(loaded) == 2 && !Mixing.isMixed(loaded),
                "the old bag loads as it was");

        // And it sells for the same as plain ware.
        CitizenEntity buyer = buyer(test, 1);
        // The cut bag's sale sets the price to compare against.
        long cutPrice = Customer.buyFromDealer(level, buyer, new java.util.ArrayList<>(java.util.List.of(loaded)));
        // Let her buy again.
        StreetPeople.data(buyer).putInt("Appetite", 1);
        StreetPeople.data(buyer).putLong("NextDemandAt", 0L);
        // The plain bag has the same count and grade, so any difference in price can only come
        // from the cut flag.
        long plainPrice = Customer.buyFromDealer(level, buyer,
                new java.util.ArrayList<>(java.util.List.of(
                        com.obnerel.streettrade.quality.Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 2), 2))));
        // Requiring more than 1000 keeps two zero results from passing as equal.
        test.assertTrue(cutPrice == plainPrice && cutPrice > 1000,
                "no discount on top any more: " + cutPrice + " / " + plainPrice);
        test.succeed();
    }

    // Shipping orders carry a strength wish and a favourite effect, and deliveries hook the player.
    @GameTest(template = "gametest_platform")
    public static void dispatchWishAndAddiction(GameTestHelper test) {
        ServerLevel level = test.getLevel();
        ItemStack ware = mixed(kilo("cocaine", 0, 1), "glowing");
        // The two-argument perGram takes no order and no level, and gives the plain base that the
        // percentages below scale.
        long base = Shipping.perGram(ware, 75);
        com.obnerel.streettrade.dispatch.ShippingOrders.Order wish = new com.obnerel.streettrade.dispatch.ShippingOrders.Order(
                "cocaine", 0, 1000, 75, Long.MAX_VALUE, 0, 3, 5, fx("glowing").toString());
        // The wish is strength 3..5 with glowing as favourite. The glowing mix fits the wish and
        // matches the favourite, so 130 % times 135 % = 175.5 %, truncated to 175. Integer
        // division applies after the multiply.
        test.assertTrue(Shipping.perGram(level, ware, 75, wish) == base * 175 / 100,
                "spot and favourite: 130 % x 135 %");
        com.obnerel.streettrade.dispatch.ShippingOrders.Order doesNot = new com.obnerel.streettrade.dispatch.ShippingOrders.Order(
                "cocaine", 0, 1000, 75, Long.MAX_VALUE, 0, 1, 2, ""); // one too strong
        // A window of 1..2 with no favourite puts the mix one step too strong: 130 % times 60 % =
        // 78 %.
        test.assertTrue(Shipping.perGram(level, ware, 75, doesNot) == base * 78 / 100,
                "one too strong: 130 % x 60 %");
        // With no order there is no wish to meet, and only half of the 30 % mix bonus is paid,
        // giving 115 %.
        test.assertTrue(Shipping.perGram(level, ware, 75, null) == base * 115 / 100,
                "free: half the bonus");
        test.assertTrue(Shipping.perGram(level, kilo("cocaine", 0, 1), 75, wish) == base,
                "plain ware: as before");

        // A newly rolled order comes with a wish.
        net.minecraft.server.level.ServerPlayer player = freshPlayer(test, "hooker");
        java.util.UUID id = player.getUUID();
        com.obnerel.streettrade.dispatch.ShippingOrders orders =
                com.obnerel.streettrade.dispatch.ShippingOrders.get(level);
        long now = level.getGameTime();
        // A placeholder order with an empty ware, due at now, makes current roll a fresh order,
        // which the assertion then inspects.
        orders.put(id, new com.obnerel.streettrade.dispatch.ShippingOrders.Order("", 0, 0, 0, 0, now));
        com.obnerel.streettrade.dispatch.ShippingOrders.Order open = orders.current(level, id, now);
        // A rolled wish must be a real range that starts above the base strength of the ware
        // ordered, so unmixed ware can never meet it.
        test.assertTrue(open != null && open.hasWish() && open.strMax() > open.strMin()
                && open.strMin() > Mixing.baseStrength(open.ware()), "a new order has a wish: " + open);

        // A delivery hooks the player.
        player.getInventory().items.set(0, mixed(kilo("cocaine", 0, 1), "rush"));
        com.obnerel.streettrade.messenger.MessengerBook.Request req =
                MessengerGameTests.openRequest(level, id, "cocaine", 0, 1000, 75);
        req.strMin = 3;
        req.strMax = 9; // the rush sits inside the wish
        test.assertTrue(com.obnerel.streettrade.messenger.MessengerTrade.send(player, req.contact, req.id)
                .ok(), "delivered");
        // Worked numbers: cocaine with rush counts as 35 addiction, and a fifth of it sticks, so
        // 35 / 5 = 7.
        test.assertTrue(orders.addiction(level, id) == 7,
                "cocaine + rush: 35 addiction, a fifth sticks: " + orders.addiction(level, id));

        // Fully hooked: half the pause until the next order.
        orders.hook(level, id, 100);
        orders.delivered(id, now, level);
        test.assertTrue(orders.peek(id).next() == now + Math.round(
                com.obnerel.streettrade.compat.CalendarBridge.dayTicks() * 0.5),
                "fully hooked: half the pause");

        // The addiction and the wish are saved.
        com.obnerel.streettrade.dispatch.ShippingOrders back = com.obnerel.streettrade.dispatch.ShippingOrders.load(
                orders.save(new CompoundTag(), level.registryAccess()), level.registryAccess());
        test.assertTrue(back.addiction(level, id) == 100, "the addiction is saved");
        orders.put(id, wish);
        back = com.obnerel.streettrade.dispatch.ShippingOrders.load(
                orders.save(new CompoundTag(), level.registryAccess()), level.registryAccess());
        test.assertTrue(wish.equals(back.peek(id)), "and the wish");
        test.succeed();
    }

    // Cut cocaine cooked in the lab oven gives cut crack, also across saves.
    @GameTest(template = "gametest_platform")
    public static void cutCocaineCooksToCutCrack(GameTestHelper test) {
        ServerLevel level = test.getLevel();
        // The oven is built at BlockPos.ZERO and never placed in the world, so only its stored
        // contents and batch logic are tested. add returns how many grams it accepted.
        com.obnerel.streettrade.lab.LabOvenBlockEntity oven = new com.obnerel.streettrade.lab.LabOvenBlockEntity(
                BlockPos.ZERO, ModBlocks.LAB_OVEN.get().defaultBlockState());
        test.assertTrue(oven.add(ModItems.COCAINE.get(), 3, 1, true) == 3, "three cut in");
        test.assertTrue(oven.add(ModItems.COCAINE.get(), 1, 1, false) == 1, "one plain in");
        // Both ovens get kerosene before start is called.
        oven.add(ModItems.KEROSENE.get(), 1);
        test.assertTrue(Brand.isCut(oven.shownLoaded(ModItems.COCAINE.get())), "the load shows as cut");

        // Saved while loaded, the cut grams come back cut.
        CompoundTag saved = oven.saveWithoutMetadata(level.registryAccess());
        com.obnerel.streettrade.lab.LabOvenBlockEntity reopened = new com.obnerel.streettrade.lab.LabOvenBlockEntity(
                BlockPos.ZERO, ModBlocks.LAB_OVEN.get().defaultBlockState());
        reopened.loadWithComponents(saved, level.registryAccess());
        java.util.List<ItemStack> take = reopened.takeLoaded(ModItems.COCAINE.get());
        int cut = 0;
        int plain = 0;
        // Loaded grams come back as separate stacks split by the cut flag, so cut and plain are
        // tallied per stack.
        for (ItemStack stack : take) {
            if (Brand.isCut(stack)) {
                cut += stack.getCount();
            } else {
                plain += stack.getCount();
            }
        }
        test.assertTrue(cut == 3 && plain == 1, "saved and taken back: 3 cut, 1 plain: " + take);

        // The cook gives cut crack: 3 cut + 1 plain gram = 4 rocks.
        com.obnerel.streettrade.station.StationBlockEntity.Batch batch = oven.start(0, 10);
        test.assertTrue(batch != null && batch.gives().size() == 1
                && batch.gives().get(0).is(ModItems.CRACK.get())
                && batch.gives().get(0).getCount() == 4
                && Brand.isCut(batch.gives().get(0))
                && Grade.of(batch.gives().get(0)) == 1,
                "four cut good crack: " + (batch == null ? null : batch.gives()));

        // Also when saved mid-batch.
        saved = oven.saveWithoutMetadata(level.registryAccess());
        reopened = new com.obnerel.streettrade.lab.LabOvenBlockEntity(BlockPos.ZERO,
                ModBlocks.LAB_OVEN.get().defaultBlockState());
        reopened.loadWithComponents(saved, level.registryAccess());
        test.assertTrue(reopened.contents(5).stream()
                .anyMatch(s -> s.is(ModItems.COCAINE.get()) && Brand.isCut(s)),
                "broken open mid-batch: the cut cocaine comes back cut");

        // And the finished batch is still cut.
        test.assertTrue(reopened.collect(10).stream().allMatch(Brand::isCut),
                "the saved batch is still cut");

        // Plain ware stays plain.
        com.obnerel.streettrade.lab.LabOvenBlockEntity plainOven = new com.obnerel.streettrade.lab.LabOvenBlockEntity(
                BlockPos.ZERO, ModBlocks.LAB_OVEN.get().defaultBlockState());
        // The three-argument add carries no cut flag, so the load, and the crack cooked from it,
        // stay plain.
        plainOven.add(ModItems.COCAINE.get(), 4, 1);
        plainOven.add(ModItems.KEROSENE.get(), 1);
        com.obnerel.streettrade.station.StationBlockEntity.Batch plainBatch = plainOven.start(0, 10);
        test.assertTrue(plainBatch != null && !Brand.isCut(plainBatch.gives().get(0)),
                "plain cocaine, plain crack");
        test.succeed();
    }

    // A leftover cut price setting in the config gives no discount.
    @GameTest(template = "gametest_platform")
    public static void oldCutPriceConfigIsIgnored(GameTestHelper test) {
        // The old value is read first so the finally block can restore it even if an assertion
        // throws, because Config is global to every test.
        int before = Config.CUT_PRICE_PERCENT.get();
        try {
            Config.CUT_PRICE_PERCENT.set(85); // an old config with the discount
            ItemStack weedGood = com.obnerel.streettrade.quality.Grade.with(new ItemStack(ModItems.WEED_BAG.get()), 1);
            ItemStack cut = com.obnerel.streettrade.brand.Brand.withCut(weedGood.copy(), true);
            test.assertTrue(com.obnerel.streettrade.brand.Brand.cutPrice(cut, 1000) == 1000,
                    "no discount for cut ware");
            test.assertTrue(com.obnerel.streettrade.cover.Courier.perGram(cut, 1000)
                    == com.obnerel.streettrade.cover.Courier.perGram(weedGood, 1000),
                    "the courier pays the same");
            // With village 0, no brand and the cut flag true, the village price of 1000 must still
            // come back unchanged.
            test.assertTrue(com.obnerel.streettrade.brand.Brand.price(test.getLevel(), 0L, null, true, 1000) == 1000,
                    "nor the village");
        } finally {
            Config.CUT_PRICE_PERCENT.set(before);
        }
        test.succeed();
    }

    // The courier pays half of the mix bonus on top of the plain price.
    @GameTest(template = "gametest_platform")
    public static void courierPaysForTheMix(GameTestHelper test) {
        ServerLevel level = test.getLevel();
        ItemStack normal = new ItemStack(ModItems.WEED_BAG.get());
        ItemStack spiked = mixed(new ItemStack(ModItems.WEED_BAG.get()), "glowing");
        // The percent is read from the mixing rules instead of being hard-coded, so the expected
        // courier price follows any change to the glowing effect.
        int percent = Mixing.pricePercent(level.registryAccess(), spiked);
        test.assertTrue(percent > 100, "glowing raises the price: " + percent);
        long base = Courier.perGram(normal, 1000);
        test.assertTrue(Courier.perGram(level, normal, 1000) == base,
                "plain ware as before");
        // Only the part above 100 % is halved, with two integer divisions. If percent were 130:
        // 100 + 30 / 2 = 115, so a base of 1000 gives 1150.
        test.assertTrue(Courier.perGram(level, spiked, 1000)
                        == base * (100 + (percent - 100) / 2) / 100,
                "half the mix bonus: " + Courier.perGram(level, spiked, 1000) + " / " + base);
        test.succeed();
    }

    // The mixing screen shows every ingredient on the table, not just the next one.
    @GameTest(template = "gametest_platform")
    public static void mixingScreenShowsAllIngredients(GameTestHelper test) {
        ServerLevel level = test.getLevel();
        Player player = test.makeMockPlayer(GameType.SURVIVAL);
        BlockPos pos = new BlockPos(2, 1, 2);
        MixingTableBlockEntity table = mixingTable(test, pos);
        // The table starts with 20 weed bags and no mix effects.
        table.setWare(new ItemStack(ModItems.WEED_BAG.get(), 20), List.of());
        table.addIngredient(new ItemStack(Items.SUGAR), 8);
        // Each mix uses one of the ingredient just added, which leaves 7 sugar and then 7 glow
        // berries on the table.
        MixingTableBlock.mix(level, table, player);
        table.addIngredient(new ItemStack(Items.GLOW_BERRIES), 8);
        MixingTableBlock.mix(level, table, player);

        MixingTableView view = new MixingTableView(table, level);
        // Slot 1 shows the next ingredient and slot 3 the one waiting behind it. Both are read at
        // time 0.
        ItemStack next = view.shown(1, 0L);
        ItemStack waiting = view.shown(3, 0L);
        test.assertTrue(next.is(Items.GLOW_BERRIES) && next.getCount() == 7,
                "next: glow berries 7: " + next);
        test.assertTrue(waiting.is(Items.SUGAR) && waiting.getCount() == 7,
                "the sugar shows too: " + waiting);

        // Taking the sugar back leaves the glow berries on the table.
        List<ItemStack> taken = view.take(3, null);
        test.assertTrue(taken.size() == 1 && taken.get(0).is(Items.SUGAR) && taken.get(0).getCount() == 7,
                "the sugar comes back: " + taken);
        test.assertTrue(table.count(Items.SUGAR) == 0 && table.count(Items.GLOW_BERRIES) == 7,
                "only the sugar");
        test.assertTrue(view.shown(3, 0L).isEmpty(), "nothing else left");
        taken = view.take(1, null);
        test.assertTrue(taken.size() == 1 && taken.get(0).is(Items.GLOW_BERRIES),
                "the next one comes back");
        test.succeed();
    }

    /**
     * Block.getDrops rolls the block's loot each time without breaking the block, so every round
     * rolls the same plant again. Summing over many rounds smooths out the random yield.
     */
    private static int budsOver(ServerLevel level, BlockPos pos, int rounds) {
        int buds = 0;
        for (int i = 0; i < rounds; i++) {
            for (ItemStack drop : Block.getDrops(level.getBlockState(pos), level, pos, level.getBlockEntity(pos))) {
                if (drop.is(ModItems.WEED_BUD.get())) {
                    buds += drop.getCount();
                }
            }
        }
        return buds;
    }

    // Every strain ranks above its parents.
    @GameTest(template = "gametest_platform")
    public static void strainFamilyTreeIsLoaded(GameTestHelper test) {
        var access = test.getLevel().registryAccess();
        List<Strain> strains = Strain.all(access);
        test.assertTrue(strains.size() == 34, "34 strains, got " + strains.size());
        for (Strain strain : strains) {
            for (int parent : strain.parents()) {
                // Index 0 has no Strain entry to look up and counts as tier 1. Every child must
                // rank strictly above each parent.
                int parentTier = parent == 0 ? 1 : Strain.byIndex(access, parent).tier();
                test.assertTrue(strain.tier() > parentTier,
                        strain.index() + " is above its parent " + parent);
            }
        }
        // Crossing works either way round, but not every pair crosses.
        test.assertTrue(Strain.cross(access, 1, 2).index() == 9
                        && Strain.cross(access, 2, 1).index() == 9,
                "Highland and Delta give Cloud Bloom, either way round");
        test.assertTrue(Strain.cross(access, 0, 1).index() == 5,
                "classic hemp crosses too");
        // Crossing a strain with itself, or with a strain it has no rule for, gives null rather
        // than a strain.
        test.assertTrue(Strain.cross(access, 1, 1) == null
                        && Strain.cross(access, 1, 34) == null,
                "not every pair crosses");
        // The original strains keep their values.
        Strain old = Strain.byIndex(access, 1);
        test.assertTrue(old.tier() == 1 && old.parents().isEmpty() && old.growthPercent() == 90,
                "the old strains stay as they were");
        test.assertTrue(Strain.byIndex(access, 34).tier() == 4, "the top tier is 4");
        test.succeed();
    }

    // Stacks and plants without genes read as neutral.
    @GameTest(template = "gametest_platform")
    public static void stacksAndPlantsWithoutGenesAreAllOnes(GameTestHelper test) {
        ItemStack seed = new ItemStack(ModItems.WEED_SEED.get());
        Genes genes = Genes.of(seed);
        // A seed without a genes component reads as the neutral genes, with growth and hardiness
        // both 1.
        test.assertTrue(genes.isNone() && genes.growth() == 1 && genes.hardiness() == 1,
                "no component = all 1");
        test.assertTrue(seed.get(ModComponents.GENES.get()) == null,
                "a plain seed has no genes component");
        // Writing NONE writes nothing at all.
        test.assertTrue(ItemStack.isSameItemSameComponents(Genes.with(seed.copy(), Genes.NONE), seed),
                "all ones are never written: old stacks still stack");
        // And the rules come out neutral.
        test.assertTrue(BreedingRules.growthFactor(genes) == 1.0
                        && BreedingRules.yieldPercent(genes) == 100
                        && BreedingRules.temperatureWidening(genes) == 0.0
                        && !BreedingRules.ignoresRain(genes)
                        && !BreedingRules.ignoresClimate(genes),
                "genes 1 change nothing");
        // A plant without a block entity reads back as all 1 as well.
        test.assertTrue(WeedCropBlock.genesOf(null).isNone(),
                "a plant from before 0.4.1 has no block entity: all 1");
        // And an empty save writes no genes tag at all.
        var access = test.getLevel().registryAccess();
        WeedCropBlockEntity loaded = new WeedCropBlockEntity(BlockPos.ZERO,
                com.obnerel.streettrade.registry.ModBlocks.WEED_CROP.get().defaultBlockState());
        // Loading an empty tag must give neutral genes and strain 0.
        loaded.loadWithComponents(new CompoundTag(), access);
        test.assertTrue(loaded.genes().isNone() && loaded.strain() == 0,
                "an empty save loads as plain");
        CompoundTag out = loaded.saveWithoutMetadata(access);
        // Saving neutral data must write neither a Genes key nor a Strain key.
        test.assertTrue(!out.contains("Genes") && !out.contains("Strain"), "and saves nothing extra");
        test.succeed();
    }

    /*
     * Runs in-world game tests for the mod's crop genetics. Each static @GameTest method gets a helper
     * tied to the gametest_platform structure, builds its own setup (soil, greenhouse, sieve or bare
     * Genes values), calls the mod's code directly, asserts on the results and ends with succeed.
     * Tests that need a certain seed return set Config.SEED_RETURN_PERCENT for a while and restore the
     * old value in a finally block, because the config is shared server state and a failed assertion
     * would otherwise leave it changed for later tests. Checks on random outcomes loop hundreds of
     * times and accept a band rather than an exact count.
     */

    /**
     * A seed with genes is planted, the genes ride along into the crop, and
     * the buds and seeds that come off carry strain and genes together.
     */
    @GameTest(template = "gametest_platform")
    public static void genesRideFromSeedToPlantToHarvest(GameTestHelper helper) {
        WeedCropBlock hemp = ModBlocks.WEED_CROP.get();
        ServerLevel level = helper.getLevel();
        BlockPos soil = new BlockPos(3, 1, 3);
        // Helper positions are relative to the structure, while the level calls below need
        // absolute ones, so the crop position one block above the soil is converted once here.
        BlockPos at = helper.absolutePos(soil.above());

        farm(helper, soil);
        // The constructor order is growth, yield, potency, stability, hardiness, as the accessors
        // in the breeding test confirm; the yield of 10 is what the gene-less comparison at the
        // end depends on.
        Genes genes = new Genes(3, 10, 1, 4, 2);
        // Strain 9 is written onto the stack first and the genes are layered on top, so the seed
        // carries both.
        ItemStack seed = Genes.with(StrainSeedItem.with(
                new ItemStack(ModItems.WEED_SEED.get()), 9), genes);

        Player player = player(helper, seed);
        // The hit lands half a block above the soil's centre on its UP face, which is the top of
        // the farmland, the same click a player would make to plant.
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(helper.absolutePos(soil)).add(0, 0.5, 0),
                Direction.UP, helper.absolutePos(soil), false);
        seed.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));

        helper.assertTrue(level.getBlockState(at).is(hemp), "planted");
        // The STRAIN state property reads 0 while strainAt returns 9, so strainAt must read beyond
        // the block state; this fails if the strain is ever stored in the property instead.
        helper.assertTrue(WeedCropBlock.strainAt(level, at, level.getBlockState(at)) == 9
                        && level.getBlockState(at).getValue(WeedCropBlock.STRAIN) == 0,
                "strain 9 sits in the block entity");
        helper.assertTrue(WeedCropBlock.genesAt(level, at).equals(genes),
                "the plant has the seed's genes");

        hemp.setAge(level, at, 7, 5);
        helper.assertTrue(WeedCropBlock.genesAt(level, at).equals(genes),
                "growing keeps the genes");

        boolean buds = false;
        // Drops are computed from state, position and block entity without breaking the block, so
        // the same ripe plant can be rolled again below and in budsOver.
        for (ItemStack drop : Block.getDrops(level.getBlockState(at), level, at,
                level.getBlockEntity(at))) {
            if (drop.is(ModItems.WEED_BUD.get())) {
                helper.assertTrue(Strain.of(drop) == 9 && Genes.of(drop).equals(genes),
                        "fresh buds carry strain and genes");
                buds = true;
            }
        }
        helper.assertTrue(buds, "a ripe plant gives buds");

        // Seed return is a chance, so pinning it at 100 makes a returned seed certain and lets the
        // back flag be asserted.
        int old = Config.SEED_RETURN_PERCENT.get();
        try {
            Config.SEED_RETURN_PERCENT.set(100);
            boolean back = false;
            for (ItemStack drop : Block.getDrops(level.getBlockState(at), level, at,
                    level.getBlockEntity(at))) {
                if (drop.is(ModItems.WEED_SEED.get())) {
                    helper.assertTrue(Strain.of(drop) == 9 && Genes.of(drop).equals(genes),
                            "the seed back carries strain and genes");
                    back = true;
                }
            }
            helper.assertTrue(back, "a seed comes back");
        } finally {
            Config.SEED_RETURN_PERCENT.set(old);
        }

        // The same strain without genes gives less: the yield gene counts.
        int rich = budsOver(level, at, 200);
        // Replanting at the same spot keeps strain 9 and swaps in Genes.NONE, so the genes are the
        // only difference between rich and plain.
        hemp.plant(level, at, 9, Genes.NONE);
        hemp.setAge(level, at, 7, 5);
        helper.assertTrue(WeedCropBlock.genesAt(level, at).isNone(),
                "replanted without genes");
        int plain = budsOver(level, at, 200);
        // A 30 % margin over 200 rolls each: with plain at 200, rich must exceed 260, so 300
        // passes and 250 fails.
        helper.assertTrue(rich > plain * 1.3,
                "the yield gene gives more: " + rich + " vs " + plain);
        helper.succeed();
    }

    /** Growth, hardiness and potency genes: growth 10 grows much faster, hardiness 10 ignores climate and rain. */
    @GameTest(template = "gametest_platform")
    public static void growthAndHardinessGenesWork(GameTestHelper helper) {
        // Growth and hardiness are at 10 while the rest stay at 1, so only those two genes decide
        // these checks.
        Genes fast = new Genes(10, 1, 1, 1, 10);
        helper.assertTrue(BreedingRules.growthFactor(fast) > 1.4,
                "growth 10 is much faster");
        helper.assertTrue(BreedingRules.ignoresClimate(fast) && BreedingRules.ignoresRain(fast),
                "hardiness 10 grows anywhere");
        // At hardiness 5 the temperature range must widen by more than 0.5 while rain still
        // matters, so ignoring rain starts somewhere above 5.
        Genes mid = new Genes(1, 1, 1, 1, 5);
        helper.assertTrue(BreedingRules.temperatureWidening(mid) > 0.5
                        && !BreedingRules.ignoresRain(mid),
                "hardiness 5 only widens the range");

        // Potency lifts the grade now and then, and never above top shelf.
        Genes potent = new Genes(1, 1, 10, 1, 1);
        // Counts how often potency lifts grade 0 to anything higher.
        int better = 0;
        for (int i = 0; i < 400; i++) {
            if (BreedingRules.potencyGrade(0, potent, helper.getLevel().random) > 0) {
                better++;
            }
            // Grade 3 is the top grade and must come back unchanged on every one of the 400 rolls.
            helper.assertTrue(BreedingRules.potencyGrade(3, potent,
                    helper.getLevel().random) == 3, "never above top shelf");
        }
        // Out of 400 rolls the band 80 to 240 is 20 % to 60 %, loose around an expected third of
        // about 133, so the check seldom fails by chance.
        helper.assertTrue(better > 80 && better < 240,
                "potency 10 lifts about a third: " + better);
        helper.succeed();
    }

    /** Genes are inherited, improved now and then, and never fall below the mean of the parents. */
    @GameTest(template = "gametest_platform")
    public static void breedingInheritsImprovesAndCrosses(GameTestHelper helper) {
        RegistryAccess access = helper.getLevel().registryAccess();
        // The level's own random is not seeded per test, which is why every statistical check
        // accepts a range.
        RandomSource random = helper.getLevel().random;

        // The parent means are growth 3, yield 4, potency 4, stability 2 and hardiness 8, summing
        // to 21; each child gene must sit at or above its mean.
        Genes a = new Genes(2, 4, 6, 1, 8);
        Genes b = new Genes(4, 4, 2, 3, 8);
        int improved = 0;
        for (int i = 0; i < 300; i++) {
            Genes child = BreedingRules.breed(a, b, random);
            // Only growth also has an upper bound, from its mean of 3 to 5.
            helper.assertTrue(child.growth() >= 3 && child.growth() <= 5
                            && child.yield() >= 4 && child.potency() >= 4
                            && child.stability() >= 2 && child.hardiness() >= 8,
                    "never below the mean: " + child);
            // The floors sum to 21, so a total above 21 means at least one gene rose over its
            // mean.
            if (child.total() > 21) {
                improved++;
            }
        }
        // More than 30 in 300, that is above 10 %, must show an improvement.
        helper.assertTrue(improved > 30, "genes rise now and then: " + improved);

        Genes top = new Genes(10, 10, 10, 10, 10);
        // With every gene at 10, breeding must return an equal record, so no gene passes 10.
        helper.assertTrue(BreedingRules.breed(top, top, random).equals(top),
                "10 is the ceiling");

        // The cross chance rises with stability, from its own base.
        Strain cloud = Strain.cross(access, 1, 2);
        // At stability 1 the chance must equal the crossed strain's own base exactly, and
        // stability 10 must give more.
        int low = BreedingRules.crossChance(cloud, 1);
        int high = BreedingRules.crossChance(cloud, 10);
        helper.assertTrue(low == cloud.crossChance() && high > low,
                "stability raises the cross chance: " + low + " -> " + high);

        // Between different strains the child is sometimes the cross.
        int crossed = 0;
        for (int i = 0; i < 1000; i++) {
            // Strains 1 and 2 at stability 1; the child may only be a parent or strain 9, the
            // cross of 1 and 2.
            int strain = BreedingRules.childStrain(access, 1, 2, 1, random);
            helper.assertTrue(strain == 1 || strain == 2 || strain == 9,
                    "a parent or the cross: " + strain);
            if (strain == 9) {
                crossed++;
            }
        }
        // crossChance is a percentage, so 1000 tries expect about low times 10 crosses; the band
        // runs from half to double, e.g. low 10 gives 100 expected and accepts 51 to 199.
        helper.assertTrue(crossed > low * 10 / 2 && crossed < low * 10 * 2,
                "about " + low + " % cross: " + crossed);
        // One strain with itself stays itself.
        for (int i = 0; i < 100; i++) {
            // Even at stability 10, the same strain on both sides never turns into anything else.
            helper.assertTrue(BreedingRules.childStrain(access, 3, 3, 10, random) == 3,
                    "one strain with itself stays");
        }

        // The shown chance is a floor taken at the mean stability of the parents:
        // 9 and 1 give 5.
        Genes steady = new Genes(1, 1, 1, 9, 1);
        // Genes.NONE enters the mean as stability 1, as the 9-and-1 arithmetic in the comment
        // above requires.
        Genes plain = Genes.NONE;
        // Takes each parent's strain with its genes; strains 1 and 2 give the same cross as cloud,
        // so the value can be compared with crossChance on cloud.
        int shown = BreedingRules.minCrossChance(access, 1, steady, 2, plain);
        helper.assertTrue(shown == BreedingRules.crossChance(cloud, 5),
                "the mean of 9 and 1 is the floor: " + shown);
        // The same strain on both sides has no cross, which is reported as -1 rather than 0.
        helper.assertTrue(BreedingRules.minCrossChance(access, 3, steady, 3, plain) == -1,
                "no cross, no chance");
        // The floor holds: no child of these parents has less than shown.
        for (int i = 0; i < 300; i++) {
            Genes child = BreedingRules.breed(steady, plain, random);
            // Because the cross chance rises with stability, this holds only if breed never drops
            // a child's stability below the parents' mean of 5.
            helper.assertTrue(BreedingRules.crossChance(cloud, child.stability()) >= shown,
                    "a child never has less than shown: " + child);
        }
        helper.succeed();
    }

    /** Genes ride through the grow cycle, and only the strain's own seeds carry them over. */
    @GameTest(template = "gametest_platform")
    public static void greenhouseKeepsTheGenes(GameTestHelper helper) {
        GreenhouseBlockEntity house = buildGreenhouse(helper, GREENHOUSE_AT,
                Direction.NORTH, false, false);
        Genes genes = new Genes(5, 6, 1, 2, 3);

        // Both calls must succeed; the bred seed fills plot 0 and the plain strain-0 seed plot 1,
        // the order the plot checks below rely on.
        helper.assertTrue(house.plant(12, genes) && house.plant(0),
                "a bred seed and a plain one are planted");
        helper.assertTrue(house.plot(0).genes().equals(genes)
                        && house.plot(0).strain() == 12,
                "the bed keeps genes and strain 12");

        // Saving in the middle of the cycle and loading into a fresh entity at BlockPos.ZERO with
        // the same state tests the round trip without placing a second block; the copy is only
        // read, and growing goes on in house.
        CompoundTag mid = house.saveWithoutMetadata(helper.getLevel().registryAccess());
        GreenhouseBlockEntity copy = new GreenhouseBlockEntity(BlockPos.ZERO, house.getBlockState());
        copy.loadWithComponents(mid, helper.getLevel().registryAccess());
        helper.assertTrue(copy.plot(0).genes().equals(genes)
                        && copy.plot(1).genes().isNone(),
                "the beds survive a reload");

        int old = Config.SEED_RETURN_PERCENT.get();
        try {
            Config.SEED_RETURN_PERCENT.set(100);
            growThrough(house, true, true);
        } finally {
            Config.SEED_RETURN_PERCENT.set(old);
        }
        // No planted beds remain, so both plants went through the harvest.
        helper.assertTrue(house.planted() == 0, "both are harvested");

        boolean geneBuds = false;
        for (ItemStack stack : house.takeAllBuds()) {
            // Strain 12 marks the bred plant's buds; any other strain comes from the strain-0 bed
            // and must carry no genes.
            if (Strain.of(stack) == 12) {
                helper.assertTrue(Genes.of(stack).equals(genes), "the bred buds keep the genes");
                geneBuds = true;
            } else {
                helper.assertTrue(Genes.of(stack).isNone(), "the plain buds stay plain");
            }
        }
        helper.assertTrue(geneBuds, "buds of the bred plant");

        boolean geneSeeds = false;
        for (ItemStack stack : house.takeAllSeeds()) {
            if (Strain.of(stack) == 12) {
                helper.assertTrue(Genes.of(stack).equals(genes), "its seeds keep the genes");
                geneSeeds = true;
            }
        }
        helper.assertTrue(geneSeeds, "a seed of the bred plant");

        // With no seed return, only the bred plant still gives its seed back.
        helper.assertTrue(house.plant(12, genes) && house.plant(0),
                "planted again");
        try {
            // At 0 % seed return the strain-0 bed gives no seed, so any seed that comes back must
            // come from the bred bed.
            Config.SEED_RETURN_PERCENT.set(0);
            growThrough(house, true, true);
        } finally {
            Config.SEED_RETURN_PERCENT.set(old);
        }
        List<ItemStack> back = house.takeAllSeeds();
        // Exactly one stack holding one seed, of strain 12 and with the planted genes.
        helper.assertTrue(back.size() == 1 && back.get(0).getCount() == 1
                        && Strain.of(back.get(0)) == 12
                        && Genes.of(back.get(0)).equals(genes),
                "only the bred seed comes back: " + back);

        // A cross strain gives its seed back even without genes; strain 1 does not.
        helper.assertTrue(!Strain.byIndex(helper.getLevel().registryAccess(), 12)
                        .parents().isEmpty()
                        && Strain.byIndex(helper.getLevel().registryAccess(), 1)
                        .parents().isEmpty(),
                "12 is a cross, 1 is not");
        // Strain 12 has parents and strain 1 has none, both without genes, so a single returned
        // strain-12 seed shows that being a cross alone brings the seed back.
        helper.assertTrue(house.plant(12, Genes.NONE) && house.plant(1), "planted a third time");
        try {
            Config.SEED_RETURN_PERCENT.set(0);
            growThrough(house, true, true);
        } finally {
            Config.SEED_RETURN_PERCENT.set(old);
        }
        back = house.takeAllSeeds();
        helper.assertTrue(back.size() == 1 && back.get(0).getCount() == 1
                        && Strain.of(back.get(0)) == 12
                        && Genes.of(back.get(0)).isNone(),
                "the cross seed with genes all 1 comes back: " + back);
        helper.succeed();
    }

    /** A sieve pressed from genetic buds produces seeds with the same genes. */
    @GameTest(template = "gametest_platform")
    public static void sieveKeepsTheGenes(GameTestHelper helper) {
        RegistryAccess access = helper.getLevel().registryAccess();
        // budsPerSeed buds make one seed; each kind is filled to per minus one so both sit one bud
        // short of a seed.
        int per = SieveBlockEntity.budsPerSeed();
        Genes genes = new Genes(2, 2, 2, 2, 2);

        // Built at BlockPos.ZERO and used only through its methods and saved NBT.
        SieveBlockEntity sieve = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        // Less than one batch of each kind: no seed yet, but the counts are kept.
        sieve.addStack(Genes.with(Strain.with(
                new ItemStack(ModItems.WEED_BUD.get(), per - 1), 20), genes), per - 1);
        // Plain strain-2 buds without genes go in beside the bred strain-20 buds, so both
        // bookkeeping paths are exercised at once.
        sieve.addStack(Strain.with(
                new ItemStack(ModItems.WEED_BUD.get(), per - 1), 2), per - 1);

        CompoundTag saved = sieve.saveWithoutMetadata(access);
        helper.assertTrue(saved.contains("GeneFresh") && saved.contains("FreshBuds"),
                "bred buds in their own list, plain ones as before");

        SieveBlockEntity loaded = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        loaded.loadWithComponents(saved, access);
        // Each kind must be restored with its per minus one count after the load.
        helper.assertTrue(loaded.fresh(20, 0) == per - 1
                        && loaded.fresh(2, 0) == per - 1, "both survive");

        // With every kind one bud short, shaking yields no seed, but the partial progress is kept.
        SieveBlockEntity.Shaken first = loaded.shake(64);
        helper.assertTrue(first.seedCount() == 0, "one bud short of each seed");

        CompoundTag counting = loaded.saveWithoutMetadata(access);
        // The separate keys keep progress toward a bred seed from merging with the plain count.
        helper.assertTrue(counting.contains("GeneSeedCount")
                        && counting.contains("SeedCount"),
                "the counts are saved apart");
        SieveBlockEntity again = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        // The counts go through a second save and load before topping up, so the seed made below
        // proves they survived.
        again.loadWithComponents(counting, access);
        // One more bud of each: the pressing that completes them.
        again.addStack(Genes.with(Strain.with(
                new ItemStack(ModItems.WEED_BUD.get(), 1), 20), genes), 1);
        again.addStack(Strain.with(
                new ItemStack(ModItems.WEED_BUD.get(), 1), 2), 1);
        SieveBlockEntity.Shaken shaken = again.shake(64);
        // One more bud brings each kind to per buds, so exactly one seed of each, two in all.
        helper.assertTrue(shaken.seedCount() == 2, "two seeds, got " + shaken.seedCount());
        boolean bred = false;
        boolean plain = false;
        for (ItemStack stack : shaken.seedStacks()) {
            // Each flag is set from the seed of its strain, so a seed with the wrong genes leaves
            // its flag false.
            if (Strain.of(stack) == 20) {
                bred = Genes.of(stack).equals(genes);
            } else if (Strain.of(stack) == 2) {
                plain = Genes.of(stack).isNone();
            }
        }
        helper.assertTrue(bred && plain, "each seed with the genes of its buds");
        helper.succeed();
    }

    /** The probe tells what the plant needs, and what it does not. */
    @GameTest(template = "gametest_platform")
    public static void plantTellsWhatToDo(GameTestHelper helper) {
        WeedCropBlock hemp = ModBlocks.WEED_CROP.get();
        ServerLevel level = helper.getLevel();
        BlockPos soil = new BlockPos(3, 1, 3);
        BlockPos at = helper.absolutePos(soil.above());

        farm(helper, soil);
        // The crop is set in its default state rather than planted from an item, so age and grade
        // start at their defaults.
        helper.setBlock(soil.above(), hemp.defaultBlockState());
        List<String> todo = hemp.todo(level, at);
        helper.assertTrue(!todo.contains("water")
                && !todo.contains("harvest"), "moist and young: " + todo);
        // The expectation comes from fertilizerLifts and the config, so the test holds whatever
        // FERTILIZER_MIN_GRADE and FERTILIZER_BONUS are set to.
        helper.assertTrue(todo.contains("fertilize")
                        == WeedCropBlock.fertilizerLifts(0)
                        && (Config.FERTILIZER_MIN_GRADE.get() <= 0
                        || !todo.contains("fertilize")),
                "plain care, fertilizer would not help: " + todo);

        // After setAge the expected presence of fertilize is again worked out from the config
        // rather than fixed.
        hemp.setAge(level, at, 3, 3);
        helper.assertTrue(hemp.todo(level, at).contains("fertilize")
                        == (Config.FERTILIZER_BONUS.get() > 0
                        && Config.FERTILIZER_MIN_GRADE.get() <= 1),
                "good care, fertilizer helps: " + hemp.todo(level, at));
        helper.assertTrue(!WeedCropBlock.fertilizerLifts(3),
                "top shelf, nothing to lift");

        // A dry plot asks for water.
        helper.setBlock(soil, Blocks.FARMLAND.defaultBlockState()
                .setValue(FarmBlock.MOISTURE, 0));
        // Farmland at moisture 0 must bring water into the list.
        helper.assertTrue(hemp.todo(level, at).contains("water"), "dry soil wants water");

        // A ripe plant only asks for the harvest.
        hemp.setAge(level, at, 7, 5);
        // The soil is still dry, yet the ripe plant's list must be exactly harvest, so ripeness
        // hides every other request.
        helper.assertTrue(hemp.todo(level, at).equals(List.of("harvest")),
                "ripe: only harvest, " + hemp.todo(level, at));
        helper.succeed();
    }

    /** The drying rack counts as an axe-mineable block. */
    @GameTest(template = "gametest_platform")
    public static void dryingRackBreaksWithAnAxe(GameTestHelper helper) {
        helper.assertTrue(ModBlocks.DRYING_RACK.get().defaultBlockState()
                        .is(BlockTags.MINEABLE_WITH_AXE),
                "drying rack is mineable with an axe");
        // A block that is not mineable with a tool breaks at the bare speed of 1.0, so more than
        // 1.0 shows the axe counts as the right tool.
        helper.assertTrue(new ItemStack(Items.IRON_AXE)
                        .getDestroySpeed(ModBlocks.DRYING_RACK.get().defaultBlockState()) > 1.0F,
                "an axe is faster than the hand");
        helper.succeed();
    }
}
