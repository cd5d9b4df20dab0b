/*
 * Keeps one placed shell's dirty till, clean balance, tier and cut, and moves money from till to
 * clean over game time. Dirty cents enter through fill, up to a room of several days' limit. Each
 * settle turns the game ticks since the last accrual into a capacity, caps it by the till and by
 * the operator's shared DailyLimits budget, then books the result into clean less the cut. The
 * clean balance leaves through takeClean, or through autoBook, which settles first and then
 * deposits it with MoneyAPI. The tier and the rolled cut travel with the item as block-entity
 * data, while the owner, till and clean are saved only in the placed block's tag.
 */
package com.obnerel.streettrade.laundering;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.trade.DailyLimits;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A shell company: dirty cash is stored as a <b>till</b> and <b>drains gradually</b>
 * (at the tier's daily rate per elapsed in-game day, within the operator's daily
 * limit) into a <b>clean</b> balance less the rolled cut.
 *
 * <p>A higher tier keeps the existing till and clean pots but raises the daily
 * settlement limit (see {@link #dailyCents()}); the upgrade price comes from
 * {@link #upgradeDollars}.
 */
public class ShellCompanyBlockEntity extends BlockEntity {

    /** Highest shell tier. */
    public static final int MAX_TIER = 3;

    /**
     * Null means unowned: ownedBy then admits anyone, register does nothing, and budget passes
     * amounts through without asking DailyLimits.
     */
    @Nullable
    private UUID owner;
    private long till;              // dirty cents not yet laundered
    /**
     * Moves forward only when a settle moves money, or when the till is empty or starts filling,
     * so capacity held back by the limit keeps growing until a later settle can book it.
     */
    private long since;             // game time settlement last accrued from
    private int tier = 1;           // 1 → 2 → 3, sets the daily settlement limit
    /**
     * A value of -1 means not yet rolled; it is kept as -1 in saves by leaving the key out.
     */
    private int cut = -1;           // laundering cut %, rolled once on first owner setup
    private long clean;             // cents laundered but not yet booked by the operator

    public ShellCompanyBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHELL_COMPANY.get(), pos, state);
    }

    @Nullable
    public UUID owner() { return owner; }

    /** No owner means anyone may open it. */
    public boolean ownedBy(UUID player) {
        return owner == null || owner.equals(player);
    }

    /** Claims the shell for {@code owner} and rolls the laundering cut once (kept across hand-offs). */
    public void setUp(UUID owner, RandomSource random) {
        this.owner = owner;
        if (cut < 0) {
            // With a range of 10 to 30, nextInt(21) yields 0 to 20, so the cut lands between 10
            // and 30 inclusive.
            cut = cutMin() + random.nextInt(cutMax() - cutMin() + 1);
        }
        setChanged();
    }

    /** Configured cut range, ordered so a misconfigured min>max can't crash the roll. */
    public static int cutMin() {
        return Math.min(Config.SHELL_CUT_MIN.get(), Config.SHELL_CUT_MAX.get());
    }

    public static int cutMax() {
        return Math.max(Config.SHELL_CUT_MIN.get(), Config.SHELL_CUT_MAX.get());
    }

    /** The laundering cut in effect, clamped to the configured range; -1 reads as the maximum (safe default). */
    public int cut() {
        return effectiveCut(cut);
    }

    /** Clamps a rolled cut into the configured range; negative values read as the maximum. */
    public static int effectiveCut(int rolled) {
        // With a range of 10 to 30, a rolled value of -1 gives 30, 45 gives 30, and 5 gives 10.
        return Math.max(cutMin(), Math.min(cutMax(), rolled < 0 ? cutMax() : rolled));
    }

    /** Raw rolled cut, unclamped; -1 when not yet rolled. */
    public int rolledCut() { return cut; }

    public int tier() { return tier; }

    public void setTier(int tier) {
        // Out-of-range requests are clamped into 1 to MAX_TIER rather than rejected.
        this.tier = Math.max(1, Math.min(MAX_TIER, tier));
        setChanged();
    }

    public long till() { return till; }
    public long clean() { return clean; }

    /** Tier's daily settlement limit in cents, from the (clamped) tier tunable. */
    public static long dailyCents(int tier) {
        long dollars = switch (Math.max(1, Math.min(MAX_TIER, tier))) {
            case 1 -> Config.SHELL_DAILY_1.get();
            case 2 -> Config.SHELL_DAILY_2.get();
            default -> Config.SHELL_DAILY_3.get();
        };
        // A negative configured rate counts as zero; dollars become cents, so 50 gives 5000.
        return Math.max(0L, dollars) * 100L;
    }

    /** This shell's live daily settlement limit in cents. */
    public long dailyCents() { return dailyCents(tier); }

    /** Dollars to upgrade from {@code tier} to the next; -1 when already maxed. */
    public static long upgradeDollars(int tier) {
        // Unlike dailyCents, the tier is not clamped here, so 3 and any other value give -1.
        return switch (tier) {
            case 1 -> Config.SHELL_TIER_2_DOLLARS.get();
            case 2 -> Config.SHELL_TIER_3_DOLLARS.get();
            default -> -1;
        };
    }

    /** Free room for new dirty money in the till, in cents. */
    public long room() {
        // With a daily limit of 5000 cents and 3 till days, the cap is 15000; a till of 12000
        // leaves room for 3000. Fewer than one day is treated as one.
        long max = dailyCents() * Math.max(1, Config.SHELL_TILL_DAYS.get());
        return Math.max(0, max - till);
    }

    /** Records this firm with the daily-limit authority (or refreshes it). */
    public void register(ServerLevel level) {
        if (owner != null) {
            DailyLimits.get(level).firm(level, worldPosition, owner, tier);
        }
    }

    /**
     * The daily-limit check shared by settling and previewing: what the
     * operator's combined firms (this one included) still allow out today.
     * With {@code book}, the amount is booked against the limit; without it, only asked.
     */
    private long budget(ServerLevel level, long want, long now, boolean book) {
        // Nothing is booked on this path, so an unowned shell settles at the full daily-rate
        // capacity.
        if (owner == null || want <= 0L) return Math.max(0, want);
        DailyLimits limits = DailyLimits.get(level);
        // The limit follows the highest tier among this shell and the operator's other firms.
        long combined = dailyCents(Math.max(tier, limits.bestFirm(owner)));
        long day = CalendarBridge.dayTicks();
        return book
                ? limits.washTake(owner, want, combined, since, now, day)
                : limits.washAllowed(owner, want, combined, since, now, day);
    }

    /** Raw daily-rate capacity on the till at {@code now}, before any compliance limit. */
    private long capacity(long now) {
        // A since later than now, for example from a loaded tag, gives zero elapsed instead of a
        // negative capacity. If elapsed is half of dayTicks and the rate is 5000 cents, the result
        // is 2500.
        long elapsed = Math.max(0, now - since);
        return (long) Math.floor(dailyCents() * ((double) elapsed / CalendarBridge.dayTicks()));
    }

    /**
     * Moves accrued capacity out of the till into clean, within the operator's
     * daily limit; whatever the limit holds back stays in the till.
     *
     * @return cents moved to clean this settle
     */
    public long settle(ServerLevel level, long now) {
        // The firm's tier is refreshed with DailyLimits before the budget reads bestFirm.
        register(level);
        if (till <= 0) {
            since = now; // empty till — nothing has accrued
            return 0;
        }
        // Capacity is first capped by the till, then booked against the operator's limit; the
        // amount the limit refuses stays in the till.
        long moved = budget(level, Math.min(till, capacity(now)), now, true);
        if (moved > 0) {
            till -= moved;
            // Clean receives the moved amount less the cut.
            clean += moved - moved * cut() / 100;
            since = now;
            setChanged();
        }
        return moved;
    }

    /** Cents a settle would move now; moves nothing. */
    public long washable(ServerLevel level, long now) {
        // This follows the same path as settle, but the limit is only asked and not booked, and
        // since, till and clean are left unchanged.
        if (till <= 0) return 0;
        return budget(level, Math.min(till, capacity(now)), now, false);
    }

    /**
     * Accepts dirty cents into the till, up to the live room.
     *
     * @return cents actually accepted
     */
    public long fill(long cents, long now) {
        // Negative requests count as zero, and the amount is capped by room, so the till never
        // goes past the till-days cap through this method.
        long accepted = Math.min(Math.max(0, cents), room());
        if (accepted <= 0) return 0;
        if (till <= 0) since = now; // storing starts the clock
        till += accepted;
        setChanged();
        return accepted;
    }

    /** Empties the clean balance and returns its cents. */
    public long takeClean() {
        long payout = clean;
        clean = 0;
        // An empty pot does not mark the block as dirty.
        if (payout > 0) setChanged();
        return payout;
    }

    /**
     * Settles, then deposits the clean balance into the owner's bank account.
     *
     * @return cents booked (0 when unowned, nothing clean, or the deposit failed)
     */
    public long autoBook(ServerLevel level) {
        if (owner == null) return 0;
        // Settling at the current game time first means the payout includes what has accrued up to
        // now.
        settle(level, level.getGameTime());
        if (clean <= 0) return 0;
        net.minecraft.server.level.ServerPlayer online =
                level.getServer().getPlayerList().getPlayer(owner);
        // An online owner's account comes from MoneyAPI.accountOf; otherwise an account id is
        // built from the owner's UUID.
        com.obnerel.money.api.AccountId account =
                online != null ? com.obnerel.money.api.MoneyAPI.accountOf(online)
                        : com.obnerel.money.api.AccountId.ofPlayer(owner);
        long payout = clean;
        // On a failed deposit, clean is left as it is, so a later call can try again.
        if (!com.obnerel.money.api.MoneyAPI.deposit(level.getServer(), account, payout).success()) {
            return 0;
        }
        clean = 0;
        setChanged();
        return payout;
    }

    /** Empties the till and returns its cents. */
    public long takeTill() {
        long payout = till;
        till = 0;
        setChanged();
        return payout;
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // A tier-1 shell whose cut has not been rolled writes no component. Owner, till, clean and
        // since are never put in the item data.
        if (cut >= 0 || tier > 1) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Tier", tier);
            if (cut >= 0) tag.putInt("Cut", cut);
            BlockEntity.addEntityType(tag, this.getType());
            components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A missing Owner key loads back as null, and a missing Cut key loads back as -1.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putLong("Till", till);
        tag.putLong("Since", since);
        tag.putInt("Tier", tier);
        if (cut >= 0) tag.putInt("Cut", cut);
        tag.putLong("Clean", clean);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // Negative stored amounts are raised to zero; since is read as it is.
        till = Math.max(0, tag.getLong("Till"));
        since = tag.getLong("Since");
        tier = tag.contains("Tier") ? Math.max(1, Math.min(MAX_TIER, tag.getInt("Tier"))) : 1;
        // A negative stored cut loads as 0, which the next line turns into -1 when there is no
        // owner.
        cut = tag.contains("Cut") ? Math.max(0, tag.getInt("Cut")) : -1;
        // A zero cut on a shell no one owns counts as not yet rolled.
        if (cut == 0 && owner == null) cut = -1;
        clean = Math.max(0, tag.getLong("Clean"));
    }
}
