// Stand-in for Minecraft's StructurePlaceSettings, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

/** How a structure template is placed: its rotation about a pivot, and whether entities come along. */
public class StructurePlaceSettings {

    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.ZERO;
    private boolean ignoreEntities;
    private LiquidSettings liquidSettings = LiquidSettings.APPLY_WATERLOGGING;

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings setRotationPivot(BlockPos pivot) {
        this.rotationPivot = pivot;
        return this;
    }

    public StructurePlaceSettings setIgnoreEntities(boolean ignore) {
        this.ignoreEntities = ignore;
        return this;
    }

    public StructurePlaceSettings setLiquidSettings(LiquidSettings settings) {
        this.liquidSettings = settings;
        return this;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public BlockPos getRotationPivot() {
        return rotationPivot;
    }

    public boolean isIgnoreEntities() {
        return ignoreEntities;
    }

    public LiquidSettings getLiquidSettings() {
        return liquidSettings;
    }
}
