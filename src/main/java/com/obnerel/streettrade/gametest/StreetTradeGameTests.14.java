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
package com.obnerel.streettrade.gametest;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.cellar.CellarLabBlock;
import com.obnerel.streettrade.cellar.CellarLabBlockEntity;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.cover.Courier;
import com.obnerel.streettrade.cover.CoverShopBlockEntity;
import com.obnerel.streettrade.cover.CoverShopRegistry;
import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;
import com.obnerel.streettrade.dispatch.Shipping;
import com.obnerel.streettrade.dispatch.ShippingOrders;
import com.obnerel.streettrade.messenger.MessengerBook;
import com.obnerel.streettrade.messenger.MessengerTrade;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.packing.ScaleBlockEntity;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.trade.Product;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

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
            net.minecraft.util.RandomSource rng = helper.getLevel().random;
            // Rolls.of draws a set of rolls from the level's random source; 200 draws are checked
            // against the band of each percentage.
            Shipping.Rolls rolls = Shipping.Rolls.of(rng);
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

}
