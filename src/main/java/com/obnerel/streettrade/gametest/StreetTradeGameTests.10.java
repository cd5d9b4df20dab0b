/*
 * Server game tests that drive the street-trade rules in a live level and check the results
 * through the public static entry points. Most tests spawn a wholesaler citizen and hand a player
 * packs, then call Wholesaler.interact and read cash, heat and the per-player gram counter from
 * MoneyAPI, VillageHeat and Wholesaler. Other tests save and reload citizens, hand a post to a
 * successor, switch the calendar off, and count a customer's dealer purchases. The last part
 * builds each plant kind block by block from its Structure shape, then breaks, fills and rebuilds
 * it. Each test ends with helper.succeed(), after all its assertions.
 */
package com.obnerel.streettrade.gametest;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.customer.Customer;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.plant.PlantBlock;
import com.obnerel.streettrade.plant.PlantBlockEntity;
import com.obnerel.streettrade.plant.PlantKind;
import com.obnerel.streettrade.police.VillageHeat;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.supplier.Supplier;
import com.obnerel.streettrade.trade.Product;
import com.obnerel.streettrade.village.VillageResidents;
import com.obnerel.streettrade.wholesale.Wholesaler;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The tests are registered under the streettrade namespace, and with the prefix turned off every
 * test finds its template by the bare name gametest_platform.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    @GameTest(template = "gametest_platform")
    public static void wholesalerBuysOunces(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CitizenEntity w = wholesaler(helper, new BlockPos(5, 1, 5));
        // The integer steps run in order: average first, then times 70, then divided by 100. An
        // average of 1100 cents gives 1100 * 70 = 77000, and 77000 / 100 = 770 cents per gram.
        // Reordering the steps could change the rounding.
        long perGram = (Product.WEED.minCents() + Product.WEED.maxCents()) / 2 * 70 / 100;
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
        helper.assertTrue(Wholesaler.percent(copy) == 70, "his rate survives");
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
        helper.assertTrue(Wholesaler.percent(next) == 70, "his rate carries over");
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
        data.putLong("Day", helper.getLevel().getGameTime() / 24_000L);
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
            long mcDay = Math.floorDiv(level.getGameTime(), 24_000L);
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

    /** The place where a plant's controller stands in the test. */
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

    private static final PlantKind EXTRACTION =
            PlantKind.EXTRACTION;
    private static final PlantKind REACTOR =
            PlantKind.REACTOR;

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
            // The part's FORMED property is cast to Boolean so the result can be used in the
            // condition.
            helper.assertTrue((Boolean) level.getBlockState(corner).getValue(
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

}
