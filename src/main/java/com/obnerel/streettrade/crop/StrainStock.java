/*
 * Counts harvested leaf units for each combination of strain, genes and grade in a sorted map from
 * Key to a positive count. Keys clamp their parts when built, so inputs that clamp to the same
 * values share one entry. Callers add, take, cap and compact the counts, and turn them into item
 * stacks of at most 64 each. Only keys that aren't plain are persisted, through saveExtra and
 * loadExtra; both use the same tag names, and a missing tag reads back as 0.
 */
package com.obnerel.streettrade.crop;

import com.obnerel.streettrade.quality.Grade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A multiset of harvested leaf stock: how many units of each strain, genes and grade
 * combination are held.
 */
public final class StrainStock {
    /** Everything that distinguishes one harvested stack from another. Comparable so the
     * stock can be kept in a sorted map. */
    public record Key(int strain, Genes genes, int grade)
            implements Comparable<Key> {
        /**
         * Clamps strain into 0..127, replaces null genes with Genes.NONE and passes grade through
         * Grade.clamp, so a key built from stack data or a loaded tag is normalised before any
         * comparison; strain 200 becomes 127 and strain -3 becomes 0.
         */
        public Key {
            strain = Math.max(0, Math.min(Strain.MAX_INDEX, strain));
            genes = genes == null ? Genes.NONE : genes;
            grade = Grade.clamp(grade);
        }

        /** True for base strains that carry no genes; these are left out of
         * {@link #saveExtra}. */
        public boolean plain() {
            // Grade is not checked, so a base strain with no genes counts as plain at any grade,
            // and saveExtra skips it even when its grade is nonzero.
            return strain <= WeedCropBlock.MAX_STRAIN && genes.isNone();
        }

        @Override
        public int compareTo(Key other) {
            // Orders by strain, then packed genes, then grade; the TreeMap identifies keys by this
            // order rather than by equals, so two keys whose genes pack to the same int share one
            // entry.
            int c = Integer.compare(strain, other.strain);
            if (c == 0) c = Integer.compare(genes.pack(), other.genes.pack());
            return c != 0 ? c : Integer.compare(grade, other.grade);
        }

        /** A stack of a leaf item carrying this key's strain, genes and grade. */
        public ItemStack stack(Item item, int count) {
            ItemStack stack = new ItemStack(item, count);
            // A grade of 0 leaves the stack ungraded; strain and genes are always applied, and the
            // stack returned is whatever Genes.with returns.
            if (grade != 0) Grade.with(stack, grade);
            Strain.with(stack, strain);
            return Genes.with(stack, genes);
        }

        /** The key a leaf stack carries. */
        public static Key of(ItemStack stack) {
            return new Key(Strain.of(stack), Genes.of(stack), Grade.of(stack));
        }
    }

    /**
     * Holds only positive counts: add ignores n <= 0 and set removes a key at 0 or below, so
     * size() is the number of kinds held, which compact relies on.
     */
    private final TreeMap<Key, Integer> counts = new TreeMap<>();

    public void clear() {
        counts.clear();
    }

    public boolean isEmpty() {
        return counts.isEmpty();
    }

    public void add(Key key, int n) {
        // merge sums into an existing entry, so adding 3 to a key holding 5 leaves 8.
        if (n > 0) counts.merge(key, n, Integer::sum);
    }

    /** Same as {@link #add(Key, int)}, spelled out for callers without a key in hand. */
    public void add(int strain, Genes genes, int grade, int n) {
        add(new Key(strain, genes, grade), n);
    }

    /** Total units, across every key. */
    public int count() {
        int n = 0;
        for (int v : counts.values()) n += v;
        return n;
    }

    /** Units of one exact {@link Key}. */
    public int count(Key key) {
        return counts.getOrDefault(key, 0);
    }

    /** Units of one (strain, grade), summed across genes. */
    public int count(int strain, int grade) {
        int n = 0;
        for (var e : counts.entrySet())
            if (e.getKey().strain() == strain && e.getKey().grade() == grade) n += e.getValue();
        return n;
    }

    /** Units of one strain, summed across grade and genes. */
    public int countStrain(int strain) {
        int n = 0;
        for (var e : counts.entrySet()) if (e.getKey().strain() == strain) n += e.getValue();
        return n;
    }

    /** Remove up to {@code n} of {@code key}, returning how many were actually taken. */
    public int take(Key key, int n) {
        int have = count(key);
        // Clamps the request to what is held and to at least 0: holding 5 and asking for 8 takes 5
        // and removes the key through set, while a negative n takes nothing.
        int taken = Math.max(0, Math.min(n, have));
        if (taken > 0) set(key, have - taken);
        return taken;
    }

