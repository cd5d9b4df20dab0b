/*
 * Contract between multiblock parts and the block entity that validates them: parts ask whether a
 * controller is formed and holds them, and call checkStructure when they break.
 */
package com.obnerel.streettrade.multiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A machine that owns a multiblock structure — implemented by its block entity. */
public interface StructureController {
    /** Re-verify the shape around this controller, forming or dropping it. */
    void checkStructure();

    /** True while the given position is part of this controller's structure. */
    boolean holds(BlockPos pos);

    boolean formed();

    BlockPos getBlockPos();

    BlockState getBlockState();
}
