/*
 * Keeps, for each role at each village bell, which citizen UUID holds the post, where that holder
 * was last recorded, and a customer book left behind when a holder goes. All four collections
 * share one string key built by key(), so a single post and bell pair finds the holder, the legacy
 * mark, the position and the book alike. Callers fill a post, may mark it legacy, and release it.
 * writeBook stores records that a later holder collects with takeBook. Every mutator calls
 * setDirty so the storage writes the change, and save/read round-trip the maps through three
 * tagged lists stamped with a version.
 */
package com.obnerel.streettrade.village;

import com.obnerel.streettrade.supplier.Relationship;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The posts a village runs, by role and bell: who holds each post, where
 * the holder was last recorded, and the customer book left behind by a
 * departed holder.
 * <p>
 * Posts can be marked legacy. A legacy holder is not reported by
 * {@link #holder}, and a legacy mark is cleared when the post is filled
 * again or released.
 */
public final class VillageResidents extends SavedData {

    public static final String LAUNDERER = "launderer";

    public static final String SUPPLIER = "supplier";

    public static final String WHOLESALER = "wholesaler";

    /**
     * ID names this data in the level's data storage. VERSION is written on every save, and a
     * stored tag without it reads as an older version.
     */
    private static final String ID = "streettrade_village_residents";
    private static final int VERSION = 1;

    /** key = post + "@" + bell: UUID of the incumbent. */
    private final Map<String, UUID> posts = new HashMap<>();
    /** key = post + "@" + bell: last recorded position of the incumbent. */
    private final Map<String, BlockPos> where = new HashMap<>();
    /** Posts whose incumbent is marked legacy. */
    private final Set<String> legacy = new HashSet<>();

    /** key = post + "@" + bell: the deceased's customer records. */
    private final Map<String, CompoundTag> books = new HashMap<>();

    public static VillageResidents get(ServerLevel level) {
        // The overworld's storage is always used, whatever level is passed, so every dimension
        // shares one instance. computeIfAbsent loads the saved one or creates an empty one.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(VillageResidents::new, VillageResidents::load),
                        ID);
    }

    private static String key(String post, BlockPos bell) {
        // asLong packs the bell position into one long, so two roles at the same bell get distinct
        // keys, such as "supplier@N" and "launderer@N".
        return post + "@" + bell.asLong();
    }

    @Nullable
    public UUID holder(String post, BlockPos bell) {
        String key = key(post, bell);
        // Legacy incumbents are not reported as holders.
        return legacy.contains(key) ? null : posts.get(key);
    }

    /** Whether THIS legacy incumbent is already installed in the post. */
    public boolean heldByLegacy(String post, BlockPos bell, UUID uuid) {
        // A different UUID in a legacy post gives false, as does the same UUID in a post that is
        // not marked legacy.
        String key = key(post, bell);
        return legacy.contains(key) && uuid.equals(posts.get(key));
    }

    public void fill(String post, BlockPos bell, UUID uuid) {
        // Any earlier holder is overwritten without a check. Removing the legacy mark makes
        // holder() report the new UUID.
        String key = key(post, bell);
        posts.put(key, uuid);
        legacy.remove(key);
        setDirty();
    }

    /** Marks this post's incumbent as legacy, if the post is held. */
    public void markLegacy(String post, BlockPos bell) {
        // A vacant post is left unmarked, so every legacy key also has a holder in posts.
        if (posts.containsKey(key(post, bell))) {
            legacy.add(key(post, bell));
            setDirty();
        }
    }

    /** Vacates the post only if {@code uuid} holds it. */
    public void release(String post, BlockPos bell, UUID uuid) {
        String key = key(post, bell);
        // This guard stops a stale holder's release from evicting a newer holder that fill
        // installed. The recorded position in where is left in place.
        if (uuid.equals(posts.get(key))) {
            posts.remove(key);
            legacy.remove(key);
            setDirty();
        }
    }

    /** Merge a departing resident's customer records into the post's book. */
    public void writeBook(String post, BlockPos bell, CompoundTag customers) {
        // With empty input no book is created, so hasBook stays false.
        if (customers.isEmpty()) return;
        String key = key(post, bell);
        CompoundTag book = books.computeIfAbsent(key, k -> new CompoundTag());
        // For wholesaler posts an incoming record replaces the stored one under the same key. For
        // other roles, both are combined through Relationship.mergeSaved.
        boolean merge = !WHOLESALER.equals(post);
        for (String order : customers.getAllKeys()) {
            // The copy keeps later changes to the caller's tag from altering the stored book.
            CompoundTag record = customers.getCompound(order).copy();
            if (merge && book.contains(order, Tag.TAG_COMPOUND)) {
                record = Relationship.mergeSaved(book.getCompound(order), record);
            }
            book.put(order, record);
        }
        setDirty();
    }

    public boolean hasBook(String post, BlockPos bell) {
        return books.containsKey(key(post, bell));
    }

    /** Removes and returns the post's book, if any. */
    @Nullable
    public CompoundTag takeBook(String post, BlockPos bell) {
        // Removing the book means only one caller receives it. A second call returns null and does
        // not mark the data dirty.
        CompoundTag book = books.remove(key(post, bell));
        if (book != null) setDirty();
        return book;
    }

    /** Last recorded position of the post's holder. */
    @Nullable
    public BlockPos where(String post, BlockPos bell) {
        return where.get(key(post, bell));
    }

    /**
     * The position is stored as immutable, so a mutable position that the caller changes later
     * does not move the record.
     */
    public void setWhere(String post, BlockPos bell, BlockPos at) {
        where.put(key(post, bell), at.immutable());
        setDirty();
    }

    private static VillageResidents load(CompoundTag tag, HolderLookup.Provider registries) {
        return read(tag);
    }

    public static VillageResidents read(CompoundTag tag) {
        VillageResidents residents = new VillageResidents();
        // A tag with no "Version" reads as 0, which is below 1, so every holder in it loads as
        // legacy.
        boolean predating = tag.getInt("Version") < VERSION;
        for (Tag t : tag.getList("Posts", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            // Entries without a Holder UUID are skipped, so they leave neither a post nor a legacy
            // mark.
            if (entry.hasUUID("Holder")) {
                residents.posts.put(entry.getString("Post"), entry.getUUID("Holder"));
                // Posts saved before versioning are all treated as legacy.
                if (predating || entry.getBoolean("Legacy")) {
                    residents.legacy.add(entry.getString("Post"));
                }
            }
        }
        for (Tag t : tag.getList("Books", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            residents.books.put(entry.getString("Post"), entry.getCompound("Relationships"));
        }
        for (Tag t : tag.getList("Where", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            residents.where.put(entry.getString("Post"), BlockPos.of(entry.getLong("Pos")));
        }
        return residents;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        posts.forEach((post, holder) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("Post", post);
            entry.putUUID("Holder", holder);
            // Only true flags are written. On read, a missing flag is false.
            if (legacy.contains(post)) entry.putBoolean("Legacy", true);
            list.add(entry);
        });
        tag.put("Posts", list);
        ListTag places = new ListTag();
        where.forEach((post, at) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("Post", post);
            entry.putLong("Pos", at.asLong());
            places.add(entry);
        });
        tag.put("Where", places);
        ListTag bookList = new ListTag();
        books.forEach((post, relationships) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("Post", post);
            entry.put("Relationships", relationships);
            bookList.add(entry);
        });
        tag.put("Books", bookList);
        // Stamping the current version here means that posts saved from now on keep their own
        // legacy flags, rather than all loading as legacy.
        tag.putInt("Version", VERSION);
        return tag;
    }
}
