/*
 * Game tests for StreetTrade's chat app, checking that Handles derives cover names and hoodie
 * avatars from contact ids and that StreetApp carries the darknet style. The book() helper builds
 * a fresh synthetic contact list for each test, so no test sees another's state. Stability is
 * checked by deriving handles from two independently built but identical books. Fixed values are
 * pinned through Handles.base, and a name clash is forced by sweeping candidate ids.
 */
package com.obnerel.streettrade.gametest;

import com.obnerel.intranet.api.AppStyle;
import com.obnerel.intranet.api.Messenger;
import com.obnerel.streettrade.messenger.Handles;
import com.obnerel.streettrade.messenger.MessengerBook;
import com.obnerel.streettrade.messenger.StreetApp;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The darknet look of StreetTrade's chat app: cover names are leet handles (stable, unique, never the plain name),
 * every contact wears a hoodie avatar, and the app itself is square, locked and dark. The book tests use synthetic
 * contacts. */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public class DarknetGameTests {

    /**
     * The structure template every test runs on.
     */
    private static final String PLATFORM = "gametest_platform";

    /** One synthetic contact per cover name. */
    private static final String[] NAMES = {
            "Jay", "Kev", "Big Mo", "Lil T", "Dani", "Rico", "Sascha", "Nico", "Vince", "Toni",
            "Marv", "Jojo", "Kenny", "Benni", "Ali", "Chris", "Sam", "Mel", "Lexi", "Dre",
            "Zoe", "Finn", "Ozzy", "Tariq", "Lina", "Smokey", "Dex", "Rafa", "Kimi", "Bo"
    };

    // A courier (kind 1) is slipped in before the fourth name, so later ids skip a number.
    private static MessengerBook.Book book() {
        MessengerBook.Book book = new MessengerBook.Book();
        for (int i = 0; i < NAMES.length; i++) {
            // The courier takes the fourth slot with an empty name and kind 1, so "Lil T" becomes
            // c5_lil_t, because the list already holds four entries when it is added.
            if (i == 3) book.contacts.add(new MessengerBook.Contact("courier", "", MessengerBook.KIND_COURIER, 0L));
            // Ids are numbered from the current list size rather than from i, which is what
            // carries the courier's shift into every later id.
            book.contacts.add(new MessengerBook.Contact(
                    "c" + (book.contacts.size() + 1) + "_" + NAMES[i].toLowerCase(Locale.ROOT).replace(' ', '_'),
                    NAMES[i], MessengerBook.KIND_CUSTOMER, 0L));
        }
        return book;
    }

    /** Every handle is lowercase and readable, never the plain name, unique within a book and stable: an identical
     * book yields the very same handles. At least a third of them carry digits. */
    @GameTest(template = PLATFORM)
    public static void coverNamesAreStableAndUnique(GameTestHelper helper) {
        // Two separate books are built so that stability is measured against equal input, not
        // against a repeated lookup on the same objects.
        MessengerBook.Book a = book(), b = book();
        Set<String> seen = new HashSet<>();
        int leet = 0;
        for (int i = 0; i < a.contacts.size(); i++) {
            MessengerBook.Contact c = a.contacts.get(i);
            if (c.kind == MessengerBook.KIND_COURIER) continue; // the courier has no cover name
            String h = Handles.of(a, c);
            // Index i is valid in b because both books are built the same way, courier included.
            helper.assertTrue(h.equals(Handles.of(b, b.contacts.get(i))), "handle not stable: " + h);     // derived
            helper.assertTrue(h.matches("[a-z0-9_]{2,20}"), "odd handle: " + h);                         // readable
            helper.assertTrue(!h.equals(c.name.toLowerCase(Locale.ROOT)), "plain name as handle: " + h); // darknet
            // Set.add returns false for a handle already seen, which flags a duplicate within the
            // book.
            helper.assertTrue(seen.add(h), "handle twice in one book: " + h);
            if (h.matches(".*[0-9].*")) leet++;
        }
        // With 30 names, at least 30 / 3 = 10 handles must contain a digit; the skipped courier
        // counts toward neither side.
        helper.assertTrue(leet >= NAMES.length / 3, "too few leet handles: " + leet); // the theme is carried by numbers
        helper.succeed();
    }

    /** No base handle, with its underscores dropped, equals the plain name without spaces. */
    @GameTest(template = PLATFORM)
    public static void noCoverNameIsThePlainName(GameTestHelper helper) {
        for (int i = 0; i < NAMES.length; i++) {
            // These ids use i + 1 and insert no courier, so from the fourth name on they differ
            // from book() (c4_lil_t here against c5_lil_t there), and base is exercised on a
            // second id set.
            String id = "c" + (i + 1) + "_" + NAMES[i].toLowerCase(Locale.ROOT).replace(' ', '_');
            // Spaces are removed here, while the handle has its underscores stripped, so "big_mo",
            // "bigmo" and "big_m_o" all count as the plain name "bigmo".
            String plain = NAMES[i].toLowerCase(Locale.ROOT).replace(" ", "");
            String h = Handles.base(id, NAMES[i]);
            helper.assertTrue(!h.replace("_", "").equals(plain), "handle is the plain name: " + NAMES[i] + " -> " + h);
        }
        helper.succeed();
    }

    /** Pins the base handles of the first contacts to their released values. */
    @GameTest(template = PLATFORM)
    public static void coverNamesKeepTheirReleasedValues(GameTestHelper helper) {
        // Ids follow book() numbering, so Lil T is c5 and no c4 entry exists.
        String[][] expected = {
                { "c1_jay", "Jay", "jay_xo" },
                { "c2_kev", "Kev", "k3v_" },            // E -> 3
                { "c3_big_mo", "Big Mo", "bigmo99" },
                { "c5_lil_t", "Lil T", "l1lt99" },      // I -> 1
                { "c6_dani", "Dani", "dani_7" },
                { "c7_rico", "Rico", "r1c0" }           // I -> 1, O -> 0
        };
        StringBuilder all = new StringBuilder();
        boolean ok = true;
        for (String[] e : expected) {
            String h = Handles.base(e[0], e[1]);
            all.append(e[0]).append('=').append(h).append(' ');
            // Mismatches are collected with &= instead of failing early, so the failure message
            // lists every id and handle pair.
            ok &= h.equals(e[2]);
        }
        helper.assertTrue(ok, "VALUES " + all);
        helper.succeed();
    }

    /** The rare fallback: a handle somebody else already holds. Ids with the same name are tried until the base
     * handles collide; the first contact keeps its handle and the second one gets a trailing number. */
    @GameTest(template = PLATFORM)
    public static void aClashingCoverNameGetsANumber(GameTestHelper helper) {
        String base = Handles.base("c1_jay", "Jay");
        // The sweep runs in a fixed order from c2_jay up to c9999_jay and stops at the first id
        // whose base handle equals that of c1_jay.
        String other = null; // fixed sweep -> the test is deterministic
        for (int i = 2; i < 10000 && other == null; i++)
            if (Handles.base("c" + i + "_jay", "Jay").equals(base)) other = "c" + i + "_jay";
        helper.assertTrue(other != null, "no clashing id found");
        MessengerBook.Book book = new MessengerBook.Book();
        MessengerBook.Contact first = new MessengerBook.Contact("c1_jay", "Jay", MessengerBook.KIND_CUSTOMER, 0L);
        MessengerBook.Contact second = new MessengerBook.Contact(other, "Jay", MessengerBook.KIND_CUSTOMER, 0L);
        book.contacts.add(first);
        book.contacts.add(second);
        // The test expects the contact added first to keep the bare base handle.
        helper.assertTrue(Handles.of(book, first).equals(base), "the first keeps its handle");
        // For example, if base were "jay_xo", the second contact would be expected to get
        // "jay_xo2".
        helper.assertTrue(Handles.of(book, second).equals(base + "2"), "the second gets a number: " + Handles.of(book, second));
        helper.succeed();
    }

    /** Every contact wears a stable hoodie, all four get used, and the avatar is the 32x32 picture of that hoodie —
     * with the player head as the fallback item. */
    @GameTest(template = PLATFORM)
    public static void hoodieAvatarsPerContact(GameTestHelper helper) {
        MessengerBook.Book book = book();
        boolean[] used = new boolean[4];
        // All contacts, the courier included, are checked, so 31 ids feed the hood counts.
        for (MessengerBook.Contact c : book.contacts) {
            int n = Handles.hood(c.id);
            // Calling hood twice on the same id checks that it gives the same answer within one
            // run, and the range check runs before n indexes the used array.
            helper.assertTrue(n >= 0 && n < 4 && n == Handles.hood(c.id), "hood out of range: " + n);
            used[n] = true;
            Messenger.Avatar avatar = Handles.avatar(c.id);
            helper.assertTrue(avatar.picture() != null && avatar.picture().texture().equals(Handles.hoodTexture(n))
                    && avatar.picture().width() == 32 && avatar.picture().height() == 32, "wrong picture");
            // Besides the picture, the avatar also carries a player head as its item.
            helper.assertTrue(avatar.item().is(Items.PLAYER_HEAD), "fallback is the player head");
        }
        // Each of the four hoods must be worn by at least one contact and must map to its numbered
        // texture path.
        for (int n = 0; n < 4; n++) {
            helper.assertTrue(used[n], "hoodie " + n + " never worn");
            helper.assertTrue(Handles.hoodTexture(n).toString().equals(
                    "streettrade:textures/gui/intranet/hood_" + n + ".png"), "texture path");
        }
        helper.succeed();
    }

    /** The app has a square frame, is locked, carries a title and uses the darknet colours. */
    @GameTest(template = PLATFORM)
    public static void theAppHasTheDarknetLook(GameTestHelper helper) {
        // The style must report both square corners and the lock.
        helper.assertTrue(StreetApp.STYLE.squareCorners() && StreetApp.STYLE.lock(), "square and locked");
        helper.assertTrue(StreetApp.STYLE.title() != null && StreetApp.STYLE.title().text().startsWith("st-"), "address as title");
        helper.assertTrue(StreetApp.STYLE.background() == AppStyle.DARKNET.background(), "darknet colours");
        helper.succeed();
    }
}
