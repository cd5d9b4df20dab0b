/*
 * Game tests for the street trade code, run on the "gametest_platform" template. Each test builds
 * what it needs, such as citizens, block entities and item stacks, then calls the trade, mixing,
 * lab, scale and crop code directly and checks the results with assertTrue before succeed. Tests
 * share only the level's saved data (Reputation, ShippingOrders) and the global Config values.
 * Where a test changes a Config value, it puts the old value back in a finally block. Several
 * tests reset a customer's Appetite and NextDemandAt between buys, because a buy changes that
 * state and would otherwise block the next purchase.
 */
package com.obnerel.streettrade.gametest;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.cover.Courier;
import com.obnerel.streettrade.crop.BreedingRules;
import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.crop.WeedCropBlock;
import com.obnerel.streettrade.crop.WeedCropBlockEntity;
import com.obnerel.streettrade.customer.Customer;
import com.obnerel.streettrade.dispatch.Shipping;
import com.obnerel.streettrade.mix.MixTrade;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.mix.MixingTableBlock;
import com.obnerel.streettrade.mix.MixingTableBlockEntity;
import com.obnerel.streettrade.mix.MixingTableView;
import com.obnerel.streettrade.packing.ScaleBlockEntity;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Gametests.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    // Ware that is too strong for the customer: one step too strong sells for less and costs the
    // brand reputation, far too strong is refused.
    @GameTest(template = "gametest_platform")
    public static void tooStrongBackfires(GameTestHelper test) {
        ServerLevel server = test.getLevel();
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
        com.obnerel.streettrade.brand.Reputation reps = com.obnerel.streettrade.brand.Reputation.get(server);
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
        long expected = 2L * (com.obnerel.streettrade.brand.Brand.price(server, village, brand, false, 500L)
                * 72L / 100L);
        long paid = Customer.buyFromDealer(server, buyer, ware);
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
        test.assertTrue(Customer.buyFromDealer(server, buyer, stack) == 0 && scary.getCount() == 2,
                "far too strong: she takes nothing");
        test.succeed();
    }

    // Buying spiked ware hooks the customer, and the addiction wears off day by day.
    @GameTest(template = "gametest_platform")
    public static void addictionHooksAndWearsOff(GameTestHelper test) {
        ServerLevel server = test.getLevel();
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
        test.assertTrue(Customer.buyFromDealer(server, buyer, spiked) > 0, "she buys");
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
        old.putLong("AddictionAt", server.getGameTime() - 2L * com.obnerel.streettrade.compat.CalendarBridge.dayTicks());
        // The day count comes from the same dayIndex calendar that MixTrade uses, rather than a
        // fixed 2, so the expectation follows however days are split.
        long days = (com.obnerel.streettrade.compat.CalendarBridge.dayIndex(server, server.getGameTime())
                - com.obnerel.streettrade.compat.CalendarBridge.dayIndex(server, old.getLong("AddictionAt")));
        // The decay is floored at 0. With a decay of 10 over 2 days: 30 - 20 = 10. Over 3 or more
        // days the result is 0, never negative.
        int expected = Math.max(0, 30 - (int) days * Config.MIX_ADDICTION_DECAY.get());
        // The days > 0 check keeps the test from passing with no decay applied at all.
        test.assertTrue(MixTrade.addiction(server, old) == expected && days > 0,
                "it wears off by 10 a day");
        test.succeed();
    }

    // Cut ware and cut piles from older saves still load and sell.
    @GameTest(template = "gametest_platform")
    public static void oldCutWareStillWorks(GameTestHelper test) {
        ServerLevel server = test.getLevel();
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
        CompoundTag saved = (CompoundTag) old.save(server.registryAccess());
        ItemStack loaded = ItemStack.parseOptional(server.registryAccess(), saved);
        test.assertTrue(com.obnerel.streettrade.brand.Brand.isCut(loaded)
                && com.obnerel.streettrade.quality.Grade.of(loaded) == 2 && !Mixing.isMixed(loaded),
                "the old bag loads as it was");

        // And it sells for the same as plain ware.
        CitizenEntity buyer = buyer(test, 1);
        // The cut bag's sale sets the price to compare against.
        long cutPrice = Customer.buyFromDealer(server, buyer, new java.util.ArrayList<>(java.util.List.of(loaded)));
        // Let her buy again.
        StreetPeople.data(buyer).putInt("Appetite", 1);
        StreetPeople.data(buyer).putLong("NextDemandAt", 0L);
        // The plain bag has the same count and grade, so any difference in price can only come
        // from the cut flag.
        long plainPrice = Customer.buyFromDealer(server, buyer,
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
        ServerLevel server = test.getLevel();
        ItemStack ware = mixed(kilo("cocaine", 0, 1), "glowing");
        // The two-argument perGram takes no order and no level, and gives the plain base that the
        // percentages below scale.
        long base = Shipping.perGram(ware, 75);
        com.obnerel.streettrade.dispatch.ShippingOrders.Order wish = new com.obnerel.streettrade.dispatch.ShippingOrders.Order(
                "cocaine", 0, 1000, 75, Long.MAX_VALUE, 0, 3, 5, fx("glowing").toString());
        // The wish is strength 3..5 with glowing as favourite. The glowing mix fits the wish and
        // matches the favourite, so 130 % times 135 % = 175.5 %, truncated to 175. Integer
        // division applies after the multiply.
        test.assertTrue(Shipping.perGram(server, ware, 75, wish) == base * 175 / 100,
                "spot and favourite: 130 % x 135 %");
        com.obnerel.streettrade.dispatch.ShippingOrders.Order doesNot = new com.obnerel.streettrade.dispatch.ShippingOrders.Order(
                "cocaine", 0, 1000, 75, Long.MAX_VALUE, 0, 1, 2, ""); // one too strong
        // A window of 1..2 with no favourite puts the mix one step too strong: 130 % times 60 % =
        // 78 %.
        test.assertTrue(Shipping.perGram(server, ware, 75, doesNot) == base * 78 / 100,
                "one too strong: 130 % x 60 %");
        // With no order there is no wish to meet, and only half of the 30 % mix bonus is paid,
        // giving 115 %.
        test.assertTrue(Shipping.perGram(server, ware, 75, null) == base * 115 / 100,
                "free: half the bonus");
        test.assertTrue(Shipping.perGram(server, kilo("cocaine", 0, 1), 75, wish) == base,
                "plain ware: as before");

        // A newly rolled order comes with a wish.
        net.minecraft.server.level.ServerPlayer player = freshPlayer(test, "hooker");
        java.util.UUID id = player.getUUID();
        com.obnerel.streettrade.dispatch.ShippingOrders orders =
                com.obnerel.streettrade.dispatch.ShippingOrders.get(server);
        long now = server.getGameTime();
        // A placeholder order with an empty ware, due at now, makes current roll a fresh order,
        // which the assertion then inspects.
        orders.put(id, new com.obnerel.streettrade.dispatch.ShippingOrders.Order("", 0, 0, 0, 0, now));
        com.obnerel.streettrade.dispatch.ShippingOrders.Order open = orders.current(server, id, now);
        // A rolled wish must be a real range that starts above the base strength of the ware
        // ordered, so unmixed ware can never meet it.
        test.assertTrue(open != null && open.hasWish() && open.strMax() > open.strMin()
                && open.strMin() > Mixing.baseStrength(open.ware()), "a new order has a wish: " + open);

        // A delivery hooks the player.
        player.getInventory().items.set(0, mixed(kilo("cocaine", 0, 1), "rush"));
        com.obnerel.streettrade.messenger.MessengerBook.Request req =
                MessengerGameTests.openRequest(server, id, "cocaine", 0, 1000, 75);
        req.strMin = 3;
        req.strMax = 9; // the rush sits inside the wish
        test.assertTrue(com.obnerel.streettrade.messenger.MessengerTrade.send(player, req.contact, req.id)
                .ok(), "delivered");
        // Worked numbers: cocaine with rush counts as 35 addiction, and a fifth of it sticks, so
        // 35 / 5 = 7.
        test.assertTrue(orders.addiction(server, id) == 7,
                "cocaine + rush: 35 addiction, a fifth sticks: " + orders.addiction(server, id));

        // Fully hooked: half the pause until the next order.
        orders.hook(server, id, 100);
        orders.delivered(id, now, server);
        test.assertTrue(orders.peek(id).next() == now + Math.round(
                com.obnerel.streettrade.compat.CalendarBridge.dayTicks() * 0.5),
                "fully hooked: half the pause");

        // The addiction and the wish are saved.
        com.obnerel.streettrade.dispatch.ShippingOrders back = com.obnerel.streettrade.dispatch.ShippingOrders.load(
                orders.save(new CompoundTag(), server.registryAccess()), server.registryAccess());
        test.assertTrue(back.addiction(server, id) == 100, "the addiction is saved");
        orders.put(id, wish);
        back = com.obnerel.streettrade.dispatch.ShippingOrders.load(
                orders.save(new CompoundTag(), server.registryAccess()), server.registryAccess());
        test.assertTrue(wish.equals(back.peek(id)), "and the wish");
        test.succeed();
    }

    // Cut cocaine cooked in the lab oven gives cut crack, also across saves.
    @GameTest(template = "gametest_platform")
    public static void cutCocaineCooksToCutCrack(GameTestHelper test) {
        ServerLevel server = test.getLevel();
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
        CompoundTag saved = oven.saveWithoutMetadata(server.registryAccess());
        com.obnerel.streettrade.lab.LabOvenBlockEntity reopened = new com.obnerel.streettrade.lab.LabOvenBlockEntity(
                BlockPos.ZERO, ModBlocks.LAB_OVEN.get().defaultBlockState());
        reopened.loadWithComponents(saved, server.registryAccess());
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
        saved = oven.saveWithoutMetadata(server.registryAccess());
        reopened = new com.obnerel.streettrade.lab.LabOvenBlockEntity(BlockPos.ZERO,
                ModBlocks.LAB_OVEN.get().defaultBlockState());
        reopened.loadWithComponents(saved, server.registryAccess());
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
        ServerLevel server = test.getLevel();
        ItemStack normal = new ItemStack(ModItems.WEED_BAG.get());
        ItemStack spiked = mixed(new ItemStack(ModItems.WEED_BAG.get()), "glowing");
        // The percent is read from the mixing rules instead of being hard-coded, so the expected
        // courier price follows any change to the glowing effect.
        int percent = Mixing.pricePercent(server.registryAccess(), spiked);
        test.assertTrue(percent > 100, "glowing raises the price: " + percent);
        long base = Courier.perGram(normal, 1000);
        test.assertTrue(Courier.perGram(server, normal, 1000) == base,
                "plain ware as before");
        // Only the part above 100 % is halved, with two integer divisions. If percent were 130:
        // 100 + 30 / 2 = 115, so a base of 1000 gives 1150.
        test.assertTrue(Courier.perGram(server, spiked, 1000)
                        == base * (100 + (percent - 100) / 2) / 100,
                "half the mix bonus: " + Courier.perGram(server, spiked, 1000) + " / " + base);
        test.succeed();
    }

    // The mixing screen shows every ingredient on the table, not just the next one.
    @GameTest(template = "gametest_platform")
    public static void mixingScreenShowsAllIngredients(GameTestHelper test) {
        ServerLevel server = test.getLevel();
        Player player = test.makeMockPlayer(GameType.SURVIVAL);
        BlockPos pos = new BlockPos(2, 1, 2);
        MixingTableBlockEntity table = mixingTable(test, pos);
        // The table starts with 20 weed bags and no mix effects.
        table.setWare(new ItemStack(ModItems.WEED_BAG.get(), 20), List.of());
        table.addIngredient(new ItemStack(Items.SUGAR), 8);
        // Each mix uses one of the ingredient just added, which leaves 7 sugar and then 7 glow
        // berries on the table.
        MixingTableBlock.mix(server, table, player);
        table.addIngredient(new ItemStack(Items.GLOW_BERRIES), 8);
        MixingTableBlock.mix(server, table, player);

        MixingTableView view = new MixingTableView(table, server);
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

}
