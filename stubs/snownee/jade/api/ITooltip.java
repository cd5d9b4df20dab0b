// Stand-in for Jade's ITooltip, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api;

import net.minecraft.network.chat.Component;

/** The lines of a Jade tooltip. */
public interface ITooltip {
    /** Adds a line. */
    void add(Component component);
}
