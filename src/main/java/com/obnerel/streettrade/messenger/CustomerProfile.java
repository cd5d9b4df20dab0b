/*
 * Builds the intranet pages for a player's customers: a roster with reputation, filter chips and
 * one card per customer, and a profile page for a single customer. page() first reconciles trades
 * and initialises bonds, then sends the request to profile or to list depending on the contact
 * parameter. The type filter goes into every link that url builds, so chips, cards and breadcrumbs
 * all carry it and the roster comes back still filtered. customers sorts the book's customers
 * once, and both the chips and the cards are built from that one sorted list.
 */
package com.obnerel.streettrade.messenger;

import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.api.PageRequest;
import com.obnerel.intranet.api.PageText;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Reputation;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.dispatch.Shipping;
import com.obnerel.streettrade.quality.Grade;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The customer roster page and each customer's profile page.
 *
 * <p><b>URL</b> {@code intranet://streettrade/profile?type=<key>} for the roster,
 * {@code ...?contact=<id>&type=<key>} for one customer — a filter chip is just the URL
 * with a {@code type} parameter.
 */
public final class CustomerProfile {

    /**
     * The namespace and path of this location also form the base of every URL built by url.
     */
    public static final ResourceLocation PAGE =
            ResourceLocation.fromNamespaceAndPath("streettrade", "profile");

    public static final String CONTACT = "contact";
    /**
     * Width of the text bar drawn by bar. With 10, each character stands for ten bond points.
     */
    static final int BAR = 10;

    public static final String TYPE = "type";
    /**
     * A filter value kept apart from the type keys. It selects only customers who have left, and
     * it can never collide with a type chip.
     */
    public static final String GONE = "gone";

    private CustomerProfile() {}

    public static String url(@Nullable String contact) {
        return url(contact, null);
    }

    /** {@code contact} of {@code null} is the roster; {@code type} keeps the filter
     *  across the click to a profile and back. */
    public static String url(@Nullable String contact, @Nullable String type) {
        // Each parameter is URL-encoded and contact always comes before type. With neither
        // parameter the bare base is returned. For example, url("a b", "rich") gives the base
        // followed by ?contact=a+b&type=rich.
        String base = "intranet://" + PAGE.getNamespace() + "/" + PAGE.getPath();
        List<String> params = new ArrayList<>();
        if (contact != null) params.add(CONTACT + "=" + URLEncoder.encode(contact, StandardCharsets.UTF_8));
        if (type != null) params.add(TYPE + "=" + URLEncoder.encode(type, StandardCharsets.UTF_8));
        return params.isEmpty() ? base : base + "?" + String.join("&", params);
    }

    /** A key out of {@link CustomerTypes#KEYS}, or {@link #GONE}, or nothing. */
    @Nullable
    static String filter(PageRequest request) {
        // Only GONE or an exact type key passes. An empty, misspelled or differently cased value
        // gives null, which means no filter.
        String raw = request.param(TYPE, "");
        if (GONE.equals(raw)) return raw;
        for (String key : CustomerTypes.KEYS) if (key.equals(raw)) return raw;
        return null;
    }

    static boolean matches(MessengerBook.Contact contact, @Nullable String filter) {
        if (filter == null) return true;
        // A type filter shuts out gone customers and those with no type yet (type below 0), so
        // those appear only under All or, when gone, under GONE.
        if (GONE.equals(filter)) return contact.isGone();
        return !contact.isGone() && contact.type >= 0
                && CustomerTypes.key(contact.type).equals(filter);
    }

    public static Page page(PageRequest request) {
        ServerPlayer player = request.player();
        // The book, reputation and calendar are always read from the overworld, whatever dimension
        // the player is in.
        ServerLevel level = player.server.overworld();

        // Reconcile first, so the shown numbers are current.
        MessengerTrade.refresh(level, player, false);
        MessengerBook book = MessengerBook.get(level);
        MessengerBook.Book peek = book.peek(player.getUUID());
        // Bonds.init reports whether it changed anything, and only then is the book marked dirty
        // so the change gets saved. A player with no book skips this step, and peek stays null.
        if (peek != null && Bonds.init(level, peek, level.getGameTime())) {
            book.setDirty();
        }

        String id = request.param(CONTACT, "");
        // An empty id or a missing book gives a null contact. Bonds.customer then decides between
        // profile and roster, and profile is reached only when it accepts the contact.
        MessengerBook.Contact contact = peek == null || id.isEmpty() ? null : peek.contact(id);
        String filter = filter(request);
        return Bonds.customer(contact)
                ? profile(level, peek, contact, filter)
                : list(level, player.getUUID(), peek, filter);
    }

    /**
     * All, then one chip per type that has living customers, then the gone, each with
     * its count. A type with none still gets a chip while it is the selected filter.
     */
    static List<Page.Chip> chips(List<MessengerBook.Contact> all, @Nullable String selected) {
        // Counts go into slots indexed by valid(type), so a stored type out of range counts as
        // occasional. Living customers without a type appear only in the All total. Example: three
        // occasional, one party and one gone customer give All (5), Occasional (3), Party (1),
        // Gone (1).
        int[] per = new int[CustomerTypes.count()];
        int gone = 0;
        for (MessengerBook.Contact c : all) {
            if (c.isGone()) gone++;
            else if (c.type >= 0) per[CustomerTypes.valid(c.type)]++;
        }
        List<Page.Chip> chips = new ArrayList<>();
        chips.add(new Page.Chip(count(PageText.translatable("app.streettrade.profile.filter_all"), all.size()),
                url(null, null), selected == null));
        for (int type = 0; type < per.length; type++) {
            String key = CustomerTypes.key(type);
            // A type with no customers gets no chip, unless it is the current selection. That way
            // the active filter stays visible and can be switched off.
            if (per[type] > 0 || key.equals(selected)) {
                String label = "app.streettrade.type." + key;
                chips.add(new Page.Chip(count(PageText.translatable(label), per[type]),
                        url(null, key), key.equals(selected)));
            }
        }
        if (gone > 0 || GONE.equals(selected)) {
            chips.add(new Page.Chip(count(PageText.translatable("app.streettrade.profile.filter_gone"), gone),
                    url(null, GONE), GONE.equals(selected)));
        }
        return chips;
    }

    private static PageText count(PageText label, int n) {
        // Wraps the label and its number in one translatable text, so the translation decides the
        // layout, such as "Party (2)".
        return PageText.translatable("app.streettrade.profile.filter_count", label, n);
    }

    static Page list(ServerLevel level, UUID player, @Nullable MessengerBook.Book book,
                     @Nullable String filter) {
        Page.Builder page = Page.builder(PageText.translatable("app.streettrade.profile.list_title"));
        page.heading(PageText.translatable("app.streettrade.profile.list_title"), 1);
        page.text(PageText.translatable("app.streettrade.profile.list_intro"), "muted");

        List<MessengerBook.Contact> all = customers(book);

        // Reputation and the number of customers still writing, at the top.
        int rep = Math.max(1, Config.REP_MAX.get());
        int earned = Math.max(0, Math.min(rep, Reputation.get(level).best(player)));
        // The living count shown next to the customer cap excludes gone customers.
        int living = (int) all.stream().filter(c -> !c.isGone()).count();
        page.facts(List.of(
                new Page.Fact(PageText.translatable("app.streettrade.profile.reputation"),
                        PageText.literal(earned + "/" + rep + " " + bar(earned * 100 / rep)), null),
                new Page.Fact(PageText.translatable("app.streettrade.profile.buyers"),
                        PageText.translatable("app.streettrade.profile.buyers_value",
                                living, Config.MESSENGER_MAX_CUSTOMERS.get()), null)));
        page.text(PageText.translatable("app.streettrade.profile.word_of_mouth_help"), "small");
        // With no customers at all, the page stops before the chips and cards and shows only a
        // notice.
        if (all.isEmpty()) {
            page.notice(PageText.translatable("app.streettrade.profile.none"), "info");
            return page.build();
        }
        page.chips(null, chips(all, filter));

        List<Page.Card> cards = new ArrayList<>();
        for (MessengerBook.Contact c : all) {
            if (!matches(c, filter)) continue;
            // A gone customer's badge replaces the type. A living customer without a type shows
            // the bond stage through type().
            PageText badge = c.isGone()
                    ? PageText.translatable("app.streettrade.profile.gone_badge") : type(c);
            // Gone cards are always grey, and living ones take the colour of their bond. Every
            // card links to its profile with the current filter kept.
            cards.add(new Page.Card(ItemStack.EMPTY,
                    CustomerChats.name(book, c), deliveries(c.delivered),
                    PageText.translatable("app.streettrade.profile.card_value",
                            c.bond, shortGrams(c.grams)),
                    badge,
                    c.isGone() ? "#777777" : hex(Bonds.color(c.bond)),
                    url(c.id, filter), picture(c)));
        }
        // Customers exist but the filter left none. This case gets its own notice, separate from
        // the no-customers case above.
        if (cards.isEmpty()) {
            page.notice(PageText.translatable("app.streettrade.profile.filter_empty"), "info");
            return page.build();
        }
        page.cards(cards, 3, 40);
        return page.build();
    }

    /** The living first, the gone after, each half by bond, highest first. */
    static List<MessengerBook.Contact> customers(@Nullable MessengerBook.Book book) {
        List<MessengerBook.Contact> out = new ArrayList<>();
        if (book == null) return out;
        for (MessengerBook.Contact c : book.contacts) if (Bonds.customer(c)) out.add(c);
        // Living customers sort before gone ones. Within each group the order is by bond, highest
        // first, because b is compared against a.
        out.sort((a, b) -> a.isGone() != b.isGone()
                ? (a.isGone() ? 1 : -1) : Integer.compare(b.bond, a.bond));
        return out;
    }

    static Page profile(ServerLevel level, MessengerBook.Book book, MessengerBook.Contact c,
                        @Nullable String filter) {
        PageText name = CustomerChats.name(book, c);
        Page.Builder page = Page.builder(name);
        // The way back keeps the roster's filter.
        page.breadcrumb(List.of(
                new Page.Crumb(PageText.translatable("app.streettrade.profile.list_title"), url(null, filter)),
                new Page.Crumb(name, url(c.id, filter))));

        page.columns(
                col -> col.image(picture(c), 48, "left", true, new ItemStack(Items.PLAYER_HEAD)),
                col -> {
            col.heading(name, 1);
            col.text(c.isGone()
                    ? PageText.translatable("app.streettrade.profile.gone_badge") : stage(c.bond), "bold");
            if (c.type >= 0) col.text(type(c), "muted");
        });
        // For a gone customer, c.gone is the time of leaving, and date shows it on the warning.
        if (c.isGone()) page.notice(PageText.translatable("app.streettrade.profile.gone",
                date(level, c.gone)), "warning");

        // The bond, and what it does to a delivery.
        String color = hex(Bonds.color(c.bond));
        List<Page.Fact> bond = new ArrayList<>();
        bond.add(new Page.Fact(PageText.translatable("app.streettrade.profile.bond"),
                PageText.literal(c.bond + "/100 " + bar(c.bond)), color));
        bond.add(new Page.Fact(PageText.translatable("app.streettrade.profile.stage"),
                stage(c.bond), color));
        bond.addAll(effects(c.bond));
        page.facts(bond);

        // Type facts appear only once the customer has a type (type 0 or more).
        if (c.type >= 0) page.facts(typeFacts(book, c));

        // Why the bar moves, with the bond a customer leaves below.
        page.text(PageText.translatable("app.streettrade.profile.bond_help",
                Config.MESSENGER_BOND_LEAVE_BELOW.get()), "small");

        // The ledger, under its own heading.
        page.divider();
        page.heading(PageText.translatable("app.streettrade.profile.stats"), 2);
        List<Page.Fact> stats = new ArrayList<>();
        stats.add(fact("since", date(level, c.since)));
        // A lastOrder of 0 or less is shown as never rather than as the earliest calendar date.
        stats.add(fact("last_order", c.lastOrder > 0
                ? date(level, c.lastOrder) : PageText.translatable("app.streettrade.profile.never")));
        stats.add(fact("delivered", PageText.literal(String.valueOf(c.delivered))));
        stats.add(fact("short", PageText.literal(String.valueOf(c.shortCount))));
        stats.add(fact("declined", PageText.literal(String.valueOf(c.declined))));
        stats.add(fact("expired", PageText.literal(String.valueOf(c.expired))));
        stats.add(fact("lost", PageText.literal(String.valueOf(c.intercepted))));
        stats.add(fact("grams", PageText.literal(Shipping.grams(c.grams))));
        // Pieces in their own row, only when there are any.
        if (c.pieces > 0) stats.add(fact("pieces", PageText.literal(c.pieces + "x")));
        stats.add(fact("revenue", PageText.literal(MoneyAPI.format(c.revenue))));
        // A negative average means there is no quality data yet. Otherwise (q + 50) / 100 rounds
        // to the nearest hundred and is capped at grade 3. Examples: 249 gives 2, 250 gives 3, and
        // 400 gives 4, which is capped to 3.
        int q = Bonds.averageQuality(c);
        stats.add(fact("quality", q < 0 ? PageText.translatable("app.streettrade.profile.none_yet")
                : PageText.of(Grade.name(Math.min(Grade.TOP, (q + 50) / 100)))));
        String favourite = Bonds.favourite(c);
        // An unset favourite and a key that Wares cannot resolve both end up as none yet.
        Wares.Ware taste = favourite == null ? null : Wares.byKey(favourite);
        stats.add(fact("favourite", taste == null
                ? PageText.translatable("app.streettrade.profile.none_yet") : PageText.of(taste.title())));
        page.facts(stats);

        return page.build();
    }

    /**
     * The facts of a typed customer: their type in its colour, who referred them,
     * how many friends they brought, their supply and use, and their rival count.
     */
    static List<Page.Fact> typeFacts(MessengerBook.Book book, MessengerBook.Contact c) {
        List<Page.Fact> out = new ArrayList<>();
        out.add(new Page.Fact(PageText.translatable("app.streettrade.profile.type"), type(c),
                hex(CustomerTypes.color(c.type))));
        // Whoever pointed them at you, if that contact is still in the book.
        MessengerBook.Contact bringer = c.referredBy.isEmpty() ? null : book.contact(c.referredBy);
        out.add(fact("referred_by", bringer == null
                ? PageText.translatable("app.streettrade.profile.referred_none")
                : CustomerChats.name(book, bringer)));
        out.add(fact("friends", PageText.literal(String.valueOf(c.referred))));
        // Supply is clamped at 0 and rounded to whole grams before shortGrams. Use is printed with
        // one decimal under Locale.ROOT, so the decimal separator is always a dot.
        out.add(fact("supply", PageText.translatable("app.streettrade.profile.supply_value",
                shortGrams(Math.round(Math.max(0, c.supply))), String.format(Locale.ROOT, "%.1f", c.use))));
        out.add(fact("rival", PageText.literal(String.valueOf(c.rival))));
        return out;
    }

    /** A customer's type badge — their stage until they have one. */
    public static PageText type(MessengerBook.Contact c) {
        // Until a customer has a type, the badge shows the bond stage instead.
        return c.type < 0 ? stage(c.bond)
                : PageText.translatable("app.streettrade.type." + CustomerTypes.key(c.type));
    }

    private static Page.Fact fact(String key, PageText value) {
        return new Page.Fact(PageText.translatable("app.streettrade.profile." + key), value, null);
    }

    public static String bar(int bond) {
        // The bond is clamped to 0..100 and then scaled to BAR characters with rounding. Example:
        // 37 gives round(3.7) = 4, which is "####......". Values of 105 or -3 are drawn as full or
        // empty.
        int filled = Math.round(Math.max(0, Math.min(100, bond)) * BAR / 100f);
        return "#".repeat(filled) + ".".repeat(BAR - filled);
    }

    /** The name of the bond's stage. */
    public static PageText stage(int bond) {
        return PageText.translatable("app.streettrade.bond.stage." + Bonds.stageKey(bond));
    }

    /**
     * What a bond level does to a delivery, with the numbers taken from the config.
     */
    static List<Page.Fact> effects(int bond) {
        // Integer division drops fractions throughout. For example, bond 67 gives 6 tolerance
        // points. percent comes from the grams factor: a factor of 1.15 gives 15. The other three
        // values scale the bond by a config percentage, so bond 60 at 50 percent gives 30.
        int points = bond / 10;
        int percent = (int) Math.round((Bonds.gramsFactor(bond) - 1) * 100);
        int refer = bond * Config.MESSENGER_REFER_BOND_PERCENT.get() / 100;
        int counter = bond * Config.MESSENGER_COUNTER_BOND_PERCENT.get() / 100;
        int pays = bond * Config.MESSENGER_BOND_PRICE_PERCENT.get() / 100;
        return List.of(
                fact("effect_tolerance", PageText.translatable(
                        "app.streettrade.profile.effect_points_value", points)),
                fact("effect_refer", PageText.translatable(
                        "app.streettrade.profile.effect_more_value", refer)),
                fact("effect_counter", PageText.translatable(
                        "app.streettrade.profile.effect_points_value", counter)),
                fact("effect_asks", PageText.translatable(
                        "app.streettrade.profile.effect_more_value", percent)),
                fact("effect_pays", PageText.translatable(
                        "app.streettrade.profile.effect_more_value", pays)));
    }

    static PageText deliveries(int n) {
        return PageText.translatable("app.streettrade.profile.card_text", n);
    }

    /** {@code 1.5kg}, {@code 820g} — the way grams read in a card corner. */
    public static String shortGrams(long grams) {
        // Below 1000 the value is kept in grams, so 820 gives 820g. Otherwise it becomes kg, or
        // tonnes once the kg value rounds to 1000. Values below 10 keep one decimal unless it is
        // .0. Examples: 1500 gives 1.5kg, 2000 gives 2kg, 12345 gives 12kg, and 999600 becomes
        // 0.9996 t, which prints as 1t.
        if (grams < 1000) return grams + "g";
        double scaled = grams / 1000.0;
        String unit = "kg";
        if (Math.round(scaled) >= 1000) { scaled /= 1000.0; unit = "t"; }
        long tenths = Math.round(scaled * 10);
        String body = scaled >= 10 || tenths % 10 == 0
                ? String.valueOf(Math.round(scaled)) : (tenths / 10) + "." + (tenths % 10);
        return body + unit;
    }

    /** A customer's face, from their hood. */
    static Page.Picture picture(MessengerBook.Contact c) {
        // The face is taken from the hood that Handles maps to this contact's id, drawn at 32 by
        // 32.
        return new Page.Picture(Handles.hoodTexture(Handles.hood(c.id)), 32, 32);
    }

    static PageText date(ServerLevel level, long time) {
        // Negative times are clamped to 0 before the calendar converts them.
        return PageText.of(CalendarBridge.date(level, Math.max(0, time)));
    }

    static String hex(int rgb) {
        // Only the low 24 bits are kept, printed as six lowercase hex digits. For example,
        // 0xFFD700 gives "#ffd700".
        return String.format(Locale.ROOT, "#%06x", rgb & 0xFFFFFF);
    }

    /**
     * What the customer is now, in words: gone, or the stage and the bond number,
     * led by the type when they have one.
     */
    public static PageText status(MessengerBook.Contact c) {
        // Gone takes priority over everything. Typed customers show type, stage and bond, and
        // untyped ones only stage and bond.
        if (c.isGone()) return PageText.translatable("message.streettrade.messenger.status.gone");
        if (c.type >= 0) return PageText.translatable("message.streettrade.messenger.status.typed",
                type(c), stage(c.bond), c.bond);
        return PageText.translatable("message.streettrade.messenger.status.bond", stage(c.bond), c.bond);
    }
}
