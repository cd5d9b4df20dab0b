/*
 * Supplies the dehydrator's block entity. It binds the registered DEHYDRATOR block entity type and
 * names Processing.DEHYDRATOR as the device whose recipes StationBlockEntity runs.
 */
package com.obnerel.streettrade.shrooms;

import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.station.StationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of the dehydrator; processes recipes for the dehydrator device. */
public class DehydratorBlockEntity extends StationBlockEntity {

    public static final int CAPACITY = 32;

    public DehydratorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DEHYDRATOR.get(), pos, state);
    }

    @Override
    protected ResourceLocation device() {
        // This device id decides which processing recipes apply to this station.
        return Processing.DEHYDRATOR;
    }
}
