/*
 * Tracks how each customer contact feels about the player as a bond score from 0 to 100 and turns
 * that score into order frequency, size and pay. init seeds a score once per contact from its past
 * requests, clamped to a narrower starting range. After that, requested, arrived, declined and
 * expired record each event, and decay, called daily, wears down idle contacts. Lowering the bond
 * through change or setback may roll for the contact leaving, which stamps the gone time. weight,
 * gramsFactor and pricePercent read the bond back when orders are made.
 */
package com.obnerel.streettrade.messenger;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.api.StreetGoods;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * The client relationship layer — pure bookkeeping. It records outcomes, turns
 * them into a clamped {@link MessengerBook.Contact#bond 0-100} score, and lets
 * each contact's band (new / occasional / regular / loyal) modulate how often
 * they order and how much they pay.
 */
public final class Bonds {

    /**
     * Stage indexes into STAGE_FROM and STAGE_KEYS, so the three must stay in the same order.
     */
    public static final int
            NEW = 0,
            OCCASIONAL = 1,
            REGULAR = 2,
            LOYAL = 3;

    /** Bond at which each stage begins. */
    public static final int[] STAGE_FROM = {0, 25, 50, 75};

    static final String[] STAGE_KEYS =
            {"new", "occasional", "regular", "loyal"};

    /** Bounds on a contact's initial bond, derived from its past orders. */
    static final int
            INIT_MIN = 5,
            INIT_MAX = 60;

    private Bonds() {
    }

    public static int stage(int bond) {
        // Scans from the highest threshold down. For bond 60, index 3 fails (60 < 75) and index 2
        // passes, giving REGULAR. Anything under 25, negatives included, falls through to NEW.
        for (int i = STAGE_FROM.length - 1; i > 0; i--) {
            if (bond >= STAGE_FROM[i]) {
                return i;
            }
        }

        return NEW;
    }

    public static String stageKey(int bond) {
        return STAGE_KEYS[stage(bond)];
    }

    /** RGB colour for the current relationship stage (UI). */
    public static int color(int bond) {
        return switch (stage(bond)) {
            case LOYAL -> 0x55FF55;
            case REGULAR -> 0x55DDFF;
            case OCCASIONAL -> 0xFFDD55;
            default -> 0xAAAAAA;
        };
    }

    /** Only customer contacts carry a bond. */
    static boolean customer(@org.jetbrains.annotations.Nullable MessengerBook.Contact c) {
        // Only contacts with kind 0 are customers; null is never one.
        return c != null && c.kind == MessengerBook.KIND_CUSTOMER;
    }

    /**
     * Build the initial profile of every customer contact not yet profiled, by
     * weighing their past orders.
     *
     * @return whether anything changed
     */
    public static boolean init(ServerLevel level, MessengerBook.Book book, long now) {
        boolean changed = false;
        long today = CalendarBridge.dayIndex(level, now);

        // The profiled flag makes this a one-time pass per contact, so later calls only pick up
        // newly added contacts.
        for (MessengerBook.Contact c : book.contacts) {
            if (!customer(c)) {
                continue;
            }

            if (c.profiled) {
                continue;
            }

            int bond = Config.MESSENGER_BOND_START.get();
            long first = 0;
            long latest = 0;

            for (MessengerBook.Request r : book.of(c.id)) {
                // Requests with bit 8 set in flags are skipped entirely, for dates, product tally
                // and score alike.
                if ((r.flags & MessengerBook.LEGACY) != 0) {
                    continue;
                }

                // A created value of 0 is ignored, and first uses 0 to mean no date seen yet.
                if (r.created > 0) {
                    first = first == 0 ? r.created : Math.min(first, r.created);
                    latest = Math.max(latest, r.created);
                }

                if (r.product != null && !r.product.isEmpty()) {
                    c.wares.merge(r.product, 1, Integer::sum);
                }

                // State 4 adds the delivered bonus, or subtracts the lost penalty if bit 1 of
                // flags is set. States 1 and 2 subtract the declined and expired penalties, and
                // other states leave the score alone. With a start of 30, two deliveries at +5 and
                // one decline at -10, the result is 30.
                if (r.state == MessengerBook.BACK) {
                    bond += (r.flags & DispatchBoxBlockEntity.Shipment.INTERCEPTED) != 0
                            ? -Config.MESSENGER_BOND_LOST.get()
                            : Config.MESSENGER_BOND_DELIVERED.get();
                } else if (r.state == MessengerBook.DECLINED) {
                    bond -= Config.MESSENGER_BOND_DECLINED.get();
                } else if (r.state == MessengerBook.EXPIRED) {
                    bond -= Config.MESSENGER_BOND_EXPIRED.get();
                }
            }

            c.profiled = true;
            // Clamping to INIT_MIN..INIT_MAX means history alone never makes a contact loyal or
            // drops it to zero; a raw 80 becomes 60, which is REGULAR.
            c.bond = Mth.clamp(bond, INIT_MIN, INIT_MAX);
            // Falls back to the seen time, at least 1, so since is never zero.
            c.since = first > 0 ? first : Math.max(1, c.seen);
            c.lastOrder = latest;
            c.lastDay = today;  // the clock on losing them starts here
            c.decayDay = today;
            changed = true;
        }

        return changed;
    }

    /** Shift a bond and trigger departure if it drops low enough. */
    public static boolean change(MessengerBook.Contact c, int delta, long now,
                                 RandomSource random) {
        // Only a negative delta can trigger a departure roll.
        c.bond = Mth.clamp(c.bond + delta, 0, 100);
        return delta < 0 && leaveCheck(c, now, random);
    }

    /** Score a mistake, scaled by its customer type's sensitivity, and maybe leave. */
    public static boolean setback(MessengerBook.Contact c, int base, long now,
                                  RandomSource random) {
        if (c.type == CustomerTypes.CARTEL) {
            // This type takes the full, unscaled setback and leaves on the first one.
            c.bond = Mth.clamp(c.bond - base, 0, 100);
            if (!c.isGone()) {
                c.gone = Math.max(1, now);
                return true;
            }
            return false;
        }
        // Scales base by the type's setback percent with rounding; base 10 at 75% gives (750 + 50)
        // / 100 = 8. A negative type takes the full base.
        int pct = c.type >= 0 ? CustomerTypes.config(c.type).setback.get() : 100;
        return change(c, -((base * pct + 50) / 100), now, random);
    }

    /**
     * Roll for a walk-away: below the leave-below bond, chance grows with how far
     * under, up to the configured maximum; once it happens the client is gone.
     */
    static boolean leaveCheck(MessengerBook.Contact c, long now, RandomSource random) {
        int below = Config.MESSENGER_BOND_LEAVE_BELOW.get();

        // A leave-below setting of 0 or less turns departures off, and also guards the division
        // below.
        if (c.isGone() || c.bond >= below || below <= 0) {
            return false;
        }

        // Chance rises linearly with the shortfall. With leave-below 20, bond 5 and a 40 percent
        // maximum, 40 * 15 / 20 = 30, so nextInt(100) below 30 gives a 30% chance.
        int chance = Config.MESSENGER_BOND_LEAVE_PERCENT.get() * (below - c.bond) / below;

        if (random.nextInt(100) < chance) {
            // Math.max keeps the stored time nonzero even when now is 0.
            c.gone = Math.max(1, now);  // record when they left
            return true;
        }

        return false;
    }

    /** Note contact with the client today, holding off decay. */
    public static void touch(MessengerBook.Contact c, long today) {
        // Math.max keeps an older day from moving either marker back.
        c.lastDay = Math.max(c.lastDay, today);
        c.decayDay = Math.max(c.decayDay, today);
    }

    /**
     * Once per day: if active and the configured number of idle days has passed,
     * wear the client's bond down toward the leave-below floor, never under it.
     * Returns whether anything changed.
     */
    public static boolean decay(MessengerBook.Contact c, long today, boolean alive) {
        // Repeated calls on the same day do nothing, so the bond drops at most once per day.
        if (today <= c.decayDay) {
            return false;
        }

        c.decayDay = today;

        // Returns true here because decayDay advanced, even though the bond did not move.
        if (!alive || today <= c.lastDay + Config.MESSENGER_BOND_DECAY_AFTER_DAYS.get()) {
            return true;
        }

        int floor = Config.MESSENGER_BOND_LEAVE_BELOW.get();

        // Bonds already under the floor are left alone. With floor 20, bond 22 and 5 per day, the
        // result is 20, not 17.
        if (c.bond > floor) {
            c.bond = Math.max(floor, c.bond - Config.MESSENGER_BOND_DECAY_PER_DAY.get());
        }

        return true;
    }

    /** An order was placed: remember when and what, and keep the client warm. */
    public static void requested(MessengerBook.Contact c, MessengerBook.Request r, long today) {
        c.lastOrder = r.created;

        if (r.product != null && !r.product.isEmpty()) {
            c.wares.merge(r.product, 1, Integer::sum);
        }

        touch(c, today);
    }

    /**
     * Record a delivery's outcome and move the bond. Goods not sold by the gram
     * are counted as pieces.
     */
    public static boolean arrived(MessengerBook.Contact c, MessengerBook.Request r,
                                  long now, long today, RandomSource random) {
        // Touching first means even an intercepted delivery counts as contact for decay.
        touch(c, today);

        if ((r.flags & DispatchBoxBlockEntity.Shipment.INTERCEPTED) != 0) {
            c.intercepted++;
            return setback(c, Config.MESSENGER_BOND_LOST.get(), now, random);
        }

        c.delivered++;
        // Both sent and lost are kept non-negative, so received is never negative.
        long received = Math.max(0, r.sent - Math.max(0, r.lost));

        Wares.Ware ware = Wares.byKey(r.product);
        // An unknown product or a ware without goods is counted in grams.
        if (ware != null
                && ware.goods() != null
                && ware.goods().unit() != StreetGoods.Unit.GRAM) {
            c.pieces += received;
        } else {
            c.grams += received;
        }
        c.revenue += Math.max(0, r.due);

        // A negative quality means ungraded, so it adds nothing to the weighted average.
        if (r.quality >= 0) {
            c.gradeSum += r.quality * received;
            c.gradeGrams += received;
        }

        // Compares raw sent minus lost against the ordered grams. A short drop applies a setback
        // instead of the delivery bonus.
        if (r.sent - r.lost < r.grams) {
            c.shortCount++;
            return setback(c, Config.MESSENGER_BOND_SHORT.get(), now, random);
        }

        int up = Config.MESSENGER_BOND_DELIVERED.get();

        if (betterThanAsked(r)) {
            up += Config.MESSENGER_BOND_QUALITY.get();
        }

        // A positive delta never triggers a departure, so the result is ignored and arrived
        // returns false.
        change(c, up, now, random);

        return false;
    }

    /** Whether this drop was at least half a grade better than its order's minimum. */
    public static boolean betterThanAsked(MessengerBook.Request r) {
        // Quality is on a scale of 100 per grade: a minimum grade of 2 needs 250 or more.
        return r.quality >= 0 && r.quality >= r.minGrade * 100 + 50;
    }

    /** Record a refusal and move the bond. */
    public static boolean declined(MessengerBook.Contact c, long now, long today,
                                   RandomSource random) {
        touch(c, today);
        c.declined++;
        return setback(c, Config.MESSENGER_BOND_DECLINED.get(), now, random);
    }

    public static boolean expired(MessengerBook.Contact c, long now, RandomSource random) {
        // Unlike declined, this does not call touch, so an expiry does not hold off decay.
        c.expired++;
        return setback(c, Config.MESSENGER_BOND_EXPIRED.get(), now, random);
    }

    // --- how the bond moves the world ---

    /**
     * Preference weight for the rotation: base 100, raised by the bond.
     */
    public static int weight(MessengerBook.Contact c) {
        // Bond 80 at a frequency percent of 50 gives 100 + 40 = 140.
        return 100 + Math.max(0, c.bond * Config.MESSENGER_BOND_FREQUENCY_PERCENT.get() / 100);
    }

    /**
     * Multiplier on ordered grams: up to + bond-grams-percent at full bond.
     */
    public static double gramsFactor(int bond) {
        // Bond 50 at a grams percent of 20 gives 1.0 + 0.5 * 0.2 = 1.1.
        return 1.0 + (bond / 100.0) * Config.MESSENGER_BOND_GRAMS_PERCENT.get() / 100.0;
    }

    /**
     * Scales the payment percent: up to + bond-price-percent at full bond.
     */
    public static int pricePercent(int base, int bond) {
        // Integer arithmetic throughout: base 60, bond 100 and a price percent of 25 give 60 * 125
        // / 100 = 75.
        return base * (100 + bond * Config.MESSENGER_BOND_PRICE_PERCENT.get() / 100) / 100;
    }

    // --- read-only profiling ---

    /**
     * Weighted-average delivered grade, or -1 with no history.
     */
    public static int averageQuality(MessengerBook.Contact c) {
        // Integer division truncates toward zero.
        return c.gradeGrams <= 0 ? -1 : (int) (c.gradeSum / c.gradeGrams);
    }

    /**
     * The product this client buys most often, or null with no history.
     */
    @org.jetbrains.annotations.Nullable
    public static String favourite(MessengerBook.Contact c) {
        String best = null;
        int most = 0;

        for (Map.Entry<String, Integer> e : c.wares.entrySet()) {
            // The strict comparison keeps the first entry met on ties, and never picks a count of
            // 0.
            if (e.getValue() > most) {
                most = e.getValue();
                best = e.getKey();
            }
        }

        return best;
    }
}
