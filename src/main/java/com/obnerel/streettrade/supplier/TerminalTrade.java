/*
 * Flattens every supplier catalog into one fixed list of offers that an order terminal steps
 * through, then decides whether a player may buy the selected offer and settles the sale. Access
 * is decided by check (supplier open, trust level, lab tier). purchase then draws on either a
 * per-period shelf or the daily limit held in TerminalAccounts, charges through a pay callback,
 * records the spending and hands item stacks, split at the item's stack size, to a deliver
 * callback. Shelf periods are cut from overworld day time in restockTicks-long slices. The
 * describe methods build the screen text from the same checks.
 */
package com.obnerel.streettrade.supplier;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.cellar.CellarLabs;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.terminal.OrderTerminalBlockEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.LongPredicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** The order terminal's side of supplier trade: the offer index, access,
 *  pricing, stock and daily limits. */
public final class TerminalTrade {

    /** A flattened offer: which supplier it belongs to, its position in that
     *  supplier's own catalog (the index {@link TerminalAccounts} counts
     *  against), and the offer itself. */
    public record Entry(SupplierType type, int index, SupplierCatalog.Offer offer) {
    }

    /**
     * ORDERED comes only from a successful purchase; NONE means the access checks passed but
     * nothing was bought, or no units were asked for; FULL comes only from order.
     */
    public enum Result { ORDERED, CLOSED, LOCKED, LAB, LIMIT, NO_CASH, FULL, NONE, DAY_LIMIT }

    /** Every offer there is, distinct by identity, in supplier then catalog
     *  order. The entry index is the offer's position in its own supplier's
     *  catalog, never its place in this list. */
    private static final List<Entry> ENTRIES = build();

    private TerminalTrade() {
    }

