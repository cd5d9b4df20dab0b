/*
 * The intranet messenger of the Street Trade app: the contact list, each contact's chat, and the
 * buttons under its messages. register() puts this messenger under ID and registers the app's
 * pages. contacts and the chat first bring the book up to date through MessengerTrade.refresh;
 * the list then puts contacts with an open request first and gone ones last and keeps at most
 * MAX_CONTACTS, leaving out those who went and have nothing pending. messages turns each request
 * of a contact into the customer's ask and what became of it; an open request carries the send,
 * counter and decline buttons, a returned one with cash the collect button. A button press goes
 * to MessengerTrade with the request id from its "req" param, and the answer becomes the notice.
 */
package com.obnerel.streettrade.messenger;

import com.obnerel.intranet.api.ActionResult;
import com.obnerel.intranet.api.IntranetApi;
import com.obnerel.intranet.api.Messenger;
import com.obnerel.intranet.api.MessengerRequest;
import com.obnerel.intranet.api.PageText;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.dispatch.Shipping;
import com.obnerel.streettrade.mix.MixTrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The chats with the customers (and the courier) in the Street Trade app: each request is a
 * customer's message, answered with buttons.
 */
public final class CustomerChats implements Messenger {

    /** The messenger id the app's chats section names. */
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("streettrade", "chats");

    /** The one instance, registered under {@link #ID}. */
    public static final CustomerChats INSTANCE = new CustomerChats();

    /** The most contacts the list shows. */
    private static final int MAX_CONTACTS = 100;

    /** Button param naming the request a button acts on. */
    private static final String REQ = "req";

    /** Button actions; {@link #action} answers exactly these. */
    private static final String SEND = "send";
    private static final String DECLINE = "decline";
    private static final String COUNTER = "counter";
    private static final String COLLECT = "collect";

    private CustomerChats() {}

    /**
     * Registers this messenger and the app's pages with their actions. Queued as common setup
     * work, after StreetApp.registerApp has added the app that names {@link #ID}.
     */
    public static void register() {
        IntranetApi.registerMessenger(ID, INSTANCE);
        StreetApp.registerPages();
    }

    /**
     * The player's contacts: those with an open request first, the gone last, each part with the
     * latest request first; gone contacts with nothing pending are left out, and the list stops
     * at {@link #MAX_CONTACTS}.
     */
    @Override
    public List<Messenger.Contact> contacts(MessengerRequest request) {
        ServerPlayer player = request.player();
        ServerLevel level = player.server.overworld();
        // Reconcile first, so a package that is back already shows.
        MessengerTrade.refresh(level, player, false);
        MessengerBook.Book book = MessengerBook.get(level).peek(player.getUUID());
        List<Messenger.Contact> out = new ArrayList<>();
        if (book == null) return out;

        Map<String, List<MessengerBook.Request>> by = book.byContact();
        List<MessengerBook.Contact> shown = new ArrayList<>();
        for (MessengerBook.Contact c : book.contacts) {
            // A contact who went stays only while a shipment of his is under way or his money
            // waits; his profile stays in the book either way.
            if (!c.isGone() || pending(requests(by, c))) shown.add(c);
        }
        // The sort is stable, so contacts alike keep the book's order. Gone contacts come last,
        // so with too many contacts they are the first dropped.
        shown.sort(Comparator.<MessengerBook.Contact>comparingInt(c -> rank(c, requests(by, c)))
                .thenComparing(Comparator.<MessengerBook.Contact>comparingLong(
                        c -> last(requests(by, c))).reversed()));
        for (MessengerBook.Contact c : shown.subList(0, Math.min(MAX_CONTACTS, shown.size()))) {
            // The courier has no bond, so he has no status line.
            PageText status = Bonds.customer(c) ? CustomerProfile.status(c) : PageText.literal("");
            out.add(new Messenger.Contact(c.id, name(book, c), status, Handles.avatar(c.id),
                    unread(c, requests(by, c))));
        }
        return out;
    }

    /** The chat with the request's contact; opening it marks the chat as read. */
    @Override
    public List<Messenger.Message> messages(MessengerRequest request) {
        ServerPlayer player = request.player();
        ServerLevel level = player.server.overworld();
        MessengerTrade.refresh(level, player, false);
        MessengerBook data = MessengerBook.get(level);
        MessengerBook.Book book = data.peek(player.getUUID());
        MessengerBook.Contact c = book == null ? null : book.contact(request.contact());
        if (c == null) return List.of();
        // Everything up to now counts as read.
        c.seen = level.getGameTime();
        data.setDirty();
        return messages(level, player, book, c);
    }

