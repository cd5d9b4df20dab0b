// Stand-in for Minecraft's Font, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * Text measuring and drawing. There are no glyph metrics here, so widths come from a fixed
 * advance: 4 px for a space and 6 px for any other character (the default font's common
 * advance). Drawing is a no-op that returns where the text would end.
 */
public class Font {
    /** Height of one text line, in GUI pixels. */
    public final int lineHeight = 9;

    public Font() {
    }

    /** Width of a plain string. */
    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) width += advance(text.charAt(i));
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest prefix of {@code text} that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i));
            if (width > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    /**
     * Word-wraps text to {@code maxWidth}: breaks at spaces, and inside a word only when the word
     * alone is too wide. Line breaks in the text always break.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) lines.add(Component.literal(line.toString()).getVisualOrderText());
                line.setLength(0);
                String rest = word;
                while (width(rest) > maxWidth) {
                    String head = plainSubstrByWidth(rest, maxWidth);
                    if (head.isEmpty()) head = rest.substring(0, 1);
                    lines.add(Component.literal(head).getVisualOrderText());
                    rest = rest.substring(head.length());
                }
                line.append(rest);
            }
            lines.add(Component.literal(line.toString()).getVisualOrderText());
        }
        return lines;
    }

    /** Draws text into a buffer; draws nothing here and returns the x where the text ends. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    private static int advance(char c) {
        return c == ' ' ? 4 : 6;
    }

    /** How text is drawn in the world: normally, through walls, or offset against z-fighting. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
