// Stand-in for Minecraft's Component, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.chat;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: own contents (literal or translation), a style and sibling components appended after it. */
public interface Component extends FormattedText {

    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The plain text: own contents, then each sibling; translations resolved through the language table. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder();
        appendString(sb);
        return sb.toString();
    }

    /** The plain text cut to at most {@code maxLength} characters. */
    default String getString(int maxLength) {
        String s = getString();
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    private void appendString(StringBuilder sb) {
        getContents().appendString(sb);
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
    }

    /** A mutable copy with the same contents, style and siblings. */
    default MutableComponent copy() {
        MutableComponent out = new MutableComponent(getContents(), new java.util.ArrayList<>(getSiblings()), getStyle());
        return out;
    }

    /** A mutable copy of the own contents only, with no style and no siblings. */
    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    /** The text laid out for drawing (the stand-in keeps the plain string). */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString());
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static Component nullToEmpty(@Nullable String text) {
        return text != null ? literal(text) : empty();
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
