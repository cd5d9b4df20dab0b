package com.obnerel.streettrade.laundering;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.station.StationBlock;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Unified machine-IO mapping for the shell company: dirty notes go in the till,
 * anything else does not.
 */
public record ShellCompanyView(ShellCompanyBlockEntity company, ServerLevel level) implements MachineView {
	// Info kinds this view can report.
	public static final int INFO_TIER = 6;
	public static final int INFO_TIER_CUT = 7;

	@Override public boolean alive() { return MachineView.alive(company); }
	@Override public String name() { return "shell_company"; }

	// INPUT: dirty cash goes into the till.
	// OUTPUT: shows only clean money, never the till.
	@Override
	public List<Field> fields() {
		// 10000 cents is used only to pick an icon. An empty list gives an empty slot.
		List<ItemStack> ghost = MoneyAPI.dirtyCash(10_000L);
		return List.of(
				new Field(Kind.INPUT, ghost.isEmpty() ? ItemStack.EMPTY : ghost.get(0).copyWithCount(1)),
				new Field(Kind.OUTPUT, ItemStack.EMPTY));
	}

	@Override
	public ItemStack shown(int field, long now) {
		long cents = switch (field) {
			case 0 -> company.till() - company.washable(level, now); // what's actually STUCK,
			case 1 -> clean(now);                                    // not what time has accrued
			default -> 0L;
		};
		if (cents <= 0) {
			return ItemStack.EMPTY;
		}
		List<ItemStack> notes = field == 0 ? MoneyAPI.dirtyCash(cents) : MoneyAPI.cash(cents);
		// Show the highest-value note.
		ItemStack best = ItemStack.EMPTY;
		for (ItemStack n : notes) {
			// Only a strictly higher value replaces the current note, so ties keep the first one.
			if (!best.isEmpty() && MoneyAPI.cashValue(n) <= MoneyAPI.cashValue(best)) {
				continue;
			}
			best = n;
		}
		return best;
	}

	/** Settled + washable now, minus the hidden cut on the washable part. */
	private long clean(long now) {
		long washed = company.washable(level, now);
		// This uses the same rounding as settle, so the preview matches what booking would pay.
		return company.clean() + washed - washed * company.cut() / 100;
	}

	/**
	 * Owner-only insert: dirty notes into the till up to the room left, anything else
	 * is a miss.
	 */
	@Override
	public int insert(ItemStack stack, ServerPlayer player) {
		if (!claim(player) || !MoneyAPI.isDirty(stack)) {
			return 0;
		}
		// This is the value of a single note, used to fit whole notes into the room left.
		long each = MoneyAPI.cashValue(stack.copyWithCount(1));
		if (each <= 0) {
			return 0; // worthless notes are not taken
		}
		long now = level.getGameTime();
		company.settle(level, now);
		// Only whole notes fit. With 25000 of room and 10000-cent notes, 2 are taken.
		int n = (int) Math.min(stack.getCount(), company.room() / each);
		if (n <= 0) {
			ShellCompanyBlock.say(player, "message.streettrade.shell_company.till_full");
			return 0;
		}
		company.fill(n * each, now);
		return n;
	}

	/**
	 * Taking from the output closes the books (owner-only) and pays the clean money to the
	 * player; no items are handed back. Field 1 only — the dirty side has no take.
	 */
	@Override
	public List<ItemStack> take(int field, ServerPlayer player) {
		if (field == 1 && claim(player)) {
			ShellCompanyBlock.book(level, company, player);
		}
		// Money is paid through book, never as items.
		return List.of();
	}

	@Override
	public MachineStatus status(long now) {
		if (clean(now) > 0) {
			// Clean money waiting outranks a running till.
			return MachineStatus.OUTPUT_FULL; // clean money is waiting to be taken
		}
		return company.till() > 0 ? MachineStatus.RUNNING : MachineStatus.WAITING;
	}

	@Override public int progress(long now) { return -1; }

	// Minutes until the till empties at the daily rate, using the station's tick-to-minute
	// conversion.
	@Override
	public int minutes(long now) {
		long left = company.till() - company.washable(level, now); // only what's stuck counts toward emptying
		long daily = company.dailyCents();
		if (left <= 0 || daily <= 0) {
			return 0;
		}
		// For example, 30000 stuck, a 50000 daily rate and 24000 ticks per day give 14400 ticks,
		// rounded up.
		long ticks = (long) Math.ceil((double) left * CalendarBridge.dayTicks() / daily);
		return (int) Math.min(30_000L, StationBlock.minutes(ticks));
	}

	/** Packs tier, cut and the daily rate in thousands of dollars into one number. */
	@Override
	public int info() {
		// For example, tier 2, cut 15 and 5000000 cents per day pack to 200000000 + 1500000 + 50 =
		// 201500050. The cut stays separate from the tier only while it is below 1000.
		return company.tier() * 100_000_000
				+ company.cut() * 100_000
				+ (int) Math.min(99_999L, company.dailyCents() / 100_000L);
	}

	@Override public int infoKind() { return INFO_TIER_CUT; }

	// Buttons: 0 = book close + pay in + report, 1 = run the upgrade.
	@Override public int buttons() { return 2; }

	@Override
	public void press(int button, ServerPlayer player) {
		if (!claim(player)) {
			return;
		}
		// Button 0 books first and then pays in, so the room is measured after settling.
		if (button == 0) {
			ShellCompanyBlock.book(level, company, player);
			ShellCompanyBlock.payIn(level, company, player);
			ShellCompanyBlock.report(company, player);
		} else if (button == 1) {
			ShellCompanyBlock.upgrade(level, company, player);
		}
	}

	private boolean claim(ServerPlayer player) {
		return ShellCompanyBlock.claim(level, company, player);
	}

}
