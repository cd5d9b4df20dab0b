/*
 * Turns a contact's id and free-text name into a chat handle and picks a hood avatar, all from a
 * hash of the id, so a contact always looks the same. base cleans the name and uses separate bit
 * ranges of mix to choose the separator, the leet level and the suffix. of walks the book in order
 * and numbers repeats so the shown handles are unique. hood and avatar take the same hash at
 * another shift to pick the picture.
 */
package com.obnerel.streettrade.messenger;

import com.obnerel.intranet.api.Messenger;
import com.obnerel.intranet.api.Page;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Chat handles and avatars for messenger contacts, derived deterministically
 * from the contact's id and name.
 */
public final class Handles {
    /** Number of hood avatar textures. */
    public static final int HOODS = 4;

    /** Handle suffixes, picked by hash. */
    private static final String[] SUFFIX = {"", "_420", "x", "99", "_7", "23", "", "_0x", "88", "_", "69", "_xo"};

    private Handles() {}

    /**
     * The handle as shown: {@link #base}, made unique across the book's
     * contacts by appending a number. Contacts of kind 1 are skipped.
     */
    public static String of(MessengerBook.Book book, MessengerBook.Contact contact) {
        // Uniqueness depends on list order: only contacts before the target can claim its base, so
        // earlier entries keep the bare handle.
        Set<String> used = new HashSet<>();
        for (MessengerBook.Contact c : book.contacts) {
            if (c.kind == MessengerBook.KIND_COURIER) continue;
            String h = base(c.id, c.name);
            String free = h;
            int n = 2;
            while (used.contains(free)) free = h + (n++);
            used.add(free);
            // Matching by reference or by id lets a copy of a listed contact find its slot.
            if (c == contact || c.id.equals(contact.id)) return free;
        }
        // A contact not in the book gets its bare base, with no numbering.
        return base(contact.id, contact.name);
    }

    /**
     * The handle from a name, styled by a hash of the id: separator, leet
     * level and suffix. A name with nothing usable gives {@code anon_} plus
     * hex digits.
     */
    public static String base(String id, String name) {
        int h = mix(id);
        // Letters are lowercased with Locale.ROOT, then everything except a-z, 0-9 and spaces is
        // dropped: "Big Mike!" becomes "big mike".
        String clean = name == null ? "" : name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9 ]", "").trim();
        // Up to three hex digits, taken from bits 8 to 19 of the hash, with no padding.
        if (clean.isEmpty()) return "anon_" + Integer.toHexString((h >>> 8) & 0xfff);

        // The name without spaces, kept so the finished handle can be checked against it.
        String plain = clean.replace(" ", "");

        // separator style takes its own bit
        clean = clean.replaceAll(" +", (h & 1) == 0 ? "_" : "");

        // leet level: none, first replaceable character, or all
        String leet = switch ((h >>> 1) & 3) {
            case 0 -> clean;
            case 1 -> first(clean);
            default -> all(clean);
        };

        // Bits 3 and up pick the suffix. An empty suffix on a name without leet can spell out the
        // plain name, which the check below replaces: big_mike becomes big_mike_420.
        String suffix = SUFFIX[Math.floorMod(h >>> 3, SUFFIX.length)];

        // a handle must not spell out the plain name
        if ((leet + suffix).replace("_", "").equals(plain)) suffix = "_420";

        return leet + suffix;
    }

    /** The avatar index for an id. */
    public static int hood(String id) {
        // Shifting by 7 draws on different bits than the style choices in base.
        return Math.floorMod(mix(id) >>> 7, HOODS);
    }

    public static ResourceLocation hoodTexture(int n) {
        return ResourceLocation.fromNamespaceAndPath("streettrade",
                "textures/gui/intranet/hood_" + Math.floorMod(n, HOODS) + ".png");
    }

    /** The contact's hood picture, with a player head as the fallback item. */
    public static Messenger.Avatar avatar(String id) {
        // The picture measures HOODS * 8 on each side, so changing HOODS also changes its size.
        return Messenger.Avatar.picture(
                new Page.Picture(hoodTexture(hood(id)), HOODS * 8, HOODS * 8),
                new ItemStack(Items.PLAYER_HEAD));
    }

    private static String first(String s) {
        StringBuilder b = new StringBuilder(s);
        for (int i = 0; i < b.length(); i++) {
            char c = leet(b.charAt(i));
            // Only the first character that leet changes is swapped: "mike" becomes "m1ke".
            if (c != b.charAt(i)) { b.setCharAt(i, c); break; }
        }
        return b.toString();
    }

    private static String all(String s) {
        StringBuilder b = new StringBuilder(s.length());
        // Every mapped letter is swapped: "mike" becomes "m1k3".
        for (int i = 0; i < s.length(); i++) b.append(leet(s.charAt(i)));
        return b.toString();
    }

    private static char leet(char c) {
        return switch (c) {
            case 'a' -> '4';
            case 'e' -> '3';
            case 'i' -> '1';
            case 'o' -> '0';
            default -> c;
        };
    }

    /** Integer hash finalizer over the id's hash code. */
    static int mix(String id) {
        // A null id hashes as 0 rather than failing, so base and hood still return a result for
        // it.
        int x = id == null ? 0 : id.hashCode();
        // Alternating xor-shifts and multiplications spread every input bit across the result, so
        // neighbouring hash codes give unrelated styles.
        x ^= x >>> 16;
        x *= 0x7feb352d;
        x ^= x >>> 15;
        x *= 0x846ca68b;
        x ^= x >>> 16;
        return x;
    }
}
