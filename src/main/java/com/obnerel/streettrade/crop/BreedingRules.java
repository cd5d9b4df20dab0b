/*
 * Static formulas that turn Genes and Config values into effects on the plant, and that roll a
 * child's genes and strain from two parents. Each effect grows with a stat's distance above
 * Genes.MIN, so baseline genes leave the plant unchanged. breed rolls the child's stability first
 * and feeds it into every other stat's roll; crossChance and childStrain then use Strain.cross to
 * decide whether a cross strain replaces a parent's.
 */
package com.obnerel.streettrade.crop;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.quality.Grade;

import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;

/**
 * The arithmetic of breeding: what each gene does to the plant, how a child's
 * genes are rolled from its parents, and when a cross produces a new strain.
 */
public final class BreedingRules {

    private BreedingRules() {}

    // ------------------------------------------------------------------
    // What the genes do to the plant
    // ------------------------------------------------------------------

    /** Growth factor from {@code GROWTH} genes: 1.0 at 1, plus the configured
     *  percent per gene above that. */
    public static double growthFactor(Genes genes) {
        // Example: growth 4 with a configured 10 percent gives 1 + 3 * 10 / 100 = 1.3.
        return 1.0 + (genes.growth() - Genes.MIN)
                * Config.GENES_GROWTH_PERCENT.get() / 100.0;
    }

    /** Harvest percent from {@code YIELD} genes: 100 plus the configured
     *  percent per gene over 1. */
    public static int yieldPercent(Genes genes) {
        // Example: yield 3 with a configured 25 percent gives 100 + 2 * 25 = 150.
        return 100 + (genes.yield() - Genes.MIN) * Config.GENES_YIELD_PERCENT.get();
    }

    /**
     * The harvest percent for one plant: the strain's yield percent (100 when
     * there is no strain), scaled by the genes' yield percent.
     */
    public static int harvestPercent(Strain strain, Genes genes) {
        int base = strain == null ? 100 : strain.yieldPercent();
        int gene = yieldPercent(genes);
        // Neutral genes return the strain's percent as it is, with no rounding.
        if (gene == 100) {
            return base;
        }
        // Example: strain 120 and genes 150 give round(120 * 150 / 100.0) = 180.
        return (int) Math.round(base * gene / 100.0);
    }

    /**
     * Apply a percent to a count: whole hundredths outright, the remainder as
     * a chance of one more, and never less than one.
     */
    public static int scale(int count, int percent, RandomSource random) {
        // At 100 the count is returned with no random draw, so the floor of one below does not
        // apply and a count of 0 stays 0.
        if (percent == 100) {
            return count;
        }
        // Example: count 3 at 150 percent gives 450, so 4 outright and a 50 percent chance of 5;
        // count 1 at 30 percent gives 0 outright, but the floor lifts the result to 1 anyway.
        int scaled = count * percent;
        int whole = scaled / 100;
        if (random.nextInt(100) < scaled % 100) {
            whole++;
        }
        return Math.max(1, whole);
    }

    // ------------------------------------------------------------------
    // What the dice do to the seed
    // ------------------------------------------------------------------

    /**
     * The potency roll: below the top grade, the harvest steps up one quality
     * grade with a chance of the configured percent per gene above 1.
     */
    public static int potencyGrade(int grade, Genes genes, RandomSource random) {
        // Example: potency 3 at a configured 15 percent gives a 30 percent chance; grade 3 or
        // above is returned unchanged.
        int chance = (genes.potency() - Genes.MIN) * Config.GENES_POTENCY_PERCENT.get();
        if (chance <= 0 || grade >= Grade.TOP) {
            return grade;
        }
        return random.nextInt(100) < chance ? Grade.clamp(grade + 1) : grade;
    }

    /**
     * How far {@code HARDINESS} genes widen the tolerated temperature: the
     * configured span per gene above 1.
     */
    public static double temperatureWidening(Genes genes) {
        // Example: hardiness 5 with a configured span of 2.0 widens the tolerated temperature by 4
        // * 2.0 = 8.0.
        return (genes.hardiness() - Genes.MIN) * Config.GENES_HARDINESS_TEMPERATURE.get();
    }

    /** Whether the plant ignores rain: hardiness above 1 and at least the
     *  configured gene. */
    public static boolean ignoresRain(Genes genes) {
        // The check above MIN means that even with a threshold of 1 or lower, a plant needs
        // hardiness of at least 2.
        return genes.hardiness() > Genes.MIN
                && genes.hardiness() >= Config.GENES_HARDINESS_RAIN.get();
    }

