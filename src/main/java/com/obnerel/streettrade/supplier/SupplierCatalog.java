/*
 * Holds each supplier's fixed price list and turns a player's total spend with a supplier into a
 * level from 0 to 4. That level is the index into DISCOUNT for prices and into each offer's daily
 * array for its limit. levelFor derives the level from LEVEL_AT, offers picks a list by supplier
 * type, and a position in that list is the offer index used for stock tracking.
 */
package com.obnerel.streettrade.supplier;

import com.obnerel.streettrade.crop.StrainSeedItem;
import com.obnerel.streettrade.registry.ModItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Supplier offers. A player's level with one supplier buys down its prices and
 * unlocks its tiered stock; spending moves the level.
 */
public final class SupplierCatalog {

    private SupplierCatalog() {}

    /** A line offered to the player, with its per-level daily limits. */
    public record Offer(Supplier<? extends Item> item, int count, long cents,
                        int minLevel, int[] daily, int strain, int labTier) {

        /**
         * Use this for a plain item: strain and labTier are both 0.
         */
        public Offer(Supplier<? extends Item> item, int count, long cents,
              int minLevel, int[] daily) {
            this(item, count, cents, minLevel, daily, 0, 0);
        }

        /**
         * Use this for a strain seed with no lab tier.
         */
        public Offer(Supplier<? extends Item> item, int count, long cents,
              int minLevel, int[] daily, int strain) {
            this(item, count, cents, minLevel, daily, strain, 0);
        }

        public ItemStack stack() {
            // The item supplier is resolved on every call, so each call builds a new stack.
            ItemStack out = new ItemStack(item.get(), count);
            // Strain 0 leaves the seed untagged, which gives the unnamed seed.
            if (strain > 0) StrainSeedItem.with(out, strain);
            return out;
        }

        public long priceAt(int level) {
            // Integer maths that multiplies before dividing and drops any fraction; the level must
            // be 0 to 4 or the array lookup throws. At level 3 a 1_800 offer costs 1_800 * 85 /
            // 100 = 1_530.
            return cents * (100 - DISCOUNT[level]) / 100;
        }

        /** Units per window at a level; 0 below the unlock level. */
        public int dailyAt(int level) {
            // The minLevel check applies even when the array has a nonzero entry for a lower
            // level, and the level must be below daily.length.
            return level < minLevel ? 0 : daily[level];
        }
    }

    /** Spend needed for each level, in cents. */
    public static final long[] LEVEL_AT =
            {0, 10_000, 40_000, 120_000, 300_000};

    /** Price discount per level, in percent. */
    public static final int[] DISCOUNT = {0, 0, 10, 15, 20};

    /**
     * Five levels, so DISCOUNT and every daily array need at least five entries.
     */
    public static final int LEVELS = LEVEL_AT.length;

    public static final int CONTACT_LEVEL = 2;

    public static final int STARTER_SEEDS = 3;

    // Offers shared by several suppliers.

    private static final Offer BAGS = new Offer(ModItems.EMPTY_BAG, 16, 300, 1,
            new int[]{0, 4, 8, 16, 32});

    /**
     * Only levels 3 and 4 can buy it, at one and two a window.
     */
    private static final Offer PHONE = new Offer(ModItems.BURNER_PHONE, 1, 15_000, 3,
            new int[]{0, 0, 0, 1, 2});

    /** Daily crate limits per level. */
    private static final int[] CRATES_DAILY = {4, 6, 8, 10, 12};

    /**
     * minLevel 0 with CRATES_DAILY, so it is available from level 0 at four a window; labTier 1
     * sets it apart from ordinary lines.
     */
    private static final Offer REAGENT_CRATE = new Offer(ModItems.REAGENT_CRATE, 1, 70_000, 0,
            CRATES_DAILY, 0, 1);

