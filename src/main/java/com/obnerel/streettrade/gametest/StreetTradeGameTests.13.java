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
package com.obnerel.streettrade.gametest;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.brand.BrandMark;
import com.obnerel.streettrade.brand.Reputation;
import com.obnerel.streettrade.cover.CoverShopBlock;
import com.obnerel.streettrade.cover.CoverShopBlockEntity;
import com.obnerel.streettrade.cover.CoverShopRegistry;
import com.obnerel.streettrade.customer.Customer;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.trade.Product;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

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
                "cut (AP16): the price of its grade, but no reputation surcharge");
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
                "since AP16 no discount on top - the grade is the price");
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

}
