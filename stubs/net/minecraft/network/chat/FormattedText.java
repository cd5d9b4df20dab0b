// Stand-in for Minecraft's FormattedText, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.chat;

/** Text that can be read as a plain string. */
public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
