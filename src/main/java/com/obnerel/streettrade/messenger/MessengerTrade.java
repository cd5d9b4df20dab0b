/*
 * Keeps a book of customer requests per player in saved data on the overworld and moves each book
 * forward in game time. A regular player tick calls refresh, which finds or starts the book and
 * calls advance. advance expires open requests, turns returned packages into cash to collect, lets
 * bonds decay and, on each look, lets customers consume and write new requests. The player actions
 * send, decline, counter and collect each call refresh first, without a note, and then act on one
 * request found by id and contact. Requests go through the states 0 open, 1 closed by the player,
 * 2 expired, 3 on its way and 4 cash waiting. advance only raises the book's changed flag, and
 * refresh turns that flag into a save.
 */
package com.obnerel.streettrade.messenger;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.api.StreetGoods;
import com.obnerel.streettrade.brand.Reputation;
import com.obnerel.streettrade.cellar.CellarLabs;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;
import com.obnerel.streettrade.dispatch.Shipping;
import com.obnerel.streettrade.dispatch.ShippingOrders;
import com.obnerel.streettrade.mix.MixTrade;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.trade.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The logic behind the messenger app: customers write requests, the player
 * ships from the inventory, and the money waits to be collected once the
 * package is back. The book is kept server-wide on the overworld.
 */
@EventBusSubscriber(modid = "streettrade")
public final class MessengerTrade {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private MessengerTrade() {
    }

    /** Ticks between checks of a player's book (10 seconds). */
    public static final int INTERVAL = 200;
    /** How many finished requests are kept per contact. */
    public static final int HISTORY = 8;

    /**
     * award grants this advancement under the criterion "messenger" after every successful
     * shipment, whether of products or of goods.
     */
    public static final ResourceLocation DISPATCH_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("streettrade", "street/dispatch");

    /** Advancements that mark a player as having started trading. */
    private static final String[] IN_TRADE = {
            "first_bag", "mushrooms", "cocaine", "lab",
            "crack", "dirty_money", "order_terminal", "hash" };

    /** Customer names. */
    static final String[] NAMES = {
            "Jay", "Kev", "Big Mo", "Lil T", "Dani", "Rico", "Sascha", "Nico",
            "Vince", "Toni", "Marv", "Jojo", "Kenny", "Benni", "Ali", "Chris",
            "Sam", "Mel", "Lexi", "Dre", "Zoe", "Finn", "Ozzy", "Tariq",
            "Lina", "Smokey", "Dex", "Rafa", "Kimi", "Bo", "Jules", "Tyler",
            "Mika", "Ronny", "Elif", "Gabe", "Nina", "Paco", "Remy", "Sid",
            "Tess", "Yusuf", "Ivy", "Luca", "Mo", "Nate", "Ozan", "Pia",
            "Quinn", "Reggie", "Sky", "Theo", "Vic", "Wes", "Xavi" };

    /** Customer-meaningful weights in grams. */
    static final long[] NICE = { 1, 2, 3, 4, 5, 7, 10, 14, 20, 28,
            42, 56, 84, 112, 168, 224, 250, 500, 750, 1000, 1500, 2000, 3000,
            5000, 7500, 10000, 15000, 20000 };

    /** How many starting customers begin without any supply. */
    public static final int START_EMPTY = 4;

    /** How often per game day the customers are looked at. */
    public static final int LOOKS_PER_DAY = 48;

    /** How many customers who left are kept in the book. */
    public static final int MAX_GONE = 20;

