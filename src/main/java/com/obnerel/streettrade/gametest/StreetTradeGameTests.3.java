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
package com.obnerel.streettrade.gametest;

import com.obnerel.streettrade.crop.PlantLampBlock;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.crop.WeedCropBlock;
import com.obnerel.streettrade.customer.Customer;
import com.obnerel.streettrade.dealer.Dealer;
import com.obnerel.streettrade.drying.DryingRackBlockEntity;
import com.obnerel.streettrade.packing.ScaleBlockEntity;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.supplier.Relationship;
import com.obnerel.streettrade.supplier.Supplier;
import com.obnerel.streettrade.supplier.SupplierCatalog;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.streettrade.trade.Product;
import com.obnerel.streettrade.village.StructurePlacer;
import com.obnerel.streettrade.village.VillageResidents;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    // --- farming ------------------------------------------------------------

    /** A strain's climate wish counts as missing only where its biome does not suit it, and never under a lamp. */
    @GameTest(template = "gametest_platform")
    public static void strainClimateWish(GameTestHelper helper) {
        // The cast is needed because missing and the climate check are methods of WeedCropBlock,
        // not of the plain block the registry entry returns.
        WeedCropBlock hemp = (WeedCropBlock) ModBlocks.WEED_CROP.get();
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
                helper.setBlock(lamp, ((Block) ModBlocks.PLANT_LAMP.get()).defaultBlockState().setValue(PlantLampBlock.LIT, true));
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
        BlockState state = ((Block) ModBlocks.DRYING_RACK.get()).defaultBlockState();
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
        helper.assertTrue(loaded.dryCount(10_000_000L, 2) == 2 && loaded.dryCount(10_000_000L, 0) == 1,
                "grades survive a reload");
        // The result is indexed by grade, so taken[2] and taken[0] hold the counts of premium and
        // standard branches taken off the rack.
        int[] taken = loaded.takeDryGraded(10_000_000L, DryingRackBlockEntity.CAPACITY, -1);
        helper.assertTrue(taken[2] == 2 && taken[0] == 1 && loaded.trimCount() == 3,
                "three branches down, two of them premium, trim as before");

        // a rack saved by an older version has no grades: it holds plain branches
        saved.remove("Grade");
        DryingRackBlockEntity old = new DryingRackBlockEntity(BlockPos.ZERO, state);
        old.loadWithComponents(saved, helper.getLevel().registryAccess());
        helper.assertTrue(old.dryCount(10_000_000L, 0) == 3 && old.firstDryGrade(10_000_000L) == 0,
                "an old rack holds standard branches");
        for (ItemStack drop : old.contents(10_000_000L)) {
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
        WeedCropBlock hemp = (WeedCropBlock) ModBlocks.WEED_CROP.get();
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

}