    /**
     * An IdentityHashMap keeps an Offer object that appears in several catalogs only once, under
     * the first supplier in enum order and with its index in that catalog; equal but distinct
     * Offer objects are all kept.
     */
    private static List<Entry> build() {
        List<Entry> out = new ArrayList<>();
        Map<SupplierCatalog.Offer, Boolean> seen = new IdentityHashMap<>();
        for (SupplierType type : SupplierType.values()) {
            List<SupplierCatalog.Offer> offers = SupplierCatalog.offers(type);
            for (int i = 0; i < offers.size(); i++) {
                // put returns null only the first time this exact object is seen.
                if (seen.put(offers.get(i), Boolean.TRUE) == null) {
                    out.add(new Entry(type, i, offers.get(i)));
                }
            }
        }
        return List.copyOf(out);
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    /** Flat index of a supplier offer, or 0 when it is unknown. */
    public static int indexOf(String supplier, int offer) {
        for (int i = 0; i < ENTRIES.size(); i++) {
            Entry e = ENTRIES.get(i);
            if (e.type().key().equals(supplier) && e.index() == offer) {
                return i;
            }
        }
        return 0;
    }

    /** The entry a terminal currently offers. */
    public static Entry selected(OrderTerminalBlockEntity terminal) {
        // Never misses a lookup, because indexOf falls back to 0 for an unknown selection.
        return ENTRIES.get(indexOf(terminal.supplier(), terminal.offer()));
    }

    /** Moves the selection by the given number of entries, wrapping at the
     *  ends, and remembers it. */
    public static Entry step(OrderTerminalBlockEntity terminal, int by) {
        int n = ENTRIES.size();
        // floorMod keeps negative steps in range: with 10 entries, stepping -1 from index 0 gives
        // 9. The terminal stores the supplier key and catalog index, not this flat position.
        int i = Math.floorMod(indexOf(terminal.supplier(), terminal.offer()) + by, n);
        Entry e = ENTRIES.get(i);
        terminal.select(e.type().key(), e.index());
        return e;
    }

    /** The first supplier is always open; every later one opens once the
     *  player has reached level 2 with the supplier before it. */
    public static boolean open(TerminalAccounts accounts, UUID player, SupplierType type) {
        // Only the supplier directly before this one in enum order counts, so unlocking is a
        // chain: the third supplier needs level 2 with the second.
        int i = type.ordinal();
        return i == 0 || accounts.level(player, SupplierType.values()[i - 1]) >= SupplierCatalog.CONTACT_LEVEL;
    }

    /** What a single unit costs at the given level: the catalog's price at
     *  that level plus the terminal surcharge. */
    public static long price(Entry entry, int level) {
        long base = entry.offer().priceAt(level);
        // The surcharge is a whole percent, clamped at 0 and truncated by integer division: base
        // 250 with 15 gives 250 + 3750 / 100 = 287.
        return base + base * Math.max(0, Config.TERMINAL_SURCHARGE.get()) / 100L;
    }

    /** How many units of this offer the player may still order today. */
    public static int remaining(TerminalAccounts accounts, UUID player, Entry entry, long day) {
        return accounts.of(player, entry.type()).remainingToday(
                SupplierCatalog.offers(entry.type()), entry.index(), day);
    }

    /** One restock period, in ticks. */
    public static long restockTicks() {
        // Clamped to at least 1 so the floorDiv and floorMod on the period never divide by zero.
        return Math.max(1L, Config.TERMINAL_RESTOCK_TICKS.get());
    }

    /** Whether limited stock is switched off in the config. */
    public static boolean unlimited() {
        return !Config.TERMINAL_LIMITED_STOCK.get();
    }

    /** An offer's full shelf at the player's trust level: a share of their
     *  daily limit, rounded up. Offers without a daily limit have no shelf. */
    public static int stockMax(Entry entry, int level) {
        // An offer with no daily limit gets an empty shelf even when stock is unlimited, because
        // this test runs before the unlimited one.
        int daily = entry.offer().dailyAt(level);
        if (daily <= 0) {
            return 0;
        }
        if (unlimited()) {
            // Integer.MAX_VALUE marks unlimited stock; stockLeftAt and describe test for exactly
            // this value.
            return Integer.MAX_VALUE;
        }
        long pct = Math.max(1, Config.TERMINAL_STOCK_PERCENT.get());
        // A ceiling of daily * pct / 100, at least 1: daily 12 at 30 percent gives (360 + 99) /
        // 100 = 4. The product is computed as a long, so it cannot overflow.
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, (daily * pct + 99L) / 100L));
    }

    /** The stock bucket for the current restock period, by overworld time. */
    private static TerminalAccounts.Stock stock(ServerLevel level, TerminalAccounts accounts, UUID player) {
        ServerLevel world = level.getServer().overworld();
        // Always reads the overworld clock, so shelves in every dimension share the same periods.
        return stock(accounts, player, world.getDayTime(), world.getGameTime());
    }

    /** The stock bucket at a given world time: day-time periods, with the
     *  game time at which the current period started. */
    private static TerminalAccounts.Stock stock(
            TerminalAccounts accounts, UUID player, long dayTime, long now) {
        long period = restockTicks();
        // The bucket is the period number, and the period's start is now minus how far day time is
        // into it: period 6000, day time 14500 and now 100000 give bucket 2, started at 97500.
        return accounts.stock(player, Math.floorDiv(dayTime, period),
                now - Math.floorMod(dayTime, period), now, period);
    }

    /** Units left of one offer on this player's shelf, right now. */
    public static int stockLeft(ServerLevel level, UUID player, Entry entry) {
        ServerLevel world = level.getServer().overworld();
        return stockLeftAt(level, player, entry, world.getDayTime(), world.getGameTime());
    }

    /** Units left of one offer on this player's shelf at a given world time. */
    public static int stockLeftAt(ServerLevel level, UUID player, Entry entry, long dayTime, long now) {
        TerminalAccounts accounts = TerminalAccounts.get(level);
        int max = stockMax(entry, accounts.level(player, entry.type()));
        // The unlimited marker is returned as is, so no use is subtracted from it.
        if (max == Integer.MAX_VALUE) {
            return max;
        }
        // Never negative, even when the recorded use exceeds the current max.
        return Math.max(0, max - stock(accounts, player, dayTime, now).used(entry.type(), entry.index()));
    }

    /** Game ticks until this player's shelf fills again, never less than 1. */
    public static long ticksToRestock(ServerLevel level, UUID player) {
        ServerLevel world = level.getServer().overworld();
        return ticksToRestockAt(level, player, world.getDayTime(), world.getGameTime());
    }

    /** Ticks to restock at a given world time. */
    public static long ticksToRestockAt(ServerLevel level, UUID player, long dayTime, long now) {
        TerminalAccounts accounts = TerminalAccounts.get(level);
        long period = restockTicks();
        long start = now - Math.floorMod(dayTime, period);
        // The period start is derived as in stock, and the result is kept at 1 or more even when
        // the fill time has already passed.
        return Math.max(1, stock(accounts, player, dayTime, now).nextFill(start, period) - now);
    }

    /** Game ticks as whole minutes and seconds, rounded up so the display
     *  never shows 0:00 before the shelf actually fills. */
    public static String clock(long ticks) {
        // Twenty ticks to the second, rounded up: 1210 ticks gives 61 seconds, shown as 1:01;
        // negative input shows 0:00.
        long seconds = (Math.max(0, ticks) + 19) / 20;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** Everything that decides access, without touching the wallet. */
    public static Result check(ServerLevel level, UUID player, Entry entry) {
        // The order of the tests decides which reason is reported: a closed supplier wins over a
        // low level, which wins over a missing lab. Nothing here touches money or stock.
        TerminalAccounts accounts = TerminalAccounts.get(level);
        if (!open(accounts, player, entry.type())) {
            return Result.CLOSED;
        }
        if (accounts.level(player, entry.type()) < entry.offer().minLevel()) {
            return Result.LOCKED;
        }
        // A lab tier of 0 means the offer needs no lab; otherwise the player's best lab must reach
        // the tier.
        if (entry.offer().labTier() > 0
                && CellarLabs.get(level).best(player) < entry.offer().labTier()) {
            return Result.LAB;
        }
        return Result.NONE;
    }

    /** Places an order at the terminal: pays, queues the deliveries, records
     *  it and tells the player. */
    public static Result order(ServerLevel level, OrderTerminalBlockEntity terminal,
                               Player player, int units) {
        Entry entry = selected(terminal);
        // With no delivery room left the order is refused before any payment;
        // an access failure is still reported ahead of FULL.
        int room = Config.TERMINAL_MAX_DELIVERIES.get() - terminal.deliveries().size();
        ItemStack one = entry.offer().stack();
        long fit = room <= 0 ? 0L : (long) room * one.getMaxStackSize()
                / Math.max(1, one.getCount());
        // Only a positive request is refused here; zero or negative units go on to purchase, which
        // returns the access result or NONE.
        if (units > 0 && fit <= 0) {
            Result why = check(level, player.getUUID(), entry);
            return why != Result.NONE ? why : Result.FULL;
        }
        // Caps the request at what the delivery slots can hold, so an order may be filled in part.
        units = (int) Math.min(units, fit);
        // One-element arrays let the callbacks report the charged cost and the units bought back
        // to this method.
        long[] paid = {0};
        int[] got = {0};
        Result result = purchase(level, player.getUUID(), entry, units, true,
                cost -> {
                    // Set before payment is tried, but read only after ORDERED, so a failed
                    // payment never shows a cost.
                    paid[0] = cost;
                    return MoneyAPI.payCash(player, cost);
                },
                (stack, due) -> terminal.deliver(stack, due), got);
        if (result == Result.ORDERED) {
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.terminal.ordered",
                    entry.offer().stack().getHoverName(),
                    got[0] * entry.offer().count(), MoneyAPI.format(paid[0]),
                    Math.max(0, Config.TERMINAL_DELIVERY_TICKS.get()) / 1200), false);
        }
        return result;
    }

    /** The whole deal for callers that pay and deliver without a terminal:
     *  access checks and settlement against the daily limit rather than the
     *  terminal's shelf. {@code got} (length 1) receives the units actually
     *  bought. */
    public static Result buy(ServerLevel level, UUID player, Entry entry, int units,
                             LongPredicate pay, BiConsumer<ItemStack, Long> deliver, int @Nullable [] got) {
        // Always settles against the daily limit; the terminal's shelf is left alone.
        return purchase(level, player, entry, units, false, pay, deliver, got);
    }

    /** Access checks, payment, bookkeeping and delivery. {@code takeStock}
     *  draws on the per-period shelf; otherwise the daily limit is used. */
    private static Result purchase(ServerLevel level, UUID player, Entry entry, int units, boolean takeStock,
                               LongPredicate pay, BiConsumer<ItemStack, Long> deliver, int @Nullable [] got) {
        // Access is checked before the unit count, so a zero-unit request still reports CLOSED,
        // LOCKED or LAB.
        Result why = check(level, player, entry);
        if (why != Result.NONE) {
            return why;
        }
        if (units <= 0) {
            return Result.NONE;
        }
        TerminalAccounts accounts = TerminalAccounts.get(level);
        long now = level.getGameTime();
        long day = CalendarBridge.dayIndex(level, now);
        // The shelf reads overworld time, while the daily limit uses the calendar day of this
        // level's game time.
        int left = takeStock ? stockLeft(level, player, entry) : remaining(accounts, player, entry, day);
        // At most 64 units per call, and never more than the shelf or daily limit allows.
        int allowed = Math.min(Math.min(units, 64), left);
        if (allowed <= 0) {
            return Result.LIMIT;
        }
        Relationship r = accounts.of(player, entry.type());
        // Priced at the relationship's level before this purchase is recorded.
        long cost = price(entry, r.level()) * allowed;
        // pay is called once with the full cost; when it refuses, nothing is recorded or
        // delivered.
        if (!pay.test(cost)) {
            return Result.NO_CASH;
        }
        // Spending, stock and daily counts are updated only after payment has gone through.
        r.spent += cost;
        if (takeStock) {
            // Unlimited stock is never deducted.
            if (!unlimited()) {
                // Takes from the bucket for the current overworld period, the same one stockLeft
                // read above.
                stock(level, accounts, player).take(entry.type(), entry.index(), allowed);
            }
        } else {
            r.bought(SupplierCatalog.offers(entry.type()), entry.index(), allowed, day);
        }
        accounts.changed();
        // Every stack of the order shares one due time; a negative configured delay means
        // immediate delivery.
        long due = now + Math.max(0, Config.TERMINAL_DELIVERY_TICKS.get());
        for (ItemStack stack : stacks(entry.offer(), allowed)) {
            deliver.accept(stack, due);
        }
        // got is optional; when present, it receives the units actually bought, which may be fewer
        // than asked.
        if (got != null && got.length > 0) {
            got[0] = allowed;
        }
        return Result.ORDERED;
    }

    /** Items for an order, split at the item's stack size. */
    public static List<ItemStack> stacks(SupplierCatalog.Offer offer, int units) {
        List<ItemStack> out = new ArrayList<>();
        ItemStack one = offer.stack();
        // Counted as a long so large orders cannot overflow: 64 units of 16 items are 1024 items,
        // which gives 16 stacks of 64.
        long total = (long) one.getCount() * units;
        int max = one.getMaxStackSize();
        while (total > 0) {
            int n = (int) Math.min(max, total);
            out.add(one.copyWithCount(n));
            total -= n;
        }
        return out;
    }

    /** Delivers the starter gear of every open supplier the player has not
     *  had it from yet into the terminal, and returns those suppliers. */
    public static List<SupplierType> starters(ServerLevel level,
                                              OrderTerminalBlockEntity terminal, UUID player) {
        TerminalAccounts accounts = TerminalAccounts.get(level);
        List<SupplierType> given = new ArrayList<>();
        long now = level.getGameTime();
        for (SupplierType type : SupplierType.values()) {
            if (open(accounts, player, type)) {
                Relationship r = accounts.of(player, type);
                // The flag is set before the claim, so a supplier whose gift was already claimed
                // elsewhere is still marked given and never retried.
                if (!r.starterGiven) {
                    r.starterGiven = true;
                    // StarterGifts keeps a per-level claim record of its own; if the claim fails,
                    // nothing is delivered and the supplier is left out of the returned list.
                    if (!StarterGifts.get(level).claim(player, type)) {
                        // Already claimed: mark it given without delivering again.
                        accounts.changed();
                        continue;
                    }
                    for (ItemStack gift : type.starter()) {
                        // Starter gear is due now, with none of the order delivery delay.
                        terminal.deliver(gift, now);
                    }
                    given.add(type);
                }
            }
        }
        // The claimed-elsewhere branch flags the accounts itself, so this call covers only
        // suppliers that were actually given gear.
        if (!given.isEmpty()) {
            accounts.changed();
        }
        return given;
    }

    /** The selected offer as the screen shows it. */
    public static Component describe(ServerLevel level, UUID player, Entry entry) {
        Result why = check(level, player, entry);
        if (why != Result.NONE) {
            // A blocked offer is described by describeDaily, which renders the access failure.
            return describeDaily(level, player, entry);
        }
        TerminalAccounts accounts = TerminalAccounts.get(level);
        Component who = Component.translatable(
                "gui.streettrade.supplier.type." + entry.type().key());
        Component what = entry.offer().stack().getHoverName();
        int lvl = accounts.level(player, entry.type());
        int left = stockLeft(level, player, entry);
        // Offers with no daily limit have a shelf max of 0, so they show as empty with a restock
        // countdown even when stock is unlimited.
        if (left <= 0) {
            return Component.translatable("message.streettrade.terminal.stock_empty",
                    what, entry.offer().count(), who,
                    clock(ticksToRestock(level, player)));
        }
        // The unlimited marker from stockLeft selects the message without shelf counts.
        if (left == Integer.MAX_VALUE) {
            return Component.translatable("message.streettrade.terminal.unlimited",
                    what, entry.offer().count(), who, MoneyAPI.format(price(entry, lvl)),
                    Component.translatable("gui.streettrade.supplier.level." + lvl));
        }
        return Component.translatable("message.streettrade.terminal.stock",
                what, entry.offer().count(), who, MoneyAPI.format(price(entry, lvl)),
                left, stockMax(entry, lvl),
                Component.translatable("gui.streettrade.supplier.level." + lvl));
    }

    /** The offer's access failure, or its daily-limit terms when it is open. */
    public static Component describeDaily(ServerLevel level, UUID player, Entry entry) {
        TerminalAccounts accounts = TerminalAccounts.get(level);
        Component who = Component.translatable(
                "gui.streettrade.supplier.type." + entry.type().key());
        Component what = entry.offer().stack().getHoverName();
        Result why = check(level, player, entry);
        // Access failures get their own messages; NONE falls to default and shows the daily-limit
        // terms.
        return switch (why) {
            // Names the previous supplier and level 2, matching the rule in open.
            case CLOSED -> Component.translatable("message.streettrade.terminal.closed",
                    what, who, Component.translatable(
                        "gui.streettrade.supplier.type." + previous(entry.type()).key()),
                    Component.translatable("gui.streettrade.supplier.level.2"));
            case LOCKED -> Component.translatable("message.streettrade.terminal.locked",
                    what, who,
                    Component.translatable("gui.streettrade.supplier.level." + entry.offer().minLevel()));
            case LAB -> Component.translatable("message.streettrade.terminal.lab",
                    what, Component.translatable("gui.streettrade.supplier.lab_locked",
                        entry.offer().labTier()));
            default -> {
                int lvl = accounts.level(player, entry.type());
                long day = CalendarBridge.dayIndex(level, level.getGameTime());
                yield Component.translatable("message.streettrade.terminal.offer",
                        what, entry.offer().count(), who,
                        MoneyAPI.format(price(entry, lvl)),
                        remaining(accounts, player, entry, day),
                        Component.translatable("gui.streettrade.supplier.level." + lvl));
            }
        };
    }

    /**
     * Clamped at 0 so the first supplier maps to itself instead of indexing out of range.
     */
    private static SupplierType previous(SupplierType type) {
        return SupplierType.values()[Math.max(0, type.ordinal() - 1)];
    }

    /** The lang key for a non-ordered result that has a message of its own,
     *  or null otherwise. */
    public static @Nullable String failure(Result result) {
        // Only NO_CASH and FULL have lang keys here; callers get null for every other result.
        return switch (result) {
            case NO_CASH -> "message.streettrade.terminal.no_cash";
            case FULL -> "message.streettrade.terminal.full";
            default -> null;
        };
    }
}
