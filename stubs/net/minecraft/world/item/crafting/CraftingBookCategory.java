// Stand-in for Minecraft's CraftingBookCategory, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item.crafting;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum CraftingBookCategory implements StringRepresentable {
    BUILDING("building"), REDSTONE("redstone"), EQUIPMENT("equipment"), MISC("misc");

    public static final com.mojang.serialization.Codec<CraftingBookCategory> CODEC =
            StringRepresentable.fromEnum(CraftingBookCategory::values);
    /**
     * Out-of-range ids wrap round by floorMod here; Minecraft decodes them as BUILDING.
     */
    public static final StreamCodec<ByteBuf, CraftingBookCategory> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(i -> values()[Math.floorMod(i, values().length)], CraftingBookCategory::ordinal);

    private final String name;

    CraftingBookCategory(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
