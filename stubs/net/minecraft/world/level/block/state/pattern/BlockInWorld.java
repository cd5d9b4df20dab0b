// Stand-in for Minecraft's BlockInWorld, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block.state.pattern;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block looked up in a level at a position. */
public class BlockInWorld {

    private final LevelReader level;
    private final BlockPos pos;

    public BlockInWorld(LevelReader level, BlockPos pos, boolean loadChunks) {
        this.level = level;
        this.pos = pos.immutable();
    }

    public BlockState getState() {
        return level.getBlockState(pos);
    }

    @Nullable
    public BlockEntity getEntity() {
        return level.getBlockEntity(pos);
    }

    public LevelReader getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }
}
