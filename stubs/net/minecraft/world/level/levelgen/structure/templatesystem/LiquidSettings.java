// Stand-in for Minecraft's LiquidSettings, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Whether placed structure blocks take on water already at their position. */
public enum LiquidSettings implements net.minecraft.util.StringRepresentable {
    IGNORE_WATERLOGGING("ignore_waterlogging"),
    APPLY_WATERLOGGING("apply_waterlogging");

    private final String name;

    LiquidSettings(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }
}