    // Strain 0 is an unnamed seed; named strains cost more and unlock at level 2.
    public static final List<Offer> SEEDS = List.of(
            new Offer(ModItems.WEED_SEED, 1, 1_000, 0, new int[]{4, 10, 20, 40, 64}),
            BAGS,
            new Offer(() -> Items.BONE_MEAL, 8, 600, 2,
                    new int[]{0, 0, 4, 8, 16}),
            PHONE,
            // named strains
            new Offer(ModItems.WEED_SEED, 1, 1_800, 2, new int[]{0, 0, 4, 8, 16}, 1),
            new Offer(ModItems.WEED_SEED, 1, 1_800, 2, new int[]{0, 0, 4, 8, 16}, 2),
            new Offer(ModItems.WEED_SEED, 1, 1_800, 2, new int[]{0, 0, 4, 8, 16}, 3),
            new Offer(ModItems.WEED_SEED, 1, 1_800, 2, new int[]{0, 0, 4, 8, 16}, 4));

    // Mushroom growing supplies.
    public static final List<Offer> SPORES = List.of(
            new Offer(ModItems.SPORE_SYRINGE, 1, 800, 0, new int[]{2, 4, 8, 16, 24}),
            new Offer(ModItems.GROW_SUBSTRATE, 2, 500, 0, new int[]{2, 4, 8, 16, 24}),
            BAGS,
            PHONE);

    // Coca seeds and processing inputs.
    public static final List<Offer> IMPORT = List.of(
            new Offer(ModItems.COCA_SEED, 1, 2_500, 0, new int[]{2, 4, 8, 12, 16}),
            new Offer(ModItems.SOLVENT, 1, 1_200, 0, new int[]{2, 4, 8, 12, 16}),
            new Offer(ModItems.REAGENT, 1, 1_500, 1, new int[]{0, 2, 4, 8, 12}),
            BAGS,
            PHONE,
            new Offer(ModItems.COCA_CRATE, 1, 200_000, 0, CRATES_DAILY, 0, 1),
            REAGENT_CRATE);

    // Chemicals, tools and cutting agents.
    public static final List<Offer> CHEMIST = List.of(
            new Offer(ModItems.PRECURSOR, 1, 3_000, 0, new int[]{2, 4, 6, 10, 16}),
            new Offer(ModItems.REAGENT, 1, 1_500, 0, new int[]{2, 4, 8, 12, 16}),
            new Offer(ModItems.SOLVENT, 1, 1_000, 0, new int[]{2, 4, 8, 12, 16}),
            new Offer(ModItems.PILL_BINDER, 2, 800, 1, new int[]{0, 4, 8, 12, 16}),
            new Offer(ModItems.HAMMER, 1, 2_000, 0, new int[]{1, 1, 2, 2, 3}),
            new Offer(ModItems.PRECURSOR_CRATE, 1, 100_000, 0, CRATES_DAILY, 0, 1),
            REAGENT_CRATE,
            new Offer(ModItems.CUTTING_AGENT, 4, 400, 0, new int[]{8, 16, 24, 32, 48}),
            new Offer(ModItems.KEROSENE, 2, 1_400, 1, new int[]{0, 4, 8, 12, 16}),
            new Offer(ModItems.CALMEX, 1, 2_500, 0, new int[]{2, 3, 4, 6, 8}));

    /**
     * A switch expression over the enum with no default, so a new SupplierType will not compile
     * until it has a case here.
     */
    public static List<Offer> offers(SupplierType type) {
        return switch (type) {
            case SEEDS -> SEEDS;
            case SPORES -> SPORES;
            case CHEMIST -> CHEMIST;
            case IMPORT -> IMPORT;
        };
    }

    public static int levelFor(long spentCents) {
        int level = 0;
        // The thresholds ascend, so the last one met is the highest. 150_000 passes 0, 10_000,
        // 40_000 and 120_000 but not 300_000, giving 3; a negative spend stays at 0.
        for (int i = 0; i < LEVELS; i++) if (spentCents >= LEVEL_AT[i]) level = i;
        return level;
    }
}
