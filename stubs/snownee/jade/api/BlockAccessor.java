// Stand-in for Jade's BlockAccessor, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A looked-at block. */
public interface BlockAccessor extends Accessor<net.minecraft.world.phys.BlockHitResult> {
    BlockState getBlockState();

    @Nullable
    BlockEntity getBlockEntity();

    BlockPos getPosition();
}
