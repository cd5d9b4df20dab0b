/*
 * Defines the customer types and their rules: which ware groups each buys, which types a player
 * has unlocked, how many of each a book may hold, which type a referred friend gets, and how a
 * customer is classified and set up. Type numbers index both KEYS and Config.MESSENGER_TYPES, and
 * valid folds any out-of-range number to occasional so lookups stay within the arrays. friendType
 * relies on unlocked and full, and full relies on cap. migrate picks a type and setUp fills in the
 * order fields that the profile page reads.
 */
package com.obnerel.streettrade.messenger;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.cellar.CellarLabs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * The customer types. The numbers are {@link Config.CustomerType}; the behaviour is
 * here: which types a player may meet, which type a referred friend gets, how an
 * existing customer is given a type, and how many of each a contact book holds.
 */
public final class CustomerTypes {

    /**
     * These numbers are indices into KEYS and the config types, so their order must match both
     * arrays.
     */
    public static final int OCCASIONAL = 0;
    public static final int PARTY = 1;
    public static final int ADDICT = 2;
    public static final int RICH = 3;
    public static final int DEALER = 4;
    public static final int CARTEL = 5;

    /** The type keys, in {@link Config#MESSENGER_TYPES} index order. */
    public static final String[] KEYS = {"occasional", "party", "addict", "rich", "dealer", "cartel"};

    private CustomerTypes() {}

    public static int count() { return KEYS.length; }

    public static int valid(int type) {
        // Any out-of-range value, including -1 for an untyped customer, maps to OCCASIONAL.
        // Callers that need to treat untyped customers differently check type >= 0 before calling.
        return type >= 0 && type < KEYS.length ? type : OCCASIONAL;
    }

    public static Config.CustomerType config(int type) { return Config.MESSENGER_TYPES[valid(type)]; }

    public static String key(int type) { return KEYS[valid(type)]; }

    /** The type's badge colour. */
    public static int color(int type) {
        return switch (valid(type)) {
            case PARTY -> 0xFF77DD;
            case ADDICT -> 0xFF6655;
            case RICH -> 0xFFD700;
            case DEALER -> 0x55DDFF;
            case CARTEL -> 0xBB66FF;
            default -> 0x77DD77; // occasional
        };
    }

    /** The {@link Wares} groups a type buys from. */
    public static List<ResourceLocation> groups(int type) {
        return switch (valid(type)) {
            // Rich and dealer fall to the default and buy from all four groups.
            case OCCASIONAL -> List.of(Wares.CANNABIS);
            case PARTY -> List.of(Wares.PSYCHEDELICS, Wares.SYNTHETICS, Wares.COCAINE);
            case ADDICT -> List.of(Wares.COCAINE, Wares.SYNTHETICS);
            case CARTEL -> List.of(Wares.COCAINE, Wares.SYNTHETICS, Wares.CANNABIS);
            default -> List.of(Wares.CANNABIS, Wares.PSYCHEDELICS, Wares.SYNTHETICS, Wares.COCAINE); // rich, dealer
        };
    }

    /**
     * Whether a type takes this ware at all: wares without a product always, others
     * only when their group is one of the type's groups.
     */
    public static boolean wants(int type, Wares.Ware want) {
        // A ware with no product is accepted by every type. For product wares, the group decides,
        // so an addict never takes a cannabis ware.
        if (want.product() == null) return true;
        return groups(type).contains(want.group());
    }

    /**
     * Whether a ware is addictive, derived from its product's group: cocaine and
     * synthetics.
     */
    public static boolean addictive(Wares.Ware ware) {
        // A null ware, or one without a product, is never addictive.
        return ware != null && ware.product() != null
                && (ware.group().equals(Wares.COCAINE) || ware.group().equals(Wares.SYNTHETICS));
    }

    /** Whether a player may meet the type: rich, dealer and cartel unlock by
     *  reputation and, for dealer and cartel, by having a lab. */
    public static boolean unlocked(ServerLevel level, UUID player, double reputation, int type) {
        return switch (valid(type)) {
            // reputation is a fraction, compared as a percent: 0.35 becomes 35, which clears a
            // threshold of 30. Dealer needs the reputation or a lab, while cartel needs both.
            case RICH -> reputation * 100 >= Config.MESSENGER_RICH_REP_PERCENT.get();
            case DEALER -> reputation * 100 >= Config.MESSENGER_DEALER_REP_PERCENT.get()
                    || CellarLabs.get(level).best(player) > 0;
            case CARTEL -> reputation * 100 >= Config.MESSENGER_CARTEL_REP_PERCENT.get()
                    && CellarLabs.get(level).best(player) > 0;
            default -> true;
        };
    }

