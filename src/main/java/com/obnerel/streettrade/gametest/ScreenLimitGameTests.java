/*
 * Game tests that build small scenes on a flat platform and check the trade limits and takeovers
 * the screens report. Shared helpers place blocks at test-relative positions, spawn fake players
 * standing on them, hand out cash and pick the plain seed offer so every test buys the same ware.
 * Each test drives the real block entities and trade classes directly, then asserts on their
 * state, on player inventories and on the Messenger book. Tests that change a config value save it
 * first and restore it in a finally block, so later tests still see the defaults.
 */
package com.obnerel.streettrade.gametest;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.automation.DispatchStationBlockEntity;
import com.obnerel.streettrade.automation.OrderStationBlockEntity;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;
import com.obnerel.streettrade.dispatch.ShippingOrders;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.messenger.MessengerBook;
import com.obnerel.streettrade.messenger.MessengerTrade;
import com.obnerel.streettrade.network.TerminalStatePayload;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.streettrade.supplier.TerminalAccounts;
import com.obnerel.streettrade.supplier.TerminalTrade;
import com.obnerel.streettrade.terminal.OrderTerminalBlockEntity;
import com.obnerel.streettrade.terminal.TerminalShop;
import com.obnerel.streettrade.trade.DailyLimits;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Limits shown on the screens:
 *
 *   Terminal: a stock per player and offer, emptied by each order and
 *             filled up again at the filling times.
 *   Station: one daily amount shared by all order stations of a player.
 *   Box/station retired: the ware goes back to the owner, shipments and
 *             cash go over to the courier.
 *   Messenger: open box orders become Messenger requests.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public class ScreenLimitGameTests {

    /**
     * Template name shared by every test below; with the prefix switched off it is used as given.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Each call makes a fake player with a fresh random UUID, so two calls with the same spot
     * still give two distinct owners.
     */
    private static ServerPlayer playerAt(GameTestHelper helper, String name, BlockPos pos) {
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
        BlockPos at = helper.absolutePos(pos);
        // The +0.5 offsets centre the player in the block column and the +1.0 stands them on top
        // of the given block.
        player.setPos(at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5);
        return player;
    }

    private static <T> T place(GameTestHelper helper, Block block, BlockPos pos, Class<T> type) {
        // UPDATE_ALL both notifies neighbours and sends the change to clients; the block entity is
        // created by this placement.
        helper.getLevel().setBlock(helper.absolutePos(pos), block.defaultBlockState(), Block.UPDATE_ALL);
        // getBlockEntity takes the relative position, so this checks the block just placed; a
        // wrong type fails the test at once instead of causing a cast error later.
        if (!type.isInstance(helper.getBlockEntity(pos)))
            throw new GameTestAssertException("no " + type.getSimpleName() + " at " + pos);
        return type.cast(helper.getBlockEntity(pos));
    }

    private static ItemStack kilo(String product, int grade, int count) {
        // Builds count kilo packs of the named product and stamps them with the given grade.
        return Grade.with(new ItemStack(ModItems.pack(product, PackSize.KILO), count), grade);
    }

    private static void giveCash(Player player, long cents) {
        // MoneyAPI.cash splits the amount into note stacks, and each is added to the player's
        // inventory.
        for (ItemStack notes : MoneyAPI.cash(cents))
            player.getInventory().add(notes);
    }

    /** The plain weed seed offer of the seed supplier. */
    private static TerminalTrade.Entry seedEntry() {
        // orElseThrow makes every test that needs the seed offer fail at once if the trade list
        // has no plain (strain 0) weed seed offer from the seed supplier.
        return TerminalTrade.entries().stream()
                .filter(e -> e.type() == SupplierType.SEEDS && e.offer().item().get() == ModItems.WEED_SEED.get()
                        && e.offer().strain() == 0)
                .findFirst().orElseThrow();
    }

    /** Place an Order Terminal, selecting the seed offer (the owner can order directly). */
    private static OrderTerminalBlockEntity terminal(GameTestHelper helper, BlockPos pos, UUID owner) {
        OrderTerminalBlockEntity terminal = place(helper, ModBlocks.ORDER_TERMINAL.get(), pos,
                OrderTerminalBlockEntity.class);
        terminal.setOwner(owner);
        TerminalTrade.Entry seed = seedEntry();
        // A terminal selects by supplier key plus the index inside that supplier's list, unlike
        // the station below.
        terminal.select(seed.type().key(), seed.index());
        return terminal;
    }

    private static OrderStationBlockEntity seedStation(GameTestHelper helper, BlockPos pos, UUID owner, int daily) {
        OrderStationBlockEntity station = place(helper, ModBlocks.ORDER_STATION.get(), pos,
                OrderStationBlockEntity.class);
        station.core().setOwner(owner);
        // A station selects by the index in the global entries list, so the seed entry is looked
        // up there.
        station.select(TerminalTrade.entries().indexOf(seedEntry()));
        // The station's own daily amount; the test of shared daily amounts relies on two stations
        // of 16 each.
        station.setDaily(daily);
        return station;
    }

    /** A retired dispatch box gives the ware back to its owner and hands shipments and cash over to the courier. */
    @GameTest(template = PLATFORM)
    public static void retiredBoxGivesTheWareBackAndHandsOverToTheCourier(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = new BlockPos(2, 1, 2);
        ServerPlayer owner = playerAt(helper, "boxowner", at);
        ServerPlayer stranger = playerAt(helper, "boxthief", at);
        DispatchBoxBlockEntity box = place(helper, ModBlocks.DISPATCH_BOX.get(), at, DispatchBoxBlockEntity.class);
        box.setOwner(owner.getUUID());

        // Captured before the shipments are built so their times can be compared exactly later.
        long now = level.getGameTime();
        // Three kilo packs go into the box; the asserts below expect them to count as 3000 grams.
        box.add(kilo("cocaine", 0, 3), 3, 27);
        // A shipment still on its way; the asserts below expect 24000 ticks from now as its return
        // time, 80000 as its payout and 20 as its lost value.
        box.ship(new DispatchBoxBlockEntity.Shipment(now + 24000, 80000, 1000, 20, 0));
        // A shipment that has already landed; the asserts below expect its 50000 as the cash held
        // in the box.
        box.landed(new DispatchBoxBlockEntity.Shipment(now, 50000, 1000, 0, 0));

        BlockPos abs = helper.absolutePos(at);
        // A hit on the top face at the block's centre, as a right click would produce.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false);
        // Read once and reused for both clicks; useWithoutItem routes the click to the box's
        // block.
        BlockState state = level.getBlockState(abs);

        // Only the owner gets it handed over:
        state.useWithoutItem(level, stranger, hit);
        // After the stranger's click everything must be untouched: grams, cash, the one pending
        // shipment, and none of the packs in the stranger's inventory.
        helper.assertTrue(box.grams() == 3000 && box.cash() == 50000 && box.shipments().size() == 1
                        && count(stranger, ModItems.pack("cocaine", PackSize.KILO)) == 0,
                "a stranger gets nothing");

        state.useWithoutItem(level, owner, hit);
        // The owner's click must empty lots, cash and shipments and leave the box no longer busy.
        helper.assertTrue(box.lots().isEmpty() && box.cash() == 0 && box.shipments().isEmpty() && !box.busy(),
                "the box is empty and can be taken apart");
        helper.assertTrue(count(owner, ModItems.pack("cocaine", PackSize.KILO)) == 3, "the three kilos are back");

        // The courier stays in the Messenger:
        MessengerBook.Book book = MessengerBook.get(level).peek(owner.getUUID());
        // peek may return null, so the null check keeps the next lines from failing with an
        // exception instead of a clear message.
        helper.assertTrue(book != null && book.contact("courier") != null, "the courier is in the Messenger");
        MessengerBook.Request onWay = null;
        MessengerBook.Request cash = null;
        // Sorts the courier's requests by state; if several share a state, the last one seen wins.
        for (MessengerBook.Request r : book.of("courier")) {
            if (r.state == MessengerBook.ON_WAY) onWay = r;
            else if (r.state == MessengerBook.BACK) cash = r;
        }
        // The values match the constructor arguments of the pending shipment, showing they were
        // carried over unchanged.
        helper.assertTrue(onWay != null && onWay.due == 80000 && onWay.back == now + 24000
                        && onWay.lost == 20 && onWay.is(8),
                "the shipment on its way keeps its dice");
        // assertTrue throws on failure, so from here on cash is known to be non-null when its id
        // is used.
        helper.assertTrue(cash != null && cash.cash == 50000, "the cash of the box waits in the chat");

        // The dirty cash is fetched manually, the shipment arrives automatically:
        long before = MoneyAPI.dirtyCashCarried(owner);
        helper.assertTrue(MessengerTrade.collect(owner, "courier", cash.id).ok()
                        && MoneyAPI.dirtyCashCarried(owner) - before == 50000,
                "collected as dirty cash");
        // Advances the book straight to the shipment's return time instead of waiting real ticks.
        MessengerTrade.advance(level, owner.getUUID(), book, onWay.back, level.random);
        // The request object is updated in place, so the same reference now shows the new state
        // and the shipment's payout.
        helper.assertTrue(onWay.state == 4 && onWay.cash == 80000,
                "the old shipment still pays");
        helper.succeed();
    }

    /** A retired dispatch station takes no ware, gives its ware back and leaves its shipment with the courier. */
    @GameTest(template = PLATFORM)
    public static void retiredStationTakesNothingAndGivesBack(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = new BlockPos(2, 1, 2);
        ServerPlayer owner = playerAt(helper, "stationowner", at);
        ServerPlayer stranger = playerAt(helper, "switcher", at);
        DispatchStationBlockEntity station = place(helper, ModBlocks.DISPATCH_STATION.get(), at,
                DispatchStationBlockEntity.class);
        // Owner is set both on the core and on the station itself before any checks.
        station.core().setOwner(owner.getUUID());
        station.setOwner(owner.getUUID());

        // With simulate true, accept must report 0 taken for a kilo, and ready must be false.
        helper.assertTrue(station.accept(level, 0, kilo("cocaine", 0, 1), true) == 0, "no more ware goes in");
        helper.assertTrue(!station.ready(level), "it never runs");

        // Ware and a shipment are put in directly, past accept, so there is something to hand
        // back.
        station.add(kilo("cocaine", 0, 2), 2, 27);
        station.ship(new DispatchBoxBlockEntity.Shipment(level.getGameTime() + 24000, 30000, 500, 0, 0));

        // use returns false for the stranger and the 2000 grams of the two kilos stay inside.
        helper.assertTrue(!station.use(level, ItemStack.EMPTY, stranger) && station.grams() == 2000,
                "a stranger gets nothing");
        // For the owner use returns true and both lots and shipments end up empty.
        helper.assertTrue(station.use(level, ItemStack.EMPTY, owner) && station.lots().isEmpty()
                        && station.shipments().isEmpty(),
                "the owner's click empties it");
        helper.assertTrue(count(owner, ModItems.pack("cocaine", PackSize.KILO)) == 2, "the ware is back");
        // Nothing waits at the station side, and the courier's book holds exactly one request: the
        // moved shipment.
        helper.assertTrue(MessengerTrade.waiting(level, owner.getUUID()) == 0
                        && MessengerBook.get(level).peek(owner.getUUID()).of("courier").size() == 1,
                "the shipment rides on with the courier");
        helper.succeed();
    }

    /** An open order of the dispatch box becomes a Messenger request when it is taken over. */
    @GameTest(template = PLATFORM)
    public static void openOrderOfTheBoxBecomesAMessengerRequest(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        long now = level.getGameTime();
        // An open order for a random owner id; the later asserts read the arguments back as grade
        // 1, 1500 grams, 75 percent, a deadline one calendar day ahead and a wish range of 3 to 5.
        ShippingOrders.get(level).put(id, new ShippingOrders.Order("cocaine", 1, 1500, 75,
                now + CalendarBridge.dayTicks(), 0, 3, 5, ""));

        // book creates the entry for this id, unlike peek which may return null.
        MessengerBook.Book book = MessengerBook.get(level).book(id);
        book.next = Long.MAX_VALUE >> 2;
        // The first advance is where the open order is taken over into the book.
        MessengerTrade.advance(level, id, book, now, level.random);

        // The migrated flag plus exactly one request shows the takeover ran.
        helper.assertTrue(book.migrated && book.requests.size() == 1, "taken over once");
        MessengerBook.Request r = book.requests.get(0);
        helper.assertTrue(r.state == 0 && r.product.equals("cocaine") && r.minGrade == 1
                        && r.grams == 1500 && r.percent == 75 && r.expires == now + CalendarBridge.dayTicks()
                        && r.strMin == 3 && r.strMax == 5,
                "with ware, grade, grams, price, deadline and wish: " + r.grams);
        // The request's contact must exist in the book and be of kind 0.
        helper.assertTrue(book.contact(r.contact) != null && book.contact(r.contact).kind == 0,
                "from a customer");
        ShippingOrders.Order old = ShippingOrders.get(level).peek(id);
        // The old order may be removed or only closed; either passes.
        helper.assertTrue(old == null || !old.open(), "the old order is closed");

        // The same time is passed again, so only the migrated flag can stop a second takeover.
        MessengerTrade.advance(level, id, book, now, level.random); // only takes over once
        helper.assertTrue(book.requests.size() == 1, "and not taken over twice");
        helper.succeed();
    }

    private static int count(Player player, Item item) {
        // Sums only the main inventory list, so armour and offhand slots are not counted.
        int n = 0;
        for (ItemStack stack : player.getInventory().items)
            if (stack.is(item)) n += stack.getCount();
        return n;
    }

    /** With limited stock on, each player's stock of an offer runs out, shared by all his terminals. */
    @GameTest(template = PLATFORM)
    public static void orderTerminalStockRunsOutPerPlayer(GameTestHelper helper) {
        // Saved before switching limited stock on, and restored in finally even if an assert
        // throws.
        boolean limited = Config.TERMINAL_LIMITED_STOCK.get();
        Config.TERMINAL_LIMITED_STOCK.set(true);
        try {
            ServerLevel level = helper.getLevel();
            ServerPlayer player = playerAt(helper, "shopaholic", new BlockPos(2, 1, 2));
            giveCash(player, 20_000);
            OrderTerminalBlockEntity a = terminal(helper, new BlockPos(1, 1, 1), player.getUUID());
            OrderTerminalBlockEntity b = terminal(helper, new BlockPos(3, 1, 1), player.getUUID());
            TerminalTrade.Entry seed = seedEntry();
            // Daily amount at supplier level 0, the level a fresh player has.
            int daily = seed.offer().dailyAt(0);
            // Full stock for the same level 0, used as the expected value all through this test.
            int max = TerminalTrade.stockMax(seed, 0);

            helper.assertTrue(Config.TERMINAL_STOCK_PERCENT.get() == 50 && Config.TERMINAL_RESTOCK_TICKS.get() == 8000,
                    "half the daily amount, three fillings a day by default");
            // Half the daily amount rounded up: a daily of 7 gives (7 + 1) / 2 = 4. At least 2 is
            // needed so one order still leaves something.
            helper.assertTrue(max == (daily + 1) / 2 && max >= 2, "the full stock is half the daily amount: " + max);
            helper.assertTrue(TerminalTrade.stockLeft(level, player.getUUID(), seed) == max, "it starts full");

            helper.assertTrue(TerminalTrade.order(level, a, player, 1) == TerminalTrade.Result.ORDERED
                            && TerminalTrade.stockLeft(level, player.getUUID(), seed) == max - 1,
                    "one bought, one less left");
            // Reads the screen state from the second terminal after buying at the first, proving
            // the stock is per player and not per terminal.
            TerminalStatePayload s = TerminalShop.state(level, b, player, TerminalStatePayload.Outcome.NONE);
            TerminalStatePayload.Line line = s.lines().get(TerminalTrade.entries().indexOf(seed));
            helper.assertTrue(line.remaining() == max - 1 && line.stock() == max && s.restockTicks() > 0,
                    "the other terminal shows the same stock: " + line.remaining() + " of " + line.stock());

            // Asking for 64 when less is left still counts as ORDERED and brings the stock to
            // exactly 0.
            helper.assertTrue(TerminalTrade.order(level, b, player, 64) == TerminalTrade.Result.ORDERED
                            && TerminalTrade.stockLeft(level, player.getUUID(), seed) == 0,
                    "the second terminal buys the rest");
            helper.assertTrue(TerminalTrade.order(level, b, player, 1) == TerminalTrade.Result.LIMIT
                            && TerminalTrade.order(level, a, player, 1) == TerminalTrade.Result.LIMIT,
                    "then it is locked, at either");
            // check reports NONE here, so an empty stock does not close the offer itself.
            helper.assertTrue(TerminalTrade.check(level, player.getUUID(), seed) == TerminalTrade.Result.NONE,
                    "the offer itself stays open (only its stock is empty)");

            // The order from the terminal screen is refused as well:
            helper.assertTrue(TerminalShop.act(level, a, player, 1,
                            TerminalTrade.entries().indexOf(seed), 1) == TerminalStatePayload.Outcome.LIMIT,
                    "the screen's order too");

            // Each offer has its own stock:
            TerminalTrade.Entry other = TerminalTrade.entries().stream()
                    .filter(e -> e.type() == SupplierType.SEEDS && e != seed && TerminalTrade.stockMax(e, 0) > 0
                            && e.offer().minLevel() <= 0 && e.offer().labTier() <= 0)
                    .findFirst().orElse(null);
            if (other != null)
                helper.assertTrue(TerminalTrade.stockLeft(level, player.getUUID(), other) == TerminalTrade.stockMax(other, 0),
                        "every offer has its own stock");

            // Each player has his own stock:
            ServerPlayer neighbour = playerAt(helper, "neighbour", new BlockPos(2, 1, 2));
            giveCash(neighbour, 5_000);
            OrderTerminalBlockEntity c = terminal(helper, new BlockPos(5, 1, 1), neighbour.getUUID());
            // The neighbour starts at the full stock although the first player emptied it.
            helper.assertTrue(TerminalTrade.stockLeft(level, neighbour.getUUID(), seed) == max
                            && TerminalTrade.order(level, c, neighbour, 1) == TerminalTrade.Result.ORDERED,
                    "another player has his own stock");
            helper.succeed();
        } finally {
            // Restores the saved setting on every path out of the test.
            Config.TERMINAL_LIMITED_STOCK.set(limited);
        }
    }

    /** Default: The order terminal offers its trades without any stock cap. */
    @GameTest(template = PLATFORM)
    public static void orderTerminalHasNoStockByDefault(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = playerAt(helper, "bulkbuyer", new BlockPos(2, 1, 2));
        giveCash(player, 1_000_000);
        OrderTerminalBlockEntity t = terminal(helper, new BlockPos(1, 1, 1), player.getUUID());
        TerminalTrade.Entry seed = seedEntry();
        // The rest of this test assumes the default config has limited stock switched off.
        helper.assertTrue(!Config.TERMINAL_LIMITED_STOCK.get() && TerminalTrade.unlimited(), "no stocks by default");

        // We order large quantities – well above the daily amount.
        int daily = seed.offer().dailyAt(0);
        int bought = 0;
        // Three orders of 64 add up to 192, meant to be well above the daily amount.
        for (int i = 0; i < 3; i++) {
            helper.assertTrue(TerminalTrade.order(level, t, player, 64) == TerminalTrade.Result.ORDERED,
                    "order " + i);
            bought += 64;
        }
        // Without limited stock, stockLeft reports Integer.MAX_VALUE instead of a count.
        helper.assertTrue(bought > daily && TerminalTrade.stockLeft(level, player.getUUID(), seed) == Integer.MAX_VALUE,
                "far past the daily amount (" + daily + "), still no end");
        TerminalStatePayload.Line line = TerminalShop.state(level, t, player, TerminalStatePayload.Outcome.NONE)
                .lines().get(TerminalTrade.entries().indexOf(seed));
        // The screen line shows the same Integer.MAX_VALUE value for both stock and remaining.
        helper.assertTrue(line.stock() == Integer.MAX_VALUE && line.remaining() == Integer.MAX_VALUE,
                "the screen shows it as in stock");
        helper.succeed();
    }

    /** The stock fills up at the filling times: after buying it stays empty, exactly at the filling time it is full again. */
    @GameTest(template = PLATFORM)
    public static void orderTerminalStockFillsUpAtTheFillingTimes(GameTestHelper helper) {
        boolean limited = Config.TERMINAL_LIMITED_STOCK.get();
        Config.TERMINAL_LIMITED_STOCK.set(true);
        try {
            ServerLevel level = helper.getLevel();
            ServerPlayer player = playerAt(helper, "regular", new BlockPos(2, 1, 2));
            giveCash(player, 20_000);
            UUID id = player.getUUID();
            OrderTerminalBlockEntity t = terminal(helper, new BlockPos(1, 1, 1), id);
            TerminalTrade.Entry seed = seedEntry();
            int max = TerminalTrade.stockMax(seed, 0);
            // Period between fillings; the earlier test checks it defaults to 8000.
            long period = TerminalTrade.restockTicks();

            // Filling times are measured on the overworld clock, whatever level the test runs in.
            ServerLevel world = level.getServer().overworld();
            long day = world.getDayTime();
            long now = world.getGameTime();
            // Rounds the day time up to the next multiple of the period: with day 10000 and period
            // 8000, floorDiv gives 1 and next is 16000, so 6000 ticks remain.
            long next = (Math.floorDiv(day, period) + 1) * period; // the next filling time

            // Buy until it is empty:
            helper.assertTrue(TerminalTrade.order(level, t, player, 64) == TerminalTrade.Result.ORDERED
                    && TerminalTrade.stockLeftAt(level, id, seed, day, now) == 0, "bought empty");
            // ticksToRestockAt must equal the gap to that boundary, 6000 in the example.
            helper.assertTrue(TerminalTrade.ticksToRestockAt(level, id, day, now) == next - day,
                    "full again at the next filling time: " + TerminalTrade.ticksToRestockAt(level, id, day, now));
            // Just before the filling time: still empty, filled exactly at it:
            helper.assertTrue(TerminalTrade.stockLeftAt(level, id, seed, next - 1, now + next - 1 - day) == 0
                            && TerminalTrade.ticksToRestockAt(level, id, next - 1, now + next - 1 - day) == 1,
                    "a tick before: still empty");
            helper.assertTrue(TerminalTrade.stockLeftAt(level, id, seed, next, now + next - day) == max,
                    "at the time: full");
            // Moving the clock also counts as a filling:
            helper.assertTrue(TerminalTrade.order(level, t, player, 64) == TerminalTrade.Result.ORDERED
                            && TerminalTrade.stockLeftAt(level, id, seed, day, now) == 0,
                    "bought empty again");
            // Jumping the day clock forward past several boundaries counts as a filling.
            helper.assertTrue(TerminalTrade.stockLeftAt(level, id, seed, day + 3 * period + 5, now) == max,
                    "the clock turned forward: full");
            helper.assertTrue(TerminalTrade.order(level, t, player, 64) == TerminalTrade.Result.ORDERED
                            && TerminalTrade.stockLeftAt(level, id, seed, day, now) == 0,
                    "and empty once more");
            // Setting the day clock back one whole period also refills the stock.
            helper.assertTrue(TerminalTrade.stockLeftAt(level, id, seed, day - period, now) == max,
                    "the clock set back to an earlier filling time: full as well");
            // With the clock standing still, the game time decides – a whole
            // period must pass before the next filling:
            helper.assertTrue(TerminalTrade.order(level, t, player, 64) == TerminalTrade.Result.ORDERED
                            && TerminalTrade.stockLeftAt(level, id, seed, day, now) == 0,
                    "empty for the last time");
            // Game time at which the current period began: with now 50000, day 10000 and period
            // 8000, floorMod gives 2000 and start is 48000.
            long start = now - Math.floorMod(day, period);
            // With the day clock held still, one tick before start + period the stock is still
            // empty, and at start + period it is full.
            helper.assertTrue(TerminalTrade.stockLeftAt(level, id, seed, day, start + period - 1) == 0,
                    "the clock stands still, not yet a period: empty");
            helper.assertTrue(TerminalTrade.stockLeftAt(level, id, seed, day, start + period) == max,
                    "a whole period later: full");
            helper.succeed();
        } finally {
            Config.TERMINAL_LIMITED_STOCK.set(limited);
        }
    }

    /** The order stations of a player share one daily amount. */
    @GameTest(template = PLATFORM)
    public static void orderStationsShareThePlayersDailyAmount(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        // Money in the owner's account, in case ordering charges it.
        helper.assertTrue(MoneyAPI.deposit(level.getServer(), AccountId.ofPlayer(owner), 100_000L).success(),
                "money");
        // A large credit on the seed supplier account so money never limits the orders below.
        TerminalAccounts.get(level).credit(owner, SupplierType.SEEDS, 100_000_000L);
        // Both stations ask for 16 a day, together more than the shared 24 set below.
        OrderStationBlockEntity first = seedStation(helper, new BlockPos(1, 1, 1), owner, 16);
        OrderStationBlockEntity second = seedStation(helper, new BlockPos(3, 1, 1), owner, 16);

        int old = Config.ORDER_STATION_PLAYER_DAILY.get();
        try {
            // Asserts the default before changing it, so a changed default fails here.
            helper.assertTrue(old == 576, "576 a day by default");
            Config.ORDER_STATION_PLAYER_DAILY.set(24);

            helper.assertTrue(first.order(level) == TerminalTrade.Result.ORDERED
                            && first.boughtToday(level) == 16,
                    "the first buys its 16");
            // 24 minus the first station's 16 leaves 8, and the second station's screen value
            // extra shows that same 8.
            helper.assertTrue(OrderStationBlockEntity.playerLeft(level, owner) == 8
                            && second.extra() == 8,
                    "8 left for all stations, shown on the screen");
            // The second station receives only the 8 left, not its own 16.
            helper.assertTrue(second.order(level) == TerminalTrade.Result.ORDERED
                            && second.boughtToday(level) == 8,
                    "the second gets only the rest: " + second.boughtToday(level));
            // Once the shared amount is used up, planning, readiness, ordering and running status
            // all report the day limit.
            helper.assertTrue(second.plan(level).status() == MachineStatus.DAY_LIMIT && !second.ready(level)
                            && second.order(level) == TerminalTrade.Result.DAY_LIMIT
                            && second.runningStatus(level) == MachineStatus.DAY_LIMIT,
                    "then the shared amount is used up");
            // The terminal stock at the owner's real seed level is still full, so stations and
            // terminals count apart.
            helper.assertTrue(TerminalTrade.stockLeft(level, owner, seedEntry())
                            == TerminalTrade.stockMax(seedEntry(), TerminalAccounts.get(level)
                            .level(owner, SupplierType.SEEDS)),
                    "stations do not take from the terminal's stock");

            // A new day:
            DailyLimits.get(level).newDay(owner);
            second.newDay();
            helper.assertTrue(OrderStationBlockEntity.playerLeft(level, owner) == 24 && second.plan(level).units() > 0,
                    "a new day, a new amount");

            // Unlimited:
            Config.ORDER_STATION_PLAYER_DAILY.set(0);
            // A setting of 0 switches the limit off, and both the shared value and the screen
            // report -1.
            helper.assertTrue(OrderStationBlockEntity.playerLeft(level, owner) == -1
                            && second.extra() == -1,
                    "0 = no limit");
        } finally {
            // Restored after the assertions; succeed runs only once the setting is back.
            Config.ORDER_STATION_PLAYER_DAILY.set(old);
        }
        helper.succeed();
    }
}
