/*
 * Block side of the stations: it places the block, routes clicks into the shared
 * StationBlockEntity, and starts batches by hand, on a redstone change, or by delayed auto-start.
 * begin stamps a batch with the game time and schedules a block tick. tick keeps rescheduling
 * itself until the station reports done, then refreshes comparators and tries any pending
 * auto-start. A pending auto-start lives in the station's pipeAt mark, with a negative value
 * meaning none. Subclasses supply the busy property, shape, batch length, name, an optional start
 * blocker and extra start work.
 */
package com.obnerel.streettrade.station;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.quality.Grade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The common shell of the stations. The shared {@link StationBlockEntity} holds
 * what was loaded and when the batch finishes; this class places it, loads it,
 * starts batches and wakes the block when the timer runs out.
 */
public abstract class StationBlock extends Block implements EntityBlock, MachineHost {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Delay between retries while cannotStart blocks a pending auto-start; the pending mark is
     * kept during the wait.
     */
    private static final int AUTO_RETRY_TICKS = 200;

    /** The busy flag of the block state, set while a batch is running. */
    public abstract BooleanProperty busyProperty();

    /** The base wait a batch takes, in ticks. */
    protected abstract long batchTicks();

    /** The station's name inside its player-facing messages. */
    protected abstract String messageName();

    /**
     * Returned by getShape for every state, so the facing never rotates the outline.
     */
    protected abstract VoxelShape shape();

    /** Whether the block has a horizontal facing. */
    protected boolean hasFacing() {
        // Read by the constructor and by createBlockStateDefinition, so an override must give the
        // same answer every time or the default state would name a property that was never
        // registered.
        return true;
    }

    /** Why this station cannot start a batch here, right now, or null if it can. */
    @Nullable
    protected Component cannotStart(ServerLevel level, BlockPos pos) {
        return null;
    }

    /** What a started batch does beyond the timer. */
    protected void onStarted(ServerLevel level, BlockPos pos, @Nullable Player player,
                             StationBlockEntity.Batch batch) {
    }

    /** How long this station's batch takes, in ticks. */
    public long ticksFor(StationBlockEntity station) {
        // The station turns the subclass's base length into the actual length, so callers should
        // use this rather than batchTicks directly.
        return station.batchTicks(batchTicks());
    }

    /** Why this station cannot start a batch here, right now, or null if it can. */
    @Nullable
    public Component blocked(ServerLevel level, BlockPos pos) {
        // Public entry to the protected cannotStart hook, for code outside the subclass hierarchy
        // such as the view built in machineView.
        return cannotStart(level, pos);
    }

    /** The station's name inside its player-facing messages. */
    public String deviceName() {
        return messageName();
    }

    /**
     * Start a batch from what is loaded: timestamp it with the game time, use this
     * station's {@link #ticksFor}, and wake the block for when it finishes.
     * Null if the station entity would not start a batch.
     */
    @Nullable
    public StationBlockEntity.Batch begin(ServerLevel level, BlockPos pos, StationBlockEntity station,
                                          @Nullable Player player) {
        // The length is computed once, so the batch, the wake-up and the player's message all use
        // the same value.
        long ticks = ticksFor(station);
        StationBlockEntity.Batch batch = station.start(level.getGameTime(), ticks);
        // When the station refuses, nothing else happens: no wake, sound, message or onStarted.
        if (batch == null) {
            return null;
        }
        wake(level, pos, ticks);
        if (player != null) {
            // The message names the first output stack and its count, with the length given in
            // minutes rounded up by minutes().
            ItemStack made = batch.gives().get(0);
            player.displayClientMessage(Component.translatable("message.streettrade.station.started",
                    made.getHoverName(), made.getCount(), minutes(ticks)), true);
        }
        // A null player plays the sound to everyone nearby, including whoever started the batch.
        level.playSound(null, pos, startSound(), SoundSource.BLOCKS, 0.7f, 1.0f);
        onStarted(level, pos, player, batch);
        return batch;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A tick can arrive before the batch ends, for example one scheduled by autoStartLater
        // while busy, so it only reschedules for the remaining time.
        if (level.getBlockEntity(pos) instanceof StationBlockEntity station
                && station.isBusy() && !station.isDone(level.getGameTime())) {
            wake(level, pos, station.ticksLeft(level.getGameTime()));
            return;
        }
        // Reached once the batch is done or the station is idle; comparators are told to re-read,
        // and then any pending auto-start is handled.
        level.updateNeighbourForOutputSignal(pos, this);
        if (level.getBlockEntity(pos) instanceof StationBlockEntity station) {
            autoStart(level, pos, station);
        }
    }

