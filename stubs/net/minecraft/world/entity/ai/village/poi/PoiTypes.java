// Stand-in for Minecraft's PoiTypes, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PoiTypes {
    public static final ResourceKey<PoiType> MEETING = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE,
            ResourceLocation.withDefaultNamespace("meeting"));
    public static final ResourceKey<PoiType> HOME = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE,
            ResourceLocation.withDefaultNamespace("home"));
}
