/*
 * Turns the shared station block into a soaking barrel. It gives the base a soaking flag as its
 * busy state, a soak length read from the config, a message name, a narrow shape, two sounds and
 * the block entity it creates, and it turns facing off.
 */
package com.obnerel.streettrade.coca;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.station.StationBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The barrel that soaks coca leaf in solvent. The station logic and the batch timing
 * live in {@link StationBlock}.
 */
public class ExtractionBarrelBlock extends StationBlock {

    public static final MapCodec<ExtractionBarrelBlock> CODEC = simpleCodec(ExtractionBarrelBlock::new);
    /**
     * The block-state flag returned as the busy property, so the shared station code shows a
     * soaking barrel.
     */
    public static final BooleanProperty SOAKING = BooleanProperty.create("soaking");

    /**
     * In sixteenths of a block: 12 wide and deep, inset 2 on each side, and 15 high.
     */
    private static final VoxelShape SHAPE = box(2, 0, 2, 14, 15, 14);

    public ExtractionBarrelBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override public BooleanProperty busyProperty() { return SOAKING; }
    /**
     * With facing off, the barrel has no orientation to place or rotate.
     */
    @Override protected boolean hasFacing() { return false; }
    /**
     * Read from the config on each call, so a changed soak hour value applies to the next batch.
     */
    @Override protected long batchTicks() { return hours(Config.COCA_SOAK_HOURS.get()); }
    @Override protected String messageName() { return "extraction_barrel"; }
    @Override protected VoxelShape shape() { return SHAPE; }
    @Override protected SoundEvent loadSound() { return SoundEvents.BUCKET_EMPTY; }
    @Override protected SoundEvent startSound() { return SoundEvents.BARREL_CLOSE; }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every placed barrel gets its own entity, which runs the soak.
        return new ExtractionBarrelBlockEntity(pos, state);
    }
}
