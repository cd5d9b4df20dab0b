/*
 * Defines a data-pack registry of ingredient rules, each tying one item to the effect it brings
 * and a list of from-to swaps. registerRegistry must be attached to the NewRegistry event so that
 * KEY exists in a level's registry access. The of() methods then find the rule for a stack or item
 * by scanning that registry.
 */
package com.obnerel.streettrade.mix;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

/**
 * Data-driven rule for an item that reacts when added to a mixture: it brings
 * {@code effect}, and each of its {@code swaps} replaces one effect with another.
 * Only registered items react.
 */
public record MixIngredient(Item item, ResourceLocation effect, List<Swap> swaps) {

    /**
     * A swap replaces the effect with id from by the effect with id to.
     */
    public record Swap(ResourceLocation from, ResourceLocation to) {
        public static final Codec<Swap> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("from").forGetter(Swap::from),
            ResourceLocation.CODEC.fieldOf("to").forGetter(Swap::to)
        ).apply(i, Swap::new));
    }

    public static final ResourceKey<Registry<MixIngredient>> KEY = ResourceKey.createRegistryKey(
        ResourceLocation.fromNamespaceAndPath("streettrade", "mix_ingredients"));

    public static final Codec<MixIngredient> CODEC = RecordCodecBuilder.create(i -> i.group(
        BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(MixIngredient::item),
        ResourceLocation.CODEC.fieldOf("effect").forGetter(MixIngredient::effect),
        Swap.CODEC.listOf().optionalFieldOf("swaps", List.of())
            .forGetter(MixIngredient::swaps)
    ).apply(i, MixIngredient::new));

    public static void registerRegistry(DataPackRegistryEvent.NewRegistry event) {
        // The same codec serves for loading and for syncing, so clients receive the entries too.
        event.dataPackRegistry(KEY, CODEC, CODEC);
    }

    /** The ingredient rule for this stack, if one exists. */
    public static Optional<MixIngredient> of(Level level, ItemStack stack) {
        // Empty stacks never match a rule, and the registry is not consulted for them.
        if (stack.isEmpty()) return Optional.empty();
        return of(level, stack.getItem());
    }

    public static Optional<MixIngredient> of(Level level, Item item) {
        Optional<Registry<MixIngredient>> registry = level.registryAccess().registry(KEY);
        // Without the registry in this level's access, no item has a rule.
        if (registry.isEmpty()) return Optional.empty();
        // Linear scan in registry order; if two entries name the same item the first one found
        // wins, and items are compared by identity.
        for (MixIngredient ingredient : registry.get()) {
            if (ingredient.item() == item) return Optional.of(ingredient);
        }
        return Optional.empty();
    }
}