    /**
     * Runs a button: {@code send}, {@code decline}, {@code counter} or {@code collect} on the
     * request in the {@code req} param, and answers with MessengerTrade's notice.
     */
    @Override
    public ActionResult action(MessengerRequest request, String action) {
        ServerPlayer player = request.player();
        String contact = request.contact();
        int id = id(request.param(REQ, ""));
        MessengerTrade.Answer answer = switch (action) {
            case SEND -> MessengerTrade.send(player, contact, id);
            case DECLINE -> MessengerTrade.decline(player, contact, id);
            case COUNTER -> MessengerTrade.counter(player, contact, id);
            case COLLECT -> MessengerTrade.collect(player, contact, id);
            default -> null;
        };
        if (answer == null) return ActionResult.message(
                PageText.translatable("message.streettrade.messenger.notice.gone"), "warning");
        // The chat is drawn anew, as the request may have moved on even when the answer is a
        // refusal.
        return ActionResult.reload(PageText.of(answer.text()), answer.kind());
    }

    /**
     * The chat with one contact, oldest request first: each request is the customer's ask, then
     * what became of it. Buttons sit under the last message of an open request and under the
     * arrival of one whose money waits.
     */
    public static List<Messenger.Message> messages(ServerLevel level, ServerPlayer player,
                                                   MessengerBook.Book book, MessengerBook.Contact c) {
        List<Messenger.Message> out = new ArrayList<>();
        for (MessengerBook.Request r : book.of(c.id)) {
            Wares.Ware ware = Wares.byKey(r.product);
            // Adopted shipments of the old dispatch were never asked for.
            if (!r.is(MessengerBook.LEGACY)) {
                List<Messenger.Button> buttons = r.state == MessengerBook.OPEN ? answers(r) : List.of();
                if (r.hasWish()) {
                    out.add(new Messenger.Message(false, PageText.of(ask(r)), List.of()));
                    out.add(new Messenger.Message(false, PageText.of(wish(r)), buttons));
                } else {
                    out.add(new Messenger.Message(false, PageText.of(ask(r)), buttons));
                }
            }
            switch (r.state) {
                case MessengerBook.DECLINED -> {
                    if (r.is(MessengerBook.COUNTERED)) {
                        // He insisted on the full price and the customer said no.
                        out.add(new Messenger.Message(true, PageText.translatable(
                                "message.streettrade.messenger.chat.counter",
                                MoneyAPI.format(MessengerTrade.fullOffer(r))), List.of()));
                        out.add(new Messenger.Message(false, PageText.translatable(
                                "message.streettrade.messenger.chat.counter_refused"), List.of()));
                    } else {
                        out.add(new Messenger.Message(true, PageText.translatable(
                                "message.streettrade.messenger.chat.declined"), List.of()));
                    }
                }
                case MessengerBook.EXPIRED -> out.add(new Messenger.Message(false, PageText.translatable(
                        "message.streettrade.messenger.chat.expired"), List.of()));
                case MessengerBook.ON_WAY -> out.add(sent(level, ware, r));
                case MessengerBook.BACK -> {
                    // A cash-only request of the old dispatch sent nothing.
                    if (r.sent > 0) out.add(sent(level, ware, r));
                    List<Messenger.Button> buttons = r.cash > 0
                            ? List.of(new Messenger.Button(PageText.translatable(
                                    "message.streettrade.messenger.button.collect", MoneyAPI.format(r.cash)),
                                    COLLECT, Map.of(REQ, String.valueOf(r.id))))
                            : List.of();
                    out.add(new Messenger.Message(false, PageText.translatable(
                            "message.streettrade.messenger.chat.arrived",
                            amount(ware, r.sent - r.lost), amount(ware, r.lost),
                            MoneyAPI.format(r.due)), buttons));
                }
                default -> {
                }
            }
        }
        return out;
    }

    /** The contact's handle; the courier wording for the courier and unknown contacts. */
    public static PageText name(MessengerBook.Book book, @Nullable MessengerBook.Contact c) {
        if (c == null || c.kind == MessengerBook.KIND_COURIER)
            return PageText.translatable("message.streettrade.messenger.courier");
        return PageText.literal(Handles.of(book, c));
    }

