/*
 * Holds a plant's five gene stats, each between 1 and 10, and carries them on item stacks as a
 * data component. Saved data uses named optional fields, and the network form is one varint built
 * by pack. The compact constructor clamps every stat, so each instance stays in range; the
 * all-ones NONE baseline is stored on a stack as the absence of the component. The Stat enum's
 * order sets both the array indices used by of(int[]) and the bit positions used by pack.
 */
package com.obnerel.streettrade.crop;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.obnerel.streettrade.registry.ModComponents;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * Plant genes: five stats, each 1–10, carried on the stack as a data
 * component.
 *
 * <p>Twenty bits total, packed into one int for the stream codec.
 */
public record Genes(int growth, int yield, int potency, int stability, int hardiness) {

    public static final int MIN = 1;
    public static final int MAX = 10;

    /** The baseline: all ones. */
    public static final Genes NONE = new Genes(MIN, MIN, MIN, MIN, MIN);

    /**
     * A missing field decodes as 1, while intRange makes decoding fail for values outside 1 to 10
     * instead of clamping them.
     */
    public static final Codec<Genes> CODEC = RecordCodecBuilder.create(i -> i.group(
            value().optionalFieldOf("growth", MIN).forGetter(Genes::growth),
            value().optionalFieldOf("yield", MIN).forGetter(Genes::yield),
            value().optionalFieldOf("potency", MIN).forGetter(Genes::potency),
            value().optionalFieldOf("stability", MIN).forGetter(Genes::stability),
            value().optionalFieldOf("hardiness", MIN).forGetter(Genes::hardiness)
    ).apply(i, Genes::new));

    public static final StreamCodec<ByteBuf, Genes> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(Genes::unpack, Genes::pack);

    /**
     * Out-of-range input is clamped, so 0 becomes 1 and 12 becomes 10.
     */
    public Genes {
        growth = clamp(growth);
        yield = clamp(yield);
        potency = clamp(potency);
        stability = clamp(stability);
        hardiness = clamp(hardiness);
    }

    private static Codec<Integer> value() {
        return Codec.intRange(MIN, MAX);
    }

    public static int clamp(int value) {
        return Math.max(MIN, Math.min(MAX, value));
    }

    public boolean isNone() {
        return equals(NONE);
    }

    /** The five stats in canonical order — the order {@link Stat#ordinal}
     *  names and {@link #pack} packs. */
    public enum Stat {
        GROWTH("growth"),
        YIELD("yield"),
        POTENCY("potency"),
        STABILITY("stability"),
        HARDINESS("hardiness");

        private final String key;

        Stat(String key) {
            this.key = key;
        }

        /** The key used in codec fields and translation keys. */
        public String key() {
            return key;
        }
    }

    public int get(Stat stat) {
        return switch (stat) {
            case GROWTH -> growth;
            case YIELD -> this.yield;
            case POTENCY -> potency;
            case STABILITY -> stability;
            case HARDINESS -> hardiness;
        };
    }

    /** Build from per-stat values, indexed in canonical order. */
    public static Genes of(int... values) {
        // Needs at least five values in Stat order; any extra values are ignored.
        return new Genes(values[0], values[1], values[2], values[3], values[4]);
    }

    /** The sum of all five stats. */
    public int total() {
        return growth + yield + potency + stability + hardiness;
    }

    /** Five 4-bit fields, growth in the low bits. */
    public int pack() {
        // Four bits hold up to 15, enough for 10. All ones pack to 0x11111, and since every field
        // is at least 1, packing never gives 0.
        return growth | yield << 4 | potency << 8 | stability << 12 | hardiness << 16;
    }

    public static Genes unpack(int packed) {
        // Zero has no gene bits set, so it maps straight to NONE, the same value clamping would
        // give.
        if (packed == 0) {
            return NONE;
        }
        return new Genes(
                packed & 0xF, (packed >> 4) & 0xF, (packed >> 8) & 0xF,
                (packed >> 12) & 0xF, (packed >> 16) & 0xF);
    }

    /** Genes off a stack: the component if the stack has one, NONE otherwise. */
    public static Genes of(ItemStack stack) {
        Genes genes = stack.get(ModComponents.GENES.get());
        return genes == null ? NONE : genes;
    }

    /** Sets these genes on the stack — removing the component when they are
     *  null or the baseline. Mutates and returns the passed stack. */
    public static ItemStack with(ItemStack stack, Genes genes) {
        // Removing the component for the baseline makes a stack with baseline genes identical to
        // one with no genes at all.
        if (genes == null || genes.isNone()) {
            stack.remove(ModComponents.GENES.get());
        } else {
            stack.set(ModComponents.GENES.get(), genes);
        }
        return stack;
    }
}
