/*
 * Models each contact's demand in the messenger trade. Supply drains over time, with weekend time
 * charged at its own rate, and shipments, outside supply and arrivals raise or lower it. needs
 * then compares supply against a trigger level. The player's stored price is set against a rival
 * street price fixed per customer, ware and day, and the gap drives the rival roll. Referrals add
 * customers through MessengerTrade.newCustomer and can later cost the referred friends bond or
 * make them leave. needs reads supply as last stored, so consume must run first to bring it up to
 * now.
 */
package com.obnerel.streettrade.messenger;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * Demand in the messenger trade: supply consumption, street prices, rival
 * buying and referrals.
 *
 * <p>The street price and the daily rolls are deterministic in (customer,
 * key, day). Tunables are read from {@link com.obnerel.streettrade.Config} on
 * every call.
 */
public final class Demand {
    /** The most midpoint samples {@link #usedDays} takes for one span. */
    static final int MAX_PIECES = 64;

    private Demand() {}

    // --- the calendar -------------------------------------------------------

    /**
     * Friday or Saturday on a flat seven-day week counted from day zero. The
     * fallback when {@link CalendarBridge} has no answer.
     */
    public static boolean weekend(long day) {
        // floorMod keeps negative days in range: day 12 gives 5, and day -2 also gives 5, so both
        // are weekend days.
        long d = Math.floorMod(day, 7);
        return d == 5 || d == 6;
    }

    /**
     * {@link #weekend(long)} for a live level: the calendar bridge's answer
     * when it has one, the flat week otherwise.
     */
    public static boolean weekend(ServerLevel level, long gameTime) {
        // A null from the bridge means it has no answer, and the flat week is then applied to the
        // bridge's day index for the same game time.
        Boolean real = CalendarBridge.fridayOrSaturday(level, gameTime);
        return real != null ? real : weekend(CalendarBridge.dayIndex(level, gameTime));
    }

    // --- the street price ---------------------------------------------------

    /**
     * The player's price for this ware as a percentage of base, clamped to the
     * configured band. A ware never priced sits at 100.
     */
    public static int price(MessengerBook.Book book, String ware) {
        int min = Config.MESSENGER_PRICE_MIN.get();
        // If the configured maximum is below the minimum, the band collapses to the minimum: with
        // min 50 and max 30, every price clamps to 50.
        int max = Math.max(min, Config.MESSENGER_PRICE_MAX.get());
        // An unpriced ware defaults to 100 before clamping, so a band that excludes 100 moves it
        // too.
        return Mth.clamp(book.prices.getOrDefault(ware, 100), min, max);
    }

    /**
     * Set a ware's price to {@code percent} of base, clamped to the configured
     * band; 100 removes the entry. Returns the stored percentage.
     */
    public static int setPrice(MessengerBook.Book book, String ware, int percent) {
        int min = Config.MESSENGER_PRICE_MIN.get();
        int max = Math.max(min, Config.MESSENGER_PRICE_MAX.get());
        int p = Mth.clamp(percent, min, max);
        // Removing the entry rather than storing 100 keeps the map limited to non-default prices,
        // and a later read falls back to 100 anyway.
        if (p == 100) book.prices.remove(ware); else book.prices.put(ware, p);
        return p;
    }

    /**
     * The rival street price for this ware, as a percentage of base: the
     * configured center plus a swing in [-swing, swing] that is fixed per
     * (customer, ware, day). Floored at 1; just the center when the swing is
     * off.
     */
    public static int street(UUID uuid, String ware, long day) {
        int swing = Config.MESSENGER_RIVAL_SWING.get();
        int center = Config.MESSENGER_RIVAL_CENTER.get();
        if (swing <= 0) return center;
        // A fresh generator per call, seeded only from the inputs, makes the result repeat for the
        // same customer, ware and day.
        RandomSource r = RandomSource.create(seed(uuid, ware, day));
        // nextInt(2 * swing + 1) gives 0 to 2 * swing, so with swing 10 and center 100 the result
        // ranges from 90 to 110.
        return Math.max(1, center + r.nextInt(2 * swing + 1) - swing);
    }

    /**
     * Deterministic seed from customer, key and day, so the same inputs give
     * the same rolls across restarts.
     */
    private static long seed(UUID uuid, String key, long day) {
        // Folds both UUID halves, then the key's String.hashCode, then the day, through
        // multiply-add steps. A final xor-shift spreads high bits into the low bits. Two keys with
        // equal hash codes share their rolls.
        long h = uuid.getMostSignificantBits() * 31L + uuid.getLeastSignificantBits();
        h = h * -7046029254386353131L + key.hashCode();
        h = h * -4417276706812531889L + day;
        return h ^ (h >>> 29);
    }

