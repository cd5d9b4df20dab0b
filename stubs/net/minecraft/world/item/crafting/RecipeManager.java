// Stand-in for Minecraft's RecipeManager, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * The loaded recipes by id and by type. {@link #getRecipes()} returns the same collection object
 * until the recipes are replaced (a reload).
 */
public class RecipeManager {
    @Nullable
    private final HolderLookup.Provider registries;
    private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();
    private Collection<RecipeHolder<?>> all = List.of();

    public RecipeManager(@Nullable HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public RecipeManager() {
        this(null);
    }

    /**
     * Parses recipe JSON files (id to element) with their serializers' codecs and replaces the
     * recipes; files whose type is unknown or that fail to parse are skipped.
     */
    public void apply(Map<ResourceLocation, JsonElement> jsons) {
        List<RecipeHolder<?>> loaded = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : jsons.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            fromJson(e.getKey(), e.getValue().getAsJsonObject(), registries).result().ifPresent(loaded::add);
        }
        replaceRecipes(loaded);
    }

    /** One recipe from its JSON object: "type" names the serializer, whose codec reads the rest. */
    public static DataResult<RecipeHolder<?>> fromJson(ResourceLocation id, JsonObject json, @Nullable HolderLookup.Provider registries) {
        if (!json.has("type")) return DataResult.error(() -> "Recipe " + id + " has no type");
        ResourceLocation type = ResourceLocation.tryParse(json.get("type").getAsString());
        if (type == null || !BuiltInRegistries.RECIPE_SERIALIZER.containsKey(type))
            return DataResult.error(() -> "Unknown recipe serializer " + json.get("type") + " in " + id);
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        DataResult<? extends Recipe<?>> parsed = registries != null
                ? serializer.codec().codec().parse(registries.createSerializationContext(JsonOps.INSTANCE), json)
                : serializer.codec().codec().parse(JsonOps.INSTANCE, json);
        return parsed.map(r -> new RecipeHolder<>(id, r));
    }

    /** Replaces every recipe (a new {@link #getRecipes()} collection). */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<>();
        for (RecipeHolder<?> r : recipes) map.put(r.id(), r);
        this.byName = Collections.unmodifiableMap(map);
        this.all = Collections.unmodifiableCollection(new ArrayList<>(map.values()));
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return all;
    }

    public Collection<ResourceLocation> getRecipeIds() {
        return byName.keySet();
    }

    /** The recipes of a type, in load order. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> r : all) if (r.value().getType() == type) out.add((RecipeHolder<T>) r);
        return out;
    }

    /** The first recipe of the type that matches the input. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<T> r : getAllRecipesFor(type)) if (r.value().matches(input, level)) return Optional.of(r);
        return Optional.empty();
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<T> r : getAllRecipesFor(type)) if (r.value().matches(input, level)) out.add(r);
        return out;
    }
}
