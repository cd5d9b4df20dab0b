// Stand-in for Minecraft's ComponentContents, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.chat;

/** The own content of one component (text or translation), without its siblings. */
public interface ComponentContents {

    /** Appends the plain text of this content, translations resolved, to {@code out}. */
    void appendString(StringBuilder out);
}
