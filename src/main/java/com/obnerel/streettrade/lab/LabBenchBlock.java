/*
 * A station block that marks a running batch with the WORKING property and takes its batch length
 * from the configured bench hours. It refuses to start under open sky and uses a full-cube shape.
 * It plays a bottle-fill sound as its load sound and the brewing sound on start, and each placed
 * block gets a LabBenchBlockEntity.
 */
package com.obnerel.streettrade.lab;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.station.StationBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** The bench: a station that only works with a roof over it. */
public class LabBenchBlock extends StationBlock {

    public static final MapCodec<LabBenchBlock> CODEC = simpleCodec(LabBenchBlock::new);
    /**
     * This is handed out through busyProperty(), so it is the flag the station logic reads and
     * sets to mark the bench as busy.
     */
    public static final BooleanProperty WORKING = BooleanProperty.create("working");

    public LabBenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BooleanProperty busyProperty() {
        return WORKING;
    }

    @Override
    protected long batchTicks() {
        // The config value is read on every call rather than cached, and hours() turns it into
        // ticks. A changed setting therefore applies to the next batch that reads it.
        return hours(Config.LAB_BENCH_HOURS.get());
    }

    @Override
    protected String messageName() {
        return "lab_bench";
    }

    @Override
    protected VoxelShape shape() {
        return Shapes.block();
    }

    @Override
    @Nullable
    protected Component cannotStart(ServerLevel level, BlockPos pos) {
        // Null means the batch may start. A non-null component is the refusal shown instead. Here
        // the only refusal is when underOpenSky is true for the bench's position.
        return underOpenSky(level, pos) ? Component.translatable("message.streettrade.station.needs_roof") : null;
    }

    @Override
    protected SoundEvent loadSound() {
        return SoundEvents.BOTTLE_FILL;
    }

    @Override
    protected SoundEvent startSound() {
        return SoundEvents.BREWING_STAND_BREW;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LabBenchBlockEntity(pos, state);
    }
}
