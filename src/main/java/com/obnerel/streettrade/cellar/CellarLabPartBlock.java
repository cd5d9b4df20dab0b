/*
 * Makes the casing and vat blocks of the cellar lab. They keep no link to their lab: pipes find it
 * through AutoCapabilities, which caches the find per part. Placing or removing a part makes every
 * lab that could hold it check its structure at once, so a lab knows straight away that it broke or
 * stands again, and a removed part drops its cached lab.
 */
package com.obnerel.streettrade.cellar;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.automation.AutoCapabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A casing or vat of the cellar lab.
 */
public class CellarLabPartBlock extends Block {

    public static final MapCodec<CellarLabPartBlock> CODEC = simpleCodec(CellarLabPartBlock::new);

    public CellarLabPartBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** A new part may complete a lab. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!level.isClientSide && !oldState.is(this)) {
            recheckLabs(level, pos);
        }
    }

    /** A removed part forgets its lab and breaks it. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            AutoCapabilities.forgetPart(level, pos);
            recheckLabs(level, pos);
        }
    }

    /**
     * Every lab whose controller could hold this part checks its structure: a part lies on the
     * controller's layer or the one above, at most two blocks to the side.
     */
    private static void recheckLabs(Level level, BlockPos pos) {
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-2, -1, -2), pos.offset(2, 0, 2))) {
            if (level.isLoaded(at) && level.getBlockEntity(at) instanceof CellarLabBlockEntity lab) {
                lab.checkStructure(level);
            }
        }
    }
}
