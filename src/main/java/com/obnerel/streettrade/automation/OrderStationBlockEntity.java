/*
 * Each automation round first hands over deliveries that have come due and then places at most one
 * new order. plan decides the next order by checking, in a fixed order, the budget, redstone,
 * stock need, the station's day count, the owner's shared budget, queue size, the supplier check,
 * unit count and funds. order runs plan again before paying, so every check holds at the moment of
 * payment. Paid items wait in the deliveries list with a due tick until they fit into the core's
 * output. The day count is kept lazily: day and bought count only while day matches the current
 * calendar day, and refused plans back off through retryAt, which select clears.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.supplier.TerminalAccounts;
import com.obnerel.streettrade.supplier.TerminalTrade;
import com.obnerel.streettrade.trade.DailyLimits;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Orders a chosen supplier offer with the owner's money and keeps its output
 * stocked up to one stack. Paid orders arrive as deliveries once they are due.
 * Orders are limited by the station's daily budget, the owner's shared daily
 * budget for stations and the supplier's own checks.
 */
public class OrderStationBlockEntity extends BlockEntity implements AutoMachine {

    /** Daily item budgets offered on the face. Zero stops ordering. */
    public static final int[] DAILY = {0, 8, 16, 32, 64, 128, 256, 576};

    private final AutoCore core = new AutoCore(Config.ORDER_STATION, 8);
    private String supplier = "seeds";
    private int offer;
    /**
     * Index into DAILY, not an item count; every reader clamps it to the table's range before use.
     */
    private int daily;

    /** Items this station bought today, and the day they were bought. */
    private long day = -1;
    /**
     * Only meaningful while day equals today's calendar index; boughtToday reads it as zero
     * otherwise.
     */
    private int bought;

    /**
     * Outcome of the latest order attempt; runningStatus maps it to a status, and it is saved by
     * ordinal.
     */
    private TerminalTrade.Result last = TerminalTrade.Result.NONE;

    /**
     * Paid orders still in flight; stock counts them as already present, so paid items are not
     * ordered a second time.
     */
    private final List<Delivery> deliveries = new ArrayList<>();

    private record Delivery(ItemStack stack, long due) {
    }

    /** What the station would do next, and why not. */
    public record Plan(TerminalTrade.Result result, MachineStatus status, int units) {
    }

