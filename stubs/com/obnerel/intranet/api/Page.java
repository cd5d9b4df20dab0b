// Stand-in for the intranet mod's Page, written from the mod's calls; see README.md (stubs/).
package com.obnerel.intranet.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A server-built intranet page: a title and a list of blocks, as JSON for the client.
 *
 * <p>JSON: {@code {"title":<text>,"blocks":[...]}}; every block is an object with a {@code "type"}
 * ("heading", "text", "notice", "chips", "divider", "columns", "item", "image", "facts",
 * "breadcrumb", "cards", or whatever a raw block says). Texts are {@link PageText#toJson()}.
 */
public final class Page {

    private final PageText title;
    private final JsonObject json;

    private Page(PageText title, JsonObject json) {
        this.title = title;
        this.json = json;
    }

    public static Builder builder(PageText title) {
        return new Builder(title);
    }

    public PageText title() {
        return title;
    }

    /** The page as JSON (a copy; the page itself does not change). */
    public JsonObject json() {
        return json.deepCopy();
    }

    /** Builds a page, or one column of it, block by block. */
    public static final class Builder {

        private final PageText title;
        private final JsonArray blocks = new JsonArray();

        private Builder(PageText title) {
            this.title = title;
        }

        private JsonObject block(String type) {
            JsonObject b = new JsonObject();
            b.addProperty("type", type);
            blocks.add(b);
            return b;
        }

        /** A heading of level 1 (page), 2 (section) or more. */
        public Builder heading(PageText text, int level) {
            JsonObject b = block("heading");
            b.add("text", text.toJson());
            b.addProperty("level", level);
            return this;
        }

        /** A paragraph; style e.g. "muted", "bold", "small", "warning". */
        public Builder text(PageText text, String style) {
            JsonObject b = block("text");
            b.add("text", text.toJson());
            b.addProperty("style", style);
            return this;
        }

        /** A boxed notice; style e.g. "info", "warning", "success". */
        public Builder notice(PageText text, String style) {
            JsonObject b = block("notice");
            b.add("text", text.toJson());
            b.addProperty("style", style);
            return this;
        }

        /** A row of link chips, with an optional label in front. Only the active chip has "active". */
        public Builder chips(@Nullable PageText label, List<Chip> chips) {
            JsonObject b = block("chips");
            if (label != null) b.add("label", label.toJson());
            JsonArray items = new JsonArray();
            for (Chip c : chips) {
                JsonObject o = new JsonObject();
                o.add("text", c.text().toJson());
                o.addProperty("url", c.url());
                if (c.active()) o.addProperty("active", true);
                items.add(o);
            }
            b.add("items", items);
            return this;
        }

        public Builder divider() {
            block("divider");
            return this;
        }

        /** A block given as JSON, passed through as it is. */
        public Builder raw(JsonObject block) {
            blocks.add(block.deepCopy());
            return this;
        }

        /** Two columns side by side, each filled by its own builder. */
        public Builder columns(Consumer<Builder> left, Consumer<Builder> right) {
            Builder l = new Builder(title);
            Builder r = new Builder(title);
            left.accept(l);
            right.accept(r);
            JsonObject b = block("columns");
            JsonArray cols = new JsonArray();
            JsonObject lc = new JsonObject();
            lc.add("blocks", l.blocks.deepCopy());
            JsonObject rc = new JsonObject();
            rc.add("blocks", r.blocks.deepCopy());
            cols.add(lc);
            cols.add(rc);
            b.add("columns", cols);
            return this;
        }

        /** An item icon of {@code size} pixels; {@code framed} draws a slot frame around it. */
        public Builder item(ItemStack stack, int size, String align, boolean framed) {
            JsonObject b = block("item");
            b.add("item", item(stack));
            b.addProperty("size", size);
            b.addProperty("align", align);
            b.addProperty("framed", framed);
            return this;
        }

        /** A picture of {@code size} pixels, with an item drawn instead when the texture is missing. */
        public Builder image(Picture picture, int size, String align, boolean framed, ItemStack fallback) {
            JsonObject b = block("image");
            b.add("picture", picture.toJson());
            b.addProperty("size", size);
            b.addProperty("align", align);
            b.addProperty("framed", framed);
            b.add("fallback", item(fallback));
            return this;
        }

        /** Label/value rows; a value may carry its own colour. */
        public Builder facts(List<Fact> facts) {
            JsonObject b = block("facts");
            JsonArray items = new JsonArray();
            for (Fact f : facts) {
                JsonObject o = new JsonObject();
                o.add("label", f.label().toJson());
                o.add("value", f.value().toJson());
                if (f.colour() != null) o.addProperty("colour", f.colour());
                items.add(o);
            }
            b.add("items", items);
            return this;
        }

        /** The way back: links from the top down to this page. */
        public Builder breadcrumb(List<Crumb> crumbs) {
            JsonObject b = block("breadcrumb");
            JsonArray items = new JsonArray();
            for (Crumb c : crumbs) {
                JsonObject o = new JsonObject();
                o.add("text", c.text().toJson());
                o.addProperty("url", c.url());
                items.add(o);
            }
            b.add("items", items);
            return this;
        }

        /** A grid of link cards, {@code columns} wide, each {@code height} pixels high. */
        public Builder cards(List<Card> cards, int columns, int height) {
            JsonObject b = block("cards");
            b.addProperty("columns", columns);
            b.addProperty("height", height);
            JsonArray items = new JsonArray();
            for (Card c : cards) {
                JsonObject o = new JsonObject();
                o.add("icon", item(c.icon()));
                o.add("title", c.title().toJson());
                o.add("text", c.text().toJson());
                o.add("value", c.value().toJson());
                o.add("badge", c.badge().toJson());
                if (c.colour() != null) o.addProperty("colour", c.colour());
                o.addProperty("url", c.url());
                if (c.picture() != null) o.add("picture", c.picture().toJson());
                items.add(o);
            }
            b.add("items", items);
            return this;
        }

        public Page build() {
            JsonObject json = new JsonObject();
            json.add("title", title.toJson());
            json.add("blocks", blocks.deepCopy());
            return new Page(title, json);
        }

        private static JsonObject item(ItemStack stack) {
            JsonObject o = new JsonObject();
            if (stack == null || stack.isEmpty()) {
                o.addProperty("id", "minecraft:air");
                o.addProperty("count", 0);
                return o;
            }
            o.addProperty("id", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
            o.addProperty("count", stack.getCount());
            return o;
        }
    }

    /** A link chip (a tab); {@code active} marks the one selected. */
    public record Chip(PageText text, String url, boolean active) {
    }

    /** A label/value row; {@code colour} is "#rrggbb" or null. */
    public record Fact(PageText label, PageText value, @Nullable String colour) {
    }

    /** One step of a breadcrumb. */
    public record Crumb(PageText text, String url) {
    }

    /** A link card: icon or picture, title, text, value, badge, accent colour ("#rrggbb") and target. */
    public record Card(ItemStack icon, PageText title, PageText text, PageText value, PageText badge,
                       @Nullable String colour, String url, @Nullable Picture picture) {
    }

    /** A texture region drawn on a page. */
    public record Picture(ResourceLocation texture, int width, int height) {

        public Picture {
            Objects.requireNonNull(texture, "texture");
        }

        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("texture", texture.toString());
            o.addProperty("width", width);
            o.addProperty("height", height);
            return o;
        }
    }
}