    /**
     * The type of a friend the source refers: occasional sometimes brings a party-goer,
     * a party-goer with an addictive favourite sometimes brings an addict, the cartel
     * brings a dealer, the others their own kind. Returns -1 when no type has room.
     */
    public static int friendType(ServerLevel level, UUID player, double reputation,
                                 MessengerBook.Book book, MessengerBook.Contact source,
                                 RandomSource random) {
        int from = valid(source.type);
        int type = switch (from) {
            // An occasional source brings a party-goer 20 percent of the time and an occasional
            // friend otherwise.
            case OCCASIONAL -> random.nextInt(100) < 20 ? PARTY : OCCASIONAL;
            case PARTY -> {
                // An addict is possible only when the party-goer's favourite resolves to an
                // addictive ware. The config percent then decides.
                boolean escalate = Bonds.favourite(source) != null
                        && addictive(Wares.byKey(Bonds.favourite(source)))
                        && random.nextInt(100) < Config.MESSENGER_ADDICT_REFER_PERCENT.get();
                yield escalate ? ADDICT : PARTY;
            }
            case CARTEL -> DEALER;
            default -> from;
        };
        // Sometimes the friend is one rung above the source's type, if that type is unlocked.
        if (random.nextInt(100) < Config.MESSENGER_UPGRADE_PERCENT.get()) {
            int higher = switch (from) {
                case OCCASIONAL, PARTY, ADDICT -> RICH;
                case RICH -> DEALER;
                case DEALER -> CARTEL;
                default -> -1;
            };
            if (higher >= 0 && unlocked(level, player, reputation, higher)) type = higher;
        }
        // The friend's type when it is unlocked and has room, else the source's,
        // else any type that has.
        if (unlocked(level, player, reputation, type) && !full(book, type)) return type;
        if (unlocked(level, player, reputation, from) && !full(book, from)) return from;
        for (int t = 0; t < KEYS.length; t++) {
            if (unlocked(level, player, reputation, t) && !full(book, t)) return t;
        }
        return -1; // every type is full
    }

    /** How many living customers of a type a book holds: {@code maxPercent} of the
     *  messenger's total cap, at least one, {@code 0} when the percent is not positive. */
    public static int cap(int type) {
        // Example: a cap of 40 customers at 15 percent gives 6. A cap of 5 at 10 percent gives 0,
        // which is raised to 1.
        int percent = config(type).maxPercent.get();
        if (percent <= 0) return 0;
        return Math.max(1, Config.MESSENGER_MAX_CUSTOMERS.get() * percent / 100);
    }

    /** Whether the contact book already holds its full number of this type. */
    public static boolean full(MessengerBook.Book book, int type) {
        int living = 0;
        for (MessengerBook.Contact c : book.contacts) {
            // Only living customers count. Because of valid, untyped customers (-1) count against
            // the occasional cap.
            if (Bonds.customer(c) && !c.isGone() && valid(c.type) == type) living++;
        }
        return living >= cap(type);
    }

    /**
     * The type an existing customer gets from their history: any request over 112 g
     * makes a dealer; otherwise the most-asked ware decides — cannabis the occasional,
     * cocaine the addict, any other product or non-product ask the party-goer, no asks
     * the occasional.
     */
    public static int migrate(MessengerBook.Book book, MessengerBook.Contact contact) {
        // The contact's counted asks, plus the requests' products while not yet profiled.
        Map<String, Integer> asks = new LinkedHashMap<>(contact.wares);
        boolean bulk = false;
        for (MessengerBook.Request r : book.of(contact.id)) {
            // A single request over 112 grams anywhere in the contact's requests makes a dealer,
            // whatever the asks say.
            if (r.grams > 112) bulk = true;
            // Request products are counted as asks only while the contact is not profiled. After
            // that only contact.wares counts.
            if (!contact.profiled && r.product != null && !r.product.isEmpty()) {
                asks.merge(r.product, 1, Integer::sum);
            }
        }
        if (bulk) return DEALER;

        String favourite = null;
        int best = 0;
        // The strict comparison keeps the first ware to reach the top count, so a tie goes to
        // whichever key comes first in iteration order.
        for (Map.Entry<String, Integer> e : asks.entrySet()) {
            if (e.getValue() > best) { best = e.getValue(); favourite = e.getKey(); }
        }
        Wares.Ware ware = favourite == null ? null : Wares.byKey(favourite);
        // No asks at all gives occasional. A key Wares cannot resolve, or a ware without a
        // product, gives party.
        if (ware == null || ware.product() == null) return favourite == null ? OCCASIONAL : PARTY;
        if (ware.group().equals(Wares.CANNABIS)) return OCCASIONAL;
        if (ware.group().equals(Wares.COCAINE)) return ADDICT;
        return PARTY;
    }

    /** Sets a customer up as the given type: grams per order and days between orders
     *  rolled from the type's ranges, use per day from those, and an empty supply
     *  starting now. */
    public static void setUp(MessengerBook.Contact contact, int type, long now,
                             RandomSource random) {
        Config.CustomerType t = config(type);
        double a = t.gramsMin.get();
        // The max is raised to the min when the config range is inverted, so the roll collapses to
        // the min instead of going below it.
        double b = Math.max(a, t.gramsMax.get());
        double taste = a + random.nextDouble() * (b - a);
        // A party-goer's order covers one to four people.
        if (valid(type) == PARTY) taste *= 1 + random.nextInt(4);
        double p = t.daysMin.get();
        double q = Math.max(p, t.daysMax.get());
        contact.type = valid(type);
        contact.days = p + random.nextDouble() * (q - p);
        // Use per day is the order size over the interval. For example, 14 g every 7 days gives 2
        // g a day, and useBase keeps that starting rate.
        contact.use = taste / contact.days;
        contact.useBase = contact.use;
        contact.supply = 0;
        contact.supplyAt = now;
    }
}
