// Stand-in for Jade's IPluginConfig, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api.config;

import net.minecraft.resources.ResourceLocation;

/** Jade's per-provider switches. */
public interface IPluginConfig {
    /** Whether the option (usually a provider's id) is on. */
    boolean get(ResourceLocation key);
}
