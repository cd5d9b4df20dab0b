// Stand-in for Jade's IComponentProvider, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api;

import snownee.jade.api.config.IPluginConfig;

/** Adds lines to the tooltip of what is looked at. */
public interface IComponentProvider<T extends Accessor<?>> extends IToggleableProvider {
    void appendTooltip(ITooltip tooltip, T accessor, IPluginConfig config);
}
