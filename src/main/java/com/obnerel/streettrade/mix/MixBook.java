/*
 * Keeps two pieces of world state: a map from a mixture key to the variety first brewed under it,
 * and each player's list of remembered recipes. made() is the only write path. It files the first
 * brewer's name and chain as the variety, adds the recipe to that player's book, and marks the
 * data dirty so the game writes it out. The lookup methods only read those maps, and chainOf and
 * name fall back from the player's book to the world record or a generated name. load and save
 * mirror each other on the "Varieties" and "Books" lists.
 */
package com.obnerel.streettrade.mix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The world's memory of mixture varieties and of each player's discovery book.
 * Varieties and book entries are looked up by a string key.
 */
public final class MixBook extends SavedData {

    /**
     * Name under which get() files and finds this data in the data storage, so renaming it loses
     * access to previously saved books.
     */
    public static final String ID = "streettrade_mixes";

    /** Per-player cap on the number of recipes in a book. */
    public static final int MAX_RECIPES = 64;

    /** A named variety and the recipe that made it first. */
    public record Variety(String name, @Nullable UUID discoverer, List<ResourceLocation> chain) {}

    /** One remembered recipe in a player's book. */
    public record Recipe(String key, List<ResourceLocation> chain) {}

    /**
     * A key keeps the variety it got first; made() only inserts when the key is absent and never
     * replaces one.
     */
    private final Map<String, Variety> varieties = new HashMap<>();
    /**
     * Recipes keep the order they were added in; made() stops adding at MAX_RECIPES, while load
     * keeps however many were saved.
     */
    private final Map<UUID, List<Recipe>> books = new HashMap<>();

    public static MixBook get(ServerLevel level) {
        // Always goes to the overworld's storage whatever level is passed, so every dimension
        // shares one instance; computeIfAbsent builds it with load from saved data, or with the
        // constructor when none exists.
        return level.getServer().overworld().getDataStorage()
            .computeIfAbsent(new SavedData.Factory<>(MixBook::new, MixBook::load), ID);
    }

    /* ------------------------------ Access ------------------------------ */

    @Nullable
    public Variety variety(String key) {
        return varieties.get(key);
    }

    public List<Recipe> book(UUID player) {
        // A player with no book gets the immutable List.of(), so callers must not add to it;
        // made() creates the real list.
        return books.getOrDefault(player, List.of());
    }

    @Nullable
    public Recipe recipe(UUID player, String key) {
        // Linear scan, which stays cheap because made() caps a book at MAX_RECIPES; the first
        // recipe with the key wins.
        for (Recipe r : book(player)) {
            if (r.key().equals(key)) return r;
        }
        return null;
    }

    /**
     * Records one brewed mixture: names the variety (if new) and files the
     * recipe in the brewer's own book. Returns true when this was a variety
     * no one had made before, i.e. the brewer just discovered it.
     */
    public boolean made(UUID player, String key, @Nullable List<ResourceLocation> chain,
                        @Nullable String wanted) {
        boolean first = false;
        if (!varieties.containsKey(key)) {
            // A null or blank wanted name falls back to the generated default, and a given one is
            // stripped of surrounding whitespace first.
            String name = wanted == null || wanted.isBlank()
                ? Mixing.defaultName(key) : wanted.strip();
            // Names longer than 40 characters are cut, e.g. a 45-character name keeps its first
            // 40; the chain is copied so later changes to the caller's list do not reach the
            // record.
            varieties.put(key, new Variety(name.length() > 40 ? name.substring(0, 40) : name,
                player, chain == null ? List.of() : List.copyOf(chain)));
            first = true;
        }
        // Without a chain only the variety is recorded, with an empty chain, and nothing goes into
        // the book; still marked dirty because a variety may just have been added.
        if (chain == null) {
            setDirty();
            return first;
        }
        List<Recipe> book = books.computeIfAbsent(player, p -> new ArrayList<>());
        // Duplicate keys are not filed twice, and once the book is full a new recipe is dropped
        // silently, though the variety is still recorded and first can still be true.
        if (recipe(player, key) == null && book.size() < MAX_RECIPES) {
            book.add(new Recipe(key, List.copyOf(chain)));
        }
        setDirty();
        return first;
    }

