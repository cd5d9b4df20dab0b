/*
 * Registers a processing recipe type with its serializer, plus a serializer for the joint crafting
 * recipe, on two deferred registers. The type and its serializer share the path "processing" but
 * live in separate registries. The joint recipe has only a serializer here and no recipe type of
 * its own. register must hook both registers onto the mod event bus before any holder resolves.
 */
package com.obnerel.streettrade.registry;

import com.obnerel.streettrade.consume.JointRecipe;
import com.obnerel.streettrade.recipe.ProcessingRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Custom recipe types and their serializers.
 */
public final class ModRecipes {

    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "streettrade");
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "streettrade");

    /**
     * The id passed to simple repeats the namespace and path by hand, so renaming the registration
     * means changing both.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<ProcessingRecipe>> PROCESSING =
            TYPES.register("processing", () -> RecipeType.simple(
                    ResourceLocation.fromNamespaceAndPath("streettrade", "processing")));

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<ProcessingRecipe>> PROCESSING_SERIALIZER =
            SERIALIZERS.register("processing", ProcessingRecipe.Serializer::new);

    /**
     * SimpleCraftingRecipeSerializer builds JointRecipe from its crafting category alone, so
     * matching and output come from JointRecipe itself.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<JointRecipe>> JOINT =
            SERIALIZERS.register("joint", () -> new SimpleCraftingRecipeSerializer<>(JointRecipe::new));

    private ModRecipes() {}

    public static void register(IEventBus modEventBus) {
        // Types and serializers sit in separate registries, and both must be registered for
        // processing recipes to load.
        TYPES.register(modEventBus);
        SERIALIZERS.register(modEventBus);
    }
}
