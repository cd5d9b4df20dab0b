// Stand-in for Minecraft's PoolAliasLookup, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.levelgen.structure.pools.alias;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/** Maps a template pool to the pool actually used. */
@FunctionalInterface
public interface PoolAliasLookup {

    PoolAliasLookup EMPTY = key -> key;

    ResourceKey<StructureTemplatePool> lookup(ResourceKey<StructureTemplatePool> key);
}