    /** Checks every real player's book every {@link #INTERVAL} ticks. */
    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players count, and fake players are left out. The check follows each
        // player's own tick counter, so it runs once every INTERVAL of that player's ticks.
        if (event.getEntity() instanceof ServerPlayer player
                && !(player instanceof FakePlayer)
                && player.tickCount % INTERVAL == 0) {
            // Passes true because this regular check is the only caller that may show a note on
            // the action bar.
            refresh(player.serverLevel(), player, true);
        }
    }

    /**
     * Brings one player's book up to date and possibly tells them once.
     *
     * @param notify true on the regular check, false for checks brought in by
     *               terminal actions
     */
    public static void refresh(ServerLevel any, ServerPlayer player, boolean notify) {
        // The book lives on the overworld and runs on its clock.
        ServerLevel level = any.getServer().overworld();
        // The saved data is always read from the overworld, whatever dimension the player is in.
        MessengerBook data = MessengerBook.get(level);
        UUID uuid = player.getUUID();
        // peek does not create a book, so a player who never traded is not given an empty one on
        // every check.
        MessengerBook.Book book = data.peek(uuid);
        if (book == null) {
            // No book yet: only start one for a player who trades or still has
            // an open order from the old dispatch.
            ShippingOrders.Order old = ShippingOrders.get(level).peek(uuid);
            // Returns before anything is created, so nothing is saved for players outside the
            // trade.
            if (!inTrade(player) && !(old != null && old.open())) return;
            // A new book is saved even when advance then changes nothing, because creating it is
            // itself new data.
            book = data.book(uuid);
            data.setDirty();
        }

        // The overworld's game time and random source drive every step, so all dimensions share
        // one clock.
        Component note = advance(level, uuid, book, level.getGameTime(), level.random);
        // The flag is cleared here so that the next advance starts clean; advance never saves on
        // its own.
        if (book.changed) {
            book.changed = false;
            data.setDirty();
        }
        // With true, displayClientMessage shows the note on the action bar. Checks started by
        // terminal actions and a disabled config setting both stay silent.
        if (note != null && notify && Config.MESSENGER_NOTIFY.get()) player.displayClientMessage(note, true);
    }

    /**
     * Moves the book up to {@code now}. Does not save.
     *
     * @return the note worth showing, or null
     */
    @Nullable
    public static Component advance(ServerLevel level, UUID uuid,
                                    MessengerBook.Book book, long now, RandomSource random) {
        // note keeps the latest ordinary message. gone keeps the latest message about a customer
        // leaving, and at the end it wins over note.
        Component note = null;
        Component gone = null;

        // An open order from the old dispatch is taken over once.
        if (!book.migrated) {
            // The flag is set before the take-over, so it runs only once even when there is no old
            // order to take.
            book.migrated = true;
            book.changed = true;
            takeOverOrder(level, uuid, book, now);
        }
        // Older books learn what they sell from their open requests
        if (!book.assorted) {
            // Adds the product key of every open request whose ware still resolves, so a book
            // written before sells existed still knows what it offers.
            book.assorted = true;
            book.changed = true;
            for (MessengerBook.Request r : book.requests)
                if (r.state == MessengerBook.OPEN && Wares.byKey(r.product) != null) book.sells.add(r.product);
        }
        // Relationship fields for contacts that still lack them
        if (Bonds.init(level, book, now)) book.changed = true;

        // The calendar day index that the bond and demand calls below use for their day-based
        // rules.
        long today = CalendarBridge.dayIndex(level, now);
        for (MessengerBook.Request r : book.requests) {
            MessengerBook.Contact c = book.contact(r.contact);
            // Only customer contacts on requests without flag 8 (the adopted legacy ones) affect
            // bonds and demand.
            boolean profile = Bonds.customer(c) && (r.flags & MessengerBook.LEGACY) == 0;

            // Open request ran out unanswered
            if (r.state == MessengerBook.OPEN && now > r.expires) {
                // The close time is the expiry time, not now, because this check may run well
                // after the request ran out.
                r.state = MessengerBook.EXPIRED;
                r.closed = r.expires;
                book.changed = true;
                if (profile) {
                    Demand.elsewhere(c);  // the customer found someone else
                    // The boolean from Bonds.expired says whether the customer left; if so,
                    // setback returns the note about it.
                    Component g = setback(book, c, Bonds.expired(c, now, random), now, random);
                    if (g != null) gone = g;
                }
                // An expired request is done for this pass and cannot also be collected.
                continue;
            }

            // Package is back: the money waits to be collected
            if (r.state == MessengerBook.ON_WAY && r.back <= now) {
                // The full due amount becomes collectable cash. collect later pays it out and
                // leaves in cash whatever could not be paid.
                r.state = MessengerBook.BACK;
                r.cash = r.due;
                book.changed = true;
                // This arrival note may still be replaced, by a referral note here or by a
                // new-request note later in the same call.
                note = Component.translatable("message.streettrade.messenger.arrived",
                        name(book, r.contact));
                if (profile) {
                    Demand.arrived(c, r);
                    // Only a complete delivery deserves a referral
                    boolean complete = (r.flags & DispatchBoxBlockEntity.Shipment.INTERCEPTED) == 0 && r.sent - r.lost >= r.grams;
                    // Bonds.arrived runs for every delivery, but its result, whether the customer
                    // left, is only used when the delivery is incomplete.
                    boolean went = Bonds.arrived(c, r, now, today, random);
                    if (!complete) {
                        Component g = setback(book, c, went, now, random);
                        if (g != null) gone = g;
                    } else {
                        // A successful referral replaces the arrival note with one that names both
                        // the customer and the new friend.
                        MessengerBook.Contact friend = Demand.refer(level, uuid, book, c, r, now, random);
                        if (friend != null) note = Component.translatable(
                                "message.streettrade.messenger.referred",
                                name(book, c.id), name(book, friend.id));
                    }
                }
            }
        }

        // Whether any ware the book sells is unlocked; decay is told this so it can treat a player
        // with nothing to sell differently.
        boolean active = live(level, uuid, book);
        // Contacts who have already left are skipped and keep their bond as it was.
        for (MessengerBook.Contact c : book.contacts) {
            if (Bonds.customer(c) && !c.isGone()
                    && Bonds.decay(c, today, active)) book.changed = true;
        }

        // A new book has no look time yet, so it gets one now and its first look happens in this
        // same call.
        if (book.next <= 0) {
            book.next = now;
            book.changed = true;
        }
        // A look happens at most once per call, however many look times have passed since the last
        // call.
        if (now >= book.next) {
            // setUp runs first so that new or untyped customers already have a type when demand is
            // rolled.
            setUp(level, uuid, book, now, random);
            Component wrote = demand(level, uuid, book, now, today, random);
            if (wrote != null) note = wrote;
            // Customers are looked at LOOKS_PER_DAY times a game day.
            book.next = now + Math.max(20, CalendarBridge.dayTicks() / LOOKS_PER_DAY);
            book.changed = true;
        }
        // Pruning runs after all changes, so requests and contacts closed in this call are counted
        // too.
        if (prune(book)) book.changed = true;
        if (pruneGone(book)) book.changed = true;

        // A leaving note is shown in preference to any other note from the same call.
        return gone != null ? gone : note;
    }

    /**
     * A setback for {@code c} reaches their friends too. If {@code c} went,
     * friends may follow and the note about the leaving is returned.
     */
    @Nullable
    static Component setback(MessengerBook.Book book, MessengerBook.Contact c,
                             boolean went, long now, RandomSource random) {
        // Friends take the setback whether or not the customer leaves.
        Demand.setbackFriends(book, c, now, random);
        if (went) {
            Demand.friendsLeave(book, c, now, random);
            // The note names only the customer who left, not the friends who followed.
            return goneNote(book, c);
        }
        return null;
    }

    /**
     * Gives customers without a type one, and adds the starting customers once.
     */
    static void setUp(ServerLevel level, UUID uuid,
                      MessengerBook.Book book, long now, RandomSource random) {
        // Called again here because roll reaches setUp without going through advance.
        Bonds.init(level, book, now);

        // Customers without a type get one and a random supply
        for (MessengerBook.Contact c : book.contacts) {
            // A negative type marks a customer without a type. migrate chooses the type from what
            // the book already holds, and a random supply is then given on top.
            if (Bonds.customer(c) && c.type < 0) {
                CustomerTypes.setUp(c, CustomerTypes.migrate(book, c), now, random);
                Demand.randomSupply(c, random);
                book.changed = true;
            }
        }
        // The starting customers are added only once per book, even if later ones leave.
        if (!book.started) {
            book.started = true;
            book.changed = true;
            // Only the shortfall is added. With 3 occasional, 2 party and 1 active customer, 4 are
            // added; when active already covers both settings, none are.
            int have = Demand.active(book);
            int occasional = Config.MESSENGER_START_OCCASIONAL.get();
            int missing = occasional + Config.MESSENGER_START_PARTY.get() - have;
            for (int i = 0; i < missing; i++) {
                // The first (occasional − have) new customers get type 0 and the rest get type 1.
                // Continuing the example, the first two get type 0 and the other two get type 1.
                // Because START_EMPTY is 4, none of these four get a supply.
                MessengerBook.Contact c = newCustomer(level, book,
                        i < occasional - have ? CustomerTypes.OCCASIONAL : CustomerTypes.PARTY, now, random);
                // The first START_EMPTY begin without supply
                if (i >= START_EMPTY) Demand.randomSupply(c, random);
            }
        }
    }

    /** The wares the book sells that the player's reputation has unlocked. */
    static List<Wares.Ware> liveWares(ServerLevel level, UUID uuid, MessengerBook.Book book) {
        // The player's best reputation points decide which wares are unlocked.
        int points = Reputation.get(level).best(uuid);
        // A fresh copy of the sold wares, so the filter below never touches the book.
        List<Wares.Ware> wares = new ArrayList<>(sold(book));
        wares.removeIf(w -> !w.unlocked(points));
        return wares;
    }

    /**
     * A contact with any open request is busy. demand and roll skip busy contacts, so each
     * customer has at most one open request from those paths.
     */
    static boolean busy(MessengerBook.Book book, MessengerBook.Contact c) {
        for (MessengerBook.Request r : book.of(c.id)) if (r.state == MessengerBook.OPEN) return true;
        return false;
    }

    /**
     * Lets every typed customer consume, and those who need something and
     * write today ask for a ware.
     */
    @Nullable
    static Component demand(ServerLevel level, UUID uuid, MessengerBook.Book book,
                            long now, long today, RandomSource random) {
        // Worked out once per look and shared by every customer.
        List<Wares.Ware> wares = liveWares(level, uuid, book);
        boolean weekend = Demand.weekend(level, now);
        Component note = null;
        // The loop runs over a copy, so it is not disturbed if the calls below add or remove
        // contacts.
        for (MessengerBook.Contact c : new ArrayList<>(book.contacts)) {
            // Only present customers with a type take part in a look.
            if (!Bonds.customer(c) || c.isGone() || c.type < 0) continue;
            // Consumption happens before the checks below, so even customers who cannot write this
            // time use up their supply.
            Demand.consume(level, c, now);
            // No unlocked wares, an open request already waiting, or no current need all mean no
            // request.
            if (wares.isEmpty() || busy(book, c) || !Demand.needs(c)) continue;
            if (!Demand.writesToday(uuid, c, today, weekend)) continue;
            // The ware is chosen before the rival check, because that check is made for a specific
            // ware.
            Wares.Ware w = wareFor(c, wares, random);
            // A rival got the deal
            if (Demand.rival(uuid, book, c, w, today, random)) {
                Demand.elsewhere(c);
                // A deal lost to a rival still counts as bought elsewhere and raises the rival
                // counter, but writes no request.
                c.rival++;
                continue;
            }
            MessengerBook.Request r = request(level, uuid, book, c, w, now, random);
            // When several customers write in one look, the note names only the last of them.
            book.requests.add(r);
            Bonds.requested(c, r, today);
            note = Component.translatable("message.streettrade.messenger.new",
                    name(book, r.contact), w.amount(r.grams), w.displayName());
        }
        return note;
    }

    /**
     * The ware a customer asks for: one their type wants if there is any,
     * otherwise any of the wares.
     */
    static Wares.Ware wareFor(MessengerBook.Contact c,
                              List<Wares.Ware> wares, RandomSource random) {
        // The wares this customer's type wants, in the order of the given list.
        List<Wares.Ware> his = new ArrayList<>();
        for (Wares.Ware w : wares) if (CustomerTypes.wants(c.type, w)) his.add(w);
        // Falls back to all the wares when the type wants none of them.
        return pickWare(his.isEmpty() ? wares : his, random);
    }

    /**
     * Keeps only the {@link #MAX_GONE} customers who left most recently.
     *
     * @return true when something was removed
     */
    public static boolean pruneGone(MessengerBook.Book book) {
        // Collects the customers who have left; other contacts are never pruned here.
        List<MessengerBook.Contact> gone = new ArrayList<>();
        for (MessengerBook.Contact c : book.contacts) {
            if (!Bonds.customer(c) || !c.isGone()) continue;
            gone.add(c);
        }
        if (gone.size() <= MAX_GONE) return false;
        // Sorted by leaving time, newest first, so the entries from MAX_GONE onwards are the
        // oldest. With 23 gone, the three oldest are considered for removal.
        gone.sort((a, b) -> Long.compare(b.gone, a.gone));
        boolean any = false;
        for (MessengerBook.Contact c : gone.subList(MAX_GONE, gone.size())) {
            // A customer with a pending chat stays
            if (CustomerChats.pending(book, c)) continue;
            // Their requests are removed together with them, so no request is left pointing at a
            // missing contact.
            book.requests.removeIf(r -> r.contact.equals(c.id));
            book.contacts.remove(c);
            any = true;
        }
        return any;
    }

    /** Whether the book sells any ware the player has unlocked. */
    static boolean live(ServerLevel level, UUID uuid, MessengerBook.Book book) {
        // Stops at the first unlocked ware, so this equals a non-empty liveWares without building
        // the list.
        int points = Reputation.get(level).best(uuid);
        for (Wares.Ware w : sold(book)) if (w.unlocked(points)) return true;
        return false;
    }

    /** The note that a customer left. */
    static Component goneNote(MessengerBook.Book book, MessengerBook.Contact c) {
        // The customer's shown name goes into the message, so it follows whatever name gives.
        return Component.translatable("message.streettrade.messenger.gone",
                name(book, c.id));
    }

    /**
     * Whether the player has started trading: any reputation, or one of the
     * trade advancements done.
     */
    static boolean inTrade(ServerPlayer player) {
        // Any reputation above zero is enough, without looking at advancements.
        if (Reputation.get(player.serverLevel()).best(player.getUUID()) > 0) return true;
        for (String id : IN_TRADE) {
            AdvancementHolder adv = player.server.getAdvancements().get(
                    ResourceLocation.fromNamespaceAndPath("streettrade", "street/" + id));
            // An advancement id that the server does not know is skipped rather than counted.
            if (adv != null && player.getAdvancements().getOrStartProgress(adv).isDone()) return true;
        }
        return false;
    }

    /** The player's best reputation as a share of the maximum, 0 to 1. */
    static double reputation(ServerLevel level, UUID uuid) {
        // Clamped to the range 0 to 1. A best of 250 points with a maximum of 1000 gives 0.25.
        return Math.max(0, Math.min(1, Reputation.get(level).best(uuid)
                / (double) Config.REP_MAX.get()));
    }

    /** Open requests allowed: from the no-reputation to the top-reputation setting. */
    public static int maxOpen(double rep) {
        int low = Config.MESSENGER_MAX_OPEN_NO_REP.get();
        // high is raised to low if set below it, so the range never turns around.
        int high = Math.max(low, Config.MESSENGER_MAX_OPEN_TOP_REP.get());
        // With low 2, high 6 and a reputation of 0.5 this gives 4; a reputation of 0.3 gives 3.2,
        // which rounds to 3.
        return (int) Math.round(low + (high - low) * rep);
    }

    // --- the amount --------------------------------------------------------

    /**
     * The largest customer-meaningful weight up to {@code grams}; above the
     * table, rounded down to whole thousands.
     */
    public static long nice(long grams) {
        // Starts at 1, so any weight below the smallest entry still returns 1.
        long out = 1;
        for (long n : NICE) if (n <= grams) out = n;
        // nice(30) gives 28, nice(20000) gives 20000 from the table, and nice(23456) gives 23000.
        return grams > NICE[NICE.length - 1] ? grams / 1000 * 1000 : out;
    }

    /**
     * Rounds {@code grams} to one of the neighbouring nice weights, upwards
     * with a chance that grows the closer it is to the upper one.
     */
    public static long niceAbout(double grams, RandomSource random) {
        // Takes the floor, at least 1, and finds the nice weight at or below it.
        long low = nice(Math.max(1, (long) Math.floor(grams)));
        // A weight that already is a nice weight, or one below 1, comes back as it is.
        if (low >= grams) return low;
        long high = low;
        // The upper neighbour is the next table entry, or 1000 more once the weight is above the
        // table.
        if (low < NICE[NICE.length - 1]) {
            for (long n : NICE) if (n > low) { high = n; break; }
        } else high = low + 1000;
        if (high <= low) return low;
        // For 25 g the neighbours are 20 and 28, so the chance of rounding up to 28 is 5/8.
        return random.nextDouble() < (grams - low) / (double) (high - low) ? high : low;
    }

    /** The wares the book sells. Unknown keys are skipped. */
    public static List<Wares.Ware> sold(MessengerBook.Book book) {
        // Keeps the order of book.sells.
        List<Wares.Ware> out = new ArrayList<>();
        for (String key : book.sells) {
            Wares.Ware w = Wares.byKey(key);
            if (w != null) out.add(w);
        }
        return out;
    }

    /**
     * Two steps: a group is chosen first, then a ware within that group, so a
     * group with many wares does not win by count alone.
     */
    public static Wares.Ware pickWare(List<Wares.Ware> wares, RandomSource random) {
        // Groups are kept in the order they are first seen. The list must not be empty, and every
        // caller checks this first.
        List<ResourceLocation> groups = new ArrayList<>();
        for (Wares.Ware w : wares) if (!groups.contains(w.group())) groups.add(w.group());
        ResourceLocation group = groups.get(random.nextInt(groups.size()));
        List<Wares.Ware> in = new ArrayList<>();
        for (Wares.Ware w : wares) if (w.group().equals(group)) in.add(w);
        // With three wares in one group and one in another, the single ware is picked half the
        // time and each of the three a sixth of the time.
        return in.get(random.nextInt(in.size()));
    }

    /** Rolls a request from a free customer, picked by bond weight. */
    @Nullable
    public static MessengerBook.Request roll(ServerLevel level, UUID uuid,
                                            MessengerBook.Book book, long now, RandomSource random) {
        // No unlocked ware means no request, and setUp is not run at all.
        List<Wares.Ware> wares = liveWares(level, uuid, book);
        if (wares.isEmpty()) return null;
        // setUp runs first so that a fresh book has its starting customers and types before
        // picking.
        setUp(level, uuid, book, now, random);
        // Only typed customers without an open request
        List<MessengerBook.Contact> free = new ArrayList<>();
        int total = 0;
        for (MessengerBook.Contact c : book.contacts) {
            if (!Bonds.customer(c) || c.isGone() || c.type < 0) continue;
            if (busy(book, c)) continue;
            free.add(c);
            // Customers are weighted by bond, so a stronger bond makes a request from them more
            // likely.
            total += Bonds.weight(c);
        }
        if (free.isEmpty()) return null;
        // The default is the last free customer. If every weight is 0, the roll stays at 0, never
        // goes below, and this one is chosen.
        MessengerBook.Contact who = free.get(free.size() - 1);
        // With weights 3, 1 and 2 the total is 6. A roll of 4 goes to 1, then 0, then −2, so the
        // third customer is chosen.
        int roll = random.nextInt(Math.max(1, total));
        for (MessengerBook.Contact c : free) {
            roll -= Bonds.weight(c);
            if (roll < 0) {
                who = c;
                break;
            }
        }
        // The request is returned but not added to the book; adding it is left to the caller.
        return request(level, uuid, book, who, wareFor(who, wares, random), now, random);
    }

    /**
     * One request of a customer for a ware: amount, grade, price, expiry and
     * sometimes a wish.
     */
    public static MessengerBook.Request request(ServerLevel level,
                                                UUID uuid, MessengerBook.Book book,
                                                MessengerBook.Contact c, Wares.Ware ware,
                                                long now, RandomSource random) {
        double rep = reputation(level, uuid);
        int bond = c.bond;
        MessengerBook.Request r = new MessengerBook.Request();
        // Takes the next id from the book, so every request gets a number of its own even before
        // it is stored.
        r.id = book.nextId();
        r.contact = c.id;
        r.product = ware.key();

        // A goods ware has no product.
        if (ware.product() == null) {
            // Goods have their own amounts
            rollGoods(ware.goods(), r, rep, bond, now, random);
            price(book, c, r, random);
            return r;
        }

        Product product = ware.product();
        // The best lab tier the player has reached.
        int tier = CellarLabs.get(level).best(uuid);
        // The highest grade asked for is the larger of the lab tier and three times the
        // reputation, at most 3. A reputation of 0.7 with tier 1 gives 2.
        int cap = Math.min(Grade.TOP, Math.max(tier, (int) Math.floor(rep * 3)));
        // An ungraded product asks for grade 0. Type 3 asks for grade 1 or 2; every other type
        // asks for 0 up to the cap.
        if (!ShippingOrders.graded(product)) r.minGrade = 0;
        else if (c.type == CustomerTypes.RICH) r.minGrade = Math.min(Grade.TOP, 1 + random.nextInt(2));
        else r.minGrade = random.nextInt(cap + 1);
        // Use per day times days, raised by a share of the reputation. With use 2, days 7,
        // reputation 0.5 and a 50 percent setting, this gives 14 × 1.25 = 17.5 g.
        double grams = c.use * c.days
                * (1 + rep * Config.MESSENGER_REP_GRAMS_PERCENT.get() / 100.0);
        // The player's addiction level makes orders bigger
        int hooked = ShippingOrders.get(level).addiction(level, uuid);
        // The setting is in hundredths of a percent per addiction level, so the divisor is 10000.
        grams *= 1 + hooked * Config.MIX_SHIP_ADDICTION_SIZE.get() / 10000.0;
        // The bond scales the amount
        r.grams = Math.max(1, niceAbout(Math.max(1, grams * Bonds.gramsFactor(bond)), random));
        price(book, c, r, random);
        r.created = now;
        // The expiry is at least 20 ticks away, even with a very small days setting.
        r.expires = now + Math.max(20, Math.round(Config.MESSENGER_EXPIRE_DAYS.get() * CalendarBridge.dayTicks()));
        r.state = MessengerBook.OPEN;

        // Sometimes the customer wishes for a strength range, maybe an effect too
        r.variant = random.nextInt(4);
        if (random.nextInt(100) < Config.MESSENGER_WISH_PERCENT.get()) {
            // The wished strength starts 1 to 3 above the product's base and spans 2 to 3 more.
            r.strMin = Mixing.baseStrength(product) + 1 + random.nextInt(3);
            r.strMax = r.strMin + 2 + random.nextInt(2);
            // An effect is wished for in half of the wishes, and only when the registry lists any
            // good effects.
            List<ResourceLocation> good = MixTrade.goodEffects(level.registryAccess());
            if (!good.isEmpty() && random.nextBoolean())
                r.effect = good.get(random.nextInt(good.size())).toString();
        }
        return r;
    }

    /**
     * The price as a percentage of the base price, from the customer type's
     * pay range and the bond. Some customers haggle: then the full price
     * becomes the counter and their lower wish the percent.
     */
    static void price(MessengerBook.Book book, MessengerBook.Contact c,
                      MessengerBook.Request r, RandomSource random) {
        Config.CustomerType t = CustomerTypes.config(c.type);
        int low = t.payMin.get();
        // A whole percent between payMin and payMax, both included; a maximum below the minimum
        // gives exactly the minimum. With 90 and 110 it lies anywhere from 90 to 110.
        int pay = low + random.nextInt(Math.max(low, t.payMax.get()) - low + 1);
        // Integer math: the ware's base price percent is scaled by pay, then adjusted for the
        // bond, and is at least 1.
        int full = Math.max(1, Bonds.pricePercent(Demand.price(book, r.product) * pay / 100, c.bond));
        r.percent = full;
        r.counter = 0;
        // Loyal customers haggle at least at the loyal rate
        int haggle = Math.max(t.haggle.get(), c.bond >= Bonds.STAGE_FROM[2] ? Config.MESSENGER_LOYAL_HAGGLE_PERCENT.get() : 0);
        if (random.nextInt(100) < haggle) {
            int hLow = t.haggleMin.get();
            // The wish is drawn the same way as pay, between haggleMin and haggleMax.
            int wish = hLow + random.nextInt(Math.max(hLow, t.haggleMax.get()) - hLow + 1);
            // Only a wish below the full price counts
            int his = Math.max(1, full * wish / 100);
            if (his < full) { r.counter = full; r.percent = his; }
        }
    }

    /**
     * A goods request: an amount in steps between the smallest and the
     * largest size for the reputation and bond, no grade, no wish.
     */
    public static MessengerBook.Request rollGoods(StreetGoods goods, MessengerBook.Request r,
                                                  double rep, int bond, long now, RandomSource random) {
        // The largest size moves in a straight line from the no-reputation size to the
        // top-reputation size.
        int largest = (int) Math.round(goods.largestNoRep()
                + (goods.largestTopRep() - goods.largestNoRep()) * rep);
        // The bond may raise the largest size, never above the top-reputation one
        largest = Math.max(largest, Math.min(goods.largestTopRep(),
                (int) Math.round(largest * Bonds.gramsFactor(bond))));
        int step = goods.step();
        // The smallest size is rounded up to whole steps and the largest rounded down, at least
        // the smallest. With smallest 5, step 4 and largest 30, the amount is one of 8, 12 and so
        // on up to 28.
        int lo = (goods.smallest() + step - 1) / step;
        int hi = Math.max(lo, largest / step);
        r.grams = (long) step * (lo + random.nextInt(hi - lo + 1));
        r.minGrade = 0;
        r.percent = Bonds.pricePercent(100, bond);
        r.created = now;
        r.expires = now + Math.max(20, Math.round(Config.MESSENGER_EXPIRE_DAYS.get() * CalendarBridge.dayTicks()));
        r.state = MessengerBook.OPEN;
        // The variant covers both the wording and which ask key is used, four wordings for each
        // key.
        r.variant = random.nextInt(4 * goods.askKeys().size());  // wording times ask key
        return r;
    }

    /** Adds a new customer of {@code type} with a free name and a unique id. */
    public static MessengerBook.Contact newCustomer(ServerLevel level,
                                                    MessengerBook.Book book, int type, long now, RandomSource random) {
        // A mutable copy, because the names in use are removed from it below.
        List<String> names = new ArrayList<>(List.of(NAMES));
        List<String> gone = new ArrayList<>();
        for (MessengerBook.Contact c : book.contacts) {
            // Each contact removes one occurrence of its name, whether it is still there or gone.
            names.remove(c.name);
            if (c.isGone()) gone.add(c.name);
        }
        // When all names are taken, reuse the names of customers who left
        for (MessengerBook.Contact c : book.contacts) if (!c.isGone()) gone.remove(c.name);
        // When no name is left, gone customers' names are reused, and if even those are all taken,
        // the full list is used again.
        if (names.isEmpty()) names = gone.isEmpty() ? new ArrayList<>(List.of(NAMES)) : gone;
        String name = names.get(random.nextInt(names.size()));
        String tail = "_" + name.toLowerCase(Locale.ROOT).replace(' ', '_');
        // The number starts at contacts + 1 and goes up until the id is free. With five contacts
        // and the name "Big Mo", the id is "c6_big_mo" unless that one already exists.
        int n = book.contacts.size() + 1;
        while (book.contact("c" + n + tail) != null) n++;
        MessengerBook.Contact c = MessengerBook.Contact.customer("c" + n + tail,
                name, now, CalendarBridge.dayIndex(level, now), Config.MESSENGER_BOND_START.get());
        CustomerTypes.setUp(c, type, now, random);
        book.contacts.add(c);
        book.changed = true;
        return c;
    }

    /** Keeps the finished requests per contact down so the book does not grow forever. */
    static boolean prune(MessengerBook.Book book) {
        // Requests are counted per contact, in the order book.of returns them.
        boolean any = false;
        for (MessengerBook.Contact c : book.contacts) {
            List<MessengerBook.Request> closed = new ArrayList<>();
            for (MessengerBook.Request r : book.of(c.id)) {
                // Open requests, requests on their way and requests with cash still unpaid are
                // never pruned.
                if (r.state == MessengerBook.OPEN || r.state == MessengerBook.ON_WAY
                        || r.cash > 0) continue;   // still open or money waiting: keep
                closed.add(r);
            }
            // Removes the first entries beyond the HISTORY newest; with 11 closed requests the
            // first 3 are removed.
            for (int i = 0; i < closed.size() - HISTORY; i++) {
                book.requests.remove(closed.get(i));
                any = true;
            }
        }
        return any;
    }

    /**
     * Turns the still valid order of the old dispatch into an open request
     * of a new customer and clears the old order.
     */
    static void takeOverOrder(ServerLevel level, UUID uuid, MessengerBook.Book book, long now) {
        // Reads the single order that the old dispatch kept for this player.
        ShippingOrders orders = ShippingOrders.get(level);
        ShippingOrders.Order order = orders.peek(uuid);
        // Only an open order that has a ware, and has not yet expired, is taken over.
        if (order == null || !order.open() || order.ware() == null) return;
        if (order.until() < now) return;   // already expired
        MessengerBook.Request r = new MessengerBook.Request();
        MessengerBook.Contact c = newCustomer(level, book,
                order.grams() > 112L ? CustomerTypes.DEALER : CustomerTypes.OCCASIONAL, now, level.random);
        r.id = book.nextId();
        r.contact = c.id;
        r.product = order.product();
        r.minGrade = order.minGrade();
        r.grams = order.grams();
        r.percent = order.percent();
        r.created = now;
        // Keeps the old order's expiry, not a new one.
        r.expires = order.until();
        r.state = MessengerBook.OPEN;
        r.variant = level.random.nextInt(4);
        r.strMin = order.strMin();
        r.strMax = order.strMax();
        r.effect = order.effect();
        book.requests.add(r);
        // The old order is replaced by an empty one, so the old dispatch no longer shows it.
        orders.put(uuid, new ShippingOrders.Order("", 0, 0, 0, 0, 0));
    }

    /** The result of a player action: code, message and its style. */
    public record Answer(String code, Component text, String kind) {
        /**
         * Only the code "ok" counts as success; every other code is a refusal or a partial result.
         */
        public boolean ok() { return "ok".equals(code); }
    }

    /**
     * Moves the old dispatching into the book: shipments on their way become
     * sent requests, waiting money becomes one request to collect.
     */
    public static void adoptLegacy(ServerLevel any, UUID owner,
                                   List<DispatchBoxBlockEntity.Shipment> shipments, long cash) {
        // With nothing to adopt, no book is created.
        if (shipments.isEmpty() && cash <= 0) return;
        ServerLevel level = any.getServer().overworld();
        MessengerBook data = MessengerBook.get(level);
        // Creates the book if there is none. Everything adopted is held by one contact with the id
        // "courier", added once.
        MessengerBook.Book book = data.book(owner);
        long now = level.getGameTime();

        // One anonymous courier holds the old shipments
        if (book.contact("courier") == null)
            book.contacts.add(new MessengerBook.Contact("courier",
                    "", MessengerBook.KIND_COURIER, 0));
        // Each old shipment becomes a request on its way, flagged 8 so that bonds and demand
        // ignore it. advance turns it into cash once its back time has passed.
        for (DispatchBoxBlockEntity.Shipment s : shipments) {
            MessengerBook.Request r = legacy(book, now);
            r.state = MessengerBook.ON_WAY;
            r.grams = s.grams();
            r.sent = s.grams();
            r.back = s.back();
            r.due = s.due();
            r.lost = s.lost();
            r.flags = s.flags() | MessengerBook.LEGACY;
        }
        // Waiting money becomes one request that is ready to collect straight away.
        if (cash > 0) {
            MessengerBook.Request r = legacy(book, now);
            r.state = MessengerBook.BACK;
            r.back = now;
            r.due = cash;
            r.cash = cash;
            r.flags = MessengerBook.LEGACY;
        }
        // Saved here because this path does not go through refresh.
        data.setDirty();
    }

    /**
     * All times are set to now, and the request is added to the book before its caller fills in
     * the rest.
     */
    private static MessengerBook.Request legacy(MessengerBook.Book book, long now) {
        MessengerBook.Request r = new MessengerBook.Request();
        r.id = book.nextId();
        r.contact = "courier";
        r.created = now;
        r.closed = now;
        r.expires = now;
        book.requests.add(r);
        return r;
    }

    // --- player actions ----------------------------------------------------

    /** The request as an order for the shipping math. */
    public static ShippingOrders.Order asOrder(MessengerBook.Request r) {
        // The field between the expiry and the strength range is always 0 for requests.
        return new ShippingOrders.Order(r.product, r.minGrade, r.grams, r.percent,
                r.expires, 0, r.strMin, r.strMax, r.effect);
    }

    /** The agreed price for the whole request. */
    public static long offer(MessengerBook.Request r) {
        // Unknown wares are worth nothing. Goods are priced per unit; products use the middle of
        // their price range at the percent, set by the minimum grade, times the grams.
        Wares.Ware ware = Wares.byKey(r.product);
        if (ware == null) return 0;
        if (ware.goods() != null) return r.grams * perUnit(ware.goods(), r.percent);
        Product product = ware.product();
        // With 800 and 1200 cents the middle is 1000, and at 90 percent the price per gram before
        // grading is 900.
        long middle = (product.minCents() + product.maxCents()) / 2;
        return r.grams * Grade.price(middle * r.percent / 100, r.minGrade);
    }

    /** The price at the full percent, regardless of the customer's haggled one. */
    public static long fullOffer(MessengerBook.Request r) {
        // Swaps the counter in for the percent for a moment and puts the haggled percent back
        // afterwards, so the request is left unchanged.
        if (r.counter <= 0) return offer(r);
        int his = r.percent;
        r.percent = r.counter;
        long full = offer(r);
        r.percent = his;
        return full;
    }

    /** A goods ware's price per unit, at a stored percent. */
    public static long perUnit(StreetGoods goods, int percent) {
        // Added as long to avoid int overflow. With 300 and 500 cents the middle is 400, which at
        // 110 percent gives 440 per unit.
        long middle = ((long) goods.minCents() + goods.maxCents()) / 2;
        return middle * percent / 100;
    }

    /** The most that may be sent for a request of {@code asked}. */
    public static long maxSent(long asked) {
        // Overshoot is rounded up and is at least one unit. With 28 asked and a 10 percent
        // setting, (280 + 99) / 100 = 3, so up to 31 may be sent.
        long over = (asked * Config.MESSENGER_MAX_OVER_PERCENT.get() + 99) / 100;
        return asked + Math.max(1, over);
    }

    /**
     * Which inventory slots give how many items, the units picked, and how
     * many units are missing.
     */
    public record Pick(List<Integer> slots, List<Integer> counts, long grams, long missing) {}

    /**
     * For products: stacks that ship and fit the order's product, grade and wish, counted in grams
     * per item.
     */
    public static Pick pick(List<ItemStack> items, ShippingOrders.Order order, long grams) {
        return pick(items, stack -> Shipping.ships(stack) && Shipping.fits(order, stack),
                product -> Product.gramsPerItem(product), grams);
    }

    /**
     * Picks items that cover at least {@code grams} with the smallest total
     * possible, largest units first.
     */
    public static Pick pick(List<ItemStack> items, Predicate<ItemStack> fits,
                            ToIntFunction<ItemStack> units, long grams) {
        // Each candidate holds its slot, units per item, stack count and items taken, which is
        // filled in below.
        List<int[]> cands = new ArrayList<>();  // slot, units per item, count, taken
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty() || !fits.test(stack)) continue;
            // Empty or unfitting stacks are skipped, and every item counts as at least one unit.
            cands.add(new int[]{i, Math.max(1, units.applyAsInt(stack)), stack.getCount(), 0});
        }
        // List.sort is stable, so stacks with the same unit size stay in slot order.
        cands.sort(Comparator.comparingInt(c -> -c[1]));
        long have = 0;
        // Largest unit first, the same order smallestCover uses for its arrays.
        TreeMap<Integer, Long> byUnit = new TreeMap<>(Comparator.reverseOrder());
        for (int[] c : cands) { have += (long) c[1] * c[2]; byUnit.merge(c[1], (long) c[2], Long::sum); }
        // Not enough in total: nothing is picked, and missing is the shortfall.
        if (have < grams) return new Pick(List.of(), List.of(), 0, grams - have);

        // One count per unit size, in the map's order.
        long[] chosen = smallestCover(byUnit, grams);
        // Take the chosen count of each unit size from its stacks in order
        int u = 0;
        for (Map.Entry<Integer, Long> e : byUnit.entrySet()) {
            // The counts are read in map order, matching the order smallestCover filled them in.
            long left = chosen[u++];
            for (int[] c : cands) {
                if (c[1] != e.getKey() || left <= 0) continue;
                // Each size's count is taken from its stacks in slot order until it is used up.
                c[3] = (int) Math.min(c[2], left);
                left -= c[3];
            }
        }
        List<Integer> slots = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        long total = 0;
        // The total may be above the asked amount, but never by as much as the largest unit used.
        for (int[] c : cands) if (c[3] > 0) {
            slots.add(c[0]);
            counts.add(c[3]);
            total += (long) c[1] * c[3];
        }
        return new Pick(slots, counts, total, 0);
    }

    /**
     * How many items of each unit size give the smallest total of at least
     * {@code grams} within the stock. Without such a total, all stock.
     */
    private static long[] smallestCover(TreeMap<Integer, Long> byUnit, long grams) {
        // Flattens the map into parallel arrays of units and stock, largest unit first.
        int n = byUnit.size();
        int[] units = new int[n];
        long[] stock = new long[n];
        int i = 0;
        for (Map.Entry<Integer, Long> e : byUnit.entrySet()) { units[i] = e.getKey(); stock[i++] = e.getValue(); }

        // A smallest cover always ends below grams plus the largest unit, because if it went that
        // far over, one item could be dropped and it would still cover.
        int cap = (int) Math.min(Integer.MAX_VALUE - 1, grams + units[0]);
        // from[t] is the index of the size that last reached total t, −1 if t is unreached;
        // used[t] counts the items of that size on the way to t.
        int[] from = new int[cap + 1];
        int[] used = new int[cap + 1];
        Arrays.fill(from, -1);
        // Total 0 is marked with n, which matches no size index, so every size can start from
        // zero.
        from[0] = n;
        // Sizes are tried largest first. Totals go up, so a total just reached by size k can be
        // extended by another size-k item within its stock.
        for (int k = 0; k < n; k++) {
            int unit = units[k];
            for (int t = 0; t <= cap; t++) {
                // A total already reached by an earlier size keeps that path.
                if (from[t] != -1 && from[t] != k) { used[t] = 0; continue; }  // reached by an earlier size
                // An unreached total is reached with one more size-k item,
                // within the stock of that size.
                if (from[t] == -1 && t >= unit && from[t - unit] != -1
                        && (from[t - unit] != k || used[t - unit] < stock[k])) {
                    from[t] = k;
                    // Units 5 and 2 with stocks 1 and 3 and 7 asked: 5 is reached by one 5, then
                    // 2, 4 and 6 by twos. 7 is reached from 5 with one 2, so the cover is 5 + 2
                    // rather than 8 or more.
                    used[t] = from[t - unit] == k ? used[t - unit] + 1 : 1;
                }
            }
        }

        // The first reachable total at or above the asked amount.
        int best = -1;
        for (int t = (int) grams; t <= cap; t++) if (from[t] != -1) { best = t; break; }
        long[] chosen = new long[n];
        // No reachable total: all stock is taken, which pick has already checked is enough.
        if (best < 0) { System.arraycopy(stock, 0, chosen, 0, n); return chosen; } // none found: take all
        // Walks back from the best total, one item at a time, counting the size that reached each
        // step.
        for (int t = best; t > 0; t -= units[from[t]]) chosen[from[t]]++; // walk back through the sizes
        return chosen;
    }

    /** Ships the items for an open request from the player's inventory. */
    public static Answer send(ServerPlayer player, String contact, int id) {
        ServerLevel level = player.server.overworld();
        // Refreshing first closes a request that has just expired, so the check below turns it
        // down.
        refresh(level, player, false);  // bring the book up to date first
        MessengerBook data = MessengerBook.get(level);
        MessengerBook.Book book = data.peek(player.getUUID());
        MessengerBook.Request r = book == null ? null : book.request(id);
        // The id must belong to the named contact and the request must still be open.
        if (r == null || !r.contact.equals(contact) || r.state != MessengerBook.OPEN) {
            return new Answer("gone", Component.translatable(
                    "message.streettrade.messenger.notice.gone"), "warning");
        }

        Wares.Ware ware = Wares.byKey(r.product);
        // A request whose ware can no longer be found is answered just like one that is gone.
        if (ware == null) {  // ware removed: should look gone
            return new Answer("gone", Component.translatable(
                "message.streettrade.messenger.notice.gone"), "warning");
        }

        // Goods ship by unit
        if (ware.goods() != null) return sendGoods(player, level, data, r, ware);

        Product product = ware.product();
        ShippingOrders.Order order = asOrder(r);
        List<ItemStack> items = player.getInventory().items;
        // pick checks stock and overshoot before anything is taken from the inventory.
        Pick pick = pick(items, order, r.grams);

        if (pick.missing() > 0) {
            return new Answer("missing", Component.translatable(
                    "message.streettrade.messenger.notice.missing",
                    Shipping.grams(pick.missing()), product.displayName(), gradeText(r.minGrade)), "warning");
        }
        // Too large an overshoot is refused before any item is removed.
        if (pick.grams() > maxSent(r.grams)) return tooMuch(ware, pick, r);

        // Parallel lists: one single-item template and the grams it carries for each chosen slot.
        List<ItemStack> pieces = new ArrayList<>();
        List<Long> grams = new ArrayList<>();
        long value = 0;
        long need = r.grams;
        long hookGrams = 0, gradeSum = 0, gradeGrams = 0;
        for (int i = 0; i < pick.slots().size(); i++) {
            ItemStack stack = items.get(pick.slots().get(i));
            int n = pick.counts().get(i);
            // A one-item copy made before shrinking, used as the template for price, addiction and
            // grade.
            ItemStack piece = stack.copyWithCount(1);
            long g = (long) Product.gramsPerItem(piece) * n;
            // Only the part that is still within the asked amount counts as in the order. With 28
            // asked and picks of 20 and 10, the second pick has 8 in the order and 2 at the
            // shipping price.
            long inOrder = Math.min(g, Math.max(0, need));
            // What was asked for is paid at the request's price, the rest at
            // the plain shipping price.
            value += inOrder * Shipping.perGram(level, piece, r.percent, order);
            value += (g - inOrder) * Shipping.perGram(level, piece,
                    Config.SHIPPING_PRICE_PERCENT.get(), null);
            // Addiction and grade are weighted by the grams within the order only.
            hookGrams += inOrder * Mixing.addiction(level.registryAccess(), piece);
            // Grade is kept times 100, so the average keeps two decimals.
            gradeSum += inOrder * Grade.of(piece) * 100L;
            gradeGrams += inOrder;
            need -= g;
            pieces.add(piece);
            grams.add(g);
            // The stack shrinks only after its template copy has been made.
            stack.shrink(n);
        }
        player.getInventory().setChanged();

        // A share of the addiction of what was shipped
        ShippingOrders orders = ShippingOrders.get(level);
        // Integer steps: average addiction per asked gram, times the share percent. The cast
        // happens before the share is applied.
        orders.hook(level, player.getUUID(), (int) (hookGrams / Math.max(1, r.grams))
                * Config.MIX_ADDICTION_SHARE.get() / 100);

        // The shipment gives back its return time, the total sent and an outcome with the amount
        // due, losses and flags.
        Shipping.Sent sent = Shipping.ship(level, player.getUUID(), pieces, grams, value, true);
        r.state = MessengerBook.ON_WAY;
        r.closed = level.getGameTime();
        r.back = sent.back();
        r.sent = sent.total();
        r.due = sent.outcome().due();
        r.lost = sent.outcome().lost();
        r.flags = sent.outcome().flags();
        // With 20 g of grade 2 and 8 g of grade 1 this is (4000 + 800) / 28 = 171, capped at 300;
        // −1 when nothing counted.
        r.quality = gradeGrams <= 0 ? -1 : (int) Math.min(300, gradeSum / gradeGrams);
        // The bond and demand effects follow the shipment.
        answered(level, book, r);
        data.setDirty();
        // Every successful shipment tries the dispatch advancement.
        award(player);
        return new Answer("ok", Component.translatable(
                "message.streettrade.messenger.notice.sent",
                Shipping.grams(sent.total()), CalendarBridge.date(level, sent.back())), "success");
    }

    /**
     * Shows the amount picked next to the amount asked, each in the ware's own wording.
     */
    static Answer tooMuch(Wares.Ware ware, Pick pick, MessengerBook.Request r) {
        return new Answer("too_much", Component.translatable(
                "message.streettrade.messenger.notice.too_much",
                ware.amount(pick.grams()), ware.amount(r.grams)), "warning");
    }

    /**
     * Ships a goods request: priced per unit, units beyond the request at the
     * plain shipping price.
     */
    static Answer sendGoods(ServerPlayer player, ServerLevel level, MessengerBook data,
                            MessengerBook.Request r, Wares.Ware ware) {
        // The caller has already refreshed the book and found the open request.
        StreetGoods goods = ware.goods();
        List<ItemStack> items = player.getInventory().items;
        // Every fitting stack counts the same number of units per item.
        Pick pick = pick(items, goods::fits, stack -> goods.unitsPerItem(), r.grams);
        if (pick.missing() > 0) {
            return new Answer("missing", Component.translatable(
                    "message.streettrade.messenger.notice.missing_goods",
                    ware.amount(pick.missing()), ware.displayName()), "warning");
        }
        if (pick.grams() > maxSent(r.grams)) return tooMuch(ware, pick, r);

        List<ItemStack> pieces = new ArrayList<>();
        List<Long> units = new ArrayList<>();
        long need = r.grams;
        long value = 0;
        for (int i = 0; i < pick.slots().size(); i++) {
            ItemStack stack = items.get(pick.slots().get(i));
            int n = pick.counts().get(i);
            long u = (long) goods.unitsPerItem() * n;
            // Units within the asked amount are paid at the request's percent and the rest at the
            // shipping percent; with 10 asked and picks of 6 and 6, 2 units go at the shipping
            // price.
            long inOrder = Math.min(u, Math.max(0, need));
            value += inOrder * perUnit(goods, r.percent)
                    + (u - inOrder) * perUnit(goods, Config.SHIPPING_PRICE_PERCENT.get());
            need -= u;
            pieces.add(stack.copyWithCount(1));
            units.add(u);
            stack.shrink(n);
        }
        player.getInventory().setChanged();

        // Only goods counted in grams pass a shipping weight; other goods pass 0.
        long weight = goods.unit() == StreetGoods.Unit.GRAM
                ? units.stream().mapToLong(Long::longValue).sum() : 0;
        Shipping.Sent sent = Shipping.ship(level, player.getUUID(), pieces, units, value, true, weight);
        r.state = MessengerBook.ON_WAY;
        r.closed = level.getGameTime();
        r.back = sent.back();
        r.sent = sent.total();
        r.due = sent.outcome().due();
        r.lost = sent.outcome().lost();
        r.flags = sent.outcome().flags();
        // The book is looked up again for the bond update, and that step is skipped if the book is
        // missing.
        MessengerBook.Book book = data.peek(player.getUUID());
        if (book != null) answered(level, book, r);
        data.setDirty();
        award(player);
        return new Answer("ok", Component.translatable(
                "message.streettrade.messenger.notice.sent",
                ware.amount(sent.total()), CalendarBridge.date(level, sent.back())), "success");
    }

    /** The bond and demand effects of a shipment to a customer. */
    static void answered(ServerLevel level, MessengerBook.Book book, MessengerBook.Request r) {
        // The courier and unknown contacts are left out of bonds and demand.
        MessengerBook.Contact c = book.contact(r.contact);
        if (!Bonds.customer(c)) return;
        // Fields are set up before touch, in case the contact does not have them yet.
        Bonds.init(level, book, level.getGameTime());
        Bonds.touch(c, CalendarBridge.dayIndex(level, level.getGameTime()));
        // Legacy requests don't count towards demand
        if ((r.flags & MessengerBook.LEGACY) == 0) Demand.shipped(c, r);
    }

    /** Declines an open request; the customer takes it as a setback. */
    public static Answer decline(ServerPlayer player, String contact, int id) {
        // Refreshes first, as the other actions do, so an expired request is turned down.
        ServerLevel level = player.server.overworld();
        refresh(level, player, false);
        MessengerBook data = MessengerBook.get(level);
        MessengerBook.Book book = data.peek(player.getUUID());
        MessengerBook.Request r = book == null ? null : book.request(id);
        if (r == null || !r.contact.equals(contact) || r.state != MessengerBook.OPEN) {
            return new Answer("gone", Component.translatable(
                "message.streettrade.messenger.notice.gone"), "warning");
        }
        // State 1, closed by the player, not expired.
        r.state = MessengerBook.DECLINED;
        r.closed = level.getGameTime();
        MessengerBook.Contact c = book.contact(contact);
        // Legacy requests close without any setback.
        if (Bonds.customer(c) && (r.flags & MessengerBook.LEGACY) == 0) {
            Bonds.init(level, book, r.closed);
            Demand.elsewhere(c);  // they get it somewhere else
            // Any note about the customer leaving is dropped here; the answer is always the
            // declined notice.
            setback(book, c, Bonds.declined(c, r.closed, CalendarBridge.dayIndex(level, r.closed),
                    level.random), r.closed, level.random);
        }
        data.setDirty();
        return new Answer("ok", Component.translatable(
                "message.streettrade.messenger.notice.declined"), "info");
    }

    /**
     * The chance in percent that the customer accepts the full price: the
     * type's base plus a bond share, minus the gap between the prices.
     */
    public static int counterChance(MessengerBook.Contact c, MessengerBook.Request r) {
        // Base 40, a bond of 50 at 20 percent adds 10, and a price gap of 120 − 96 = 24 takes away
        // 24, giving 26. The result is clamped to 0 to 100.
        int chance = CustomerTypes.config(c.type).counter.get()
                + c.bond * Config.MESSENGER_COUNTER_BOND_PERCENT.get() / 100
                - Math.max(0, r.counter - r.percent);
        return Math.max(0, Math.min(100, chance));
    }

    /**
     * Insists on the full price of a haggled request: on success it ships at
     * the full price, otherwise the customer refuses and the request closes.
     */
    public static Answer counter(ServerPlayer player, String contact, int id) {
        ServerLevel level = player.server.overworld();
        refresh(level, player, false);
        MessengerBook data = MessengerBook.get(level);
        MessengerBook.Book book = data.peek(player.getUUID());
        MessengerBook.Request r = book == null ? null : book.request(id);
        // The contact is taken from the parameter, and the check below requires it to be a
        // customer.
        MessengerBook.Contact c = book == null ? null : book.contact(contact);
        // Only open, haggled requests of a present customer can be countered.
        if (r == null || !r.contact.equals(contact) || r.state != MessengerBook.OPEN
                || r.counter <= 0 || !Bonds.customer(c)) {
            return new Answer("gone", Component.translatable(
                "message.streettrade.messenger.notice.gone"), "warning");
        }
        Wares.Ware ware = Wares.byKey(r.product);
        if (ware == null) return new Answer("gone", Component.translatable(
                        "message.streettrade.messenger.notice.gone"), "warning");
        // Stock is checked before the chance is rolled, so a shortfall neither ships nor closes
        // the request.
        Answer missing = check(player, r, ware);
        if (missing != null) return missing;

        if (level.random.nextInt(100) < counterChance(c, r)) {
            // The haggled values are kept so they can be restored.
            int percent = r.percent, counter = r.counter;
            // The full price is set before send, so send prices the shipment at the full percent;
            // send refreshes again on its own.
            r.percent = r.counter;
            r.counter = 0;
            Answer sent = send(player, contact, id);
            // If send failed and the request is still open, the haggled offer is put back and
            // saved.
            if (!sent.ok() && r.state == MessengerBook.OPEN) {
                r.percent = percent;
                r.counter = counter;
                data.setDirty();
            }
            // A success wraps send's own text inside the counter message; a failure passes send's
            // answer on unchanged.
            return sent.ok()
                    ? new Answer("ok", Component.translatable("message.streettrade.messenger.notice.counter_ok",
                            sent.text()), "success")
                    : sent;
        }
        // Refused: the request closes
        long now = level.getGameTime();
        // Refused: closed by the player, and flag 0x10 records that the counter was refused.
        r.state = MessengerBook.DECLINED;
        r.flags |= MessengerBook.COUNTERED;
        r.closed = now;
        // A refusal touches the bond without any further setback.
        Bonds.init(level, book, now);
        Bonds.touch(c, CalendarBridge.dayIndex(level, now));
        Demand.elsewhere(c);
        data.setDirty();
        return new Answer("refused", Component.translatable(
                "message.streettrade.messenger.notice.counter_refused"), "warning");
    }

    /**
     * Whether the request can be put together from the inventory, goods or
     * grams; null when it can.
     */
    @Nullable
    static Answer check(ServerPlayer player, MessengerBook.Request r, Wares.Ware ware) {
        // Makes the same picks as send and sendGoods, but removes nothing.
        List<ItemStack> items = player.getInventory().items;
        if (ware.goods() != null) {
            StreetGoods goods = ware.goods();
            Pick pick = pick(items, goods::fits, stack -> goods.unitsPerItem(), r.grams);
            if (pick.missing() > 0) return new Answer("missing", Component.translatable(
                    "message.streettrade.messenger.notice.missing_goods",
                    ware.amount(pick.missing()), ware.displayName()), "warning");
            return pick.grams() > maxSent(r.grams) ? tooMuch(ware, pick, r) : null;
        }
        Pick pick = pick(items, asOrder(r), r.grams);
        if (pick.missing() > 0) return new Answer("missing", Component.translatable(
                "message.streettrade.messenger.notice.missing",
                Shipping.grams(pick.missing()), ware.product().displayName(),
                gradeText(r.minGrade)), "warning");
        return pick.grams() > maxSent(r.grams) ? tooMuch(ware, pick, r) : null;
    }

    /** Collects the money of a finished request. What could not be paid stays. */
    public static Answer collect(ServerPlayer player, String contact, int id) {
        ServerLevel level = player.server.overworld();
        refresh(level, player, false);
        MessengerBook data = MessengerBook.get(level);
        MessengerBook.Book book = data.peek(player.getUUID());
        MessengerBook.Request r = book == null ? null : book.request(id);
        if (r == null || !r.contact.equals(contact) || r.state != MessengerBook.BACK || r.cash <= 0) {
            return new Answer("gone", Component.translatable(
                    "message.streettrade.messenger.notice.gone"), "warning");
        }
        // payCash returns what was actually paid; the rest stays in cash for a later collect.
        long given = Shipping.payCash(player, r.cash);
        r.cash -= given;
        r.paid += given;
        data.setDirty();
        // When nothing could be paid, the answer shows the full amount still waiting.
        if (given <= 0) return new Answer("full", Component.translatable(
                "message.streettrade.messenger.notice.full", MoneyAPI.format(r.cash)), "warning");
        if (r.cash > 0) return new Answer("part", Component.translatable(
                "message.streettrade.messenger.notice.part",
                MoneyAPI.format(given), MoneyAPI.format(r.cash)), "warning");
        return new Answer("ok", Component.translatable(
                "message.streettrade.messenger.notice.collected", MoneyAPI.format(given)), "success");
    }

    static void award(ServerPlayer player) {
        // Does nothing if the server does not have the advancement.
        AdvancementHolder adv = player.server.getAdvancements().get(DISPATCH_ADVANCEMENT);
        if (adv != null) player.getAdvancements().award(adv, "messenger");
    }

    // --- helpers -----------------------------------------------------------

    /**
     * The name shown for a contact: their handle, or the courier wording for
     * unknown contacts and the courier.
     */
    static Component name(MessengerBook.Book book, String contact) {
        // An unknown contact, or one of kind 1, is shown with the courier wording.
        MessengerBook.Contact c = book.contact(contact);
        if (c == null || c.kind == MessengerBook.KIND_COURIER)
            return Component.translatable("message.streettrade.messenger.courier");
        return Component.literal(Handles.of(book, c));
    }

    /** Wording for a minimum grade. */
    static Component gradeText(int grade) {
        // Grade 0 means any grade.
        return grade > 0 ? Grade.name(grade) : Component.translatable("message.streettrade.dispatch.any_grade");
    }

    /** The size class of an amount. */
    static String sizeClass(long grams) {
        // Up to 7 g is small, 8 to 112 g medium, and anything above that bulk.
        return grams <= 7L ? "small"
                : grams <= 112L ? "medium" : "bulk";
    }

    /** The money waiting to be collected over all contacts. */
    public static long waiting(ServerLevel level, UUID uuid) {
        // Reads the book from the level passed in, while the rest of the class always reads it
        // from the overworld. It sums the cash of every request, gone contacts included.
        MessengerBook.Book book = MessengerBook.get(level).peek(uuid);
        long cents = 0;
        if (book != null) for (MessengerBook.Request r : book.requests) cents += r.cash;
        return cents;
    }

    static boolean hasPlayer(@Nullable Player player) {
        return player != null;
    }
}