    /** Whether the plant ignores climate: hardiness above 1 and at least the
     *  configured gene. */
    public static boolean ignoresClimate(Genes genes) {
        return genes.hardiness() > Genes.MIN
                && genes.hardiness() >= Config.GENES_HARDINESS_CLIMATE.get();
    }

    // ------------------------------------------------------------------
    // What breeding does to the seed
    // ------------------------------------------------------------------

    /** The chance a stat improves: the configured base plus a bonus per point
     *  of stability, capped at 100. */
    public static int improveChance(int stability) {
        // Example: base 20, 5 per point and stability 4 give 20 + 20 = 40.
        return Math.min(100,
                Config.BREEDING_IMPROVE_BASE.get()
                        + stability * Config.BREEDING_IMPROVE_PER_STABILITY.get());
    }

    /** A stat's base: the mean of the parents, rounded half up. */
    public static int mean(int a, int b) {
        // Example: parents 3 and 4 average 3.5, which rounds to 4.
        return Genes.clamp((int) Math.round((a + b) / 2.0));
    }

    /**
     * How a stat passes on: the mean of the parents, raised by one on an
     * improvement roll — or by two, one time in four, once stability reaches
     * the configured level.
     */
    public static int inherit(int a, int b, int stability, RandomSource random) {
        int mean = mean(a, b);
        if (random.nextInt(100) < improveChance(stability)) {
            // The double step needs both the stability threshold and a one-in-four roll; otherwise
            // a successful improvement adds one.
            mean += stability >= Config.BREEDING_DOUBLE_STEP_FROM.get()
                    && random.nextInt(4) == 0 ? 2 : 1;
        }
        // The clamp keeps an improved stat at 10 at most, so two parents at 10 still give 10.
        return Genes.clamp(mean);
    }

    /**
     * The genes of a child: stability is rolled first, and the other stats
     * are each rolled via {@link #inherit} using the child's stability.
     */
    public static Genes breed(Genes a, Genes b, RandomSource random) {
        // Stability rolls against the higher parent's stability.
        int stability = inherit(a.stability(), b.stability(),
                Math.max(a.stability(), b.stability()), random);
        // Indexed by ordinal, the same order that Genes.of expects for its array.
        int[] stats = new int[Genes.Stat.values().length];
        for (Genes.Stat stat : Genes.Stat.values()) {
            // The stability already rolled is reused here, not rolled a second time.
            stats[stat.ordinal()] = stat == Genes.Stat.STABILITY
                    ? stability
                    : inherit(a.get(stat), b.get(stat), stability, random);
        }
        return Genes.of(stats);
    }

    /**
     * The chance a cross takes: the strain's base, plus the configured amount
     * per point of stability above 1, scaled by the configured multiplier and
     * kept between 1 and 100.
     */
    public static int crossChance(Strain cross, int stability) {
        // Example: a strain base of 10, 5 per point and stability 3 give 10 + 10 = 20; with a
        // multiplier of 1.5 the chance is 30.
        double base = cross.crossChance()
                + (stability - Genes.MIN) * Config.BREEDING_CROSS_PER_STABILITY.get();
        // The lower bound of 1 keeps even a zero-chance cross possible.
        return (int) Math.max(1, Math.min(100,
                Math.round(base * Config.BREEDING_CROSS_MULTIPLIER.get())));
    }

    /** The cross's {@link #crossChance} at the mean of the two parents'
     *  stability. {@code -1} when the two strains don't cross at all. */
    public static int minCrossChance(RegistryAccess access, int strainA, Genes a,
                                     int strainB, Genes b) {
        // -1 tells callers there is no cross; otherwise the value is always between 1 and 100.
        Strain cross = Strain.cross(access, strainA, strainB);
        return cross == null ? -1 : crossChance(cross, mean(a.stability(), b.stability()));
    }

    /**
     * The strain of a child: the cross when there is one and its roll
     * succeeds, otherwise one of the parents' strains at even odds.
     */
    public static int childStrain(RegistryAccess access, int a, int b, int stability,
                                  RandomSource random) {
        Strain cross = Strain.cross(access, a, b);
        if (cross != null && random.nextInt(100) < crossChance(cross, stability)) {
            return cross.index();
        }
        // Equal parents skip the coin flip, so no random number is drawn.
        return a == b || random.nextBoolean() ? a : b;
    }
}
