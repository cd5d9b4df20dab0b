/*
 * Keeps each player's messenger state (contacts, requests, listed wares and prices) in one
 * saved-data object and converts it to and from NBT. get() always fetches or creates the instance
 * in the overworld's data storage. book() creates a player's Book on first use, while peek() only
 * looks one up. load rebuilds Books from a "Players" list, skipping malformed entries, dropping
 * duplicate contacts and clamping counters; save writes them back and omits optional keys, so load
 * falls back to its defaults. Nothing here marks the data dirty, so callers must do that or their
 * changes are not written.
 */
package com.obnerel.streettrade.messenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Each player's contacts and requests, kept as one {@link SavedData} in the
 * overworld.
 */
public final class MessengerBook extends SavedData {
    /**
     * Storage key used by get() both to register and to find this data; saves made under another
     * key are not read.
     */
    public static final String ID = "streettrade_messenger";

    /** {@link Contact#kind}: a customer. */
    public static final int KIND_CUSTOMER = 0;
    /** {@link Contact#kind}: a courier. */
    public static final int KIND_COURIER = 1;

    /** Contact id of the courier. */
    public static final String COURIER = "courier";

    // Request states.
    /** Open: awaiting an answer. */
    public static final int OPEN = 0;
    /** Turned down. */
    public static final int DECLINED = 1;
    /** Lapsed with no answer. */
    public static final int EXPIRED = 2;
    /** Courier: on its way. */
    public static final int ON_WAY = 3;
    /** Courier: back. */
    public static final int BACK = 4;

    /** {@link Request#flags}: a legacy request. */
    public static final int LEGACY = 8;
    /** {@link Request#flags}: countered. */
    public static final int COUNTERED = 16;

    /** One contact: a customer or a courier. */
    public static final class Contact {
        /**
         * Treated as unique within a book: load drops empty and repeated ids, and contact(id)
         * returns the first match.
         */
        public final String id;
        /** Display name. */
        public String name;
        /**
         * Compared against KIND_CUSTOMER and KIND_COURIER; only KIND_CUSTOMER contacts can have
         * their profile saved.
         */
        public int kind;
        /** Last activity. */
        public long seen;
        // Profile fields; only saved for profiled customers.
        /** Whether this contact has a profile. */
        public boolean profiled;
        /** Standing, 0-100. */
        public int bond;
        /** When they disappeared, or 0. */
        public long gone;
        /** When the relationship formed. */
        public long since;
        public long lastOrder, lastDay;
        public long decayDay;
        /**
         * These counters and the totals below are clamped to zero or more on load, so a negative
         * value survives only until the next reload.
         */
        public int delivered, shortCount;
        public int declined, expired;
        public int intercepted;
        public long grams, pieces, revenue;
        /** Usage type, or -1 while unknown. */
        public int type = -1;
        /**
         * These, with supply, supplyAt, referredBy, referred and rival, are saved only while type
         * is 0 or more; with type -1 they read back as 0 or their defaults.
         */
        public double use, useBase, days;
        public double supply;
        public long supplyAt;
        /** Per-ware tally. */
        public final java.util.Map<String, Integer> wares = new java.util.LinkedHashMap<>();
        /** Grade totals; mean = gradeSum / gradeGrams. */
        public long gradeSum, gradeGrams;
        /** Id of the contact who referred this one, or empty. */
        public String referredBy = "";
        public int referred;
        public int rival;

        /**
         * Leaves profiled false, every profile field zero and type -1; customer() is the path that
         * fills in a profile.
         */
        public Contact(String id, String name, int kind, long seen) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.seen = seen;
        }

        /** A new profiled customer. */
        public static Contact customer(String id, String name, long now, long day, int bond) {
            // Kind 0 is KIND_CUSTOMER, and seen is set one below now, so it falls strictly before
            // since: now 5000 gives seen 4999 and since 5000.
            Contact c = new Contact(id, name, KIND_CUSTOMER, now - 1);
            c.profiled = true;
            c.bond = bond;
            c.since = now;
            c.lastDay = day;
            c.decayDay = day;
            return c;
        }

