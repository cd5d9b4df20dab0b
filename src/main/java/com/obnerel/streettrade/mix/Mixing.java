package com.obnerel.streettrade.mix;

import com.obnerel.streettrade.dispatch.Shipping;
import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.trade.Product;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Pure pipeline arithmetic for the mixing table. No blocks, no networking.
 *
 *  <p>Effect lists are kept sorted, so the same set of effects always gives the same list.
 */
public final class Mixing {

    /** Most effects one ware can carry. */
    public static final int MAX_EFFECTS = 8;

    /** Bounds for the price percent. */
    public static final int MIN_PRICE_PERCENT = 25;
    /**
     * The price percent never leaves this range, so one effect list can at most quadruple a price
     * or cut it to a quarter.
     */
    public static final int MAX_PRICE_PERCENT = 400;

    private Mixing() {}

    public static @Nullable MixData of(ItemStack stack) {
        return stack.get(ModComponents.MIX.get());
    }

    public static boolean isMixed(ItemStack stack) {
        return stack.has(ModComponents.MIX.get());
    }

    /** Anything the table will carry: any shippable product. */
    public static boolean isWare(ItemStack stack) {
        return Shipping.ships(stack);
    }

    public static List<ResourceLocation> effects(ItemStack stack) {
        MixData mix = of(stack);
        return mix == null ? List.of() : mix.effects();
    }

    /**
     * Apply one ingredient to a list of effects.
     *
     * <p>Each held effect is replaced by the first of the ingredient's swaps that starts from it, unless
     * the swap's target is already present. The ingredient's own effect is then added while there is room.
     */
    public static List<ResourceLocation> step(List<ResourceLocation> held, MixIngredient ingredient) {
        // Swap targets are checked against the effects held before this step and those already
        // written, so two swaps never land on the same effect and a swap never merges into an
        // effect the ware already carries.
        Set<ResourceLocation> before = new HashSet<>(held);
        TreeSet<ResourceLocation> out = new TreeSet<>();

        // Walking a sorted copy makes the result depend only on the set of held effects, not on
        // the order of the list passed in.
        for (ResourceLocation effect : new TreeSet<>(held)) { // sorted, whatever order we were handed
            ResourceLocation into = effect;
            for (MixIngredient.Swap swap : ingredient.swaps()) {
                if (!swap.from().equals(effect)) continue;
                // A blocked swap leaves the effect as it was, and the loop still stops at the
                // first swap that starts from it.
                if (!before.contains(swap.to()) && !out.contains(swap.to())) into = swap.to();
                break; // at most one swap per effect
            }
            out.add(into);
        }

        // The ingredient's own effect is added only below the cap; if the ware already has it, the
        // set absorbs the duplicate, so the step can leave the list unchanged.
        if (out.size() < MAX_EFFECTS) out.add(ingredient.effect());
        // The result is sorted and unmodifiable, which lets callers compare lists from different
        // steps with equals.
        return List.copyOf(out);
    }

    /** The effects a plain product gets from mixing in these items in order, or {@code null} if one of
     *  them is no ingredient. */
    public static @Nullable List<ResourceLocation> chain(RegistryAccess registries, List<ResourceLocation> items) {
        // A chain starts from a plain product with no effects; an empty item list returns an empty
        // effect list.
        List<ResourceLocation> effects = List.of();
        for (ResourceLocation id : items) {
            Optional<MixIngredient> ingredient = ingredient(registries, id);
            if (ingredient.isEmpty()) return null;
            effects = step(effects, ingredient.get());
        }
        return effects;
    }

    public static Optional<MixIngredient> ingredient(RegistryAccess registries, ResourceLocation item) {
        Optional<Registry<MixIngredient>> registry = registries.registry(MixIngredient.KEY);
        if (registry.isEmpty()) return Optional.empty();
        for (MixIngredient ingredient : registry.get()) {
            // The first registered ingredient whose item matches wins, so two entries for one item
            // leave the second unreachable.
            if (BuiltInRegistries.ITEM.getKey(ingredient.item()).equals(item)) return Optional.of(ingredient);
        }
        return Optional.empty();
    }

    // ---- Numbers ----

    /** Strength of the plain product before any effect moves it. */
    public static int baseStrength(Product product) {
        return switch (product) {
            case WEED -> 1;
            case HASH, PILLS, SHROOMS -> 2;
            case COCAINE, CRYSTAL -> 3;
            case CRACK -> 4;
        };
    }

    /** Starting addiction before any effect moves it. */
    public static int baseAddiction(Product product) {
        return switch (product) {
            case WEED, HASH, SHROOMS -> 0;
            case PILLS -> 5;
            case COCAINE -> 10;
            case CRYSTAL -> 15;
            case CRACK -> 30;
        };
    }

    public static @Nullable MixEffect effect(RegistryAccess registries, ResourceLocation id) {
        return registries.registry(MixEffect.KEY).map(r -> r.get(id)).orElse(null);
    }

