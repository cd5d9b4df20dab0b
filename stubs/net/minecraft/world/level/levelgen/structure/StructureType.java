// Stand-in for Minecraft's StructureType, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

/** A registered kind of structure: its codec. */
@FunctionalInterface
public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