    /**
     * A daily {@code percent} roll for this key, on its own seed channel so it
     * does not repeat any other roll made with the same key.
     */
    static boolean today(UUID uuid, String key, long day, int percent) {
        // A percent of 0 or less never fires and creates no generator. A percent of 100 or more
        // always fires, because nextInt(100) is always below 100.
        return percent > 0 && RandomSource.create(seed(uuid, key + "#day", day))
                .nextInt(100) < percent;
    }

    // --- the going rate, as an urge -----------------------------------------

    /**
     * How many points the player's price sits above the street price plus this
     * contact's tolerance (the type's tolerance plus a tenth of the bond).
     * Never negative.
     */
    public static int over(UUID uuid, MessengerBook.Book book, MessengerBook.Contact c,
                           Wares.Ware ware, long day) {
        // Example: type tolerance 10 and bond 55 give 10 + 5 = 15, since bond / 10 is integer
        // division.
        int tolerance = CustomerTypes.config(c.type).tolerance.get() + c.bond / 10;
        // With price 130 and street 100, that contact sits 130 - 100 - 15 = 15 points over.
        return Math.max(0, price(book, ware.key())
                - street(uuid, ware.key(), day) - tolerance);
    }

    /**
     * Does this contact buy this ware from somebody else today? The chance is
     * the points over tolerance times the configured percent per point.
     */
    public static boolean rival(UUID uuid, MessengerBook.Book book, MessengerBook.Contact c,
                                Wares.Ware ware, long day, RandomSource random) {
        int over = over(uuid, book, c, ware, day);
        // Unlike street, this uses the caller's random, so it is not repeatable. At 15 points and
        // 2 percent per point the chance is 30 percent, and 50 or more points at that rate always
        // buys elsewhere.
        return over > 0 && random.nextInt(100) < over * Config.MESSENGER_RIVAL_PER_POINT.get();
    }

    /**
     * Burn supply for the time since {@code supplyAt} and move {@code supplyAt}
     * to now. An unset or future timestamp is only reset to now.
     */
    public static void consume(ServerLevel level, MessengerBook.Contact c, long now) {
        // The first call for a contact, or a clock that went backwards, only stamps the time, so
        // no supply is burned for an unknown span.
        if (c.supplyAt <= 0 || now < c.supplyAt) {
            c.supplyAt = now;
            return;
        }
        long dt = now - c.supplyAt;
        if (dt <= 0) return;
        // Flooring at one tick keeps the divisions in usedDays away from zero.
        double dayTicks = Math.max(1.0, CalendarBridge.dayTicks());
        // Supply never drops below zero, however long the gap.
        c.supply = Math.max(0, c.supply - c.use * usedDays(level, c.type, c.supplyAt, dt, dayTicks));
        c.supplyAt = now;
    }

    /**
     * The days of use a span of {@code dt} ticks costs: the span is cut into
     * up to {@link #MAX_PIECES} pieces, and each piece whose midpoint falls on
     * a weekend is charged at the configured weekend rate.
     */
    static double usedDays(ServerLevel level, int type, long from, long dt, double dayTicks) {
        // type 1 uses the same amount every day
        double weekendFactor = type == CustomerTypes.PARTY ? 1.0
                : Config.MESSENGER_WEEKEND_USE_PERCENT.get() / 100.0;
        // Pieces are about one day long, capped at MAX_PIECES. dt 36000 with dayTicks 24000 gives
        // ceil(1.5) = 2 pieces of 18000 ticks. A span of 100 days still gets only 64 longer
        // pieces.
        int pieces = (int) Math.max(1, Math.min(MAX_PIECES, (long) Math.ceil(dt / dayTicks)));
        double piece = (double) dt / pieces;
        double days = 0;
        for (int i = 0; i < pieces; i++) {
            // Each piece is judged by its midpoint, here from + 9000 and from + 27000, so a piece
            // straddling a weekend boundary is charged wholly one way.
            long middle = from + Math.round(piece * (i + 0.5));
            // When the factor is 1, the calendar is never consulted.
            double factor = weekendFactor != 1.0 && weekend(level, middle) ? weekendFactor : 1.0;
            // Each piece adds its length in days, 0.75 in the example, scaled by the weekend
            // factor where it applies.
            days += factor * piece / dayTicks;
        }
        return days;
    }

    // --- need ---------------------------------------------------------------

