/*
 * Makes the door of the dry room, the controller of its shell. It faces its placer and carries
 * FORMED, which the block entity sets from its structure checks; while formed the door draws no
 * model of its own, since DryRoomRenderer draws the room. The server ticker runs
 * DryRoomBlockEntity.serverTick. Fresh buds go in by hand through the room's view, an empty hand
 * opens the machine screen even for an unbuilt room, and comparators read the room's signal.
 * Removing the door drops everything inside, releases the parts and empties the entity. It also
 * names the drying and curing times the room works with.
 */
package com.obnerel.streettrade.dryroom;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The dry room's door: controller of the room, which dries buds faster than a rack and can cure
 * them a grade better.
 */
public class DryRoomBlock extends HorizontalDirectionalBlock implements EntityBlock, MachineHost {

    public static final MapCodec<DryRoomBlock> CODEC = simpleCodec(DryRoomBlock::new);
    /** Whether the shell stands complete; set by DryRoomBlockEntity.checkStructure. */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public DryRoomBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FORMED, false));
    }

    /** Drying time of a fresh bud in the room: its processing recipe, else the rack's days times the room's speed. */
    public static long dryingTicks(@Nullable Level level) {
        return Processing.ticks(level, Processing.DRY_ROOM, ModItems.WEED_BUD.get());
    }

    /** Curing time after drying, from the configured days. */
    public static long cureTicks() {
        return Math.round(Config.DRY_ROOM_CURE_DAYS.get() * CalendarBridge.MC_DAY);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FORMED);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(FORMED) ? 1.0F : super.getShadeBrightness(state, level, pos);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DryRoomBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        if (level.isClientSide || type != ModBlockEntities.DRY_ROOM.get()) {
            return null;
        }
        return (lvl, pos, st, be) -> DryRoomBlockEntity.serverTick(lvl, pos, st, (DryRoomBlockEntity) be);
    }

    /** The view of the room, built or not; an unbuilt one says so on the screen. */
    @Override
    public @Nullable MachineView machineView(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof DryRoomBlockEntity room ? new DryRoomView(room, level, pos) : null;
    }

    /** Fresh buds go in by hand as through the screen; anything else falls through to the screen. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return insertByHand(stack, level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            MachineMenu.open(serverPlayer, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Breaking the door drops the goods as they are now and turns the parts back into plain blocks. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DryRoomBlockEntity room) {
            for (ItemStack stack : room.contents(level.getGameTime())) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
            room.showParts(false);
            room.clear();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof DryRoomBlockEntity room ? room.signal(level.getGameTime()) : 0;
    }
}
