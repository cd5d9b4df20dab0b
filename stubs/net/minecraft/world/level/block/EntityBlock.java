// Stand-in for Minecraft's EntityBlock, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A block with a block entity; the level makes it with newBlockEntity when the block is set. */
public interface EntityBlock {

    @Nullable
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);

    /** The per-tick callback for this block's entity; none by default. */
    @Nullable
    default <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return null;
    }
}