    /**
     * Schedule an automatic start after the configured delay, if auto-start is
     * enabled.
     */
    public void autoStartLater(ServerLevel level, BlockPos pos, StationBlockEntity station) {
        // Stamps the pending mark with the current time, so repeated calls push the start back and
        // the delay counts from the last call; a delay below 1 becomes 1.
        if (!Config.STATION_AUTO_START.get()) {
            return;
        }
        station.pipeLoaded(level.getGameTime());
        level.scheduleTick(pos, this, Math.max(1, Config.STATION_AUTO_START_DELAY.get()));
    }

    private void autoStart(ServerLevel level, BlockPos pos, StationBlockEntity station) {
        // A negative mark means nothing is pending; a busy station keeps its mark until the tick
        // after its batch ends.
        if (!Config.STATION_AUTO_START.get() || station.pipeAt() < 0 || station.isBusy()) {
            return;
        }
        long gameTime = level.getGameTime();
        // Example: mark 1000, delay 40, now 1020 gives due 1040, so it waits 20 more ticks, which
        // happens when an earlier tick fires or the mark was renewed.
        long due = station.pipeAt() + Math.max(1, Config.STATION_AUTO_START_DELAY.get());
        long delay = due - gameTime;
        if (delay > 0) {
            level.scheduleTick(pos, this, (int) Math.min(Integer.MAX_VALUE, delay));
            return;
        }
        // With no preview nothing loaded would make a batch, so the pending start is dropped
        // instead of retried.
        if (station.preview() == null) {
            station.pipeLoaded(-1);
            return;
        }
        if (cannotStart(level, pos) != null) {
            // Keep the pending start and try again later.
            level.scheduleTick(pos, this, AUTO_RETRY_TICKS);
            return;
        }
        // The mark is cleared before begin, so it stays cleared even if the station then refuses
        // the batch.
        station.pipeLoaded(-1);
        begin(level, pos, station, null);
    }

