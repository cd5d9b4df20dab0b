/*
 * Game tests for messenger customers that build a player's book through helpers in
 * ProfileGameTests and MessengerGameTests, set contact fields directly, and then drive
 * MessengerTrade.advance at chosen times through look and lookAt. Each test reads back requests,
 * contact fields and Demand or CustomerTypes results to check one behaviour. Requests are added
 * straight to the book with request, whose state argument decides whether a request counts as
 * open. Tests that register a cellar lab remove it in a finally block, so the shared test level
 * does not keep it.
 */
package com.obnerel.streettrade.gametest;

import com.obnerel.intranet.api.Messenger;
import com.obnerel.intranet.api.MessengerRequest;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.cellar.CellarLabs;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.messenger.CustomerChats;
import com.obnerel.streettrade.messenger.CustomerTypes;
import com.obnerel.streettrade.messenger.Demand;
import com.obnerel.streettrade.messenger.MessengerBook;
import com.obnerel.streettrade.messenger.MessengerTrade;
import com.obnerel.streettrade.messenger.Wares;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModItems;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * V3: типы заказчиков, запас и ритм, друзья, конкурент, цена, встречное предложение,
 * картель, список чатов.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public class CustomerV3GameTests {

    private static final String PLATFORM = "gametest_platform";

    /**
     * Builds a request with minGrade 0 and percent 75, created 10 ticks ago and expiring one day
     * ahead. State 0 leaves closed at 0, and any other state stamps closed 5 ticks ago. The id
     * comes from the book, and the request is appended to the book's list.
     */
    private static MessengerBook.Request request(MessengerBook.Book book, String contact,
                                                 String product, long grams, int state, long now) {
        MessengerBook.Request r = new MessengerBook.Request();
        r.id = book.nextId();
        r.contact = contact;
        r.product = product;
        r.minGrade = 0;
        r.grams = grams;
        r.percent = 75;
        r.created = now - 10;
        r.expires = now + CalendarBridge.dayTicks();
        r.closed = state == MessengerBook.OPEN ? 0 : now - 5;
        r.state = state;
        book.requests.add(r);
        return r;
    }

    /**
     * Open means state 0 among the contact's requests.
     */
    private static boolean hasOpen(MessengerBook.Book book, String contact) {
        for (MessengerBook.Request r : book.of(contact)) {
            if (r.state == MessengerBook.OPEN) return true;
        }
        return false;
    }

    /** Один осмотр в текущий момент; потом next уходит далеко вперёд. */
    private static void look(ServerLevel level, UUID id, MessengerBook.Book book) {
        book.next = level.getGameTime();
        MessengerTrade.advance(level, id, book, level.getGameTime(), level.random);
        book.next = 2305843009213693951L;
    }

    @GameTest(template = PLATFORM)
    public static void oldContactsGetAType(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        MessengerBook.Book book = MessengerBook.get(level).book(id);
        book.migrated = true;
        book.assorted = true;
        book.started = true;
        long now = level.getGameTime();
        // книга до V3: старый мир с уже написавшими контактами
        for (String c : new String[] {"c1_coke", "c2_bulk", "c3_weed", "c4_none"}) {
            book.contacts.add(new MessengerBook.Contact(c, "Old", MessengerBook.KIND_CUSTOMER, 0));
        }
        // Only three of the four contacts get a closed request, with 3 g of cocaine, 500 g of weed
        // and 7 g of weed. c4_none is left without history to cover the fallback type.
        request(book, "c1_coke", "cocaine", 3, MessengerBook.DECLINED, now);
        request(book, "c2_bulk", "weed", 500, MessengerBook.DECLINED, now);
        request(book, "c3_weed", "weed", 7, MessengerBook.DECLINED, now);

        look(level, id, book); // миграция старой книги

        helper.assertTrue(book.contact("c1_coke").type == 2, "cocaine: an addict");
        helper.assertTrue(book.contact("c2_bulk").type == 4, "half a kilo: a small dealer");
        helper.assertTrue(book.contact("c3_weed").type == 0, "weed: an occasional smoker");
        helper.assertTrue(book.contact("c4_none").type == 0, "no history: occasional");
        // Every contact must end with positive use and days, including c4_none, which has nothing
        // to derive them from.
        for (MessengerBook.Contact c : book.contacts) {
            helper.assertTrue(c.use > 0 && c.days > 0, "use and rhythm set: " + c.id);
        }
        // никаких стартовых в старой книге
        helper.assertTrue(book.contacts.size() == 4, "no starting customers for an old book");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void anEmptySupplyMakesARequest(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        MessengerBook.Book book = ProfileGameTests.book(level, id, "c_sup", 0);
        book.sells.add("weed");
        // The lowest allowed price keeps the rival path from taking the place of the expected request.
        Demand.setPrice(book, "weed", Config.MESSENGER_PRICE_MIN.get());
        MessengerBook.Contact c = book.contact("c_sup");
        // The supply starts at exactly one rhythm, use times days.
        c.supply = c.use * c.days; // запаса на ритм
        c.supplyAt = level.getGameTime();

        look(level, id, book);
        helper.assertTrue(!hasOpen(book, "c_sup"), "a full supply: no request");

        // Only the supply changes between the two looks, so the new request can be credited to the
        // empty supply alone.
        c.supply = 0; // всё скурил
        look(level, id, book);
        helper.assertTrue(hasOpen(book, "c_sup"), "an empty supply: a request");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void partyCustomersOrderAtTheWeekend(GameTestHelper helper) {
        UUID id = UUID.randomUUID();
        MessengerBook.Contact c = new MessengerBook.Contact("c_party", "Party", MessengerBook.KIND_CUSTOMER, 0);
        // Type 1 is the type these assertions treat as the weekend customer.
        c.type = CustomerTypes.PARTY;

        // With no recorded order yet, day 1 must be accepted whatever weekday it is.
        helper.assertTrue(Demand.writesToday(id, c, 1), "the first time on any day");
        // Once an order is recorded, the weekend rule governs every following day.
        c.lastOrder = 3;

        int weekdays = 0;
        int weekdayWrites = 0;
        // 210 days is 30 full weeks, so each weekday is sampled equally often.
        for (long day = 0; day < 210; day++) {
            boolean writes = Demand.writesToday(id, c, day);
            if (Demand.weekend(day)) {
                helper.assertTrue(writes, "friday and saturday always: " + day);
            } else {
                weekdays++;
                weekdayWrites += writes ? 1 : 0;
            }
        }
        // в будни редко, с запасом на разброс
        helper.assertTrue(weekdayWrites * 100 < weekdays * 30,
                "on weekdays rarely: " + weekdayWrites + "/" + weekdays);

        c.type = CustomerTypes.OCCASIONAL; // не вечеринщик
        helper.assertTrue(Demand.writesToday(id, c, 1), "others any day");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void aFriendComesByWordOfMouth(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        MessengerBook.Book book = ProfileGameTests.book(level, id, "c_ref", 50);
        MessengerBook.Contact c = book.contact("c_ref");
        long now = level.getGameTime();

        MessengerBook.Contact friend = null;
        MessengerBook.Request r;
        // друг может появиться после полной поставки: до 100 попыток
        for (int i = 0; i < 100 && friend == null; i++) {
            r = ProfileGameTests.shipped(book, "c_ref", now, 10, 10, 0, 100, 0);
            friend = Demand.refer(level, id, book, c, r, now, level.random);
        }
        helper.assertTrue(friend != null, "a friend within 100 complete shipments");
        helper.assertTrue("c_ref".equals(friend.referredBy) && c.referred == 1, "ReferredBy and Referred");
        // друг сразу получает свой тип и расход
        helper.assertTrue(friend.type >= 0 && friend.use > 0, "the friend has a type");
        // Expects two active customers: the referrer and the new friend.
        helper.assertTrue(Demand.active(book) == 2, "two customers now");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void tooDearGoesToTheRival(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        MessengerBook.Book book = ProfileGameTests.book(level, id, "c_riv", 0);
        book.sells.add("weed");
        MessengerBook.Contact c = book.contact("c_riv");
        Wares.Ware weed = Wares.byKey("weed");
        long day = CalendarBridge.dayIndex(level, level.getGameTime());

        // Sets the price at exactly the rival's lowest, 100 minus the configured swing, where over
        // must still report 0.
        Demand.setPrice(book, "weed", 100 - Config.MESSENGER_RIVAL_SWING.get());
        helper.assertTrue(Demand.over(id, book, c, weed, day) == 0,
                "at the rival's lowest price: fine");

        // setPrice returns the stored value after clamping, so asking for 500 yields 200.
        helper.assertTrue(Demand.setPrice(book, "weed", 500) == 200,
                "the price stops at 200 %");
        helper.assertTrue(Demand.over(id, book, c, weed, day) > 20,
                "200 %: far over the tolerance");

        // An empty supply would normally open a request. With the price far over tolerance,
        // advance is expected to record a rival purchase instead and refill the supply.
        c.supply = 0;
        look(level, id, book);
        helper.assertTrue(!hasOpen(book, "c_riv") && c.rival == 1, "bought from the rival");
        helper.assertTrue(!Demand.needs(c), "his supply lasts one rhythm");

        // базовая цена убирает запись
        Demand.setPrice(book, "weed", 100);
        // Setting exactly 100 removes the price entry instead of storing it.
        helper.assertTrue(!book.prices.containsKey("weed"), "100 % drops the entry");
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void aCounterOfferIsTakenOrRefused(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = MessengerGameTests.player(helper, "counter");
        UUID id = player.getUUID();
        MessengerBook.Book book = ProfileGameTests.book(level, id, "c_cnt", 0);
        book.sells.add("weed");
        MessengerBook.Contact c = book.contact("c_cnt");
        // Twenty grade-0 bags sit in slot 0, so a wrongly accepted counter offer would show up as
        // a lower count.
        player.getInventory().items.set(0, Grade.with(
                new ItemStack(ModItems.WEED_BAG.get(), 20), 0));
        long now = level.getGameTime();

        // никакой надежды: предложил 1 %, просит 100 — отказ, ничего не ушло
        MessengerBook.Request r = request(book, "c_cnt", "weed", 5, MessengerBook.OPEN, now);
        r.percent = 1;
        r.counter = 100;
        helper.assertTrue(MessengerTrade.counterChance(c, r) == 0,
                "no chance: " + MessengerTrade.counterChance(c, r));
        MessengerTrade.Answer a = MessengerTrade.counter(player, "c_cnt", r.id);
        // A refusal must close the request as state 1 and set the 0x10 bit in flags.
        helper.assertTrue(!a.ok() && r.state == 1
                && (r.flags & 0x10) != 0, "refused: " + a.code());
        helper.assertTrue(player.getInventory().items.get(0).getCount() == 20, "nothing sent");

        // крепкая связь и предложение близко к просьбе: встречное принимается наверняка
        c.bond = 100;
        MessengerBook.Request s = request(book, "c_cnt", "weed", 5, MessengerBook.OPEN, now);
        s.percent = 90;
        s.counter = 100;
        helper.assertTrue(MessengerTrade.counterChance(c, s) == 100,
                "sure: " + MessengerTrade.counterChance(c, s));
        a = MessengerTrade.counter(player, "c_cnt", s.id);
        helper.assertTrue(a.ok() && s.state == 3
                && s.percent == 100 && s.counter == 0, "taken: " + a.code() + " " + s.percent);
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void theCartelNeedsReputationAndACellarLab(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        BlockPos pos = helper.absolutePos(BlockPos.ZERO);

        // unlocked takes a reputation fraction and a type. Without a lab, even full reputation
        // does not open type 5, 0.2 does not open type 4, and type 0 opens at 0.2.
        helper.assertTrue(!CustomerTypes.unlocked(level, id, 1.0, CustomerTypes.CARTEL), "no lab: no cartel");
        helper.assertTrue(!CustomerTypes.unlocked(level, id, 0.2, CustomerTypes.DEALER), "low reputation: no dealer");
        helper.assertTrue(CustomerTypes.unlocked(level, id, 0.2, CustomerTypes.OCCASIONAL), "occasional always");

        // Registers a lab at the test origin for this player id. The finally block removes it even
        // when an assertion throws.
        CellarLabs.get(level).set(level, pos, id, 1);
        try {
            helper.assertTrue(!CustomerTypes.unlocked(level, id, 0.5, CustomerTypes.CARTEL),
                    "half reputation: no cartel");
            helper.assertTrue(CustomerTypes.unlocked(level, id, 1.0, CustomerTypes.CARTEL),
                    "top reputation and a lab");
            // с лабораторией дилеры открыты и без репутации
            helper.assertTrue(CustomerTypes.unlocked(level, id, 0.0, CustomerTypes.DEALER),
                    "a lab brings dealers");
        } finally {
            CellarLabs.get(level).remove(level, pos);
        }
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void aFullTypeBringsNoMoreFriendsOfItsKind(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        BlockPos pos = helper.absolutePos(BlockPos.ZERO);
        MessengerBook.Book book = ProfileGameTests.book(level, id, "c_dealer", 50);
        MessengerBook.Contact dealer = book.contact("c_dealer");
        dealer.type = CustomerTypes.DEALER;

        // предел типа — доля maxPercent от Max customers, не меньше одного
        int cap = CustomerTypes.cap(CustomerTypes.CARTEL);
        helper.assertTrue(cap == Math.max(1,
                Config.MESSENGER_MAX_CUSTOMERS.get() * Config.MESSENGER_TYPES[CustomerTypes.CARTEL].maxPercent.get() / 100),
                "cap from maxPercent");
        // Adds exactly cap customers of type 5, so type 5 is full while type 0 is not.
        for (int i = 0; i < cap; i++) {
            ProfileGameTests.customer(level, book, "c_cartel" + i, 50).type = CustomerTypes.CARTEL;
        }
        helper.assertTrue(CustomerTypes.full(book, CustomerTypes.CARTEL), "the cartel is full");
        helper.assertTrue(!CustomerTypes.full(book, CustomerTypes.OCCASIONAL), "occasional is not");

        CellarLabs.get(level).set(level, pos, id, 1);
        try {
            // лаборатория и полная репутация открывают картель, но он уже полон
            for (int i = 0; i < 300; i++) {
                int t = CustomerTypes.friendType(level, id, 1.0, book, dealer, level.random);
                helper.assertTrue(t != 5 && t >= 0, "no cartel friend while full, got " + t);
            }
        } finally {
            CellarLabs.get(level).remove(level, pos);
        }
        helper.succeed();
    }

    /** Осмотр в момент t; потом next уходит далеко вперёд. */
    private static void lookAt(ServerLevel level, UUID id, MessengerBook.Book book, long t) {
        // Like look, but at a caller-chosen time, so a test can jump ahead by whole fractions of a
        // day without waiting real ticks.
        book.next = t;
        MessengerTrade.advance(level, id, book, t, level.random);
        book.next = 2305843009213693951L;
    }

    @GameTest(template = PLATFORM)
    public static void anAddictWritesAgainAfterADayNotAtOnce(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = MessengerGameTests.player(helper, "addict");
        UUID id = player.getUUID();
        MessengerBook.Book book = ProfileGameTests.book(level, id, "c_add", 50);
        book.sells.add("weed");
        // The lowest allowed price keeps the rival path seen in tooDearGoesToTheRival from taking
        // the place of the expected request.
        Demand.setPrice(book, "weed", Config.MESSENGER_PRICE_MIN.get()); // самая низкая цена
        MessengerBook.Contact c = book.contact("c_add");
        // Use 1.5 with days 1.0 makes his rhythm one day, starting from an empty supply.
        c.type = CustomerTypes.ADDICT;
        c.use = 1.5;
        c.useBase = 1.5;
        c.days = 1.0;
        c.supply = 0.0;
        long now = level.getGameTime();
        c.supplyAt = now;

        // пустой запас: пишет сразу
        lookAt(level, id, book, now);
        MessengerBook.Request r = null;
        // Keeps the last open request found for the contact.
        for (MessengerBook.Request q : book.of("c_add")) {
            if (q.state == MessengerBook.OPEN) r = q;
        }
        helper.assertTrue(r != null, "an empty supply: a request");
        helper.assertTrue(MessengerTrade.decline(player, "c_add", r.id).ok(), "declined");

        // ни сразу после отказа, ни через полдня повторного нет
        long day = CalendarBridge.dayTicks();
        lookAt(level, id, book, now + 500L);
        helper.assertTrue(!hasOpen(book, "c_add"),
                "not at once after the decline: " + c.supply);
        lookAt(level, id, book, now + day / 2);
        helper.assertTrue(!hasOpen(book, "c_add"),
                "not after half a day either: " + c.supply);

        // около суток — опять на связи
        lookAt(level, id, book, now + day + day / 20);
        helper.assertTrue(hasOpen(book, "c_add"),
                "after about a day (his rhythm) again: " + c.supply);
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void aLateShipmentDoesNotBringTheNextRequestAtOnce(GameTestHelper helper) {
        MessengerBook.Contact c = new MessengerBook.Contact("c_late", "Late", MessengerBook.KIND_CUSTOMER, 0);
        c.type = CustomerTypes.ADDICT;
        c.use = 2.0;
        c.days = 1.0;
        c.supply = 0.0; // запас пуст к моменту поставки
        MessengerBook.Request r = new MessengerBook.Request();
        r.grams = 2;

        // Ships 2 g into an empty supply. The expected 4.0 is those 2 g on top of 2.0, which here
        // equals use times days, so needs stays false for a full rhythm.
        Demand.shipped(c, r);
        helper.assertTrue(!Demand.needs(c), "an empty supply plus one rhythm lasts a rhythm: " + c.supply);
        helper.assertTrue(Math.abs(c.supply - 4.0) < 1e-9, "trigger plus the grams: " + c.supply);
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void startingCustomersDoNotAllWriteAtOnce(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        MessengerBook.Book book = MessengerGameTests.cheap(
                MessengerGameTests.sellAll(MessengerBook.get(level).book(id)));
        long now = level.getGameTime();

        // The book starts with no contacts, so this first advance must create the configured
        // starting customers.
        MessengerTrade.advance(level, id, book, now, level.random);
        int start = Config.MESSENGER_START_OCCASIONAL.get() + Config.MESSENGER_START_PARTY.get();
        helper.assertTrue(Demand.active(book) == start,
                "the starting customers are there: " + Demand.active(book));

        // сразу пишут несколько
        helper.assertTrue(book.open() >= Math.min(start, 4),
                "several write at once: " + book.open());

        // No starting customer may begin with more than one rhythm of supply; 1e-9 absorbs
        // floating rounding.
        for (MessengerBook.Contact c : book.contacts) {
            helper.assertTrue(c.supply <= c.use * c.days + 1e-9,
                    "at most one rhythm to start: " + c.id);
        }
        helper.succeed();
    }

    @GameTest(template = PLATFORM)
    public static void theMessengerKeepsOpenRequestsBeyondItsLimit(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = MessengerGameTests.player(helper, "crowded");
        UUID id = player.getUUID();
        // контактов больше, чем помещается в список
        MessengerBook.Book book = ProfileGameTests.book(level, id, "c0_buyer", 0);
        long now = level.getGameTime();
        // quiet is both the number of closed-history contacts (c0 plus 99 more) and the expected
        // list size. With 10 gone and 20 open contacts, the book holds 130 contacts, more than the
        // list can show.
        int quiet = 100;
        for (int i = 1; i < quiet; i++) {
            ProfileGameTests.customer(level, book, "c" + i + "_buyer", 0);
            request(book, "c" + i + "_buyer", "weed", 5, MessengerBook.DECLINED, now);
        }
        for (int i = 0; i < 10; i++) {
            MessengerBook.Contact g = ProfileGameTests.customer(level, book, "g" + i + "_gone", 0);
            // Math.max keeps gone positive even when the level time is 0.
            g.gone = Math.max(1, now);
            // Gone contacts carry state-4 requests with cash set, so past trade alone must not
            // keep them in the list.
            request(book, g.id, "weed", 5, MessengerBook.BACK, now).cash = 100;
        }
        // 20 открытых запросов
        for (int i = 0; i < 20; i++) {
            ProfileGameTests.customer(level, book, "o" + i + "_open", 0);
            // The expiry lies far beyond the test, so these requests stay open when the list is
            // built.
            request(book, "o" + i + "_open", "weed", 5, MessengerBook.OPEN, now).expires = now + 720_000;
        }
        // Marks the saved data as changed after editing the book directly.
        MessengerBook.get(level).setDirty();

        // Asks for the chat contact list as this player, with empty text and no extra arguments.
        MessengerRequest req = new MessengerRequest(player, BlockPos.ZERO, CustomerChats.ID, "", Map.of());
        List<String> ids = CustomerChats.INSTANCE.contacts(req).stream()
                .map(Messenger.Contact::id).toList();

        // The list holds exactly 100 of the 130 contacts: all 20 open ones are kept, and the 10
        // gone ones are the first dropped.
        helper.assertTrue(ids.size() == quiet, "the list is full: " + ids.size());
        for (int i = 0; i < 20; i++) {
            helper.assertTrue(ids.contains("o" + i + "_open"), "every open request stays: o" + i);
        }
        for (int i = 0; i < 10; i++) {
            helper.assertTrue(!ids.contains("g" + i + "_gone"), "those who went drop out first: g" + i);
        }
        helper.succeed();
    }
}
