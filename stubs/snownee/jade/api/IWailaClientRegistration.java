// Stand-in for Jade's IWailaClientRegistration, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

/** Where plugins add client-side tooltip providers. */
public interface IWailaClientRegistration {
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);
}
