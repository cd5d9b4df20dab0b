/*
 * Builds the Street Trade assortment page and handles its three button actions, toggle, group and
 * price. registerApp and registerPages must both run before the app and its page and actions can
 * be reached. assortment reads the player's book through MessengerBook.peek together with their
 * best reputation, then draws tab chips and one block per group through groupRows and row. Those
 * emit JSON buttons whose action names and params are read back by the action handlers, which
 * write through MessengerBook.book and set, mark the data dirty and answer with a reload so the
 * page redraws. Page code accepts a null book; the actions dereference the book they get.
 */
package com.obnerel.streettrade.messenger;

import com.google.gson.JsonObject;
import com.obnerel.intranet.api.ActionResult;
import com.obnerel.intranet.api.AppStyle;
import com.obnerel.intranet.api.IntranetApi;
import com.obnerel.intranet.api.IntranetApp;
import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.api.PageRequest;
import com.obnerel.intranet.api.PageText;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.api.StreetGoods;
import com.obnerel.streettrade.brand.Reputation;
import com.obnerel.streettrade.compat.CalendarBridge;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The "Street Trade" Intranet app — a customer's assortment and settings. Each customer picks what
 * they sell and at which price per product, drawn with GUI buttons (toggle / group / set price).
 */
public final class StreetApp {
    private StreetApp() {}

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("streettrade", "app");
    public static final ResourceLocation ASSORTMENT =
            ResourceLocation.fromNamespaceAndPath("streettrade", "assortment");
    public static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("streettrade", "textures/gui/intranet/app.png");

    /**
     * Section ids and action names; registerApp, registerPages and the button builders spell these
     * same values as literals, so a rename here has to be repeated there.
     */
    public static final String CHATS = "chats";
    public static final String SHOP = "assortment";
    public static final String PROFILES = "profiles";
    public static final String TOGGLE = "toggle";
    public static final String GROUP = "group";
    public static final String PRICE = "price";

    /** Query parameter naming the group tab an assortment page shows (absent = all groups). */
    public static final String TAB = "tab";

    // The darknet look — unlike the chain apps, the client chrome mirrors the messenger's: a dark
    // accent and an obscured address as its title.
    public static final IntranetApp.Look LOOK = new IntranetApp.Look(
            true, 0xFF121015, 0xFF1D1922, 0xFF8BD450);

    /**
     * Same literal as the STYLE title below; the two must be changed together.
     */
    public static final String ADDRESS = "st-7f3a9c2e41d0\u2026";

    public static final AppStyle STYLE = AppStyle.DARKNET.withTitle(
            PageText.literal("st-7f3a9c2e41d0\u2026"));

    /** Registers the Street Trade app. */
    public static void registerApp() {
        // The section ids match CHATS, SHOP and PROFILES; the assortment and profiles sections
        // point at pages that registerPages registers.
        IntranetApi.registerApp(IntranetApp.builder(ID,
                        PageText.translatable("app.streettrade.name"), ICON)
                .look(LOOK)
                .style(STYLE)
                .messenger("chats", PageText.translatable("app.streettrade.section.chats"), CustomerChats.ID)
                .page("assortment", PageText.translatable("app.streettrade.section.assortment"), ASSORTMENT)
                .page("profiles", PageText.translatable("app.streettrade.section.profiles"), CustomerProfile.PAGE)
                .build());
    }

    /** Registers the assortment page and its toggle actions. */
    static void registerPages() {
        IntranetApi.registerPage(ASSORTMENT, StreetApp::assortment);
        IntranetApi.registerPage(CustomerProfile.PAGE, CustomerProfile::page);
        // Actions are registered under ASSORTMENT, so the "toggle", "group" and "price" names
        // written into the buttons resolve against this page.
        IntranetApi.registerAction(ASSORTMENT, "toggle", StreetApp::toggle);
        IntranetApi.registerAction(ASSORTMENT, "group", StreetApp::group);
        IntranetApi.registerAction(ASSORTMENT, "price", StreetApp::price);
    }

