// Stand-in for Jade's IJadeProvider, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

/** Anything Jade calls into: named by a unique id. */
public interface IJadeProvider {
    ResourceLocation getUid();

    default int getDefaultPriority() {
        return 0;
    }
}