    public OrderStationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ORDER_STATION.get(), pos, state);
    }

    @Override
    public AutoCore core() {
        return core;
    }

    @Override
    public String machineName() {
        return "order_station";
    }

    public TerminalTrade.Entry entry() {
        return TerminalTrade.entries().get(TerminalTrade.indexOf(supplier, offer));
    }

    /**
     * floorMod wraps the index both ways, so -1 picks the last entry and size picks the first.
     * Clearing last and retryAt lets the new offer be planned on the next readiness check instead
     * of waiting out a backoff from the old one.
     */
    public void select(int index) {
        List<TerminalTrade.Entry> all = TerminalTrade.entries();
        TerminalTrade.Entry e = all.get(Math.floorMod(index, all.size()));
        this.supplier = e.type().key();
        this.offer = e.index();
        this.last = TerminalTrade.Result.NONE;
        this.retryAt = 0;
        setChanged();
    }

    public int daily() {
        return DAILY[Math.max(0, Math.min(DAILY.length - 1, daily))];
    }

    /**
     * Keeps the largest budget not above items: 100 gives index 4 (64 items), 7 gives index 0, and
     * negative input leaves 0.
     */
    public void setDaily(int items) {
        daily = 0;
        for (int i = 0; i < DAILY.length; i++) if (DAILY[i] <= items) daily = i;
        setChanged();
    }

    public int boughtToday(ServerLevel level) {
        // A stored day from an earlier calendar day reads as zero bought, so the count resets
        // without any timer.
        return day == CalendarBridge.dayIndex(level, level.getGameTime()) ? bought : 0;
    }

    public void newDay() {
        day = -1;
        bought = 0;
        setChanged();
    }

    /** Units this player may still auto-buy from stations today; -1 is unlimited. */
    public static long playerLeft(ServerLevel level, UUID owner) {
        int max = Config.ORDER_STATION_PLAYER_DAILY.get();
        // A configured maximum of zero or less means no shared cap, reported as -1; otherwise
        // today's used station units are subtracted and the result floored at 0.
        if (max <= 0) return -1L;
        long day = CalendarBridge.dayIndex(level, level.getGameTime());
        return Math.max(0L, max - DailyLimits.get(level).stationUnitsOn(owner, day));
    }

    @Override
    public int extra() {
        UUID owner = core.owner();
        if (level instanceof ServerLevel server && owner != null) {
            // Narrows the long count to int; the result is -1 off the server, without an owner,
            // and when no shared cap is configured.
            return (int) Math.min(Integer.MAX_VALUE, playerLeft(server, owner));
        }
        return -1;
    }

    public TerminalTrade.Result last() {
        return last;
    }

    public int underway() {
        return deliveries.size();
    }

    @Override
    public int mode() {
        // Packs the entry index above four low bits that hold the daily index: entry 3 with daily
        // index 2 gives 50, which dailyOf reads back as 16 items and offerName as entry 3.
        return TerminalTrade.indexOf(supplier, offer) * 16
                + Math.max(0, Math.min(15, daily));
    }

    /** The daily budget encoded inside a mode. */
    public static int dailyOf(int mode) {
        return DAILY[Math.max(0, Math.min(DAILY.length - 1, mode % 16))];
    }

    /** The offer an encoded mode stocks. */
    public static Component offerName(int mode) {
        List<TerminalTrade.Entry> all = TerminalTrade.entries();
        TerminalTrade.Entry e = all.get(Math.max(0, Math.min(all.size() - 1, mode / 16)));
        return Component.translatable("screen.streettrade.order_station.offer",
                e.offer().stack().getHoverName(), e.offer().count());
    }

    @Override
    public int buttons() {
        return 2;
    }

    @Override
    public void press(ServerLevel level, int button, ServerPlayer player) {
        // Shift steps backward through offers or budgets, otherwise forward.
        int by = player.isShiftKeyDown() ? -1 : 1;
        if (button == 0) {
            select(TerminalTrade.indexOf(supplier, offer) + by);
            player.displayClientMessage(TerminalTrade.describeDaily(level, player.getUUID(), entry()), false);
        } else if (button == 1) {
            // Wraps around DAILY, so stepping up from 576 lands on 0 and stops ordering.
            daily = Math.floorMod(daily + by, DAILY.length);
        }
        setChanged();
    }

    @Nullable
    private AccountId account(ServerLevel level) {
        UUID owner = core.owner();
        if (owner == null) return null;
        ServerPlayer online
                = level.getServer().getPlayerList().getPlayer(owner);
        // An online owner pays through MoneyAPI.accountOf, an offline one through the account
        // built from the UUID alone.
        return online != null ? MoneyAPI.accountOf(online) : AccountId.ofPlayer(owner);
    }

    @Override
    public List<ItemStack> inputGhosts() {
        // Nothing to feed it; orders arrive as deliveries instead.
        return List.of();
    }

    @Override
    public ItemStack shownInput(int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public int accept(ServerLevel level, int slot, ItemStack stack, boolean simulate) {
        return 0;
    }

    /** A redstone signal pauses ordering. */
    public boolean paused() {
        return level != null && level.hasNeighborSignal(worldPosition);
    }

    private boolean anyDue(long now) {
        // With no free output stack nothing can be handed over, so due deliveries do not make the
        // machine ready.
        if (core.freeStacks() <= 0) return false;
        for (Delivery d : deliveries) if (d.due() <= now) return true;
        return false;
    }

    @Override
    public boolean ready(ServerLevel level) {
        long now = level.getGameTime();
        if (core.owner() == null) return false;
        // Due deliveries bypass the refusal backoff, so they are still handed over while ordering
        // waits.
        if (anyDue(now)) return true;
        // After a refused order, wait RETRY_TICKS before planning again.
        if (now < retryAt) return false;
        Plan plan = plan(level);
        if (plan.units() <= 0
                && (plan.status() == MachineStatus.NO_FUNDS || plan.status() == MachineStatus.BLOCKED)) {
            // Only money and supplier refusals back off; day limits, a full queue or a paused
            // station are checked again on every call.
            retryAt = now + RETRY_TICKS;
        }
        return plan.units() > 0;
    }

    /** Ticks to wait after an order was refused for money or a block. */
    private static final int RETRY_TICKS = 100;
    /**
     * Not saved with the block, so it starts at 0 after loading.
     */
    private long retryAt;

    @Override
    public void round(ServerLevel level) {
        // Delivering first can shorten the queue, which may let plan pass its
        // TERMINAL_MAX_DELIVERIES check in this same round.
        deliver(level.getGameTime());
        order(level);
        setChanged();
    }

    /** Hand over everything that has arrived, and keep what did not fit. */
    public void deliver(long now) {
        // The index only advances when an entry stays, because removal shifts the next entry into
        // position i.
        for (int i = 0; i < deliveries.size();) {
            Delivery d = deliveries.get(i);
            if (d.due() > now) {
                i++;
                continue;
            }
            ItemStack rest = core.push(d.stack());
            if (rest.isEmpty()) {
                deliveries.remove(i);
            } else {
                // A partial push keeps the remainder under its original due tick, so it is offered
                // again next round.
                deliveries.set(i, new Delivery(rest, d.due()));
                i++;
            }
        }
        setChanged();
    }

    private int stock(ItemStack one) {
        // Sums matching items in output, held stacks and deliveries; plan subtracts this from one
        // max stack, so 40 present of a 64-stack item leaves a need of 24.
        int have = 0;
        for (ItemStack s : core.output()) {
            if (ItemStack.isSameItemSameComponents(s, one)) have += s.getCount();
        }
        for (ItemStack s : core.held()) {
            if (ItemStack.isSameItemSameComponents(s, one)) have += s.getCount();
        }
        for (Delivery d : deliveries) {
            if (ItemStack.isSameItemSameComponents(d.stack(), one)) have += d.stack().getCount();
        }
        return have;
    }

    /** What the station would do now, and if it orders, how many units. */
    public Plan plan(ServerLevel level) {
        UUID owner = core.owner();
        int max = daily();
        if (max <= 0 || owner == null) {
            return new Plan(TerminalTrade.Result.NONE, MachineStatus.WAITING, 0);
        }
        // Redstone pauses it. Units already bought keep arriving on schedule.
        if (paused()) {
            return new Plan(TerminalTrade.Result.NONE, MachineStatus.PAUSED, 0);
        }
        TerminalTrade.Entry entry = entry();
        ItemStack one = entry.offer().stack();
        int need = one.getMaxStackSize() - stock(one);
        if (need <= 0) return new Plan(TerminalTrade.Result.NONE, MachineStatus.WAITING, 0);
        int left = max - boughtToday(level);
        // A unit is the offer stack's count, at least 1; today's amount and the shared budget
        // must each cover one whole unit or the plan stops here.
        int per = Math.max(1, one.getCount());
        if (left < per) return new Plan(TerminalTrade.Result.LIMIT, MachineStatus.DAY_LIMIT, 0);
        // The owner's shared station budget must cover at least one unit.
        long shared = playerLeft(level, owner);
        if (shared >= 0 && shared < per) {
            return new Plan(TerminalTrade.Result.DAY_LIMIT, MachineStatus.DAY_LIMIT, 0);
        }
        if (deliveries.size() >= Config.TERMINAL_MAX_DELIVERIES.get()) {
            return new Plan(TerminalTrade.Result.FULL, MachineStatus.WAITING, 0);
        }
        TerminalTrade.Result why = TerminalTrade.check(level, owner, entry);
        if (why != TerminalTrade.Result.NONE) {
            return new Plan(why, MachineStatus.BLOCKED, 0);
        }
        // Units for one order: enough for the need within today's budget,
        // at most 64 and no more than the supplier still sells today.
        TerminalAccounts accounts = TerminalAccounts.get(level);
        int remaining = TerminalTrade.remaining(accounts, owner, entry, CalendarBridge.dayIndex(level, level.getGameTime()));
        // Need becomes units rounding up, the station's remaining day budget rounding down: with
        // per 4, need 24 and left 6, need gives 6 units and the budget 1, so 1 unit, which is then
        // capped at 64 and at what the supplier still sells today.
        int units = Math.min(Math.min(Math.min((need + per - 1) / per, left / per), 64), remaining);
        if (shared >= 0) {
            // A shared budget of 5 items with per 4 allows 1 unit; an unlimited budget (-1) skips
            // this cap.
            units = (int) Math.min(units, shared / per);
        }
        if (units <= 0) {
            return new Plan(TerminalTrade.Result.LIMIT, MachineStatus.BLOCKED, 0);
        }
        AccountId pays = account(level);
        // Priced at the owner's level for this supplier type. The balance is only compared here;
        // the withdrawal happens inside order.
        long cost = TerminalTrade.price(entry, accounts.level(owner, entry.type())) * units;
        if (pays == null || MoneyAPI.balance(level.getServer(), pays) < cost) {
            return new Plan(TerminalTrade.Result.NO_CASH, MachineStatus.NO_FUNDS, 0);
        }
        return new Plan(TerminalTrade.Result.ORDERED, MachineStatus.RUNNING, units);
    }

    /** Place the order: pay now, deliver later. */
    public TerminalTrade.Result order(ServerLevel level) {
        // Planning again here keeps every check current at payment time, whatever ready saw
        // earlier.
        Plan plan = plan(level);
        UUID owner = core.owner();
        if (plan.units() <= 0 || owner == null) {
            last = plan.result();
            return last;
        }
        TerminalTrade.Entry entry = entry();
        AccountId pays = account(level);
        // One-element array so the buy call can report how many units it actually sold.
        int[] got = new int[1];
        // The withdrawal callback fails when no paying account is found, and each delivered stack
        // is copied before it is queued.
        last = TerminalTrade.buy(level, owner, entry, plan.units(),
                cost -> pays != null && MoneyAPI.withdraw(level.getServer(), pays, cost).success(),
                (stack, due) -> deliveries.add(new Delivery(stack.copy(), due)), got);
        if (last == TerminalTrade.Result.ORDERED) {
            // Counted in items from the units reported sold, not from the planned units.
            int items = got[0] * Math.max(1, entry.offer().count());
            // Adds to boughtToday rather than bought, so a count left over from an earlier day is
            // dropped before the new items are added.
            bought = boughtToday(level) + items;
            day = CalendarBridge.dayIndex(level, level.getGameTime());
            DailyLimits.get(level).stationBought(
                    owner, day, items);
        }
        setChanged();
        return last;
    }

    @Override
    public MachineStatus idleStatus(ServerLevel level) {
        if (core.held().isEmpty() && core.freeStacks() > 0) {
            MachineStatus status = plan(level).status();
            // RUNNING means an order is possible, but an idle machine reports that as WAITING.
            return status == MachineStatus.RUNNING ? MachineStatus.WAITING : status;
        }
        return MachineStatus.OUTPUT_FULL;
    }

    @Override
    public MachineStatus runningStatus(ServerLevel level) {
        return switch (last) {
            case NO_CASH -> MachineStatus.NO_FUNDS;
            // A day limit only when the station's own daily budget is spent.
            case LIMIT -> boughtToday(level) >= daily()
                    ? MachineStatus.DAY_LIMIT : MachineStatus.BLOCKED;
            case DAY_LIMIT -> MachineStatus.DAY_LIMIT;
            case CLOSED, LOCKED, LAB -> MachineStatus.BLOCKED;
            // Other results, ORDERED among them, report OUTPUT_FULL whenever no output stack is
            // free.
            default -> core.freeStacks() <= 0 ? MachineStatus.OUTPUT_FULL : MachineStatus.RUNNING;
        };
    }

    @Override
    public boolean locked(Player player) {
        // Non-owners are always locked out, and the owner is too while any delivery is still in
        // flight.
        return !core.ownedBy(player.getUUID()) || !deliveries.isEmpty();
    }

    @Override
    public List<ItemStack> contents() {
        // Returns copies of the in-flight deliveries and empties the queue, so they are not
        // returned twice; output and held stacks are not part of this list.
        List<ItemStack> out = new ArrayList<>();
        for (Delivery d : deliveries) out.add(d.stack().copy());
        deliveries.clear();
        return out;
    }

    // -- Persistence ---------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Auto", core.save(registries));
        tag.putString("Supplier", supplier);
        tag.putInt("Offer", offer);
        tag.putInt("Daily", daily);
        tag.putLong("Day", day);
        tag.putInt("Bought", bought);
        // Stored by ordinal, so loading maps it back by its position in Result.values().
        tag.putInt("Last", last.ordinal());
        ListTag list = new ListTag();
        for (Delivery d : deliveries) {
            CompoundTag e = new CompoundTag();
            e.put("Item", d.stack().save(registries));
            e.putLong("Due", d.due());
            list.add(e);
        }
        tag.put("Deliveries", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        core.load(tag.getCompound("Auto"), registries);
        // A missing supplier key falls back to "seeds"; offer is only floored at 0.
        supplier = tag.contains("Supplier") ? tag.getString("Supplier") : "seeds";
        offer = Math.max(0, tag.getInt("Offer"));
        daily = Math.max(0, Math.min(DAILY.length - 1, tag.getInt("Daily")));
        day = tag.contains("Day") ? tag.getLong("Day") : -1;
        bought = Math.max(0, tag.getInt("Bought"));
        TerminalTrade.Result[] all = TerminalTrade.Result.values();
        int l = tag.getInt("Last");
        // Ordinals outside the enum's range fall back to NONE.
        last = l >= 0 && l < all.length ? all[l] : TerminalTrade.Result.NONE;
        deliveries.clear();
        // Entries whose item parses to an empty stack are dropped.
        for (Tag t : tag.getList("Deliveries", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            ItemStack stack = ItemStack.parseOptional(registries, e.getCompound("Item"));
            if (!stack.isEmpty()) deliveries.add(new Delivery(stack, e.getLong("Due")));
        }
    }
}