    public static int strength(RegistryAccess registries, Product product, List<ResourceLocation> effects) {
        int s = baseStrength(product);
        for (ResourceLocation id : effects) {
            MixEffect e = effect(registries, id);
            if (e != null) s += e.strength();
        }
        // Strength is only floored, never capped: effects with negative strength stop at 0.
        return Math.max(0, s);
    }

    /** Clamped to {@code [0, 100]}. Without effects only crack keeps its base addiction. */
    public static int addiction(RegistryAccess registries, Product product, List<ResourceLocation> effects) {
        // With no effects the sum is skipped, so every product but crack reads 0 here even when
        // its base addiction is higher.
        if (effects.isEmpty()) return product == Product.CRACK ? baseAddiction(product) : 0;
        int a = baseAddiction(product);
        for (ResourceLocation id : effects) {
            MixEffect e = effect(registries, id);
            if (e != null) a += e.addiction();
        }
        return Math.max(0, Math.min(100, a));
    }

    /** Price percent, starting at 100 and clamped to the bounds above. */
    public static int pricePercent(RegistryAccess registries, List<ResourceLocation> effects) {
        int p = 100;
        for (ResourceLocation id : effects) {
            MixEffect e = effect(registries, id);
            if (e != null) p += e.price();
        }
        return Math.max(MIN_PRICE_PERCENT, Math.min(MAX_PRICE_PERCENT, p));
    }

    /** Strength from the ware's own effect list. {@code 0} when the stack is no product. */
    public static int strength(RegistryAccess registries, ItemStack ware) {
        Product product = Shipping.productOf(ware);
        return product == null ? 0 : strength(registries, product, effects(ware));
    }

    public static int addiction(RegistryAccess registries, ItemStack ware) {
        Product product = Shipping.productOf(ware);
        return product == null ? 0 : addiction(registries, product, effects(ware));
    }

    public static int pricePercent(RegistryAccess registries, ItemStack ware) {
        return pricePercent(registries, effects(ware));
    }

    // ---- Identity ----

    /** Product plus effects, sorted — the identity of a kind for the book. Two stacks with this key
     *  carry the same thing. */
    public static String key(Product product, List<ResourceLocation> effects) {
        List<String> sorted = new ArrayList<>();
        for (ResourceLocation id : effects) sorted.add(id.toString());
        // Sorting here keeps the key the same for any order of the same effects, for example weed
        // with b then a gives the same key as a then b.
        sorted.sort(null);
        return product.key() + "|" + String.join(",", sorted);
    }

    public static @Nullable Product productOfKey(String key) {
        int bar = key.indexOf('|');
        // A key without a bar is read as a bare product key.
        return Product.byKey(bar < 0 ? key : key.substring(0, bar));
    }

    // ---- Names ----

    /** A default name for a kind nobody has named yet. Pure function of the key. */
    private static final String[] FIRST = {
            "Neon", "Velvet", "Cosmo", "Zuli", "Krako", "Mondo", "Fizz", "Glimmer", "Rumble", "Nova",
            "Sugar", "Thunder", "Pixel", "Frost", "Lava", "Echo", "Jade", "Copper", "Moon", "Ruby"};
    private static final String[] SECOND = {
            "Kush", "Dust", "Rocks", "Haze", "Drops", "Bloom", "Rush", "Wave", "Spark", "Cloud",
            "Fizz", "Bite", "Dream", "Storm", "Glow", "Twist", "Blaze", "Mist"};

    public static String defaultName(String key) {
        // Masking the sign bit keeps the index non-negative; the first word takes h mod 20 and the
        // second uses the quotient, so the two picks vary independently.
        int h = key.hashCode() & 0x7fffffff;
        return FIRST[h % FIRST.length] + " " + SECOND[(h / FIRST.length) % SECOND.length];
    }

    // ---- Tooltip ----

    public static void tooltip(RegistryAccess registries, ItemStack stack, List<Component> tooltip) {
        MixData mix = of(stack);
        Product product = Shipping.productOf(stack);
        // Plain wares and stacks that are no product get no mix lines.
        if (mix == null || product == null) return;

        tooltip.add(Component.translatable("tooltip.streettrade.mix", mix.name()).withStyle(ChatFormatting.LIGHT_PURPLE));
        for (ResourceLocation id : mix.effects()) {
            MixEffect effect = effect(registries, id);
            // Effects missing from the registry still show their name, in grey.
            tooltip.add(Component.literal(" ").append(MixEffect.name(id)).withColor(effect == null ? 0xA0A0A0 : effect.colour()));
        }
        tooltip.add(Component.translatable("tooltip.streettrade.mix_values",
                strength(registries, product, mix.effects()),
                addiction(registries, product, mix.effects()),
                pricePercent(registries, mix.effects())).withStyle(ChatFormatting.GRAY));
    }
}