    /** The customer's assortment and price. */
    public static Page assortment(PageRequest request) {
        ServerPlayer player = request.player();
        // peek is used rather than book, and every consumer below accepts a null book as selling
        // nothing.
        MessengerBook.Book book = MessengerBook.get(player.server.overworld()).peek(player.getUUID());
        // The best reputation decides which wares count as unlocked everywhere on this page.
        int points = Reputation.get(player.server.overworld()).best(player.getUUID());
        Page.Builder page = Page.builder(PageText.translatable("app.streettrade.assortment.title"));
        page.heading(PageText.translatable("app.streettrade.assortment.title"), 1);
        page.text(PageText.translatable("app.streettrade.assortment.intro"), "muted");
        // Counts only wares that are both sold and unlocked, so a player whose switched-on wares
        // are all above their reputation still gets the warning.
        if (live(book, points) == 0) {
            page.notice(PageText.translatable("app.streettrade.hint.nothing_sold"), "warning");
        }

        // The tabs — one per group that has anything in it; no tab is the overview of all groups.
        List<ResourceLocation> groups = new ArrayList<>();
        // Empty groups get no tab, and tab() then treats a link to one as stale.
        for (ResourceLocation group : Wares.groups()) {
            if (!Wares.of(group).isEmpty()) groups.add(group);
        }
        ResourceLocation tab = tab(request, groups);
        // Computed once so every row asks Demand.street for the same day.
        long day = CalendarBridge.dayIndex(player.server.overworld(), player.server.overworld().getGameTime());

        List<Page.Chip> chips = new ArrayList<>();
        int liveAll = 0;
        int totalAll = 0;
        // The All chip sums over the non-empty groups; for example groups with 2 of 2 and 1 of 3
        // live give liveAll 3 and totalAll 5.
        for (ResourceLocation group : groups) {
            List<Wares.Ware> wares = Wares.of(group);
            liveAll += live(book, wares, points);
            totalAll += wares.size();
        }
        // The All chip is selected whenever tab is null, which tab() also returns for a bad or
        // unknown tab param.
        chips.add(new Page.Chip(count(PageText.translatable("app.streettrade.assortment.tab_all"), liveAll, totalAll), tabUrl(null), tab == null));
        for (ResourceLocation group : groups) {
            List<Wares.Ware> wares = Wares.of(group);
            chips.add(new Page.Chip(count(PageText.of(Wares.groupName(group)), live(book, wares, points), wares.size()), tabUrl(group), group.equals(tab)));
        }
        page.chips(null, chips);

        // One block per group — the heading, the bulk button, and the rows are one unit.
        for (ResourceLocation group : groups) {
            // With a tab selected only that group renders; with none, every group does.
            if (tab != null && !group.equals(tab)) continue;
            groupRows(page, book, group, points, player.getUUID(), day);
        }
        return page.build();
    }

    /** One group's heading, its all-on/all-off button, and its ware rows. */
    private static void groupRows(Page.Builder page, MessengerBook.Book book, ResourceLocation group, int points,
                                  UUID uuid, long day) {
        List<Wares.Ware> wares = sorted(Wares.of(group), points);
        boolean anyOpen = false;
        boolean allOn = true;
        boolean anyOn = false;
        // anyOpen says whether any ware is unlocked, allOn whether every unlocked ware is sold,
        // and anyOn whether any ware, locked or not, is sold.
        for (Wares.Ware w : wares) {
            boolean on = book != null && book.sells(w.key());
            anyOn |= on;
            if (w.unlocked(points)) {
                anyOpen = true;
                allOn &= on;
            }
        }
        // With unlocked wares, the button offers all off only when all of them are on. With every
        // ware locked, it can only switch off, and only when one is still sold. Example: two
        // unlocked wares with one on plus a locked ware that is on gives allOn false, so off is
        // false and the button sends on=1.
        boolean off = anyOpen ? allOn : anyOn;
        // With nothing unlocked and nothing sold the button could change nothing, so it is left
        // out.
        boolean button = anyOpen || anyOn;
        page.divider();
        page.heading(count(PageText.of(Wares.groupName(group)), live(book, wares, points), wares.size()), 2);
        // The "on" param is the inverse of off, and the on-button is the primary one.
        if (button) page.raw(button(
                PageText.translatable(off ? "app.streettrade.assortment.all_off" : "app.streettrade.assortment.all_on"),
                "group", Map.of("group", group.toString(), "on", off ? "0" : "1"), !off));
        for (Wares.Ware w : wares) row(page, w, book, book != null && book.sells(w.key()), w.unlocked(points), uuid, day);
    }

