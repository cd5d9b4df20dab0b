// Stand-in for Minecraft's TextColor, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.chat;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

import com.mojang.serialization.DataResult;

import net.minecraft.ChatFormatting;

/** An RGB text colour, named when it is one of the legacy colours. */
public final class TextColor {
    private final int value;
    @Nullable
    private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        Integer rgb = format.getColor();
        return rgb == null ? null : new TextColor(rgb, format.getName());
    }

    public int getValue() {
        return value;
    }

    /** "#RRGGBB", or the legacy name. */
    public String serialize() {
        return name != null ? name : formatValue();
    }

    public String formatValue() {
        return String.format(Locale.ROOT, "#%06X", value);
    }

    /** Reads "#RRGGBB" or a legacy colour name. */
    public static DataResult<TextColor> parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                // In this stub the constructor cuts values above 0xFFFFFF to their low 24 bits, so
                // "#1FFFFFF" parses as #FFFFFF. Minecraft's parseColor rejects such a value as out
                // of range.
                return DataResult.success(fromRgb(Integer.parseInt(text.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + text);
            }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        if (f == null || !f.isColor()) return DataResult.error(() -> "Invalid color name: " + text);
        return DataResult.success(fromLegacyFormat(f));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && c.value == value && java.util.Objects.equals(c.name, name);
    }

    @Override
    public int hashCode() {
        return 31 * value + java.util.Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
