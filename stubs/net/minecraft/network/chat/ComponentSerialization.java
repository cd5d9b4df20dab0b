// Stand-in for Minecraft's ComponentSerialization, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.chat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Reads and writes components in the JSON text form ({"text": ...} or {"translate": ..., "with": [...]},
 * "extra" siblings, style fields). The codec stores the JSON as a string; the stream codec sends it as UTF-8.
 */
public final class ComponentSerialization {
    /**
     * In this stub the codec stores a component as one JSON string; Minecraft's CODEC encodes the
     * component's fields as a structure.
     */
    public static final Codec<Component> CODEC = Codec.STRING.xmap(ComponentSerialization::fromJsonString,
            ComponentSerialization::toJsonString);
    /**
     * The stream codec here sends that JSON as a 4-byte length followed by UTF-8 bytes (see
     * writeString); Minecraft's STREAM_CODEC sends the component as NBT through its registry-aware
     * codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> writeString(buf, toJsonString(c)),
            buf -> fromJsonString(readString(buf)));

    private ComponentSerialization() {
    }

    public static String toJsonString(Component c) {
        return toJson(c).toString();
    }

    public static Component fromJsonString(String json) {
        return fromJson(JsonParser.parseString(json));
    }

    public static JsonElement toJson(Component c) {
        JsonObject o = new JsonObject();
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : t.getArgs()) with.add(argToJson(arg));
                o.add("with", with);
            }
        } else if (contents instanceof PlainTextContents p) {
            o.addProperty("text", p.text());
        } else {
            // In this stub, contents other than text and translation are written as their plain
            // text, so they read back as literal text; Minecraft writes each kind, such as keybind
            // or score, under its own key.
            StringBuilder sb = new StringBuilder();
            contents.appendString(sb);
            o.addProperty("text", sb.toString());
        }
        Style s = c.getStyle();
        if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
        if (s.bold() != null) o.addProperty("bold", s.bold());
        if (s.italic() != null) o.addProperty("italic", s.italic());
        if (s.underlined() != null) o.addProperty("underlined", s.underlined());
        if (s.strikethrough() != null) o.addProperty("strikethrough", s.strikethrough());
        if (s.obfuscated() != null) o.addProperty("obfuscated", s.obfuscated());
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sibling : c.getSiblings()) extra.add(toJson(sibling));
            o.add("extra", extra);
        }
        return o;
    }

    private static JsonElement argToJson(Object arg) {
        if (arg instanceof Component c) return toJson(c);
        if (arg instanceof Number n) return new JsonPrimitive(n);
        if (arg instanceof Boolean b) return new JsonPrimitive(b);
        return new JsonPrimitive(String.valueOf(arg));
    }

    public static Component fromJson(JsonElement e) {
        if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
        if (e.isJsonArray()) {
            MutableComponent out = Component.empty();
            for (JsonElement part : e.getAsJsonArray()) out.append(fromJson(part));
            return out;
        }
        JsonObject o = e.getAsJsonObject();
        MutableComponent out;
        if (o.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (o.has("with")) {
                for (JsonElement a : o.getAsJsonArray("with")) args.add(argFromJson(a));
            }
            String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
            out = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback,
                    args.toArray()));
        } else {
            out = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        Style style = Style.create(
                o.has("color") ? TextColor.parseColor(o.get("color").getAsString()).result().orElse(null) : null,
                bool(o, "bold"), bool(o, "italic"), bool(o, "underlined"), bool(o, "strikethrough"),
                bool(o, "obfuscated"));
        out.setStyle(style);
        if (o.has("extra")) {
            for (JsonElement sibling : o.getAsJsonArray("extra")) out.append(fromJson(sibling));
        }
        return out;
    }

    private static Boolean bool(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsBoolean() : null;
    }

    private static Object argFromJson(JsonElement a) {
        if (a.isJsonPrimitive()) {
            JsonPrimitive p = a.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) {
                String text = p.getAsString();
                try {
                    long l = Long.parseLong(text);
                    return l == (int) l ? (Object) (int) l : (Object) l;
                } catch (NumberFormatException ex) {
                    return p.getAsDouble();
                }
            }
            return p.getAsString();
        }
        return fromJson(a);
    }

    private static void writeString(ByteBuf buf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    private static String readString(ByteBuf buf) {
        byte[] bytes = new byte[buf.readInt()];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