    /**
     * One product row: the item and its price; switch it, set it. A locked row carries the
     * unlock hint instead.
     */
    private static void row(Page.Builder page, Wares.Ware w, @Nullable MessengerBook.Book book, boolean on,
                            boolean open, UUID uuid, long day) {
        // Without a book the row shows a fixed 100 instead of asking Demand.
        int mine = book == null ? 100 : Demand.price(book, w.key());
        int street = Demand.street(uuid, w.key(), day);
        page.columns(
                left -> {
                    left.item(w.icon(), 24, "left", false);
                    left.text(PageText.of(w.title()), open ? "bold" : "muted");
                    left.text(price(w), "small");
                    // An own price above the street price is drawn in the warning style.
                    left.text(PageText.translatable("app.streettrade.assortment.your_price", mine, street), mine > street ? "warning" : "small");
                    if (!open) left.text(PageText.translatable("app.streettrade.assortment.locked", w.minReputation()), "small");
                },
                right -> {
                    if (open) {
                        right.raw(button(
                                PageText.translatable(on ? "app.streettrade.assortment.on" : "app.streettrade.assortment.off"),
                                "toggle", Map.of("ware", w.key()), on));
                        // The label shows the configured step, and price() adds or subtracts the
                        // same config value on each click.
                        int step = Config.MESSENGER_PRICE_STEP.get();
                        right.raw(button(PageText.translatable("app.streettrade.assortment.price_up", step),
                                "price", Map.of("ware", w.key(), "step", "1"), false));
                        right.raw(button(PageText.translatable("app.streettrade.assortment.price_down", step),
                                "price", Map.of("ware", w.key(), "step", "-1"), false));
                    } else if (on) {
                        // Still being sold below their reputation (brand lowered) — visible, not stuck.
                        right.raw(button(PageText.translatable("app.streettrade.assortment.locked_on"),
                                "toggle", Map.of("ware", w.key()), false));
                    } else {
                        // Locked and not sold: plain muted text with no action.
                        right.raw(text(PageText.translatable("app.streettrade.assortment.locked_button"), "muted", "right"));
                    }
                });
    }

    /** The group's wares, available first (order kept), unlockables after. */
    public static List<Wares.Ware> sorted(List<Wares.Ware> wares, int points) {
        // Two passes keep each half in its original order; for [A locked, B open, C open] the
        // result is [B, C, A].
        List<Wares.Ware> out = new ArrayList<>();
        for (Wares.Ware w : wares) if (w.unlocked(points)) out.add(w);
        for (Wares.Ware w : wares) if (!w.unlocked(points)) out.add(w);
        return out;
    }

    /** The request's group tab — absent, unparseable, or unknown (a stale link) all mean none. */
    static ResourceLocation tab(PageRequest request, List<ResourceLocation> groups) {
        ResourceLocation id = ResourceLocation.tryParse(request.param(TAB, ""));
        // Only an id that parses and is in the given non-empty group list is accepted; anything
        // else falls back to the All-tab.
        return id != null && groups.contains(id) ? id : null;
    }

