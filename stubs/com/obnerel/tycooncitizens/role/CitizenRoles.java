// Stand-in for the citizens mod's role registry, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycooncitizens.role;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The known citizen roles: those of the data pack ({@link #load}, files under
 * {@code data/<ns>/citizen_roles/}) plus any registered in code.
 */
public final class CitizenRoles {

    /** Folder of the role files inside a data pack namespace. */
    public static final String FOLDER = "citizen_roles";

    private static final Map<ResourceLocation, CitizenRole> CODE = new LinkedHashMap<>();
    private static final Map<ResourceLocation, CitizenRole> DATA = new LinkedHashMap<>();

    /** Looks a role without looks of its own picks from. */
    public static final List<String> DEFAULT_LOOKS = List.of(
            "tycooncitizens:citizen/ada", "tycooncitizens:citizen/ben", "tycooncitizens:citizen/cleo",
            "tycooncitizens:citizen/dev", "tycooncitizens:citizen/eli", "tycooncitizens:citizen/fay",
            "tycooncitizens:citizen/gus", "tycooncitizens:citizen/hana");

    private CitizenRoles() {
    }

    /** Registers a role from code (kept across data reloads). */
    public static synchronized void register(CitizenRole role) {
        CODE.put(role.id(), role);
    }

    /**
     * Replaces the data pack's roles: file id (ns:path under {@link #FOLDER}, without ".json") to
     * its parsed JSON.
     */
    public static synchronized void load(Map<ResourceLocation, JsonElement> files) {
        DATA.clear();
        files.forEach((id, json) -> DATA.put(id, CitizenRole.fromJson(id, json)));
    }

    /**
     * Replaces the data pack's roles with the files of a pack folder: every
     * {@code data/<ns>/citizen_roles/<path>.json} under {@code packRoot}. Returns how many were read.
     */
    public static int loadFrom(Path packRoot) throws IOException {
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        Path data = packRoot.resolve("data");
        if (Files.isDirectory(data)) {
            try (var namespaces = Files.list(data)) {
                for (Path ns : (Iterable<Path>) namespaces.sorted()::iterator) {
                    Path folder = ns.resolve(FOLDER);
                    if (!Files.isDirectory(folder)) continue;
                    try (var walk = Files.walk(folder)) {
                        for (Path file : (Iterable<Path>) walk.sorted()::iterator) {
                            String name = folder.relativize(file).toString().replace('\\', '/');
                            if (!Files.isRegularFile(file) || !name.endsWith(".json")) continue;
                            ResourceLocation id = ResourceLocation.tryParse(ns.getFileName() + ":"
                                    + name.substring(0, name.length() - ".json".length()));
                            if (id == null) continue;
                            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                                files.put(id, JsonParser.parseReader(r));
                            }
                        }
                    }
                }
            }
        }
        load(files);
        return files.size();
    }

    public static synchronized boolean knows(ResourceLocation role) {
        return DATA.containsKey(role) || CODE.containsKey(role);
    }

    /** The role, or null when unknown. A data pack role wins over one from code. */
    public static synchronized @Nullable CitizenRole get(ResourceLocation role) {
        CitizenRole r = DATA.get(role);
        return r != null ? r : CODE.get(role);
    }

    public static synchronized Collection<CitizenRole> all() {
        Map<ResourceLocation, CitizenRole> all = new LinkedHashMap<>(CODE);
        all.putAll(DATA);
        return List.copyOf(all.values());
    }
}
