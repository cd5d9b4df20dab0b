/*
 * A station block whose batches, started anywhere without a fume hood close by, add heat to the
 * nearest village meeting point. The LIT property marks it busy. The batch length comes from the
 * configured oven hours, and it refuses to start under open sky. onStarted checks vented() first,
 * then searches POIs within FUMES_RANGE, and tells the starting player which outcome happened.
 * While it is lit, animateTick draws smoke on the client.
 */
package com.obnerel.streettrade.lab;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.police.VillageHeat;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.station.StationBlock;
import com.obnerel.streettrade.station.StationBlockEntity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The oven: starting a batch without a fume hood nearby releases fumes that raise the heat
 * of the closest village.
 */
public class LabOvenBlock extends StationBlock {

    public static final MapCodec<LabOvenBlock> CODEC = simpleCodec(LabOvenBlock::new);
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    /** How far the fumes carry when searching for a village meeting point. */
    public static final int FUMES_RANGE = 96;

    /**
     * Horizontal half-width of the hood search box in vented().
     */
    private static final int HOOD_REACH = 3;
    /**
     * Block.box works in sixteenths, so this is 1 to 15 on x and z and 0 to 14 high. That leaves a
     * one-pixel gap on each side and two at the top.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 14, 15);

    public LabOvenBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BooleanProperty busyProperty() {
        return LIT;
    }

    @Override
    protected long batchTicks() {
        return hours(Config.LAB_OVEN_HOURS.get());
    }

    @Override
    protected String messageName() {
        return "lab_oven";
    }

    @Override
    protected VoxelShape shape() {
        return SHAPE;
    }

    @Override
    @Nullable
    protected Component cannotStart(ServerLevel level, BlockPos pos) {
        // Same roof rule as the bench: null lets the batch start.
        return underOpenSky(level, pos) ? Component.translatable("message.streettrade.station.needs_roof") : null;
    }

    @Override
    protected SoundEvent startSound() {
        return SoundEvents.FIRECHARGE_USE;
    }

    /**
     * A fume hood within reach carries the fumes away instead of into the village.
     */
    public static boolean vented(Level level, BlockPos pos) {
        // Checks a box 7 wide on x and z (pos ±3) and 4 tall (one below to two above), 196
        // positions in all. It returns true at the first fume hood found.
        for (BlockPos around : BlockPos.betweenClosed(pos.offset(-HOOD_REACH, -1, -HOOD_REACH),
                pos.offset(HOOD_REACH, 2, HOOD_REACH))) {
            if (level.getBlockState(around).is(ModBlocks.FUME_HOOD.get())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStarted(ServerLevel level, BlockPos pos, @Nullable Player player,
            StationBlockEntity.Batch batch) {
        // A vented start adds no heat and sends no message.
        if (vented(level, pos)) {
            return;
        }
        // Finds the nearest meeting-point POI within FUMES_RANGE of the oven, whether or not it is
        // occupied.
        Optional<BlockPos> village = level.getPoiManager()
                .findClosest(holder -> holder.is(PoiTypes.MEETING), pos, FUMES_RANGE, PoiManager.Occupancy.ANY);
        if (village.isPresent()) {
            // Heat is recorded at the meeting point's position, not the oven's. The amount is read
            // from config at the moment the batch starts.
            VillageHeat.get(level).add(level, village.get(), Config.LAB_FUMES_HEAT.get());
            if (player != null) {
                // This message goes to chat so it stays visible. The no-village case below uses
                // the action bar instead.
                player.displayClientMessage(Component.translatable("message.streettrade.lab_oven.fumes_village"), false);
            }
        } else if (player != null) {
            // No village is in range, so nothing is heated. The second argument true sends the
            // notice to the action bar.
            player.displayClientMessage(Component.translatable("message.streettrade.lab_oven.fumes"), true);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // On average one tick in four while lit produces a puff.
        if (state.getValue(LIT) && random.nextInt(4) == 0) {
            // The smoke spawns over the middle of the top, at x and z offsets from 0.3 to 0.7, a
            // height of 0.95, and drifts up at 0.03.
            level.addParticle(ParticleTypes.SMOKE, pos.getX() + 0.3 + random.nextDouble() * 0.4,
                    pos.getY() + 0.95, pos.getZ() + 0.3 + random.nextDouble() * 0.4, 0, 0.03, 0);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LabOvenBlockEntity(pos, state);
    }
}
