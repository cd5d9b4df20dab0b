// Stand-in for Jade's IBlockComponentProvider, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api;

/** A tooltip provider for blocks. */
public interface IBlockComponentProvider extends IComponentProvider<BlockAccessor> {
}
