/*
 * Exercises customer bond and profile rules by building a MessengerBook's state directly in the
 * level's shared data, then driving it through MessengerTrade.advance, decline, send and roll and
 * the Bonds helpers, and checking the contact's counters afterwards. The static helpers set up the
 * state: book() gives an established book with one type-0 customer, customer() adds more, and
 * shipped() queues a request whose courier returns at the given time, so the next advance at that
 * time settles it. Each test keys its book by a fresh UUID or its own player's UUID, so tests
 * sharing one level do not touch each other's contacts. Tests that depend on chance either repeat
 * the call until the outcome shows or average over thousands of rolls.
 */
package com.obnerel.streettrade.gametest;

import com.obnerel.intranet.api.MessengerRequest;
import com.obnerel.intranet.api.PageRequest;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.api.StreetGoods;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.messenger.Bonds;
import com.obnerel.streettrade.messenger.CustomerChats;
import com.obnerel.streettrade.messenger.CustomerProfile;
import com.obnerel.streettrade.messenger.CustomerTypes;
import com.obnerel.streettrade.messenger.Handles;
import com.obnerel.streettrade.messenger.MessengerBook;
import com.obnerel.streettrade.messenger.MessengerTrade;
import com.obnerel.streettrade.packing.PackSize;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Bond and profile: reputation changes with every request, quiet customers
 * drift away, low ones leave, loyal ones write more often and ask and pay
 * more, and the profile survives a save.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public class ProfileGameTests {

	/**
	 * Every test runs on this structure; with the class prefix turned off, the template is looked
	 * up by this bare name.
	 */
	private static final String PLATFORM = "gametest_platform";

	// ---- the book ----
	// An established book with one customer.

	static MessengerBook.Book book(ServerLevel level, UUID id, String contact, int bond) {
		// The book comes from the level's MessengerBook, so later MessengerBook.get(level) calls
		// and the trade methods see this same object; a fresh id also yields a usable book.
		MessengerBook.Book book = MessengerBook.get(level).book(id);
		book.migrated = true;
		book.assorted = true;
		book.next = 2305843009213693951L;
		book.started = true;
		// The customer is added only after the fields are set, so it joins a book that already
		// counts as established.
		customer(level, book, contact, bond);
		return book;
	}

	/** A fresh customer of type 0 with reputation `bond`. */
	static MessengerBook.Contact customer(ServerLevel level, MessengerBook.Book book, String contact, int bond) {
		// The contact's start is stamped with the current game time and its CalendarBridge day
		// index; the decay test later compares later day indices against the contact's lastDay.
		long now = level.getGameTime();
		MessengerBook.Contact c = MessengerBook.Contact.customer(contact, "Tester",
				now, CalendarBridge.dayIndex(level, now), bond);
		// Type 0 is fixed so that loss() always scales by the same type's setback; it is the type
		// the list filter shows as "occasional".
		c.type = CustomerTypes.OCCASIONAL; c.use = 3; c.useBase = 3; c.days = 4;
		book.contacts.add(c);
		return c;
	}

	/** A setback of `base`, scaled by the contact's type and rounded. */
	static int loss(MessengerBook.Contact c, int base) {
		// Setback is a percent applied with half-up integer rounding, e.g. base 5 at setback 110
		// gives (550 + 50) / 100 = 6 and base 10 at 150 gives 15. The tests compute their expected
		// bonds this way, so Bonds must scale by the same rule.
		return (base * CustomerTypes.config(c.type).setback.get() + 50) / 100;
	}

	/** A shipped request whose courier is back at `now`. */
	static MessengerBook.Request shipped(MessengerBook.Book book, String contact, long now,
			long asked, long sent, long lost, int quality, int flags) {
		MessengerBook.Request r = new MessengerBook.Request();
		// Ids come from the book's own counter so a test request never clashes with one the book
		// created itself.
		r.id = book.nextId();
		r.contact = contact;
		r.product = "weed";
		r.minGrade = 0;
		// Arrival is sent minus lost, compared against asked: asked 10, sent 11, lost 1 lands 10
		// and counts as full, while sent 10, lost 1 lands 9 and counts as short.
		r.grams = asked;
		r.percent = 75;
		r.created = now - 10;
		// Expiry lies a whole day ahead, so advance at `now` settles the returned courier and does
		// not lapse the request.
		r.expires = now + CalendarBridge.dayTicks();
		r.closed = now - 5;
		r.back = now;
		r.sent = sent;
		r.lost = lost;
		// Each settled request adds this fixed 500 to revenue, which the first test's revenue of
		// 1500 after three shipments relies on.
		r.due = 500;
		// Quality is in hundredths of a grade, with -1 for unknown: 200 is two grades, compared
		// against the whole-grade minGrade.
		r.quality = quality;
		r.flags = flags;
		// Together with back = now, state 3 makes the next advance at `now` treat the courier as
		// returned and settle the request.
		r.state = MessengerBook.ON_WAY;
		book.requests.add(r);
		return r;
	}

	// ---- reputation ----

	@GameTest(template = PLATFORM)
	public static void bondRisesWithFullShipmentsMoreForQuality(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		UUID id = UUID.randomUUID();
		MessengerBook.Book book = book(level, id, "c1_up", 30);
		MessengerBook.Contact c = book.contact("c1_up");
		// All advances in this test run at the same time; each one settles only the shipment
		// queued just before it, because earlier ones are already settled.
		long now = level.getGameTime();

		// Shipped in full: the delivered bonus.
		shipped(book, "c1_up", now, 10, 11, 1, 0, 0);
		// The first shipment arrives in full at grade 0, so only the delivered bonus applies and
		// the short counter stays 0.
		MessengerTrade.advance(level, id, book, now, level.random);
		int full = Config.MESSENGER_BOND_DELIVERED.get();
		helper.assertTrue(c.bond == 30 + full && c.delivered == 1 && c.shortCount == 0,
				"full shipment: +" + full + " -> " + c.bond);

		// Premium that arrived in full: the quality bonus on top.
		shipped(book, "c1_up", now, 10, 11, 1, 200, 0);
		MessengerTrade.advance(level, id, book, now, level.random);
		int quality = Config.MESSENGER_BOND_QUALITY.get();
		helper.assertTrue(c.bond == 30 + 2 * full + quality, "premium on top: " + c.bond);

		// Arrived short: a setback.
		shipped(book, "c1_up", now, 10, 10, 1, 0, 0);
		MessengerTrade.advance(level, id, book, now, level.random);
		// A short arrival still raises the delivered count to 3 but costs the type-scaled short
		// setback instead of gaining a bonus.
		helper.assertTrue(c.bond == 30 + 2 * full + quality
				- loss(c, Config.MESSENGER_BOND_SHORT.get())
				&& c.shortCount == 1 && c.delivered == 3, "arrived short: down " + c.bond);

		// The customer file keeps the numbers: what arrived, what it paid, its grades.
		helper.assertTrue(c.grams == 29 && c.revenue == 1500
				&& c.gradeGrams == 29 && c.gradeSum == 2000,
				"the numbers run: " + c.grams + " g, " + c.revenue + ", " + c.gradeSum + "/" + c.gradeGrams);

		// The quality bonus needs a clearly better grade than asked: three
		// tenths are not enough, and premium sent for premium asked is none.
		int before = c.bond;
		// Quality 30 against minGrade 0 is only 0.3 grades above the asked grade, so only the
		// delivered bonus is added.
		shipped(book, "c1_up", now, 10, 11, 1, 30, 0);
		MessengerTrade.advance(level, id, book, now, level.random);
		helper.assertTrue(c.bond == before + full, "0.3 grades better: no bonus, " + c.bond);
		before = c.bond;
		// Asked grade 2 and sent 200 are equal, which gives no quality bonus.
		shipped(book, "c1_up", now, 10, 11, 1, 200, 0).minGrade = 2;
		MessengerTrade.advance(level, id, book, now, level.random);
		helper.assertTrue(c.bond == before + full, "premium asked, premium sent: no bonus, " + c.bond);

		// Right at the line: half a grade above the asked one.
		MessengerBook.Request half = new MessengerBook.Request();
		half.minGrade = 1;
		half.quality = 150;
		helper.assertTrue(Bonds.betterThanAsked(half), "half a grade above counts");
		half.quality = 149;
		helper.assertTrue(!Bonds.betterThanAsked(half), "just below half a grade does not");
		half.quality = -1;
		helper.assertTrue(!Bonds.betterThanAsked(half), "unknown grade never");

		helper.succeed();
	}

	@GameTest(template = PLATFORM)
	public static void bondFallsOnDeclinedLapsedAndLost(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// The player's UUID keys the book, so decline, which takes the player, reaches the same
		// contact.
		ServerPlayer player = MessengerGameTests.player(helper, "falls");
		MessengerBook.Book book = book(level, player.getUUID(), "c1_tester", 80);
		MessengerBook.Contact c = book.contact("c1_tester");

		// Declined.
		MessengerBook.Request r = MessengerGameTests.openRequest(level, player.getUUID(), "weed", 0, 7, 70);
		helper.assertTrue(MessengerTrade.decline(player, "c1_tester", r.id).ok(), "declined");
		// The decline setback is scaled by the contact's type through loss(), and the running
		// `bond` carries each later expectation forward.
		int bond = 80 - loss(c, Config.MESSENGER_BOND_DECLINED.get());
		helper.assertTrue(c.bond == bond && c.declined == 1, "decline: " + c.bond);

		// Lapsed.
		MessengerBook.Request late = MessengerGameTests.openRequest(level, player.getUUID(), "weed", 0, 7, 70);
		// Moving expiry into the past makes the next advance lapse the open request and apply the
		// expired setback.
		late.expires = level.getGameTime() - 1;
		MessengerTrade.advance(level, player.getUUID(), book, level.getGameTime(), level.random);
		bond -= loss(c, Config.MESSENGER_BOND_EXPIRED.get());
		helper.assertTrue(c.bond == bond && c.expired == 1, "lapsed: " + c.bond);

		// Intercepted: down, and no delivery counted.
		shipped(book, "c1_tester", level.getGameTime(), 10, 10, 6, 0, 1);
		MessengerTrade.advance(level, player.getUUID(), book, level.getGameTime(), level.random);
		bond -= loss(c, Config.MESSENGER_BOND_LOST.get());
		helper.assertTrue(c.bond == bond && c.intercepted == 1 && c.delivered == 0,
				"intercepted: " + c.bond);

		helper.succeed();
	}

	@GameTest(template = PLATFORM)
	public static void bondFadesWithoutContact(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		UUID id = UUID.randomUUID();
		// sellAll puts wares on sale; decay applies only while something is on sale, as the
		// cleared case further down shows.
		MessengerBook.Book book = MessengerGameTests.sellAll(book(level, id, "c1_quiet", 50));
		MessengerBook.Contact c = book.contact("c1_quiet");
		int after = Config.MESSENGER_BOND_DECAY_AFTER_DAYS.get();
		int per = Config.MESSENGER_BOND_DECAY_PER_DAY.get();
		int floor = Config.MESSENGER_BOND_LEAVE_BELOW.get();
		long day = CalendarBridge.dayTicks();

		// Days with no order: after the quiet window, one day's loss apiece.
		long t = level.getGameTime() + (after + 3L) * day;
		helper.assertTrue(CalendarBridge.dayIndex(level, t) > c.lastDay + after,
				"the quiet days are over");
		MessengerTrade.advance(level, id, book, t, level.random);
		helper.assertTrue(c.bond == 50 - per, "one day's loss: " + c.bond);

		// The same day again: nothing.
		MessengerTrade.advance(level, id, book, t, level.random);
		helper.assertTrue(c.bond == 50 - per, "the same day counts once: " + c.bond);

		// Next day: another.
		MessengerTrade.advance(level, id, book, t + day, level.random);
		helper.assertTrue(c.bond == 50 - 2 * per, "the next day another: " + c.bond);

		// A jump over days offline counts as one day only.
		MessengerTrade.advance(level, id, book, t + 7 * day, level.random);
		helper.assertTrue(c.bond == 50 - 3 * per, "offline days do not count: " + c.bond);

		// With nothing on sale there is no loss.
		book.sells.clear();
		MessengerTrade.advance(level, id, book, t + 8 * day, level.random);
		helper.assertTrue(c.bond == 50 - 3 * per, "no ware live, no loss: " + c.bond);
		MessengerGameTests.sellAll(book);

		// Down to the limit and no further.
		c.bond = floor + 1;
		MessengerTrade.advance(level, id, book, t + 9 * day, level.random);
		helper.assertTrue(c.bond == floor && !c.isGone(), "down to the limit: " + c.bond);
		MessengerTrade.advance(level, id, book, t + 10 * day, level.random);
		helper.assertTrue(c.bond == floor && !c.isGone(), "and no further: " + c.bond);

		helper.succeed();
	}

	@GameTest(template = PLATFORM)
	public static void lowBondCustomersLeaveAndMakeRoom(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		UUID id = UUID.randomUUID();
		MessengerBook.Book book = MessengerGameTests.sellAll(book(level, id, "c1_low", 0));
		MessengerBook.Contact c = book.contact("c1_low");

		// At bond 0 every setback may make him go: sooner or later he does.
		for (int i = 0; i < 200 && !c.isGone(); i++) {
			Bonds.change(c, -1, level.getGameTime(), level.random);
		}
		helper.assertTrue(c.isGone(), "at bond 0 a setback makes him go sooner or later");

		// Above the limit a setback makes nobody go.
		MessengerBook.Contact high = customer(level, book, "c2_high", 9);
		high.bond = 40;
		helper.assertTrue(!Bonds.change(high, -5, level.getGameTime(), level.random) && !high.isGone(),
				"above the limit nobody goes");

		// He writes no more after that. The rolls for others may come.
		for (int i = 0; i < 30; i++) {
			MessengerBook.Request r = MessengerTrade.roll(level, id, book, level.getGameTime(), level.random);
			helper.assertTrue(r == null || !r.contact.equals("c1_low"),
					"who went writes no more");
		}
		helper.succeed();
	}

	@GameTest(template = PLATFORM)
	public static void loyalCustomersWriteMoreAskMoreAndPayMore(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		UUID id = UUID.randomUUID();
		MessengerBook.Book book = MessengerGameTests.sellAll(book(level, id, "c1_loyal", 100));
		// Four more contacts at bond 0 (c2_new to c5_new) are set against the one at bond 100.
		for (int i = 2; i <= 5; i++) customer(level, book, "c" + i + "_new", 0);

		// The bond counts twice: he writes more often and he asks for more.
		int loyal = 0, others = 0;
		double gramsLoyal = 0, gramsOthers = 0, payLoyal = 0, payOthers = 0;
		// 3000 rolls make the averages stable; every roll must produce a request. Only weed and
		// hash requests go into the comparison.
		for (int i = 0; i < 3000; i++) {
			MessengerBook.Request r = MessengerTrade.roll(level, id, book, level.getGameTime(), level.random);
			helper.assertTrue(r != null, "a request comes");
			if (r.product.equals("weed") || r.product.equals("hash")) {
				if (r.contact.equals("c1_loyal")) {
					loyal++;
					gramsLoyal += r.grams;
					payLoyal += r.percent;
				} else {
					others++;
					gramsOthers += r.grams;
					payOthers += r.percent;
				}
			}
		}
		// Rolling picks among existing contacts and never adds new ones to the book.
		helper.assertTrue(book.contacts.size() == 5, "nobody new: " + book.contacts.size());
		// Against four others the loyal one writes clearly more than his share.
		helper.assertTrue(loyal > (others / 4.0) * 1.4,
				"loyal writes more often: " + loyal + " vs " + others + " (four)");
		// Mean grams per request must exceed the others' mean by 15%, and the mean pay percent by
		// 5%.
		helper.assertTrue(gramsLoyal / loyal > (gramsOthers / others) * 1.15,
				"asks for more: " + (gramsLoyal / loyal) + " vs " + (gramsOthers / others));
		helper.assertTrue(payLoyal / loyal > (payOthers / others) * 1.05,
				"pays more: " + (payLoyal / loyal) + " vs " + (payOthers / others));

		// At max bond the price rises by the configured percent; at bond 0 it stays.
		helper.assertTrue(Bonds.pricePercent(80, 100)
				== 80 * (100 + Config.MESSENGER_BOND_PRICE_PERCENT.get()) / 100
				&& Bonds.pricePercent(80, 0) == 80, "price formula");

		helper.succeed();
	}

	/**
	 * Rounding an amount to a nice size keeps the average amount.
	 */
	@GameTest(template = PLATFORM)
	public static void niceAboutKeepsTheAverage(GameTestHelper helper) {
		// The fixed seed makes every run draw the same sequence.
		RandomSource random = RandomSource.create(42);
		for (double grams : new double[] {1.25, 4.4, 8.75, 33, 137.5, 600, 21_250}) {
			double sum = 0;
			for (int i = 0; i < 20_000; i++) {
				// Each draw must already be a fixed point of nice(), so niceAbout only ever yields
				// sizes from nice()'s set.
				long n = MessengerTrade.niceAbout(grams, random);
				helper.assertTrue(n == MessengerTrade.nice(n), "always a nice size: " + n);
				sum += n;
			}
			double mean = sum / 20_000;
			// Over 20,000 draws the mean must stay within 3% of the input, e.g. 33 must average
			// between 32.01 and 33.99, so rounding to nice sizes adds no bias.
			helper.assertTrue(Math.abs(mean - grams) < grams * 0.03,
					"average of " + grams + ": " + mean);
		}
		// A nice size stays, and nothing goes below 1.
		helper.assertTrue(MessengerTrade.niceAbout(7, random) == 7
				&& MessengerTrade.niceAbout(0.3, random) == 1, "a nice size stays, never below 1");
		helper.succeed();
	}

	/**
	 * The bond grows the order only up to the other mod's cap.
	 */
	@GameTest(template = PLATFORM)
	public static void theBondNeverGoesBeyondTheOtherModsLargest(GameTestHelper helper) {
		// A pieces ware whose last two amounts are both 8; the message below treats the last one
		// as the cap the bond may not push past.
		StreetGoods goods = StreetGoods.builder(
				ResourceLocation.fromNamespaceAndPath("streettrade_test", "capped"),
				StreetAppGameTests.TEST_GROUP, Items.IRON_NUGGET)
				.pieces().price(100, 100).amounts(1, 8, 8)
				.ask("message.streettrade.messenger.ask.small.0").build();
		RandomSource random = RandomSource.create(7);
		long most = 0;
		for (int i = 0; i < 400; i++) {
			// Rolled at bond 100 over 400 draws; the largest amount must equal the cap of 8
			// exactly, so it is reached but never exceeded.
			MessengerBook.Request r = MessengerTrade.rollGoods(goods,
					new MessengerBook.Request(), 0, 100, 0, random);
			most = Math.max(most, r.grams);
		}
		helper.assertTrue(most == 8, "bond 100 at the cap of 8, not 10: " + most);

		// With a cap above the base the bond still adds.
		StreetGoods room = StreetGoods.builder(
				ResourceLocation.fromNamespaceAndPath("streettrade_test", "room"),
				StreetAppGameTests.TEST_GROUP, Items.IRON_NUGGET)
				.pieces().price(100, 100).amounts(1, 8, 20)
				.ask("message.streettrade.messenger.ask.small.0").build();
		most = 0;
		for (int i = 0; i < 400; i++) {
			MessengerBook.Request r = MessengerTrade.rollGoods(room,
					new MessengerBook.Request(), 0, 100, 0, random);
			most = Math.max(most, r.grams);
		}
		helper.assertTrue(most == Math.round(8.0 * Bonds.gramsFactor(100)),
				"with room the bond adds: " + most);
		helper.succeed();
	}

	/**
	 * The grade of what was sent is recorded on the order, and his requests
	 * feed the favourite.
	 */
	@GameTest(template = PLATFORM)
	public static void sendRecordsTheGradeAndARequestTheFavourite(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer player = MessengerGameTests.player(helper, "grader");
		MessengerGameTests.sellAll(book(level, player.getUUID(), "c1_tester", 20));
		// Premium weed in the first slot.
		player.getInventory().items.set(0, MessengerGameTests.pack("weed", PackSize.EIGHTH, 2, 3));
		MessengerBook.Request r = MessengerGameTests.openRequest(level, player.getUUID(), "weed", 0, 7, 70);
		MessengerTrade.Answer a = MessengerTrade.send(player, "c1_tester", r.id);
		helper.assertTrue(a.ok(), "sent: " + a.code());
		helper.assertTrue(r.quality == 200,
				"premium recorded: " + r.quality);

		// What he asks for feeds his favourite.
		MessengerBook.Book other = MessengerGameTests.sellAll(book(level, UUID.randomUUID(), "c1_fav", 20));
		long now = level.getGameTime();
		for (int i = 0; i < 5; i++) {
			MessengerBook.Request req = MessengerTrade.roll(level, UUID.randomUUID(), other, now, level.random);
			// Only requests from c1_fav are passed to requested(), which counts the product in his
			// wares.
			if (req != null && req.contact.equals("c1_fav"))
				Bonds.requested(other.contact("c1_fav"), req, CalendarBridge.dayIndex(level, now));
		}
		MessengerBook.Contact fav = other.contact("c1_fav");
		// Putting 99 on cocaine outweighs whatever the five rolls added, so favourite() must
		// return the ware with the highest count.
		fav.wares.put("cocaine", 99);
		helper.assertTrue("cocaine".equals(Bonds.favourite(fav)), "the favourite is the most asked");
		helper.succeed();
	}

	// ---- the profile: book, migration, pages ----

	@GameTest(template = PLATFORM)
	public static void profileIsSavedAndOldContactsGetOne(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		UUID id = UUID.randomUUID();
		MessengerBook.Book book = book(level, id, "c1_saved", 63);
		MessengerBook.Contact c = book.contact("c1_saved");
		// Every counter is set to a distinct value so that a field swapped or dropped during save
		// and load fails the assertion.
		c.delivered = 4; c.shortCount = 1; c.declined = 2;
		c.expired = 3; c.intercepted = 1;
		c.grams = 1234; c.pieces = 5; c.revenue = 9900;
		c.gradeSum = 300; c.gradeGrams = 3;
		c.lastOrder = 77; c.gone = 0;
		c.wares.put("weed", 3);
		// A settled request at quality 100 checks that the request grade survives the round trip
		// as well.
		shipped(book, "c1_saved", level.getGameTime(), 7, 7, 0, 100, 0).state = MessengerBook.BACK;

		// An old contact without profile, with two delivered requests.
		MessengerBook.Contact old = new MessengerBook.Contact("c2_old", "Old", MessengerBook.KIND_CUSTOMER, 5);
		book.contacts.add(old);
		for (int i = 0; i < 2; i++) {
			MessengerBook.Request r = shipped(book, "c2_old", level.getGameTime(), 7, 7, 0, -1, 0);
			r.state = MessengerBook.BACK;
			// Creation times 100 and 101 for the two delivered requests; the earliest becomes his
			// `since` after migration.
			r.created = 100 + i;
		}
		// A declined request still counts as his last order.
		MessengerBook.Request no = shipped(book, "c2_old", level.getGameTime(), 7, 7, 0, -1, 0);
		no.state = MessengerBook.DECLINED;
		no.created = 300;
		// The courier has no profile.
		book.contacts.add(new MessengerBook.Contact("courier", "", MessengerBook.KIND_COURIER, 0));

		// Through save and load.
		MessengerBook data = MessengerBook.get(level);
		// The whole shared data is written to NBT and loaded into a separate MessengerBook, so the
		// checks read what was stored, not the live objects.
		CompoundTag tag = data.save(new CompoundTag(), level.registryAccess());
		MessengerBook back = MessengerBook.load(tag, level.registryAccess());
		MessengerBook.Book b = back.peek(id);
		MessengerBook.Contact s = b.contact("c1_saved");
		helper.assertTrue(s.profiled && s.bond == 63
				&& s.delivered == 4 && s.shortCount == 1 && s.declined == 2
				&& s.expired == 3 && s.intercepted == 1
				&& s.grams == 1234 && s.pieces == 5 && s.revenue == 9900
				&& s.gradeSum == 300 && s.gradeGrams == 3
				&& s.lastOrder == 77 && s.since == c.since && s.wares.get("weed") == 3
				&& !s.isGone(), "the profile comes back");
		helper.assertTrue(b.of("c1_saved").get(0).quality == 100,
				"the grade of a request comes back");

		// The migration: the old contact gets one, from his history.
		MessengerBook.Contact o1 = b.contact("c2_old");
		helper.assertTrue(!o1.profiled && o1.bond == 0 && o1.delivered == 0, "an old contact stays without profile");
		helper.assertTrue(b.of("c2_old").get(0).quality == -1, "unknown grade stays unknown");
		helper.assertTrue(!b.contact("courier").profiled, "the courier has none");

		// init builds profiles for unprofiled customers from their request history and passes over
		// the courier.
		Bonds.init(level, b, level.getGameTime());
		// Start bond, two deliveries, one decline, kept between 5 and 60.
		int expected = Math.max(5, Math.min(60,
				Config.MESSENGER_BOND_START.get()
				+ 2 * Config.MESSENGER_BOND_DELIVERED.get()
				- Config.MESSENGER_BOND_DECLINED.get()));
		// The three requests, all weed, give wares weed 3. The delivered counter stays 0, because
		// the history feeds only the bond.
		helper.assertTrue(o1.profiled && o1.bond == expected
				&& o1.since == 100 && o1.lastOrder == 300 && o1.wares.get("weed") == 3
				&& o1.delivered == 0,
				"old contact from history: " + o1.bond + ", since " + o1.since);
		helper.assertTrue(!b.contact("courier").profiled, "still none for the courier");
		helper.succeed();
	}

	@GameTest(template = PLATFORM)
	public static void profilePageAndListRender(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer player = MessengerGameTests.player(helper, "viewer");
		MessengerBook.Book book = book(level, player.getUUID(), "c1_jay", 52);
		MessengerBook.Contact c = book.contact("c1_jay");
		c.delivered = 7; c.grams = 196; c.revenue = 42000;
		c.gradeSum = 29400; c.gradeGrams = 196;
		c.wares.put("weed", 5);
		// One who went: the list keeps him, last.
		MessengerBook.Contact gone = customer(level, book, "c2_mia", 3);
		// A nonzero gone time marks him as gone; setDirty flags the shared data as changed after
		// these direct field edits.
		gone.gone = level.getGameTime();
		MessengerBook.get(level).setDirty();

		// Passing a contact renders that contact's profile; the JSON is checked as a string for
		// the handle, the bond bar and translation keys.
		PageRequest pr = new PageRequest(player, BlockPos.ZERO, "", CustomerProfile.PAGE,
				Map.of("contact", "c1_jay"));
		String page = CustomerProfile.page(pr).json().toString();
		String handle = Handles.of(book, c);
		helper.assertTrue(page.contains(handle) && page.contains(CustomerProfile.bar(52))
				// Stage, a stat and the favourite, all as translation keys.
				&& page.contains("app.streettrade.bond.stage.regular")
				&& page.contains("app.streettrade.profile.delivered")
				&& page.contains("app.streettrade.profile.favourite")
				&& page.contains("breadcrumb"),
				"profile page: " + page);

		PageRequest lr = new PageRequest(player, BlockPos.ZERO, "", CustomerProfile.PAGE, Map.of());
		String list = CustomerProfile.page(lr).json().toString();
		// Without a contact the page lists every customer; the gone one appears with his badge,
		// and after the one still writing.
		helper.assertTrue(list.contains("cards") && list.contains(CustomerProfile.url("c1_jay"))
				&& list.contains(CustomerProfile.url("c2_mia")) && list.contains("app.streettrade.profile.gone_badge")
				&& list.indexOf(CustomerProfile.url("c1_jay")) < list.indexOf(CustomerProfile.url("c2_mia")),
				"list: everybody, who went last: " + list);

		// The list shows the reputation and the buyers.
		helper.assertTrue(list.contains("app.streettrade.profile.reputation")
				&& list.contains("app.streettrade.profile.buyers_value")
				&& list.contains("app.streettrade.profile.word_of_mouth_help"),
				"the list shows the reputation and the buyers: " + list);

		// The stages of the bond.
		helper.assertTrue(Bonds.stage(0) == 0 && Bonds.stage(24) == 0 && Bonds.stage(25) == 1
				&& Bonds.stage(50) == 2 && Bonds.stage(75) == 3 && Bonds.stage(100) == 3,
				"stages");

		// Short amounts for the cards.
		helper.assertTrue(CustomerProfile.shortGrams(252).equals("252g")
				&& CustomerProfile.shortGrams(2240).equals("2.2kg")
				&& CustomerProfile.shortGrams(41000).equals("41kg")
				&& CustomerProfile.shortGrams(1_500_000).equals("1.5t")
				&& CustomerProfile.shortGrams(3000).equals("3kg")
				&& CustomerProfile.shortGrams(999_960).equals("1t"),
				"short amounts for the cards");
		helper.succeed();
	}

	/**
	 * The customer list filters by type. Chips for all, for the gone and for
	 * the types with someone in the book; none for empty types, and a profile
	 * leads back to the same filter.
	 */
	@GameTest(template = PLATFORM)
	public static void theListFiltersByType(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer player = MessengerGameTests.player(helper, "filter");
		// Types set by hand, and one addict who went.
		MessengerBook.Book book = book(level, player.getUUID(), "c1_occ", 40); // occasional
		// Type 2 is listed as "addict" and type 1 as "party"; the book's own first customer is
		// type 0.
		customer(level, book, "c2_add", 45).type = CustomerTypes.ADDICT;
		customer(level, book, "c3_add", 50).type = CustomerTypes.ADDICT;
		customer(level, book, "c4_party", 42).type = CustomerTypes.PARTY;
		MessengerBook.Contact gone = customer(level, book, "c5_gone", 3);
		gone.type = CustomerTypes.ADDICT;
		gone.gone = level.getGameTime();
		MessengerBook.get(level).setDirty();

		// Filtered by type: only who should be in it, only who still writes.
		String addict = CustomerProfile.page(new PageRequest(player, BlockPos.ZERO, "",
				CustomerProfile.PAGE, Map.of("type", "addict"))).json().toString();
		// The addict filter shows c2_add and c3_add but not c5_gone, who is type 2 yet has gone.
		helper.assertTrue(addict.contains(CustomerProfile.url("c2_add", "addict"))
				&& addict.contains(CustomerProfile.url("c3_add", "addict"))
				&& !addict.contains("contact=c1_occ") && !addict.contains("contact=c4_party")
				&& !addict.contains("contact=c5_gone"),
				"the addict filter shows only addicts still writing: " + addict);

		// The chips: all, gone, and the types with someone in the book.
		helper.assertTrue(addict.contains("chips")
				&& addict.contains(CustomerProfile.url(null, null) + "\"")
				&& addict.contains(CustomerProfile.url(null, "addict"))
				&& addict.contains(CustomerProfile.url(null, "party"))
				&& addict.contains(CustomerProfile.url(null, "occasional"))
				&& addict.contains(CustomerProfile.url(null, "gone"))
				&& !addict.contains(CustomerProfile.url(null, "rich"))
				&& !addict.contains(CustomerProfile.url(null, "cartel")),
				"chips for all, the types with buyers and gone, none for empty types: " + addict);

		// Only who went: their own pile, nobody who still writes.
		String goneList = CustomerProfile.page(new PageRequest(player, BlockPos.ZERO, "",
				CustomerProfile.PAGE, Map.of("type", "gone"))).json().toString();
		helper.assertTrue(goneList.contains(CustomerProfile.url("c5_gone", "gone"))
				&& !goneList.contains("contact=c2_add") && !goneList.contains("contact=c1_occ"),
				"the gone filter shows only who went quiet: " + goneList);

		// A picked type nobody is in keeps its chip and shows an empty note.
		String rich = CustomerProfile.page(new PageRequest(player, BlockPos.ZERO, "",
				CustomerProfile.PAGE, Map.of("type", "rich"))).json().toString();
		// An explicitly chosen empty type still shows its chip, lists no contact and adds the
		// empty note.
		helper.assertTrue(rich.contains("app.streettrade.profile.filter_empty")
				&& !rich.contains("contact=") && rich.contains(CustomerProfile.url(null, "rich")),
				"a picked empty type keeps its chip and says so: " + rich);

		// An unknown filter shows everybody.
		String all = CustomerProfile.page(new PageRequest(player, BlockPos.ZERO, "",
				CustomerProfile.PAGE, Map.of("type", "nonsense"))).json().toString();
		// An unknown filter value falls back to the full list, the gone included.
		helper.assertTrue(all.contains(CustomerProfile.url("c1_occ") + "\"")
				&& all.contains(CustomerProfile.url("c5_gone") + "\"")
				&& all.contains(CustomerProfile.url("c4_party") + "\""),
				"an unknown filter shows everybody: " + all);

		// And from a profile there is a way back on it.
		String profile = CustomerProfile.page(new PageRequest(player, BlockPos.ZERO, "",
				CustomerProfile.PAGE, Map.of("contact", "c2_add", "type", "addict"))).json().toString();
		// A profile opened with a type keeps that filter in its breadcrumb link back.
		helper.assertTrue(profile.contains("breadcrumb")
				&& profile.contains(CustomerProfile.url(null, "addict"))
				&& profile.contains("app.streettrade.profile.bond"),
				"the profile leads back to the same filter: " + profile);
		helper.succeed();
	}

	/**
	 * His favourite is whatever he asked for most.
	 */
	@GameTest(template = PLATFORM)
	public static void theFavouriteComesFromHisRequests(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		MessengerBook.Book book = book(level, UUID.randomUUID(), "c1_asks", 20);
		MessengerBook.Contact c = book.contact("c1_asks");
		long today = CalendarBridge.dayIndex(level, level.getGameTime());
		// Counted per product: hash 3, weed 2, cocaine 1, so hash is the favourite.
		String[] asked = {"weed", "hash", "hash", "cocaine", "hash", "weed"};
		for (int i = 0; i < asked.length; i++) {
			MessengerBook.Request r = new MessengerBook.Request();
			r.product = asked[i];
			r.created = 1000 + i;
			// requested() also moves lastOrder to the request's creation time, ending at 1005 from
			// the last one.
			Bonds.requested(c, r, today);
		}
		helper.assertTrue("hash".equals(Bonds.favourite(c)) && c.wares.get("hash") == 3
				&& c.wares.get("weed") == 2 && c.lastOrder == 1005,
				"the most asked is the favourite: " + c.wares);
		helper.succeed();
	}

	/**
	 * Declining a request from before the profile existed changes nothing.
	 */
	@GameTest(template = PLATFORM)
	public static void decliningAnOldRequestLeavesTheBond(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer player = MessengerGameTests.player(helper, "oldie");
		MessengerBook.Book book = book(level, player.getUUID(), "c1_tester", 40);
		MessengerBook.Contact c = book.contact("c1_tester");
		MessengerBook.Request r = MessengerGameTests.openRequest(level, player.getUUID(), "weed", 0, 7, 70);
		// Flag 8: an order from before the profile.
		r.flags = MessengerBook.LEGACY;
		// The decline itself succeeds; only the bond and the declined counter stay as they were.
		helper.assertTrue(MessengerTrade.decline(player, "c1_tester", r.id).ok(), "declined");
		helper.assertTrue(c.bond == 40 && c.declined == 0,
				"an order from before the profile does not count: " + c.bond);
		helper.succeed();
	}

	/**
	 * A customer who went leaves the chat list once no shipment of his is
	 * under way; his profile stays.
	 */
	@GameTest(template = PLATFORM)
	public static void aCustomerWhoWentLeavesTheChatList(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer player = MessengerGameTests.player(helper, "lister");
		MessengerBook.Book book = MessengerGameTests.sellAll(book(level, player.getUUID(), "c1_stays", 50));
		MessengerBook.Contact gone = customer(level, book, "c2_went", 3);
		// At least 1, so the gone mark is nonzero even at game time 0; a gone value of 0 means not
		// gone, as the save test shows.
		gone.gone = Math.max(1, level.getGameTime());
		// A shipment of his still under way.
		MessengerBook.Request open = shipped(book, "c2_went", level.getGameTime() + 100_000, 7, 7, 0, -1, 0);
		MessengerBook.get(level).setDirty();

		MessengerRequest req = new MessengerRequest(player, BlockPos.ZERO, CustomerChats.ID, "", Map.of());
		CustomerChats chats = CustomerChats.INSTANCE;
		helper.assertTrue(chats.contacts(req).stream().anyMatch(x -> x.id().equals("c2_went")),
				"while a shipment of his is on the way he stays");

		// Delivered and no cash left open: only the profile remains.
		open.state = MessengerBook.BACK;
		open.cash = 0;
		List<String> ids = chats.contacts(req).stream().map(x -> x.id()).toList();
		helper.assertTrue(!ids.contains("c2_went") && ids.contains("c1_stays"),
				"then he drops out: " + ids);
		helper.assertTrue(book.contact("c2_went") != null, "his profile stays");
		helper.succeed();
	}

	/**
	 * Wares of other mods carry no grade: a full delivery gives the delivered
	 * bonus only.
	 */
	@GameTest(template = PLATFORM)
	public static void waresOfOtherModsGiveNoGradeBonus(GameTestHelper helper) {
		StreetAppGameTests.registerTestGoods();
		ServerLevel level = helper.getLevel();
		ServerPlayer player = MessengerGameTests.player(helper, "nuggeteer");
		UUID id = player.getUUID();
		// He sells the test ware.
		MessengerBook.Book book = book(level, id, "c1_tester", 30);
		// The contact only asks for wares the book sells, so the test ware is added before the
		// request is opened.
		book.sells.add(StreetAppGameTests.TEST_WARE.toString());
		MessengerBook.Contact c = book.contact("c1_tester");
		MessengerBook.Request r = MessengerGameTests.openRequest(level, id,
				StreetAppGameTests.TEST_WARE.toString(), 0, 2, 70);
		player.getInventory().items.set(0, new ItemStack(Items.IRON_NUGGET, 2));
		MessengerTrade.Answer a = MessengerTrade.send(player, "c1_tester", r.id);
		helper.assertTrue(a.ok() && r.quality == -1,
				"sent without a grade: " + a.code() + ", " + r.quality);

		// Full delivery is the full bonus, and only the full bonus.
		r.lost = 0;
		r.flags = 0;
		MessengerGameTests.land(level, id, r);
		// The ware counts in pieces, 2, and adds no graded grams, so only the delivered bonus
		// applies.
		helper.assertTrue(r.state == 4
				&& c.bond == 30 + Config.MESSENGER_BOND_DELIVERED.get()
				&& c.pieces == 2 && c.gradeGrams == 0,
				"full delivery, no grade bonus: " + c.bond);
		helper.succeed();
	}

	/**
	 * The book keeps only the 20 newest who went, plus any still owed money;
	 * the rest drop out together with their requests.
	 */
	@GameTest(template = PLATFORM)
	public static void theBookKeepsOnlyTheNewestWhoWent(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		UUID id = UUID.randomUUID();
		MessengerBook.Book book = book(level, id, "c1_here", 50);
		int over = 5;
		// Twenty-five gone; the five oldest fall out. One of them, c2_went,
		// has money owed and stays regardless.
		for (int i = 1; i <= 20 + over; i++) {
			MessengerBook.Contact c = customer(level, book, "c" + (i + 1) + "_went", 3);
			// Gone times 1 to 25: c2_went is the oldest; c3_went to c6_went (2–5) are the next
			// oldest and are pruned, while c7_went to c26_went (6–25) are the 20 newest.
			c.gone = i;
			shipped(book, c.id, level.getGameTime(), 7, 7, 0, -1, 0).state = MessengerBook.BACK;
		}
		// Still owed: this one stays too.
		book.of("c2_went").get(0).cash = 500;

		// pruneGone returns true when it removed something; the second call returns false because
		// nothing is left to drop.
		helper.assertTrue(MessengerTrade.pruneGone(book), "some go");
		int went = 0;
		for (MessengerBook.Contact c : book.contacts) if (c.isGone()) went++;
		helper.assertTrue(went == 21
				&& book.contact("c2_went") != null && book.contact("c3_went") == null
				&& book.contact("c6_went") == null
				&& book.contact("c7_went") != null
				&& book.contact("c1_here") != null,
				"the newest 20 and the one with money: " + went);
		// Their requests go with them.
		helper.assertTrue(book.of("c3_went").isEmpty() && !book.of("c7_went").isEmpty(),
				"their requests go with them");
		// Nothing left to do on the next run.
		helper.assertTrue(!MessengerTrade.pruneGone(book), "nothing more to drop");
		helper.succeed();
	}

	/**
	 * When a customer goes, that note outranks the others from the same advance.
	 */
	@GameTest(template = PLATFORM)
	public static void hasGoneQuietOutranksOtherNotes(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		boolean seen = false;
		// Leaving is left to chance, so the loop builds fresh books until the contact leaves once,
		// giving up after 300.
		for (int i = 0; i < 300 && !seen; i++) {
			UUID id = UUID.randomUUID();
			MessengerBook.Book book = book(level, id, "c1_leaves", 0);
			MessengerBook.Contact leaves = book.contact("c1_leaves");
			customer(level, book, "c2_happy", 50);
			long now = level.getGameTime();
			// In the same advance the timeout of a request runs out AND
			// another arrives in full: who went must not be buried under it.
			MessengerBook.Request late = shipped(book, "c1_leaves", now, 7, 0, 0, -1, 0);
			late.state = MessengerBook.OPEN;
			late.expires = now - 1;
			// The other customer's full arrival in the same advance produces its own note, which
			// must lose to the gone note.
			shipped(book, "c2_happy", now, 7, 7, 0, -1, 0);
			Component note = MessengerTrade.advance(level, id, book, now, level.random);
			if (leaves.isGone()) {
				seen = true;
				// When he has gone, advance must return the translatable note with the gone key.
				helper.assertTrue(note != null && note.getContents() instanceof TranslatableContents t
						&& t.getKey().equals("message.streettrade.messenger.gone"),
						"the gone note wins: " + note);
			}
		}
		helper.assertTrue(seen, "at bond 0 he went at least once");
		helper.succeed();
	}
}
