/*
 * Checks the breeding rules that seed breeders and sieves rest on: a child's stats start from the
 * parents' mean and never fall below it, step up by at most two, and stay inside 1..10.
 */
package com.obnerel.streettrade.crop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;

class BreedingRulesTest {

    /** Every stat of a child lies between its parents' mean and two above it, capped at 10. */
    @Test
    void childStatsStartFromTheParentsMean() {
        Genes a = Genes.of(2, 9, 4, 6, 1);
        Genes b = Genes.of(5, 10, 4, 3, 2);
        RandomSource random = RandomSource.create(42);
        for (int i = 0; i < 200; i++) {
            Genes child = BreedingRules.breed(a, b, random);
            for (Genes.Stat stat : Genes.Stat.values()) {
                int mean = BreedingRules.mean(a.get(stat), b.get(stat));
                int got = child.get(stat);
                assertTrue(got >= mean && got <= Math.min(Genes.MAX, mean + 2), stat + " " + got + " from mean " + mean);
            }
        }
        assertEquals(4, BreedingRules.mean(3, 4), "half rounds up");
    }
}
