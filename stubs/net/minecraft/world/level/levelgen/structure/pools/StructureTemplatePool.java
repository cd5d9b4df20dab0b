// Stand-in for Minecraft's StructureTemplatePool, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** A pool of structure pieces, named by id (its pieces are not read here). */
public class StructureTemplatePool {

    /** A pool reference by id. */
    public static final Codec<Holder<StructureTemplatePool>> CODEC = ResourceLocation.CODEC.xmap(
            id -> Holder.direct(new StructureTemplatePool(id)), holder -> holder.value().id());

    private final ResourceLocation id;

    public StructureTemplatePool(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }
}