    public void set(Key key, int n) {
        if (n <= 0) counts.remove(key);
        else counts.put(key, n);
    }

    /** Cap every key to at most {@code max} units. */
    public void capEach(int max) {
        // Walks the copy from entries(), so set can remove keys during the loop; a max of 0 or
        // below removes every key.
        for (var e : entries()) {
            if (e.getValue() > max) set(e.getKey(), max);
        }
    }

    /** Fold keys carrying genes into their base key (same strain and grade, no genes), one at
     * a time, smallest first, until at most {@code maxKinds} keys remain. If there are still
     * too many, the smallest keys are dropped. */
    public void compact(int maxKinds) {
        if (counts.size() <= maxKinds) return;

        List<Map.Entry<Key, Integer>> bred = new ArrayList<>();
        for (var e : entries()) {
            if (!e.getKey().genes().isNone()) bred.add(e);
        }
        bred.sort(Map.Entry.comparingByValue());

        // Folding into an existing base key shrinks the map by one, but when no base key exists
        // the removed key is just replaced, so the size stays put and the loop moves on. With
        // A+genes 2, A 10, B+genes 4 and maxKinds 2, A+genes folds into A (12), the size is then 2
        // and the method returns.
        for (var e : bred) {
            if (counts.size() <= maxKinds) return;
            Key key = e.getKey();
            counts.remove(key);
            add(new Key(key.strain(), Genes.NONE, key.grade()), e.getValue());
        }

        // Each pass scans for the lowest count, with ties kept at the earliest in map order, and
        // discards those units entirely.
        while (counts.size() > maxKinds) {
            Key smallest = null;
            for (var e : counts.entrySet()) {
                if (smallest == null || e.getValue() < counts.get(smallest)) smallest = e.getKey();
            }
            counts.remove(smallest);
        }
    }

    public List<Map.Entry<Key, Integer>> entries() {
        List<Map.Entry<Key, Integer>> out = new ArrayList<>();
        // Copies each entry with Map.entry, so callers can change the stock while holding the
        // list.
        for (var e : counts.entrySet()) out.add(Map.entry(e.getKey(), e.getValue()));
        return out;
    }

    /** The key with the highest grade; ties go to the earliest in map order. */
    public Key first() {
        Key best = null;
        for (Key key : counts.keySet()) {
            // Strict > keeps the earliest key among equal grades; an empty stock returns null.
            if (best == null || key.grade() > best.grade()) best = key;
        }
        return best;
    }

    /** The first key in map order of the given strain, or null if there is none. */
    public Key firstOf(int strain) {
        for (Key key : counts.keySet()) {
            if (key.strain() == strain) return key;
        }
        return null;
    }

    /** Everything in the stock, as drops: stacks per {@link Key}, chunked to stack size. */
    public List<ItemStack> stacks(Item item) {
        List<ItemStack> out = new ArrayList<>();
        for (var e : counts.entrySet()) {
            for (int left = e.getValue(); left > 0; ) {
                // 150 units of one key become stacks of 64, 64 and 22.
                int n = Math.min(64, left);
                out.add(e.getKey().stack(item, n));
                left -= n;
            }
        }
        return out;
    }

    /** The non-plain keys as a list of compounds, or null when there are none. */
    public ListTag saveExtra() {
        ListTag list = new ListTag();
        for (var e : counts.entrySet()) {
            Key key = e.getKey();
            if (key.plain()) continue;
            CompoundTag one = new CompoundTag();
            one.putInt("Strain", key.strain());
            // Genes and Grade are written only when non-default; loadExtra reads a missing one
            // back as 0 through getInt.
            if (!key.genes().isNone()) one.putInt("Genes", key.genes().pack());
            if (key.grade() != 0) one.putInt("Grade", key.grade());
            one.putInt("Count", e.getValue());
            list.add(one);
        }
        return list.isEmpty() ? null : list;
    }

    /** Restore kinds written by {@link #saveExtra}, capped at {@code room} units in total.
     * Returns how many units were added. */
    public int loadExtra(CompoundTag tag, String name, int room) {
        int added = 0;
        for (Tag t : tag.getList(name, Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) t;
            // room - added shrinks as entries load: with room 10 and counts 6 then 7, the first
            // adds 6, the second 4, and any later entries add nothing. A missing Count reads as 0
            // and is skipped.
            int n = Math.max(0, Math.min(room - added, one.getInt("Count")));
            if (n > 0) {
                // Goes through add, so the values are clamped by Key and merged into what the
                // stock already holds rather than replacing it.
                add(one.getInt("Strain"), Genes.unpack(one.getInt("Genes")),
                        one.getInt("Grade"), n);
                added += n;
            }
        }
        return added;
    }
}
