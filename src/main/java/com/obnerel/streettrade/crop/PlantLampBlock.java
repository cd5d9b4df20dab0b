/*
 * Makes the plant lamp, a grow light hung over weed crops. LIT, off by default, sets its light
 * level and is switched once a second by PlantLampBlockEntity, which the server ticker runs. A lit
 * lamp close enough above a plant stands in for open sky, which WeedCropBlock asks through lights.
 */
package com.obnerel.streettrade.crop;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * The plant lamp: lights the crops below it when it burns.
 */
public class PlantLampBlock extends Block implements EntityBlock {

    public static final MapCodec<PlantLampBlock> CODEC = simpleCodec(PlantLampBlock::new);
    /** Whether the lamp burns; set by PlantLampBlockEntity. */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public PlantLampBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PlantLampBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        if (level.isClientSide || type != ModBlockEntities.PLANT_LAMP.get()) {
            return null;
        }
        return (lvl, pos, st, be) -> PlantLampBlockEntity.serverTick(lvl, pos, st, (PlantLampBlockEntity) be);
    }

    /**
     * Whether a lit lamp hangs over the plant: up to the configured reach to each side and from one
     * to the configured height above it, the box PlantLampBlockEntity looks down through.
     */
    public static boolean lights(LevelReader level, BlockPos plant) {
        int reach = Config.LAMP_REACH.get();
        int height = Config.LAMP_HEIGHT.get();
        for (BlockPos near : BlockPos.betweenClosed(plant.offset(-reach, 1, -reach),
                plant.offset(reach, height, reach))) {
            BlockState there = level.getBlockState(near);
            if (there.getBlock() instanceof PlantLampBlock && there.getValue(LIT)) {
                return true;
            }
        }
        return false;
    }
}
