/*
 * The bench's block entity, bound to the LAB_BENCH block entity type. It reports
 * Processing.LAB_BENCH as its device, which selects the recipes it works with.
 */
package com.obnerel.streettrade.lab;

import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.station.StationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class LabBenchBlockEntity extends StationBlockEntity {

    /**
     * The bench holds 16, four times the oven's 4. MAX_UNITS is a separate limit of 8.
     */
    public static final int CAPACITY = 16;
    public static final int MAX_UNITS = 8;

    public LabBenchBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LAB_BENCH.get(), pos, state);
    }

    @Override
    protected ResourceLocation device() {
        return Processing.LAB_BENCH;
    }
}
