package com.obnerel.streettrade.gametest;

import com.mojang.authlib.GameProfile;
import com.obnerel.intranet.api.Messenger;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Reputation;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.messenger.CustomerChats;
import com.obnerel.streettrade.messenger.CustomerTypes;
import com.obnerel.streettrade.messenger.Demand;
import com.obnerel.streettrade.messenger.MessengerBook;
import com.obnerel.streettrade.messenger.MessengerTrade;
import com.obnerel.streettrade.messenger.Wares;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.trade.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the customer trade over the messenger: requests, sending,
 * declining, lapsing, collecting the money and saving the book.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public class MessengerGameTests {

    private static final String PLATFORM = "gametest_platform";
    /** The contact the test requests come from. */
    static final String CONTACT = "c1_tester";

    static ServerPlayer player(GameTestHelper helper, String name) {
        return FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
    }

    /** One open request, steered exactly as a test needs it. */
    static MessengerBook.Request openRequest(ServerLevel level, UUID player, String product,
            int minGrade, long grams, int percent) {
        MessengerBook data = MessengerBook.get(level);
        MessengerBook.Book book = data.book(player);
        // Mark the book as migrated and push the next generated request far out,
        // so the generator does not write into the book during the test.
        book.migrated = true;
        book.next = Long.MAX_VALUE / 4;
        if (book.contact(CONTACT) == null) book.contacts.add(new MessengerBook.Contact(CONTACT, "Tester", MessengerBook.KIND_CUSTOMER, 0L));

        long now = level.getGameTime();
        MessengerBook.Request r = new MessengerBook.Request();
        r.id = book.nextId();
        r.contact = CONTACT;
        r.product = product;
        r.minGrade = minGrade;
        r.grams = grams;
        r.percent = percent;
        r.created = now;
        r.expires = now + CalendarBridge.dayTicks();
        r.state = MessengerBook.OPEN;
        book.requests.add(r);
        data.setDirty();
        return r;
    }

    /** Drive the clock until the goods are back from the courier. */
    static void land(ServerLevel level, UUID player, MessengerBook.Request r) {
        MessengerTrade.advance(level, player, MessengerBook.get(level).book(player),
                Math.max(r.back, level.getGameTime()), level.getRandom());
    }

    /** Marks the book as selling every product. */
    static MessengerBook.Book sellAll(MessengerBook.Book book) {
        book.assorted = true;
        for (Product p : Product.values()) book.sells.add(p.key());
        return book;
    }

    /** Every product pinned to the lowest configured price. */
    static MessengerBook.Book cheap(MessengerBook.Book book) {
        for (Product p : Product.values()) Demand.setPrice(book, p.key(), Config.MESSENGER_PRICE_MIN.get());
        return book;
    }

    static ItemStack pack(String product, PackSize size, int grade, int count) {
        return Grade.with(new ItemStack(ModItems.pack(product, size), count), grade);
    }

    // --- answering ------------------------------------------------------------------------

    /** The whole purchase in one go: the packs meet the grams, exactly, from different stacks. */
    @GameTest(template = PLATFORM)
    public static void sendCombinesPacksByTheGram(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper, "packer");
        NonNullList<ItemStack> items = player.getInventory().items;
        // The package must add up to exactly 35 grams.
        items.set(0, Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 5), 0));
        items.set(1, pack("weed", PackSize.EIGHTH, 0, 3)); // 3 g each
        items.set(2, pack("weed", PackSize.OUNCE, 0, 1));  // 28 g

        MessengerBook.Request r = openRequest(level, player.getUUID(), "weed", 0, 35, 75);
        MessengerTrade.Answer a = MessengerTrade.send(player, CONTACT, r.id);
        helper.assertTrue(a.ok(), "sent: " + a.code());
        helper.assertTrue(items.get(2).isEmpty() && items.get(1).getCount() == 1 && items.get(0).getCount() == 4,
                "an ounce, two eighths and a bag make 35 g: "
                        + items.get(0) + " " + items.get(1) + " " + items.get(2));
        helper.assertTrue(r.state == 3 && r.sent == 35 && r.back > level.getGameTime(),
                "on its way with 35 g");

        // The picker itself.
        MessengerTrade.Pick pick = MessengerTrade.pick(List.of(pack("weed", PackSize.OUNCE, 0, 2)),
                MessengerTrade.asOrder(r), 30);
        helper.assertTrue(pick.missing() == 0 && pick.grams() == 56, "two ounces for 30 g: " + pick);
        pick = MessengerTrade.pick(List.of(pack("weed", PackSize.BRICK, 0, 1),
                Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 9), 0)), MessengerTrade.asOrder(r), 5);
        helper.assertTrue(pick.grams() == 5 && pick.slots().equals(List.of(1)), "five bags, not the brick: " + pick);
        // And stacks with custom weights: two fives fill 10 exactly.
        pick = MessengerTrade.pick(List.of(new ItemStack(Items.STICK, 2), new ItemStack(Items.STONE, 2)),
                s -> true, s -> s.is(Items.STICK) ? 7 : 5, 10);
        helper.assertTrue(pick.grams() == 10 && pick.slots().equals(List.of(1)), "two fives for 10: " + pick);
        helper.succeed();
    }

    /** Too little in the inventory takes nothing at all. */
    @GameTest(template = PLATFORM)
    public static void sendWithTooLittleTakesNothing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper, "short");
        NonNullList<ItemStack> items = player.getInventory().items;
        items.set(0, pack("weed", PackSize.OUNCE, 0, 1)); // 28 of 50

        MessengerBook.Request r = openRequest(level, player.getUUID(), "weed", 0, 50, 75);
        MessengerTrade.Answer a = MessengerTrade.send(player, CONTACT, r.id);
        helper.assertTrue(!a.ok() && "missing".equals(a.code()), "not enough: " + a.code());
        helper.assertTrue(items.get(0).getCount() == 1 && r.state == 0,
                "nothing taken, still open");
        helper.assertTrue(MessengerTrade.pick(items, MessengerTrade.asOrder(r), 50).missing() == 22,
                "22 g missing");
        helper.succeed();
    }

    /** Grade is a floor: better always works, worse never does, and weed is not cocaine. */
    @GameTest(template = PLATFORM)
    public static void sendChecksTheLowestGrade(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper, "grader");
        NonNullList<ItemStack> items = player.getInventory().items;

        items.set(0, pack("cocaine", PackSize.OUNCE, Grade.STANDARD, 2)); // standard
        MessengerBook.Request r = openRequest(level, player.getUUID(), "cocaine", Grade.GOOD, 28, 75);
        helper.assertTrue("missing".equals(MessengerTrade.send(player, CONTACT, r.id).code())
                && items.get(0).getCount() == 2, "standard does not count for good");

        items.set(1, pack("cocaine", PackSize.OUNCE, Grade.PREMIUM, 1)); // premium
        helper.assertTrue(MessengerTrade.send(player, CONTACT, r.id).ok(), "premium does");
        helper.assertTrue(items.get(0).getCount() == 2 && items.get(1).isEmpty(),
                "only the premium ounce went");

        // Weed of the top grade does not count for cocaine.
        items.set(2, pack("weed", PackSize.OUNCE, Grade.TOP, 1));
        MessengerBook.Request other = openRequest(level, player.getUUID(), "cocaine", 0, 28, 75);
        helper.assertTrue(MessengerTrade.send(player, CONTACT, other.id).ok()
                && items.get(0).getCount() == 1 && items.get(2).getCount() == 1,
                "standard is fine for any grade, and weed is not cocaine");
        helper.succeed();
    }

    /** A declined request is gone for good, and so is an unknown contact. */
    @GameTest(template = PLATFORM)
    public static void declineAndLapse(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper, "decliner");
        player.getInventory().items.set(0, pack("weed", PackSize.OUNCE, 0, 4));

        MessengerBook.Request r = openRequest(level, player.getUUID(), "weed", 0, 28, 75);
        helper.assertTrue(MessengerTrade.decline(player, CONTACT, r.id).ok()
                && r.state == 1, "declined");
        helper.assertTrue("gone".equals(MessengerTrade.send(player, CONTACT, r.id).code())
                && player.getInventory().items.get(0).getCount() == 4,
                "a declined request cannot be sent");

        // A request that waits too long lapses by itself.
        MessengerBook.Request late = openRequest(level, player.getUUID(), "weed", 0, 28, 75);
        MessengerTrade.advance(level, player.getUUID(), MessengerBook.get(level).book(player.getUUID()),
                late.expires + 1, level.getRandom());
        helper.assertTrue(late.state == 2, "a request that waits too long lapses");
        helper.assertTrue("gone".equals(MessengerTrade.send(player, CONTACT, late.id).code()), "and is gone");

        helper.assertTrue("gone".equals(MessengerTrade.send(player, "somebody", 9999).code()),
                "unknown: gone");
        helper.succeed();
    }

    // --- the money --------------------------------------------------------------------------

    /** The money is paid out as dirty cash, and only once it fits. */
    @GameTest(template = PLATFORM)
    public static void collectMoneyAsDirtyCashAndKeepTheRest(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper, "collector");
        UUID id = player.getUUID();
        player.getInventory().items.set(0, pack("cocaine", PackSize.KILO, 0, 1));

        MessengerBook.Request r = openRequest(level, id, "cocaine", 0, 1000, 75);
        helper.assertTrue(MessengerTrade.send(player, CONTACT, r.id).ok(), "sent");
        helper.assertTrue("gone".equals(MessengerTrade.collect(player, CONTACT, r.id).code()),
                "nothing to collect yet");

        land(level, id, r);
        helper.assertTrue(r.state == 4 && r.cash == r.due,
                "back: the money waits in the chat");

        // With full pockets nothing is paid out.
        r.cash = 200_000L;
        NonNullList<ItemStack> items = player.getInventory().items;
        for (int i = 0; i < items.size(); i++) items.set(i, new ItemStack(Blocks.STONE, 64));
        helper.assertTrue("full".equals(MessengerTrade.collect(player, CONTACT, r.id).code()) && r.cash == 200_000L,
                "full pockets: it stays");

        items.set(3, ItemStack.EMPTY); // one empty slot is enough for all of it
        long before = MoneyAPI.dirtyCashCarried(player);
        MessengerTrade.Answer a = MessengerTrade.collect(player, CONTACT, r.id);
        helper.assertTrue(a.ok() && r.cash == 0 && r.paid == 200_000L
                        && MoneyAPI.dirtyCashCarried(player) - before == 200_000L,
                "collected as dirty cash: " + a.code());
        helper.assertTrue("gone".equals(MessengerTrade.collect(player, CONTACT, r.id).code()),
                "only once");
        helper.succeed();
    }

    /** The offer scales with grams and percent, and a higher grade pays more. */
    @GameTest(template = PLATFORM)
    public static void theOfferFollowsGramsPercentAndGrade(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MessengerBook.Request r = openRequest(level, UUID.randomUUID(), "cocaine", 0, 10, 70);
        long middle = (Product.COCAINE.minCents() + Product.COCAINE.maxCents()) / 2;
        helper.assertTrue(MessengerTrade.offer(r) == 10 * (middle * 70 / 100),
                "10 g at 70 %: " + MessengerTrade.offer(r));
        r.minGrade = Grade.TOP;
        helper.assertTrue(MessengerTrade.offer(r) > 10 * (middle * 70 / 100),
                "top grade pays more");
        helper.succeed();
    }

    // --- the dealer's game ----------------------------------------------------------------------

    /** Reputation brings bigger requests, and a cartel buys kilos. */
    @GameTest(template = PLATFORM)
    public static void moreReputationMoreAndBiggerRequests(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // Round numbers are what people ask for.
        helper.assertTrue(MessengerTrade.nice(30) == 28 && MessengerTrade.nice(1) == 1
                && MessengerTrade.nice(23_456) == 23_000, "customers ask for round sizes");

        // Over many rolls, reputation brings bigger requests.
        UUID nobody = UUID.randomUUID();
        UUID known = UUID.randomUUID();
        Reputation.get(level).add(known, 1, Config.REP_MAX.get());
        long sumNobody = 0;
        long sumKnown = 0;
        for (int i = 0; i < 300; i++) {
            sumNobody += roll(level, nobody).grams;
            sumKnown += roll(level, known).grams;
        }
        helper.assertTrue(sumKnown > sumNobody * 6 / 5,
                "with reputation bigger: " + sumKnown + " vs " + sumNobody);

        // A new customer of tier 5 is a cartel, and it buys kilos.
        MessengerBook.Book book = sellAll(new MessengerBook.Book());
        long now = level.getGameTime();
        MessengerBook.Contact cartel = MessengerTrade.newCustomer(level, book, CustomerTypes.CARTEL, now, level.getRandom());
        MessengerBook.Request r = MessengerTrade.request(level, nobody, book, cartel,
                Wares.byKey("cocaine"), now, level.getRandom());
        helper.assertTrue(r.grams >= 1000, "a cartel buys kilos: " + r.grams);
        helper.succeed();
    }

    /** One rolled request from a fresh book that sells everything. */
    private static MessengerBook.Request roll(ServerLevel level, UUID id) {
        MessengerBook.Book book = sellAll(new MessengerBook.Book());
        return MessengerTrade.roll(level, id, book, level.getGameTime(), level.getRandom());
    }

    /** Requests come in up to the cap. */
    @GameTest(template = PLATFORM)
    public static void requestsComeInUpToTheCap(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        // Every product on sale at the lowest price.
        MessengerBook.Book book = cheap(sellAll(MessengerBook.get(level).book(id)));
        long now = level.getGameTime();

        // A new dealer knows a few buyers: they write right away, with a note.
        helper.assertTrue(MessengerTrade.advance(level, id, book, now, level.getRandom()) != null
                && book.open() >= 4, "several starting customers write at once, with a note: " + book.open());
        helper.assertTrue(book.next > now, "the next one later");
        // Forty days on, without any request lapsing.
        long t = now;
        for (int i = 0; i < 40; i++) {
            t += CalendarBridge.dayTicks();
            for (MessengerBook.Request r : book.requests) r.expires = Long.MAX_VALUE / 8;
            MessengerTrade.advance(level, id, book, t, level.getRandom());
        }
        // Without shipments no new buyers arrive, and each starting buyer has one open request.
        int start = Config.MESSENGER_START_OCCASIONAL.get() + Config.MESSENGER_START_PARTY.get();
        helper.assertTrue(Demand.active(book) == start, "no new buyers without shipments: " + Demand.active(book));
        helper.assertTrue(book.open() == start, "one open request per buyer: " + book.open());
        helper.succeed();
    }

    /** The first message of a new contact in the chat is unread. */
    @GameTest(template = PLATFORM)
    public static void theFirstMessageOfANewContactIsUnread(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        MessengerBook.Book book = cheap(sellAll(MessengerBook.get(level).book(id)));

        MessengerTrade.advance(level, id, book, level.getGameTime(), level.getRandom());
        helper.assertTrue(book.requests.size() >= 4, // the starting customers wrote
                "several starting customers wrote: " + book.requests.size());
        for (MessengerBook.Request r : book.requests) {
            MessengerBook.Contact c = book.contact(r.contact);
            helper.assertTrue(c != null && r.created > c.seen, "a new contact has not been looked at yet");
        }
        helper.succeed();
    }

    /** The chat shows send and decline buttons, and a collect button after delivery. */
    @GameTest(template = PLATFORM)
    public static void theChatShowsTheButtons(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper, "chatter");
        UUID id = player.getUUID();

        MessengerBook.Request r = openRequest(level, id, "weed", 1, 14, 75);
        MessengerBook.Book book = MessengerBook.get(level).book(id);
        List<Messenger.Message> chat = CustomerChats.messages(level, player, book, book.contact(CONTACT));
        Messenger.Message ask = chat.get(chat.size() - 1);
        List<String> actions = new ArrayList<>();
        for (Messenger.Button b : ask.buttons()) actions.add(b.action());
        helper.assertTrue(actions.equals(List.of("send", "decline"))
                && ask.buttons().get(0).params().get("req").equals(Integer.toString(r.id)),
                "send and decline with the request: " + actions);

        // After delivery the answer has the collect button.
        r.state = MessengerBook.BACK;
        r.cash = 10_000L;
        r.sent = 14;
        chat = CustomerChats.messages(level, player, book, book.contact(CONTACT));
        Messenger.Message back = chat.get(chat.size() - 1);
        helper.assertTrue(back.buttons().size() == 1 && back.buttons().get(0).action().equals("collect"),
                "the answer has the collect button");
        helper.succeed();
    }

    /** The request fields and the book's state survive a save and load. */
    @GameTest(template = PLATFORM)
    public static void theBookIsSaved(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        MessengerBook.Request r = openRequest(level, id, "crack", 2, 7, 72);
        r.strMin = 4;
        r.strMax = 6;
        r.effect = "streettrade:rush";
        r.cash = 1234L;
        r.flags = 9;

        MessengerBook data = MessengerBook.get(level);
        MessengerBook back = MessengerBook.load(
                data.save(new CompoundTag(), level.registryAccess()), level.registryAccess());
        MessengerBook.Book book = back.peek(id);
        MessengerBook.Request s = book == null ? null : book.request(r.id);
        helper.assertTrue(s != null && s.product.equals("crack") && s.minGrade == 2 && s.grams == 7
                        && s.percent == 72 && s.strMin == 4 && s.strMax == 6
                        && s.effect.equals("streettrade:rush") && s.cash == 1234L
                        && s.flags == 9
                        && s.expires == r.expires && book.migrated && book.contact(CONTACT) != null,
                "everything comes back");
        helper.succeed();
    }
}
