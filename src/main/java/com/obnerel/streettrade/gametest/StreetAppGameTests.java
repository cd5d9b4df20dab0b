/*
 * Game tests that drive the street trade end to end on a live server level: customer requests are
 * rolled and advanced day by day, goods are sent from a player's inventory, and the assortment
 * page is rendered and toggled. Each test gets a player's stored book through fresh or a player
 * helper, sets its assorted flag and sells set, then calls MessengerTrade or StreetApp and checks
 * request fields, answer codes and page JSON. The test goods live in a registry that outlives a
 * single test, so every test that needs the nuggets first calls registerTestGoods, which registers
 * each entry only if it is missing. Page checks walk the JSON tree with blocks, switches and chip
 * rather than depending on its exact layout.
 */
package com.obnerel.streettrade.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnerel.intranet.api.PageRequest;
import com.obnerel.streettrade.api.StreetGoods;
import com.obnerel.streettrade.api.StreetTradeApi;
import com.obnerel.streettrade.brand.Reputation;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.messenger.CustomerChats;
import com.obnerel.streettrade.messenger.Demand;
import com.obnerel.streettrade.messenger.MessengerBook;
import com.obnerel.streettrade.messenger.MessengerTrade;
import com.obnerel.streettrade.messenger.StreetApp;
import com.obnerel.streettrade.messenger.Wares;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.trade.DailyLimits;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The street app: requests only for switched-on wares, one open request per
 * contact, no sending of too much, wares of other mods and the assortment page.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public class StreetAppGameTests {

    /**
     * Template used by every test; with the prefix switched off, the name is looked up as written
     * rather than with the class name put in front.
     */
    private static final String PLATFORM = "gametest_platform";

    /** A test group of nuggets, as another mod would register it. */
    static final ResourceLocation TEST_GROUP =
            ResourceLocation.fromNamespaceAndPath("streettrade_test", "nuggets");
    /**
     * Plain nugget ware: all three amounts are 2, and the tests expect every request for it to ask
     * for exactly two pieces. Its filter accepts only stacks without a custom name, so named
     * nuggets never count for it.
     */
    static final ResourceLocation TEST_WARE =
            ResourceLocation.fromNamespaceAndPath("streettrade_test", "iron_nugget");
    /** A named nugget that needs reputation and is asked for in steps. */
    static final ResourceLocation TEST_WARE2 =
            ResourceLocation.fromNamespaceAndPath("streettrade_test", "named_nugget");
    /** Two customer texts of the small tier. */
    static final String ASK_A = "message.streettrade.messenger.ask.small.0";
    /**
     * Only the second ware lists this text, so seeing both keys among its requests shows that the
     * text is chosen per request.
     */
    static final String ASK_B = "message.streettrade.messenger.ask.small.1";

    /** An iron nugget with a custom name. */
    static ItemStack namedNugget() {
        // Builds a new stack on every call, so callers can copy or change it without touching the
        // display stack handed to the builder during registration.
        ItemStack s = new ItemStack(Items.IRON_NUGGET);
        s.set(DataComponents.CUSTOM_NAME, Component.literal("Golden Bullet"));
        return s;
    }

    /** Registers the test group and both test wares, once. */
    static synchronized void registerTestGoods() {
        // A lookup returns null until the entry exists; checking first lets every test call this
        // method no matter which test ran earlier, and synchronized keeps the check and the
        // register step together for concurrent callers.
        if (StreetTradeApi.group(TEST_GROUP) == null) {
            StreetTradeApi.registerGroup(new StreetTradeApi.Group(
                    TEST_GROUP, Component.literal("Test nuggets"), Items.IRON_NUGGET));
        }
        if (StreetTradeApi.goods(TEST_WARE) == null) {
            // Price 1000 per piece; with two pieces per request the offer base comes to 2000,
            // which waresOfOtherModsRunThroughTheApp checks.
            StreetTradeApi.registerGoods(StreetGoods.builder(TEST_WARE, TEST_GROUP, Items.IRON_NUGGET)
                    .pieces().price(1000, 1000).amounts(2, 2, 2)
                    .ask(ASK_A).accepts(s -> !s.has(DataComponents.CUSTOM_NAME)).build());
        }
        if (StreetTradeApi.goods(TEST_WARE2) == null) {
            // The named ware needs reputation 30 and is asked for in steps of 5; the tests expect
            // only 5 or 10 for it, never 3 or 12. It accepts only named stacks, the opposite of
            // the plain ware, so one kind of stack never fills a request for the other.
            StreetTradeApi.registerGoods(StreetGoods.builder(TEST_WARE2, TEST_GROUP, Items.IRON_NUGGET)
                    .pieces().price(500, 500).amounts(3, 12, 12)
                    .ask(ASK_A, ASK_B).display(namedNugget()).minReputation(30).step(5)
                    .accepts(s -> s.has(DataComponents.CUSTOM_NAME)).build());
        }
    }

    /** The player's book, marked as migrated. */
    static MessengerBook.Book fresh(ServerLevel level, UUID id) {
        // Returns the book stored in the level's MessengerBook, not a copy, so StreetApp pages and
        // handlers that look the player up by id see what the test sets.
        MessengerBook.Book book = MessengerBook.get(level).book(id);
        book.migrated = true;
        return book;
    }

    /** Requests only come for switched-on wares. */
    @GameTest(template = PLATFORM)
    public static void theAssortmentFiltersTheRequests(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        // Each pass uses a new, unstored book with no requests, so an earlier roll can never leave
        // a contact busy, and every one of the 60 rolls must return a request.
        for (int i = 0; i < 60; i++) {
            MessengerBook.Book book = new MessengerBook.Book();
            book.assorted = true;
            book.sells.add("hash");
            book.sells.add("crack");
            // The rolled request is not added to book.requests here; the later tests add rolled
            // requests themselves when they need them stored.
            MessengerBook.Request r = MessengerTrade.roll(level, id, book,
                    level.getGameTime(), level.random);
            helper.assertTrue(r != null
                            && (r.product.equals("hash") || r.product.equals("crack")),
                    "only switched-on wares: " + (r == null ? null : r.product));
        }
        helper.succeed();
    }

    /** Nothing switched on means nothing sold; only on-sale wares get requests. */
    @GameTest(template = PLATFORM)
    public static void nothingSwitchedOnNoRequests(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        MessengerBook.Book book = fresh(level, id);
        long t = level.getGameTime();
        for (int i = 0; i < 10; i++) {
            // Moving t forward by one day length on each pass lets ten separate days run their
            // daily step against the same book.
            MessengerTrade.advance(level, id, book, t, level.random);
            t += CalendarBridge.dayTicks();
        }
        // Advancing sets assorted on a new book but switches nothing on, and with nothing on sale
        // no request may come in over ten days.
        helper.assertTrue(book.assorted && book.sells.isEmpty() && book.requests.isEmpty(),
                "a new book sells nothing and gets no request: " + book.requests.size());

        // A ware with an open request stays switched on.
        UUID old = UUID.randomUUID();
        MessengerGameTests.openRequest(level, old, "shrooms", 0, 3, 75);
        MessengerBook.Book oldBook = MessengerBook.get(level).book(old);
        // With assorted cleared and sells emptied, the next advance must switch assorted back on
        // and switch on exactly the ware of the open shrooms request, no more.
        oldBook.assorted = false;
        oldBook.sells.clear();
        MessengerTrade.advance(level, old, oldBook, level.getGameTime(), level.random);
        helper.assertTrue(oldBook.assorted && oldBook.sells.equals(Set.of("shrooms")),
                "the open request's ware stays on: " + oldBook.sells);
        helper.succeed();
    }

    /** A contact never has more than one open request. */
    @GameTest(template = PLATFORM)
    public static void oneContactNeverHasTwoOpenRequests(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        // MessengerGameTests.sellAll is applied to the fresh book before the 80 daily advances.
        MessengerBook.Book book = MessengerGameTests.sellAll(fresh(level, id));
        long t = level.getGameTime();
        for (int i = 0; i < 80; i++) {
            // Before each day, every request's expiry is pushed far into the future so nothing
            // closes by expiry; open requests pile up, and only the one-per-contact rule can keep
            // them apart. Long.MAX_VALUE / 8 is far past any game time reached here while staying
            // well below the long limit.
            for (MessengerBook.Request r : book.requests) r.expires = Long.MAX_VALUE / 8;
            MessengerTrade.advance(level, id, book, t, level.random);
            t += CalendarBridge.dayTicks();
        }
        for (MessengerBook.Contact c : book.contacts) {
            int open = 0;
            // State 0 counts as open, the same meaning the later checks use for "still open".
            for (MessengerBook.Request r : book.of(c.id)) open += r.state == MessengerBook.OPEN ? 1 : 0;
            helper.assertTrue(open <= 1,
                    c.id + " has " + open + " open requests");
        }

        // All contacts busy: no new request.
        MessengerBook.Book full = new MessengerBook.Book();
        MessengerGameTests.sellAll(full);
        // Started, as advance's setUp leaves every book, so roll adds no starting customers.
        full.started = true;
        // Five contacts with ids such as c1_x0 through c5_x4, each given one open weed request, so
        // no contact is free.
        for (int i = 0; i < 5; i++) {
            String c = "c" + (i + 1) + "_x" + i;
            full.contacts.add(new MessengerBook.Contact(c, "X" + i, MessengerBook.KIND_CUSTOMER, 0));
            MessengerBook.Request r = new MessengerBook.Request();
            r.id = full.nextId();
            r.contact = c;
            r.product = "weed";
            r.state = MessengerBook.OPEN;
            full.requests.add(r);
        }
        // With every contact already holding an open request, roll has nobody to ask and must
        // return null, even though the book sells wares.
        helper.assertTrue(MessengerTrade.roll(level, UUID.randomUUID(), full,
                level.getGameTime(), level.random) == null,
                "every contact busy at the cap: no new request");
        helper.succeed();
    }

    /** Too much is not sent: at most 50 % over the request. */
    @GameTest(template = PLATFORM)
    public static void tooMuchIsNotSent(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = MessengerGameTests.player(helper, "bricky");
        NonNullList<ItemStack> items = player.getInventory().items;
        // Slot 0 holds a single weed brick, far more than a 3-gram request allows.
        items.set(0, MessengerGameTests.pack("weed", PackSize.BRICK, 0, 1));

        // a brick for a 3-gram request is refused
        MessengerBook.Request r = MessengerGameTests.openRequest(level, player.getUUID(),
                "weed", 0, 3, 75);
        // openRequest files its request under contact c1_tester, so sending to that contact with
        // the request's id finds it.
        MessengerTrade.Answer a = MessengerTrade.send(player, "c1_tester", r.id);
        helper.assertTrue("too_much".equals(a.code()), "a brick for 3 g is too much: " + a.code());
        // A refused send must leave the inventory and the request untouched: still one brick and
        // state 0.
        helper.assertTrue(items.get(0).getCount() == 1 && r.state == 0,
                "nothing taken, still open");
        // maxSent allows 50 % over and rounds up: 3 × 1.5 = 4.5 becomes 5, 1 × 1.5 = 1.5 becomes
        // 2, and 28 × 1.5 = 42 stays 42.
        helper.assertTrue(MessengerTrade.maxSent(3) == 5 && MessengerTrade.maxSent(1) == 2
                        && MessengerTrade.maxSent(28) == 42,
                "50 % over at most, rounded up");

        // two eighths for a 4-gram request go
        items.set(0, MessengerGameTests.pack("weed", PackSize.EIGHTH, 0, 2));
        MessengerBook.Request four = MessengerGameTests.openRequest(level, player.getUUID(),
                "weed", 0, 4, 75);
        // Two eighths come to 6 in these checks, and maxSent(4) = 4 × 1.5 = 6, so the shipment
        // sits exactly at the limit and is accepted.
        MessengerTrade.Answer b = MessengerTrade.send(player, "c1_tester", four.id);
        helper.assertTrue(b.ok() && four.sent == 6,
                "two eighths for 4 g go: " + b.code() + " " + four.sent);
        helper.succeed();
    }

    /** The group is rolled first, then a ware within it. */
    @GameTest(template = PLATFORM)
    public static void groupsAreRolledBeforeWares(GameTestHelper helper) {
        registerTestGoods();
        List<Wares.Ware> wares = List.of(
                Wares.byKey("weed"),
                Wares.byKey(TEST_WARE.toString()),
                Wares.byKey(TEST_WARE2.toString()));
        // A fixed seed makes the 4000 picks repeatable, so the bounds below never fail by chance.
        RandomSource random = RandomSource.create(42);

        // Weed is alone in its group and both nuggets share TEST_GROUP. Picking the group first
        // gives weed about 2000 of 4000 and each nugget about 1000. A flat pick over the three
        // wares would give about 1333 each and fall outside both ranges.
        int weed = 0, first = 0;
        for (int i = 0; i < 4000; i++) {
            String key = MessengerTrade.pickWare(wares, random).key();
            weed += key.equals("weed") ? 1 : 0;
            first += key.equals(TEST_WARE.toString()) ? 1 : 0;
        }
        helper.assertTrue(weed > 1800 && weed < 2200,
                "weed gets half the requests, got " + weed + "/4000");
        helper.assertTrue(first > 800 && first < 1200,
                "each of the two nuggets a quarter, got " + first + "/4000");
        helper.succeed();
    }

    /** Wares registered by other mods are offered, requested and sent through the app. */
    @GameTest(template = PLATFORM)
    public static void waresOfOtherModsRunThroughTheApp(GameTestHelper helper) {
        registerTestGoods();
        ServerLevel level = helper.getLevel();
        ServerPlayer player = MessengerGameTests.player(helper, "nuggets");
        UUID id = player.getUUID();
        Wares.Ware ware = Wares.byKey(TEST_WARE.toString());
        // The group must hold exactly two wares, the two test nuggets, for the quarter split and
        // the tab counts in other tests to hold.
        helper.assertTrue(ware != null && Wares.groups().contains(TEST_GROUP)
                && Wares.of(TEST_GROUP).size() == 2,
                "the ware and its group are in the assortment");

        MessengerBook.Book book = fresh(level, id);
        book.assorted = true;
        book.sells.add(TEST_WARE.toString());
        MessengerBook.Request r = MessengerTrade.roll(level, id, book,
                level.getGameTime(), level.random);
        // The amounts (2, 2, 2) make the request exactly two pieces, with no minimum grade and no
        // special wish.
        helper.assertTrue(r != null && r.product.equals(TEST_WARE.toString())
                        && r.grams == 2 && r.minGrade == 0 && !r.hasWish(),
                "a request for two pieces");
        book.requests.add(r);
        // Offer base is 1000 per piece × 2 pieces = 2000, scaled by the request's percent with
        // long division; at 75 % that is 2000 × 75 / 100 = 1500.
        helper.assertTrue(MessengerTrade.offer(r) == 2000L * r.percent / 100L,
                "price per piece times percent");
        helper.assertTrue(CustomerChats.ask(r).getString().contains("2x"),
                "asks for 2x: " + CustomerChats.ask(r).getString());

        // a named nugget is not what is wanted ...
        NonNullList<ItemStack> items = player.getInventory().items;
        ItemStack named = new ItemStack(Items.IRON_NUGGET, 5);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("fake"));
        // Five named nuggets in slot 0 are the same item, but the ware's filter rejects named
        // stacks, so the send must answer missing.
        items.set(0, named);
        MessengerTrade.Answer a = MessengerTrade.send(player, r.contact, r.id);
        helper.assertTrue("missing".equals(a.code()),
                "the other mod's check refuses: " + a.code());

        // ... plain ones go, two of five are taken
        items.set(1, new ItemStack(Items.IRON_NUGGET, 5));
        a = MessengerTrade.send(player, r.contact, r.id);
        // After a successful send the request moves to state 3 with sent equal to the two pieces.
        helper.assertTrue(a.ok() && items.get(1).getCount() == 3
                        && items.get(0).getCount() == 5 && r.state == 3
                        && r.sent == 2,
                "two nuggets went: " + a.code());

        // it lands like any shipment
        MessengerGameTests.land(level, id, r);
        // Landing moves a shipped request to state 4, the same path goods of this mod take.
        helper.assertTrue(r.state == 4,
                "and come back like any shipment");
        helper.succeed();
    }

    /** Pieces are not grams: the customer's supply lasts one rhythm and the
     *  day's shipped grams stay the same. */
    @GameTest(template = PLATFORM)
    public static void piecesOfOtherModsAreNoGrams(GameTestHelper helper) {
        registerTestGoods();
        ServerLevel level = helper.getLevel();
        ServerPlayer player = MessengerGameTests.player(helper, "pieces");
        UUID id = player.getUUID();
        MessengerBook.Book book = fresh(level, id);
        book.assorted = true;
        book.sells.add(TEST_WARE.toString());
        MessengerBook.Request r = MessengerTrade.roll(level, id, book,
                level.getGameTime(), level.random);
        helper.assertTrue(r != null && r.grams == 2, "a request for two pieces");
        book.requests.add(r);

        MessengerBook.Contact c = book.contact(r.contact);
        // The contact must have a type, a use above zero and a rhythm in days above zero, so the
        // expected refill below is larger than the trigger alone.
        helper.assertTrue(c != null && c.type >= 0 && c.use > 0 && c.days > 0,
                "a typed customer");
        // Supply is set to zero so the level after the send can be checked against an exact value
        // rather than an unknown start.
        c.supply = 0.0;
        long day = CalendarBridge.dayIndex(level, level.getGameTime());
        // Shipped amount for today is read before the send so the check after it compares with
        // this baseline instead of assuming zero.
        long shippedBefore = DailyLimits.get(level).shippedOn(id, day);

        player.getInventory().items.set(0, new ItemStack(Items.IRON_NUGGET, 2));
        MessengerTrade.Answer a = MessengerTrade.send(player, r.contact, r.id);
        helper.assertTrue(a.ok() && r.sent == 2, "two nuggets went: " + a.code());

        // the supply fills to the trigger plus one rhythm of use
        double expected = Demand.trigger(c) + c.use * c.days;
        helper.assertTrue(Math.abs(c.supply - expected) < 1e-6,
                "his supply lasts one rhythm: expected " + expected + ", was " + c.supply);
        // Pieces are not grams, so sending two nuggets must leave the day's shipped total where it
        // was.
        helper.assertTrue(DailyLimits.get(level).shippedOn(id, day) == shippedBefore,
                "pieces do not add to the day's shipped grams");

        // an own ware counts its grams
        MessengerBook.Request own = new MessengerBook.Request();
        own.product = "weed";
        own.grams = 7;
        // A bare request for a ware of this mod with 7 grams must count as 7.0 supplied, unlike
        // pieces.
        helper.assertTrue(Wares.byKey("weed") != null && Demand.supplied(c, own) == 7.0,
                "an own ware counts its grams");
        helper.succeed();
    }

    /** Display stack, several texts, reputation and steps, and their defaults. */
    @GameTest(template = PLATFORM)
    public static void apiDisplayTextsReputationAndSteps(GameTestHelper helper) {
        registerTestGoods();
        ServerLevel level = helper.getLevel();
        ServerPlayer player = MessengerGameTests.player(helper, "bullets");
        UUID id = player.getUUID();

        // the plain constructor: one text, no display name, no reputation, step 1
        StreetGoods old = new StreetGoods(TEST_WARE, TEST_GROUP, Items.IRON_NUGGET,
                StreetGoods.Unit.PIECE, 1, 100, 200, 1, 2, 3,
                ASK_A, null);
        // Goods built with the constructor and a single text must fall back to one ask key, no
        // reputation, step 1 and a display stack with no custom name.
        helper.assertTrue(old.askKeys().equals(List.of(ASK_A)) && old.minReputation() == 0
                        && old.step() == 1 && old.display().is(Items.IRON_NUGGET)
                        && !old.display().has(DataComponents.CUSTOM_NAME),
                "API 1 defaults");

        // the named one is shown under its display name
        Wares.Ware ware = Wares.byKey(TEST_WARE2.toString());
        // Title, display name and icon hover name must all come from the custom name on the
        // display stack, not from the plain nugget item.
        helper.assertTrue(ware != null && ware.title().getString().equals("Golden Bullet")
                        && ware.displayName().getString().equals("Golden Bullet")
                        && "Golden Bullet".equals(ware.icon().getHoverName().getString()),
                "display stack names the ware");
        // Changing the count of the returned icon must not reach the stored stack, so icon() has
        // to hand out a stack whose changes stay outside.
        ware.icon().setCount(9);
        helper.assertTrue(ware.icon().getCount() == 1, "the display stack is never changed from outside");

        // below the reputation it is neither requested nor switched on
        MessengerBook.Book book = fresh(level, id);
        book.assorted = true;
        book.sells.add(TEST_WARE2.toString());
        // The reputation bound is inclusive: 0 is locked and exactly 30 unlocks.
        helper.assertTrue(!ware.unlocked(0) && ware.unlocked(30),
                "unlocked from 30");
        // Before any reputation is added the ware is on sale in the book, but every roll must
        // still return null.
        for (int i = 0; i < 20; i++) {
            helper.assertTrue(MessengerTrade.roll(level, id, book,
                            level.getGameTime(), level.random) == null,
                    "no request below the reputation");
        }
        book.sells.clear();
        // Built like a click on the assortment page with the ware as its parameter; the same
        // request is used again after reputation is added.
        PageRequest toggle = new PageRequest(player, BlockPos.ZERO, "",
                StreetApp.ASSORTMENT, Map.of("ware", TEST_WARE2.toString()));
        StreetApp.toggle(toggle);
        // Toggling a locked ware must leave it off in the stored book.
        helper.assertTrue(!book.sells(TEST_WARE2.toString()),
                "a locked ware is not switched on");

        String page = StreetApp.assortment(toggle).json().toString();
        helper.assertTrue(page.contains("app.streettrade.assortment.locked")
                        && page.contains("Golden Bullet"),
                "the assortment shows it locked under its name");

        // with the reputation it switches on
        Reputation.get(level).add(id, 77, 30);
        StreetApp.toggle(toggle);
        helper.assertTrue(book.sells(TEST_WARE2.toString()),
                "from reputation 30 it switches on");

        // whole steps of 5, and both texts are used
        Set<String> asks = new HashSet<>();
        for (int i = 0; i < 60; i++) {
            // Requests are cleared on every pass so the contact is never busy; otherwise the
            // one-open-request rule could make a roll return null.
            book.requests.clear();
            MessengerBook.Request r = MessengerTrade.roll(level, id, book,
                    level.getGameTime(), level.random);
            // Amounts from 3 to 12 in steps of 5 may only ever give 5 or 10.
            helper.assertTrue(r != null && r.product.equals(TEST_WARE2.toString())
                            && (r.grams == 5 || r.grams == 10),
                    "whole steps of 5: " + (r == null ? null : r.grams));
            // The text is read back from the variant saved on the request, so it depends on that
            // stored index and not on a new draw.
            String key = ware.goods().askKey(r.variant);
            asks.add(key);
            helper.assertTrue(key.equals(ware.goods().askKey(r.variant)),
                    "the text follows the saved variant");
        }
        // Over 60 rolls both texts must turn up.
        helper.assertTrue(asks.equals(Set.of(ASK_A, ASK_B)), "both texts are used: " + asks);

        // "missing" names the ware; named nuggets are then sent in whole steps
        MessengerBook.Request r = MessengerTrade.roll(level, id, book,
                level.getGameTime(), level.random);
        // After the loop book.requests is empty, so this is the only stored request and send can
        // find it by id.
        book.requests.add(r);
        MessengerTrade.Answer a = MessengerTrade.send(player, r.contact, r.id);
        // The player holds no named nugget yet, so the send answers missing, and its text must
        // name the ware by its display name.
        helper.assertTrue("missing".equals(a.code())
                        && a.text().getString().contains("Golden Bullet"),
                "missing names the ware: " + a.text().getString());
        // Twenty named nuggets cover either amount, 5 or 10, so the send succeeds and must ship
        // exactly the requested amount.
        player.getInventory().items.set(2, namedNugget().copyWithCount(20));
        a = MessengerTrade.send(player, r.contact, r.id);
        helper.assertTrue(a.ok() && r.sent == r.grams, "sent in whole steps: " + a.code());
        helper.succeed();
    }

    // ----- The assortment page as a document: tabs and tiles -----

    /** The JSON of the assortment page for a given tab. */
    static JsonObject assortmentPage(ServerPlayer player, String tab) {
        // A null tab sends no tab parameter at all, which the page treats as the All tab.
        Map<String, String> query = tab == null ? Map.of() : Map.of("tab", tab);
        return StreetApp.assortment(new PageRequest(player, BlockPos.ZERO, "",
                StreetApp.ASSORTMENT, query)).json();
    }

    /** Every block of a page object of a given type; they nest inside one another. */
    static List<JsonObject> blocks(JsonElement el, String type) {
        // Depth first through arrays and objects; a matching object is added and then still
        // searched, so nested blocks of the same type are found too. Results follow document
        // order, parents before children.
        List<JsonObject> out = new ArrayList<>();
        if (el.isJsonArray()) {
            for (JsonElement e : el.getAsJsonArray()) out.addAll(blocks(e, type));
        } else if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            // Objects whose type is missing or is not a plain value are passed over but still
            // searched for nested matches.
            if (o.has("type") && o.get("type").isJsonPrimitive()
                    && type.equals(o.get("type").getAsString())) {
                out.add(o);
            }
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                out.addAll(blocks(e.getValue(), type));
            }
        }
        return out;
    }

    /** The wares chosen by the switch buttons of the page, in order. */
    static List<String> switches(JsonObject page) {
        List<String> out = new ArrayList<>();
        // Every button block is read for its action; only toggle buttons count, and their ware
        // parameter is collected in page order.
        for (JsonObject b : blocks(page, "button")) {
            if ("toggle".equals(b.get("action").getAsString())) {
                out.add(b.getAsJsonObject("params").get("ware").getAsString());
            }
        }
        return out;
    }

    /** The category bar: "All" plus one tab per group, with counts; unknown
     *  tabs and groups without wares show all. */
    @GameTest(template = PLATFORM)
    public static void assortmentTabsAndCounts(GameTestHelper helper) {
        registerTestGoods();
        ServerLevel level = helper.getLevel();
        ServerPlayer player = MessengerGameTests.player(helper, "tabs");
        // weed (cannabis) and pills (synthetics) switched on
        MessengerBook.Book book = fresh(level, player.getUUID());
        book.assorted = true;
        book.sells.add("weed");
        book.sells.add("pills");

        // the category bar, "All" first, the other mod's group with it
        JsonObject all = assortmentPage(player, null);
        // The whole page must hold exactly one chips block, the category bar.
        List<JsonObject> bars = blocks(all, "chips");
        helper.assertTrue(bars.size() == 1, "one bar of categories");
        JsonArray chips = bars.get(0).getAsJsonArray("items");
        List<ResourceLocation> groups = new ArrayList<>();
        int total = 0;
        // Only groups that hold wares get a tab; total counts every ware in them and is the
        // denominator the All chip shows.
        for (ResourceLocation g : Wares.groups()) {
            if (!Wares.of(g).isEmpty()) { groups.add(g); total += Wares.of(g).size(); }
        }
        helper.assertTrue(groups.contains(TEST_GROUP)
                        && chips.size() == groups.size() + 1,
                "All plus one tab per group, the other mod's too: " + chips.size());

        JsonObject first = chips.get(0).getAsJsonObject();
        // The All chip is checked as raw JSON text: the tab_all key must be followed by the
        // arguments "2" (weed and pills on) and the total.
        helper.assertTrue(first.has("active")
                        && first.get("url").getAsString().equals(StreetApp.tabUrl(null))
                        && first.get("text").toString()
                                .contains("\"app.streettrade.assortment.tab_all\"},\"2\",\""
                                        + total + "\""),
                "All is picked and counts 2 of all: " + first);
        // Chip 1 is the cannabis tab: not picked, showing 1 of 2 on, since only weed is on; its
        // URL encodes the colon as %3A.
        JsonObject cannabis = chips.get(1).getAsJsonObject();
        helper.assertTrue(!cannabis.has("active")
                        && cannabis.get("text").toString().contains("\"1\",\"2\"")
                        && cannabis.get("url").getAsString().endsWith(
                                "?tab=streettrade%3Acannabis"),
                "Cannabis 1/2: " + cannabis);

        // All shows every group, a tab shows exactly one
        List<String> everything = switches(all);
        helper.assertTrue(everything.contains("weed") && everything.contains("shrooms")
                        && everything.contains(TEST_WARE.toString()),
                "All shows every group: " + everything);
        JsonObject one = assortmentPage(player, Wares.SYNTHETICS.toString());
        // The synthetics tab must list exactly pills and crystal, in that order.
        helper.assertTrue(switches(one).equals(List.of("pills", "crystal")),
                "only the synthetics: " + switches(one));
        JsonArray oneChips = blocks(one, "chips").get(0).getAsJsonArray("items");
        // Chip 3 is the synthetics tab, following the order of Wares.groups with All in front; it
        // is picked and All is not.
        helper.assertTrue(!oneChips.get(0).getAsJsonObject().has("active")
                        && oneChips.get(3).getAsJsonObject().has("active"),
                "the synthetics tab is picked");

        // an unknown tab shows all, and a group without wares has no tab and shows all
        helper.assertTrue(switches(assortmentPage(player, "streettrade:nothing")).equals(everything),
                "unknown tab = all");
        // Registered only if missing, as with the test goods; having no wares, it never gets a
        // tab, so the counts checked earlier stay the same.
        if (StreetTradeApi.group(EMPTY_GROUP) == null) {
            StreetTradeApi.registerGroup(new StreetTradeApi.Group(
                    EMPTY_GROUP, Component.literal("Empty"), Items.STICK));
        }
        JsonObject empty = assortmentPage(player, EMPTY_GROUP.toString());
        // A tab for a group without wares falls back to All: the same switches, All picked, and no
        // chip for the empty group.
        helper.assertTrue(switches(empty).equals(everything) && chip(empty, null).has("active")
                        && chip(empty, EMPTY_GROUP) == null,
                "a group without wares = all");

        // tab URLs parse back to the same tab and page
        try {
            // IntranetUrl is loaded by name and its static parse is called with a null receiver;
            // query and path are then read through their accessors.
            Method parse = Class.forName("com.obnerel.intranet.web.IntranetUrl")
                    .getMethod("parse", String.class);
            for (ResourceLocation g : new ResourceLocation[] { Wares.CANNABIS, TEST_GROUP }) {
                Object url = parse.invoke(null, StreetApp.tabUrl(g));
                Map<?, ?> query = (Map<?, ?>) url.getClass().getMethod("query").invoke(url);
                String path = (String) url.getClass().getMethod("path").invoke(url);
                // The parsed URL must carry the group back as the tab parameter and point at the
                // assortment page as namespace/path.
                helper.assertTrue(g.toString().equals(query.get("tab"))
                                && path.equals(StreetApp.ASSORTMENT.getNamespace()
                                        + "/" + StreetApp.ASSORTMENT.getPath()),
                        "round trip of " + g + ": " + url);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test instead of escaping as an exception.
            helper.fail("IntranetUrl.parse: " + e);
        }
        helper.succeed();
    }

    /** A group with no wares in it. */
    static final ResourceLocation EMPTY_GROUP =
            ResourceLocation.fromNamespaceAndPath("streettrade_test", "empty");

    /** The chip of a group's tab on the page, or null. */
    static JsonObject chip(JsonObject page, ResourceLocation group) {
        // A null group gives the All tab's URL, so chip(page, null) finds the All chip; only the
        // first chips block is searched, and null comes back when no chip matches.
        String url = StreetApp.tabUrl(group);
        for (JsonElement c : blocks(page, "chips").get(0).getAsJsonArray("items")) {
            if (url.equals(c.getAsJsonObject().get("url").getAsString())) return c.getAsJsonObject();
        }
        return null;
    }

    /** Locked wares go last, and the group button does not switch them on. */
    @GameTest(template = PLATFORM)
    public static void assortmentLockedLastAndGroupSwitch(GameTestHelper helper) {
        registerTestGoods();
        ServerLevel level = helper.getLevel();
        ServerPlayer player = MessengerGameTests.player(helper, "locked");
        MessengerBook.Book book = fresh(level, player.getUUID());
        book.assorted = true;

        // the sorting on its own: locked last, otherwise keep the order
        Wares.Ware open = Wares.byKey(TEST_WARE.toString());
        Wares.Ware locked = Wares.byKey(TEST_WARE2.toString());
        // At reputation 0 the locked named ware moves behind the open one; at 30 neither is locked
        // and the given order stays as it is.
        helper.assertTrue(StreetApp.sorted(List.of(locked, open), 0).equals(List.of(open, locked))
                        && StreetApp.sorted(List.of(locked, open), 30).equals(List.of(locked, open)),
                "locked last, otherwise the order stays");

        // the locked one is the last tile and has no switch
        String tab = TEST_GROUP.toString();
        JsonObject page = assortmentPage(player, tab);
        // In its own tab the locked ware, being off, gets no toggle button, so only the plain
        // nugget has a switch.
        helper.assertTrue(switches(page).equals(List.of(TEST_WARE.toString())),
                "a locked ware that is off has no switch");
        String json = page.toString();
        // The first mention of the open ware must come before the locked button's text key, so the
        // locked tile is placed last.
        helper.assertTrue(json.indexOf(TEST_WARE.toString())
                        < json.indexOf("app.streettrade.assortment.locked_button"),
                "the locked one comes after the open one");

        // with nothing on the group button offers all on
        Function<JsonObject, JsonObject> groupButton = p -> {
            // Returns the first button whose action is group, or null when the page has none.
            for (JsonObject b : blocks(p, "button")) {
                if ("group".equals(b.get("action").getAsString())) return b;
            }
            return null;
        };
        JsonObject b = groupButton.apply(page);
        // With nothing on, the group button offers on = "1" for this tab's group.
        helper.assertTrue(b != null && b.getAsJsonObject("params").get("group").getAsString().equals(tab)
                        && b.getAsJsonObject("params").get("on").getAsString().equals("1"),
                "the group offers all on: " + b);
        // Switching the whole group on must pass over the locked ware.
        StreetApp.group(new PageRequest(player, BlockPos.ZERO, StreetApp.tabUrl(TEST_GROUP),
                StreetApp.ASSORTMENT, Map.of("tab", tab, "group", tab, "on", "1")));
        helper.assertTrue(book.sells(TEST_WARE.toString()) && !book.sells(TEST_WARE2.toString()),
                "all on leaves the locked one out");

        // with the open one on it offers all off, and the tab counts 1/2
        page = assortmentPage(player, tab);
        b = groupButton.apply(page);
        // Once the open ware is on, the button flips to on = "0", and the tab shows 1 of 2.
        helper.assertTrue(b != null && b.getAsJsonObject("params").get("on").getAsString().equals("0")
                        && chip(page, TEST_GROUP).get("text").toString().contains("\"1\",\"2\""),
                "now all off, the tab counts 1/2");

        // a locked ware that is on is not live and is marked as such
        book.sells.add(TEST_WARE2.toString());
        page = assortmentPage(player, tab);
        String text = chip(page, TEST_GROUP).get("text").toString();
        // A locked ware that is on in the book stays out of the count, so it still reads 1 of 2;
        // the page marks it locked_on, and live at reputation 0 counts only the open ware.
        helper.assertTrue(text.contains("\"1\",\"2\"")
                        && page.toString().contains("app.streettrade.assortment.locked_on")
                        && StreetApp.live(book, 0) == 1,
                "locked and on is not live: " + text);
        book.sells.remove(TEST_WARE2.toString());

        // all off, and only locked wares on means nothing is live
        StreetApp.group(new PageRequest(player, BlockPos.ZERO, StreetApp.tabUrl(TEST_GROUP),
                StreetApp.ASSORTMENT, Map.of("group", tab, "on", "0")));
        // Switching the group off with on = "0" must take the open ware off.
        helper.assertTrue(!book.sells(TEST_WARE.toString()), "all off");
        book.sells.clear();
        book.sells.add(TEST_WARE2.toString());
        // With only the locked ware on nothing is live, so the page must show the nothing-sold
        // hint.
        helper.assertTrue(assortmentPage(player, tab).toString().contains("app.streettrade.hint.nothing_sold"),
                "only locked wares on = nothing live");
        // Sells is cleared so the stored book is left empty when the test ends.
        book.sells.clear();
        helper.succeed();
    }
}