    /** True once supply is down to the trigger level. */
    public static boolean needs(MessengerBook.Contact c) {
        // The small epsilon lets supply that rounding left a hair above the trigger still count as
        // needing.
        return c.supply <= trigger(c) + 1e-9;
    }

    /** The supply at which a contact needs more: daily use times the configured trigger days. */
    public static double trigger(MessengerBook.Contact c) {
        return c.use * Config.MESSENGER_TRIGGER_DAYS.get();
    }

    // --- the one that never calls -------------------------------------------

    /**
     * Does this customer write today? Always, except for a type 1 contact that
     * has ordered before: they write on weekends and otherwise only on a daily
     * roll.
     */
    public static boolean writesToday(UUID uuid, MessengerBook.Contact c, long day) {
        return writesToday(uuid, c, day, weekend(day));
    }

    /** {@link #writesToday(UUID, MessengerBook.Contact, long)} with the day's weekend flag supplied. */
    public static boolean writesToday(UUID uuid, MessengerBook.Contact c, long day, boolean weekend) {
        // Short-circuit order matters: the daily roll, keyed on the contact id, runs only for a
        // type 1 contact with lastOrder above zero on a weekday.
        return c.type != CustomerTypes.PARTY
                || c.lastOrder <= 0
                || weekend
                || today(uuid, c.id, day, Config.MESSENGER_PARTY_WEEKDAY_PERCENT.get());
    }

    // --- the second line, and the ones who walk away ------------------------

    /**
     * The contact was supplied elsewhere: supply rises to at least the trigger
     * level plus one full cycle.
     */
    public static void elsewhere(MessengerBook.Contact c) {
        // Contacts with a negative type are left untouched here and in the other supply changes
        // below.
        if (c.type < 0) return;
        // Taking the max means an outside delivery never lowers supply that is already high.
        c.supply = Math.max(c.supply, trigger(c) + c.use * c.days);
    }

    /** Credit a shipped request on top of at least the trigger level. */
    public static void shipped(MessengerBook.Contact c, MessengerBook.Request r) {
        if (c.type < 0) return;
        // Unlike elsewhere, the request's worth is added on top, so a contact already above the
        // trigger ends higher than before.
        c.supply = Math.max(c.supply, trigger(c)) + supplied(c, r);
    }

    /**
     * How much supply a request is worth: its grams for a product ware, one
     * full cycle otherwise.
     */
    public static double supplied(MessengerBook.Contact c, MessengerBook.Request r) {
        Wares.Ware ware = Wares.byKey(r.product);
        // Grams count as supply only when the product key resolves to a ware that has a product.
        // An unknown key falls back to one cycle.
        return ware != null && ware.product() != null ? r.grams : c.use * c.days;
    }

    /** A random starting supply between empty and one full cycle. */
    public static void randomSupply(MessengerBook.Contact c, RandomSource random) {
        if (c.type < 0) return;
        c.supply = random.nextDouble() * c.use * c.days;
    }

    // --- delivery -----------------------------------------------------------

    /**
     * A request arrived. With flag 1 set its worth is taken off supply. A short
     * delivery takes off the missing share of its worth. A full delivery of an
     * addictive ware to a type 2 contact grows their use by the configured
     * percent, up to the configured cap over their base use.
     */
    public static void arrived(MessengerBook.Contact c, MessengerBook.Request r) {
        if (c.type < 0) return;
        // Flag 1 is checked first, so such a request never reaches the short-delivery or growth
        // steps.
        if ((r.flags & DispatchBoxBlockEntity.Shipment.INTERCEPTED) != 0) {
            c.supply = Math.max(0, c.supply - supplied(c, r));
            return;
        }
        // A negative sent-minus-lost is floored at zero. For example, sent 100 and lost 20 give
        // got 80.
        long got = Math.max(0, r.sent - Math.max(0, r.lost));
        if (got < r.grams && r.grams > 0) {
            // With grams 100 and got 80, the contact loses a fifth of the request's worth. The
            // grams > 0 check avoids dividing by zero.
            c.supply = Math.max(0, c.supply - supplied(c, r) * (r.grams - got) / r.grams);
            return;
        }

        if (c.type == CustomerTypes.ADDICT
                && CustomerTypes.addictive(Wares.byKey(r.product))) {
            // Example: base use 1.0 and a 200 percent maximum give cap 2.0, and 10 percent growth
            // takes use from 1.0 to 1.1.
            double cap = c.useBase * Config.MESSENGER_ADDICT_MAX_PERCENT.get() / 100.0;
            // Growth stops at the cap, and a use already above the cap is kept rather than cut:
            // use 2.5 stays 2.5.
            c.use = Math.min(Math.max(cap, c.use),
                    c.use * (1 + Config.MESSENGER_ADDICT_GROW_PERCENT.get() / 100.0));
        }
    }