        /** Whether this contact has disappeared. */
        public boolean isGone() {
            // Zero means present; load clamps negatives to 0, so a saved negative value reads back
            // as not gone.
            return gone > 0;
        }
    }

    /** One request. */
    public static final class Request {
        /**
         * Normally issued by Book.nextId(); load does not check ids for duplicates, and
         * request(id) returns the first match.
         */
        public int id;
        public String contact = "", product = "";
        /** Minimum grade. */
        public int minGrade;
        public long grams;
        public int percent;
        public long created, expires;
        /**
         * Holds one of OPEN, DECLINED, EXPIRED, ON_WAY or BACK; Book.open() counts only OPEN.
         */
        public int state;
        public int variant;
        /** Wished strength range; {@link #hasWish()} reads strMax. */
        public int strMin, strMax;
        public String effect = "";
        public long closed;
        public long back;
        public long sent, due, lost;
        /**
         * Bit mask tested with is(); LEGACY and COUNTERED are separate bits, so both can be set at
         * once.
         */
        public int flags;
        public long cash, paid;
        public int counter;
        /** Quality, 0-300, or -1 when none. */
        public int quality = -1;

        /**
         * True if any bit of the argument is set, so is(LEGACY | COUNTERED) holds when either flag
         * is present.
         */
        public boolean is(int flag) {
            return (flags & flag) != 0;
        }

        /** Whether this request wishes an effect. */
        public boolean hasWish() {
            return strMax > 0;
        }
    }

    /** A player's contacts and requests. */
    public static final class Book {
        public final List<Contact> contacts = new ArrayList<>();
        public final List<Request> requests = new ArrayList<>();
        public long next;
        /** Request id counter. */
        public int seq;
        public boolean migrated;
        /**
         * An insertion-ordered set, so the saved "Sells" list keeps its order and repeated names
         * collapse to one when loaded.
         */
        public final java.util.Set<String> sells = new java.util.LinkedHashSet<>();
        public final java.util.Map<String, Integer> prices = new java.util.LinkedHashMap<>();
        public boolean assorted;
        public boolean started;
        /** Not saved. */
        public transient boolean changed;

        /**
         * Pre-increments, so a new book issues 1 first and never 0; with seq at 4 the call returns
         * 5. seq is saved and restored, so ids keep rising across reloads.
         */
        public int nextId() {
            return ++seq;
        }

        /** Whether this book lists the ware. */
        public boolean sells(String product) {
            return sells.contains(product);
        }

        /**
         * Linear scan in list order that returns null when no contact has the id.
         */
        public @Nullable Contact contact(String id) {
            for (Contact c : contacts) {
                if (c.id.equals(id)) {
                    return c;
                }
            }
            return null;
        }

        public @Nullable Request request(int id) {
            for (Request r : requests) {
                if (r.id == id) {
                    return r;
                }
            }
            return null;
        }

        /**
         * Builds a new map on each call, grouping requests in list order; contacts with no
         * requests have no key.
         */
        public java.util.Map<String, List<Request>> byContact() {
            java.util.Map<String, List<Request>> out = new java.util.HashMap<>();
            for (Request r : requests) {
                out.computeIfAbsent(r.contact, k -> new java.util.ArrayList<>()).add(r);
            }
            return out;
        }

        /** One contact's requests. */
        public List<Request> of(String contact) {
            // Returns a new list, so adding to or removing from it leaves the book unchanged,
            // although the Request objects are shared.
            List<Request> out = new java.util.ArrayList<>();
            for (Request r : requests) {
                if (r.contact.equals(contact)) {
                    out.add(r);
                }
            }
            return out;
        }

        /**
         * Counts OPEN requests across all contacts, not one contact's.
         */
        public int open() {
            int n = 0;
            for (Request r : requests) {
                if (r.state == OPEN) {
                    n++;
                }
            }
            return n;
        }
    }

    /**
     * Keyed by player UUID; being a HashMap, the order of players in the saved list is
     * unspecified.
     */
    private final Map<UUID, Book> books = new HashMap<>();

    /**
     * Always uses the overworld's storage whatever level is passed, so every dimension shares one
     * instance; the factory builds an empty one when nothing is stored and calls load otherwise.
     */
    public static MessengerBook get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(MessengerBook::new, MessengerBook::load), ID);
    }

    /**
     * Stores a new empty Book for an unknown player, so the entry exists and is saved from then
     * on; use peek() to test without creating one.
     */
    public Book book(UUID player) {
        return books.computeIfAbsent(player, p -> new Book());
    }

    public @Nullable Book peek(UUID player) {
        return books.get(player);
    }

    public static MessengerBook load(CompoundTag tag, HolderLookup.Provider registries) {
        MessengerBook data = new MessengerBook();
        // getList returns an empty list when the key is missing or holds another tag type, so a
        // save with no players loads as empty data.
        for (Tag t : tag.getList("Players", Tag.TAG_COMPOUND)) {
            CompoundTag p = (CompoundTag) t;
            // Entries without a Player UUID are skipped whole, contacts and requests included.
            if (!p.contains("Player")) {
                continue;
            }
            Book book = new Book();
            book.next = p.getLong("Next");
            book.seq = p.getInt("Seq");
            book.migrated = p.getBoolean("Migrated");
            book.assorted = p.getBoolean("Assorted");
            book.started = p.getBoolean("Started");
            // Missing keys read as 0, false or an empty compound or list, which is how older or
            // partial saves load.
            CompoundTag prices = p.getCompound("Prices");
            for (String key : prices.getAllKeys()) {
                book.prices.put(key, prices.getInt(key));
            }
            for (Tag st : p.getList("Sells", Tag.TAG_STRING)) {
                book.sells.add(st.getAsString());
            }
            for (Tag ct : p.getList("Contacts", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) ct;
                String id = c.getString("Id");
                // A repeated id keeps the first contact and ignores the later ones.
                if (!id.isEmpty() && book.contact(id) == null) {
                    Contact contact = new Contact(id, c.getString("Name"), c.getInt("Kind"), c.getLong("Seen"));
                    loadProfile(contact, c);
                    book.contacts.add(contact);
                }
            }
            // Requests are neither deduplicated nor checked against the contact list; a request
            // naming an absent contact is kept.
            for (Tag rt : p.getList("Requests", Tag.TAG_COMPOUND)) {
                CompoundTag e = (CompoundTag) rt;
                Request r = new Request();
                r.id = e.getInt("Id");
                r.contact = e.getString("Contact");
                r.product = e.getString("Product");
                r.minGrade = e.getInt("MinGrade");
                r.grams = Math.max(0L, e.getLong("Grams")); // clamp negatives from edited saves
                r.percent = e.getInt("Percent");
                r.created = e.getLong("Created");
                r.expires = e.getLong("Expires");
                r.state = e.getInt("State");
                r.variant = e.getInt("Variant");
                r.strMin = e.getInt("StrMin");
                r.strMax = e.getInt("StrMax");
                r.effect = e.getString("Effect");
                r.closed = e.getLong("Closed");
                r.back = e.getLong("Back");
                r.sent = Math.max(0L, e.getLong("Sent"));
                r.due = Math.max(0L, e.getLong("Due"));
                r.lost = Math.max(0L, e.getLong("Lost"));
                r.flags = e.getInt("Flags");
                r.cash = Math.max(0L, e.getLong("Cash"));
                r.paid = Math.max(0L, e.getLong("Paid"));
                // Clamped to [0,300]; -1 when absent.
                r.quality = e.contains("Quality") ? Math.max(0, Math.min(300, e.getInt("Quality"))) : -1;
                r.counter = Math.max(0, e.getInt("Counter"));
                book.requests.add(r);
            }
            // If two entries carry the same UUID, the later book replaces the earlier one.
            data.books.put(NbtUtils.loadUUID(p.get("Player")), book);
        }
        return data;
    }

    /** Reads a contact's profile; an absent bond means not profiled. */
    static void loadProfile(Contact c, CompoundTag e) {
        // Because saveProfile writes Bond only for profiled customers, couriers and unprofiled
        // contacts always reload with profiled false. The bond is clamped, so 130 reads back as
        // 100.
        c.profiled = e.contains("Bond");
        c.bond = Math.max(0, Math.min(100, e.getInt("Bond")));
        c.gone = Math.max(0, e.getLong("Gone"));
        c.since = e.getLong("Since");
        c.lastOrder = e.getLong("LastOrder");
        c.lastDay = e.getLong("LastDay");
        c.decayDay = e.getLong("DecayDay");
        c.delivered = Math.max(0, e.getInt("Delivered"));
        c.shortCount = Math.max(0, e.getInt("Short"));
        c.declined = Math.max(0, e.getInt("Declined"));
        c.expired = Math.max(0, e.getInt("Expired"));
        c.intercepted = Math.max(0, e.getInt("Intercepted"));
        c.grams = Math.max(0, e.getLong("Grams"));
        c.pieces = Math.max(0, e.getLong("Pieces"));
        c.revenue = Math.max(0, e.getLong("Revenue"));
        c.gradeSum = Math.max(0, e.getLong("GradeSum"));
        c.gradeGrams = Math.max(0, e.getLong("GradeGrams"));
        CompoundTag wares = e.getCompound("Wares");
        for (String key : wares.getAllKeys()) {
            c.wares.put(key, Math.max(0, wares.getInt(key)));
        }
        // An absent Type means unknown (-1), while a stored negative becomes 0, which then counts
        // as known.
        c.type = e.contains("Type") ? Math.max(0, e.getInt("Type")) : -1;
        c.use = Math.max(0, e.getDouble("Use"));
        c.useBase = Math.max(0, e.getDouble("UseBase"));
        c.days = Math.max(0, e.getDouble("Days"));
        c.supply = Math.max(0, e.getDouble("Supply"));
        c.supplyAt = e.getLong("SupplyAt");
        c.referredBy = e.getString("ReferredBy");
        c.referred = Math.max(0, e.getInt("Referred"));
        c.rival = Math.max(0, e.getInt("Rival"));
    }

    /** Writes the profile of profiled customers only. */
    static void saveProfile(Contact c, CompoundTag e) {
        // Couriers and unprofiled customers keep only Id, Name, Kind and Seen, so their profile
        // fields reset to defaults on reload.
        if (c.kind != KIND_CUSTOMER || !c.profiled) {
            return;
        }
        e.putInt("Bond", c.bond);
        e.putLong("Gone", c.gone);
        e.putLong("Since", c.since);
        e.putLong("LastOrder", c.lastOrder);
        e.putLong("LastDay", c.lastDay);
        e.putLong("DecayDay", c.decayDay);
        e.putInt("Delivered", c.delivered);
        e.putInt("Short", c.shortCount);
        e.putInt("Declined", c.declined);
        e.putInt("Expired", c.expired);
        e.putInt("Intercepted", c.intercepted);
        e.putLong("Grams", c.grams);
        e.putLong("Pieces", c.pieces);
        e.putLong("Revenue", c.revenue);
        e.putLong("GradeSum", c.gradeSum);
        e.putLong("GradeGrams", c.gradeGrams);
        CompoundTag wares = new CompoundTag();
        // Each ware count is written as an int key; load clamps negative counts to 0.
        c.wares.forEach(wares::putInt);
        e.put("Wares", wares);
        // These keys are written only once the usage type is known.
        if (c.type >= 0) {
            e.putInt("Type", c.type);
            e.putDouble("Use", c.use);
            e.putDouble("UseBase", c.useBase);
            e.putDouble("Days", c.days);
            e.putDouble("Supply", c.supply);
            e.putLong("SupplyAt", c.supplyAt);
            // Skipped when empty; load restores the default when the key is absent.
            if (!c.referredBy.isEmpty()) {
                e.putString("ReferredBy", c.referredBy);
            }
            e.putInt("Referred", c.referred);
            e.putInt("Rival", c.rival);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag players = new ListTag();
        // Writes one compound per player; the key names must match those read in load or values
        // silently reset.
        books.forEach((player, book) -> {
            CompoundTag p = new CompoundTag();
            p.put("Player", NbtUtils.createUUID(player));
            p.putLong("Next", book.next);
            p.putInt("Seq", book.seq);
            p.putBoolean("Migrated", book.migrated);
            p.putBoolean("Assorted", book.assorted);
            p.putBoolean("Started", book.started);
            CompoundTag prices = new CompoundTag();
            book.prices.forEach(prices::putInt);
            p.put("Prices", prices);
            ListTag sells = new ListTag();
            for (String w : book.sells) {
                sells.add(StringTag.valueOf(w));
            }
            p.put("Sells", sells);
            ListTag contacts = new ListTag();
            for (Contact c : book.contacts) {
                CompoundTag e = new CompoundTag();
                e.putString("Id", c.id);
                e.putString("Name", c.name);
                e.putInt("Kind", c.kind);
                e.putLong("Seen", c.seen);
                saveProfile(c, e);
                contacts.add(e);
            }
            p.put("Contacts", contacts);
            ListTag requests = new ListTag();
            for (Request r : book.requests) {
                CompoundTag e = new CompoundTag();
                e.putInt("Id", r.id);
                e.putString("Contact", r.contact);
                e.putString("Product", r.product);
                e.putInt("MinGrade", r.minGrade);
                e.putLong("Grams", r.grams);
                e.putInt("Percent", r.percent);
                e.putLong("Created", r.created);
                e.putLong("Expires", r.expires);
                e.putInt("State", r.state);
                e.putInt("Variant", r.variant);
                // With strMax 0 the wish keys are omitted, so a nonzero strMin or a non-empty
                // effect on such a request is lost on reload.
                if (r.hasWish()) {
                    e.putInt("StrMin", r.strMin);
                    e.putInt("StrMax", r.strMax);
                    e.putString("Effect", r.effect);
                }
                e.putLong("Closed", r.closed);
                e.putLong("Back", r.back);
                e.putLong("Sent", r.sent);
                e.putLong("Due", r.due);
                e.putLong("Lost", r.lost);
                e.putInt("Flags", r.flags);
                e.putLong("Cash", r.cash);
                e.putLong("Paid", r.paid);
                // Omitted at -1 so load restores -1; a counter of 0 is omitted and reads back as
                // 0.
                if (r.quality >= 0) {
                    e.putInt("Quality", r.quality);
                }
                if (r.counter > 0) {
                    e.putInt("Counter", r.counter);
                }
                requests.add(e);
            }
            p.put("Requests", requests);
            players.add(p);
        });
        tag.put("Players", players);
        return tag;
    }
}
