// Stand-in for Jade's IWailaCommonRegistration, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Where plugins add server-side data providers. */
public interface IWailaCommonRegistration {
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> dataProvider,
                                   Class<? extends BlockEntity> blockEntityClass);
}
