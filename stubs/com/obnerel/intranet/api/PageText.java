// Stand-in for the intranet mod's PageText, written from the mod's calls; see README.md (stubs/).
package com.obnerel.intranet.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Text on an intranet page, sent to the client as JSON and translated there: either a literal
 * string or a translation key with arguments.
 *
 * <p>JSON: a literal is {@code {"text":"..."}}; a translatable is {@code {"translate":"key"}}, with
 * {@code "args":[...]} after the key when it has arguments. A PageText argument is nested as its
 * own object; any other argument (numbers, strings) is written as a JSON string.
 */
public final class PageText {

    /** The literal string, or null for a translatable. */
    private final String text;
    /** The translation key, or null for a literal. */
    private final String key;
    /** Arguments: PageText or String. */
    private final List<Object> args;

    private PageText(String text, String key, List<Object> args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static PageText literal(String text) {
        return new PageText(Objects.requireNonNull(text, "text"), null, List.of());
    }

    /** A translation key with arguments; a Component argument becomes a PageText, anything else its string. */
    public static PageText translatable(String key, Object... args) {
        List<Object> list = new ArrayList<>(args.length);
        for (Object arg : args) {
            if (arg instanceof PageText p) list.add(p);
            else if (arg instanceof Component c) list.add(of(c));
            else list.add(String.valueOf(arg));
        }
        return new PageText(null, Objects.requireNonNull(key, "key"), List.copyOf(list));
    }

    /**
     * A Minecraft text as page text: a plain translatable keeps its key and arguments, anything
     * else keeps its literal string.
     */
    public static PageText of(Component component) {
        if (component.getContents() instanceof TranslatableContents t && component.getSiblings().isEmpty()) {
            return translatable(t.getKey(), t.getArgs());
        }
        return literal(component.getString());
    }

    public boolean isLiteral() {
        return key == null;
    }

    /** The literal string, or null. */
    public String text() {
        return text;
    }

    /** The translation key, or null. */
    public String key() {
        return key;
    }

    /** The arguments (PageText or String). */
    public List<Object> args() {
        return args;
    }

    public JsonElement toJson() {
        JsonObject o = new JsonObject();
        if (key == null) {
            o.addProperty("text", text);
            return o;
        }
        o.addProperty("translate", key);
        if (!args.isEmpty()) {
            JsonArray a = new JsonArray();
            for (Object arg : args) {
                a.add(arg instanceof PageText p ? p.toJson() : new JsonPrimitive((String) arg));
            }
            o.add("args", a);
        }
        return o;
    }

    /** Back from {@link #toJson}; a bare JSON string is a literal. */
    public static PageText fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return literal(json.getAsString());
        JsonObject o = json.getAsJsonObject();
        if (o.has("text")) return literal(o.get("text").getAsString());
        List<Object> args = new ArrayList<>();
        if (o.has("args")) {
            for (JsonElement e : o.getAsJsonArray("args")) {
                args.add(e.isJsonObject() ? fromJson(e) : e.getAsString());
            }
        }
        return new PageText(null, o.get("translate").getAsString(), List.copyOf(args));
    }

    /** As a Minecraft text (for chat or a screen). */
    public Component toComponent() {
        if (key == null) return Component.literal(text);
        Object[] a = new Object[args.size()];
        for (int i = 0; i < a.length; i++) {
            Object arg = args.get(i);
            a[i] = arg instanceof PageText p ? p.toComponent() : arg;
        }
        return Component.translatable(key, a);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PageText p && Objects.equals(text, p.text) && Objects.equals(key, p.key)
                && args.equals(p.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, args);
    }

    @Override
    public String toString() {
        return key == null ? "'" + text + "'" : key + (args.isEmpty() ? "" : Arrays.toString(args.toArray()));
    }
}
