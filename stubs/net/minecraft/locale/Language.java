// Stand-in for Minecraft's Language, written from the mod's calls; see README.md (stubs/).
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The translation table. It starts empty; the launcher fills it from the lang files
 * ({@link #loadFromJson(InputStream)} or {@link #putAll(Map)}). An unknown key translates to itself.
 */
public class Language {
    private static final Map<String, String> TABLE = new ConcurrentHashMap<>();
    private static final Language INSTANCE = new Language();

    protected Language() {
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The translation, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        String value = TABLE.get(key);
        return value != null ? value : fallback;
    }

    public boolean has(String key) {
        return TABLE.containsKey(key);
    }

    public boolean isDefaultRightToLeft() {
        return false;
    }

    /** Adds or replaces one translation. */
    public static void put(String key, String value) {
        TABLE.put(key, value);
    }

    /** Adds or replaces translations. */
    public static void putAll(Map<String, String> entries) {
        TABLE.putAll(entries);
    }

    /** Forgets every translation. */
    public static void clear() {
        TABLE.clear();
    }

    /** Reads a lang JSON object ("key": "text") and adds every entry to the table. */
    public static void loadFromJson(InputStream in) {
        loadFromJson(in, Language::put);
    }

    /** Reads a lang JSON object ("key": "text") and hands every entry to {@code output}. */
    public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                output.accept(e.getKey(), e.getValue().getAsString());
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
