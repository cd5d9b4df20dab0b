/*
 * The oven's block entity, bound to the LAB_OVEN block entity type, with Processing.LAB_OVEN as
 * its device.
 */
package com.obnerel.streettrade.lab;

import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.station.StationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class LabOvenBlockEntity extends StationBlockEntity {

    /**
     * A quarter of the bench's capacity of 16.
     */
    public static final int CAPACITY = 4;

    public LabOvenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LAB_OVEN.get(), pos, state);
    }

    @Override
    protected ResourceLocation device() {
        return Processing.LAB_OVEN;
    }
}
