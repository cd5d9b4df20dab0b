// Stand-in for the game's data-pack reload (pack resources, registry and tag loaders), written from the mod's calls; see README.md (stubs/).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

import com.obnerel.tycooncitizens.role.CitizenRoles;

/**
 * Loads one data pack folder into a server, in the game's layout (1.21.1 folder names):
 * the data-pack registries ({@code damage_type} and those declared through
 * {@link DataPackRegistryEvent.NewRegistry}), tags, the {@code worldgen/structure} files, recipes, loot
 * tables, citizen roles, and the {@code assets/<ns>/lang/en_us.json} translations. A file that fails to
 * parse is logged and skipped, but a structure that fails stops the start, as a bad world-gen file
 * stops the game's world load.
 */
public final class DataPackLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Vanilla tags the mod's code reads but its pack does not define (the game's own data pack holds
     * them). Members that no stand-in registers are skipped; the pack's files add to these.
     */
    private static final Map<String, Map<String, List<String>>> VANILLA_TAGS = Map.of(
            "fluid", Map.of(
                    "water", List.of("minecraft:water", "minecraft:flowing_water"),
                    "lava", List.of("minecraft:lava", "minecraft:flowing_lava")),
            "damage_type", Map.of(
                    "bypasses_invulnerability", List.of("minecraft:out_of_world", "minecraft:generic_kill")),
            "item", Map.of(
                    "planks", List.of("minecraft:oak_planks", "minecraft:spruce_planks", "minecraft:birch_planks",
                            "minecraft:jungle_planks", "minecraft:acacia_planks", "minecraft:cherry_planks",
                            "minecraft:dark_oak_planks", "minecraft:mangrove_planks", "minecraft:bamboo_planks",
                            "minecraft:crimson_planks", "minecraft:warped_planks")));

    private DataPackLoader() {
    }

    /** Loads everything under {@code resourcesRoot} (which holds {@code data/} and {@code assets/}) into the server. */
    public static void load(MinecraftServer server, Path resourcesRoot) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<String> failed = new ArrayList<>();
        RegistryAccess access = loadRegistries(server.registryAccess(), resourcesRoot, counts, failed);
        server.setRegistryAccess(access);
        loadTags(access, resourcesRoot, counts, failed);
        loadStructures(access, resourcesRoot, counts, failed);
        loadRecipes(server, resourcesRoot, counts, failed);
        loadLootTables(server, resourcesRoot, counts, failed);
        loadCitizenRoles(resourcesRoot, counts, failed);
        loadLang(resourcesRoot, counts, failed);
        LOGGER.info("Loaded data pack {}: {}{}", resourcesRoot, counts,
                failed.isEmpty() ? "" : "; " + failed.size() + " file(s) failed");
    }

    // ------------------------------------------------------------------ registries

    /** Builds the data-pack registries; the access's other registries of its own are kept. */
    private static RegistryAccess loadRegistries(RegistryAccess old, Path root, Map<String, Integer> counts, List<String> failed) {
        List<DataPackRegistryEvent.DataPackRegistryData<?>> declared = new ArrayList<>();
        declared.add(new DataPackRegistryEvent.DataPackRegistryData<>(Registries.DAMAGE_TYPE, DamageType.DIRECT_CODEC, null));
        for (DataPackRegistryEvent.DataPackRegistryData<?> d : DataPackRegistryEvent.NewRegistry.declared()) {
            if (!d.key().equals(Registries.DAMAGE_TYPE)) declared.add(d);
        }
        Set<ResourceLocation> loadedKeys = new HashSet<>();
        for (DataPackRegistryEvent.DataPackRegistryData<?> d : declared) loadedKeys.add(d.key().location());
        List<Registry<?>> registries = new ArrayList<>();
        old.ownRegistries().filter(r -> !loadedKeys.contains(r.key().location())).forEach(registries::add);
        for (DataPackRegistryEvent.DataPackRegistryData<?> d : declared) {
            // Each registry's ops see only the registries already in the list (the kept ones and
            // those declared earlier), so a file can refer only to those. The game's registry
            // loader instead lets data-pack registries refer to one another whatever their order.
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, new RegistryAccess.ImmutableRegistryAccess(registries));
            registries.add(loadRegistry(d, ops, root, counts, failed));
        }
        return new RegistryAccess.ImmutableRegistryAccess(registries);
    }

    private static <T> Registry<T> loadRegistry(DataPackRegistryEvent.DataPackRegistryData<T> data, RegistryOps<JsonElement> ops,
                                                Path root, Map<String, Integer> counts, List<String> failed) {
        ResourceKey<Registry<T>> key = data.key();
        Map<ResourceLocation, T> values = new LinkedHashMap<>();
        // The damage types start from the vanilla set built in code, and the pack's files then add
        // to it or replace entries by id. The game instead reads its damage types as JSON files
        // from its own built-in data pack.
        if (key.equals(Registries.DAMAGE_TYPE)) {
            for (Map.Entry<ResourceKey<DamageType>, DamageType> e : DamageTypes.vanilla().entrySet()) {
                @SuppressWarnings("unchecked") T value = (T) e.getValue();
                values.put(e.getKey().location(), value);
            }
        }
        int read = 0;
        for (Map.Entry<ResourceLocation, Path> file : files(root, "data", folderOf(key.location())).entrySet()) {
            JsonElement json = readJson(file.getValue(), failed);
            if (json == null) continue;
            DataResult<T> parsed = data.codec().parse(ops, json);
            if (parsed.isError()) {
                fail(failed, key.location().getPath() + " " + file.getKey(), parsed.error().get().message());
                continue;
            }
            values.put(file.getKey(), parsed.getOrThrow());
            read++;
        }
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        values.forEach((id, value) -> registry.register(ResourceKey.create(key, id), value));
        counts.put(key.location().getPath(), read);
        return registry;
    }

    /** The pack folder of a registry: its path, under its namespace unless that is minecraft. */
    private static String folderOf(ResourceLocation registry) {
        return registry.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) ? registry.getPath()
                : registry.getNamespace() + "/" + registry.getPath();
    }

    // ------------------------------------------------------------------ tags

    /** Loads the tags of every registry known (built-in or data-pack) and binds them to its holders. */
    private static void loadTags(RegistryAccess access, Path root, Map<String, Integer> counts, List<String> failed) {
        Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();
        for (Registry<?> r : BuiltInRegistries.REGISTRY) registries.put(r.key().location(), r);
        access.ownRegistries().forEach(r -> registries.put(r.key().location(), r));
        Set<Path> claimed = new HashSet<>();
        int tags = 0;
        for (Registry<?> registry : registries.values()) {
            String folder = "tags/" + folderOf(registry.key().location());
            Map<ResourceLocation, Path> files = files(root, "data", folder);
            claimed.addAll(files.values());
            tags += loadTags(registry, files, failed);
        }
        for (Path unclaimed : files(root, "data", "tags").values()) {
            if (!claimed.contains(unclaimed)) fail(failed, "tag " + root.relativize(unclaimed), "no registry of that name");
        }
        counts.put("tags", tags);
    }

    private static <T> int loadTags(Registry<T> registry, Map<ResourceLocation, Path> files, List<String> failed) {
        // raw entries per tag: vanilla seeds first, then the pack's files
        Map<ResourceLocation, List<Entry>> raw = new LinkedHashMap<>();
        Map<String, List<String>> seeds = VANILLA_TAGS.getOrDefault(folderOf(registry.key().location()), Map.of());
        if (registry.key().location().getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE)) {
            new TreeMap<>(seeds).forEach((name, ids) -> raw.put(ResourceLocation.withDefaultNamespace(name),
                    new ArrayList<>(ids.stream().map(id -> new Entry(id, false)).toList())));
        }
        for (Map.Entry<ResourceLocation, Path> file : files.entrySet()) {
            JsonElement json = readJson(file.getValue(), failed);
            if (json == null) continue;
            try {
                JsonObject obj = json.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonElement v : obj.getAsJsonArray("values")) {
                    if (v.isJsonObject()) {
                        JsonObject o = v.getAsJsonObject();
                        entries.add(new Entry(o.get("id").getAsString(), !o.has("required") || o.get("required").getAsBoolean()));
                    } else {
                        entries.add(new Entry(v.getAsString(), true));
                    }
                }
                boolean replace = obj.has("replace") && obj.get("replace").getAsBoolean();
                if (replace || !raw.containsKey(file.getKey())) raw.put(file.getKey(), entries);
                else raw.get(file.getKey()).addAll(entries);
            } catch (RuntimeException e) {
                fail(failed, "tag " + registry.key().location().getPath() + " " + file.getKey(), String.valueOf(e.getMessage()));
            }
        }
        if (!(registry instanceof MappedRegistry<T> mapped)) {
            if (!raw.isEmpty()) LOGGER.warn("Registry {} cannot hold tags; {} tag(s) skipped", registry.key().location(), raw.size());
            return 0;
        }
        Map<ResourceLocation, Set<T>> resolved = new LinkedHashMap<>();
        int bound = 0;
        for (ResourceLocation tag : raw.keySet()) {
            List<String> missing = new ArrayList<>();
            Set<T> values = resolve(registry, tag, raw, resolved, new HashSet<>(), missing);
            if (!missing.isEmpty()) {
                fail(failed, "tag " + registry.key().location().getPath() + " " + tag, "missing references " + missing);
                continue;
            }
            mapped.bindTag(TagKey.create(registry.key(), tag), values);
            bound++;
        }
        return bound;
    }

    /** One tag value: an element id or {@code #tag}, and whether it must exist. */
    private record Entry(String id, boolean required) {
    }

    private static <T> Set<T> resolve(Registry<T> registry, ResourceLocation tag, Map<ResourceLocation, List<Entry>> raw,
                                      Map<ResourceLocation, Set<T>> done, Set<ResourceLocation> visiting, List<String> missing) {
        Set<T> known = done.get(tag);
        if (known != null) return known;
        Set<T> out = new LinkedHashSet<>();
        if (!visiting.add(tag)) {
            missing.add("#" + tag + " (cycle)");
            return out;
        }
        for (Entry e : raw.getOrDefault(tag, List.of())) {
            boolean isTag = e.id().startsWith("#");
            ResourceLocation id = ResourceLocation.tryParse(isTag ? e.id().substring(1) : e.id());
            if (id == null) {
                missing.add(e.id());
            } else if (isTag) {
                if (raw.containsKey(id)) out.addAll(resolve(registry, id, raw, done, visiting, missing));
                else if (e.required()) missing.add(e.id());
            } else if (registry.containsKey(id)) {
                out.add(registry.get(id));
            } else if (e.required()) {
                missing.add(e.id());
            }
        }
        visiting.remove(tag);
        done.put(tag, out);
        return out;
    }

    // ------------------------------------------------------------------ structures

    /**
     * Parses each {@code worldgen/structure} file through the codec of the registered structure type
     * its {@code type} names; no world is generated, so the structures are only counted.
     *
     * @throws IllegalStateException when a file is not JSON, names an unknown type or fails its codec
     */
    private static void loadStructures(RegistryAccess access, Path root, Map<String, Integer> counts, List<String> failed) {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
        int read = 0;
        for (Map.Entry<ResourceLocation, Path> file : files(root, "data", "worldgen/structure").entrySet()) {
            JsonElement json = readJson(file.getValue(), failed);
            JsonElement type = json != null && json.isJsonObject() ? json.getAsJsonObject().get("type") : null;
            DataResult<Structure> parsed = type == null ? DataResult.error(() -> "not a JSON object with a type")
                    : BuiltInRegistries.STRUCTURE_TYPE.byNameCodec().parse(ops, type).flatMap(t -> parseStructure(t, ops, json));
            if (parsed.isError()) {
                throw new IllegalStateException("Couldn't load structure " + file.getKey() + ": " + parsed.error().get().message());
            }
            read++;
        }
        counts.put("structures", read);
    }

    /** The structure that the type's codec reads from the file. */
    private static <S extends Structure> DataResult<Structure> parseStructure(StructureType<S> type, RegistryOps<JsonElement> ops,
                                                                            JsonElement json) {
        return type.codec().codec().parse(ops, json).map(s -> s);
    }

    // ------------------------------------------------------------------ recipes, loot tables, roles, lang

    /** Parses every recipe with its serializer's codec and replaces the server's recipes (a new collection). */
    private static void loadRecipes(MinecraftServer server, Path root, Map<String, Integer> counts, List<String> failed) {
        ensureVanillaSerializers(RecipeSerializer.SHAPED_RECIPE, RecipeSerializer.SHAPELESS_RECIPE);
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Path> file : files(root, "data", "recipe").entrySet()) {
            JsonElement json = readJson(file.getValue(), failed);
            if (json == null) continue;
            if (!json.isJsonObject()) {
                fail(failed, "recipe " + file.getKey(), "not a JSON object");
                continue;
            }
            DataResult<RecipeHolder<?>> parsed = RecipeManager.fromJson(file.getKey(), json.getAsJsonObject(), server.registryAccess());
            if (parsed.isError()) fail(failed, "recipe " + file.getKey(), parsed.error().get().message());
            else recipes.add(parsed.getOrThrow());
        }
        RecipeManager manager = server.getRecipeManager();
        if (manager == null) {
            manager = new RecipeManager(server.registryAccess());
            server.setRecipeManager(manager);
        }
        manager.replaceRecipes(recipes);
        counts.put("recipes", recipes.size());
    }

    private static void ensureVanillaSerializers(RecipeSerializer<?>... serializers) {
        // naming the constants registers them
    }

    private static void loadLootTables(MinecraftServer server, Path root, Map<String, Integer> counts, List<String> failed) {
        int read = 0;
        for (Map.Entry<ResourceLocation, Path> file : files(root, "data", "loot_table").entrySet()) {
            JsonElement json = readJson(file.getValue(), failed);
            if (json == null) continue;
            try {
                server.reloadableRegistries().registerLootTable(file.getKey(), LootTable.fromJson(json));
                read++;
            } catch (RuntimeException e) {
                fail(failed, "loot table " + file.getKey(), String.valueOf(e.getMessage()));
            }
        }
        counts.put("loot_tables", read);
    }

    private static void loadCitizenRoles(Path root, Map<String, Integer> counts, List<String> failed) {
        try {
            counts.put("citizen_roles", CitizenRoles.loadFrom(root));
        } catch (IOException | RuntimeException e) {
            fail(failed, "citizen roles", String.valueOf(e.getMessage()));
        }
    }

    /** Adds every {@code assets/<ns>/lang/en_us.json} to the language table. */
    private static void loadLang(Path root, Map<String, Integer> counts, List<String> failed) {
        int keys = 0;
        for (Map.Entry<ResourceLocation, Path> file : files(root, "assets", "lang").entrySet()) {
            // Only en_us is read here. On the game's client, lang files come from resource packs
            // rather than the data-pack reload, and the selected language is loaded on top of
            // en_us.
            if (!file.getKey().getPath().equals("en_us")) continue;
            Map<String, String> entries = new LinkedHashMap<>();
            try (InputStream in = Files.newInputStream(file.getValue())) {
                Language.loadFromJson(in, entries::put);
            } catch (IOException | UncheckedIOException | IllegalStateException | com.google.gson.JsonParseException e) {
                fail(failed, "lang " + file.getKey(), String.valueOf(e.getMessage()));
                continue;
            }
            Language.putAll(entries);
            keys += entries.size();
        }
        counts.put("lang_keys", keys);
    }

    // ------------------------------------------------------------------ files

    /**
     * The {@code .json} files under {@code <root>/<kind>/<namespace>/<folder>/}, by id
     * ({@code namespace:relative/path} without the extension), sorted by id.
     */
    private static Map<ResourceLocation, Path> files(Path root, String kind, String folder) {
        Map<ResourceLocation, Path> out = new TreeMap<>();
        Path base = root.resolve(kind);
        if (!Files.isDirectory(base)) return out;
        try (Stream<Path> namespaces = Files.list(base)) {
            for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                Path dir = ns.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> walk = Files.walk(dir)) {
                    for (Path file : walk.filter(Files::isRegularFile).toList()) {
                        String rel = dir.relativize(file).toString().replace('\\', '/');
                        if (!rel.endsWith(".json")) continue;
                        ResourceLocation id = ResourceLocation.tryBuild(ns.getFileName().toString(),
                                rel.substring(0, rel.length() - ".json".length()));
                        if (id == null) LOGGER.error("Invalid file name in data pack: {}", file);
                        else out.put(id, file);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    @Nullable
    private static JsonElement readJson(Path file, List<String> failed) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException | RuntimeException e) {
            fail(failed, file.toString(), String.valueOf(e.getMessage()));
            return null;
        }
    }

    private static void fail(List<String> failed, String what, String why) {
        failed.add(what);
        LOGGER.error("Couldn't load {}: {}", what, why);
    }
}