    /** The pager's address for a tab — null is the All-tab, the bare assortment URI. */
    public static String tabUrl(@Nullable ResourceLocation group) {
        String base = "intranet://" + ASSORTMENT.getNamespace() + "/" + ASSORTMENT.getPath();
        // The group id contains a colon, so it is URL-encoded; "streettrade:cannabis" becomes
        // "streettrade%3Acannabis".
        return group == null ? base : base + "?" + TAB + "=" + URLEncoder.encode(group.toString(), StandardCharsets.UTF_8);
    }

    /** Wares of a group the book actually sells. */
    public static int live(@Nullable MessengerBook.Book book, List<Wares.Ware> wares, int points) {
        int n = 0;
        // A ware counts only when the book sells it and the reputation unlocks it; a null book
        // counts 0.
        for (Wares.Ware w : wares) if (book != null && book.sells(w.key()) && w.unlocked(points)) n++;
        return n;
    }

    /** All the book's live wares. */
    public static int live(@Nullable MessengerBook.Book book, int points) {
        // MessengerTrade.sold supplies the book's sold wares, which are then filtered by unlock
        // like a group's list.
        return book == null ? 0 : live(book, MessengerTrade.sold(book), points);
    }

    private static PageText count(PageText name, int live, int total) {
        // One translation key formats every group label and chip as name, live count and total.
        return PageText.translatable("app.streettrade.assortment.count", name, live, total);
    }

    // --- component helpers ---

    private static JsonObject button(PageText text, String action, Map<String, String> params, boolean primary) {
        // The action string must match a name registered in registerPages. Params become string
        // properties of a nested object, and every button is right-aligned.
        JsonObject b = new JsonObject();
        b.addProperty("type", "button");
        b.add("text", text.toJson());
        b.addProperty("action", action);
        JsonObject p = new JsonObject();
        params.forEach(p::addProperty);
        b.add("params", p);
        b.addProperty("style", primary ? "primary" : "secondary");
        b.addProperty("align", "right");
        return b;
    }

    /**
     * Plain text component used where a row has no action to offer.
     */
    private static JsonObject text(PageText text, String style, String align) {
        JsonObject b = new JsonObject();
        b.addProperty("type", "text");
        b.add("text", text.toJson());
        b.addProperty("style", style);
        b.addProperty("align", align);
        return b;
    }

    /** The price line: a curated product's band, a street good's configured band. */
    static PageText price(Wares.Ware w) {
        long min, max;
        boolean gram;
        // Curated products are always priced per gram; a street good is per gram only when its
        // unit is GRAM, otherwise per piece.
        if (w.product() != null) {
            min = w.product().minCents();
            max = w.product().maxCents();
            gram = true;
        } else {
            StreetGoods g = w.goods();
            min = g.minCents();
            max = g.maxCents();
            gram = g.unit() == StreetGoods.Unit.GRAM;
        }
        // The bounds are cents, turned into display strings by MoneyAPI.format.
        return PageText.translatable(gram
                        ? "app.streettrade.assortment.price_gram"
                        : "app.streettrade.assortment.price_piece",
                MoneyAPI.format(min), MoneyAPI.format(max));
    }

    // --- actions ---

    /** Toggles a product on or off for sale. Blocked for brands below the product's reputation. */
    public static ActionResult toggle(PageRequest request) {
        Wares.Ware w = Wares.byKey(request.param("ware", ""));
        // An unknown or missing ware key answers with the gone warning and no reload.
        if (w == null) return ActionResult.message(PageText.translatable("message.streettrade.messenger.notice.gone"), "warning");
        ServerPlayer player = request.player();
        MessengerBook.Book book = MessengerBook.get(player.server.overworld()).peek(player.getUUID());
        boolean was = book != null && book.sells(w.key());
        // Only switching on is gated by reputation; a sold ware that has become locked can still
        // be switched off, which the locked_on button relies on.
        if (!was && !w.unlocked(Reputation.get(player.server.overworld()).best(player.getUUID()))) {
            return ActionResult.message(PageText.translatable("app.streettrade.assortment.locked", w.minReputation()), "warning");
        }
        // With null, set flips the ware and returns its previous state, so the new state is the
        // inverse.
        boolean on = !set(player, List.of(w), null);
        return ActionResult.reload(PageText.translatable(
                on ? "app.streettrade.assortment.now_on" : "app.streettrade.assortment.now_off",
                PageText.of(w.title())),
                on ? "success" : "info");
    }