    // --- referrals ----------------------------------------------------------

    /** The customers that are not gone. */
    public static int active(MessengerBook.Book book) {
        int n = 0;
        for (MessengerBook.Contact c : book.contacts) {
            // Only entries Bonds.customer accepts are counted, so other contacts in the book don't
            // fill the customer limit.
            if (Bonds.customer(c) && !c.isGone()) n++;
        }
        return n;
    }

    /**
     * The chance in percent that this delivery brings a referral: the base
     * chance scaled by bond and reputation, plus a bonus for a better grade
     * than asked, scaled by the room left under the customer limit.
     */
    public static double referChance(MessengerBook.Book book, MessengerBook.Contact c,
                                     MessengerBook.Request r, double rep) {
        // Bond and reputation multiply the base: base 10, bond 50 at 100 percent and rep 0.2 at
        // 100 percent give 10 * 1.5 * 1.2 = 18.
        double chance = Config.MESSENGER_REFER_PERCENT.get()
                * (1 + c.bond / 100.0 * Config.MESSENGER_REFER_BOND_PERCENT.get() / 100.0)
                * (1 + rep * Config.MESSENGER_REFER_REP_PERCENT.get() / 100.0);
        if (Bonds.betterThanAsked(r)) chance += Config.MESSENGER_REFER_GRADE_PERCENT.get();
        int max = Config.MESSENGER_MAX_CUSTOMERS.get();
        // Room shrinks linearly to zero as active customers reach the maximum. 5 active of 20
        // leaves 0.75, so 18 becomes 13.5. A maximum of 0 or less is treated as 1.
        double room = Math.max(0, 1 - (double) active(book) / Math.max(1, max));
        return Math.min(100, chance * room);
    }

    /**
     * Roll for a referral and, if it lands, add a new customer of the type
     * {@link CustomerTypes#friendType} picks, marked as referred by {@code c}.
     */
    @Nullable
    public static MessengerBook.Contact refer(ServerLevel level, UUID uuid, MessengerBook.Book book,
                                              MessengerBook.Contact c, MessengerBook.Request r,
                                              long now, RandomSource random) {
        // The cheap checks come before the reputation lookup and the roll.
        if (c.type < 0 || c.isGone() || active(book) >= Config.MESSENGER_MAX_CUSTOMERS.get()) return null;
        double rep = MessengerTrade.reputation(level, uuid);
        // nextDouble() * 100 lies in [0, 100), so a chance of 100 always lands and a chance of 0
        // never does.
        if (random.nextDouble() * 100 >= referChance(book, c, r, rep)) return null;

        int type = CustomerTypes.friendType(level, uuid, rep, book, c, random);
        // A negative type from friendType means no referral, even after a successful roll.
        if (type < 0) return null;

        MessengerBook.Contact friend = MessengerTrade.newCustomer(level, book, type, now, random);
        // newCustomer can return null, and then nothing is marked and the referrer's count stays
        // unchanged.
        if (friend != null) {
            friend.referredBy = c.id;
            c.referred++;
        }
        return friend;
    }

    // --- backfire -----------------------------------------------------------

    /** Lower the bond of every active customer {@code c} referred by the configured amount. */
    public static void setbackFriends(MessengerBook.Book book, MessengerBook.Contact c, long now, RandomSource random) {
        int loss = Config.MESSENGER_REFER_BOND.get();
        // A configured loss of zero or less disables the setback entirely.
        if (loss <= 0) return;
        for (MessengerBook.Contact f : book.contacts) {
            // Friends are matched on the referrer's id. The f != c check keeps a contact that
            // lists itself as referrer out of its own setback.
            if (Bonds.customer(f) && !f.isGone() && f != c && c.id.equals(f.referredBy)) {
                Bonds.change(f, -loss, now, random);
            }
        }
    }

    /** Each active customer {@code c} referred leaves with the configured chance. */
    public static void friendsLeave(MessengerBook.Book book, MessengerBook.Contact c, long now,
                                    RandomSource random) {
        for (MessengerBook.Contact f : book.contacts) {
            // Each friend rolls separately on the shared random, so anywhere from none to all of
            // them may leave.
            if (Bonds.customer(f) && !f.isGone() && f != c && c.id.equals(f.referredBy)
                    && random.nextInt(100) < Config.MESSENGER_REFER_LEAVE_PERCENT.get()) {
                // Stamping at least 1 keeps gone nonzero even when now is 0.
                f.gone = Math.max(1, now);
            }
        }
    }
}
