/*
 * Makes the fume hood, a plain block with no entity of its own. Its only work is being found:
 * LabOvenBlock.vented looks for it around an oven, and an oven with a hood nearby sends its fumes
 * away instead of into the nearest village.
 */
package com.obnerel.streettrade.lab;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;

/**
 * The fume hood that vents a lab oven standing near it.
 */
public class FumeHoodBlock extends Block {

    public static final MapCodec<FumeHoodBlock> CODEC = simpleCodec(FumeHoodBlock::new);

    public FumeHoodBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