    /** The variety's name, or a generated one for keys no one discovered. */
    public String name(String key) {
        Variety v = varieties.get(key);
        // Unknown keys get the same generated name made() would have given them.
        return v != null ? v.name() : Mixing.defaultName(key);
    }

    /** The recipe behind a key: the player's own copy, else the world record. */
    @Nullable
    public List<ResourceLocation> chainOf(UUID player, String key) {
        Recipe own = recipe(player, key);
        // The player's own copy takes precedence over the discoverer's chain.
        if (own != null) return own.chain();
        Variety v = varieties.get(key);
        // A variety recorded without a chain stores an empty list, which is reported as null, the
        // same as an unknown key.
        return v != null && !v.chain().isEmpty() ? v.chain() : null;
    }

    /* -------------------------------- NBT ------------------------------- */

    private static List<ResourceLocation> readChain(CompoundTag tag) {
        List<ResourceLocation> chain = new ArrayList<>();
        // Entries that are not valid resource locations are skipped, so a loaded chain can be
        // shorter than the saved one.
        for (Tag t : tag.getList("Chain", Tag.TAG_STRING)) {
            ResourceLocation id = ResourceLocation.tryParse(t.getAsString());
            if (id != null) chain.add(id);
        }
        return chain;
    }

    private static ListTag writeChain(List<ResourceLocation> chain) {
        ListTag list = new ListTag();
        for (ResourceLocation id : chain) list.add(StringTag.valueOf(id.toString()));
        return list;
    }

    public static MixBook load(CompoundTag tag, HolderLookup.Provider registries) {
        MixBook data = new MixBook();
        // getList only returns elements of the requested compound type, so the casts below hold.
        for (Tag t : tag.getList("Varieties", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            // A missing "By" loads as a null discoverer, matching save(), which omits it for null.
            UUID by = e.contains("By") ? NbtUtils.loadUUID(e.get("By")) : null;
            data.varieties.put(e.getString("Key"), new Variety(
                e.getString("Name"), by, readChain(e)));
        }
        for (Tag t : tag.getList("Books", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            // Book entries without a player id cannot be keyed and are skipped.
            if (!e.contains("Player")) continue;
            List<Recipe> book = new ArrayList<>();
            for (Tag r : e.getList("Recipes", Tag.TAG_COMPOUND)) {
                CompoundTag recipe = (CompoundTag) r;
                book.add(new Recipe(recipe.getString("Key"), readChain(recipe)));
            }
            data.books.put(NbtUtils.loadUUID(e.get("Player")), book);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Each variety becomes a compound with Key, Name, Chain and an optional By, the same field
        // names load reads back.
        new LinkedHashMap<>(varieties).forEach((key, v) -> {
            CompoundTag e = new CompoundTag();
            e.putString("Key", key);
            e.putString("Name", v.name());
            if (v.discoverer() != null) e.put("By", NbtUtils.createUUID(v.discoverer()));
            e.put("Chain", writeChain(v.chain()));
            list.add(e);
        });
        tag.put("Varieties", list);

        ListTag bookList = new ListTag();
        // Each book is written as a Player id plus its Recipes in list order, which load restores
        // in that order.
        books.forEach((player, book) -> {
            CompoundTag e = new CompoundTag();
            e.put("Player", NbtUtils.createUUID(player));
            ListTag recipes = new ListTag();
            for (Recipe recipe : book) {
                CompoundTag r = new CompoundTag();
                r.putString("Key", recipe.key());
                r.put("Chain", writeChain(recipe.chain()));
                recipes.add(r);
            }
            e.put("Recipes", recipes);
            bookList.add(e);
        });
        tag.put("Books", bookList);
        return tag;
    }
}