    /** Steps a ware's price one notch up or down. */
    public static ActionResult price(PageRequest request) {
        Wares.Ware w = Wares.byKey(request.param("ware", ""));
        if (w == null) return ActionResult.message(PageText.translatable("message.streettrade.messenger.notice.gone"), "warning");
        // Any step other than "-1" moves the price up.
        int dir = "-1".equals(request.param("step", "1")) ? -1 : 1;
        ServerLevel level = request.player().server.overworld();
        MessengerBook data = MessengerBook.get(level);
        // book is used instead of peek, so there is a book to write the price into.
        MessengerBook.Book book = data.book(request.player().getUUID());
        // Asks for the current price plus or minus one configured step, for example 100 with step
        // 5 down asks for 95, and reports whatever setPrice returns.
        int now = Demand.setPrice(book, w.key(), Demand.price(book, w.key()) + dir * Config.MESSENGER_PRICE_STEP.get());
        // Without setDirty the changed price would not be marked for saving.
        data.setDirty();
        return ActionResult.reload(PageText.translatable("app.streettrade.assortment.price_now", PageText.of(w.title()), now), "info");
    }

    /** Sets a whole group for sale, or off — only unlocked wares, so the on-button never lies. */
    public static ActionResult group(PageRequest request) {
        ResourceLocation group = ResourceLocation.tryParse(request.param("group", ""));
        List<Wares.Ware> wares = group == null ? List.of() : Wares.of(group);
        // An unparseable group id and a group with no wares both answer as gone.
        if (wares.isEmpty()) return ActionResult.message(PageText.translatable("message.streettrade.messenger.notice.gone"), "warning");
        // Only an explicit "1" switches on; a missing or other value switches the group off.
        boolean on = "1".equals(request.param("on", "0"));
        if (on) {
            int points = Reputation.get(request.player().server.overworld()).best(request.player().getUUID());
            // Locked wares are dropped only when switching on. Switching off covers every ware in
            // the group, locked ones too, so none stays stuck on.
            wares = new ArrayList<>(wares);
            wares.removeIf(w -> !w.unlocked(points));
            if (wares.isEmpty()) return ActionResult.message(PageText.translatable("app.streettrade.assortment.group_locked"), "warning");
        }
        set(request.player(), wares, on);
        return ActionResult.reload(PageText.translatable(
                on ? "app.streettrade.assortment.now_on" : "app.streettrade.assortment.now_off",
                PageText.of(Wares.groupName(group))), on ? "success" : "info");
    }

    /** Sets the wares' for-sale state (null: toggle by the first one's current state); returns whether the first was on before. */
    public static boolean set(ServerPlayer player, List<Wares.Ware> wares, @Nullable Boolean on) {
        // Precondition: wares is non-empty, since get(0) would throw; toggle passes one ware and
        // group returns early on an empty list.
        ServerLevel level = player.server.overworld();
        MessengerBook data = MessengerBook.get(level);
        MessengerBook.Book book = data.book(player.getUUID());
        boolean was = book.sells(wares.get(0).key());
        // The first ware's state decides the direction for the whole list when on is null.
        boolean to = on == null ? !was : on;
        for (Wares.Ware w : wares) {
            if (to) book.sells.add(w.key());
            else book.sells.remove(w.key());
        }
        // Any change through here marks the book as assorted, even when it switches wares off.
        book.assorted = true;
        data.setDirty();
        return was;
    }
}
