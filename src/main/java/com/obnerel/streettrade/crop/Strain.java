/*
 * Describes one strain as loaded from the datapack registry streettrade:strains. Static helpers
 * find strains by their numeric index, pick the strain bred from two others, and read or write the
 * index on item stacks. Lookups scan the whole registry on each call, and these helpers identify a
 * strain by its index, not by its registry name. likes decides whether the biome at a position
 * suits the strain, with genes able to widen or skip the checks, while climate and name build the
 * text shown in tooltips.
 */
package com.obnerel.streettrade.crop;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.obnerel.streettrade.registry.ModComponents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A data-driven strain: index, yield and growth, climate preferences, tier,
 * cross recipe and colour.
 */
public record Strain(int index, int yieldPercent, int growthPercent, float minTemperature,
                     float maxTemperature, Optional<Boolean> rain, int tier,
                     List<Integer> parents, int crossChance, int colour) {
    /** The colour of a strain that has none set. */
    public static final int NO_COLOUR = -1;

    /**
     * Reads a colour as '#' plus six hex digits and writes it back in upper case with the top byte
     * masked off; for example, '#ff8800' reads as 0xFF8800 and writes as '#FF8800'.
     */
    private static final Codec<Integer> COLOUR_CODEC = Codec.STRING.comapFlatMap(s -> {
        // The length and '#' checks come first, so inputs such as 'FF8800' or '#FFF' fail with the
        // same message as bad hex digits.
        if (s.length() == 7 && s.charAt(0) == '#') {
            try {
                return DataResult.success(Integer.parseInt(s.substring(1), 16));
            } catch (NumberFormatException e) {
                // fall through to the error: one message for every bad colour
            }
        }
        return DataResult.error(() -> "colour must be #RRGGBB, is " + s);
    }, c -> String.format(Locale.ROOT, "#%06X", c & 0xFFFFFF));

    /** Highest strain index. */
    public static final int MAX_INDEX = 127;

    public static final ResourceKey<Registry<Strain>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath(
                    "streettrade", "strains"));

    /**
     * Only index is required. A file holding just an index gives 100 percent yield and growth, a
     * temperature band from -2.0 to 3.0, no rain preference, tier 1, no parents and no colour. The
     * JSON field is spelled color while the record component is colour.
     */
    public static final Codec<Strain> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, MAX_INDEX).fieldOf("index").forGetter(Strain::index),
            Codec.intRange(0, 1000).optionalFieldOf("yield_percent", 100).forGetter(Strain::yieldPercent),
            Codec.intRange(1, 1000).optionalFieldOf("growth_percent", 100).forGetter(Strain::growthPercent),
            Codec.FLOAT.optionalFieldOf("min_temperature", -2.0f).forGetter(Strain::minTemperature),
            Codec.FLOAT.optionalFieldOf("max_temperature", 3.0f).forGetter(Strain::maxTemperature),
            Codec.BOOL.optionalFieldOf("rain").forGetter(Strain::rain),
            Codec.intRange(1, 9).optionalFieldOf("tier", 1).forGetter(Strain::tier),
            Codec.intRange(0, MAX_INDEX).listOf().optionalFieldOf("parents", List.of()).forGetter(Strain::parents),
            Codec.intRange(0, 100).optionalFieldOf("cross_chance", 0).forGetter(Strain::crossChance),
            COLOUR_CODEC.optionalFieldOf("color", NO_COLOUR).forGetter(Strain::colour))
            .apply(i, Strain::new));

    public static void registerRegistry(DataPackRegistryEvent.NewRegistry event) {
        // The same codec is given as the network codec, so clients receive the full strain data as
        // well.
        event.dataPackRegistry(KEY, CODEC, CODEC);
    }

    public static @Nullable Strain byIndex(RegistryAccess access, int index) {
        // Index 0 and below mean no strain and return null without touching the registry. An index
        // no entry claims also gives null, and if entries share an index, the first in registry
        // order wins.
        if (index <= 0) {
            return null;
        }
        Optional<Registry<Strain>> registry = access.registry(KEY);
        if (registry.isEmpty()) {
            return null;
        }
        for (Strain strain : registry.get()) {
            if (strain.index() == index) {
                return strain;
            }
        }
        return null;
    }

    /** The same lookup through a holder lookup provider, which may be null. */
    public static @Nullable Strain byIndex(HolderLookup.Provider registries, int index) {
        // Same rules as the overload above, reached through a lookup provider instead of a
        // registry access.
        if (index <= 0 || registries == null) {
            return null;
        }
        Optional<? extends HolderLookup.RegistryLookup<Strain>> lookup = registries.lookup(KEY);
        if (lookup.isEmpty()) {
            return null;
        }
        return lookup.get().listElements().map(Holder::value)
                .filter(strain -> strain.index() == index)
                .findFirst()
                .orElse(null);
    }

    /** Whether the climate at {@code pos} suits this strain. */
    public boolean likes(LevelReader level, BlockPos pos) {
        return likes(level, pos, Genes.NONE);
    }

    /**
     * The same, with the plant's genes: they may widen the temperature band or
     * skip the rain or whole climate check.
     */
    public boolean likes(LevelReader level, BlockPos pos, Genes genes) {
        // Genes may bypass the whole check first. Otherwise the biome's base temperature must lie
        // in the band widened at both ends; for example, a band from -2.0 to 3.0 widened by 0.5
        // accepts -2.5 to 3.5.
        if (BreedingRules.ignoresClimate(genes)) {
            return true;
        }
        Biome biome = level.getBiome(pos).value();
        float temperature = biome.getBaseTemperature();
        double widen = BreedingRules.temperatureWidening(genes);
        if (temperature < minTemperature - widen || temperature > maxTemperature + widen) {
            return false;
        }
        // Biome does not expose rainfall: whether the biome has precipitation stands in for it.
        return rain.isEmpty() || BreedingRules.ignoresRain(genes) || rain.get() == biome.hasPrecipitation();
    }

    /** True if this plant is the declared cross of {@code a} and {@code b}. */
    public boolean crossOf(int a, int b) {
        // Parent order does not matter, and a list of any length other than two never matches, so
        // strains without exactly two parents cannot come from a cross.
        return parents.size() == 2
                && (parents.get(0) == a && parents.get(1) == b
                || parents.get(0) == b && parents.get(1) == a);
    }

    /** The plant made from {@code a} and {@code b}; the lowest index wins if several match. */
    public static @Nullable Strain cross(RegistryAccess access, int a, int b) {
        if (a == b) {
            return null; // a plant crossed with itself is the plant
        }
        Optional<Registry<Strain>> registry = access.registry(KEY);
        if (registry.isEmpty()) {
            return null;
        }
        Strain best = null;
        for (Strain strain : registry.get()) {
            // Ties go to the lowest index, so the result does not depend on the registry's
            // iteration order.
            if (strain.crossOf(a, b) && (best == null || strain.index() < best.index())) {
                best = strain;
            }
        }
        return best;
    }

    public static List<Strain> all(RegistryAccess access) {
        List<Strain> out = new ArrayList<>();
        access.registry(KEY).ifPresent(registry -> registry.forEach(out::add));
        // Sorted by index so callers get a stable order; the list is newly built on every call.
        out.sort(Comparator.comparingInt(Strain::index));
        return out;
    }

    /** A strain's tier; 1 when the strain is unknown. */
    public static int tierOf(RegistryAccess access, int index) {
        Strain strain = byIndex(access, index);
        // Unknown and unset indices count as tier 1, the same as the codec's default tier.
        return strain == null ? 1 : strain.tier();
    }

    /** The strain index on the stack; 0 is "no strain set". */
    public static int of(ItemStack stack) {
        Integer strain = stack.get(ModComponents.STRAIN.get());
        // A stored value is clamped to 0 to 127, so an out-of-range component still reads as a
        // valid index or as 0.
        return strain == null ? 0 : Math.max(0, Math.min(MAX_INDEX, strain));
    }

    /** Sets the index; anything below 1 clears the component instead of writing 0. */
    public static ItemStack with(ItemStack stack, int strain) {
        if (strain <= 0) {
            stack.remove(ModComponents.STRAIN.get());
        } else {
            // Values above 127 are stored as 127.
            stack.set(ModComponents.STRAIN.get(), Math.min(MAX_INDEX, strain));
        }
        return stack;
    }

    public static MutableComponent name(int index) {
        // Falls back to plain text when no translation exists; for example, index 5 shows 'Strain
        // 5'.
        return Component.translatableWithFallback(
                "strain.streettrade." + index, "Strain " + index);
    }

    /** Climate as one line, for the item's tooltip. */
    public Component climate() {
        // An absent rain preference reads 'any', while true and false read 'rain' and 'dry'.
        // Temperatures use one decimal in the root locale, so the decimal point never changes with
        // the player's language.
        String key = rain.isEmpty() ? "any" : rain.get() ? "rain" : "dry";
        return Component.translatable("strain.streettrade.climate." + key,
                String.format(Locale.ROOT, "%.1f", minTemperature),
                String.format(Locale.ROOT, "%.1f", maxTemperature));
    }
}
