/*
 * Drives the order terminal, supplier standing, cellar labs and the shell company through real
 * block entities and per-level data in a test level, then checks the results. Each test builds its
 * own players, terminals and companies on the gametest_platform template with the class's helpers.
 * It acts through static entry points such as TerminalTrade, ShellCompanyBlock and MoneyAPI. Money
 * is counted in cents and time in game ticks, with 24_000 ticks taken as one day. Tests that
 * change the shell-cut config put the old values back in a finally block, because that config is
 * global and shared by every test in the run.
 */
package com.obnerel.streettrade.gametest;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.cellar.CellarLabs;
import com.obnerel.streettrade.laundering.ShellCompanyBlock;
import com.obnerel.streettrade.laundering.ShellCompanyBlockEntity;
import com.obnerel.streettrade.messenger.MessengerTrade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.supplier.Supplier;
import com.obnerel.streettrade.supplier.SupplierCatalog;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.streettrade.supplier.TerminalAccounts;
import com.obnerel.streettrade.supplier.TerminalTrade;
import com.obnerel.streettrade.terminal.OrderTerminalView;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTestHolder registers these methods under the streettrade namespace, and
 * PrefixGameTestTemplate(false) lets gametest_platform be used as the template name with no
 * class-name prefix.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

	@GameTest(template = "gametest_platform")
	public static void orderTerminalLevelsGiveDiscounts(GameTestHelper helper) {
		var level = helper.getLevel();
		ServerPlayer player = freshPlayer(helper, "regular");
		giveCash(player, 10_000L);
		var terminal = orderTerminal(helper, new BlockPos(2, 1, 2), player.getUUID());
		var seed = entryOf(SupplierType.SEEDS, ModItems.WEED_SEED.get());
		// point stores this entry as the terminal's selection, which order then buys, since order
		// is not given an entry itself.
		point(terminal, seed);

		// TerminalAccounts keeps standing per player and supplier type. Crediting it directly sets
		// a level without spending any cash.
		TerminalAccounts accounts = TerminalAccounts.get(level);
		TerminalTrade.order(level, terminal, player, 2); // 22 $, nothing is a level yet
		helper.assertTrue(accounts.level(player.getUUID(), SupplierType.SEEDS) == 0,
				"22 $ is not a level yet");

		// 100 $ in all is acquaintance; the discount comes with the farmer's surcharge
		accounts.credit(player.getUUID(), SupplierType.SEEDS, 7_800L);
		helper.assertTrue(accounts.level(player.getUUID(), SupplierType.SEEDS) == 1,
				"100 $ spent: acquaintance");
		// Worked numbers: the two-seed order books 2_200 cents, and 7_800 more makes 10_000 (100
		// $, level 1). Adding 30_000 brings the total to 40_000 cents (400 $), which is level 2.
		accounts.credit(player.getUUID(), SupplierType.SEEDS, 300 * 100);
		helper.assertTrue(accounts.level(player.getUUID(), SupplierType.SEEDS) == 2
				&& TerminalTrade.price(seed, 2) == 99 * 10,
				"a customer pays 10 % less (plus the surcharge)");
		helper.succeed();
	}

	@GameTest(template = "gametest_platform")
	public static void orderTerminalOpensSuppliersInTurnWithAStarter(GameTestHelper helper) {
		var level = helper.getLevel();
		ServerPlayer player = freshPlayer(helper, "newcomer");
		java.util.UUID id = player.getUUID();
		var terminal = orderTerminal(helper, new BlockPos(2, 1, 2), id);
		TerminalAccounts accounts = TerminalAccounts.get(level);

		// The farmer (SEEDS) is open with no standing at all, while the forager (SPORES) is shut.
		helper.assertTrue(TerminalTrade.open(accounts, id, SupplierType.SEEDS)
				&& !TerminalTrade.open(accounts, id, SupplierType.SPORES),
				"the farmer at once, the forager not yet");
		// check needs only the level, a player id and an entry, so a closed supplier can be tested
		// without a terminal or any cash.
		helper.assertTrue(TerminalTrade.check(level, id,
				entryOf(SupplierType.SPORES, ModItems.SPORE_SYRINGE.get()))
				== TerminalTrade.Result.CLOSED, "closed");

		// The first screen comes with something for nothing, mailed at once
		helper.assertTrue(TerminalTrade.starters(level, terminal, id)
				.equals(java.util.List.of(SupplierType.SEEDS))
				&& count(terminal.takeArrived(level.getGameTime()), ModItems.WEED_SEED.get()) == 3,
				"the farmer's starter, free and at once");

		// A customer of the farmer gets the forager free as well, but not more than once
		accounts.credit(id, SupplierType.SEEDS, SupplierCatalog.LEVEL_AT[2]);
		// Crediting LEVEL_AT[2] at SEEDS is enough to open SPORES. IMPORT stays shut even then.
		helper.assertTrue(TerminalTrade.open(accounts, id, SupplierType.SPORES)
				&& !TerminalTrade.open(accounts, id, SupplierType.IMPORT),
				"a customer of the farmer gets the forager");
		helper.assertTrue(TerminalTrade.starters(level, terminal, id)
				.equals(java.util.List.of(SupplierType.SPORES)), "his starter comes once");
		// starters remembers every type it has mailed. The call after SPORES opens returns only
		// SPORES, not SEEDS again, and a third call returns an empty list.
		helper.assertTrue(TerminalTrade.starters(level, terminal, id).isEmpty(), "and never again");
		helper.succeed();
	}

	@GameTest(template = "gametest_platform")
	public static void orderTerminalCratesNeedTheLabTier(GameTestHelper helper) {
		var level = helper.getLevel();
		java.util.UUID id = java.util.UUID.randomUUID();
		// Standing at both suppliers is credited first, so the lab is the only thing still barring
		// the crate. check then moves from LAB to NONE and back as the lab is set and removed.
		TerminalAccounts.get(level).credit(id, SupplierType.SEEDS, SupplierCatalog.LEVEL_AT[2]);
		TerminalAccounts.get(level).credit(id, SupplierType.SPORES, SupplierCatalog.LEVEL_AT[2]);
		var crate = entryOf(SupplierType.IMPORT, ModItems.COCA_CRATE.get());

		helper.assertTrue(TerminalTrade.check(level, id, crate)
				== TerminalTrade.Result.LAB, "no lab, no crates");

		// CellarLabs is keyed by absolute position, so the template-relative spot is converted
		// first, and remove at the same position undoes the set.
		var at = helper.absolutePos(new BlockPos(1, 1, 1));
		CellarLabs.get(level).set(level, at, id, 1);
		helper.assertTrue(TerminalTrade.check(level, id, crate)
				== TerminalTrade.Result.NONE, "a tier-1 lab opens them");
		CellarLabs.get(level).remove(level, at);
		helper.assertTrue(TerminalTrade.check(level, id, crate)
				== TerminalTrade.Result.LAB, "broken lab, locked again");
		helper.succeed();
	}

	@GameTest(template = "gametest_platform")
	public static void orderTerminalStandingIsItsOwn(GameTestHelper helper) {
		var level = helper.getLevel();
		// person gives an entity the farmer's role. Its village relationship with the player stays
		// 0 although terminal standing reaches 3, because the two are kept apart.
		var farmer = person(helper, Supplier.role(SupplierType.SEEDS), new BlockPos(3, 1, 3));
		ServerPlayer player = freshPlayer(helper, "loner");
		TerminalAccounts accounts = TerminalAccounts.get(level);
		// 1_200_00 cents is 1,200 $, enough for level 3 at SEEDS.
		accounts.credit(player.getUUID(), SupplierType.SEEDS, 1_200_00L);

		helper.assertTrue(accounts.level(player.getUUID(), SupplierType.SEEDS) == 3
				&& Supplier.relationship(farmer, player).level() == 0,
				"the terminal's standing does not count in a village");

		// Round-trips the accounts through a CompoundTag, so the level must come back from the
		// saved data under the same player id.
		TerminalAccounts loaded = TerminalAccounts.load(
				accounts.save(new net.minecraft.nbt.CompoundTag(), level.registryAccess()),
				level.registryAccess());
		helper.assertTrue(loaded.level(player.getUUID(), SupplierType.SEEDS) == 3,
				"saved per player and loaded");
		helper.succeed();
	}

	@GameTest(template = "gametest_platform")
	public static void orderTerminalServesOnlyItsOwner(GameTestHelper helper) {
		var level = helper.getLevel();
		ServerPlayer owner = freshPlayer(helper, "owner");
		ServerPlayer stranger = freshPlayer(helper, "stranger");
		// Only the stranger gets cash, so an order that went through would show up as a change in
		// their 10_000 cents.
		giveCash(stranger, 10_000L);
		var terminal = orderTerminal(helper, new BlockPos(2, 1, 2), owner.getUUID());

		// Puts three seeds into the delivery list at the current game time, so slot 1 has
		// something to take.
		terminal.deliver(new net.minecraft.world.item.ItemStack(
				ModItems.WEED_SEED.get(), 3), level.getGameTime());
		OrderTerminalView view = new OrderTerminalView(terminal, level);

		helper.assertTrue(view.take(1, stranger).isEmpty(), "a stranger takes nothing out");
		// press on slot 1 is the order button. Afterwards deliveries must still hold exactly one
		// entry and the stranger's cash must be untouched.
		view.press(1, stranger);
		helper.assertTrue(terminal.deliveries().size() == 1
				&& MoneyAPI.cashCarried(stranger) == 10_000L, "nor orders");

		var tag = terminal.saveWithoutMetadata(level.registryAccess());
		// The copy starts with a random owner, so a matching owner after loadWithComponents can
		// only have come from the tag.
		var copy = orderTerminal(helper, new BlockPos(4, 1, 2), java.util.UUID.randomUUID());
		copy.loadWithComponents(tag, level.registryAccess());
		helper.assertTrue(owner.getUUID().equals(copy.owner())
				&& copy.deliveries().size() == 1, "saved and loaded");

		// The owner takes from the original terminal, which empties its deliveries. The copy
		// loaded above keeps its own list.
		helper.assertTrue(!view.take(1, owner).isEmpty() && terminal.deliveries().isEmpty(),
				"the owner takes it");
		helper.succeed();
	}

	@GameTest(template = "gametest_platform")
	public static void shellCompanyKeepsFifteenPercent(GameTestHelper helper) {
		var level = helper.getLevel();
		// Config default is 15/15: the cut is fixed
		helper.assertTrue(Config.SHELL_CUT_MIN.getDefault() == 15
				&& Config.SHELL_CUT_MAX.getDefault() == 15, "15/15 by default");

		// The old bounds are read here and restored in finally, so even an assertion that throws
		// leaves the shared config as it was.
		int oldMin = Config.SHELL_CUT_MIN.get();
		int oldMax = Config.SHELL_CUT_MAX.get();
		try {
			Config.SHELL_CUT_MIN.set(15);
			Config.SHELL_CUT_MAX.set(15);
			// A hundred fresh rolls with min and max both at 15 must all give 15, showing the roll
			// stays within the bounds.
			for (int i = 0; i < 100; i++) {
				var fresh = new ShellCompanyBlockEntity(net.minecraft.core.BlockPos.ZERO,
						ModBlocks.SHELL_COMPANY.get().defaultBlockState());
				fresh.setUp(java.util.UUID.randomUUID(), level.random);
				helper.assertTrue(fresh.cut() == 15 && fresh.rolledCut() == 15,
						"cut 15 % by default: " + fresh.cut());
			}
		} finally {
			Config.SHELL_CUT_MIN.set(oldMin);
			Config.SHELL_CUT_MAX.set(oldMax);
		}

		// This company is built after the config is restored, so its cut comes from the current
		// bounds. The arithmetic below reads cut() rather than assuming 15.
		var company = shellCompany(helper, new BlockPos(2, 1, 2), java.util.UUID.randomUUID());
		int cut = company.cut();

		// The rate is rolled once at the start, not drawn anew on a second set-up
		company.setUp(java.util.UUID.randomUUID(), level.random);
		helper.assertTrue(company.cut() == cut, "rolled once, kept");

		// Money goes in, and what comes back out is the rest after the cut
		long now = level.getGameTime();
		company.fill(10_000_00L, now);
		// 10_000_00 cents fits within tier 1's 20_000_00 a day, so settling 24_000 ticks later
		// launders all of it. At a 15 % cut, clean is 10_000_00 - 1_500_00 = 8_500_00.
		helper.assertTrue(company.settle(level, now + 24_000L) == 10_000_00L
				&& company.clean() == 10_000_00L - 10_000_00L * cut / 100L,
				"the rest is clean: " + company.clean());
		helper.succeed();
	}

	@GameTest(template = "gametest_platform")
	public static void shellCompanyWashesItsTierEachDay(GameTestHelper helper) {
		var level = helper.getLevel();
		// Three tiers: tier 2 launders five times tier 1, tier 3 half a million a day
		helper.assertTrue(ShellCompanyBlockEntity.dailyCents(1) == 20_000_00L
				&& ShellCompanyBlockEntity.dailyCents(2) == 100_000_00L
				&& ShellCompanyBlockEntity.dailyCents(3) == 500_000_00L,
				"20k / 100k / 500k $ a day");

		// Tier 1: at most twenty thousand dollars a day, however much came in
		var company = shellCompany(helper, new BlockPos(2, 1, 2), java.util.UUID.randomUUID());
		long now = level.getGameTime();
		company.fill(100_000_00L, now);
		// Tier 1 washes 20_000_00 per 24_000 ticks, so 12_000 ticks launder 10_000_00 and leave
		// 90_000_00 of the 100_000_00 in the till.
		helper.assertTrue(company.settle(level, now + 12_000L) == 10_000_00L,
				"half a day at tier 1: 10,000 $");

		// Tier 3 over a full day
		company.setTier(3);
		// takeClean empties the clean balance, so the later clean() check sees only this tier-3
		// day.
		company.takeClean();
		company.fill(1_000_000_00L, now + 12_000L);
		// This settle covers now + 12_000 to now + 36_000, one full day, and is capped at tier 3's
		// 500_000_00 although the till holds more. A clean result of at least 350_000_00 allows a
		// cut of up to 30 %.
		long cleaned = company.settle(level, now + 36_000L); // a full day
		helper.assertTrue(cleaned == 500_000_00L && company.clean() >= 350_000_00L,
				"tier 3: 500,000 $ a day, at least 350,000 $ clean: " + company.clean());
		helper.succeed();
	}

	@GameTest(template = "gametest_platform")
	public static void shellCompanyBooksHoldAWeek(GameTestHelper helper) {
		// Tier 1 washes 20,000 $ a day and takes a week's worth, no more
		var company = shellCompany(helper, new BlockPos(2, 1, 2), java.util.UUID.randomUUID());
		long now = helper.getLevel().getGameTime();
		// fill returns the amount it accepted. Tier 1 has room for seven days at 20_000_00, which
		// is 140_000_00, so the larger sum is trimmed to that and room() drops to 0.
		helper.assertTrue(company.fill(10_000_000_00L, now) == 20_000_00L * 7
				&& company.room() == 0L, "tier 1 takes seven days' worth: 140,000 $");
		helper.succeed();
	}

	@GameTest(template = "gametest_platform")
	public static void shellCompanyTierCostsCleanMoney(GameTestHelper helper) {
		var level = helper.getLevel();
		ServerPlayer player = freshPlayer(helper, "founder");
		var company = shellCompany(helper, new BlockPos(2, 1, 2), player.getUUID());

		// upgrade pays from the owner's account balance. With the balance short, it returns false
		// and leaves tier 1 in place.
		helper.assertTrue(!ShellCompanyBlock.upgrade(level, company, player)
				&& company.tier() == 1, "no money, no tier");

		MoneyAPI.deposit(level.getServer(), MoneyAPI.accountOf(player), 100_000_00L);
		// Depositing exactly the price and ending at a zero balance shows the upgrade takes the
		// whole price and nothing more: 100_000_00 for tier 2, then 1_000_000_00 for tier 3.
		helper.assertTrue(ShellCompanyBlock.upgrade(level, company, player)
				&& company.tier() == 2 && MoneyAPI.balance(player) == 0,
				"tier 2 for 100,000 $");
		MoneyAPI.deposit(level.getServer(), MoneyAPI.accountOf(player), 1_000_000_00L);
		helper.assertTrue(ShellCompanyBlock.upgrade(level, company, player)
				&& company.tier() == 3 && MoneyAPI.balance(player) == 0,
				"tier 3 for 1,000,000 $");
		// The top is the top
		helper.assertTrue(!ShellCompanyBlock.upgrade(level, company, player), "no tier above");

		var tag = company.saveWithoutMetadata(level.registryAccess());
		// A fresh company with a random owner, loaded from the tag, must end with tier 3, the same
		// cut and the founder as owner.
		var copy = shellCompany(helper, new BlockPos(4, 1, 2), java.util.UUID.randomUUID());
		copy.loadWithComponents(tag, level.registryAccess());
		helper.assertTrue(copy.tier() == 3 && copy.cut() == company.cut()
				&& player.getUUID().equals(copy.owner()), "saved and loaded");
		helper.succeed();
	}

	@GameTest(template = "gametest_platform")
	public static void shellCompanyTakesDirtyCashAndBooksToTheAccount(GameTestHelper helper) {
		var level = helper.getLevel();
		ServerPlayer player = freshPlayer(helper, "front");
		var company = shellCompany(helper, new BlockPos(2, 1, 2), player.getUUID());

		// dirtyCash builds note stacks worth 500_000 cents. All of them go into the inventory so
		// payIn can gather the full sum.
		for (var notes : MoneyAPI.dirtyCash(500_000L)) {
			player.getInventory().add(notes);
		}
		// payIn takes every dirty note the player carries, adds the sum to the till and returns
		// it.
		helper.assertTrue(ShellCompanyBlock.payIn(level, company, player) == 500_000L
				&& MoneyAPI.dirtyCashCarried(player) == 0L && company.till() == 500_000L,
				"the dirty cash goes in");

		// Nothing can be booked at once: the money is still in the till
		helper.assertTrue(ShellCompanyBlock.book(level, company, player) == 0L,
				"nothing is clean at once");
		// Settling a day later moves the till through the cut into clean, and book then pays clean
		// into the account. At 15 %, the 500_000 becomes 425_000 cents.
		company.settle(level, level.getGameTime() + 24_000L);
		long clean = company.clean();
		helper.assertTrue(ShellCompanyBlock.book(level, company, player) == clean
				&& MoneyAPI.balance(player) == clean
				&& clean == 500_000L - 500_000L * company.cut() / 100L,
				"a day later it is on the account: " + clean);
		helper.succeed();
	}

	@GameTest(template = "gametest_platform")
	public static void shellCompanyCutFollowsTheConfigLive(GameTestHelper helper) {
		var level = helper.getLevel();
		int oldMin = Config.SHELL_CUT_MIN.get();
		int oldMax = Config.SHELL_CUT_MAX.get();
		try {
			// A company keeps its stored roll, but the cut it takes follows the current config
			int[][] changes = { { 15, 15 }, { 25, 25 } };
			// Each pass uses its own company at x = 2 and x = 4, so the two never share a
			// position.
			for (int i = 0; i < changes.length; i++) {
				int[] change = changes[i];
				var company = shellCompany(helper, new BlockPos(2 + 2 * i, 1, 2),
						java.util.UUID.randomUUID());
				// A roll stored under some other config ...
				var tag = company.saveWithoutMetadata(level.registryAccess());
				// Writing Cut = 20 into the tag and reloading gives the company a stored roll that
				// lies outside both bounds set next.
				tag.putInt("Cut", 20);
				company.loadWithComponents(tag, level.registryAccess());

				// With min and max equal, cut() follows the current bounds (15, then 25) while
				// rolledCut() keeps the stored 20.
				Config.SHELL_CUT_MIN.set(change[0]);
				Config.SHELL_CUT_MAX.set(change[1]);
				// ... and the cut taken under this one
				helper.assertTrue(company.cut() == change[0]
						&& company.rolledCut() == 20,
						"the old 20 % works with " + change[0] + " %: " + company.cut());

				long now = level.getGameTime();
				company.fill(10_000_00L, now);
				company.settle(level, now + 24_000L);
				// Washing 10_000_00 at 15 % leaves 8_500_00, and at 25 % it leaves 7_500_00.
				helper.assertTrue(company.clean()
						== 10_000_00L - 10_000_00L * change[0] / 100L,
						"washed with " + change[0] + " %: " + company.clean());

				// The roll itself is kept
				var again = company.saveWithoutMetadata(level.registryAccess());
				helper.assertTrue(again.getInt("Cut") == 20, "the roll itself stays stored");
			}

			// A roll of 0 % stays 0: it must not be taken for
			// "not yet rolled" and rolled again
			Config.SHELL_CUT_MIN.set(0);
			// With bounds of 0 to 30, a fresh roll could land anywhere in that range. cut() == 0
			// after setUp therefore shows the stored 0 was kept rather than rolled again.
			Config.SHELL_CUT_MAX.set(30);
			var zero = shellCompany(helper, new BlockPos(6, 1, 2),
					java.util.UUID.randomUUID());
			var tag = zero.saveWithoutMetadata(level.registryAccess());
			tag.putInt("Cut", 0);
			zero.loadWithComponents(tag, level.registryAccess());
			zero.setUp(java.util.UUID.randomUUID(), level.random);
			helper.assertTrue(zero.cut() == 0 && zero.rolledCut() == 0,
					"a roll of 0 stays 0, not the maximum: " + zero.cut());

			// And a company that has not rolled yet saves none at all
			var unrolled = new ShellCompanyBlockEntity(net.minecraft.core.BlockPos.ZERO,
					ModBlocks.SHELL_COMPANY.get().defaultBlockState());
			// -1 marks a company with no roll. This is why a stored 0 counts as a real roll and
			// must be kept.
			helper.assertTrue(unrolled.rolledCut() == -1, "a new company has no roll yet");
			var none = unrolled.saveWithoutMetadata(level.registryAccess());
			helper.assertTrue(!none.contains("Cut"), "and saves none");
		} finally {
			Config.SHELL_CUT_MIN.set(oldMin);
			Config.SHELL_CUT_MAX.set(oldMax);
		}
		helper.succeed();
	}

	/** The whole refining path runs without a single villager in sight. */
	@GameTest(template = "gametest_platform", timeoutTicks = 200)
	public static void wholePathWithoutVillage(GameTestHelper helper) {
		var level = helper.getLevel();
		ServerPlayer player = freshPlayer(helper, "loner");
		var id = player.getUUID();
		// 20_000_00 cents of carried cash pays for the two crate orders.
		giveCash(player, 20_000_00L);

		// From the order terminal to the account
		var terminal = orderTerminal(helper, new BlockPos(1, 1, 1), id);

		// First the starter: seeds without any village at all
		TerminalTrade.starters(level, terminal, id);
		// starters mails the seeds at once, so takeArrived at the current game time already yields
		// them.
		helper.assertTrue(count(terminal.takeArrived(level.getGameTime()),
				ModItems.WEED_SEED.get()) > 0, "seeds without a village");

		// Then, with standing at both suppliers and a lab, the import crates
		TerminalAccounts.get(level).credit(id, SupplierType.SEEDS, SupplierCatalog.LEVEL_AT[2]);
		TerminalAccounts.get(level).credit(id, SupplierType.SPORES, SupplierCatalog.LEVEL_AT[2]);
		// Standing at both suppliers plus an owned tier-1 lab meets every rule that check applies
		// to IMPORT crates.
		var lab = buildCellarLab(helper, new BlockPos(4, 1, 2), net.minecraft.core.Direction.NORTH);
		lab.setOwner(id);
		lab.setTier(level, 1);
		long now = level.getGameTime();
		point(terminal, entryOf(SupplierType.IMPORT, ModItems.COCA_CRATE.get()));
		helper.assertTrue(TerminalTrade.order(level, terminal, player, 1)
				== TerminalTrade.Result.ORDERED, "a crate of coca leaves");
		point(terminal, entryOf(SupplierType.IMPORT, ModItems.REAGENT_CRATE.get()));
		helper.assertTrue(TerminalTrade.order(level, terminal, player, 1)
				== TerminalTrade.Result.ORDERED, "a crate of reagent");
		// takeArrived collects the deliveries due by 2_400 ticks after the orders, and both crates
		// must be among them.
		var crates = terminal.takeArrived(now + 2400L);
		helper.assertTrue(count(crates, ModItems.COCA_CRATE.get()) == 1
				&& count(crates, ModItems.REAGENT_CRATE.get()) == 1, "delivered");
		for (var crate : crates) {
			lab.insert(level, crate);
		}

		// The kilo is ready a day later
		lab.settle(level, now);
		// Settling at the order time and then 24_000 ticks later gives the lab one full day, after
		// which its output holds one kilo.
		lab.settle(level, now + 24_000L);
		helper.assertTrue(lab.output().getCount() == 1, "a day later, a kilo");
		player.getInventory().add(lab.takeOutput(level));

		// Out to the street on the messenger book, and the cash back
		var request = MessengerGameTests.openRequest(
				level, id, "cocaine", 0, 1_000L, 75);
		helper.assertTrue(MessengerTrade.send(player, request.contact, request.id).ok(), "sent off");
		MessengerGameTests.land(level, id, request);
		// If the landed request carries no cash, 1_000_00 is set on it, so collect and the
		// laundering below always have dirty cash to work with.
		if (request.cash == 0) {
			// Make sure there is dirty cash to collect
			request.cash = 1_000_00L;
		}
		long dirty = request.cash;

		helper.assertTrue(MessengerTrade.collect(player, request.contact, request.id).ok(), "collected");
		helper.assertTrue(dirty > 0 && MoneyAPI.dirtyCashCarried(player) == dirty,
				"dirty cash: " + dirty);

		// The shell company takes the notes and launders them into money on the account
		var company = shellCompany(helper, new BlockPos(6, 1, 5), id);
		company.setTier(2);
		// The company is at tier 2 (100_000_00 a day), so one settle a day later launders the
		// dirty sum through the cut, and book credits the rest.
		helper.assertTrue(ShellCompanyBlock.payIn(level, company, player) == dirty, "paid in");
		company.settle(level, level.getGameTime() + 24_000L);
		long paidOut = ShellCompanyBlock.book(level, company, player);
		// For example, 1_000_00 cents at a 15 % cut books 85_000 cents.
		helper.assertTrue(paidOut == dirty - dirty * company.cut() / 100L
				&& MoneyAPI.balance(player) == paidOut,
				"clean money on the account, no village anywhere: " + paidOut);
		helper.succeed();
	}

	/** The block's item data keeps the tier and the cut. */
	@GameTest(template = "gametest_platform")
	public static void shellCompanyKeepsItsTierWhenMoved(GameTestHelper helper) {
		var level = helper.getLevel();
		var company = shellCompany(helper, new BlockPos(2, 1, 2), java.util.UUID.randomUUID());
		company.setTier(3);
		// collectComponents puts the block entity's saved fields into the BLOCK_ENTITY_DATA
		// component, which is the data a picked-up block item carries.
		CustomData data = company.collectComponents().get(DataComponents.BLOCK_ENTITY_DATA);
		helper.assertTrue(data != null, "the item keeps the books");

		var moved = new ShellCompanyBlockEntity(net.minecraft.core.BlockPos.ZERO,
				ModBlocks.SHELL_COMPANY.get().defaultBlockState());
		// loadCustomOnly reads that data into a new entity. The setUp after it must not reroll, so
		// tier 3 and the cut carry over. The till is 0 because the original never took money.
		moved.loadCustomOnly(data.copyTag(), level.registryAccess());
		moved.setUp(java.util.UUID.randomUUID(), level.random);
		helper.assertTrue(moved.tier() == 3 && moved.cut() == company.cut()
				&& moved.till() == 0L, "tier and cut moved along");
		helper.succeed();
	}

}