    /**
     * Whether something of the contact is still pending: a shipment on its way, or money back
     * and not yet collected.
     */
    public static boolean pending(MessengerBook.Book book, MessengerBook.Contact c) {
        return pending(book.of(c.id));
    }

    /**
     * The customer's ask: the ware's own wording for goods, otherwise by size class and variant.
     * Its arguments are the amount in the ware's unit, the ware, the lowest grade and the price.
     */
    public static Component ask(MessengerBook.Request r) {
        Wares.Ware ware = Wares.byKey(r.product);
        String key = ware != null && ware.goods() != null
                ? ware.goods().askKey(r.variant)
                : "message.streettrade.messenger.ask." + MessengerTrade.sizeClass(r.grams) + "." + r.variant;
        return Component.translatable(key, amount(ware, r.grams),
                ware == null ? Component.literal(r.product) : ware.displayName(),
                MessengerTrade.gradeText(r.minGrade), MoneyAPI.format(MessengerTrade.offer(r)));
    }

    // --- helpers -----------------------------------------------------------

    /** The buttons under an open request: send, counter when haggled, decline. */
    private static List<Messenger.Button> answers(MessengerBook.Request r) {
        Map<String, String> params = Map.of(REQ, String.valueOf(r.id));
        List<Messenger.Button> out = new ArrayList<>();
        out.add(new Messenger.Button(PageText.translatable("message.streettrade.messenger.button.send",
                MoneyAPI.format(MessengerTrade.offer(r))), SEND, params));
        // Only a haggled request has a full price to insist on.
        if (r.counter > 0) out.add(new Messenger.Button(PageText.translatable(
                "message.streettrade.messenger.button.counter",
                MoneyAPI.format(MessengerTrade.fullOffer(r))), COUNTER, params));
        out.add(new Messenger.Button(PageText.translatable("message.streettrade.messenger.button.decline"),
                DECLINE, params));
        return out;
    }

    /** The wished strength range, with the wished effect when there is one. */
    private static Component wish(MessengerBook.Request r) {
        ResourceLocation effect = r.effect.isEmpty() ? null : ResourceLocation.tryParse(r.effect);
        return MixTrade.wish(r.strMin, r.strMax, effect == null ? List.of() : List.of(effect));
    }

    /** The player's answer that the request went out, and when the courier is back. */
    private static Messenger.Message sent(ServerLevel level, @Nullable Wares.Ware ware, MessengerBook.Request r) {
        return new Messenger.Message(true, PageText.translatable("message.streettrade.messenger.chat.sent",
                amount(ware, r.sent), PageText.of(CalendarBridge.date(level, r.back))), List.of());
    }

    /** An amount in the ware's unit; grams for the old dispatch's requests, which name no ware. */
    private static String amount(@Nullable Wares.Ware ware, long units) {
        return ware == null ? Shipping.grams(units) : ware.amount(units);
    }

    /** A shipment on its way, or money back and not collected. */
    private static boolean pending(List<MessengerBook.Request> requests) {
        for (MessengerBook.Request r : requests) {
            if (r.state == MessengerBook.ON_WAY || (r.state == MessengerBook.BACK && r.cash > 0)) return true;
        }
        return false;
    }

    /** The contact's requests out of {@link MessengerBook.Book#byContact}. */
    private static List<MessengerBook.Request> requests(Map<String, List<MessengerBook.Request>> by,
                                                        MessengerBook.Contact c) {
        return by.getOrDefault(c.id, List.of());
    }

    /** 0 with an open request, 2 when gone, 1 otherwise. */
    private static int rank(MessengerBook.Contact c, List<MessengerBook.Request> requests) {
        for (MessengerBook.Request r : requests) if (r.state == MessengerBook.OPEN) return 0;
        return c.isGone() ? 2 : 1;
    }

    /** When the contact last wrote, or 0. */
    private static long last(List<MessengerBook.Request> requests) {
        long last = 0;
        for (MessengerBook.Request r : requests) last = Math.max(last, r.created);
        return last;
    }

    /** Asks and returned packages since the chat was last read. */
    private static int unread(MessengerBook.Contact c, List<MessengerBook.Request> requests) {
        int n = 0;
        for (MessengerBook.Request r : requests) {
            if (r.created > c.seen) n++;
            if (r.state == MessengerBook.BACK && r.back > c.seen) n++;
        }
        return n;
    }

    /** The request id of a button, or -1, which no request has. */
    private static int id(String req) {
        try {
            return Integer.parseInt(req);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
