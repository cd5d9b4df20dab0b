// Stand-in for Minecraft's StructureTemplate, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** A saved block layout: a size and blocks at positions relative to its corner. */
public class StructureTemplate {

    /** One block of a template. */
    public record StructureBlockInfo(BlockPos pos, BlockState state) {
    }

    private Vec3i size = Vec3i.ZERO;
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    public Vec3i getSize() {
        return size;
    }

    public void setSize(Vec3i size) {
        this.size = size;
    }

    public List<StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public void addBlock(BlockPos pos, BlockState state) {
        blocks.add(new StructureBlockInfo(pos.immutable(), state));
    }

    /** Where a template-relative position lands after the settings' rotation about the pivot. */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getRotation(), settings.getRotationPivot());
    }

    /** Rotates a position about a pivot (in the horizontal plane). */
    public static BlockPos transform(BlockPos pos, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> pos;
        };
    }

    /** The world box the template covers when placed at pos with the settings. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        BlockPos far = new BlockPos(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1), Math.max(0, size.getZ() - 1));
        BlockPos a = calculateRelativePosition(settings, BlockPos.ZERO).offset(pos);
        BlockPos b = calculateRelativePosition(settings, far).offset(pos);
        return BoundingBox.fromCorners(a, b);
    }

    /** Sets the template's blocks into the level, rotated by the settings. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo info : blocks) {
            BlockPos at = calculateRelativePosition(settings, info.pos()).offset(pos);
            level.setBlock(at, info.state().rotate(settings.getRotation()), flags);
        }
        return true;
    }
}
