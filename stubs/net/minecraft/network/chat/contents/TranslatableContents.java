// Stand-in for Minecraft's TranslatableContents, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * A translation key with arguments, resolved through {@link Language} when read. The text may use {@code %s},
 * {@code %1$s} and {@code %%}; any other code makes the whole text show as it is.
 */
public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public void appendString(StringBuilder out) {
        // This stub looks up and formats the text again on every call; Minecraft's
        // TranslatableContents caches the parsed parts until the language changes.
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        try {
            out.append(format(format));
        } catch (IllegalArgumentException e) {
            out.append(format);
        }
    }

    private String format(String format) {
        StringBuilder sb = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int next = 0;
        int end = 0;
        while (m.find(end)) {
            sb.append(format, end, m.start());
            end = m.end();
            String type = m.group(2);
            String whole = format.substring(m.start(), m.end());
            if ("%".equals(type) && "%%".equals(whole)) {
                sb.append('%');
            } else if ("s".equals(type)) {
                String index = m.group(1);
                int at = index != null ? Integer.parseInt(index) - 1 : next++;
                sb.append(argument(at));
            } else {
                throw new IllegalArgumentException("Unsupported format: '" + whole + "'");
            }
        }
        sb.append(format, end, format.length());
        return sb.toString();
    }

    private String argument(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("Missing argument " + index);
        Object arg = args[index];
        // A component argument is flattened to its plain string here, losing its style; Minecraft
        // keeps it as a styled part of the result.
        if (arg instanceof Component c) return c.getString();
        return String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * key.hashCode() + Objects.hashCode(fallback)) + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