    /** Schedule this block to come back in {@code ticks}, which is clamped so the wake still fires. */
    public void wake(ServerLevel level, BlockPos pos, long ticks) {
        // Example: 0 or a negative count becomes 1, and counts past the int range are capped, so a
        // tick is always scheduled.
        level.scheduleTick(pos, this, (int) Math.min(Integer.MAX_VALUE, Math.max(1, ticks)));
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Comparators read the station's own signal for the current time; a missing entity gives
        // 0.
        return level.getBlockEntity(pos) instanceof StationBlockEntity station
                ? station.signal(level.getGameTime()) : 0;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                   Block block, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, block, fromPos, moving);
        // Starts run only on the server and only with the station entity present.
        if (!(level instanceof ServerLevel server)
                || !(level.getBlockEntity(pos) instanceof StationBlockEntity station)) {
            return;
        }
        // A rising redstone edge starts whatever is loaded, if the station can start.
        boolean signaled = level.hasNeighborSignal(pos);
        // signalChanged comes first in the condition, so the station sees every signal update even
        // when the start is later refused.
        if (station.signalChanged(signaled)
                && !station.isBusy() && station.preview() != null
                && cannotStart(server, pos) == null) {
            begin(server, pos, station, null);
        }
    }

    @Override
    @Nullable
    public MachineView machineView(ServerLevel level, BlockPos pos) {
        // Null when the block entity is missing.
        return level.getBlockEntity(pos) instanceof StationBlockEntity station
                ? new StationView(this, station, level, pos) : null;
    }

    protected SoundEvent loadSound() {
        return SoundEvents.ITEM_PICKUP;
    }

    /** The sound a station makes when a batch starts. */
    protected SoundEvent startSound() {
        return SoundEvents.LEVER_CLICK;
    }

    /** Register this station's block-state properties. */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The busy flag is always registered; FACING only when hasFacing, matching the defaults
        // set in the constructor.
        builder.add(busyProperty());
        if (hasFacing()) {
            builder.add(FACING);
        }
    }

    protected StationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks start idle and face north until placement sets the real facing.
        BlockState state = stateDefinition.any().setValue(busyProperty(), false);
        if (hasFacing()) {
            state = state.setValue(FACING, Direction.NORTH);
        }
        registerDefaultState(state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level,
                                  BlockPos pos, CollisionContext context) {
        return shape();
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        // The front faces the placing player, opposite the direction they look.
        return hasFacing() ? state.setValue(FACING, context.getHorizontalDirection().getOpposite()) : state;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean moving) {
        // Contents drop only when the block becomes a different block, not when only its state
        // changes, such as the busy flag flipping.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof StationBlockEntity station) {
            for (ItemStack stack : station.contents(level.getGameTime())) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5,
                        pos.getZ() + 0.5, stack);
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(level.getBlockEntity(pos) instanceof StationBlockEntity station)) {
            return InteractionResult.FAIL;
        }
        // Sneaking with an empty hand on an idle, loaded station hands everything back; in every
        // other case the machine menu opens.
        if (player.isShiftKeyDown() && !station.isBusy() && station.hasLoaded()) {
            station.takeLoaded().forEach(stack -> give(player, stack));
            player.displayClientMessage(
                    Component.translatable("message.streettrade.station.taken_back"), true);
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            MachineMenu.open(serverPlayer, pos);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack holding, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Items the station cannot take, or a missing entity, give capacity 0 and fall through to
        // the block's default use.
        int capacity = !(level.getBlockEntity(pos) instanceof StationBlockEntity station)
                ? 0 : station.capacity(holding.getItem());
        // Only what this station takes passes through to it; tools still work on the block.
        if (capacity <= 0) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        // Capacity above 0 already showed the entity is a StationBlockEntity, so the cast holds.
        StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(pos);
        if (station.isBusy()) {
            player.displayClientMessage(Component.translatable("message.streettrade.station.busy"), true);
            return ItemInteractionResult.CONSUME;
        }
        // Mixed stacks are refused.
        if (Mixing.isMixed(holding)) {
            player.displayClientMessage(Component.translatable("message.streettrade.mixed_refused"), true);
            return ItemInteractionResult.CONSUME;
        }
        // Sneaking offers the whole stack, otherwise one item; add returns how many it took,
        // carrying the held grade and cut flag, and only that many are consumed.
        int loaded = station.add(holding.getItem(), player.isShiftKeyDown() ? holding.getCount() : 1,
                Grade.of(holding), Brand.isCut(holding));
        if (loaded == 0) {
            player.displayClientMessage(Component.translatable("message.streettrade.station.full"), true);
        } else {
            holding.consume(loaded, player);
            level.playSound(null, pos, loadSound(), SoundSource.BLOCKS, 0.6f, 1.1f);
        }
        return ItemInteractionResult.CONSUME;
    }

    protected static long hours(double hours) {
        // Scales by 1000 and rounds, at least 1; for example hours(0.25) gives 250 and hours(0)
        // gives 1.
        return Math.max(1, Math.round(hours * 1000));
    }

    public static long minutes(long ticks) {
        // Divides by 1200 rounding up, at least 1; for example 1201 ticks gives 2 and 0 gives 1.
        return Math.max(1, (ticks + 1199) / 1200);
    }

    public static void give(Player player, ItemStack stack) {
        // If the inventory cannot take it all, whatever is left of the stack is dropped at the
        // player.
        if (!player.addItem(stack)) {
            player.drop(stack, false);
        }
    }

    /** Whether the position above this one can see the sky. */
    public static boolean underOpenSky(Level level, BlockPos pos) {
        // Checks the block above, so the station itself does not count as cover.
        return level.canSeeSky(pos.above());
    }
}
