/*
 * Defines a processing station block by filling in the hooks StationBlock leaves open. Those hooks
 * are its codec, the RUNNING property used as its busy flag, and a batch length from the
 * configured dry hours. The rest are a message name, a smaller hitbox, and load and start sounds.
 * Placing it creates a DehydratorBlockEntity, which picks the recipes it processes.
 */
package com.obnerel.streettrade.shrooms;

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

/** The dehydrator: a station that runs batches for a configured number of hours. */
public class DehydratorBlock extends StationBlock {

    /**
     * simpleCodec builds the codec from the properties constructor; codec() hands it to the game
     * for serialization.
     */
    public static final MapCodec<DehydratorBlock> CODEC = simpleCodec(DehydratorBlock::new);

    public static final BooleanProperty RUNNING = BooleanProperty.create("running");

    /**
     * Box units are sixteenths of a block: inset 2 on each side and 12 high.
     */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 12, 14);

    public DehydratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BooleanProperty busyProperty() {
        return RUNNING;
    }

    @Override
    protected long batchTicks() {
        // The configured hour count goes through the inherited hours helper, so changing the
        // config changes batch length without code changes.
        return hours(Config.SHROOM_DRY_HOURS.get());
    }

    @Override
    protected String messageName() {
        return "dehydrator";
    }

    @Override
    protected VoxelShape shape() {
        return SHAPE;
    }

    @Override
    protected SoundEvent loadSound() {
        return SoundEvents.MOSS_PLACE;
    }

    @Override
    protected SoundEvent startSound() {
        return SoundEvents.STONE_BUTTON_CLICK_ON;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DehydratorBlockEntity(pos, state);
    }
}
