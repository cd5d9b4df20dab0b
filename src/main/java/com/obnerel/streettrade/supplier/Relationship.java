/*
 * Keeps one supplier's per-player memory as a small mutable record that is saved to and loaded
 * from an NBT tag. Spend drives the trust level, strikes drive the burned state, and per-offer
 * purchase counts are tied to a day index. The day rolls over lazily: remainingToday and bought
 * both call rollDay first, so counts from an older day read as zero without any scheduled reset.
 * merge combines two records when one supplier takes over another's memory.
 */
package com.obnerel.streettrade.supplier;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * What one supplier remembers of one player: how much the player has spent
 * (which sets their trust level), the goods bought today against each offer's
 * daily limit, whether the starter was given, and the strikes against them.
 *
 * <p>The fields are package-private: {@link Supplier#relationship} returns a
 * loaded copy, so a change only sticks once a {@link Supplier} method stores
 * it back to the citizen's data.
 */
public final class Relationship {

    /** Cash the player has spent with this supplier. Sets the level. */
    long spent;

    /** The day {@link #boughtToday} was counted against. */
    long day = -1;

    /** Units bought today per offer index, reset when {@link #day} rolls over. */
    int[] boughtToday = new int[0];

    /** Whether this supplier has already handed over the starter. */
    boolean starterGiven;

    /** How often the player struck this supplier. Two end the relationship. */
    int strikes;

    public int level() {
        return SupplierCatalog.levelFor(spent);
    }

    public boolean gotStarter() {
        return starterGiven;
    }

    /**
     * Nothing in this class lowers strikes, so once two are reached the player stays burned.
     */
    public boolean burned() {
        return strikes >= 2;
    }

    // ---- daily offer limits ---------------------------------------------

    /**
     * How many items of an offer a player may still buy today, against the
     * limit their current level allows.
     */
    int remainingToday(List<SupplierCatalog.Offer> offers, int offer, long today) {
        // rollDay runs first so the array covers this offer index and stale counts are cleared.
        // With a daily limit of 10 and 4 already bought, 6 remain; if the count is above the
        // limit, the result clamps to 0.
        rollDay(today, offers.size());
        return Math.max(0, offers.get(offer).dailyAt(level()) - boughtToday[offer]);
    }

    /**
     * No check against the limit happens here; callers clamp the units with remainingToday first.
     */
    void bought(List<SupplierCatalog.Offer> offers, int offer, int units, long today) {
        rollDay(today, offers.size());
        boughtToday[offer] += units;
    }

    /**
     * A new day starts a zeroed array sized to the offer list; on the same day a longer offer list
     * pads the array with zeros and keeps today's counts. The array never shrinks.
     */
    private void rollDay(long today, int size) {
        if (today != day) {
            day = today;
            boughtToday = new int[size];
        } else if (boughtToday.length < size) {
            boughtToday = java.util.Arrays.copyOf(boughtToday, size);
        }
    }

    // ---- memory transfer ---------------------------------------------------

    /**
     * Combines two sets of memory field by field. Spend and strikes take the
     * higher of the two and are never summed.
     */
    static Relationship merge(Relationship first, Relationship second) {
        Relationship r = new Relationship();
        r.spent = Math.max(first.spent, second.spent);
        r.starterGiven = first.starterGiven || second.starterGiven;
        r.strikes = Math.max(first.strikes, second.strikes);
        // The daily count follows whichever of the two has the later day;
        // carrying both over would hand out two limits in one day.
        Relationship today = first.day >= second.day ? first : second;
        r.day = today.day;
        // Cloned so the merged record never shares its array with either input.
        r.boughtToday = today.boughtToday.clone();
        return r;
    }

    /** {@link #merge} for stored relationship tags, returned as one tag. */
    public static CompoundTag mergeSaved(CompoundTag first, CompoundTag second) {
        return merge(load(first), load(second)).save();
    }

    // ---- persistence -------------------------------------------------------

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Spent", spent);
        tag.putLong("Day", day);
        tag.putIntArray("Bought", boughtToday);
        tag.putBoolean("Starter", starterGiven);
        tag.putInt("Strikes", strikes);
        return tag;
    }

    /**
     * Missing keys read back as the tag defaults (zero, an empty array, false), so a tag without
     * "Day" loads day 0 rather than -1, and an empty "Bought" array is padded by rollDay on first
     * use.
     */
    static Relationship load(CompoundTag tag) {
        Relationship r = new Relationship();
        r.spent = tag.getLong("Spent");
        r.day = tag.getLong("Day");
        r.boughtToday = tag.getIntArray("Bought");
        r.starterGiven = tag.getBoolean("Starter");
        r.strikes = tag.getInt("Strikes");
        return r;
    }
}
