// Stand-in for Minecraft's FormattedCharSequence, written from the mod's calls; see README.md (stubs/).
package net.minecraft.util;

/** Text laid out for drawing; the stand-in keeps the plain string. */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** The plain characters of the sequence. */
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }

    static FormattedCharSequence composite(java.util.List<FormattedCharSequence> parts) {
        StringBuilder sb = new StringBuilder();
        for (FormattedCharSequence p : parts) sb.append(p.text());
        String s = sb.toString();
        return () -> s;
    }
}
